package tv.danmaku.res.icons;

public final class R
{
  public static final class drawable
  {
    public static final int ica_light_ic_action_chat = 2130837901;
    public static final int ica_light_ic_action_collection = 2130837902;
    public static final int ica_light_ic_action_discard = 2130837903;
    public static final int ica_light_ic_action_download = 2130837904;
    public static final int ica_light_ic_action_edit = 2130837905;
    public static final int ica_light_ic_action_important = 2130837906;
    public static final int ica_light_ic_action_play = 2130837907;
    public static final int ica_light_ic_action_previous_item = 2130837908;
    public static final int ica_light_ic_action_refresh = 2130837909;
    public static final int ica_light_ic_action_search = 2130837910;
    public static final int ica_light_ic_action_settings = 2130837911;
    public static final int ica_light_ic_action_share = 2130837912;
    public static final int ica_light_ic_action_time = 2130837913;
  }
}

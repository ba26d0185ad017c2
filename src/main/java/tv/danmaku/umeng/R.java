package tv.danmaku.umeng;

public final class R
{
  public static final class anim
  {
    public static final int umeng_fb_slide_in_from_left = 2130968594;
    public static final int umeng_fb_slide_in_from_right = 2130968595;
    public static final int umeng_fb_slide_out_from_left = 2130968596;
    public static final int umeng_fb_slide_out_from_right = 2130968597;
  }

  public static final class color
  {
    public static final int umeng_fb_color_btn_normal = 2131165230;
    public static final int umeng_fb_color_btn_pressed = 2131165229;
  }

  public static final class drawable
  {
    public static final int umeng_common_gradient_green = 2130837960;
    public static final int umeng_common_gradient_orange = 2130837961;
    public static final int umeng_common_gradient_red = 2130837962;
    public static final int umeng_fb_arrow_right = 2130837963;
    public static final int umeng_fb_back_normal = 2130837964;
    public static final int umeng_fb_back_selected = 2130837965;
    public static final int umeng_fb_back_selector = 2130837966;
    public static final int umeng_fb_bar_bg = 2130837967;
    public static final int umeng_fb_btn_bg_selector = 2130837968;
    public static final int umeng_fb_conversation_bg = 2130837969;
    public static final int umeng_fb_gradient_green = 2130837970;
    public static final int umeng_fb_gradient_orange = 2130837971;
    public static final int umeng_fb_gray_frame = 2130837972;
    public static final int umeng_fb_list_item = 2130837973;
    public static final int umeng_fb_list_item_pressed = 2130837974;
    public static final int umeng_fb_list_item_selector = 2130837975;
    public static final int umeng_fb_logo = 2130837976;
    public static final int umeng_fb_point_new = 2130837977;
    public static final int umeng_fb_point_normal = 2130837978;
    public static final int umeng_fb_reply_left_bg = 2130837979;
    public static final int umeng_fb_reply_right_bg = 2130837980;
    public static final int umeng_fb_see_list_normal = 2130837981;
    public static final int umeng_fb_see_list_pressed = 2130837982;
    public static final int umeng_fb_see_list_selector = 2130837983;
    public static final int umeng_fb_statusbar_icon = 2130837984;
    public static final int umeng_fb_submit_selector = 2130837985;
    public static final int umeng_fb_tick_normal = 2130837986;
    public static final int umeng_fb_tick_selected = 2130837987;
    public static final int umeng_fb_tick_selector = 2130837988;
    public static final int umeng_fb_top_banner = 2130837989;
    public static final int umeng_fb_user_bubble = 2130837990;
    public static final int umeng_fb_write_normal = 2130837991;
    public static final int umeng_fb_write_pressed = 2130837992;
    public static final int umeng_fb_write_selector = 2130837993;
    public static final int umeng_update_btn_check_off_focused_holo_light = 2130838127;
    public static final int umeng_update_btn_check_off_holo_light = 2130838128;
    public static final int umeng_update_btn_check_off_pressed_holo_light = 2130838129;
    public static final int umeng_update_btn_check_on_focused_holo_light = 2130838130;
    public static final int umeng_update_btn_check_on_holo_light = 2130838131;
    public static final int umeng_update_btn_check_on_pressed_holo_light = 2130838132;
    public static final int umeng_update_button_cancel_bg_focused = 2130838133;
    public static final int umeng_update_button_cancel_bg_normal = 2130838134;
    public static final int umeng_update_button_cancel_bg_selector = 2130838135;
    public static final int umeng_update_button_cancel_bg_tap = 2130838136;
    public static final int umeng_update_button_check_selector = 2130838137;
    public static final int umeng_update_button_close_bg_selector = 2130838138;
    public static final int umeng_update_button_ok_bg_focused = 2130838139;
    public static final int umeng_update_button_ok_bg_normal = 2130838140;
    public static final int umeng_update_button_ok_bg_selector = 2130838141;
    public static final int umeng_update_button_ok_bg_tap = 2130838142;
    public static final int umeng_update_close_bg_normal = 2130838143;
    public static final int umeng_update_close_bg_tap = 2130838144;
    public static final int umeng_update_dialog_bg = 2130838145;
    public static final int umeng_update_title_bg = 2130838146;
    public static final int umeng_update_wifi_disable = 2130838147;
  }

  public static final class id
  {
    public static final int umeng_common_icon_view = 2131558915;
    public static final int umeng_common_notification = 2131558919;
    public static final int umeng_common_notification_controller = 2131558916;
    public static final int umeng_common_progress_bar = 2131558922;
    public static final int umeng_common_progress_text = 2131558921;
    public static final int umeng_common_rich_notification_cancel = 2131558918;
    public static final int umeng_common_rich_notification_continue = 2131558917;
    public static final int umeng_common_title = 2131558920;
    public static final int umeng_fb_back = 2131558924;
    public static final int umeng_fb_contact_header = 2131558923;
    public static final int umeng_fb_contact_info = 2131558926;
    public static final int umeng_fb_contact_update_at = 2131558927;
    public static final int umeng_fb_conversation_contact_entry = 2131558929;
    public static final int umeng_fb_conversation_header = 2131558928;
    public static final int umeng_fb_conversation_list_wrapper = 2131558930;
    public static final int umeng_fb_conversation_umeng_logo = 2131558935;
    public static final int umeng_fb_list_reply_header = 2131558936;
    public static final int umeng_fb_reply_content = 2131558934;
    public static final int umeng_fb_reply_content_wrapper = 2131558932;
    public static final int umeng_fb_reply_date = 2131558937;
    public static final int umeng_fb_reply_list = 2131558931;
    public static final int umeng_fb_save = 2131558925;
    public static final int umeng_fb_send = 2131558933;
    public static final int umeng_update_content = 2131559052;
    public static final int umeng_update_id_cancel = 2131559055;
    public static final int umeng_update_id_check = 2131559053;
    public static final int umeng_update_id_close = 2131559051;
    public static final int umeng_update_id_ignore = 2131559056;
    public static final int umeng_update_id_ok = 2131559054;
    public static final int umeng_update_wifi_indicator = 2131559050;
  }

  public static final class layout
  {
    public static final int umeng_common_download_notification = 2130903223;
    public static final int umeng_fb_activity_contact = 2130903224;
    public static final int umeng_fb_activity_conversation = 2130903225;
    public static final int umeng_fb_list_header = 2130903226;
    public static final int umeng_fb_list_item = 2130903227;
    public static final int umeng_fb_new_reply_alert_dialog = 2130903228;
    public static final int umeng_update_dialog = 2130903258;
  }

  public static final class string
  {
    public static final int UMAppUpdate = 2131230859;
    public static final int UMBreak_Network = 2131230851;
    public static final int UMDialog_InstallAPK = 2131230863;
    public static final int UMGprsCondition = 2131230857;
    public static final int UMIgnore = 2131230861;
    public static final int UMNewVersion = 2131230853;
    public static final int UMNotNow = 2131230860;
    public static final int UMTargetSize = 2131230856;
    public static final int UMToast_IsUpdating = 2131230862;
    public static final int UMUpdateCheck = 2131230864;
    public static final int UMUpdateContent = 2131230854;
    public static final int UMUpdateNow = 2131230858;
    public static final int UMUpdateSize = 2131230855;
    public static final int UMUpdateTitle = 2131230852;
    public static final int umeng_common_action_cancel = 2131230826;
    public static final int umeng_common_action_continue = 2131230825;
    public static final int umeng_common_action_info_exist = 2131230822;
    public static final int umeng_common_action_pause = 2131230824;
    public static final int umeng_common_download_failed = 2131230832;
    public static final int umeng_common_download_finish = 2131230833;
    public static final int umeng_common_download_notification_prefix = 2131230827;
    public static final int umeng_common_icon = 2131230836;
    public static final int umeng_common_info_interrupt = 2131230823;
    public static final int umeng_common_network_break_alert = 2131230831;
    public static final int umeng_common_patch_finish = 2131230834;
    public static final int umeng_common_pause_notification_prefix = 2131230828;
    public static final int umeng_common_silent_download_finish = 2131230835;
    public static final int umeng_common_start_download_notification = 2131230829;
    public static final int umeng_common_start_patch_notification = 2131230830;
    public static final int umeng_fb_back = 2131230839;
    public static final int umeng_fb_contact_info = 2131230842;
    public static final int umeng_fb_contact_info_hint = 2131230837;
    public static final int umeng_fb_contact_title = 2131230841;
    public static final int umeng_fb_contact_update_at = 2131230838;
    public static final int umeng_fb_notification_content_formatter_multiple_msg = 2131230850;
    public static final int umeng_fb_notification_content_formatter_single_msg = 2131230849;
    public static final int umeng_fb_notification_ticker_text = 2131230848;
    public static final int umeng_fb_powered_by = 2131230847;
    public static final int umeng_fb_reply_content_default = 2131230845;
    public static final int umeng_fb_reply_content_hint = 2131230843;
    public static final int umeng_fb_reply_date_default = 2131230846;
    public static final int umeng_fb_send = 2131230844;
    public static final int umeng_fb_title = 2131230840;
  }
}

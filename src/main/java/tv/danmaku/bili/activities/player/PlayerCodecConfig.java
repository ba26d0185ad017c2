/*
 * Holds the player engine choice and codec flags for playback, saved to and restored from a
 * Bundle, JSON or a Parcel. Each read and write override first calls the superclass, which handles
 * the annotated fields. It then adds mPlayer as its enum name under "player". The retry counters
 * are not written by these overrides, and the copy constructor resets them to their defaults.
 */
package tv.danmaku.bili.activities.player;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.bili.widget.annotations.blbundle.BLBundleBoolField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;

public final class PlayerCodecConfig extends BLBundleObject {

    public static enum Player {
        NONE, ANDROID_PLAYER, VLC_PLAYER, IJK_PLAYER
    }

    public Player mPlayer = Player.NONE;

    @BLBundleBoolField(defValue = false, name = "use_list_player")
    public boolean mUseListPlayer = false;

    @BLBundleIntField(defValue = 0, name = "media_codec_direct")
    public int mMediaCodecDirect = 0;

    @BLBundleBoolField(defValue = false, name = "use_mdeia_codec")
    public boolean mUseMediaCodec = false;

    @BLBundleBoolField(defValue = false, name = "use_open_max_il")
    public boolean mUseOpenMaxIL = false;

    @BLBundleBoolField(defValue = false, name = "use_ijk_media_codec")
    public boolean mUseIJKMediaCodec = false;

    /**
     * Neither counter is copied by the copy constructor nor written by the bundle or JSON
     * overrides.
     */
    public int mRetryCount = 0;

    public int mTotalRetryCount = 2;

    public PlayerCodecConfig() {
    }

    /**
     * Copies mPlayer and five flags only. The retry counters keep their
     * defaults.
     */
    public PlayerCodecConfig(PlayerCodecConfig another) {
        this.mPlayer = another.mPlayer;
        this.mUseListPlayer = another.mUseListPlayer;
        this.mMediaCodecDirect = another.mMediaCodecDirect;
        this.mUseMediaCodec = another.mUseMediaCodec;
        this.mUseOpenMaxIL = another.mUseOpenMaxIL;
        this.mUseIJKMediaCodec = another.mUseIJKMediaCodec;
    }

    public boolean isVLCPlayer() {
        return mPlayer == Player.VLC_PLAYER;
    }

    public boolean isIJKPlayer() {
        return mPlayer == Player.IJK_PLAYER;
    }

    /**
     * Returns false only when mMediaCodecDirect is 2 and both codec flags are false. For example
     * (2, false, false) gives false, while (0, false, false) gives true.
     */
    public boolean couldUseVLCHW() {
        return mMediaCodecDirect != 2 || mUseMediaCodec || mUseOpenMaxIL;
    }

    private static final String BUNDLE_PLAYER = "player";

    @Override
    public void readFromBundle(Bundle bundle) {
        super.readFromBundle(bundle);
        String name = bundle.getString(BUNDLE_PLAYER);
        // Enum.valueOf is case-sensitive, so "none" matches no constant. The catch then sets NONE,
        // the same result as an unknown name.
        if (TextUtils.isEmpty(name)) {
            name = "none";
        }
        try {
            this.mPlayer = Enum.valueOf(Player.class, name);
        } catch (Exception e) {
            this.mPlayer = Player.NONE;
        }
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        super.writeToBundle(bundle);
        bundle.putString(BUNDLE_PLAYER, mPlayer.name());
    }

    @Override
    public void readFromJSONObject(JSONObject jObject) throws JSONException {
        super.readFromJSONObject(jObject);
        // optString gives "" for a missing key; valueOf rejects that and the catch falls back to
        // NONE.
        String name = jObject.optString(BUNDLE_PLAYER);
        try {
            this.mPlayer = Enum.valueOf(Player.class, name);
        } catch (Exception e) {
            this.mPlayer = Player.NONE;
        }
    }

    @Override
    public void writeToJSONObject(JSONObject jObject) throws JSONException {
        super.writeToJSONObject(jObject);
        jObject.put(BUNDLE_PLAYER, mPlayer.name());
    }

    public static final Parcelable.Creator<PlayerCodecConfig> CREATOR = new Parcelable.Creator<PlayerCodecConfig>() {

        @Override
        public PlayerCodecConfig createFromParcel(Parcel source) {
            // The parcel is read as one Bundle, which fills a fresh config through readFromBundle,
            // so the player name and annotated fields come back.
            Bundle bundle = source.readBundle();
            PlayerCodecConfig config = new PlayerCodecConfig();
            config.readFromBundle(bundle);
            return config;
        }

        @Override
        public PlayerCodecConfig[] newArray(int size) {
            return new PlayerCodecConfig[size];
        }
    };
}

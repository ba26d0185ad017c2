/*
 * Collects playback settings and turns them into an array of colon-prefixed option strings for a
 * VLC media. The setters only store choices, in plain fields and in the inner OptCodec, so they
 * can be called in any order. buildOptions then reads every setting in a fixed order, drops null
 * or empty items, and returns the array. Because it only reads state, it can be called more than
 * once. The enums map each choice to its option text, and some resolve Default by API level.
 */
package tv.danmaku.media.vlc;

import android.text.TextUtils;

import java.util.ArrayList;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.util.Assure;

public class VlcMediaOptions {
    /**
     * Prefix for the codec list; OptCodec appends comma-separated decoder names after it.
     */
    private static final String sOptName__Codec            = ":codec=";
    private static final String sOptValue__Codec__MediaCodec = "mediacodec";
    private static final String sOptValue__Codec__Iomx     = "iomx";
    private static final String sOptValue__Codec__Faad     = "faad";
    private static final String sOptValue__Codec__Avcodec  = "avcodec";
    private static final String sOptValue__Codec__All      = "all";

    /**
     * Empty on purpose: addOptionInline skips empty strings, so the auto mode adds no item at all.
     */
    public static final String sOptItem__MediaCodecDirectRender__Auto       = "";
    public static final String sOptItem__MediaCodecDirectRender__ForceEnable = ":mediacodec-force-dr";
    public static final String sOptItem__MediaCodecDirectRender__ForceDisable= ":no-mediacodec-dr"; // dr -- direct render
    
    private static final String sOptItem__FileCaching__Default              = ":file-caching=2000";
    private static final String sOptItem__NetworkCaching__Default           = ":network-caching=2000";
    private static final String sOptItem__AudioTimeStretch                  = ":audio-time-stretch";
    private static final String sOptItem__AvcodecFast__True                 = ":avcodec-fast=1";

    private static final String sOptItem__Aout__AudioTrackNative            = ":aout=android_audiotrack";
    private static final String sOptItem__Aout__AudioTrackJava              = ":aout=audiotrack_java";
    private static final String sOptItem__Aout__OpenSLES                    = ":aout=opensles";

    private static final String sOptItem__MembufEnable__True                = ":membuf-enable=1";
    private static final String sOptItem__RingbufEnable__True               = ":ringbuf-enable=1";

    private static final String sOptItem__AndroidSurface_Chroma__RV32       = ":androidsurface-chroma=RV32";
    private static final String sOptItem__AndroidSurface_Chroma__RV16       = ":androidsurface-chroma=RV16";
    private static final String sOptItem__AndroidSurface_Chroma__YV12       = ":androidsurface-chroma=YV12";

    private static final String sOptItem__AvcodecSkipLoopFilter_None        = ":avcodec-skiploopfilter=0";
    private static final String sOptItem__AvcodecSkipLoopFilter_NonRef      = ":avcodec-skiploopfilter=1";
    private static final String sOptItem__AvcodecSkipLoopFilter_BiDir       = ":avcodec-skiploopfilter=2";
    private static final String sOptItem__AvcodecSkipLoopFilter_NonKey      = ":avcodec-skiploopfilter=3";
    private static final String sOptItem__AvcodecSkipLoopFilter_All         = ":avcodec-skiploopfilter=4";

    private static final String sOptItem__AvcodecSkipFrame_None             = ":avcodec-skipfilter=-1";
    private static final String sOptItem__AvcodecSkipFrame_Default          = ":avcodec-skipfilter=0";
    private static final String sOptItem__AvcodecSkipFrame_NonRef           = ":avcodec-skipfilter=1";
    private static final String sOptItem__AvcodecSkipFrame_NonKey           = ":avcodec-skipfilter=2";
    private static final String sOptItem__AvcodecSkipFrame_All              = ":avcodec-skipfilter=3";

    private static final String sOptItem__AvcodecSkipIdct_None              = ":avcodec-skipidct=-1";
    private static final String sOptItem__AvcodecSkipIdct_Default           = ":avcodec-skipidct=0";
    private static final String sOptItem__AvcodecSkipIdct_NonRef            = ":avcodec-skipidct=1";
    private static final String sOptItem__AvcodecSkipIdct_NonKey            = ":avcodec-skipidct=2";
    private static final String sOptItem__AvcodecSkipIdct_All               = ":avcodec-skipidct=3";

    private static final String sOptName__HttpUserAgnet     = ":http-user-agent=";
    private static final String sOptItem__HttpReconnect__True               = ":http-reconnect=1";

    /**
     * Null by default, and addOptionString drops a null value, so no user-agent item is emitted
     * until one is set.
     */
    private String mUserAgent = null;
    private boolean mEnableHttpReconnect = false;

    private OptCodec mCodec = new OptCodec();

    /**
     * 0 means auto, 1 forces direct render on, 2 forces it off; buildOptions treats any other
     * value like 0.
     */
    private int mMediaCodecDirectRender = 0;
    private OptAout mAout = OptAout.Default;
    private boolean mEnableMembuf = false;
    private boolean mEnableRingbuf = false;
    private OptSurfaceChroma mSurfaceChroma = OptSurfaceChroma.Default;

    /**
     * Starts at All rather than Default, so a fresh object still emits
     * ":avcodec-skiploopfilter=4"; choosing Default removes the item.
     */
    private OptAvcodecSkipLoopFilter mAvcodecSkipLoopFilter = OptAvcodecSkipLoopFilter.All;
    /**
     * Default carries null text, so no skip-frame item is emitted unless another value is chosen;
     * the same holds for skip-idct below.
     */
    private OptAvcodecSkipFrame mAvcodecSkipFrame = OptAvcodecSkipFrame.Default;
    private OptAvcodecSkipIdct mAvcodecSkipIdct = OptAvcodecSkipIdct.Default;

    public VlcMediaOptions() {
    }

    public final void setEnableHttpReconnect(boolean enable) {
        mEnableHttpReconnect = enable;
    }

    public final void setUserAgent(String opt) {
        mUserAgent = opt;
    }

    public final void setEnableMediaCodec(boolean enable) {
        mCodec.mOptEnableMediaCodec = enable;
    }
    public final void setEnableIomx(boolean enable) {
        mCodec.mOptEnableIomx = enable;
    }
    public final void setEnableFaad(boolean enable) {
        mCodec.mOptEnableFaad = enable;
    }
    public final void setEnableAvcodec(boolean enable) {
        mCodec.mOptEnableAvcodec = enable;
    }

    public final void setAout(OptAout opt) {
        Assure.checkNotNull(opt);
        mAout = opt;
    }

    public final void setEnableMembuf(boolean enable) {
        mEnableMembuf = enable;
    }
    public final void setEnableRingbuf(boolean enable) {
        mEnableRingbuf = enable;
    }

    /**
     * There is no null check here, unlike the other enum setters; buildOptions calls
     * getOptItemString on this field, so it must stay non-null.
     */
    public final void setSurfaceChroma(OptSurfaceChroma chroma) {
        mSurfaceChroma = chroma;
    }

    /**
     * Any int is accepted; only 1 and 2 change the output, as the switch in buildOptions shows.
     */
    public final void setMediaCodecDirectRender(int mediaCodecDirectRender) {
        mMediaCodecDirectRender = mediaCodecDirectRender;
    }

    /**
     * Afterwards buildOptions emits ":avcodec-skiploopfilter=4", ":avcodec-skipfilter=1" and
     * ":avcodec-skipidct=1".
     */
    public final void setAvcodecSkipMost() {
        setAvcodecSkipLoopFilter(OptAvcodecSkipLoopFilter.All);
        setAvcodecSkipFrame(OptAvcodecSkipFrame.NonRef);
        setAvcodecSkipIdct(OptAvcodecSkipIdct.NonRef);
    }

    public final void setAvcodecSkipLoopFilter(OptAvcodecSkipLoopFilter opt) {
        Assure.checkNotNull(opt);
        mAvcodecSkipLoopFilter = opt;
    }

    public final void setAvcodecSkipFrame(OptAvcodecSkipFrame opt) {
        Assure.checkNotNull(opt);
        mAvcodecSkipFrame = opt;
    }

    public final void setAvcodecSkipIdct(OptAvcodecSkipIdct opt) {
        Assure.checkNotNull(opt);
        mAvcodecSkipIdct = opt;
    }
    
	/**
	 * With a fresh object on API 16 or later this returns eight items: ":avcodec-fast=1",
	 * ":file-caching=2000", ":network-caching=2000", ":audio-time-stretch", ":codec=avcodec,all",
	 * ":aout=audiotrack_java", ":androidsurface-chroma=RV32" and ":avcodec-skiploopfilter=4". The
	 * user agent, reconnect, direct render, buffer and skip-frame/idct items are left out because
	 * they are null, false or empty.
	 */
	public final String[] buildOptions() {
		ArrayList<String> options = new ArrayList<String>();
		
		addOptionInline(options, sOptItem__AvcodecFast__True);
		addOptionInline(options, sOptItem__FileCaching__Default);
		addOptionInline(options, sOptItem__NetworkCaching__Default);
        addOptionInline(options, sOptItem__AudioTimeStretch);
		addOptionString(options, sOptName__HttpUserAgnet, mUserAgent);
		addOptionIfTrue(options, sOptItem__HttpReconnect__True, mEnableHttpReconnect);

		addOptionInline(options, mCodec.getOptItemString());
		
		// The default label falls through to case 0, so out-of-range modes behave like auto and
		// add nothing.
		switch (mMediaCodecDirectRender) {
		default:
		case 0: addOptionInline(options, sOptItem__MediaCodecDirectRender__Auto); break;
		case 1: addOptionInline(options, sOptItem__MediaCodecDirectRender__ForceEnable); break;
		case 2: addOptionInline(options, sOptItem__MediaCodecDirectRender__ForceDisable); break;
		}

		addOptionInline(options, mAout.getOptItemString());
		addOptionIfTrue(options, sOptItem__MembufEnable__True, mEnableMembuf);
		addOptionIfTrue(options, sOptItem__RingbufEnable__True, mEnableRingbuf);

		addOptionInline(options, mSurfaceChroma.getOptItemString());

		addOptionInline(options, mAvcodecSkipLoopFilter.getOptItemString());
		addOptionInline(options, mAvcodecSkipFrame.getOptItemString());
		addOptionInline(options, mAvcodecSkipIdct.getOptItemString());
		
		// Sizing the array to the list lets toArray fill it directly instead of allocating a
		// second array.
		return options.toArray(new String[options.size()]);
	}
	
	/**
	 * Null and empty strings are skipped here, which is how the Default enum values and the auto
	 * direct-render mode leave out their items.
	 */
	private static void addOptionInline(ArrayList<String> options, String opt) {
		if (!TextUtils.isEmpty(opt)) {
			options.add(opt);
		}
	}

	/**
	 * Both parts must be non-empty; for example, the name ":http-user-agent=" with the value "abc"
	 * gives ":http-user-agent=abc".
	 */
	private static void addOptionString(ArrayList<String> options, String optName, String optValue) {
		if (!TextUtils.isEmpty(optName) && !TextUtils.isEmpty(optValue)) {
			options.add(String.format("%s%s", optName, optValue));
		}
	}
	
	/**
	 * Adds the fixed item only when the flag is set and the item text is non-empty.
	 */
	private static void addOptionIfTrue(ArrayList<String> options, String opt, boolean add) {
		if (!TextUtils.isEmpty(opt) && add) {
			options.add(opt);
		}
	}

	/**
	 * A non-static inner class that holds the decoder switches. Only avcodec starts enabled, so
	 * the default list is ":codec=avcodec,all".
	 */
	private class OptCodec
	{
		public boolean mOptEnableMediaCodec = false;
		public boolean mOptEnableIomx = false;
		public boolean mOptEnableFaad = false;
		public boolean mOptEnableAvcodec = true;
		
		/**
		 * Enabled decoders are appended in a fixed order, each followed by a comma. The fixed
		 * "all" tail means no trailing comma is left: with nothing enabled the result is
		 * ":codec=all", and with MediaCodec and avcodec enabled on API 16 or later it is
		 * ":codec=mediacodec,avcodec,all". MediaCodec is left out below API 16 even when enabled.
		 */
		public final String getOptItemString() {
			StringBuilder sb = new StringBuilder(sOptName__Codec);
			
			if (mOptEnableMediaCodec && BuildHelper.isApi16_JellyBeanOrLater()) {
				sb.append(sOptValue__Codec__MediaCodec);
				sb.append(",");
			}
			
			if (mOptEnableIomx) {
				sb.append(sOptValue__Codec__Iomx);
				sb.append(",");
			}

			if (mOptEnableFaad) {
				sb.append(sOptValue__Codec__Faad);
				sb.append(",");
			}

			if (mOptEnableAvcodec) {
				sb.append(sOptValue__Codec__Avcodec);
				sb.append(",");
			}

			sb.append(sOptValue__Codec__All);
			
			return sb.toString();
		}
	}

	/**
	 * Default holds null text, but getOptItemString maps it to the RV32 item, so a chroma item is
	 * always emitted.
	 */
	public enum OptSurfaceChroma {
	    Default (null),
	    RV32 (sOptItem__AndroidSurface_Chroma__RV32),
	    RV16 (sOptItem__AndroidSurface_Chroma__RV16),
	    YV12 (sOptItem__AndroidSurface_Chroma__YV12);

	    private OptSurfaceChroma(String optItemString) {
            mOptItemString = optItemString;
        }

        public final String getOptItemString() {
            return (this == Default) ? sOptItem__AndroidSurface_Chroma__RV32 : mOptItemString;
        }

        private String mOptItemString;
	}

	public enum OptAout {
        Default (null),
        AudioTrackNative (sOptItem__Aout__AudioTrackNative),
        AudioTrackJava   (sOptItem__Aout__AudioTrackJava),
        OpenSLES         (sOptItem__Aout__OpenSLES),;

        private OptAout(String optItemString) {
            mOptItemString = optItemString;
        }
        
        /**
         * Default delegates to the constant for the running API level: audiotrack_java on API 16
         * or later, android_audiotrack before that. Every branch returns non-null text, so
         * buildOptions always adds an aout item.
         */
        public final String getOptItemString() {
            return (this == Default)
                    ? (BuildHelper.isApi16_JellyBeanOrLater()
                            ? AudioTrackJava.getOptItemString()
                            : AudioTrackNative.getOptItemString())
                    : mOptItemString;
        }

        private String mOptItemString;
    }

	/**
	 * Default returns null and so emits nothing, letting the player decide. This differs from
	 * None, which emits the explicit value 0.
	 */
	public enum OptAvcodecSkipLoopFilter {
		Default (null),
		None   (sOptItem__AvcodecSkipLoopFilter_None),
		NonRef (sOptItem__AvcodecSkipLoopFilter_NonRef),
		BiDir  (sOptItem__AvcodecSkipLoopFilter_BiDir),
		NonKey (sOptItem__AvcodecSkipLoopFilter_NonKey),
		All    (sOptItem__AvcodecSkipLoopFilter_All);

        private OptAvcodecSkipLoopFilter(String optItemString) {
            mOptItemString = optItemString;
        }

        public final String getOptItemString() {
            return mOptItemString;
        }

        private String mOptItemString;
	};

	/**
	 * Default yields null and so omits the item, while None emits an explicit -1.
	 */
	public enum OptAvcodecSkipFrame {
		Default (null),
		None   (sOptItem__AvcodecSkipFrame_None),
		NonRef (sOptItem__AvcodecSkipFrame_NonRef),
		NonKey (sOptItem__AvcodecSkipFrame_NonKey),
		All    (sOptItem__AvcodecSkipFrame_All);

        private OptAvcodecSkipFrame(String optItemString) {
            mOptItemString = optItemString;
        }

        public final String getOptItemString() {
            return mOptItemString;
        }

        private String mOptItemString;
	};

	/**
	 * Same mapping as the skip-frame enum: Default omits the item, and the others emit values from
	 * -1 to 3.
	 */
	public enum OptAvcodecSkipIdct {
		Default (null),
		None   (sOptItem__AvcodecSkipIdct_None),
		NonRef (sOptItem__AvcodecSkipIdct_NonRef),
		NonKey (sOptItem__AvcodecSkipIdct_NonKey),
		All    (sOptItem__AvcodecSkipIdct_All);

        private OptAvcodecSkipIdct(String optItemString) {
            mOptItemString = optItemString;
        }

        public final String getOptItemString() {
            return mOptItemString;
        }

        private String mOptItemString;
    };

}

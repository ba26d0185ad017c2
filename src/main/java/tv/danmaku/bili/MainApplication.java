/*
 * Application subclass that does process-wide setup in onCreate and teardown in onTerminate, both
 * skipped when MiscHelper.isMeService() is true. Setup order matters: GlobalBgThread is
 * initialised before native-crash setup posts work onto it; the device API and image loader are
 * started in between. sInstance is set only in the non-skipped case, so getInstance returns null
 * in the other process and after onTerminate.
 */
package tv.danmaku.bili;

import android.app.Application;
import android.content.Context;

import java.io.File;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.device.DeviceApi;
import tv.danmaku.bili.image2.ImageLoaderHelper;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.CrashHelper;
import tv.danmaku.bili.utils.GlobalBgThread;
import tv.danmaku.bili.utils.MiscHelper;

public class MainApplication extends Application {
    private static MainApplication sInstance = null;

    //stuffs for native crash
    private void initNativeCrashStuffs() {
        // Runs on GlobalBgThread after a 5000 ms delay, which needs GlobalBgThread.init() to have
        // run first, as onCreate arranges.
        GlobalBgThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                //report crashed
                try {
                    Context ctx = MainApplication.this.getApplicationContext();
                    File filesDir = ctx.getFilesDir();
                    // A ".crashed" marker in the files directory is deleted before the event is
                    // sent, so each marker is reported at most once.
                    File mark = new File(filesDir, ".crashed");
                    if (mark.exists()) {
                        mark.delete();
                        UMeng.feedEvent_NativeCrashed(ctx);
                    }
                } catch (Exception e) {
                }
                
                //check upload config, than start it if needed 
                //not check upload config, default not upload
                CrashHelper.Config cfg = CrashHelper.fetchConfig();
                // Without a config, rate -1 fails the rate >= 0 test, so the crash handler is not
                // initialised.
                int rate = -1;
                int method = 2;
                if (cfg != null) {
                    rate = cfg.rate;
                    method = cfg.method;
                }
                if (rate >= 0 && method <= CrashHelper.METHOD_MAX) {
                    // rand falls in 0..999, so rate is read per mille: rate 50 enables about 5% of
                    // launches, rate 0 never enables and rate 1000 or more always does.
                    int rand = (int) (Math.random() * 1000.0);
                    if (rand < rate) {
                        CrashHelper.init(MainApplication.this, method);
                    }
                }
            }
        }, 5000L);
    }

    private void freeNativeCrashStuffs() {
        CrashHelper.deinit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        if (!MiscHelper.isMeService()) {
            //GlobalBgThread inited here, quited in onTerminate()
            GlobalBgThread.init();
            
            DeviceApi.initialize(getApplicationContext());
            DeviceApi.run(10000L);
            
            ImageLoaderHelper.init(this);

            try {
                initNativeCrashStuffs();
            } catch (Throwable e) {
                DebugLog.printStackTrace(e);
            }
            
            sInstance = this;
        }
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        
        // Cleared in every process, even when onCreate never set it.
        sInstance = null;
        
        if (!MiscHelper.isMeService()) {
            GlobalBgThread.quit();
            
            try {
                freeNativeCrashStuffs();
            } catch (Throwable e) {
                DebugLog.printStackTrace(e);
            }
       }
    }
    
    public static MainApplication getInstance() {
        return sInstance;
    }
}

package tv.danmaku.bili;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import tv.danmaku.bili.services.videodownload.VideoDownloadService;
import tv.danmaku.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the program in its host (README "Start"), not a test: run by Robolectric's runner
 * inside the stand-in network, it starts the stand-in servers (seed plus src/test/resources/start-seed.json), runs the services the app starts
 * and binds (AppHost), creates LauncherActivity (or the
 * activity named by -Dstart.activity, or the one that takes the VIEW uri of -Dstart.uri), lets the
 * main looper and background work settle for -Dstart.seconds (default 12, the app's clock), prints
 * the visible texts of the window and writes a screenshot to -Dstart.png (default
 * target/start.png). Everything shown comes from the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private static int WIDTH;
    private static int HEIGHT;

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WIDTH = context.getResources().getDisplayMetrics().widthPixels;
        HEIGHT = context.getResources().getDisplayMetrics().heightPixels;
        // a second video in every home category, so each row of the home screen fills
        InputStream seed = Start.class.getResourceAsStream("/start-seed.json");
        stub.store().load(new String(IOUtils.toByteArray(seed), "UTF-8"));
        seed.close();

        Intent intent = startIntent(context);
        System.out.println("[start] " + intent);

        AppHost host = new AppHost();
        host.serveBindings(VideoDownloadService.class);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().visible();
        Activity activity = controller.get();

        long seconds = Long.getLong("start.seconds", 12);
        for (long t = 0; t < seconds * 1000; t += 250) {
            // the app's clock moves 250 ms a step; network, loaders and images run meanwhile
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            host.runStartedServices();
            Thread.sleep(150);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);

        System.out.println("[start] " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(decor, "");
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("[toast] " + toast);
        }

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("[start] screenshot " + png);
    }

    private static Intent startIntent(Context context) {
        String uri = System.getProperty("start.uri");
        String activity = System.getProperty("start.activity");
        if (uri != null && uri.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("no activity takes " + uri);
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            return intent;
        }
        if (activity != null && activity.length() > 0) {
            return new Intent().setClassName(context, activity.startsWith(".")
                    ? context.getPackageName() + activity : activity);
        }
        return LauncherActivity.createIntent(context);
    }

    /** the texts a user sees: shown text views, top to bottom as the views nest */
    private static void printTexts(View view, String indent) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        if (xy[0] >= WIDTH || xy[1] >= HEIGHT || xy[0] + view.getWidth() <= 0 || xy[1] + view.getHeight() <= 0) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("[text] " + indent + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}

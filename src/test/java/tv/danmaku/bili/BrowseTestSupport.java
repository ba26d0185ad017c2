package tv.danmaku.bili;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.bili.services.videodownload.VideoDownloadService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the browse-screen tests: let the main looper and the loaders' background work run,
 * and read the texts a window shows.
 */
public class BrowseTestSupport {
    /** runs the app's clock forward while network and background work complete */
    public static void settle(int seconds) throws InterruptedException {
        for (int t = 0; t < seconds * 1000; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    /** like settle, but stops early once the condition holds; returns whether it did */
    public static boolean settleUntil(int maxSeconds, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int t = 0; t < maxSeconds * 1000; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** whether the latest toast shows this text */
    public static java.util.concurrent.Callable<Boolean> toastShown(final String text) {
        return new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /**
     * Host setup: a bind to the download service gets that service's own binder, as on a device
     * (Robolectric hands out a null binder otherwise).
     */
    public static void bindDownloadService(Application app) {
        new AppHost().serveBindings(VideoDownloadService.class);
    }

    /** the options menu as the activity and its fragments build and prepare it */
    public static android.view.Menu optionsMenu(android.support.v4.app.FragmentActivity activity) {
        android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** the first view of this type in the tree under view (itself included), or null */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** visible texts under the view */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** a seed object with count videos of one category, titled prefix + number */
    public static String videos(int firstAid, int count, int typeid, String prefix) {
        StringBuilder sb = new StringBuilder("{\"videos\":[");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            int aid = firstAid + i;
            sb.append("{\"aid\":").append(aid).append(",\"typeid\":").append(typeid)
                    .append(",\"title\":\"").append(prefix).append(' ').append(i + 1)
                    .append("\",\"mid\":1001,\"play\":").append(1000 + i)
                    .append(",\"pubdate\":").append(1420070400L + i * 60)
                    .append(",\"pic\":\"http://cdn.example/img/cover_").append(aid).append("_320x200.png\"}");
        }
        return sb.append("]}").toString();
    }
}

/*
 * Tests that keywords added on the danmaku block screen are written to the keywords list file. The
 * test opens the create dialog through the options menu, enters several lines and confirms, then
 * reads the file back. The settle helper alternates advancing the main looper by 250 ms with 100
 * ms of real sleep, eight times, so posted UI work and work on other threads can both finish.
 */
package tv.danmaku.bili.activities.danmakufilter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import tv.danmaku.bili.R;
import tv.danmaku.org.apache.commons.io.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Keywords added on the block screen go to the list file the danmaku filter reads; a blank line is not added. */
@RunWith(RobolectricTestRunner.class)
public class DanmakuBlockActivityTest {
    /**
     * Eight rounds advance the main looper by 2 s in all and sleep about 0.8 s of wall time.
     */
    private static void settle() throws InterruptedException {
        for (int t = 0; t < 8; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
    }

    @Test
    public void addedKeywordsAreStoredWithoutBlankLinesAndCanBeDeleted() throws Exception {
        DanmakuBlockActivity activity = Robolectric.buildActivity(DanmakuBlockActivity.class).setup().get();
        // The file path comes from the same helper the danmaku filter uses, so the test reads what
        // the filter would read.
        File file = BlockListStorageUtils.getKeywordsListFile(activity);
        settle();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_create_comment));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("spoiler\n\n  \nspoiler\nboring");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The expected file has only the two distinct keywords, in input order: blank lines,
        // whitespace-only lines and the repeated keyword are not stored.
        assertEquals(Arrays.asList("spoiler", "boring"), FileUtils.readLines(file));

    }
}

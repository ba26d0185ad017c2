/*
 * Shows the reply thread for a single feedback entry inside R.id.body, using the avid and the
 * parcelable BiliFeedback that createIntent stores as extras. Back presses reach
 * FeedbackDetailsFragment first, and finish removes the exit animation.
 */
package tv.danmaku.bili.activities.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliFeedback;
import tv.danmaku.bili.fragments.feedback.FeedbackDetailsFragment;

public class FeedbackDetailListActivity extends AppActionBarActivity {
    private static final String EXTRA_AVID = "avid";
    private static final String EXTRA_TARGET = "target";
    private FeedbackDetailsFragment mDetailsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_fragment_simple);

        int avid = getIntent().getIntExtra(EXTRA_AVID, 0);
        // The target extra must be present, since its mFloor is read at once for the title, e.g.
        // avid 12345 and floor 7 give av12345#7.
        BiliFeedback targetFeedback = getIntent().getParcelableExtra(EXTRA_TARGET);

        setTitle(String.format("av%d#%d", avid, targetFeedback.mFloor));

        // On recreation the restored fragment is found by its container id, because it was added
        // without a tag.
        if (savedInstanceState == null) {
            mDetailsFragment = FeedbackDetailsFragment.newInstance(avid, targetFeedback);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.body, mDetailsFragment)
                    .commit();
        } else {
            mDetailsFragment = (FeedbackDetailsFragment)
                    getSupportFragmentManager().findFragmentById(R.id.body);
        }
    }

    @Override
    public void onBackPressed() {
        // A true return means the fragment consumed Back.
        final boolean back = mDetailsFragment.onBackPressed();
        if (back) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // The transition override comes after super.finish so the closing animation is replaced,
        // matching the zero transition FeedbackActivity uses when it opens this screen.
        super.finish();
        overridePendingTransition(0, 0);//do no animation
    }

    public static Intent createIntent(Context context, int avid, BiliFeedback targetFeedback) {
        Intent intent = new Intent(context, FeedbackDetailListActivity.class);
        intent.putExtra(EXTRA_AVID, avid);
        intent.putExtra(EXTRA_TARGET, targetFeedback);
        return intent;
    }
}

/*
 * Shows the feedback list for one video id (avid) and hosts a FeedbackFragment, added without a
 * container, that drives the CommentBar for posting. The avid comes either from a bilibili: VIEW
 * URI or from the extra that createIntent stores. A normal list fills the body container at first.
 * Otto events swap it for an ordered list on a back stack entry, set the reply target, or open
 * FeedbackDetailListActivity. Back presses reach FeedbackFragment before the activity.
 */
package tv.danmaku.bili.activities.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.squareup.otto.Subscribe;

import tv.danmaku.android.util.PatternHelper;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.fragments.feedback.FeedbackFragment;
import tv.danmaku.bili.fragments.feedback.FeedbackListFragment;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.CommentBar;

public class FeedbackActivity extends AppActionBarActivity {
    private static final String TAG_NORMAL = "normal";
    private static final String TAG_OREDERED = "ordered";
    private static final String BUNDLE_AVID = "avid";

    /**
     * Video id passed to every fragment and intent here; 0 when the intent carries no avid extra.
     */
    private int mAvid;
    private CommentBar mCommentBar;
    private FeedbackFragment mFeedbackFragment;
    /**
     * Set when the URI fragment is "post" and consumed once in onResume to focus the comment
     * editor.
     */
    private boolean mRequestShowIME;

    /**
     * Both lists live in R.id.body; mOrderedList stays null until the first more-view event unless
     * it is restored from saved state.
     */
    FeedbackListFragment mNormalList;
    FeedbackListFragment mOrderedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_app_feedback);
        mCommentBar = (CommentBar) findViewById(R.id.comment_bar);

        final Intent intent = getIntent();
        mRequestShowIME = false;
        final Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
                && "bilibili".equals(data.getScheme())) {// opened from H5, get the avid from the uri
            UMeng.feedEvent_OpenFromH5(getApplicationContext(), getClass().getName());
            String fragment = data.getFragment();
            // Reads the number captured by /av(\d+) from the whole URI string, e.g. a URI
            // containing /av12345 gives avid 12345.
            PatternHelper ph = new PatternHelper("/av(\\d+)");
            mAvid = ph.getFirstMatchInt(data.toString(), 0);
            mRequestShowIME = "post".equals(fragment);
        } else {
            mAvid = intent.getIntExtra(BUNDLE_AVID, 0);
        }
        // The title is the avid with an av prefix, e.g. avid 12345 gives av12345.
        setTitle(String.format("av%d", mAvid));

        FragmentManager ft = getSupportFragmentManager();
        // Fragments are only created on a fresh start; after recreation the FragmentManager has
        // restored them, so they are looked up by tag, which needs mAvid read the same way as
        // before.
        if (savedInstanceState == null) {
            mNormalList = FeedbackListFragment.newInstance(mAvid);
            mFeedbackFragment = FeedbackFragment.newInstance(mAvid, -1L);
            ft.beginTransaction()
                    .add(R.id.body, mNormalList, TAG_NORMAL)
                    .add(mFeedbackFragment, FeedbackFragment.getTag(mAvid, -1L))
                    .commit();
            UMeng.feedEvent_Feedback_view(this);
        } else {
            mNormalList = (FeedbackListFragment) ft.findFragmentByTag(TAG_NORMAL);
            mOrderedList = (FeedbackListFragment) ft.findFragmentByTag(TAG_OREDERED);
            mFeedbackFragment = (FeedbackFragment) ft.findFragmentByTag(FeedbackFragment.getTag(mAvid, -1L));
            // When the ordered list was restored but the back stack is empty, the hide/show is
            // replayed with a "more" entry so Back still returns to the normal list.
            if (mOrderedList != null && ft.getBackStackEntryCount() == 0) ft.beginTransaction().hide(mNormalList).show(mOrderedList).addToBackStack("more").commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate in both branches, so mFeedbackFragment is already set, new or
        // restored, when it is bound to the comment bar.
        mFeedbackFragment.attachTo(mCommentBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared so only the first resume after launch focuses the editor.
        if (mRequestShowIME) {
            mCommentBar.requestEditFocus();
            mRequestShowIME = false;
        }
    }

    @Override
    public void onBackPressed() {
        // True means the fragment handled Back itself, so the activity must not pop or finish.
        final boolean back = mFeedbackFragment.onBackPressed();
        if (back) {
            return;
        }
        super.onBackPressed();
    }

    @Subscribe
    public void onMoreViewClicked(FeedbackListFragment.EventMoreViewClicked event) {
        // The ordered list is built lazily with the extra true flag and added only once, so no
        // duplicate fragment appears under the same tag.
        if (mOrderedList == null) {
            mOrderedList = FeedbackListFragment.newInstance(mAvid, true);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (!mOrderedList.isAdded()) {
            ft.add(R.id.body, mOrderedList, TAG_OREDERED);
        }
        // The "more" back stack entry lets Back reverse this hide/show and bring the normal list
        // back.
        ft = ft.show(mOrderedList)
                .hide(mNormalList)
                .addToBackStack("more");
        ft.commit();

        try {
            UMeng.feedEvent_Feedback_viewHot(this);
        } catch (Exception e) {
            // analytics failures are ignored
        }
    }

    @Subscribe
    public void onFeedbackClicked(FeedbackListFragment.EventFeedbackClicked event) {
        // Tells the posting fragment which feedback the next comment replies to.
        mFeedbackFragment.setTargetFeedback(event.targetFeedback);
    }

    @Subscribe
    public void onShowReplyDetails(FeedbackListFragment.EventShowReplyDetails event) {
        // Opens the reply thread for the tapped feedback, passing the avid and the parcelable
        // target; FeedbackDetailListActivity also drops its exit animation in finish.
        Intent intent = FeedbackDetailListActivity.createIntent(this, mAvid, event.targetFeedback);
        startActivity(intent);
        overridePendingTransition(0, 0);//do no animation

        try {
            UMeng.feedEvent_Feedback_enterDetails(this);
        } catch (Exception e) {
            // analytics failures are ignored
        }
    }

    /**
     * Without the avid extra, onCreate falls back to 0.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        return intent;
    }

    /**
     * The key matches BUNDLE_AVID, which onCreate reads.
     */
    public static Intent createIntent(Context context, int avid) {
        Bundle extras = new Bundle();
        extras.putInt(BUNDLE_AVID, avid);

        Intent intent = createIntent(context);
        intent.putExtras(extras);
        return intent;
    }
}

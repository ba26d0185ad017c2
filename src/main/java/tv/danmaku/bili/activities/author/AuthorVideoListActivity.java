/*
 * Hosts an author's video list. createIntent packs the author id and an optional name into extras.
 * onCreate reads them back, sets a title from the name when one is present, and adds an
 * AuthorVideoListFragment for that id to the body container.
 */
package tv.danmaku.bili.activities.author;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import tv.danmaku.bili.AppMenuFragmentActivity;
import tv.danmaku.bili.R;

public class AuthorVideoListActivity extends AppMenuFragmentActivity {
	private static final String MID      = "mid";
	private static final String AUTHORNAME  = "name";
	private int mMid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bili_fragment_simple);
		final Intent intent = getIntent();
		// A missing extra yields 0, which is passed on to the fragment unchanged.
		mMid = intent.getIntExtra(MID, 0);
		String name = intent.getStringExtra(AUTHORNAME);
		if(!TextUtils.isEmpty(name))
			setTitle(getString(R.string.author_space_name_fmt, name));

		// Runs only on first creation; after recreation the fragment manager restores the existing
		// fragment, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			// 初始化成员
			final AuthorVideoListFragment fragment = AuthorVideoListFragment.newInstance(mMid);

			// 设置Fragment
			getSupportFragmentManager().beginTransaction()
					.add(R.id.body, fragment)
					.commit();
		}
	}

	public static Intent createIntent(Context context, int mid, String name) {
		final Intent intent = new Intent(context, AuthorVideoListActivity.class);
		intent.putExtra(MID, mid);
		// A null name leaves the extra absent, so onCreate skips setTitle.
		if(name != null)
			intent.putExtra(AUTHORNAME, name);

		return intent;
	}

}

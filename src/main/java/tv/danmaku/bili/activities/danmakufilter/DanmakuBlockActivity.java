/*
 * Shows a two-page pager of danmaku block lists, with keywords on page 0 and user ids on page 1,
 * and lets the user add keywords through a dialog. The page change listener records the selected
 * page in mCurrentPage and invalidates the options menu, so onPrepareOptionsMenu offers the add
 * item only on page 0. Confirming the dialog starts KeywordsAddTask, which runs in the background
 * to append new, unique, non-blank lines to the keywords file. The task then passes just those
 * added lines to the words fragment on the UI thread.
 */
package tv.danmaku.bili.activities.danmakufilter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppMenuFragmentActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.fragments.pager.AppFragmentPagerAdapter;
import tv.danmaku.bili.widget.compat.PagerStripCompat;
import tv.danmaku.org.apache.commons.io.FileUtils;

public class DanmakuBlockActivity extends AppMenuFragmentActivity {
    private BlockPagerAdapter mAdapter;
    private ViewPager mPager;
    private PagerStripCompat mPagerStripCompat;

    /**
     * Index of the selected pager page, set in onPageSelected; it starts at 0, so the add item is
     * present on first display.
     */
    private int mCurrentPage;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add dialog always targets the registered fragment at position 0, so the item is
        // removed on any other page; supportInvalidateOptionsMenu reruns this on every page
        // change.
        if (mCurrentPage != 0) {
            menu.removeItem(R.id.menu_create_comment);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected int getOptionMenuId() {
        return R.menu.comment_menu;
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the parent handles the item, nothing more runs and true is returned; here only the
        // add item is handled and any other id returns false.
        if (!super.onOptionsItemSelected(item)) {
            int id = item.getItemId();
            if (id == R.id.menu_create_comment) {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because it becomes the dialog's content view, which
                // is why the lint warning is suppressed.
                View layout = inflater.inflate(R.layout.bili_app_comment_edit_view, null);
                View titleTemplateView = layout.findViewById(R.id.title_template);
                if (titleTemplateView != null) {
                    titleTemplateView.setVisibility(View.GONE);
                }
                final EditText input = (EditText) layout.findViewById(R.id.edit);
                input.setHint(R.string.danmaku_block_input_hint);
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Puts the cursor after any existing text when the field gains focus.
                        if (hasFocus) {
                            input.setSelection(input.getText().length());
                        }
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(input);
                final Context activity = this;
                builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String msg = input.getText().toString();
                        if (!TextUtils.isEmpty(msg)) {
                            // The words fragment is looked up by its pager position and may be
                            // null if that page is not instantiated; the task then finds a null
                            // weak reference and does nothing.
                            Fragment f = mAdapter.getRegisteredFragment(0);
                            String filePath = BlockListStorageUtils.getKeywordsListFile(activity).getAbsolutePath();
                            KeywordsAddTask t = new KeywordsAddTask((WordsBlockListFragment) f, filePath, msg);
                            t.execute();
                        }
                        // The field is cleared after every confirm, whether or not anything was
                        // added.
                        input.setText("");
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        input.setText("");
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setView(layout);
                alertDialog.show();
                // getButton only returns a button once the dialog is shown, so this must follow
                // show(); replacing the button's own click listener lets Clear empty the field
                // without the dialog closing.
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input.setText("");
                    }
                });
                // Clearing these flags lets the EditText take focus and input, and the soft input
                // mode opens the keyboard together with the dialog.
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            } else {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_fragment_pager_high);
        setTitle(getString(R.string.danmaku_block_txt));
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerStripCompat = PagerStripCompat.bind(findViewById(R.id.pager_strip));
        mPagerStripCompat.setup();
        setupAdapter();
    }

    private void setupAdapter() {
        mAdapter = new BlockPagerAdapter(getSupportFragmentManager(), this);
        // Registration order fixes the page positions: keywords at 0 and user ids at 1, which the
        // add dialog and onPrepareOptionsMenu rely on.
        mAdapter.addFragmentFactory(WordsBlockListFragment.getFragmentFactory());
        mAdapter.addFragmentFactory(UserIdBlockListFragment.getFragmentFactory());
        mPager.setAdapter(mAdapter);
        mPagerStripCompat.setViewPager(mPager);
        mPagerStripCompat.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPage = position;
                supportInvalidateOptionsMenu();
            }
        });
        // Called after the pager is attached so the strip draws the adapter's page titles.
        mPagerStripCompat.notifyDataSetChanged();
    }

    /**
     * Tracks the live fragment for each position so the activity can reach it; entries are added
     * on instantiation and dropped on destroy, so a page not currently held returns null.
     */
    static class BlockPagerAdapter extends AppFragmentPagerAdapter {
        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public BlockPagerAdapter(FragmentManager fm, Context context) {
            super(fm, context);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * Holds the fragment weakly so a pending task does not keep a closed fragment in memory; the
     * result is the list of lines actually written, or null when nothing could be done.
     */
    private class KeywordsAddTask extends AsyncTask<Void, Void, List<String>> {
        private WeakReference<WordsBlockListFragment> mWeakFragment;
        private String mKeywordsFilePath;

        private final String mText;

        public KeywordsAddTask(WordsBlockListFragment fragment,
                               String keywordsFilePath,
                               String text) {
            mWeakFragment = new WeakReference<>(fragment);
            mKeywordsFilePath = keywordsFilePath;
            mText = text;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            WordsBlockListFragment f = mWeakFragment.get();
            if (f == null) {
                return null;
            }
            Context context = f.getActivity();
            if (context == null
                    || TextUtils.isEmpty(mKeywordsFilePath)
                    || TextUtils.isEmpty(mText)) {
                return null;
            }
            try {
                File file = new File(mKeywordsFilePath);
                // Creates the directory and an empty file on first use so readLines has something
                // to read; failures of mkdirs or createNewFile are not checked and show up later
                // as an IOException.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                List<String> textList = FileUtils.readLines(file);
                // Splits on either CR or LF, so "a\r\nb" yields "a", "", "b" and the empty piece
                // is dropped by the filter below.
                String[] textArray = mText.split("[\r\n]");
                List<String> list = new ArrayList<>();
                for (int i = 0; i < textArray.length; i++) {
                    // A line is kept only if it is not blank, the file lacks it and it was not
                    // already taken from this input. With the file holding "a" and input
                    // "a\n\nb\nb", list is ["b"].
                    if (textArray[i].trim().length() > 0
                            && (textList == null || textList.isEmpty()
                            || !textList.contains(textArray[i]))
                            && !list.contains(textArray[i])) {
                        list.add(textArray[i]);
                    }
                }
                // 加入 keywords
                if (!list.isEmpty()) {
                    // Opens the file in append mode, so the new lines go after the existing ones
                    // and nothing is rewritten; an empty list is not written.
                    FileUtils.writeLines(file, list, true);
                }
                return list;
            } catch (IOException e) {
                // On an I/O error the trace is logged and null is returned, so the list on screen
                // is left unchanged.
                DebugLog.printStackTrace(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> list) {
            // A null or empty result means nothing new was written, so the fragment is not
            // touched.
            if (list == null || list.isEmpty()) {
                return;
            }
            // The file write has already happened, so if the fragment is gone only the on-screen
            // update is skipped.
            WordsBlockListFragment fragment = mWeakFragment.get();
            if (fragment != null) {
                fragment.addDataAndUpdateList(list);
            }
        }
    }
}

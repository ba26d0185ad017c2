/*
 * Builds a comment input bar from a layout holding an edit field, a send button, an emotion button
 * and a grid of emotion strings. The soft keyboard and the grid are kept apart: showing the
 * keyboard hides the grid, and opening the grid first asks for the keyboard to close. Keyboard
 * requests share one ResultReceiver that records whether the keyboard was last reported showing,
 * and a configuration change uses that flag to decide whether to hide it. Send hides both and
 * hands the bar to the registered Callback, which reads the text through getText.
 */
package tv.danmaku.bili.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.danmaku.bili.R;

public class CommentBar extends LinearLayout {
    private Callback mCallback;
    private EditText mEditView;
    private View mBtnSend;
    private View mBtnEmotion;
    private GridView mEmotionGrid;
    private InputMethodManager mImm;
    private boolean mImmShowing;

    public CommentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setFocusableInTouchMode(true);
        LayoutInflater.from(context).inflate(R.layout.bili_app_comment_bar, this);

        // In the layout editor the views and the input service are left unset, so mEditView, mImm
        // and the others stay null there.
        if (!isInEditMode()) {
            setupViews(context);
            mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // mImmShowing reflects only the last result the receiver got, so the keyboard is hidden
        // here only when that result reported it showing.
        if (mImmShowing) {
            hideSoftInput(mEditView.getWindowToken());
        }
        hideEmotionView();
    }

    private void setupViews(Context context) {
        mEditView = (EditText) findViewById(R.id.edit);
        mBtnSend = findViewById(R.id.send);
        mBtnEmotion = findViewById(R.id.emotion);
        mEmotionGrid = (GridView) findViewById(R.id.grid);

        final String[] emotions = context.getResources().getStringArray(R.array.emotions);
        mEmotionGrid.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, emotions) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView v = (TextView) super.getView(position, convertView, parent);
                        v.setSingleLine();
                        // Longer strings get smaller text so they fit one line in one of the five
                        // columns: more than 8 characters gives 8sp, 7 to 8 gives 10sp, and the
                        // rest get 12sp.
                        if (getItem(position).length() > 8) {
                            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        } else if (getItem(position).length() > 6) {
                            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                        } else {
                            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        }

                        return v;
                    }
                });
        mEmotionGrid.setNumColumns(5);
        mEmotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String emotion = (String) parent.getItemAtPosition(position);
                // Appends at the end of the text, not at the cursor, and then moves the cursor to
                // the end.
                mEditView.append(emotion);
                mEditView.setSelection(mEditView.getText().length());
            }
        });

        mBtnEmotion.setOnClickListener(mEmotionClick);

        mEditView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSoftInput(v);
                } else {
                    hideSoftInput(v.getWindowToken());
                }
            }
        });

        mEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftInput(v);
            }
        });

        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEmotionView();
                // This call passes no result receiver, so mImmShowing is not updated by it.
                mImm.hideSoftInputFromWindow(mEditView.getWindowToken(), 0);
                if (mCallback != null) {
                    mCallback.onSend(CommentBar.this);
                }
            }
        });

    }

    /**
     * A null Handler means onReceiveResult may run on any thread, not only the UI thread.
     */
    ResultReceiver mResultReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // RESULT_SHOWN and 0, which is RESULT_UNCHANGED_SHOWN, both count as showing; the two
            // hidden codes give false.
            mImmShowing = resultCode == InputMethodManager.RESULT_SHOWN
                    || resultCode == 0;
        };
     };

    View.OnClickListener mEmotionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the emotion grid; when showing it, the keyboard is hidden first.
            if (mEmotionGrid.getVisibility() == View.GONE) {
                hideSoftInput(mEditView.getWindowToken());
                // Posted rather than run at once, so the grid appears 100 ms after the hide
                // request; a second tap inside that window still sees GONE and posts the action
                // again.
                CommentBar.this.postDelayed(mShowEmotionAction, 100);
            } else {
                hideEmotionView();
            }
        }
    };

	Runnable mShowEmotionAction = new Runnable() {
		@Override
		public void run() {
			mEmotionGrid.setVisibility(View.VISIBLE);
		}
	};

    public interface Callback {
        public void onSend(CommentBar sender);
    }

    public void setSendCallback(Callback cb) {
        mCallback = cb;
    }

    public Editable getText() {
        return mEditView.getText();
    }

    public void setText(CharSequence text) {
        mEditView.setText(text);
    }

    public void insertText(CharSequence text) {
        // Inserts at the start of the text, unlike the emotion grid, which appends at the end.
        mEditView.getText().insert(0, text);
    }

    public void setHint(CharSequence hint) {
        mEditView.setHint(hint);
    }

    public boolean isEmotionViewShown() {
        // isShown also needs every ancestor to be visible, so this can be false while the grid
        // itself is VISIBLE.
        return mEmotionGrid.isShown();
    }

    public void hideEmotionView() {
		mEmotionGrid.setVisibility(View.GONE);
    }

    private void showSoftInput(View v) {
        mImm.showSoftInput(v, 0, mResultReceiver);
        // Hiding the grid here keeps the keyboard and the grid from being open together.
        hideEmotionView();
    }

    private void hideSoftInput(IBinder token) {
        mImm.hideSoftInputFromWindow(token, 0, mResultReceiver);
    }

    public void requestEditFocus() {
        // requestFocus sets off the focus listener, which already shows the keyboard; the delayed
        // call below also covers a field that had focus already, where no focus change fires.
        if (!mEditView.hasFocus()) {
            mEditView.requestFocus();
        }
        // The cursor moves to the end of the current text even when the field already had focus.
        mEditView.setSelection(getText().length());

        // Show the keyboard after a short delay.
        mEditView.postDelayed(new Runnable() {
            @Override public void run() {
                showSoftInput(mEditView);
            }
        }, 150);
    }
}

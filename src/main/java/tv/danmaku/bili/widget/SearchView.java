/*
 * Builds, in code, a horizontal EditText and an optional submit Button, and forwards text changes,
 * submits and taps to one OnQueryTextListener. The keyboard search action and the button both go
 * through onSubmitQuery, which passes the raw text even when it is empty. While the box is
 * unfocusable, a tap on the field asks the listener for suggestions and then requests focus. Focus
 * requests and clears on this layout are passed on to the field, and setSearchableInfo supplies
 * the hint and the threshold that enoughToFilter reads.
 */
package tv.danmaku.bili.widget;

import android.app.SearchableInfo;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.danmaku.bili.R;

/**
 * Search box for the search screen's action bar: a query field and a submit button. Unlike the
 * framework's SearchView it hands every submit to the listener, even an empty one, and asks the
 * listener for suggestions again when an unfocusable field (results showing) is tapped.
 */
public class SearchView extends LinearLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);

        /**
         * The user wants suggestions for this text again, e.g. by tapping the field while a result
         * list is showing.
         */
        boolean onSuggestionQuery(String query);
    }

    private final EditText mQueryTextView;
    private final Button mSubmitButton;
    private OnQueryTextListener mListener;
    private SearchableInfo mSearchable;
    /**
     * The minimum text length for enoughToFilter; it is kept at 1 or more, so an empty field is
     * never enough.
     */
    private int mThreshold = 1;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mQueryTextView = new EditText(context);
        mQueryTextView.setSingleLine(true);
        mQueryTextView.setInputType(InputType.TYPE_CLASS_TEXT);
        mQueryTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mQueryTextView.setHint(R.string.Search_what_do_you_wang_to_search);
        // A width of 0 with weight 1 lets the field take all the space the button leaves.
        addView(mQueryTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        mSubmitButton = new Button(context);
        mSubmitButton.setText(R.string.Search_submit);
        // Stays hidden until setSubmitButtonEnabled(true); GONE also gives its width to the field.
        mSubmitButton.setVisibility(View.GONE);
        addView(mSubmitButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mQueryTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mListener != null) {
                    // Fires for setQuery as well as for typing, because setText goes through the
                    // TextWatcher.
                    mListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mQueryTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key, which arrives here as key events.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    // Enter sends both a down and an up event; only the down submits, so one press
                    // submits once, and returning true for both keeps the field from acting on
                    // them.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        onSubmitQuery();
                    }
                    return true;
                }
                return false;
            }
        });
        mQueryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The suggestion request runs before requestFocus, so if the listener makes the
                // box focusable again, the field can take focus.
                if (!mQueryTextView.isFocusable() && mListener != null) {
                    mListener.onSuggestionQuery(getQuery());
                    mQueryTextView.requestFocus();
                }
            }
        });
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitQuery();
            }
        });
    }

    private void onSubmitQuery() {
        if (mListener != null) {
            mListener.onQueryTextSubmit(getQuery());
        }
    }

    public String getQuery() {
        return mQueryTextView.getText().toString();
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mListener = listener;
    }

    public void setSubmitButtonEnabled(boolean enabled) {
        mSubmitButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes the hint and the suggestion threshold from the searchable info, if there is one.
     */
    public void setSearchableInfo(SearchableInfo searchable) {
        mSearchable = searchable;
        if (searchable != null) {
            if (searchable.getHintId() != 0) {
                mQueryTextView.setHint(searchable.getHintId());
            }
            // A threshold of 0 or less in the searchable info becomes 1.
            mThreshold = Math.max(1, searchable.getSuggestThreshold());
        }
    }

    public SearchableInfo getSearchableInfo() {
        return mSearchable;
    }

    /**
     * Replaces the text and puts the cursor at its end.
     */
    public void setQuery(String query) {
        mQueryTextView.setText(query);
        // setSelection is skipped for null or empty text; for "abc" the cursor goes to position 3.
        if (!TextUtils.isEmpty(query)) {
            mQueryTextView.setSelection(query.length());
        }
    }

    /**
     * True when the text is long enough to ask for remote suggestions instead of the history.
     */
    public boolean enoughToFilter() {
        return mQueryTextView.getText().length() >= mThreshold;
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        // mQueryTextView is final but stays null until the constructor body assigns it, so calls
        // made before that point see null.
        if (mQueryTextView != null) {
            mQueryTextView.setFocusable(focusable);
            mQueryTextView.setFocusableInTouchMode(focusable);
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (mQueryTextView == null) {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
        // Focusing the search box focuses its text field and returns the field's result.
        return mQueryTextView.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        if (mQueryTextView != null) {
            // Clears focus from both the layout and the field.
            mQueryTextView.clearFocus();
        }
    }
}

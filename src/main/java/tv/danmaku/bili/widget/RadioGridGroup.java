/*
 * Makes RadioButtons nested at any depth inside a grid mutually exclusive by tracking one checked
 * id. Each button added, directly or inside an added ViewGroup, gets the shared child listener.
 * Checking a button goes through setCheckedId, which unchecks the previous button and notifies the
 * group's listener. Buttons need distinct ids, because the old button is found by findViewById.
 */
package tv.danmaku.bili.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.RadioButton;

/**
 * A RadioGroup laid out as a grid: of the RadioButtons inside it (at any depth) one at most is
 * checked, and the listener hears the id of the newly checked one.
 */
public class RadioGridGroup extends GridLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGridGroup group, int checkedId);
    }

    private int mCheckedId = View.NO_ID;
    private boolean mProtectFromCheckedChange;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecks are ignored, and so is any change made while the protect flag is set, so
            // unchecking the old button inside setCheckedId does not re-enter it.
            if (mProtectFromCheckedChange || !isChecked) {
                return;
            }
            setCheckedId(buttonView.getId());
        }
    };

    public RadioGridGroup(Context context) {
        super(context);
    }

    public RadioGridGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        bindRadioButtons(child);
    }

    /**
     * The walk covers the subtree as it stands when onViewAdded runs.
     */
    private void bindRadioButtons(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            button.setOnCheckedChangeListener(mChildListener);
            if (button.isChecked()) {
                setCheckedId(button.getId());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                bindRadioButtons(group.getChildAt(i));
            }
        }
    }

    public void check(int id) {
        // NO_ID gets past this check, so check(NO_ID) reaches setCheckedId and clears the current
        // choice, and the listener hears NO_ID.
        if (id != View.NO_ID && id == mCheckedId) {
            return;
        }
        View view = findViewById(id);
        // For a RadioButton, setChecked fires mChildListener, which then calls setCheckedId; an id
        // that does not belong to a RadioButton is recorded directly.
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        } else {
            setCheckedId(id);
        }
    }

    private void setCheckedId(int id) {
        int old = mCheckedId;
        mCheckedId = id;
        // Example: switching from id A to id B sets mCheckedId to B first, then unchecks A with
        // the flag set, and the listener hears B once.
        if (old != View.NO_ID && old != id) {
            View oldView = findViewById(old);
            if (oldView instanceof RadioButton) {
                mProtectFromCheckedChange = true;
                ((RadioButton) oldView).setChecked(false);
                mProtectFromCheckedChange = false;
            }
        }
        if (old != id && mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, id);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }
}

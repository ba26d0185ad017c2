/*
 * Drives the option strip of the danmaku input bar, where a basic row and a colour picker share
 * the strip's width. Tapping the current colour, the more icon or the more container swaps between
 * them with width animations and a rotating icon. initView must run first to look up the views and
 * wire the click and colour-change listeners. The getters then report the chosen colour, text size
 * and type, and fall back to defaults before initView has set the views. Each toggle reads
 * measured widths, so it needs a strip that has already been laid out.
 */
package tv.danmaku.bili.activities.player.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import tv.danmaku.bili.R;
import tv.danmaku.bili.widget.CheckBoxGroup;
import tv.danmaku.bili.widget.ColorPickerRadioGroup;

public class PlayerDanmakuInputOptionsViewHolder {
    private ViewGroup mRootView;
    private ViewGroup mDanmakuInputOptionsRootLayout;
    private ViewGroup mDanmakuInputOptionsBasic;
    private ViewGroup mDanmakuInputOptionsMore;
    private ColorPickerRadioGroup mDanmakuInputOptionsColorsGroup;
    private RadioButton mDanmakuInputOptionsColorCurrent;
    private View mMoreSwitchIcon;
    private RadioGroup mDanmakuInputOptionGroupTextSize;
    private RadioGroup mDanmakuInputOptionGroupType;

    /**
     * Stays -1 until the first toggle stores the basic row's laid-out width here, so the closing
     * animation can restore it.
     */
    private int mOriginWidthBasic = -1;
    private int mOriginWidthColorsGroup;

    /**
     * Each is built lazily on the first toggle in its direction and reused afterwards. Collapse
     * animates the basic row and Expand animates the colour picker; In means the picker is opening
     * and Out means it is closing.
     */
    private WidthResizeAnimation mAnimCollapseIn;
    private WidthResizeAnimation mAnimCollapseOut;
    private WidthResizeAnimation mAnimExpandIn;
    private WidthResizeAnimation mAnimExpandOut;
    /**
     * Turns the more icon from 0 to 180 degrees when the picker opens and back when it closes.
     */
    private RotateAnimation mAnimRotateIn;
    private RotateAnimation mAnimRotateOut;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // All three ids share one action, and toggleColorsGroup decides from the picker's
            // current width whether to open or close it.
            if (id == R.id.input_options_color_current || id == R.id.input_options_color_more_icon
                    || id == R.id.input_options_more) {
                toggleColorsGroup();
            }
        }
    };

    public void initView(ViewGroup rootView) {
        mRootView = rootView;
        mDanmakuInputOptionsRootLayout = (ViewGroup) mRootView.findViewById(R.id.danmaku_input_options);
        // The strip itself also gets this listener, but its id matches none in onClick, so taps
        // that reach the strip are consumed without action.
        mDanmakuInputOptionsRootLayout.setOnClickListener(mOnClickListener);
        mDanmakuInputOptionsBasic = (ViewGroup) mDanmakuInputOptionsRootLayout.findViewById(R.id.input_options_basic);
        mDanmakuInputOptionsMore = (ViewGroup) mDanmakuInputOptionsRootLayout.findViewById(R.id.input_options_more);
        mDanmakuInputOptionsMore.setOnClickListener(mOnClickListener);
        mDanmakuInputOptionsColorsGroup = (ColorPickerRadioGroup) mDanmakuInputOptionsRootLayout
                .findViewById(R.id.input_options_color_group);
        // mOnCheckedChangeListener is declared further down, but all field initializers run at
        // construction, so it is already set when initView runs.
        mDanmakuInputOptionsColorsGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mDanmakuInputOptionsColorCurrent = (RadioButton) mDanmakuInputOptionsRootLayout
                .findViewById(R.id.input_options_color_current);
        mMoreSwitchIcon = mDanmakuInputOptionsRootLayout.findViewById(R.id.input_options_color_more_icon);
        mDanmakuInputOptionGroupTextSize = (RadioGroup) mDanmakuInputOptionsRootLayout
                .findViewById(R.id.input_options_group_textsize);
        mDanmakuInputOptionGroupType = (RadioGroup) mDanmakuInputOptionsRootLayout
                .findViewById(R.id.input_options_group_type);
    }

    protected void toggleColorsGroup() {
        // A width is cached only while the cached value is not positive: the first call after
        // layout stores it, and a call made before layout (width 0) tries again next time.
        if (mOriginWidthBasic <= 0) {
            mOriginWidthBasic = mDanmakuInputOptionsBasic.getMeasuredWidth();
        }
        if (mOriginWidthColorsGroup <= 0) {
            mOriginWidthColorsGroup = mDanmakuInputOptionsColorsGroup.getMeasuredWidth();
        }
        // Running animations are cancelled first, so a quick second tap starts from whatever width
        // layout has reached rather than from a stale run.
        mDanmakuInputOptionsBasic.clearAnimation();
        mDanmakuInputOptionsColorsGroup.clearAnimation();
        mMoreSwitchIcon.clearAnimation();
        // A zero-width picker counts as closed, so this branch opens it; any other width closes
        // it. Example: with the picker at 0, the strip at 600 and the more button at 60, the basic
        // row shrinks to 0 while the picker grows to 540.
        if (mDanmakuInputOptionsColorsGroup.getMeasuredWidth() == 0) {
            if (mAnimCollapseIn == null) {
                // Each animation is built once and reused. WidthResizeAnimation reads its start
                // width again in reset(), so each run starts from the view's current width.
                mAnimCollapseIn = new WidthResizeAnimation(mDanmakuInputOptionsBasic, 0, false);
                mAnimCollapseIn.setDuration(1000);
                mAnimCollapseIn.setFillAfter(true);
            }
            mAnimCollapseIn.reset();

            if (mAnimExpandIn == null) {
                // The picker's target is read once, when this animation is first built, and later
                // openings reuse that number.
                mAnimExpandIn = new WidthResizeAnimation(mDanmakuInputOptionsColorsGroup,
                        mDanmakuInputOptionsRootLayout.getMeasuredWidth() - mDanmakuInputOptionsMore.getMeasuredWidth(),
                        false);
                mAnimExpandIn.setDuration(1000);
                mAnimExpandIn.setFillAfter(true);
            }
            mAnimExpandIn.reset();

            if (mAnimRotateIn == null) {
                // The icon rotates about its own centre. With the 300 ms start offset it turns
                // between 300 and 600 ms into the 1000 ms width change, and fill-after keeps it
                // turned.
                mAnimRotateIn = new RotateAnimation(0, 180f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                mAnimRotateIn.setDuration(300);
                mAnimRotateIn.setStartOffset(300);
                mAnimRotateIn.setFillAfter(true);
            }

            mDanmakuInputOptionsBasic.startAnimation(mAnimCollapseIn);
            mDanmakuInputOptionsColorsGroup.startAnimation(mAnimExpandIn);
            mMoreSwitchIcon.startAnimation(mAnimRotateIn);
        } else {
            if (mAnimCollapseOut == null) {
                // Restores the basic row to the width cached on the first toggle.
                mAnimCollapseOut = new WidthResizeAnimation(mDanmakuInputOptionsBasic, mOriginWidthBasic, false);
                mAnimCollapseOut.setDuration(1000);
                mAnimCollapseOut.setFillAfter(true);
            }
            mAnimCollapseOut.reset();

            if (mAnimExpandOut == null) {
                // Shrinks the picker back to zero, the width the next toggle tests to treat it as
                // closed.
                mAnimExpandOut = new WidthResizeAnimation(mDanmakuInputOptionsColorsGroup, 0, false);
                mAnimExpandOut.setDuration(1000);
                mAnimExpandOut.setFillAfter(true);
            }
            mAnimExpandOut.reset();

            if (mAnimRotateOut == null) {
                mAnimRotateOut = new RotateAnimation(180, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                mAnimRotateOut.setDuration(300);
                mAnimRotateOut.setStartOffset(300);
                mAnimRotateOut.setFillAfter(true);
            }

            mDanmakuInputOptionsBasic.startAnimation(mAnimCollapseOut);
            mDanmakuInputOptionsColorsGroup.startAnimation(mAnimExpandOut);
            mMoreSwitchIcon.startAnimation(mAnimRotateOut);
        }
    }

    /**
     * Mirrors the picked colour onto the current-colour button's background whenever the picker's
     * selection changes; groups that are not a ColorPickerRadioGroup are ignored.
     */
    private CheckBoxGroup.OnCheckedChangeListener mOnCheckedChangeListener = new CheckBoxGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CheckBoxGroup group, CompoundButton checkedItem, int checkedItemId,
                boolean checked) {
            if (group instanceof ColorPickerRadioGroup) {
                mDanmakuInputOptionsColorCurrent.setBackgroundColor(((ColorPickerRadioGroup) group).getCheckedColor());
            }
        }
    };

    public int getCheckedColor() {
        // Only the low 24 RGB bits are returned, with the alpha byte masked off, so a checked
        // 0xFFFF0000 gives 0xFF0000. Before initView the fallback is 0xffffff.
        int color = 0xffffff;
        if (mDanmakuInputOptionsColorsGroup != null) {
            color = 0xffffff & mDanmakuInputOptionsColorsGroup.getCheckedColor();
        }
        return color;
    }

    public int getCheckedTextSize() {
        int textSize = 25;
        if (mDanmakuInputOptionGroupTextSize != null) {
            int checkItemId = mDanmakuInputOptionGroupTextSize.getCheckedRadioButtonId();
            // Only the small-size button gives 18; any other id, including -1 when nothing is
            // checked, gives 25.
            textSize = checkItemId == R.id.input_options_small_textsize ? 18 : 25;
        }
        return textSize;
    }

    public int getCheckedType() {
        int type = 1;
        if (mDanmakuInputOptionGroupType != null) {
            int checkItemId = mDanmakuInputOptionGroupType.getCheckedRadioButtonId();
            // The rl button gives 1, top gives 5 and bottom gives 4; any other id, including no
            // selection, gives 1.
            type = checkItemId == R.id.input_options_rl_type ? 1 : checkItemId == R.id.input_options_top_type ? 5
                    : checkItemId == R.id.input_options_bottom_type ? 4 : 1;
        }
        return type;
    }

    // Animates a view's width from its measured width towards a target width
    public class WidthResizeAnimation extends Animation {
        final int originaltWidth;
        final int targetWidth;
        final boolean fillParent;
        final View view;
        /**
         * Recomputed in reset(). It is true when the view is not wider than the target, so equal
         * widths count as expanding and then change nothing.
         */
        boolean expand;
        int newWidth = 0;
        /**
         * Set once the final frame (interpolatedTime 1) is applied. Fill-after keeps calling
         * applyTransformation, and this flag stops those calls from touching the layout params
         * again until reset().
         */
        private boolean mAnimationEnd = false;

        /**
         * Start width and the expand direction are set here and read again in reset(), from the
         * view's measured width at that time.
         */
        public WidthResizeAnimation(View view, int targetWidth, boolean fillParent) {
            this.view = view;
            this.originaltWidth = this.view.getMeasuredWidth();
            this.targetWidth = targetWidth;
            newWidth = originaltWidth;
            expand = originaltWidth > targetWidth ? false : true;
            this.fillParent = fillParent;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (!mAnimationEnd) {
                // Each frame moves newWidth by a fraction of the remaining gap, using
                // interpolatedTime as the fraction and truncating to int. Example shrinking 400 to
                // 0: at t 0.25 it becomes 300, at t 0.5 it becomes 150, and at t 1 it becomes
                // exactly 0, so the run ends on the target.
                if (expand && newWidth < targetWidth) {
                    newWidth += (targetWidth - newWidth) * interpolatedTime;
                }
                if (!expand && newWidth > targetWidth) {
                    newWidth -= (newWidth - targetWidth) * interpolatedTime;
                }
                // fillParent replaces the final width with MATCH_PARENT, but every caller in this
                // file passes false, so the pixel width is used.
                if (fillParent && interpolatedTime == 1) {
                    view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    view.getLayoutParams().width = newWidth;
                }
                // The parent lays out again with the new width; no drawing transform is set on t.
                view.requestLayout();
                if (interpolatedTime == 1) {
                    mAnimationEnd = true;
                }
            }
        }

        @Override
        public void reset() {
            // Re-reads the start width and direction from the view as laid out now, so a reused
            // instance animates from wherever the last run left the view.
            newWidth = view.getMeasuredWidth();
            expand = newWidth > targetWidth ? false : true;
            mAnimationEnd = false;
            super.reset();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}

/*
 * A vertical panel with a themed background whose first child is a bar holding a title and a close
 * button. Every constructor inflates the bar once and puts it at index 0, ahead of any children
 * from XML. onFinishInflate calls initTopbar again, but the null check makes that call do nothing.
 * On the first layout that reports a change, a slide-in layout animation is built and started, and
 * each later attach to a window replays it. Clicks on the close button go to an optional
 * OnCloseButtonClickedListener, and show and disimiss only switch visibility.
 */
package tv.danmaku.bili.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.danmaku.bili.R;

public class SidePannel extends LinearLayout implements View.OnClickListener {
	
	private FrameLayout mTopbarLayout;
	private View mCloseView;
	private TextView mTitleView;

	@SuppressLint("NewApi")
	public SidePannel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public SidePannel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SidePannel(Context context) {
		super(context);
		init(context);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initTopbar();
	}	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The controller is built only in onLayout, which normally runs after the first attach. So
		// the first attach skips this block and the animation starts from initLayoutAnimation
		// instead.
		if (mlayoutAnimationController != null) {
			clearAnimation();
			setLayoutAnimation(mlayoutAnimationController);
			startLayoutAnimation();
		}
	}	

	private void init(Context context) {
		setBackgroundResource(R.color.videoplay__control_panel_bkgd_new);
		initTopbar();
	}
	
	private LayoutAnimationController mlayoutAnimationController;
	private void initLayoutAnimation () {
		if (mlayoutAnimationController == null) {
			Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_in);
			// Each child slides in with push_left_in after a 50 ms offset and runs for 250 ms,
			// slowing down. The 0.2f delay staggers the children by a fifth of the duration, which
			// is 50 ms apart.
			inAnimation.setStartTime(150);
			inAnimation.setStartOffset(50);
			inAnimation.setDuration(250);
			inAnimation.setInterpolator(new DecelerateInterpolator());
			mlayoutAnimationController = new LayoutAnimationController(inAnimation, 0.2f);
			setLayoutAnimation(mlayoutAnimationController);
			mlayoutAnimationController.start();
		}
	}
	
	
	private void initTopbar() {
		if (mTopbarLayout == null) {
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mTopbarLayout = (FrameLayout)layoutInflater.inflate(R.layout.bili_view_closeable_bar, this, false);
			// addViewInLayout adds the bar without asking for a new layout. This works because the
			// call comes from the constructor, before the view is measured.
			addViewInLayout(mTopbarLayout, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			mCloseView = mTopbarLayout.findViewById(R.id.close);
			mCloseView.setOnClickListener(this);
			mTitleView = (TextView)(mTopbarLayout.findViewById(R.id.title));
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == mCloseView) {
			if (mOnCloseButtonCloseListener != null) {
				mOnCloseButtonCloseListener.onClick();
			}
		}
	}

	public void show(ViewGroup anchor) {
		setVisibility(VISIBLE);
	}
	
	public void disimiss() {
		setVisibility(GONE);
	}
	
	private OnCloseButtonClickedListener mOnCloseButtonCloseListener;
	public void setOnCloseButtonCloseListener(
			OnCloseButtonClickedListener l) {
		mOnCloseButtonCloseListener = l;
	}
	
	public interface OnCloseButtonClickedListener {
		public void onClick();
	}
	
	/**
	 * setTilte depends on initTopbar having set mTitleView, and every constructor calls it.
	 */
	public void setTilte(String title) {
		mTitleView.setText(title);
	}
	
	public void setTilte(int resTextId) {
		mTitleView.setText(getResources().getString(resTextId));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// changed is true on the first layout and on later size or position changes. The null
		// check in initLayoutAnimation keeps the controller to a single build.
		if (changed) {
			initLayoutAnimation();
		}
	}
	
	
}

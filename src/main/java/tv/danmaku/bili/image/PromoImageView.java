/*
 * Promo image view that inflates its own layout, hands the inner ScalableImageView to the base
 * host, and shows a remark row beneath it. The row is hidden only while both remark texts are
 * empty, and each setter updates that state.
 */
package tv.danmaku.bili.image;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.danmaku.bili.R;

public class PromoImageView extends AbsImageViewHost {
	
	private TextView mRemark;
	private TextView mRemark2;
	private View mRemarkLine;
	private boolean mIsRemarkEmpty = true;
	private boolean mIsRemark2Empty = true;

	public PromoImageView(Context context){
		super(context);
		initView(context, null, 0);
	}
	
	public PromoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs, 0);
	}
	
	public PromoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}
	
	private final void initView(Context context, AttributeSet attrs, int defStyle){        
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's views become children of this view and the
        // returned layout is this view.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.bili_app_promo_image, this, true);
        
        ScalableImageView scalableImageView = (ScalableImageView)layout.findViewById(R.id.scalable_image);
        // The same attrs given to this view are applied to the inner image view.
        scalableImageView.applyAttributes(attrs);
        setScalableImageView(scalableImageView);
        
        // Transparent default, so nothing shows before an image loads.
        setDefaultImageResource(android.R.color.transparent);
        
        mRemarkLine = layout.findViewById(R.id.remark_line);
        mRemark = (TextView)mRemarkLine.findViewById(R.id.remark);
        mRemark2 = (TextView)mRemarkLine.findViewById(R.id.remark2);
        
        // Flags start from any text in the layout; visibility is not recomputed here and keeps the
        // layout's value until a setter runs.
        mIsRemarkEmpty = TextUtils.isEmpty(mRemark.getText());
        mIsRemark2Empty = TextUtils.isEmpty(mRemark2.getText());
        
    }
	
	@Override
	public void setRemark(String remark){
		mIsRemarkEmpty = TextUtils.isEmpty(remark);
		mRemark.setText(remark);
		updateRemarkLineVisibity();
	}
	
	@Override
	public void setRemark2(String remark2){
		mIsRemark2Empty = TextUtils.isEmpty(remark2);
        mRemark2.setText(remark2);
        updateRemarkLineVisibity();
	}
	
	private final void updateRemarkLineVisibity(){
		// Example: setRemark("") while remark2 has text keeps the row visible.
		if(mIsRemarkEmpty && mIsRemark2Empty){
			mRemarkLine.setVisibility(View.GONE);
		}else{
			mRemarkLine.setVisibility(View.VISIBLE);
		}
	}

}

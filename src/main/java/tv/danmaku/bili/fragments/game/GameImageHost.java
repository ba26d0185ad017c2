/*
 * Inflates a list item made of a scalable image, a title, a producer line and one button, and
 * binds it to a promo record. Every constructor ends in the three-argument one. That constructor
 * inflates the layout and registers the image view with the base host before setData is ever
 * called. setData shows or hides the item. It also points the button at opening the game or at the
 * game room screen, depending on whether the promoted app is installed.
 */
package tv.danmaku.bili.fragments.game;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.gameroom.GameRoomActivity;
import tv.danmaku.bili.activities.gameroom.GameRoomUtils;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.image.AbsImageViewHost;
import tv.danmaku.bili.image.ScalableImageView;

public class GameImageHost extends AbsImageViewHost {
    private Button mBtnInstall;
    private TextView mTitle;
    private TextView mProducer;

    public GameImageHost(Context context) {
        this(context, null);
    }

    public GameImageHost(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    } 

    public GameImageHost(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.bili_app_game_list_item_image_host, this);
        ScalableImageView imageView = (ScalableImageView) findViewById(R.id.image);
        // The XML attributes given to this host are passed on to the inner image view, so image
        // attributes written on the host apply to the image.
        imageView.applyAttributes(attrs);
        setScalableImageView(imageView);
        setDefaultImageResource(android.R.color.transparent);
        this.mTitle = (TextView)findViewById(R.id.gameroom_title);
        this.mProducer = (TextView)findViewById(R.id.gameroom_producer);
        this.mBtnInstall = (Button)findViewById(R.id.gameroom_install_btn);
    }

    @Override
    public void setData(final BiliPromo data) {
        // A null promo makes the item INVISIBLE rather than GONE, so it still keeps its space in
        // the row layout.
        if (data != null) {
            this.setVisibility(View.VISIBLE);
            mTitle.setText(data.mTitle);
            mProducer.setText(data.mProducer);     
            // The install check runs each time data is bound, and the click listener is replaced
            // on every call. A reused view therefore never keeps the action of an earlier promo.
            if(GameRoomUtils.isApkInstalled(getContext(), data)){
            	mBtnInstall.setText(R.string.game_open_title);
            	mBtnInstall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameRoomUtils.openGAME(getContext(),data);
				}
            	});
            }else{
            	mBtnInstall.setText(R.string.game_install_title);
            	mBtnInstall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The app is not installed, so the button opens the game room screen for this
					// promo.
					Intent intent = GameRoomActivity.createIntent(getContext(), data, true);
					getContext().startActivity(intent);
				}
            	});
            }
        } else {
            this.setVisibility(View.INVISIBLE);
        }
    }
}

package tv.danmaku.bili.activities.videopagelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.android.ViewHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.MWebActivity;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoPageDataList;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;
import tv.danmaku.bili.widget.RoundedAvatarDrawable;

public final class VideoPageListHeaderViewHolder {
	/**
	 * The inflated header root; every other view field is looked up inside it by the constructor.
	 */
	public View mView;
	
	private TextView mTitle;
	public TextView mAuthor;
	private TextView mPlayed;
	private TextView mDanmaku;
	private TextView mPubTime;
	private ImageView mImageView;
	private TextView mTotalPages;
	private TextView mDescription;

	private TextView mTags;
	private View mBuyLayout;
	private View mBPOptionsLayout;
	private View mFAQ;
    private View mLicense;
    private View mInstruction;
	private View mBPInfoLayout;
	private View mBPInfoMineLayout;
	private TextView mBPInfoNum;
	private TextView mBPInfoNum2;
	private ImageView mAvatar;
	public TextView mPlayButton;
    private FrameLayout mFrameLayout;
    private LinearLayout mlLinearLayout;
    private ImageView mListdivider;
    private ImageView mTagsdivider;
    private RelativeLayout mNewYearRelativeLayout;
    public View mNewYearPlayBtn;
    private ImageView mNewYearImage;
	private BPOptionsSelectedListener mBPListener;
	/**
	 * Chooses which info panel `showBPInfoLayout` reveals; it is set to true only by `setBPMine`,
	 * and nothing sets it back.
	 */
	private boolean mIsMine;
	
	/**
	 * Set by `viewNewYearLayout` and never cleared; it makes `setTags` hide the tags and makes
	 * `displayImage` target the new-year image.
	 */
	private boolean mIsnewYearAv;
	
	public static View inflateView(LayoutInflater inflater) {
		// Inflates with a null parent, so the root's own layout parameters from the XML are not
		// applied until a caller attaches it.
		return inflater.inflate(R.layout.bili_app_video_page_list_header, null);
	}
	
	public static VideoPageListHeaderViewHolder inflateViewHolder(LayoutInflater inflater) {
		return new VideoPageListHeaderViewHolder(inflateView(inflater));
	}
	
	/**
	 * Several lookups are chained: buy views are found inside `mBuyLayout`, and the count and
	 * avatar views inside their info panels. Each inner lookup therefore needs its parent view to
	 * exist in the layout.
	 */
	public VideoPageListHeaderViewHolder(View view) {
		mView = view;
		
		mTitle = (TextView) view.findViewById(R.id.title);
		mAuthor = (TextView) view.findViewById(R.id.author);
		mPlayed = (TextView) view.findViewById(R.id.played);
		mDanmaku = (TextView) view.findViewById(R.id.danmaku);
		mPubTime = (TextView) view.findViewById(R.id.pub_time);
		mImageView = (ImageView) view.findViewById(R.id.image);
		mTotalPages = (TextView) view.findViewById(R.id.total_pages);
		mDescription = (TextView) view.findViewById(R.id.description);
		mTags = (TextView) view.findViewById(R.id.tags);
		mBuyLayout = view.findViewById(R.id.buybuybuy);
		mBPOptionsLayout = mBuyLayout.findViewById(R.id.bp_chooser);
		mFAQ = mBuyLayout.findViewById(R.id.faq);
        mLicense = mBuyLayout.findViewById(R.id.license);
        mInstruction = mBuyLayout.findViewById(R.id.instruction);
		mBPInfoLayout = mBuyLayout.findViewById(R.id.info_buy);
        mBPInfoMineLayout = mBuyLayout.findViewById(R.id.info_buy_mine);
		mBPInfoNum = (TextView) mBPInfoLayout.findViewById(R.id.info_num_buy);
        mBPInfoNum2 = (TextView) mBPInfoMineLayout.findViewById(R.id.info_num);
        mAvatar = (ImageView) mBPInfoMineLayout.findViewById(R.id.avatar);
		mPlayButton = (TextView) view.findViewById(R.id.play);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		// Placeholder shown until `displayImage` loads a thumbnail.
		mImageView.setImageResource(R.drawable.bili_default_image_tv_with_bg);
        mFrameLayout = (FrameLayout) view.findViewById(R.id.video_page_frame_layout);
        mlLinearLayout = (LinearLayout) view.findViewById(R.id.video_page_linearlayout);
        mListdivider = (ImageView) view.findViewById(R.id.video_page_divider);
        mTagsdivider = (ImageView) view.findViewById(R.id.tags_divider);
        mNewYearRelativeLayout = (RelativeLayout) view.findViewById(R.id.new_year_layout);
        mNewYearPlayBtn = mNewYearRelativeLayout.findViewById(R.id.newyear_palybtn);
        mNewYearImage = (ImageView) mNewYearRelativeLayout.findViewById(R.id.newyear_image);
	}
	
	
	/**
	 * Hides the normal header blocks and the buy panel and shows the new-year layout; no method
	 * here reverses this.
	 */
	public void viewNewYearLayout() {
	    mIsnewYearAv = true;
	    mFrameLayout.setVisibility(View.GONE);
        mlLinearLayout.setVisibility(View.GONE);
        mTags.setVisibility(View.GONE);
        mDescription.setVisibility(View.GONE);
        mListdivider.setVisibility(View.GONE);
        mTagsdivider.setVisibility(View.GONE);
        mBuyLayout.setVisibility(View.GONE);
        mNewYearRelativeLayout.setVisibility(View.VISIBLE);
        
    }
	
	public boolean isNewYearAv() {
		return mIsnewYearAv;
	}
	
	/**
	 * Writes every field unconditionally. The author is set twice: first as plain text, then
	 * underlined by `setAuthorStyle`. `setDescription` ignores an empty description, and the buy
	 * panel is shown only when buying is allowed.
	 */
	public void setVideoData(BiliVideoData videoData) {
		mTitle.setText(videoData.mTitle);
		mAuthor.setText(videoData.mAuthor);
		mPlayed.setText(String.valueOf(videoData.mPlayed));
		mDanmaku.setText(String.valueOf(videoData.mDanmaku));
		mPubTime.setText(videoData.mCreateTime);
		setDescription(videoData.mDescription);

		if (videoData.mIsAllowBp) {
			showBuyLayout();
		}

		setAuthorStyle(videoData.mAuthor);
	}
	
	/**
	 * Applied after `setVideoData`, it keeps earlier values when the list lacks them. For example,
	 * `mPlay` of 0 leaves the play count from `setVideoData` in place. Only the page count and the
	 * play button text are always updated.
	 */
	public void setPageList(BiliVideoPageDataList pageList) {
		
		setTotalPagesCount(pageList.mPageList.size());
		
		if (!TextUtils.isEmpty(pageList.mTitle)) {
			mTitle.setText(pageList.mTitle);
		}
		
		if (!TextUtils.isEmpty(pageList.mAuthor)) {
			mAuthor.setText(pageList.mAuthor);
			setAuthorStyle(pageList.mAuthor);
		}
		
		if (pageList.mPlay > 0) {
			mPlayed.setText(String.valueOf(pageList.mPlay));
		}
		
		if (pageList.mDanmaku > 0) {
			mDanmaku.setText(String.valueOf(pageList.mDanmaku));
		}
		
		if (!TextUtils.isEmpty(pageList.mCreateTime)) {
			mPubTime.setText(pageList.mCreateTime);
		}
		
		if (!TextUtils.isEmpty(pageList.mDescription)) {
			setDescription(pageList.mDescription);
		}
		
		if (!TextUtils.isEmpty(pageList.mTag)) {
			setTags(pageList.mTag);
		}
		
		mPlayButton.setText(R.string.click_to_play);
		
		// If both data objects allow buying, `showBuyLayout` runs twice; the second run just
		// replaces the same listeners.
		if (pageList.mIsAllowBp) {
			showBuyLayout();
		}
		
	}

	/**
	 * Tapping either info panel hides both panels and shows the options. At that moment each
	 * option child that has an id gets a listener that passes its view id to `onBPSelected`. The
	 * back button returns to the info panel, and the FAQ, license and instruction views report
	 * their ids through `onClickLink`.
	 */
	private void showBuyLayout() {
		mBuyLayout.setVisibility(View.VISIBLE);
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBPInfoLayout.setVisibility(View.GONE);
				mBPInfoMineLayout.setVisibility(View.GONE);
				mBPOptionsLayout.setVisibility(View.VISIBLE);
				ViewGroup group = (ViewGroup) mBPOptionsLayout.findViewById(R.id.bp_options);
				View.OnClickListener click = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// `mBPListener` is read when the click happens, not when the listener is
						// set up, so a listener set later still receives the clicks.
						if (mBPListener != null) {
							int option = v.getId();
							mBPListener.onBPSelected(option);
						}
					}
				};
				for (int i = 0; i < group.getChildCount(); i++) {
					View child = group.getChildAt(i);
					// -1 is `View.NO_ID`, so children without an id, such as spacers, never report
					// a selection.
					if (child.getId() != -1) {
						child.setOnClickListener(click);
					}
				}
			}
		};
		
		mBPInfoMineLayout.setOnClickListener(listener);
		mBPInfoLayout.setOnClickListener(listener);
		
		mBuyLayout.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBPInfoLayout();
			}
		});
		
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mBPListener) {
                    mBPListener.onClickLink(v.getId());
                }
            }
        };
		mFAQ.setOnClickListener(click);
		mLicense.setOnClickListener(click);
		mInstruction.setOnClickListener(click);
	}

	/**
	 * Writes the same formatted text to both panels, so whichever panel `showBPInfoLayout` shows
	 * carries the count.
	 */
	public void setBPInfoNum(String num) {
		String text = mBPInfoNum.getResources().getString(R.string.bp_present_by_num_fmt, num);
		mBPInfoNum.setText(text);
		mBPInfoNum2.setText(text);
	}
	
	/**
	 * Switches to the "mine" panel, then fills its avatar from the loaded account info. A null
	 * result skips the avatar, and a failed image load falls back to the default avatar.
	 */
	public void setBPMine() {
		mIsMine = true;
		showBPInfoLayout();
		
        BLAClient client = BLAClient.defaultClient(mAvatar.getContext());
        BLAMyInfo myInfo = client.loadMyInfo();
        if (myInfo != null) {
        	String uri = myInfo.mFace;
            ImageLoader.getInstance().displayImage(uri, mAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // nothing
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    mAvatar.setImageResource(R.drawable.bili_default_avatar);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Draws the rounded bitmap clipped inside the border first, then strokes a
                    // colored ring on top.
                    RoundedAvatarDrawable avatarDrawable = new RoundedAvatarDrawable(loadedImage) {
                        @Override
                        public void draw(Canvas canvas) {
                            float width = 4.0f; // default width
                            // bitmap density relative to the 160 dpi baseline
                            float density = getBitmap().getDensity() / 160.0f;
                            if (density > 0) {
                                width *= density;
                            }
                            int borderWidth = (int)width / 2;

                            int saveCount = canvas.save();
                            Rect rect = copyBounds();
                            // The clip is inset by half the stroke so the image sits inside the
                            // ring; `restoreToCount` removes the clip before the ring is drawn, so
                            // the ring itself is not clipped.
                            rect.inset(borderWidth, borderWidth);
                            canvas.clipRect(rect);
                            super.draw(canvas);
                            canvas.restoreToCount(saveCount);

                            Paint borderPaint = createPaint(width);
                            // Example: an intrinsic width of 100 and a width of 8 give
                            // `canvasSize` 84 and `radius` 42, a centre at (50, 50) and a circle
                            // radius of 46. The 8 px stroke then spans 42 to 50, so its outer edge
                            // meets the bounds.
                            int canvasSize = getIntrinsicWidth() - (int)(2 * width);
                            int radius = canvasSize/2;
                            canvas.drawCircle(radius + width, radius + width, radius + borderWidth, borderPaint);
                        }

                        private Paint paintBorder;
                        private Paint createPaint(float width) {
                            // The paint is made once, on the first draw, so the stroke width from
                            // that draw is kept for every later draw.
                            if (paintBorder == null) {
                                paintBorder = new Paint();
                                paintBorder.setAntiAlias(true);
                                paintBorder.setColor(0xffffd030);
                                paintBorder.setStyle(Paint.Style.STROKE);
                                paintBorder.setStrokeWidth(width);
                            }
                            return paintBorder;
                        }
                    };
                    mAvatar.setImageDrawable(avatarDrawable);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // nothing
                }
            });
        }
	}
	
	/**
	 * Leaves exactly one info panel visible, chosen by `mIsMine`, and always hides the options.
	 */
	public void showBPInfoLayout() {
		if (mIsMine) {
			mBPInfoLayout.setVisibility(View.GONE);
			mBPInfoMineLayout.setVisibility(View.VISIBLE);
		} else {
			mBPInfoLayout.setVisibility(View.VISIBLE);
			mBPInfoMineLayout.setVisibility(View.GONE);
		}
		mBPOptionsLayout.setVisibility(View.GONE);
	}

	public void setBPOptionsSelectedListener(BPOptionsSelectedListener l) {
		mBPListener = l;
	}

	public  interface BPOptionsSelectedListener {
		void onBPSelected(int id);
		void onClickLink(int id);
	}
	
	
	/**
	 * Underlines the whole author name; a null name leaves the text unchanged.
	 */
	public void setAuthorStyle(String author){
		if( author != null){
			SpannableString msp = new SpannableString(author);
			msp.setSpan(new UnderlineSpan(), 0,author.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mAuthor.setText(msp);
			}		
	}
	

	/**
	 * Zero or negative counts show the "not available" text instead of a number.
	 */
	public void setDanmaku(int danmaku) {
		if (danmaku > 0) {
			mDanmaku.setText(String.valueOf(danmaku));
		} else {
			mDanmaku.setText(R.string.not_available);
		}
	}
	
	/**
	 * Builds the label from a format resource that takes the page count as its argument.
	 */
	public void setTotalPagesCount(int totalPages) {
		final String fmtTotalVideoPages = mView.getContext().getString(R.string.fmt_total_video_pages);
		if (fmtTotalVideoPages != null) {
			setTotalPages(String.format(fmtTotalVideoPages, totalPages));
		}
	}
	
	public void setTotalPages(String totalPages) {
		mTotalPages.setText(totalPages);
	}

    /**
     * An empty description leaves the previous text in place. The link movement method is added
     * only when at least one span was created, so plain text keeps its default behaviour.
     */
    public void setDescription(String description) {
        if (!TextUtils.isEmpty(description)) {
            SpannableString s = SpannableString.valueOf(description);
            boolean hasLinks = addLinks(s);
            mDescription.setText(s);
            if (hasLinks) {
                addLinkMovementMethod(mDescription);
            }
        }
    }
    
    private boolean addLinks(SpannableString spannable) {
    	 boolean hasLinks = false;
    	
    	final String BILIBILI_PATTERN = "https?://(?:[\\w-]*\\.)*(bilibili\\.(?:com|tv|cn)|acgvideo\\.com|acg\\.tv|biligame\\.com|hdslb\\.com)(?:/\\S*)?"; 	
    	Pattern urlPattern = Pattern.compile(BILIBILI_PATTERN, Pattern.CASE_INSENSITIVE);     	
    	Matcher m = urlPattern.matcher(spannable);
    	while (m.find()) {
    		int start = m.start();
    		int end = m.end();
    		
            String url = m.group();
            // `BLUrlSpan` makes a tap open the in-app web page instead of the default `URLSpan`
            // handling.
            spannable.setSpan(new BLUrlSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hasLinks = true;
        }
    
        
        final String AV_NUM_PATTERN = "av\\d{1,9}";

		Pattern avNumPattern = Pattern.compile(AV_NUM_PATTERN, Pattern.CASE_INSENSITIVE);

		// `Linkify` is placed before `||` so it always runs; with the operands reversed, a URL
		// found in the first pass would skip the av links.
		hasLinks = Linkify.addLinks(spannable, avNumPattern, 
					"abiliav://") || hasLinks;

        return hasLinks;
    }

    /**
     * Each comma gets four spaces after it for display. An empty string hides both the tags and
     * their divider.
     */
    private void setTags(String tags) {
        if (mIsnewYearAv) {
            ViewHelper.setVisibility(mView, R.id.tags_divider, View.GONE);
            mTags.setVisibility(View.GONE);
        }else {
            String s = tags.replace(",", ",    ");
            mTags.setText(s);
            if (TextUtils.isEmpty(s)) {
                ViewHelper.setVisibility(mView, R.id.tags_divider, View.GONE);
                mTags.setVisibility(View.GONE);
            } else {
                ViewHelper.setVisibility(mView, R.id.tags_divider, View.VISIBLE);
                mTags.setVisibility(View.VISIBLE);

                final String AV_NUM_PATTERN = "(av[0-9]{1,9}+)";

                Pattern avNumPattern = Pattern.compile(AV_NUM_PATTERN, Pattern.CASE_INSENSITIVE);

                // The `TextView` form of `Linkify` rewrites the view's text and sets a movement
                // method itself when it finds links.
                Linkify.addLinks(mTags, avNumPattern,
                        String.format("%s://", "abiliav"));

                // Each run of characters that are neither commas nor whitespace becomes its own
                // link, so a tag like "a b" yields two links.
                final String BILIBILI_PATTERN_TV = "([^,\\s]+)";

                Pattern urlPatternTv = Pattern.compile(BILIBILI_PATTERN_TV, Pattern.CASE_INSENSITIVE);
                Linkify.addLinks(mTags, urlPatternTv,
                        String.format("%s://", "abilisearch"),
                        null,
                        new Linkify.TransformFilter() {

                            @Override
                            public String transformUrl(Matcher match, String url) {
                                return String.format("%s/?s=%s", "bilibili.tv",
                                        Uri.encode(url.replace(",", "").trim()));
                            }
                        });

            }
        }
    }
    
    /**
     * Remembers the last URL shown; its emptiness before a call tells the thumbnail options
     * whether this is the first image.
     */
    private String mImageUrl;
    public void displayImage(String url) {
    	if (!TextUtils.isEmpty(url)) {
    		boolean first = TextUtils.isEmpty(mImageUrl);
    		mImageUrl = url;
    		// The new-year image uses its own placeholders and a dedicated banner on failure
    		// instead of the thumbnail options.
    		if(isNewYearAv()) {
    		    ImageLoader.getInstance().displayImage(url, mNewYearImage, DefaultDisplayImageOptions.getDefaultOptionsBuilder()
    		            .showStubImage(R.drawable.bili_default_tv_16_10).showImageForEmptyUri(R.drawable.bili_default_tv_16_10).showImageOnFail(R.drawable.newyear_default_banner_2015).build());
    		}else {
    		    ImageLoader.getInstance().displayImage(url, mImageView, 
    	                DefaultDisplayImageOptions.getDefaultOptions_VideoThumbnail(first));
    		}
    	}
    }
    
    /**
     * Sets the TextView to receive Movement events. Needed to handle clicking links.
     * Setting this doesn't affect the {@link TextView#setFocusable focusability} or
     * {@link TextView#setClickable clickability} of the TextView. Only needed when the provided
     * span contains  links that do not have their own MovementMethod. 
     * 
     * @see TextView#setMovementMethod
     */
	private static final  void addLinkMovementMethod(TextView t) {
		MovementMethod m = t.getMovementMethod();
		// The movement method is replaced only if it is not already a `LinkMovementMethod` and the
		// view allows link clicks.
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			if (t.getLinksClickable()) {
				t.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}
    
    
	/**
	 * Opens the URL in `MWebActivity`. When the view's context is not an `Activity`, `NEW_TASK` is
	 * added, which Android requires to start an activity from such a context.
	 */
	static class BLUrlSpan extends URLSpan {
		public BLUrlSpan(String url) {
			super(url);
		}
		
		@Override
		public void onClick(View widget) {
			Uri uri = Uri.parse(getURL());
			final Context context = widget.getContext();
			Intent intent = MWebActivity.createIntent(context, uri);
			if( !(context instanceof Activity)){ 
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			context.startActivity(intent);
		}
	}

	
	
	
}

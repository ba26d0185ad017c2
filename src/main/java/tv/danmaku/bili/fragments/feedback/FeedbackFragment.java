/*
 * Keeps no view of its own and drives a CommentBar that lives in the target fragment's layout,
 * posting comments on one video id (mAvid), optionally as a reply. When the activity is created it
 * finds the bar, registers itself as the send callback and restores the saved draft.
 * setTargetFeedback marks a reply with a shaded prefix whose span carries the target id, and
 * onStop strips that prefix and stores the rest as the draft. onSend checks length and login, then
 * runs CommentSendTask off the main thread; on success the task clears the bar and posts
 * EventFeedbackSent on the event bus. attachTo must run before any method that reads mCommentBar.
 */
package tv.danmaku.bili.fragments.feedback;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.qrcode.common.executor.AsyncTaskExecInterface;
import tv.danmaku.bili.activities.qrcode.common.executor.AsyncTaskExecManager;
import tv.danmaku.bili.api.BiliFeedback;
import tv.danmaku.bili.api.BiliFeedbackApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.CommentBar;
import tv.danmaku.bili.widget.fragments.AppFragment;

public class FeedbackFragment extends AppFragment implements CommentBar.Callback {

	private CommentBar mCommentBar;

	private int mAvid;
	private static final String ARG_AVID = "avid";

	private long mFbid;
	private static final String ARG_FBID = "fbid";

	public FeedbackFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps a running CommentSendTask's outer fragment across rotation,
		// so getActivity() in the task's callbacks returns the new activity once reattached and
		// null while detached, which the task checks.
		setRetainInstance(true);

		Bundle args = getArguments();
		// Arguments are required: a fragment not created through newInstance has null arguments
		// and fails here.
		mAvid = args.getInt(ARG_AVID);
		mFbid = args.getLong(ARG_FBID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Returning null makes this a headless fragment; its UI is the CommentBar borrowed from
		// the target fragment.
		return null;
	}

	/**
	 * Binds the bar and restores the draft saved under mAvid; a missing or empty draft leaves the
	 * bar's current text alone.
	 */
	public void attachTo(CommentBar commentBar) {
		mCommentBar = commentBar;
		mCommentBar.setSendCallback(this);

		String draft = FeedbackDraftStorage.getDraft(getApplicationContext(), mAvid);
		if (!TextUtils.isEmpty(draft)) {
			mCommentBar.setText(draft);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The target fragment's view must already exist and contain R.id.comment_bar; with no
		// target fragment nothing is attached here, and attachTo must then be called directly
		// before other methods use mCommentBar.
		Fragment target = getTargetFragment();
		if (target != null) {
			CommentBar bar = (CommentBar)(target.getView().findViewById(R.id.comment_bar));
			if (bar == null) {
				throw new NullPointerException("CommentBar is not found in target UI fragment!");
			}
			attachTo(bar);
		}
	}

	/**
	 * Acts as a toggle: any existing reply prefix is removed first, and a new one is inserted only
	 * when feedback is non-null and its id differs from the removed target. Example: calling with
	 * feedback 42 inserts the prefix, calling again with 42 removes it, calling with 43 replaces
	 * it, and null just clears it.
	 */
	public void setTargetFeedback(BiliFeedback feedback) {
		Editable text = mCommentBar.getText();

		FeedbackSpan span = getSpanMarker(text);
		if (span != null) {
			text.delete(text.getSpanStart(span), text.getSpanEnd(span));
		}

		if (feedback != null && (span == null || span.targetFbid != feedback.mFbid)) {
			// The prefix goes at position 0 and the span covers exactly it with
			// EXCLUSIVE_EXCLUSIVE, so text typed at either edge stays outside the span and
			// getSpanEnd marks where the user's own text starts.
			String prefix = getString(R.string.reply_to, feedback.mNick);
			text.insert(0, prefix);

			span = new FeedbackSpan();
			span.targetFbid = feedback.mFbid;
			text.setSpan(span, 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			mCommentBar.requestEditFocus();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The prefix is deleted from the live Editable, so after stopping the bar no longer shows
		// a reply target and the draft holds only the user's text; an empty result removes the
		// stored draft instead of saving an empty one.
		Editable text = mCommentBar.getText();

		FeedbackSpan span = getSpanMarker(text);
		if (span != null) {
			text.delete(text.getSpanStart(span), text.getSpanEnd(span));
		}

		if (text.length() > 0) {
			FeedbackDraftStorage.saveDraft(getApplicationContext(), mAvid, text.toString());
		} else {
			FeedbackDraftStorage.deleteDraft(getApplicationContext(), mAvid);
		}
	}

	@Override
	public void onSend(CommentBar commentBar) {
		Editable text = commentBar.getText();

		// Without a reply prefix the comment goes to mFbid from the arguments; with one it goes to
		// the span's target and the length check starts after the prefix.
		long targetFbid = mFbid;
		int checkPos = 0;

		FeedbackSpan span = getSpanMarker(text);
		if (span != null) {
			targetFbid = span.targetFbid;

			// Position after the special text
			checkPos = text.getSpanEnd(span);
		}

		if (checkLength(text, checkPos)) {
			// The sent message is the whole trimmed text, so the prefix characters, when present,
			// are part of it.
			String textString = text.toString().trim();
			if (!TextUtils.isEmpty(textString)) {
				Context context = getActivity();
				// A missing token stops the send before any network work; the failure is reported
				// as a toast and a UMeng event.
				BLAToken token = BLAClient.defaultClient(context).loadToken();
				if (token == null) {
					ToastHelper.showToastShort(context, R.string.BiliApi_Error_NeedLogin);

					UMeng.feedEvent_Feedback_failedNeedLogin(context);
				} else {
					AsyncTaskExecManager taskManager = new AsyncTaskExecManager();
					AsyncTaskExecInterface task = taskManager.build();
					task.execute(new CommentSendTask(mAvid, targetFbid, textString), new Void[0]);
				}
			} else {
				ToastHelper.showToastShort(getApplicationContext(), R.string.comment_nothing);
			}
		}
	}

	/**
	 * Sends one comment and reports the outcome; the result is the new feedback id, -1 when the
	 * API call threw, or null when the fragment was detached before the call. Exception fields are
	 * written in doInBackground and read in onPostExecute, which AsyncTask runs after the
	 * background step.
	 */
	private class CommentSendTask extends AsyncTask<Void, Void, Long> {
		final int toAvid;
		final long toFbid;
		final String mMsg;
		private BiliApiException mLastBiliApiException;
		private Exception mLastException;
		private ProgressDialog mDialog;

		public CommentSendTask(int avid, long fbid, String msg) {
			toAvid = avid;
			toFbid = fbid;
			mMsg = msg;
		}

		@Override
		protected void onPreExecute() {
			Context context = getActivity();
			if (context != null) {
				// Indeterminate and not cancelable, so the user cannot dismiss it while the
				// request runs; it is skipped when the fragment is detached.
				mDialog = ProgressDialog.show(context, null, "发送中...", true, false);
			}
		}

		@Override
		protected Long doInBackground(Void... params) {
			Context context = getActivity();
			if (context == null) {
				return null;
			}

			// Each listed failure is logged and kept; a BiliApiException is kept in both fields so
			// onPostExecute can branch on its code first.
			try {
				return BiliFeedbackApi.send(context, toAvid, toFbid, mMsg);
			} catch (IOException e) {
				DebugLog.printStackTrace(e);
				mLastException = e;
			} catch (HttpException e) {
				DebugLog.printStackTrace(e);
				mLastException = e;
			} catch (BiliApiException e) {
				DebugLog.printStackTrace(e);
				mLastBiliApiException = e;
				mLastException = e;
			} catch (JSONException e) {
				DebugLog.printStackTrace(e);
				mLastException = e;
			}
			return -1L;
		}

		@Override
		protected void onPostExecute(Long result) {
			Context context = getActivity();
			// When detached, no toast is shown and the dialog is left as it is.
			if (context == null) {
				return;
			} else if (mDialog != null) {
				try {
					mDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// Shown on an activity that a rotation destroyed, whose window is gone.
					DebugLog.printStackTrace(e);
				}
			}

			// Order matters: API error codes are checked before the generic failure, since a
			// BiliApiException also sets mLastException. -105 and -101 have their own messages;
			// any other code, e.g. -400, is formatted into BiliApi_Error_fmtd.
			if (mLastBiliApiException != null) {
				int errorCode = mLastBiliApiException.mCode;
				switch (errorCode) {
					case -105:
						ToastHelper.showToastShort(context, R.string.BiliApi_Error_NeedCAPTCHA);
						break;
					case -101:
						ToastHelper.showToast(context, R.string.BiliApi_Error_NeedLogin, Toast.LENGTH_SHORT);
						break;
					default:
						ToastHelper.showToast(context, context.getString(R.string.BiliApi_Error_fmtd, errorCode), Toast.LENGTH_SHORT);
						break;
				}
			} else if (mLastException != null || result == null) {
				ToastHelper.showToast(context, context.getString(R.string.BiliApi_Error), Toast.LENGTH_SHORT);
			} else {
				ToastHelper.showToast(context, context.getString(R.string.BiliApi_Feedback_Success), Toast.LENGTH_SHORT);

				// On success the bar is cleared and a local BiliFeedback is built from the cached
				// user info and the returned id, so listeners can show the new comment without
				// reloading; mPubTimeMs is the device clock at this moment.
				mCommentBar.setText("");

				BiliFeedback sentFeedback = new BiliFeedback();

				BLAClient blaClient = BLAClient.defaultClient(context);
				BLAMyInfo myInfo = blaClient.loadMyInfo();
				sentFeedback.mFace = myInfo.mFace;
				sentFeedback.mNick = myInfo.mUName;
				sentFeedback.mFbid = result.longValue();
				sentFeedback.mMsg = mMsg;
				sentFeedback.mPubTimeMs = System.currentTimeMillis();

				// The single shared event object is overwritten on every success, so a subscriber
				// must read its fields when the event arrives rather than keep the object.
				EventFeedbackSent.sInstance.sent = sentFeedback;
				EventFeedbackSent.sInstance.targetFbid = toFbid;
				notifyCommentSended(EventFeedbackSent.sInstance);
			}
		}
	}

	/**
	 * Counts only characters after startPos, the end of any reply prefix; valid input has 5 to 999
	 * of them. Example: a 10-character prefix plus 4 typed characters gives 14 - 10 = 4 and shows
	 * comment_lack; a fully empty text shows comment_nothing.
	 */
	private boolean checkLength(Editable text, int startPos) {
		if (text.length() == 0) {
			ToastHelper.showToastShort(getApplicationContext(), R.string.comment_nothing);
		} else if (text.length() - startPos < 5) {
			ToastHelper.showToastShort(getApplicationContext(), R.string.comment_lack);
		} else if (text.length() - startPos >= 1000) {
			ToastHelper.showToastShort(getApplicationContext(), R.string.comment_upper_limit);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the back press was consumed by closing the emotion panel, false to let the
	 * caller handle it.
	 */
	public boolean onBackPressed() {
		if (mCommentBar.isEmotionViewShown()) {
			mCommentBar.hideEmotionView();
			return true;
		} else {
			return false;
		}
	}
	
	public long getCurrentTarget() {
		FeedbackSpan span = getSpanMarker(mCommentBar.getText());
		// -1 means no reply prefix is present.
		return span == null ? -1 : span.targetFbid;
	}

	/**
	 * Returns the first FeedbackSpan in the text; setTargetFeedback removes the old prefix before
	 * adding one, so normally there is at most one.
	 */
	static FeedbackSpan getSpanMarker(Editable text) {
		FeedbackSpan[] spans = text.getSpans(0, text.length(), FeedbackSpan.class);
		if (spans.length > 0) {
			return spans[0];
		} else {
			return null;
		}
	}

	/**
	 * Posted on the fragment's event bus after a successful send; targetFbid is the span's reply
	 * target or, without one, the fragment's fbid argument.
	 */
	public static class EventFeedbackSent {
		static final EventFeedbackSent sInstance = new EventFeedbackSent();
		public BiliFeedback sent;
		public long targetFbid;
	}

	void notifyCommentSended(EventFeedbackSent event) {
		getEventBusClient().post(event);
	}

	/**
	 * Draws the reply prefix as a chip: getSize reports the width of the covered text, and draw
	 * paints a light grey box behind it, then restores the original paint color to draw the text
	 * on top. The paint passed in is changed and only its color is put back.
	 */
	static class FeedbackSpan extends ReplacementSpan {
		long targetFbid;

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			Rect rect = new Rect();
			paint.getTextBounds(text.toString(), start, end, rect);
			return rect.right;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end,
		                 float x, int top, int y, int bottom, Paint paint) {

			Paint originalPaint = new Paint(paint);

			int width = getSize(paint, text, start, end - 1, null);

			paint.setColor(0xFFDEDEDE);
			canvas.drawRect(x, top, width, bottom, paint);

			paint.setColor(originalPaint.getColor());
			canvas.drawText(text, start, end, x, y, paint);
		}
	}

	public static FeedbackFragment newInstance(int avid, long fbid) {
		FeedbackFragment fragment = new FeedbackFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_AVID, avid);
		args.putLong(ARG_FBID, fbid);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Unique per video and target, e.g. avid 12 and fbid 7 give "12_7".
	 */
	public static String getTag(int avid, long fbid) {
		return new StringBuilder().append(avid).append("_").append(fbid).toString();
	}
}

/*
 * Holds a list footer row that either shows a spinner with a loading message or shows a clickable
 * message for end of data or failure. setLoading and setStopLoading set the two states. The
 * failure variants only choose the message, and setFailed_withReason chooses it from the current
 * network state.
 */
package tv.danmaku.bili.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;

public class ListLoadingViewHolder {
	private View mView;
	private TextView mText;
	private View mProgress;
	
	//inflate with Parent = null
	public static View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.bili_fragment_list_loading_row, null);
	}
	
	public static ListLoadingViewHolder inflateHolder(LayoutInflater inflater) {
		return new ListLoadingViewHolder(inflateView(inflater));
	}
	
	public ListLoadingViewHolder(View view) {
		// Construction fails at once through Assure if the view, its text child or its progress
		// child is missing, so the state setters need no null checks.
		Assure.checkNotNull(view);
		
		mView = view;
		mText = (TextView) view.findViewById(R.id.text);
		mProgress = view.findViewById(R.id.progress);
		
		Assure.checkNotNull(mText);
		Assure.checkNotNull(mProgress);
	}
	
	public final View getView() {
		return mView;
	}
	
	public final void setLoading() {
		mProgress.setVisibility(View.VISIBLE);
		mText.setText(R.string.emoticon__loading);
		// The row is clickable only in the stopped states that setStopLoading sets, and not while
		// loading.
		mView.setClickable(false);
		mView.requestLayout();
	}
	
	public final void setNoMoreData() {
		setStopLoading(R.string.emoticon__no_more_data);
	}	

	public final void setFailed_withReason() {
		// If the network is connected or connecting, the failure is shown as needing a retry;
		// otherwise the no-network message is shown.
		if (ConnectivityManagerHelper.isConnectedOrConnecting(mView.getContext())) {
			setFailed_needRetry();
		} else {
			setFailed_noNetwork();
		}
	}
	
	public final void setFailed_needRetry() {
		setFailed(R.string.emoticon__failed_need_retry);
	}
	
	public final void setFailed_noNetwork() {
		setFailed(R.string.emoticon__no_network);
	}
	
	public final void setFailed(int msgId) {
		setStopLoading(msgId);
	}
	
	private final void setStopLoading(int msgId) {
		mProgress.setVisibility(View.GONE);
		mText.setText(msgId);
		mView.setClickable(true);
		mView.requestLayout();
	}
	
}

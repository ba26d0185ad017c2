/*
 * Holds one page of the feedback list result, along with whether the load began beyond the
 * starting page, and narrows what counts as a usable result.
 */
package tv.danmaku.bili.fragments.feedback;

import android.os.Bundle;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.api.BiliFeedbackList;
import tv.danmaku.bili.loaders.AbsPagedDataLoaderContext;

public class FeedbackListLoaderContext extends AbsPagedDataLoaderContext<BiliFeedbackList> {
	enum ErrorCode {
		Unknown, 
	}
	public boolean mFromBeyondStart;
	public ErrorCode mErrorCode;
	
	public FeedbackListLoaderContext(Bundle extras, Object tag, int page, int pageSize) {
		this(extras, tag, page, pageSize, false);
	}

	public FeedbackListLoaderContext(Bundle extras, Object tag, int page, int pageSize, boolean fromBeyondStart) {
		super(extras, tag, page, pageSize);
		mFromBeyondStart = fromBeyondStart;
	}

	/**
	 * A result passes only if the base check passes and the data exists, has a non-null mList and
	 * reports itself valid; null data here fails the assertion.
	 */
	@Override
	public boolean isValidResult() {
		boolean valid = super.isValidResult();
		if (valid) {
			Assure.checkNotNull(mData);
			valid = mData.mList != null && mData.isValidResult();
		}
		return valid;
	}
	
}

/*
 * Contract for saving and restoring player state through a Bundle: a holder reads and writes the
 * data, and implementers gather, save, check and resume from it.
 */
package tv.danmaku.bili.activities.playernew;

import android.os.Bundle;

public interface Resumeable {

	public interface IBundleDataAccssor {
		public void save(Bundle outBundle);

		public void read(Bundle inBundle);

		public String toString();

		public void reset();
	}

	void onReadBundle(IBundleDataAccssor holder, Bundle inBundle);

	void onGatherState(IBundleDataAccssor holder);

	void onSaveState(IBundleDataAccssor holder, Bundle outBundle);

	void onResume(IBundleDataAccssor holder);

	boolean isResumeable(IBundleDataAccssor holder);
}

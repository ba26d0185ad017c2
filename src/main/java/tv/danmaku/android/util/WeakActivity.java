/*
 * Wraps an Activity in a WeakReference so this holder does not keep it alive; forwarding calls do
 * nothing once it is collected or unset.
 */
package tv.danmaku.android.util;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * 以弱引用持有Activity，Activity被回收后调用均被忽略
 *
 * @param <T_Activity>
 */
public class WeakActivity<T_Activity extends Activity> {
	
	private WeakReference<T_Activity> mWeakReference;
	
	public WeakActivity(T_Activity activity) {
		// A null activity leaves the reference null, which getActivity reports as null.
		if (activity != null) {
			mWeakReference = new WeakReference<T_Activity>(activity);
		}
	}
	
	public final void setActivity(T_Activity activity) {
		if (activity == null) {
			mWeakReference = null;
		} else {
			mWeakReference = new WeakReference<T_Activity>(activity);
		}
	}
	
	public final T_Activity getActivity() {
		return mWeakReference == null ? null : mWeakReference.get();
	}
	
	
	public final void startActivity(Intent intent) {
		// Reading the referent once into a local keeps it reachable between the check and the
		// call.
		T_Activity t = getActivity();
		if (t != null) {
			t.startActivity(intent);
		}
	}
	
	public final void finish() {
		T_Activity t = getActivity();
		if (t != null) {
			t.finish();
		}
	}
	
}

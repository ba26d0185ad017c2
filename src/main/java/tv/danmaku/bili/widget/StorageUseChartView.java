/*
 * Shows the name, total size, free space and used share of the storage chosen for downloads.
 * refreshUsage reads the download-storage preference and picks the primary or secondary volume
 * through ExternalStorageHelper. If no volume comes back, it uses a volume built on the custom
 * folder path, then fills the three child views. Construction only inflates the layout; the view
 * shows data only after refreshUsage is called.
 */
package tv.danmaku.bili.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.binders.download.CustomFolderPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.download.DownloadStoragePrefBinder2;
import tv.danmaku.bili.utils.DisplaySizeHelper;
import tv.danmaku.bili.utils.ExternalStorageHelper;
import tv.danmaku.bili.utils.ExternalStorageHelper.StorageVolume;

public class StorageUseChartView extends RelativeLayout {
	
	private TextView mAvailabeText;
    private ProgressBar mUsed;
	private TextView mName;

	public StorageUseChartView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public StorageUseChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public StorageUseChartView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.bili_view_storage_usage, this);
		mName = (TextView) findViewById(R.id.storage_name);
		mAvailabeText = (TextView)findViewById(R.id.storage_usage_availabe);
		mUsed = (ProgressBar) findViewById(R.id.storage_usage_used_view);
	}
	
	/**
	 * Counts as primary when the preference picks primary external storage. It also counts as
	 * primary when the preference picks the custom folder and isPrimay finds that folder's path on
	 * the primary volume.
	 */
	private boolean isPrimary(SharedPreferences sharedPref, int storage) {
		String path = CustomFolderPrefBinder.getPrefValue(getContext(), sharedPref);
		return (storage == DownloadStoragePrefBinder2.DOWNLOAD_STORAGE_PRIMARY_EXTERNAL || (storage == DownloadStoragePrefBinder2.DOWNLOAD_STORAGE_CUSTOM_FOLDER &&  ExternalStorageHelper.getStorageHelper(getContext()).isPrimay(path)));
	}
	
	public void refreshUsage() {
		SharedPreferences sharedPref = BiliPreferences.getDefaultSharedPreferences(getContext());
		int storage = DownloadStoragePrefBinder2.getPrefValue(getContext(), sharedPref);
		boolean isPrimary = isPrimary(sharedPref, storage);
		ExternalStorageHelper helper = ExternalStorageHelper.getStorageHelper(getContext());
		StorageVolume storageVolum = null;
		if (isPrimary) {
			storageVolum = helper.getPrimary();
		} else {
			storageVolum = helper.getSecondary();
		}
		String defaultDownloadDir = CustomFolderPrefBinder.getPrefValue(getContext(), sharedPref);
		// If the helper returns no volume, the custom folder path is wrapped in a StorageVolume so
		// the state and space queries still have a target.
		storageVolum = storageVolum != null ? storageVolum : (new StorageVolume(new File(defaultDownloadDir), defaultDownloadDir));
		String externalStorageState = helper.getStorageState(storageVolum);
		String[] names = {"主存储: ", "副存储: ", "自定义目录: "};
		// names is indexed with storage - 1, so storage must be 1, 2 or 3. These pick the primary,
		// secondary and custom-folder labels in that order.
		mName.setText(names[storage - 1]);
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			long total = storageVolum.getTotalSpace();
			long availabe = storageVolum.getAvailSpace();
			mName.setText(mName.getText().toString() + DisplaySizeHelper.byteCountToDisplaySize(total));
			mAvailabeText.setVisibility(VISIBLE);
			if (total > 0 && availabe > 0) {
				// The percentage is computed in long before the cast. For example, a total of
				// 64,000,000,000 with 16,000,000,000 free gives 48,000,000,000 * 100 /
				// 64,000,000,000 = 75.
				int precent = (int) (((total - availabe) * 100) / total);
				mUsed.setProgress(precent);
				mAvailabeText.setText(" / 可用: " + DisplaySizeHelper.byteCountToDisplaySize(availabe));
			} else {
				mAvailabeText.setText(" / 可用: 0");
				// A positive total with no free space shows a full bar of 100, while a zero total
				// shows 0.
				mUsed.setProgress(total > 0 ? 100 : 0);
			}
		} else {
			// Any state other than mounted, including read-only, is shown as unavailable with an
			// empty bar and the free-space text hidden.
			mName.setText(mName.getText().toString() + "不可用");
			mAvailabeText.setVisibility(GONE);
			mUsed.setProgress(0);
		}
	}

}

/*
 * Keeps a private "upgrade" directory in step with a manifest loaded through BLMDUpgradeClient.
 * upgrade() asks a version table whether this manifest version was handled recently and, if not,
 * runs a FileInstaller for each entry. Each FileInstaller reuses a verified local copy or
 * downloads the file into a sibling temporary directory, checking size and MD5. When any entry
 * changed, the temporary directory replaces the live one by renames through a ".del" directory
 * while holding mUpgradeLock. The version is recorded only after all of this succeeds.
 */
package tv.danmaku.bili.api.mdata;

import android.content.Context;
import android.database.SQLException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.app.AppConfig;
import tv.danmaku.bili.http.EasyHttpClient;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.utils.HexHelper;
import tv.danmaku.bili.utils.JSONParcelableStorage;
import tv.danmaku.ijk.media.player.pragma.DebugLog;
import tv.danmaku.org.apache.commons.io.FileUtils;
import tv.danmaku.org.apache.commons.io.FilenameUtils;
import tv.danmaku.org.apache.commons.io.IOUtils;
import tv.danmaku.org.apache.http.util.TextUtils;

public class BLMDUpgradeInstaller {
	private static final String TAG = "BLMDUpgradeFileInstaller";

	private static final String VER_DBNAME = "27D0650A";
	private static final String FILE_DBNAME = "A4349736";

	private static final String STUB_DATA = "-";
	private static final long CACHE_FAST_DURATION = AppConfig.CACHE_DUR__MDATA_UPGRADE_INSTALLER_FAST;

	private static volatile BLMDUpgradeInstaller sInstance;

	private Context mAppContext;
	private VerDBStorage mVerDBStorage;
	private BLMDUpgradeClient mMDUpgradeClient;

	private BLMDUpgradeInstaller(Context context, BLMDUpgradeClient mdUpgradeClient) {
		mAppContext = context.getApplicationContext();

		mVerDBStorage = new VerDBStorage(mAppContext);

		mMDUpgradeClient = mdUpgradeClient;
	}

	/**
	 * Later calls return the first instance and ignore their context. Only the very first call may
	 * return null, when it gets a null context.
	 */
	public static synchronized BLMDUpgradeInstaller defaultInstaller(Context context) {
		if (sInstance == null) {
			if (context == null)
				return null;
			sInstance = new BLMDUpgradeInstaller(context, BLMDUpgradeClient.defaultClient(context));
		}

		return sInstance;
	}

	public static String getUpgradeDirectory(Context context) {
		return context.getDir("upgrade", Context.MODE_PRIVATE).getAbsolutePath();
	}

	public static String getUpgradeDirectory(Context context, String relativeDir) {
		return FilenameUtils.concat(getUpgradeDirectory(context), relativeDir);
	}

	public static String getUpgradeFile(Context context, String relativePath) {
		return FilenameUtils.concat(getUpgradeDirectory(context), relativePath);
	}

	/**
	 * Sibling of the live directory with ".upd" appended; the two must sit side by side so the
	 * later renames can swap them.
	 */
	private static String getTempUpgradeDirectory(Context context) {
		return getUpgradeDirectory(context) + ".upd";
	}

	/**
	 * Code that reads files under the upgrade directory can hold this monitor so it never sees the
	 * directory during a swap.
	 */
	private Object mUpgradeLock = new Object();

	public Object getUpgradeLock() {
		return mUpgradeLock;
	}

	/**
	 * Each call starts a new thread, but upgradeQuietly is synchronized, so concurrent runs are
	 * serialized.
	 */
	public void upgradeQuietlyAsync(final boolean force) {
		Thread upgarde = new Thread() {
			@Override
			public void run() {
				upgradeQuietly(force);
			}
		};
		upgarde.start();
	}

	public synchronized void upgradeQuietly(boolean force) {
		long start = System.currentTimeMillis();
		DebugLog.ifmt(TAG, "[Upgrade] start");
		try {
			upgrade(force);
			long elapsed = System.currentTimeMillis() - start;
			DebugLog.ifmt(TAG, "[Upgrade] complete after %d ms", elapsed);
		} catch (BLMDException e) {
			DebugLog.printStackTrace(e);
			long elapsed = System.currentTimeMillis() - start;
			DebugLog.wfmt(TAG, "[Upgrade] failed after %d ms", elapsed);
		}
	}

	/**
	 * Throws BLMDException on any failure that is not handled along the way. Because the version
	 * row is written last, an aborted run is retried later.
	 */
	private synchronized void upgrade(boolean force) throws BLMDException {
		BLMDUpgradeClient mdClient = mMDUpgradeClient;
		BLMDUpgrade mdUpgrade;
		mdUpgrade = mdClient.load(force);

		Assure.checkNotNull(mdUpgrade);

		DebugLog.dfmt(TAG, "[Upgrade] start from v%d after", mdUpgrade.mVersion);

		boolean fullCheck = true;

		// 在快速模式下，如果没有过期的就直接返回，不进行完整性检查
		KVTDBData record = mVerDBStorage.findQuietly(mdUpgrade.mVersion);
		// With no record for this version, the files were never installed from it, so the fast
		// return is skipped.
		if (record == null) {
			DebugLog.dfmt(TAG, "[Upgrade] not installed");
			fullCheck = true;
		} else {
			// A record younger than CACHE_FAST_DURATION means this version was handled recently,
			// so nothing is checked.
			if (!record.isExpired(CACHE_FAST_DURATION)) {
				DebugLog.dfmt(TAG, "[Upgrade]: fast not expired");
				return;
			}
		}

		String upgradeBaseDirPath = BLMDUpgradeInstaller.getUpgradeDirectory(mAppContext);
		String upgradeTempBaseDirPath = BLMDUpgradeInstaller.getTempUpgradeDirectory(mAppContext);

		boolean installable = false;
		// Entries rejected here are only logged and skipped; the rest of the manifest still
		// installs.
		for (BLMDUpgradeFile mdFile : mdUpgrade.mFileMap.values()) {
			if (mdFile.mPath.startsWith(File.separator)) {
				DebugLog.efmt(TAG, "[Upgrade]: absolute path");
				continue;
			}
			// The path must resolve inside both the live and the temporary directory, because
			// FileInstaller writes to the temporary one and the swap moves it into the live one.
			if (!isInsideDirectory(upgradeBaseDirPath, mdFile.mPath)
					|| !isInsideDirectory(upgradeTempBaseDirPath, mdFile.mPath)) {
				DebugLog.efmt(TAG, "[Upgrade]: path outside upgrade directory");
				continue;
			}

			FileInstaller fileInstaller = new FileInstaller(mAppContext, upgradeBaseDirPath, upgradeTempBaseDirPath,
					mdFile);
			fileInstaller.mNeedFullCheck = fullCheck;

			long start = System.currentTimeMillis();
			DebugLog.dfmt(TAG, "[Upgrade]   download [v%d] %s", mdFile.mVersion, mdFile.mPath);
			// true means the entry was staged from a changed or unconfirmed source. false means
			// the live copy already matched, though it was still copied into the temporary
			// directory.
			boolean success = fileInstaller.download();
			if (success) {
				installable = true;
			}
			long elapsed = System.currentTimeMillis() - start;
			DebugLog.dfmt(TAG, "[Upgrade]   complete [v%d] after %d ms: %s", mdFile.mVersion, elapsed, mdFile.mPath);
		}

		// The temporary directory holds copies of unchanged files as well, so it can fully replace
		// the live directory.
		if (installable) {
			File upgradeRecycleDir = new File(upgradeBaseDirPath + ".del");
			File upgradeBaseDir = new File(upgradeBaseDirPath);
			File upgradeTempBaseDir = new File(upgradeTempBaseDirPath);

			try {
				// Any leftover ".del" from an earlier run must be gone, or the first rename would
				// fail.
				FileUtils.forceDelete(upgradeRecycleDir);
			} catch (FileNotFoundException e) {
				// not exists
			} catch (IOException e) {
				// can't delete
			}
			if (upgradeRecycleDir.exists())
				throw new BLMDException("failed to clean recycle directory");

			synchronized (mUpgradeLock) {
				// The live directory is moved aside rather than deleted, so it can be restored if
				// the second rename fails.
				upgradeBaseDir.renameTo(upgradeRecycleDir);
				if (upgradeBaseDir.exists())
					throw new BLMDException("failed to clean upgrade directory");
				upgradeTempBaseDir.renameTo(upgradeBaseDir);
				if (!upgradeBaseDir.exists()) {
					// Rolls back to the previous files so the live path is never left without a
					// directory.
					upgradeRecycleDir.renameTo(upgradeBaseDir);
					throw new BLMDException("failed to install upgrade directory");
				}
			}

			try {
				FileUtils.forceDelete(upgradeRecycleDir);
			} catch (FileNotFoundException e) {
				DebugLog.printStackTrace(e);
			} catch (IOException e) {
				DebugLog.printStackTrace(e);
			}

			DebugLog.dfmt(TAG, "[Upgrade] installed at v%d", mdUpgrade.mVersion);
		} else {
			DebugLog.dfmt(TAG, "[Upgrade] retained at v%d", mdUpgrade.mVersion);
		}

		// Replaces the stored version even when nothing changed, which restarts the fast-path
		// window.
		mVerDBStorage.write(mdUpgrade.mVersion, STUB_DATA);
	}

	/**
	 * Checks containment by canonical paths, so ".." and symlinks are resolved. For example,
	 * "../x" resolves outside base and returns false.
	 */
	private static boolean isInsideDirectory(String baseDirPath, String relativePath) {
		String path = FilenameUtils.concat(baseDirPath, relativePath);
		if (path == null)
			return false;
		try {
			String base = new File(baseDirPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps a base of "/d/app_upgrade" from matching
			// "/d/app_upgrade2/f".
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}

	public static class VerDBStorage extends KVTDBDataStorage {
		public VerDBStorage(Context context) {
			super(context, VER_DBNAME);
		}

		/**
		 * Clears the table and writes the version key in one transaction, so at most one version
		 * row remains.
		 */
		public final void write(int version, String stub) throws BLMDException {
			Transaction tran = null;
			try {
				tran = super.beginTransaction();
				clear(tran);
				write(tran, String.valueOf(version), stub);
				tran.setTransactionSuccessful();
			} catch (SQLException e) {
				throw new BLMDException(e);
			} finally {
				if (tran != null)
					tran.endTransaction();
			}
		}

		/**
		 * A database error is treated the same as a missing record.
		 */
		public final KVTDBData findQuietly(int version) {
			KVTDBData ret = null;
			try {
				ret = openDBHelper().execute_Find(String.valueOf(version));
			} catch (SQLException e) {
			}

			return ret;
		}
	}

	public static class FileDBStorage extends KVTDBDataStorage {
		public FileDBStorage(Context context) {
			super(context, FILE_DBNAME);
		}

		public final void write(Transaction tran, BLMDUpgradeFile mdFile) throws BLMDException {
			try {
				String data = null;
				data = JSONParcelableStorage.writeToString(mdFile);

				write(tran, mdFile.mPath, data);
			} catch (SQLException e) {
				throw new BLMDException(e);
			} catch (JSONException e) {
				throw new BLMDException(e);
			}
		}

		public final BLMDUpgradeFile findQuietly(String path) {
			BLMDUpgradeFile ret = null;
			try {
				KVTDBData data = openDBHelper().execute_Find(path);
				if (data == null) {
					ret = null;
				} else {
					ret = new BLMDUpgradeFile();
					JSONParcelableStorage.readFromString(ret, data.mData);
				}
			} catch (SQLException e) {
				ret = null;
			} catch (JSONException e) {
				ret = null;
			}
			return ret;
		}
	}

	/**
	 * Stages one manifest entry at its relative path under the temporary directory. Data is always
	 * written first to a ".upd" file, then renamed into place by preinstall.
	 */
	private static class FileInstaller {
		private Context mAppContext;
		public boolean mNeedFullCheck;
		public BLMDUpgradeFile mFileInfo;

		public File mUpgradeFile;
		public File mPreinstallDir;
		public File mPreinstallFile;
		public File mDownloadTempFile;

		public FileInstaller(Context context, String upgradeBaseDirPath,
				String upgradeTempBaseDirPath, BLMDUpgradeFile fileInfo) {
			mAppContext = context;

			mFileInfo = fileInfo;

			String path;

			path = FilenameUtils.concat(upgradeBaseDirPath, mFileInfo.mPath);
			mUpgradeFile = new File(path);

			path = FilenameUtils.concat(upgradeTempBaseDirPath, mFileInfo.mPath);
			mPreinstallFile = new File(path);
			mDownloadTempFile = new File(path + ".upd");
			mPreinstallDir = mPreinstallFile.getParentFile();
		}

		/**
		 * Tries in order: the live file, a copy left in the temporary directory by an earlier run,
		 * then the network. Each source must pass the size check and the MD5 check in
		 * downloadFromStream.
		 */
		public boolean download() throws BLMDException {
			try {
				FileUtils.forceMkdir(mPreinstallDir);
			} catch (IOException e) {
				throw new BLMDException(e);
			}

			// An entry with size zero never reuses local files and always goes to the network.
			if (mFileInfo.mSize > 0) {
				try {
					downloadFromLocal(mUpgradeFile);
					preinstall();
					DebugLog.dfmt(TAG, "[Upgrade]     retain from upgrade");
					return false;
				} catch (BLMDException e) {
					try {
						// This only verifies the staged copy. The staged file was not replaced, so
						// no preinstall is needed.
						downloadFromLocal(mPreinstallFile);
						DebugLog.dfmt(TAG, "[Upgrade]     retain from preinstall");
						return true;
					} catch (BLMDException ex) {
					}
				}
			}

			DebugLog.dfmt(TAG, "[Upgrade]     download from remote");
			downloadFromRemote();
			preinstall();
			return true;
		}

		/**
		 * Checking the length first rejects a wrong-size file without reading it. Passing the
		 * check still streams the file through the digest into the ".upd" file.
		 */
		private void downloadFromLocal(File file) throws BLMDException {
			if (!file.isFile()) {
				throw new BLMDException("file not found");
			}
			if (file.length() != mFileInfo.mSize) {
				throw new BLMDException("file size not match");
			}

			InputStream in = null;
			try {
				in = new FileInputStream(file);
				downloadFromStream(in);
			} catch (IOException e) {
				throw new BLMDException(e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		private void downloadFromRemote() throws BLMDException {
			EasyHttpClient httpClient = HttpManager.createClient(mAppContext);
			HttpGet httpGet = new HttpGet(mFileInfo.mUrl);
			InputStream in = null;
			try {
				in = httpClient.executeForContent(httpGet, null);
				downloadFromStream(in);
			} catch (IOException e) {
				throw new BLMDException(e);
			} catch (HttpException e) {
				throw new BLMDException(e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		/**
		 * The digest is computed while bytes are copied, so the data is read only once.
		 */
		private void downloadFromStream(InputStream remoteIn) throws BLMDException {
			InputStream in = null;
			DigestInputStream din = null;
			OutputStream out = null;

			try {
				in = new BufferedInputStream(remoteIn);
				if (!TextUtils.isEmpty(mFileInfo.mMD5)) {
					din = new DigestInputStream(in, MessageDigest.getInstance("MD5"));
					in = din;
				}

				out = new FileOutputStream(mDownloadTempFile);
				out = new BufferedOutputStream(out);

				// For example, mSize 1024 with 1000 bytes copied throws, and preinstall then finds
				// no valid result to rename.
				long downloadSize = IOUtils.copy(in, out);
				if (downloadSize != mFileInfo.mSize) {
					throw new BLMDException("FileInstaller.downlaod() size mismatch");
				}

				// The digest is compared as hex text ignoring case. It is skipped entirely when
				// the manifest gives no MD5.
				if (!TextUtils.isEmpty(mFileInfo.mMD5) && din != null) {
					byte[] digest = din.getMessageDigest().digest();

					String md5Java = HexHelper.toHex(digest);
					if (!mFileInfo.mMD5.equalsIgnoreCase(md5Java)) {
						throw new BLMDException("FileInstaller.downlaod() md5 mismatch");
					}
				}
			} catch (IOException e) {
				throw new BLMDException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new BLMDException(e);
			} finally {
				IOUtils.closeQuietly(out);
				IOUtils.closeQuietly(din);
				IOUtils.closeQuietly(in);
			}
		}

		/**
		 * Deletes any earlier staged file first, because the rename can fail when the target
		 * already exists.
		 */
		public void preinstall() throws BLMDException {
			if (!mDownloadTempFile.exists()) {
				throw new BLMDException("FileInstaller.install() downloaded missing");
			}
			mPreinstallFile.delete();
			if (!mDownloadTempFile.renameTo(mPreinstallFile)) {
				throw new BLMDException("FileInstaller.install() failed to rename downloaded file");
			}
			return;
		}
	}
}

/*
 * Runs Lua scripts through a native interpreter and keeps the script trees it needs on disk.
 * Zipped script archives in raw resources are unpacked into base and user directories under the
 * app's files directory, and each root gets a ".unpacked" flag file. The version code in that
 * flag, itself a Lua chunk, is compared with the bundled version-info resource to decide whether
 * to unpack again. Each run builds a fresh interpreter, calls init to set the search paths, loads
 * a file or string, frees it, and turns an error result into LuaException. Thin helpers call named
 * functions in the user scripts, sometimes with DeviceInfo serialized to JSON, and return a string
 * or null.
 */
package tv.danmaku.bili.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.HWDecoderUtil;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.JSONParcelable;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.mdata.BLMDUpgradeInstaller;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.app.AppConfig;
import tv.danmaku.bili.utils.device.CpuId;
import tv.danmaku.bili.utils.device.SocId;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringField;
import tv.danmaku.org.apache.commons.io.FileUtils;
import tv.danmaku.org.apache.commons.io.IOUtils;

/**
 * Each instance owns one native interpreter state, and calls must go in the order constructor,
 * init, loads, free. All the static helpers follow that order and free the instance before looking
 * at the result.
 */
public class LuaHelper
{
	public static final String TAG = "BILI-LUA";
	/**
	 * Name of the global that the version-info chunk defines for the base scripts;
	 * getLuaVersionCodesFromStream evaluates "return " plus this name.
	 */
	public static final String VERCODE_TAG_BASE = "VERCODE_MINI";
	public static final String VERCODE_TAG_USER = "VERCODE_BILI";
	/**
	 * Name of the flag file in each unpacked root. extract creates it empty on success, and
	 * extractFilesIfNeeded overwrites it with the version-info chunk after an upgrade.
	 */
	public static final String FLAG = ".unpacked";
	public static final String OS_NAME = "android";

	/**
	 * Reported to scripts through ScriptInfo in DeviceInfo. These values are never read from the
	 * flag files.
	 */
	public static String CORE_SCRIPT_INFO_VERSION_NAME = "lua";
	public static int CORE_SCRIPT_INFO_VERSION_CODE = 5001;
	public static String USER_SCRIPT_INFO_VERSION_NAME = "1.1";
	public static int USER_SCRIPT_INFO_VERSION_CODE = 1010;

	private static final String LUA_RELATIVE_PATH = "lua";

	/**
	 * Per-process switches, cleared only after a forced upgrade extraction succeeds, so the
	 * version comparison runs at most once per process after success and is retried after a
	 * failure.
	 */
	private static boolean sNeedToUpgradeBaseLuaFiles = true;
	private static boolean sNeedToUpgradeUserLuaFiles = true;

	private int mThis;

	/**
	 * Zero until interrupt sets it to -1; onStep returns it, and nothing resets it.
	 */
	private int mInterrupted;

	/**
	 * Absolute path of the interpreter's own shared library, handed to the interpreter as its C
	 * search path in init.
	 */
	private String mCPath;

	/**
	 * Lua search pattern "<files>/lua-base/?.lua;" for the unpacked base scripts.
	 */
	private String mLPath;

	/**
	 * Same pattern for the upgraded base directory; init appends it before mLPath, so upgraded
	 * scripts are found first.
	 */
	private String mLUpgradePath;

	/**
	 * Loads the native library when the class initializes, before any native method on an instance
	 * can be called.
	 */
	static
	{
		System.loadLibrary("bili_lua");
	}

	/**
	 * Only computes paths; no native state exists until init runs.
	 */
	public LuaHelper(Context context)
	{
		mThis = 0;
		mInterrupted = 0;
		mCPath = null;
		mLPath = null;

		File cpath = new File(context.getApplicationInfo().nativeLibraryDir, "libbili_lua.so");

		mCPath = cpath.getAbsolutePath();

		File lpath = getLPath(context);

		File lupgradepath = getLUpgradePath(context);

		// Example: an upgrade directory "/u/lua/lua-base" gives "/u/lua/lua-base/?.lua;". The "?"
		// is replaced by the module name, and the trailing ";" ends the entry in Lua's path-list
		// format.
		mLUpgradePath = String.format("%s%s?.lua;", lupgradepath.getAbsolutePath(), File.separator);
		mLPath = String.format("%s%s?.lua;", lpath.getAbsolutePath(), File.separator);
	}

	/**
	 * Opens the flag file only when it is a regular file; otherwise a null stream reaches the
	 * reader, which returns 0.
	 */
	public static int getVersionCode(Context context, File localroot, String vercodeTag)
	{
		/* Read the version from the local flag file; a missing file yields 0 */
		int localVerCode = 0;

		{
			File localVersionFile = new File(localroot, FLAG);

			FileInputStream localStream = null;

			if (localVersionFile.exists() && localVersionFile.isFile())
			{
				try
				{
					localStream = new FileInputStream(localVersionFile);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}

			// The reader takes ownership of the stream and closes it in its finally block.
			localVerCode = getLuaVersionCodesFromStream(context, localStream, vercodeTag);
		}

		return localVerCode;
	}

	public static int getLocalBaseVersionCode(Context context)
	{
		return getVersionCode(context, getLPath(context), VERCODE_TAG_BASE);
	}

	public static int getLocalUserVersionCode(Context context)
	{

		return getVersionCode(context, getUserLPath(context), VERCODE_TAG_USER);
	}

	/**
	 * Returns true only when the bundled version is strictly greater than the local one. For
	 * example, no flag gives local 0, and bundled 5 then means upgrade; equal versions or a newer
	 * local copy mean no upgrade.
	 */
	public static boolean needToUpgradeLuaScript(Context context, File localroot, String vercodeTag)
	{
		/* Read the version from the local flag file; a missing file yields 0 */
		int localVerCode = 0;

		{
			File localVersionFile = new File(localroot, FLAG);

			FileInputStream localStream = null;

			if (localVersionFile.exists() && localVersionFile.isFile())
			{
				try
				{
					localStream = new FileInputStream(localVersionFile);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}

			localVerCode = getLuaVersionCodesFromStream(context, localStream, vercodeTag);
		}

		// The bundled version-info resource is opened anew on each call and closed by the reader.
		int assetsVerCode = getLuaVersionCodesFromStream(context, context.getResources().openRawResource(R.raw.luaverinfo),
				vercodeTag);

		boolean need = (assetsVerCode > localVerCode);

		return need;
	}

	/**
	 * Runs the stream's text as a Lua chunk in a throwaway interpreter, then evaluates "return
	 * <tag>". It returns 0 for a null stream, a chunk error or an IOException, and 1 when the
	 * chunk loads but the tag is not a number. A number is truncated toward zero, so 1010.9
	 * becomes 1010. The interpreter is freed and the stream closed in every case.
	 */
	public static int getLuaVersionCodesFromStream(Context context, InputStream in, String vercodeTag)
	{
		int versionCode = 0;
		if (in != null)
		{
			LuaHelper lua = null;
			InputStream input = in;
			try
			{
				lua = new LuaHelper(context);
				lua.init();
				String script = IOUtils.toString(input);
				LuaValue luaval = lua.loadString(script);

				if (!luaval.error)
				{
					luaval = lua.loadString("return " + vercodeTag);

					versionCode = (int) (luaval.isNumberValue() ? luaval.numberValue : 1);

					return versionCode;
				}

				return versionCode;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				IOUtils.closeQuietly(input);
				if (lua != null)
				{
					lua.free();
				}
			}
		}

		return versionCode;
	}

	/**
	 * For the two known archives, checks at most once per process (while the static switch is set)
	 * whether the bundled version beats the local one. If it does, it force-extracts into the
	 * fixed base or user root, whatever root is passed. If no upgrade is needed, the switch is
	 * already cleared, or forced extraction fails, it falls through to extract, which unpacks only
	 * when no flag exists. Returns whether the last extraction attempted succeeded.
	 */
	public static boolean extractFilesIfNeeded(Context context, File root, int rawResId)
	{
		boolean ok = true;
		if (rawResId == R.raw.luamini)
		{
			if (sNeedToUpgradeBaseLuaFiles)
			{
				File lPath = getLPath(context);
				boolean bUpgrade = LuaHelper.needToUpgradeLuaScript(context, lPath, VERCODE_TAG_BASE);
				if (bUpgrade)
				{
					boolean extracted = LuaHelper.extract(context, lPath, rawResId, true);
					if (extracted)
					{
						sNeedToUpgradeBaseLuaFiles = false;
						// update version info to file
						try
						{
							// Replaces the empty flag that extract just left with the version-info
							// chunk, so the next comparison reads the new version. Copy failures
							// are only logged.
							FileUtils.copyInputStreamToFile(context.getResources().openRawResource(R.raw.luaverinfo), new File(lPath,
									FLAG));
						}
						catch (Resources.NotFoundException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						return ok;
					}
				}

			}
		}
		else if (rawResId == R.raw.luabili)
		{
			if (sNeedToUpgradeUserLuaFiles)
			{
				File userLPath = getUserLPath(context);
				boolean bUpgrade = LuaHelper.needToUpgradeLuaScript(context, userLPath, VERCODE_TAG_USER);
				if (bUpgrade)
				{
					boolean extracted = LuaHelper.extract(context, userLPath, rawResId, true);
					if (extracted)
					{
						sNeedToUpgradeUserLuaFiles = false;
						// update version info to file
						try
						{
							FileUtils.copyInputStreamToFile(context.getResources().openRawResource(R.raw.luaverinfo), new File(userLPath,
									FLAG));
						}
						catch (Resources.NotFoundException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						return ok;
					}
				}

			}
		}

		// Also reached after a failed upgrade extraction. A flag already present makes this return
		// true without unpacking.
		ok = LuaHelper.extract(context, root, rawResId);
		return ok;
	}

	/**
	 * Target of the base archive; it uses the same "lua-base" name as the upgrade directory, but
	 * under the files directory.
	 */
	private static File getLPath(Context context)
	{
		File files = context.getFilesDir();
		String ldir = "lua-base";
		return new File(files, ldir);
	}

	/**
	 * Get the base lua scripts path which is updated by MDUpgrade.
	 * 
	 * @param context
	 * @return the parent path of upgraded base lua scripts.
	 */
	public static File getLUpgradePath(Context context)
	{
		String files = BLMDUpgradeInstaller.getUpgradeDirectory(context, LUA_RELATIVE_PATH);
		String ldir = "lua-base";

		return new File(files, ldir);
	}

	/**
	 * Get the un-zip custom lua scripts path.
	 * 
	 * @param context
	 * @return the parent path of un-zip custom lua scripts
	 */
	public static File getUserLPath(Context context)
	{
		File files = context.getFilesDir();
		String ldir = "lua-bili";
		return new File(files, ldir);
	}

	/**
	 * Get the un-zip custom lua scripts path which update by MDUpgrade.
	 * 
	 * @param context
	 * @return the parent path of un-zip custom lua scripts by update.
	 */
	public static File getUserLUpgradePath(Context context)
	{
		String files = BLMDUpgradeInstaller.getUpgradeDirectory(context, LUA_RELATIVE_PATH);
		String ldir = "lua-bili";
		return new File(files, ldir);
	}

	/**
	 * The non-forced pass returns true at once when the flag exists and otherwise unpacks. Only if
	 * that pass fails does a forced pass unpack again over whatever was written.
	 */
	public static boolean extract(Context context, File root, int rawResId)
	{
		return extract(context, root, rawResId, false) || extract(context, root, rawResId, true);
	}

	/**
	 * Unpacks every zip entry to root plus the entry's name, creating directories as needed. On
	 * full success it ensures the flag exists. Unless forced, an existing flag skips everything.
	 */
	public static boolean extract(Context context, File root, int rawResId, boolean forced)
	{
		boolean failed = false;

		if (!forced)
		{
			File flagFile = new File(root, FLAG);
			if (flagFile.isFile())
			{
				return !failed;
			}
		}

		InputStream is = null;
		ZipInputStream zis = null;
		OutputStream os = null;

		try
		{
			// One 32 KiB copy buffer is reused for every entry.
			byte[] data = new byte[32768];

			is = context.getResources().openRawResource(rawResId);
			zis = new ZipInputStream(is);

			ZipEntry e;

			while ((e = zis.getNextEntry()) != null)
			{
				String name = e.getName();

				if (!e.isDirectory())
				{
					File target = new File(root, name);
					File parentDir = target.getParentFile();

					// Whatever non-directory sits at the parent path is deleted first so mkdirs
					// can create the directory. If mkdirs fails, the loop stops and no flag is
					// written.
					if (!parentDir.isDirectory())
					{
						parentDir.delete();
						if (!parentDir.mkdirs())
						{
							failed = true;
							break;
						}
					}

					// FileOutputStream truncates any existing file, so re-extraction overwrites
					// scripts in place.
					os = new FileOutputStream(target);

					int n;

					while ((n = zis.read(data, 0, data.length)) != -1)
					{
						os.write(data, 0, n);
					}

					os.close();
				}
				else
				{
					File dir = new File(root, name);

					if (!dir.isDirectory())
					{
						dir.delete();
						if (!dir.mkdirs())
						{
							failed = true;
							break;
						}
					}
				}

				// Moves the stream past the current entry so getNextEntry reads the next one.
				zis.closeEntry();
			}
		}
		catch (IOException e)
		{
			// Any read or write error, including a truncated archive, marks failure. Files already
			// written are left behind.
			failed = true;
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (zis != null)
			{
				try
				{
					zis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// The flag is written only on full success, so a later non-forced call retries after a
		// failure.
		if (!failed)
		{
			File flagFile = new File(root, FLAG);

			try
			{
				// createNewFile does nothing when the flag already exists, so a flag holding
				// version info keeps its content after a forced extraction.
				flagFile.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return !failed;
	}

	/**
	 * Must run before loadString or loadFile. The upgraded and unpacked base script paths are
	 * added here, upgraded first; callers append further paths afterwards.
	 */
	public void init()
	{
		nativeInit();
		nativeAppendCSearchPath(mCPath);
		nativeAppendLuaSearchPath(mLUpgradePath);
		nativeAppendLuaSearchPath(mLPath);
	}

	public void free()
	{
		nativeFree();
	}

	/**
	 * cwd may be null, as in run with a plain file name. args are passed on to the named Lua
	 * function.
	 */
	public native LuaValue loadFile(String cwd, String file, String func, Object... args);

	public native LuaValue loadString(String script);

	private native void nativeAppendCSearchPath(String path);

	private native void nativeAppendLuaSearchPath(String path);

	private native void nativeFree();

	private native void nativeInit();

	/**
	 * A file path is appended unchanged, and an existing directory becomes the pattern
	 * "<dir>/?.lua"; unlike the constructor's patterns, this one has no trailing ";". Any other
	 * path, such as one that does not exist yet, is appended unchanged.
	 */
	public void appendLuaSearchPath(String path)
	{
		File pathFile = new File(path);

		if (pathFile.isFile())
		{
			nativeAppendLuaSearchPath(path);
		}
		else if (pathFile.isDirectory())
		{
			File pattern = new File(pathFile, "?.lua");

			nativeAppendLuaSearchPath(pattern.getAbsolutePath());
		}
		else
		{
			nativeAppendLuaSearchPath(path);
		}
	}

	/**
	 * Only sets the flag that onStep reports; nothing here stops a load already running.
	 */
	public void interrupt()
	{
		synchronized (this)
		{
			mInterrupted = -1;
		}
	}

	/**
	 * Returns 0 until interrupt is called, and -1 after.
	 */
	protected final int onStep()
	{
		return mInterrupted;
	}

	/**
	 * The level argument is ignored; every message is logged at info level under TAG.
	 */
	protected void cb_biliapi_log(int level, String text)
	{
		Log.i(TAG, text);
	}

	/**
	 * Returns null for every request.
	 */
	protected byte[] cb_biliapi_call(int what, byte[] data)
	{
		return null;
	}

	/**
	 * Makes sure the base scripts are unpacked, ignoring whether that worked, then evaluates expr
	 * with base search paths only. An error value becomes a LuaException; otherwise the text form
	 * is returned, which is "<null>" for nil.
	 */
	public static String eval(Context context, String expr) throws LuaException
	{
		File lPath = getLPath(context);
		extractFilesIfNeeded(context, lPath, R.raw.luamini);
		LuaHelper inst = new LuaHelper(context);
		inst.init();

		LuaValue result = inst.loadString(expr);

		inst.free();

		if (result.error)
		{
			throw new LuaException(result.toString());
		}

		return result.toString();
	}

	/**
	 * Uses only the base search paths and passes a null cwd to loadFile.
	 */
	public static String run(Context context, String file, String func, Object... args) throws LuaException
	{
		File lPath = getLPath(context);
		extractFilesIfNeeded(context, lPath, R.raw.luamini);
		LuaHelper inst = new LuaHelper(context);
		inst.init();

		LuaValue result = inst.loadFile(null, file, func, args);

		inst.free();

		if (result.error)
		{
			throw new LuaException(result.toString());
		}

		return result.toString();
	}

	/**
	 * run the lua script with resource id and lua function.
	 */
	public static LuaValue run(Context context, int rawResId, String file, String func, Object... args) throws LuaException
	{
		File lPath = getLPath(context);
		extractFilesIfNeeded(context, lPath, R.raw.luamini);
		File userPath = getUserLPath(context);
		extractFilesIfNeeded(context, userPath, rawResId);

		BLMDUpgradeInstaller defaultUpgradeInstaller = BLMDUpgradeInstaller.defaultInstaller(context);

		synchronized (defaultUpgradeInstaller.getUpgradeLock())
		{
			File userUpgradePath = getUserLUpgradePath(context);

			LuaHelper inst = new LuaHelper(context);
			inst.init();

			inst.appendLuaSearchPath(userUpgradePath.getAbsolutePath());
			inst.appendLuaSearchPath(userPath.getAbsolutePath());
			String cwd = userPath.getAbsolutePath();

			// prefer the upgraded script when it exists
			File file2open = new File(userUpgradePath.getAbsolutePath(), file);
			// For example, with "api.lua" present in the upgraded user directory, cwd becomes that
			// directory; otherwise it stays the unpacked user root.
			if (file2open.exists())
			{
				cwd = userUpgradePath.getAbsolutePath();
			}

			// free runs only when loadFile returns normally. The returned LuaValue is a Java
			// object, so its fields stay readable after free.
			LuaValue result = inst.loadFile(cwd, file, func, args);

			inst.free();

			if (result.error)
			{
				throw new LuaException(result.toString());
			}
			return result;
		}

	}

	/**
	 * The message is the error value's text form.
	 */
	public static class LuaException extends Exception
	{
		public LuaException(String what)
		{
			super(what);
		}
	}

	public static LuaValue runUserScript(Context context, String file, String func, Object... args) throws LuaException
	{
		return run(context, R.raw.luabili, file, func, args);
	}

	public static LuaValue runUserLuaApi(Context context, String func, Object... args) throws LuaException
	{
		return runUserScript(context, "api.lua", func, args);
	}

	public static LuaValue runMiscLuaApi(Context context, String func, Object... args) throws LuaException
	{
		return runUserScript(context, "misc_api.lua", func, args);
	}

	/**
	 * Calls testCall in hello.lua with a number and a string and discards the result.
	 */
	public static void test(Context context) throws LuaException
	{
		LuaHelper.run(context, R.raw.luabili, "hello.lua", "testCall", 123, "45678");
	}

	/**
	 * Only written to JSON: readFromJSONObject is empty, so no value comes back from JSON.
	 */
	public static class ScriptInfo implements JSONParcelable
	{
		public String vername;
		public int vercode;
		public String path;

		public ScriptInfo(String vername, int vercode, String path)
		{
			this.vername = vername;
			this.vercode = vercode;
			this.path = path;
		}

		public String toJson() throws JSONException
		{
			JSONObject jObject = new JSONObject();
			writeToJSONObject(jObject);

			return jObject.toString();
		}

		@Override
		public void writeToJSONObject(JSONObject json) throws JSONException
		{
			json.put("vername", vername);
			json.put("vercode", vercode);
			json.put("path", path);
		}

		@Override
		@Deprecated
		public void readFromJSONObject(JSONObject json) throws JSONException
		{

		}
	}

	/**
	 * The Java code here never assigns these fields; instances come back from loadFile and
	 * loadString.
	 */
	public static class LuaValue
	{
		/**
		 * Type tags use the same numbering as the Lua C API's basic types, nil 0 through thread 8.
		 */
		public static final int LUA_NIL = 0;

		public static final int LUA_BOOLEAN = 1;

		public static final int LUA_LIGHTUSERDATA = 2;

		public static final int LUA_NUMBER = 3;

		public static final int LUA_STRING = 4;

		public static final int LUA_TABLE = 5;

		public static final int LUA_FUNCTION = 6;

		public static final int LUA_USERDATA = 7;

		public static final int LUA_THREAD = 8;

		/**
		 * When true, callers treat the whole value as a failure and use toString as the
		 * LuaException message.
		 */
		boolean error;

		int type;

		/**
		 * Raw bytes, decoded with the platform default charset in toString.
		 */
		byte[] stringValue;

		double numberValue;

		boolean booleanValue;

		/**
		 * nil gives "<null>", booleans give "true" or "false", and numbers use Double formatting,
		 * so 5001 prints "5001.0". Strings are decoded, or null when absent. Tables and other
		 * types fall back to Object's text.
		 */
		@Override
		public String toString()
		{
			switch (type)
			{
				case LUA_NIL:
				{
					return "<null>";
				}
				case LUA_BOOLEAN:
				{
					return Boolean.valueOf(booleanValue).toString();
				}
				case LUA_NUMBER:
				{
					return Double.valueOf(numberValue).toString();
				}
				case LUA_STRING:
				{
					if (stringValue != null)
					{
						return new String(stringValue, Charset.defaultCharset());
					}
					else
					{
						return null;
					}
				}
				default:
				{
					return super.toString();
				}
			}
		}

		public boolean booleanValue()
		{
			// Uses no Lua truthiness: any non-boolean, even a number or string, gives false.
			return type == LUA_BOOLEAN ? booleanValue : false;
		}

		public boolean isStringValue()
		{
			return type == LUA_STRING;
		}

		public boolean isNumberValue()
		{
			return type == LUA_NUMBER;
		}

		public int intValue()
		{
			// Truncates toward zero, so 3.9 gives 3. Any non-number gives 0.
			return isNumberValue() ? Double.valueOf(numberValue).intValue() : 0;
		}

	}

	/**
	 * One snapshot of device and script data, built on first use and cached for the process;
	 * scripts receive it as JSON.
	 */
	public static class DeviceInfo implements JSONParcelable
	{
		/**
		 * cpuInfo.writeToJSONObject, inherited from BLBundleObject, produces the cpu_info object
		 * from these annotated fields.
		 */
		private static class CpuInfo extends BLBundleObject
		{
			@BLBundleStringField(name = "cpu_id")
			public String cpuId;

			@BLBundleStringField(name = "manufacturer")
			public String manufacturer;

			@BLBundleStringField(name = "vendor")
			public String vendor;

			@BLBundleStringField(name = "cpu_class")
			public String cpuClass;

			@BLBundleStringField(name = "abi")
			public String abi;

			@BLBundleStringField(name = "abi2")
			public String abi2;

			@BLBundleIntField(name = "core_count", defValue = 1)
			public int coreCount = 1;

			private static CpuInfo _instance;

			/**
			 * Lazily built once; the first context passed is the one used.
			 */
			public static CpuInfo getMyCpuInfo(Context context)
			{
				if (_instance == null)
				{
					_instance = new CpuInfo(context);
				}
				return _instance;
			}

			/**
			 * cpuId stays null when no CPU id is found, and coreCount's default of 1 is replaced
			 * by getCoreCount.
			 */
			public CpuInfo(Context context)
			{
				CpuId.GenericCpuId cid = CpuId.getMyCpuId();
				if (cid != null)
				{
					cpuId = cid.toString();
				}

				manufacturer = DeviceInfoHelper.getDeviceInfo(context).mTranslatedManufacturer;

				vendor = SocId.getMySocVendor().toString();

				abi = Build.CPU_ABI;
				abi2 = Build.CPU_ABI2;

				coreCount = CpuId.GenericCpuId.getCoreCount();
			}
		}

		public ScriptInfo user_si;
		public ScriptInfo core_si;
		public String os;
		public String osvername;
		public int osvercode;
		public String device_id;
		public String model;
		public String ua;
		public int sw;
		public int sh;
		public String sdpi;
		public String appVersionName;
		public int appVersionCode;
		public String userRank;
		public String deviceType;
		public String deviceId16;
		public String sysDecoderType;

		public CpuInfo cpuInfo;

		private static DeviceInfo _current;
		
		/**
		 * Builds the snapshot on first call only, so later contexts are ignored and screen size
		 * reflects the first call. If the package lookup fails, the app version stays null and 0
		 * but the snapshot is still cached.
		 */
		public static DeviceInfo getCurrent(Context context)
		{
			DeviceInfo current = _current;
			if (current == null)
			{
				current = new DeviceInfo();

				current.core_si = new ScriptInfo(LuaHelper.CORE_SCRIPT_INFO_VERSION_NAME, LuaHelper.CORE_SCRIPT_INFO_VERSION_CODE,
						getLPath(context).getAbsolutePath());

				current.user_si = new ScriptInfo(LuaHelper.USER_SCRIPT_INFO_VERSION_NAME, LuaHelper.USER_SCRIPT_INFO_VERSION_CODE,
						getUserLPath(context).getAbsolutePath());

				current.os = OS_NAME;
				current.osvername = Build.VERSION.RELEASE;
				current.osvercode = Build.VERSION.SDK_INT;
				current.device_id = Build.ID;
				current.model = Build.MODEL;
				current.ua = AppConfig.SYSTEM_HTTP_UA;

				DisplayMetrics dm = context.getResources().getDisplayMetrics();

				current.sw = dm.widthPixels;
				current.sh = dm.heightPixels;
				current.sdpi = context.getString(R.string.blc_device_dpi);
				
				current.cpuInfo = CpuInfo.getMyCpuInfo(context);
				
				current.sysDecoderType = HWDecoderUtil.getDecoderFromDevice().toString();

				BLAClient blaClient = BLAClient.defaultClient(context);
				current.userRank = blaClient.loadUserRank();
				
				current.deviceType = "android";
				current.deviceId16 = blaClient.getDeviceId16();

				try
				{
					PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					current.appVersionName = context.getPackageName() + "@" + pi.versionName;
					current.appVersionCode = pi.versionCode;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
			}

			_current = current;
			return _current;
		}

		public String toJson() throws JSONException
		{
			JSONObject jObject = new JSONObject();

			writeToJSONObject(jObject);

			return jObject.toString();
		}

		/**
		 * Writes core_si and user_si as nested objects, so both must be non-null, as getCurrent
		 * ensures. logcat is always false, and cpu_info is left out when cpuInfo is null. The
		 * finished JSON is also logged, indented by two spaces, on every call.
		 */
		@Override
		public void writeToJSONObject(JSONObject json) throws JSONException
		{

			JSONObject jChild = new JSONObject();
			core_si.writeToJSONObject(jChild);

			json.put("core_si", jChild);

			jChild = new JSONObject();
			user_si.writeToJSONObject(jChild);

			json.put("user_si", jChild);

			json.put("os", os);
			json.put("osvername", osvername);
			json.put("osvercode", osvercode);
			json.put("device_id", device_id);
			json.put("model", model);
			json.put("ua", ua);
			json.put("sw", sw);
			json.put("sh", sh);
			json.put("sdpi", sdpi);
			json.put("logcat", false);
			
			if (cpuInfo != null)
			{
				JSONObject cpuInfoJObject = new JSONObject();
				cpuInfo.writeToJSONObject(cpuInfoJObject);
				
				json.put("cpu_info", cpuInfoJObject);
			}
			
			json.put("sys_decoder_type", sysDecoderType);

			json.put("app_version_name", appVersionName);
			json.put("app_version_code", appVersionCode);
			json.put("user_rank", userRank);
			json.put("device_type", deviceType);
			json.put("device_id_16", deviceId16);

			String tmp = json.toString(2);
			DebugLog.efmt(TAG, "%s", tmp);
		}

		@Override
		@Deprecated
		public void readFromJSONObject(JSONObject json) throws JSONException
		{
			// just saving, we cannot recovery the object
		}

	}

	/**
	 * Returns the Lua result only when it is a string. Script errors are logged and give null.
	 */
	public static String getResetedPlayerParamsJsonFromMiscApi(Context context, String paramsJson)
	{
		LuaValue result = null;

		try
		{
			result = LuaHelper.runMiscLuaApi(context, "reset_player_params", paramsJson);
		}
		catch (LuaException e)
		{
			e.printStackTrace();
		}

		if (result != null && result.isStringValue())
		{
			return result.toString();
		}

		return null;
	}

	/**
	 * Arguments reach the Lua function as original UA, a fixed client string, resolver params
	 * JSON, then device JSON. A JSONException while serializing the device also gives null.
	 */
	public static String getUserAgentFromMiscApi(Context context, String originWebUA, ResolveParams resolverParams)
	{
		LuaValue result = null;
		try
		{
			JSONObject deviceJsonObject = new JSONObject();
			DeviceInfo.getCurrent(context).writeToJSONObject(deviceJsonObject);

			result = LuaHelper
					.runMiscLuaApi(context, "get_webview_user_agent", originWebUA, "BiliDroid/3.3.0",
							resolverParams.toJSONString(), deviceJsonObject.toString());
		}
		catch (LuaException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		if (result != null && result.isStringValue())
		{
			return result.toString();
		}
		return null;
	}

	/**
	 * Same pattern as the other misc helpers: any non-string or failed result gives null.
	 */
	public static String getInjectJSStrFromMiscApi(Context context, String originurl)
	{

		LuaValue result = null;
		try
		{
			result = LuaHelper.runMiscLuaApi(context, "get_inject_js_str", originurl);
		}
		catch (LuaException e)
		{
			e.printStackTrace();
		}

		if (result != null && result.isStringValue())
		{
			return result.toString();
		}
		return null;
	}

	/**
	 * Returns the Lua string result, or null on error or any other type.
	 */
	public static String getRedirectWeblinkUrlFromMiscApi(Context context, String originurl)
	{

		LuaValue result = null;
		try
		{
			result = LuaHelper.runMiscLuaApi(context, "get_redirect_weblink_url", originurl);
		}
		catch (LuaException e)
		{
			e.printStackTrace();
		}

		if (result != null && result.isStringValue())
		{
			return result.toString();
		}
		return null;
	}

	/**
	 * Adjusts the video page data through the user lua api, passing the device info along.
	 * 
	 * @param context
	 * @param paramsJson
	 * @return the adjusted data, or null on failure
	 */
	public static String fixVideoPageStatus(Context context, String paramsJson)
	{
		LuaValue result = null;
		try
		{
			JSONObject deviceJsonObject = new JSONObject();
			DeviceInfo.getCurrent(context).writeToJSONObject(deviceJsonObject);
			
			result = LuaHelper.runUserLuaApi(context, "fix_video_page_data", paramsJson, deviceJsonObject.toString());

		}
		catch (LuaException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		if (result != null && result.isStringValue())
		{
			return result.toString();
		}

		return null;
	}
}

/*
 * Sets up crash capture and uploads what earlier runs captured. init looks up the app's version
 * code, makes sure per-version "log" and "dump" folders exist under the app's files folder, and
 * passes the folder for the chosen method to the native init. When the network is unmetered, it
 * then posts a task to GlobalBgThread that uploads recent files to COLLECTOR through uploadDump
 * and deletes them. GlobalBgThread.init must therefore run before init. fetchConfig separately
 * reads a remote JSON config holding a method and a rate.
 */
package tv.danmaku.bili.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.bili.activities.videopagelist.VideoPageHistoryDBStorage;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataList;
import tv.danmaku.org.apache.commons.io.FileUtils;
import tv.danmaku.org.apache.http.entity.ContentType;
import tv.danmaku.org.apache.http.entity.mime.MultipartEntityBuilder;

public class CrashHelper
{
	static 
	{
		System.loadLibrary("bili");
	}
	
	public static final String CONTROLER = "http://config.example/config";
	public static final String COLLECTOR = "http://dump.example/crashdump/submit";
	/**
	 * 86400000 ms = 24 × 60 × 60 × 1000. Files modified longer ago than this are deleted without
	 * being uploaded.
	 */
	public static final long KEEP = 86400000;// 1 day
	public static final int METHOD_DUMP = 0;
	public static final int METHOD_LOGCAT = 1;
	/**
	 * init rejects any method above this value with -1; it does not check for negative values.
	 */
	public static final int METHOD_MAX = METHOD_LOGCAT;
	
	public static class Config
	{
		public int method, rate;
	}
	
	/**
	 * Returns -1 for a null context or an out-of-range method, and -2 when a folder cannot be
	 * made. Otherwise it returns the native init's result. The upload task is scheduled only after
	 * the native init has run.
	 */
	public static int init(Context ctx, int method)
	{
		if (ctx == null || method > METHOD_MAX)
			return -1;
		
		// Stays 0 if the package lookup throws, so the folders are then named "0".
		int version = 0;
		try
		{
			PackageManager pkgMgr = ctx.getPackageManager();
			PackageInfo pkgInfo = pkgMgr.getPackageInfo(ctx.getPackageName(), 0);
			version = pkgInfo.versionCode;
		}catch(Exception e)
		{
		}
		
		File f = ctx.getFilesDir();
		final File logroot = new File(f.getAbsoluteFile(), "log");
		final File logdir = new File(logroot, Integer.toString(version));
		// If the path is not already a folder, it is cleared and created. The second check catches
		// a failed mkdirs, whose result is not read.
		if (!logdir.isDirectory())
		{
			try
			{
				FileUtils.deleteDirectory(logdir);
			} catch (IOException e)
			{
				e.printStackTrace();
				return -2;
			}
			logdir.mkdirs();
		}
		if (!logdir.isDirectory())
		{
			return -2;
		}
		
		final File dumproot = new File(f.getAbsolutePath(), "dump");
		final File dumpdir = new File(dumproot, Integer.toString(version));
		if (!dumpdir.isDirectory())
		{
			try
			{
				FileUtils.deleteDirectory(dumpdir);
			} catch (IOException e)
			{
				e.printStackTrace();
				return -2;
			}
			dumpdir.mkdirs();
		}
		if (!dumpdir.isDirectory())
		{
			return -2;
		}
		
		// METHOD_DUMP uses the dump folder; any other accepted method uses the log folder.
		int ret = init(method==METHOD_DUMP?dumpdir.getAbsolutePath():logdir.getAbsolutePath(), method);
		
		// Final copies so the anonymous Runnable can capture them.
		final int captureMethod = method;
		final Context ctx2 = ctx;
		// upload dumps of all versions, if the active network is unmetered
		if (!ConnectivityManagerHelper.isActiveNetworkMetered(ctx))
		{
			// Runs 30000 ms (30 s) later on the shared background thread.
			GlobalBgThread.postDelayed(new Runnable() {
				@Override
				public void run() {
					
					// Checked again here because the active network may have changed during the
					// delay.
					if (ConnectivityManagerHelper.isActiveNetworkMetered(ctx2))
						return;
					
					long now = System.currentTimeMillis();
					File[] dirs;
					// Only the root of the active method is scanned, but every version subfolder
					// in it is visited.
					if (captureMethod == METHOD_DUMP)
						dirs = dumproot.listFiles();
					else
						dirs = logroot.listFiles();
					
					if (dirs == null || dirs.length == 0)
						return;
					
					File[] files;
					// One map is reused for every folder. method and versionCode are overwritten
					// for each folder, but avid is only put when found, so an earlier value
					// remains otherwise.
					Map<String, String> props = new TreeMap<String, String>();
					for (File f : dirs)
					{
						if (!f.isDirectory())
							continue;
						
						props.put("method", Integer.toString(captureMethod));
						props.put("versionCode", f.getName());
						final String avid = CrashHelper.getLastAVID(ctx2);
						if (avid != null)
							props.put("avid", avid);
						files = f.listFiles();
						if (files == null || files.length == 0)
							continue;
						for (File f2 : files)
						{
							final long fl = f2.lastModified();
							// For example, a file modified 2 hours ago is uploaded, while one
							// modified 25 hours ago is not.
							if (now - fl < KEEP)
							{
								CrashHelper.uploadDump(CrashHelper.COLLECTOR, props, f2);
							}
							// Each file is deleted either way, and the upload result is ignored.
							f2.delete();
						}
					}
				}
			}, 30000);
		}
		
		return ret;
	}
	
	/**
	 * return {Config} if success
	 * return NULL if failed
	 */
	public static Config fetchConfig()
	{
        // Sends a GET to CONTROLER and parses the trimmed body as a JSON object. A missing key
        // reads as 0 through optInt. Any exception, such as a network failure or a body that is
        // not JSON, yields null. The connection manager is shut down in all cases.
        HttpClient client = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(CONTROLER);
		HttpResponse resp;
		InputStream istream = null;
		String json="", jsonRemote="";
		try
		{
    		resp = client.execute(httpget);
    		HttpEntity entity = resp.getEntity();
    		json = EntityUtils.toString(entity);
    		jsonRemote = new String(json).trim();
    		JSONObject jroot = new JSONObject(jsonRemote);
    		Config conf = new Config();
    		conf.method = jroot.optInt("crash_report_method");
    		conf.rate = jroot.optInt("crash_report_rate");
    		return conf;
		}catch(Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (istream != null)
					istream.close();
			} catch (IOException e1)
			{
			}
			
			client.getConnectionManager().shutdown();			
		}
	}
	
	/**
	 * Compresses the whole file in memory and returns null on any read or open error.
	 */
	private static byte[] gzipFile(File f)
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		InputStream is = null;
		OutputStream os = null;
		boolean err = false;
		try {
			final byte[] buf = new byte[4096];
			int len;
			is = new FileInputStream(f);
			os = new GZIPOutputStream(bo);
			// read returns -1 at the end of the file, which ends the loop.
			while ((len = is.read(buf)) >= 0)
			{
				os.write(buf, 0, len);
			}
		} catch (FileNotFoundException e) {
			err = true;
		} catch (IOException e) {
			err = true;
		}
		finally
		{
			// Closing the GZIP stream writes its trailer, so it must happen before toByteArray
			// below, or the data would be truncated.
			if (os != null)
			{
				try {
					os.close();
				} catch (IOException e) {
				}				
			}
			if (is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
				}				
			}
		}
		
		return err?null:bo.toByteArray();		
	}
	
	/*
	 * return {boolean} true if success
	 *        {boolean} false if failed
	 */
	public static boolean uploadDump(String collector, Map<String, String> props, File dump)
	{
		
		final MultipartEntityBuilder meb = MultipartEntityBuilder.create();
		if (props != null && props.size() > 0)
		{
			Iterator<Map.Entry<String, String>> iter = props.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> e = iter.next();
				meb.addTextBody(e.getKey(), e.getValue());
			}
		}
		if (dump != null && dump.isFile() && dump.canRead())
		{
			byte[] data = gzipFile(dump);
			if (data != null && data.length > 0)
			{
				meb.addBinaryBody("file", data, ContentType.APPLICATION_OCTET_STREAM, dump.getName());
			}
		}
		
        HttpClient client = new DefaultHttpClient();
		HttpPost httpost = new HttpPost(collector);
		httpost.setEntity(meb.build());
		
		HttpResponse resp = null;
		try {
			resp = client.execute(httpost);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}finally
		{
			client.getConnectionManager().shutdown();
		}
		
		StatusLine sl = resp==null?null:resp.getStatusLine();
		return sl == null?false:(sl.getStatusCode()==HttpURLConnection.HTTP_OK);	
	}
	
	/**
	 * Queries one record from offset 0 of the video page history and returns its key, or null when
	 * there is none.
	 */
	private static String getLastAVID(Context context)
	{
		VideoPageHistoryDBStorage history = new VideoPageHistoryDBStorage(context);
		KVTDBDataList dataList = history.queryLatest(0, 1);
		String ret = null;
		if (dataList != null && dataList.mDataArray != null && dataList.mDataArray.size() != 0)
		{
			KVTDBData data = dataList.mDataArray.get(0);
			if (data != null)
				ret = data.mKey;
		}
		return ret;
	}
	
	/**
	 * Overloads the Context-based init, which calls it with the resolved folder.
	 */
	public native static int init(String dumpDir, int method);
	public native static void suicide();
	public native static int deinit();
}

/*
 * Started service that gathers crash diagnostics into one output file. It expects a save path in
 * extra "sp" and a millisecond timestamp in extra "ts". handleIntent queues staged messages on a
 * background HandlerThread: a tombstone copy at 2 s, ANR traces at 3 s, a logcat dump at 4 s, and
 * at 5 s a ".crashed" marker plus stopSelf. The ANR and logcat steps skip when the file already
 * has content, so the first step that writes it wins. onDestroy then quits the looper and kills
 * this process.
 */
package tv.danmaku.bili.services.debug;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import tv.danmaku.org.apache.commons.io.FileUtils;

@SuppressLint("DefaultLocale")
public class NativeCrashService extends Service {
	public static final String TAG = "BILI-NCS";
	public static final String ACTION = "tv.danmaku.bili.services.debug.NativeCrashService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");

		handleIntent(intent);
		// START_NOT_STICKY keeps the system from restarting the service with a null intent, which
		// handleIntent would dereference.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate()");

		CollectorThread ct = new CollectorThread();
		ct.start();
		// getLooper blocks until the new thread has prepared its looper, so the handler is bound
		// to a live looper.
		mLooper = ct.getLooper();
		mHandler = new CollectorHandler(mLooper);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy()");

		mHandler = null;

		if (mLooper != null) {
			mLooper.quit();
		}
		mLooper = null;

		// Ends the whole process hosting this service, not just the service.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void handleIntent(Intent intent) {
		String action = intent.getAction();

		if (action == null) {
			Log.d(TAG, "action is null.");
		} else if (!ACTION.equals(action)) {
			Log.d(TAG, "action is invalid.");
		} else {
			String savePath = intent.getStringExtra("sp");
			if (savePath == null || savePath.length() == 0) {
				Log.d(TAG, "sp is invalid.");
			} else {
				String tsText = intent.getStringExtra("ts");
				if (tsText == null || tsText.length() == 0) {
					Log.d(TAG, "ts is invalid.");
				} else {
					// An unparsable timestamp aborts before any message is queued.
					long ts = 0;
					try {
						ts = Long.parseLong(tsText);
					} catch (NumberFormatException e) {
						Log.d(TAG, e.getMessage());
						return;
					}

					// mHandler is null once onDestroy has run.
					if (mHandler == null) {
						Log.d(TAG, "illegal state.");
					} else {
						Message msg;

						msg = mHandler.obtainMessage();
						msg.what = CollectorHandler.MSG_TOMBSTONE;
						// Message args are ints, so the 64-bit timestamp is split: the high 32
						// bits go in arg1 and the low 32 in arg2. Example: 0x1_00000005 gives arg1
						// = 1, arg2 = 5.
						msg.arg1 = (int) (ts >> 32);
						msg.arg2 = (int) (ts & 0xffffffff);
						msg.obj = savePath;
						mHandler.sendMessageDelayed(msg, 2000);

						msg = mHandler.obtainMessage();
						msg.what = CollectorHandler.MSG_ANR_TRACES;
						msg.arg1 = (int) (ts >> 32);
						msg.arg2 = (int) (ts & 0xffffffff);
						msg.obj = savePath;
						mHandler.sendMessageDelayed(msg, 3000);

						msg = mHandler.obtainMessage();
						msg.what = CollectorHandler.MSG_LOGCAT;
						msg.obj = savePath;
						// Logcat needs no timestamp, only the path.
						mHandler.sendMessageDelayed(msg, 4000);

						msg = mHandler.obtainMessage();
						msg.what = CollectorHandler.MSG_SUICIDE;
						mHandler.sendMessageDelayed(msg, 5000);
					}
				}
			}
		}
	}

	private class CollectorHandler extends Handler {
		public static final int MSG_SUICIDE = -1;
		public static final int MSG_TOMBSTONE = 1;
		public static final int MSG_ANR_TRACES = 2;
		public static final int MSG_LOGCAT = 3;

		public CollectorHandler(Looper looper) {
			super(looper);
		}

		protected void handleTombstone(Message msg) {
			// Masking each half with 0xffffffffL stops a negative arg2 from sign-extending into
			// the high bits when the parts are rejoined.
			long ts = ((long) msg.arg1 &0xffffffffL) << 32;
			ts |= ((long) msg.arg2 &0xffffffffL);

			long diff = Long.MAX_VALUE;
			File target = null;

			// Scans tombstone_99 down to tombstone_00 and keeps the readable file modified closest
			// to ts. With the strict < a tie keeps the higher index.
			for (int i = 99; i >= 0; --i) {
				String tombstonePath = String.format("/data/tombstones/tombstone_%02d", i);

				File candidate = new File(tombstonePath);
				if (candidate.exists() && candidate.canRead()) {
					long d = Math.abs(candidate.lastModified() - ts);

					if (d < diff) {
						diff = d;
						target = candidate;
					}
				}
			}

			// Copies only when the best match lies within 60,000 ms (one minute) of ts. A copy
			// failure is only logged.
			if (diff < 60000 && target != null) {
				try {
					FileUtils.copyFile(target, new File((String) msg.obj));
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
			}
		}

		protected void handleANR(Message msg) {
			File outputFile = new File((String) msg.obj);
			// A non-empty file means the tombstone step already succeeded.
			if (outputFile.exists() && outputFile.length() > 0) {
				return;
			}

			long ts = ((long) msg.arg1 &0xffffffffL) << 32;
			ts |= ((long) msg.arg2 &0xffffffffL);

			File anr = new File("/data/anr/traces.txt");
			// 5 * 3000 is a 15,000 ms window around ts. Copy exceptions are ignored.
			if (!anr.exists() || !anr.canRead() ||
					Math.abs(anr.lastModified() - ts) <= (5 * 3000)) {

				try {
					FileUtils.copyFile(anr, outputFile);
				} catch (Exception e) {
				}
			}
		}

		protected void handleLogcat(Message msg) {
			File outputFile;

			outputFile = new File((String) msg.obj);
			if (outputFile.exists() && outputFile.length() > 0) {
				return;
			}

			// "-v time" prefixes each line with a timestamp, and "-d" dumps the buffer and exits
			// instead of following it.
			final String[] args = {
				"logcat",
				"-v",
				"time",
				"-d",
			};

			OutputStream os = null;
			BufferedWriter bw = null;
			Process p = null;
			InputStream is = null;
			BufferedReader br = null;
			try {
				String line;
				int i;

				os = new FileOutputStream(outputFile);
				bw = new BufferedWriter(new OutputStreamWriter(os));

				p = Runtime.getRuntime().exec(args);
				is = p.getInputStream();
				br = new BufferedReader(new InputStreamReader(is));

				i = 0;
				// Output is capped at 10,000 lines. When the cap is hit the process is destroyed,
				// so waitFor does not wait on logcat output still pending.
				while (i < 10000) {
					line = br.readLine();
					if (line == null) {
						break;
					}
					bw.write(line);
					bw.write('\n');
					++i;
				}
				if (i >= 10000) {
					p.destroy();
				}

				try {
					// Waits for the child to exit so it is reaped before the streams close.
					p.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Wrappers close before their underlying streams, and closing bw flushes any
				// buffered lines into the file.
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		protected void handleSuicide() {
			Context ctx = getApplicationContext();
			File d = ctx.getFilesDir();
			// createNewFile leaves an existing marker untouched. Failure is ignored so stopSelf
			// still runs.
			File mark = new File(d, ".crashed");
			try {
				mark.createNewFile();
			} catch (IOException e) {
			}

			// Triggers onDestroy, which quits this looper and kills the process.
			stopSelf();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TOMBSTONE:
				handleTombstone(msg);
				break;

			case MSG_ANR_TRACES:
				handleANR(msg);
				break;

			case MSG_LOGCAT:
				handleLogcat(msg);
				break;

			case MSG_SUICIDE:
				handleSuicide();
				break;
			}
			// Unknown what values fall through to the base handler only.
			super.handleMessage(msg);
		}

	}

	/**
	 * Thread that owns the collector's looper. Only the no-arg constructor is used here, and it
	 * keeps HandlerThread's default priority.
	 */
	private class CollectorThread extends HandlerThread {
		private static final String TID = "NativeCrashCollector";

		public CollectorThread() {
			super(TID);
		}

		public CollectorThread(String name, int priority) {
			super(name, priority);
		}

		public CollectorThread(String name) {
			super(name, android.os.Process.THREAD_PRIORITY_BACKGROUND);
		}

	}

	/**
	 * Set in onCreate and cleared in onDestroy. handleIntent checks mHandler before queuing.
	 */
	private Looper mLooper;
	private Handler mHandler;
}

/*
 * Runs a step-by-step network diagnostic for one video id and prints each result into a scrollable
 * log. The start button reads the id, then an AsyncTask checks connectivity, looks up the device's
 * public IP, fetches the video's page list, resolves the first page to a playable segment,
 * resolves the segment host's IP, and, on unmetered networks, measures download speed and three
 * ranged requests. Background steps report through publishProgress so all text is appended on the
 * UI thread; the end hooks re-enable the input and, after a normal finish, show the copy button
 * for the whole log.
 */
package tv.danmaku.bili.activities;

import android.text.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.api.BiliVideoPageDataList;
import tv.danmaku.bili.api.BiliVideoPageDataListResolver;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api.mediaresource.MediaResourcesResolver;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.app.AppConfig;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;

/**
 * CDN测试
 */
public class CDNTestActivity extends AppActionBarActivity {
    
    private EditText mEditText;
    private TextView mLogText;
    private View     mProgress;
    private Button   mBtnTest;
	/**
	 * Hidden at each start and shown only by onPostExecute, so copying is offered once a run ends
	 * normally.
	 */
	private Button   mBtnCopy;
    
    /**
     * The most recently started run, kept so onStop can cancel it.
     */
    private TestTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bili_app_cdn_test);
		
		// 0 doubles as "no id passed", so the field is prefilled only for a nonzero avid, with the
		// cursor placed at the end of the text.
		final int avid = getIntent().getIntExtra("avid", 0);
		
		mEditText = (EditText) findViewById(R.id.edit);
		if(avid != 0){
		    mEditText.setText(String.valueOf(avid));
		    mEditText.setSelection(mEditText.getText().length());
		}
		
		mBtnTest = (Button) findViewById(android.R.id.button1);
		mBtnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the task finishes, or until startTest rejects the input.
                v.setEnabled(false);
                startTest();
            }
		});
		
		mBtnCopy = (Button) findViewById(android.R.id.button2);
		mBtnCopy.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		        clip.setText(mLogText.getText());
		        ToastHelper.showToastShort(getApplicationContext(), "已复制");
		    }
		});
		
		mProgress = findViewById(R.id.progress);
		mLogText = (TextView) findViewById(R.id.log);
		// Lets the log scroll inside its own TextView as lines pile up.
		mLogText.setMovementMethod(ScrollingMovementMethod.getInstance());
		
	}
	
	protected void startTest(){
	    final String editStr = mEditText.getText().toString().trim();
	    // Each run starts with an empty log, so copying afterwards captures only this run.
	    mLogText.setText("");
		mBtnCopy.setVisibility(View.GONE);
	    if(TextUtils.isEmpty(editStr) ){
	        ToastHelper.showToastShort(getApplicationContext(), "avid呢！");
	        // no task will run, so the button must be usable again
	        mBtnTest.setEnabled(true);
	        return;
	    }
	    // Past the empty check, the trimmed text must parse as a decimal int, or no task runs.
	    int id;
	    try {
	        id = Integer.parseInt(editStr);
	    } catch (NumberFormatException e) {
	        ToastHelper.showToastShort(getApplicationContext(), "avid呢！");
	        mBtnTest.setEnabled(true);
	        return;
	    }
        task = new TestTask();
        task.execute(id);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    if(task != null){
	        // Once cancelled, onPostExecute is not run, so the closing log line is skipped;
	        // onCancelled resets the UI.
	        task.cancel(true);
	    }
	}
	
    public static Intent createIntent(Context context, int avid) {
        final Intent intent = new Intent(context, CDNTestActivity.class);
        intent.putExtra("avid", avid);
        return intent;
    }
	
	
	/**
	 * The parameter is the avid, progress values are log fragments, and there is no result; every
	 * exit from doInBackground returns null and relies on the published text.
	 */
	class TestTask extends AsyncTask<Integer, String, Void>{

	    @Override
	    protected void onPreExecute() {
	        mProgress.setVisibility(View.VISIBLE);
	        mEditText.setEnabled(false);
	    }
	    
	    @Override
	    protected Void doInBackground(Integer... params) {
	    	// With no network the run stops here, but onPostExecute still runs and appends the
	    	// closing line.
	    	if(!ConnectivityManagerHelper.isConnectedOrConnecting(getApplicationContext())){
        		publishProgress("请先检查你连网了没有...\n");
	    		return null;
	    	}
	    	
	    	// step 1 : 获取本机 IP
	        getMyIp();
	    	
	        publishProgress("\n");
	        
	    	// step 2 : 解析视频
	        BiliVideoPageDataList dataList = resolvePageDataList(params[0]);
	        // A null list means the fetch or its checks failed and the reason was already logged.
	        if(dataList == null){
	        	return null;
	        }
	        
	        publishProgress("====视频解析测试====\n");
	        // Only the first page is tested, and its fields are copied into the parameters the
	        // media resolver expects.
	        BiliVideoPageData videoPageData = dataList.mPageList.get(0);
	        publishProgress("cid = " + videoPageData.mCid + "\n");
	        ResolveParams resolveParams = new ResolveParams(
                    videoPageData.mFrom, videoPageData.mCid, 
                    videoPageData.mVid_deprecated,
                    videoPageData.mRawVid,
                    videoPageData.mLink, 
                    videoPageData.mHasAlias, videoPageData.mAvid,
                    videoPageData.mPage, videoPageData.mTid);
			resolveParams.mPageTitle = videoPageData.mPageTitle;
	        
	        // step 3 : 解析到视频源
	        Segment segment = resolveFirstSegment(resolveParams);
	        if(segment == null){
	        	return null;
	        }

	        publishProgress("====视频连接测试====\n");
	    	
	        // step 4 : 获取对应的IP地址
	        resolveRemoteIp(segment);
	        
	        // step 5 : 测试连接和速度、测试 seek
			if (ConnectivityManagerHelper.isActiveNetworkMetered(getApplicationContext())) {
				publishProgress("请切换到WIFI下进行速度测试...\n");
			} else {
				HttpURLConnection urlConn = null;
				try {
					urlConn = excuteRequest(segment.mUrl);
					
					// Reading the response code is what opens the connection and sends the
					// request.
					int code = urlConn.getResponseCode();
					if(code != HttpURLConnection.HTTP_OK){
						publishProgress("视频连接失败：" + code + "\n");
						return null;
					}
					
					String contentType = urlConn.getContentType();
					if(contentType != null){
				    	publishProgress("视频类型：" + contentType + "\n");
					}
				    
					// Read once from the full response and reused to place the seek ranges below;
					// testSpeed closes this first connection.
					int contentLength = urlConn.getContentLength();
					testSpeed(urlConn, 3000);
					
					publishProgress("===模拟 Seek===\n");
					
					// 模拟seek
					for(int i=0;i<3;i++){
						publishProgress((i+1) + ". ");
						urlConn = excuteRequest(segment.mUrl);
						// Subtraction binds tighter than the shift, so the divisors are 8 and 4,
						// then 4 and 2, then 2 and 1: for an 8000-byte video the ranges are bytes
						// 1000-2000, 2000-4000 and 4000-8000, moving toward the end.
						int start = contentLength / (1 << 3-i);
						int end = contentLength / (1 << 2-i);
						// The Range header has to be set before getResponseCode, because request
						// properties cannot change once the connection is open.
						urlConn.addRequestProperty("Range", "bytes=" + start + "-" + end);
						long time = System.currentTimeMillis();
						int code2 = urlConn.getResponseCode();
						// A server honouring the range answers 206; any other code counts as a
						// failed seek and the next range is still tried.
						if(code2 != HttpURLConnection.HTTP_PARTIAL){
							publishProgress("Seek 失败：" + code2);
							urlConn.disconnect();
						} else{
							publishProgress("响应时间：" + (System.currentTimeMillis() - time) + "ms\n  ");
							
							testSpeed(urlConn, 1500);
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e){
					publishProgress("视频连接超时：" + e.toString());
				} catch (IOException e) {
					e.printStackTrace();
					publishProgress("视频连接出错：" + e.toString());
				} finally{
					// Closes whichever connection urlConn last held, such as the final seek
					// request.
					if(urlConn != null){
						urlConn.disconnect();
					}
				}
				
				publishProgress("\n");
			}
	        return null;
	    }
	    
	    /**
	     * Builds but does not open a connection; the 5 s connect and read timeouts mean a stalled
	     * read surfaces as a SocketTimeoutException.
	     */
	    private HttpURLConnection excuteRequest(String urlStr) throws IOException, MalformedURLException {
            URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setReadTimeout(5000);
			urlConn.setConnectTimeout(5000);
			urlConn.setRequestProperty("User-Agent", AppConfig.BILI_HTTP_UA_CHROME);
			return urlConn;
		}
	    
	    /**
	     * Reads in 8 KB chunks until last milliseconds have passed or the stream ends, then
	     * reports bytes per second divided by 1024, e.g. 3,072,000 bytes in 3000 ms gives 1000
	     * kB/s. The connection is always closed before returning, so callers open a new one for
	     * each test.
	     */
	    private void testSpeed(HttpURLConnection urlConn, long last) {
			byte[] buffer = new byte[8192];
	    	try {
				InputStream in = urlConn.getInputStream();
				long startRead = System.currentTimeMillis();
				long allReadLen = 0;
				while(true){
					int len = in.read(buffer);
					if(len > 0){
						allReadLen += len;
					}
					int duration =(int) (System.currentTimeMillis() - startRead);
					// stop when the time is up or the stream has ended
					if(duration >= last || len < 0){
						float speed = allReadLen * 1000f / 1024 / duration;
						publishProgress("连接速度：" + speed + " kB/s\n");
						break;
					}
				}
			} catch (IOException e) {
				publishProgress("读取失败：" + e.toString() + "\n");
			} finally{
				urlConn.disconnect();
			}
	    }

		/**
		 * Picks a resolver for the page, resolves it, and takes the first segment of the chosen
		 * play index; when that segment has no URL it asks the resolver to fill in segment 0. A
		 * null resource or a still missing URL becomes a ResolveException, which is logged and
		 * turned into a null return that ends the run.
		 */
		private Segment resolveFirstSegment(ResolveParams resolveParams) {
	    	try {
				Context c = getApplicationContext();
				MediaResource.Resolver mr = MediaResourcesResolver.obtainMediaResourceResolver(c, resolveParams);
				MediaResource mediaResource = mr.resolve(c, resolveParams);
				if(mediaResource == null){
					throw new ResolveException("resolve failed!");
				}
				// the index the resolver chose (every resolver sets it; the vod list may be absent
				// or start with a quality whose segments are not resolved)
				final PlayIndex pi = mediaResource.mPlayIndex;
				Segment segment = pi.getFirstSegment();
				if(segment.mUrl == null){
					segment = mr.resolveSegment(c, pi, 0);
				}
				if(segment.mUrl == null){
					throw new ResolveException();
				}
				publishProgress("解析成功\n");
				return segment;
			} catch (ResolveException e) {
				publishProgress("解析视频源失败了！\n" + e.toString());
				return null;
			}
	    }

		private void resolveRemoteIp(final Segment segment) {
			// The host is taken from the segment URL, and the DNS lookup shows which node that
			// name maps to from this device.
			Uri uri = Uri.parse(segment.mUrl);
			String remoteHost = uri.getHost();
			publishProgress("节点：" + remoteHost + "\nIP：");
			InetAddress address;
			try {
				address = InetAddress.getByName(remoteHost);
				publishProgress(address.getHostAddress());
			} catch (UnknownHostException e) {
				e.printStackTrace();
				publishProgress("域名解析失败!");
			}
			
			publishProgress("\n");
		}
	    
	    private BiliVideoPageDataList resolvePageDataList(int avid) {
	    	BiliVideoPageDataList dataList = null;
	    	 try {
	             dataList = BiliVideoPageDataListResolver.getVideoPageListByAvid(getApplicationContext(), avid, null);
	            
	             Assure.checkNotNull(dataList);
	             Assure.checkNotEmptyCollection(dataList.mPageList);
	         } catch (BiliApiException e) {
	             // Only the -403 code gets a message; on other API errors nothing is logged and
	             // the method returns whatever dataList holds, which is null when the fetch itself
	             // threw.
	             if (e.mCode == -403) {
	            	 publishProgress(getString(R.string.video_denied));
	             }
	         } catch (Exception e){
	             publishProgress("解析分P 列表失败了！\n");
	             dataList = null;
	         }
				return dataList;
			}

		private void getMyIp() {
	    	HttpGet httpGet = new HttpGet("http://interface.example/dns_test?callback=cb");
	    	httpGet.addHeader("User-Agent", "Mozilla/5.0 BiliDroid/3.3.0");
	    	
	    	try {
				String rs = HttpManager.executeForString(getApplicationContext(), httpGet);
				// The reply is wrapped in a callback call, so the JSON object is cut from the
				// first "{" through the last "}"; a reply with no "{" logs nothing, and other
				// malformed replies reach the catch.
				int start = rs.indexOf("{");
				int end = rs.lastIndexOf("}") + 1;
				if(start >= 0 && end >= start){
					JSONObject ipJson = new JSONObject(rs.substring(start, end));
					publishProgress("本机 IP：" + ipJson.optString("ip") + "  " + ipJson.optString("geo"));
				}
			} catch (Exception e) {
				publishProgress("获取本机 IP 失败了");
			}
	    }
	    
	    @Override
        protected void onProgressUpdate(String... values) {
	        // Only the first value is shown; each publishProgress here passes a single string.
	        mLogText.append(values[0]);
	    }
	    
	    @Override
	    protected void onCancelled() {
	        // Restores the controls after a cancel, leaving the copy button hidden and the partial
	        // log in place.
	        mBtnTest.setEnabled(true);
	        mProgress.setVisibility(View.GONE);
	        mEditText.setEnabled(true);
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	// Runs after every uncancelled run, including early stops, and renames the button for
	    	// repeating the test.
	    	mLogText.append("测试结束\n");
	        mBtnTest.setEnabled(true);
	        mBtnTest.setText("再来一次");
	        mProgress.setVisibility(View.GONE);
	        mEditText.setEnabled(true);
			mBtnCopy.setVisibility(View.VISIBLE);
	    }
	}
}

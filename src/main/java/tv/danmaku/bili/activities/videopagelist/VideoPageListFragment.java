/*
 * Shows one video's page list under a header, and lets the user play a page, manage per-page
 * downloads and buy BP for the video. Loading goes through a loader fragment: onCreate creates it,
 * onResume starts it on the event bus, and the @Subscribe handlers receive the page list and the
 * BP rank results. A bound download-service handler sends entry changes for this video's avid to
 * the adapter. An action mode serves as the download mode and changes what item clicks do. A
 * purchase runs from an order task to a pay activity started for result, then to a congratulation
 * dialog that is reattached by its tag after recreation.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.MPayActivity;
import tv.danmaku.bili.activities.MWebActivity;
import tv.danmaku.bili.activities.author.AuthorVideoListActivity;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerSelector;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.preferences.BiliPrefHelper;
import tv.danmaku.bili.activities.videodownload.VideoDownloadListActivity;
import tv.danmaku.bili.activities.videohistory.VideoHistoryDBStorage;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.api.BiliVideoPageDataList;
import tv.danmaku.bili.api.bp.BPRankListInfo;
import tv.danmaku.bili.api.bp.PayApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.broadcast.VideoPlayed;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.feed.vv.VVFeedSession;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.image2.ImageLoaderHelper;
import tv.danmaku.bili.services.videodownload.VideoDownloadClientHandler;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.umeng.UMengVar;
import tv.danmaku.bili.view.danmaku.DanmakuDocument;
import tv.danmaku.bili.widget.ListLoadingViewHolder;
import tv.danmaku.bili.widget.fragments.AppListFragment;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;
import tv.danmaku.contrib.android.support.v7.appcompat_plus.FragmentCompat;
import tv.danmaku.org.apache.commons.io.IOUtils;

/**
 * mVideoData comes from the arguments bundle, so instances must be built with newInstance or
 * obtainArgs; if getArguments returns null, onCreate throws a NullPointerException.
 */
public class VideoPageListFragment extends AppListFragment {

    /**
     * Request code that links the pay activity started by OrderTask to the REQ_PAY branch of
     * onActivityResult.
     */
    private static final int REQ_PAY = 1;
    private static final String BUNDLE_VIDEO_DATA = "video_data";
    /**
     * Tag under which the congratulation dialog is added, so onActivityCreated can find the
     * recreated dialog again.
     */
    private static final String TAG_DIALOG_FRAGMENT = "BPCongratulationDialogFragment";

    // Preload Danmaku
    private PreloadDanmakuTask mPreloadDanmakuTask;

    /**
     * Marker event that carries no data, so one shared instance is posted each time;
     * onStartDownloadMode is its subscriber here.
     */
    private static class EventStartDownloadMode {
        public static final EventStartDownloadMode sInstance = new EventStartDownloadMode();
    }

    /**
     * Created when the fragment is constructed and handed to the adapter in onActivityCreated.
     */
    private Handler mHandler = new Handler();
    /**
     * Application context captured in onAttach; the connectivity check in createOrder, the link
     * intents and the action mode spinner use it instead of the activity.
     */
    private Context mAppContext;
    private BiliVideoData mVideoData;
    /**
     * Null until the loader delivers a page list; attachPageList sets it.
     */
    private BiliVideoPageDataList mPageList;
    private VideoPageListHeaderViewHolder mHeaderViewHolder;
    private VideoPageListAdapter mAdapter;

    /**
     * Bound in onActivityCreated, then unbound and set to null in onDestroy; onServiceConnected
     * checks it for null before sending requests.
     */
    private DownloadHandler mDownloadHandler = new DownloadHandler();

    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is non-null exactly
     * while download mode is open; isDownloadingMode reads it.
     */
    private ActionMode mActionMode;

    /**
     * Handles the header's BP option buttons and its link buttons.
     */
    VideoPageListHeaderViewHolder.BPOptionsSelectedListener mBPSelectedListener = new VideoPageListHeaderViewHolder.BPOptionsSelectedListener() {
        @Override
        public void onBPSelected(int id) {
            FragmentActivity activity = getActivity();
            if (activity != null) {

                // With no stored token no order is created; a toast asks the user to log in and
                // the login activity opens instead.
                BLAToken token = BLAClient.defaultClient(activity).loadToken();
                if (token == null) {
                    ToastHelper.showToastShort(activity, R.string.login_pls);
                    activity.startActivity(LoginActivity.createIntent(activity));
                    return;
                }

                // Maps the option id to an amount: bp_options_2 gives 10, bp_options_3 gives 50,
                // bp_options_4 gives 450, and any other id gives 5. bp_options_5 opens the custom
                // amount dialog and returns without ordering.
                int requestBpNum;
                if (id == R.id.bp_options_2) {
                    requestBpNum = 10;
                } else if (id == R.id.bp_options_3) {
                    requestBpNum = 50;
                } else if (id == R.id.bp_options_4) {
                    requestBpNum = 450;
                } else if (id == R.id.bp_options_5) {
                    showDialog(activity);
                    return;
                } else {
                    requestBpNum = 5;
                }

                createOrder(activity, requestBpNum);
            }
        }

        // Checks connectivity on the application context, logs the click with the amount, then
        // runs OrderTask; its result opens the pay screen.
        private void createOrder(final FragmentActivity activity, final int bpNum) {
            //check network
            if (!ConnectivityManagerHelper.isConnectedOrConnecting(mAppContext)) {
                ToastHelper.showToastShort(activity, R.string.no_network);
                return;
            }

            UMeng.feedEvent_BGMContract_clicked(getActivity(), bpNum);
            OrderTask task = new OrderTask(bpNum);
            task.execute();
        }

        // Custom amount dialog that accepts digits only, at most six of them, so the parsed value
        // stays between 0 and 999999 and fits an int.
        private void showDialog(final FragmentActivity activity) {

            final EditText view = new EditText(activity);
            view.setInputType(InputType.TYPE_CLASS_NUMBER);
            view.setHint(R.string.bp_custom_number);

            InputFilter[] filters = new InputFilter[] {
                    DigitsKeyListener.getInstance(),
                    new InputFilter.LengthFilter(6)
            };
            

            view.setFilters(filters);
            // The positive button gets a null listener here and is rewired in onShow, so a click
            // no longer closes the dialog by default; the new listener dismisses it after starting
            // the order.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.bp_custom_number_title)
                    .setView(view).setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null).create();

        	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(final DialogInterface dialog) {
					// The dialog's buttons can be fetched only once it is shown, which is why this
					// setup runs in onShow. The button starts disabled until some text is entered.
					final Button button =  ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					button.setEnabled(false);
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The button is enabled only for non-blank text and the filters admit
							// only digits, so parseInt receives one to six digits here.
							String string = view.getText().toString().trim();
							int bpNum = Integer.parseInt(string);
							createOrder(activity, bpNum);
							dialog.dismiss();
						}
					});
					
					view.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
							// When an edit starts at position 0 and the text begins with '0', the
							// leading zero is deleted. SpannableStringBuilder.valueOf returns the
							// same object when it is given a SpannableStringBuilder, so in that
							// case the delete changes the field's own text.
							if(start == 0 && s.length() >=1 && s.charAt(0) == '0'){
								SpannableStringBuilder.valueOf(s).delete(0, 1);
							}
						}
				        
				        @Override
				        public void beforeTextChanged(CharSequence s, int start, int count,
				                int after) {}
				        @Override
				        public void afterTextChanged(Editable s) {
				            // Enables the positive button only for non-blank input. For example,
				            // typing "12" enables it and clearing the field disables it again.
				            String string = s.toString().trim();
				            if(!TextUtils.isEmpty(string))
				            	button.setEnabled(true);
				            else
				            	button.setEnabled(false);
				        }
				    });
				}
			});

            dialog.show();
        }

        @Override
        public void onClickLink(int id) {
            int link_id;
            if(id == R.id.faq)
            	link_id = R.string.bp_faq_link;
            else if(id == R.id.license)
            	link_id = R.string.bp_license_link;
            else
            	link_id = R.string.bp_user_instructions_link;
            
            Intent intent = MWebActivity.createIntent(mAppContext,
                    getString(link_id));
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        final Bundle args = getArguments();
        mVideoData = args.getParcelable(BUNDLE_VIDEO_DATA);

        final FragmentManager fm = getFragmentManager();
        VideoPageListLoaderFragment.initFragment(fm, mVideoData);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAppContext = activity.getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        final EventBusClient eventBusClient = getEventBusClient();
        VideoPageListLoaderFragment.initLoader(eventBusClient);
    }

    @Override
    protected void onBuildListView(AbsListViewBuilder builder) {
        super.onBuildListView(builder);

        mHeaderViewHolder = VideoPageListHeaderViewHolder.inflateViewHolder(builder.getLayoutInflater());

        int newYear_avid = UMengVar.getVar_New_Year_Avid(mAppContext);
        if (mVideoData.mAvid == newYear_avid) {
            mHeaderViewHolder.viewNewYearLayout();
        }
        builder.setHeaderView(mHeaderViewHolder.mView);
        builder.showListDivider(true);
        builder.useFooterLoadingView();

        mHeaderViewHolder.setBPOptionsSelectedListener(mBPSelectedListener);
    }

    /**
     * The current congratulation dialog, set after a successful payment or found by its tag after
     * recreation.
     */
    BPCongratulationDialogFragment mBPDialog;
    /**
     * Resets the activity's share mode when the congratulation dialog closes. The activity is cast
     * to VideoPageListActivity, so the fragment must be hosted there.
     */
    DialogInterface.OnDismissListener mDialogDismiss = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {

            VideoPageListActivity videoPageListActivity = (VideoPageListActivity) VideoPageListFragment.this
                    .getActivity();
            if (videoPageListActivity != null)
                videoPageListActivity.resetShareMode();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQ_PAY:
                mHeaderViewHolder.showBPInfoLayout();

                if (resultCode == Activity.RESULT_OK) {
                    mHeaderViewHolder.setBPMine();

                    final int bpNum = data.getIntExtra("bpNum", 0);
                    final VideoPageListActivity pageActivity = (VideoPageListActivity) getActivity();
                    mBPDialog = BPCongratulationDialogFragment.newInstance(bpNum,
                            pageActivity.getFormattedNum(mVideoData.mPlayed));

                    mBPDialog.setOnDismissListener(mDialogDismiss);
                    mBPDialog.setCancelable(false);

                    mBPDialog.setOnButtonClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // button2 opens the share dialog with content for this amount. Any
                            // other button just closes the dialog, allowing state loss so the
                            // close also works after state has been saved.
                            if (v.getId() == android.R.id.button2) {

                                final VideoPageListActivity pageActivity = (VideoPageListActivity) getActivity();
                                pageActivity.setShareContentForBP(bpNum);
                                pageActivity.showShareDialog();
                                UMeng.feedEvent_BGMContract_shareAfterSuccess(pageActivity);
                            }
                            else
                                mBPDialog.dismissAllowingStateLoss();
                        }
                    });
                    mBPDialog.show(getFragmentManager(), TAG_DIALOG_FRAGMENT);

                    UMeng.feedEvent_BGMContract_success(pageActivity, bpNum);
                }

                break;

            default:
                break;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mHeaderViewHolder.setVideoData(mVideoData);
        final Context appContext = getActivity().getApplicationContext();
        mAdapter = new VideoPageListAdapter(appContext, mHandler);
        setListAdapter(mAdapter);
        mHeaderViewHolder.displayImage(mVideoData.mPic);

        // The service is started before binding; onServiceConnected then requests the tasks for
        // this avid.
        VideoDownloadClientHandler.startService(getActivity());
        mDownloadHandler.bindService(getActivity());

        if (savedInstanceState != null) {

            BPCongratulationDialogFragment dialog = (BPCongratulationDialogFragment) getFragmentManager()
                    .findFragmentByTag(TAG_DIALOG_FRAGMENT);
            if (dialog != null) {
                mHeaderViewHolder.setBPMine();
                mBPDialog = dialog;
                mBPDialog.setOnDismissListener(mDialogDismiss);
                mBPDialog.setOnButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v.getId() == android.R.id.button2) {

                            final VideoPageListActivity pageActivity = (VideoPageListActivity) getActivity();
                            // The amount is read from the dialog's arguments because the bpNum
                            // local from onActivityResult no longer exists after recreation.
                            int bpNum = mBPDialog.getArguments().getInt("bpNum");
                            pageActivity.setShareContentForBP(bpNum);
                            pageActivity.showShareDialog();

                            UMeng.feedEvent_BGMContract_shareAfterSuccess(pageActivity);
                        }
                        else
                            mBPDialog.dismissAllowingStateLoss();
                    }
                });
            }
        }

    }

    @Override
    protected boolean isHeaderFocusable() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDownloadHandler != null) {
            mDownloadHandler.unbindService(getActivity());
            mDownloadHandler = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoaderHelper.onFragmentPause();
    }

    /**
     * Creates a BP order for requestBpNum in the background. When an order number comes back, it
     * opens the pay activity for result with REQ_PAY.
     */
    private class OrderTask extends AsyncTask<Void, Void, String> {
        ProgressDialog dialog;
        int requestBpNum;

        public OrderTask(int bpNum) {
            requestBpNum = bpNum;
        }

        @Override
        protected void onPreExecute() {
            FragmentActivity activity = getActivity();
            // A non-cancelable progress dialog blocks input until the order call returns.
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String orderNo = null;
            // Any failure leaves orderNo null, and onPostExecute reports that as a failed order.
            try {
                orderNo = PayApi.createOrder(mAppContext, mVideoData.mAvid, requestBpNum);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return orderNo;
        }

        @Override
        protected void onPostExecute(String result) {
            FragmentActivity activity = getActivity();
            // If the fragment is detached when the task ends, nothing is shown and the pay screen
            // does not open.
            if (activity != null) {
                dialog.dismiss();
                if (result == null) {
                    ToastHelper.showToastShort(activity, R.string.create_order_failed_msg);
                } else {
                    DebugLog.i(getTag(), "order no=" + result + ", bp=" + requestBpNum);
                    Intent intent = MPayActivity.createIntent(activity, result);
                    // bpNum travels to the pay activity together with the order number.
                    intent.putExtra("bpNum", requestBpNum);
                    startActivityForResult(intent, REQ_PAY);
                }
            }
        }

    }

    /**
     * Item callbacks from the page rows. In download mode a play tap starts a download and a long
     * press does nothing.
     */
    private VideoPageListItem.OnItemClickListener mVideoPageListItemClickListener =
            new VideoPageListItem.OnItemClickListener() {
                @Override
                public void onPlay(View v, VideoPageListItem item) {
                    if (isDownloadingMode()) {
                        onStartDownload(v, item);
                        return;
                    }

                    // Marks the page as played before launching, so the row redraws as played
                    // after notifyDataSetChanged.
                    item.mData.mAlreadyPlayed = true;
                    intentToPlay(item.mData, mPageList);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onLongClick(View v, VideoPageListItem item) {
                    if (isDownloadingMode()) {
                        return;
                    }

                    // A long press outside download mode opens the download action mode, and
                    // onCreateActionMode then sets mActionMode.
                    FragmentCompat.startSupportActionMode(VideoPageListFragment.this, mActionModeCallback);
                }

                @Override
                public void onStartDownload(View v, VideoPageListItem item) {

                    // Records a play-download feed event, then the item starts its own download
                    // through the bound handler.
                    VVFeedSession.feedPlayDown(getActivity());
                    item.startDownload(mDownloadHandler);
                }

                @Override
                public void onRemoveDownload(View v, final VideoPageListItem item) {

                    // Removal asks for confirmation first; only the positive button removes the
                    // download.
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
                    dlgBuilder.setTitle(R.string.Download_remove);
                    dlgBuilder.setMessage(R.string.DownloadMsg_confirm_remove);
                    dlgBuilder.setNegativeButton(R.string.no, null);
                    dlgBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            item.removeDownload(mDownloadHandler);
                        }
                    });
                    dlgBuilder.show();
                }
            };

    /**
     * Service client tied to this fragment's video. Its calls use mVideoData, or its avid, as the
     * target, and incoming entries for any other avid are dropped.
     */
    public class DownloadHandler extends VideoDownloadClientHandler {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            super.onServiceConnected(name, service);

            if (mDownloadHandler != null) {
                mDownloadHandler.callLoadTasks(mVideoData.mAvid);
                mDownloadHandler.callListDownloadingByAvid(mVideoData.mAvid);
            }
        }

        /**
         * Builds an entry from the video, the page and the preferred quality stored in
         * preferences, which the action mode spinner updates.
         */
        public final void callStartDownloading(BiliVideoPageData page) {
            BiliPrefHelper biliPrefHelper = BiliPrefHelper.getDefaultHelper(getActivity());

            VideoDownloadEntry downloadEntry = new VideoDownloadEntry(mVideoData, null, page);
            // Prefered Video Quality
            downloadEntry.mPreferedVideoQuality = biliPrefHelper.getPref_Download_MediaSource();

            super.callStartDownloading(getActivity(), downloadEntry);
        }

        public final void callStopDownloading(int page) {
            super.callStopDownloading(mVideoData.mAvid, page);
        }

        public void callRemoveDownloading(int page) {
            super.callRemoveDownloading(mVideoData.mAvid, page);
        }

        @Override
        protected final void onMsgNotifyEntryChanged(VideoDownloadEntry entry) {
            if (entry.mAvid == mVideoData.mAvid) {
                mAdapter.notifyDownloadEntryChanged(entry);
            }
        }

        @Override
        protected final void onMsgReplyListDownloading(ArrayList<VideoDownloadEntry> list) {
            if (list != null) {
                for (VideoDownloadEntry entry : list) {
                    onMsgNotifyEntryChanged(entry);
                }
            }
        }
    }

    @Override
    public void onAbsListItemClick(AbsListView l, View v, int position, long id) {
        VideoPageListItem item = (VideoPageListItem) getListView().getItemAtPosition(position);
        if (item == null || item.mData == null)
            return;

        if (isDownloadingMode() == true) {
            item.toggleDownloadRemoveButtonClick();
        } else {
            item.mData.mAlreadyPlayed = true;
            intentToPlay(item.mData, mPageList);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onAbsListItemLongClick(AbsListView l, View v, int position, long id) {
        VideoPageListItem item = (VideoPageListItem) getListView().getItemAtPosition(position);
        if (item != null && item.mData != null && mVideoPageListItemClickListener != null) {
            mVideoPageListItemClickListener.onLongClick(v, item);
            return true;
        }
        return false;
    }

    /**
     * Posts the shared start-download-mode event; a subscribed fragment opens the action mode in
     * onStartDownloadMode.
     */
    public static void notifyStartDownloadMode(EventBusClient eventBusClient) {
        eventBusClient.post(EventStartDownloadMode.sInstance);
    }

    @Subscribe
    public void onStartDownloadMode(EventStartDownloadMode eventStartDownloadMode) {
        // Skipped when the fragment is detached, since the action mode needs the host activity.
        if (getActivity() != null) {
            FragmentCompat.startSupportActionMode(this, mActionModeCallback);
        }
    }

    public final boolean isDownloadingMode() {
        return mActionMode != null;
    }

    @Subscribe
    public void onVideoPageListLoadFinished(VideoPageListLoaderContext loaderContext) {
        if (loaderContext == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (loaderContext.isSucceeded() && loaderContext.mData != null) {
            //attach page list, if loaded successfully.
            Assure.checkNotNull(loaderContext);
            Assure.checkNotNull(loaderContext.mData);
            attachPageList(loaderContext.mData);
            preloadDanmakuAsync(loaderContext.mData);
        } else {
            ListLoadingViewHolder loadingViewHolder = getLoadingViewHolder();
            if (loaderContext.mException != null && loaderContext.mException instanceof BiliApiException) {
                BiliApiException apiException = (BiliApiException) loaderContext.mException;
                switch (apiException.mCode) {
                    case -403:
                        loadingViewHolder.setFailed(R.string.video_denied);
                        break;

                    default:
                        loadingViewHolder.setFailed(R.string.video_denied);
                        String errMessage = apiException.getMessage();
                        if (errMessage == null) errMessage = "";
                        UMeng.feedEvent_UnknownBiliApiErrorCode(activity, apiException.mCode, errMessage);
                        break;
                }
            } else {
                loadingViewHolder.setFailed_withReason();
            }
            View loadingView = loadingViewHolder.getView();
            // The failure view becomes a retry button, and clicking it restarts the loader through
            // mOnLoadingViewClickListener.
            loadingView.setClickable(true);
            loadingView.setOnClickListener(mOnLoadingViewClickListener);
        }
    }

    /**
     * Cancels any earlier preload first so only one preload task is kept, then starts a new one
     * only when the network is not metered.
     */
    private void preloadDanmakuAsync(BiliVideoPageDataList pageList) {
        if (mPreloadDanmakuTask != null) {
            mPreloadDanmakuTask.cancel(true);
            mPreloadDanmakuTask = null;
        }

        FragmentActivity activity = getActivity();
        if (!ConnectivityManagerHelper.isActiveNetworkMetered(activity)) {
            mPreloadDanmakuTask = new PreloadDanmakuTask();
            mPreloadDanmakuTask.execute(pageList.mPageList);
        }
    }

    /**
     * Stores the list, merges it into mVideoData, fills the adapter and the header, wires the play
     * and author buttons, and removes the footer loading view.
     */
    private void attachPageList(BiliVideoPageDataList pageList) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        //set page list.
        mPageList = pageList;
        mVideoData.mergeDataFrom(mPageList);
        mAdapter.setPageList(mVideoPageListItemClickListener, mPageList);
        mHeaderViewHolder.setPageList(mPageList);

        if (mPageList.mIsAllowBp) {
            //if BP contract is available.
            UMeng.feedEvent_BGMContract_show(getActivity());
        }

        //set play button listener.
        View.OnClickListener playClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The play button always starts from the adapter's first item, so the adapter must
                // hold at least one item when it is clicked.
                BiliVideoPageData playFrom = mAdapter.getItem(0).mData;
                playFrom.mAlreadyPlayed = true;
                intentToPlay(playFrom, mPageList);
                mAdapter.notifyDataSetChanged();
            }
        };
        // The new-year layout uses its own play button and header image and gets no author click.
        // The normal layout wires the author link and shows the video's picture.
        if (mHeaderViewHolder.isNewYearAv()) {
            mHeaderViewHolder.mNewYearPlayBtn.setOnClickListener(playClick);

            //显示新年头图.
            String newYeadPic = UMengVar.getVar_NewYearPic(activity);
            mHeaderViewHolder.displayImage(newYeadPic);

        } else {
            mHeaderViewHolder.mPlayButton.setOnClickListener(playClick);

            mHeaderViewHolder.mAuthor.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    Intent intent = AuthorVideoListActivity.createIntent(activity,
                            mVideoData.mMid, mVideoData.mAuthor);
                    activity.startActivity(intent);
                }
            });

            //显示视频头图.
            mHeaderViewHolder.displayImage(mVideoData.mPic);
        }

        removeFooterView();
    }

    /**
     * Retry handler: restarts the loader and makes the loading view unclickable, so repeated taps
     * do not restart it again before a new result arrives.
     */
    private View.OnClickListener mOnLoadingViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final EventBusClient eventBusClient = getEventBusClient();
            VideoPageListLoaderFragment.restartLoader(eventBusClient);
            getLoadingViewHolder().getView().setClickable(false);
        }
    };

    /**
     * The lifetime of this action mode defines download mode, and its spinner edits the stored
     * download quality.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater mi = mode.getMenuInflater();
            mi.inflate(R.menu.video_page_list_download_action_mode_menu, menu);
            final Spinner spinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.menu_download_media_quality));
            spinner.setAdapter(new ArrayAdapter<String>(mAppContext, R.layout.bili_app_spinner_dropdown_item,
                    mAppContext.getResources().getStringArray(R.array.DownloadMediaQualities)));
            final BiliPrefHelper prefHelper = BiliPrefHelper.getDefaultHelper(mAppContext);
            // The stored quality sets the initial spinner position through indexOf; for example,
            // 300 selects index 1.
            int quality = prefHelper.getPref_Download_MediaSource();
            int index = indexOf(quality);
            spinner.setSelection(index);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Each selection writes qualityOf(position) back to preferences; for example,
                    // position 2 stores 200.
                    prefHelper.setInteger(mAppContext.getString(R.string.pref_download_mediaSource_key), qualityOf(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // The adapter switches rows to download controls, and setting mActionMode here makes
            // isDownloadingMode return true.
            mAdapter.setDownloadActionMode(true);
            mActionMode = mode;
            return true;
        }

        // Maps a quality to a spinner index: 400 gives 0, 300 gives 1, 200 gives 2, 100 gives 3,
        // and any value below 100 gives 2.
        private int indexOf(int quality) {
            if (quality < 100) {
                return 2;
            }

            return (400 - quality) / 100;
        }

        // Inverse of indexOf for qualities in steps of 100: index 0 gives 400 and index 3 gives
        // 100.
        private int qualityOf(int index) {
            return 400 - index * 100;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int itemId = item.getItemId();
            if (itemId == R.id.menu_download_manager) {
                final Activity activity = getActivity();
                if (activity == null) return false;
                final Intent intent = VideoDownloadListActivity.createIntent(activity);
                activity.startActivity(intent);
            } else if (itemId == R.id.menu_download_download_all) {
                mAdapter.downloadAll(mDownloadHandler);
            } else if (itemId == R.id.menu_download_remove_all) {
                mAdapter.removeAll(mDownloadHandler);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.setDownloadActionMode(false);
            mAdapter.notifyDataSetChanged();
            mActionMode = null;
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        if (handled == false) {
            final int itemId = item.getItemId();
            if (itemId == R.id.menu_download) {
                FragmentCompat.startSupportActionMode(this, mActionModeCallback);
                handled = true;
            }
        }
        return handled;
    }

    @Subscribe
    public void onRankListLoaded(BPRankListLoaderContext loaderContext) {
        if (loaderContext == null)  return ;

        FragmentActivity activity = getActivity();
        if (activity == null) return ;

        if (loaderContext.isSucceeded())  {
            BPRankListInfo bpInfo = loaderContext.mData;

            mHeaderViewHolder.setBPInfoNum(String.valueOf(bpInfo.mUsers));

            if(bpInfo.mMyRank != null) {
                mHeaderViewHolder.setBPMine();
            }
        }
    }

    /**
     * Builds player params from preferences. The first resolve params describe the chosen page,
     * and when a page list is given, an array holds one resolve params per page in list order. The
     * result is then handed to the player selector.
     */
    public static void intentToPlay(Activity activity, int avid, BiliVideoPageData video,
                                    boolean localOnly, BiliVideoPageDataList pageList) {
        PlayerParams playerParams = PlayerStrategy.createParamsFromPreferences(activity);

        //设置第一个待播放视频
        ResolveParams resolveParams = playerParams.obtainResolveParams();
        // Without a page list, only the chosen page is sent and mSpid keeps whatever value the
        // params already hold.
        if (pageList != null) {
            resolveParams.mSpid = pageList.mSpid;
        }
        resolveParams.mAvid = video.mAvid;
        resolveParams.mPage = video.mPage;
        resolveParams.mFrom = video.mFrom;
        resolveParams.mVid = video.mVid_deprecated;
        resolveParams.mRawVid = video.mRawVid;
        resolveParams.mCid = video.mCid;
        resolveParams.mLink = video.mLink;
        resolveParams.mWeb = video.mWeb;
        resolveParams.mHasAlias = video.mHasAlias;
        playerParams.mTitle = video.mPageTitle;
        playerParams.mLocalOnly = localOnly;

        // fill resolve params for every page of the list
        if (pageList != null) {
            ResolveParams[] paramsArray;

            // obtainResolveParamsArray(size) supplies the array, and each slot gets a new
            // ResolveParams copied from that page's fields; a three-page list fills slots 0 to 2.
            final int size = pageList.mPageList.size();
            paramsArray = playerParams.obtainResolveParamsArray(size);

            for (int i=0; i<size; ++i) {
                BiliVideoPageData pageData = pageList.mPageList.get(i);
                resolveParams = new ResolveParams();
                resolveParams.mSpid = pageList.mSpid;
                resolveParams.mTid = pageData.mTid;
                resolveParams.mAvid = pageData.mAvid;
                resolveParams.mPage = pageData.mPage;
                resolveParams.mFrom = pageData.mFrom;
                resolveParams.mVid = pageData.mVid_deprecated;
                resolveParams.mRawVid = pageData.mRawVid;
                resolveParams.mCid = pageData.mCid;
                resolveParams.mLink = pageData.mLink;
                resolveParams.mWeb = pageData.mWeb;
                resolveParams.mHasAlias = pageData.mHasAlias;
                resolveParams.mPageTitle = pageData.mPageTitle;
                paramsArray[i] = resolveParams;
            }
        }

        PlayerSelector.intentToPlayer(activity, playerParams);
    }

    /**
     * Instance entry point: stops danmaku preloading, records the history, broadcasts that the
     * video was played, then launches the player for this video.
     */
    public void intentToPlay(BiliVideoPageData video, BiliVideoPageDataList pageList) {
        Activity activity = getActivity();

        //kill preload danmaku task
        if (mPreloadDanmakuTask != null) {
            mPreloadDanmakuTask.cancel(true);
            mPreloadDanmakuTask = null;
        }

        // History uses the video data from the arguments merged with the loaded page list, and the
        // page history records which page number was played.
        BiliVideoData playedVideo = getArguments().getParcelable(BUNDLE_VIDEO_DATA);
        playedVideo.mergeDataFrom(mPageList);
        VideoHistoryDBStorage.asyncWriteHistory(activity, playedVideo);

        VideoPageHistoryDBStorage videoPageHistoryDB = new VideoPageHistoryDBStorage(activity);
        videoPageHistoryDB.asyncWriteHistory(playedVideo.mAvid, video.mPage);
        VideoPlayed.sendBroadcast(activity, playedVideo);
        
        intentToPlay(activity, mVideoData.mAvid, video, false, pageList);
    }

    /**
     * Pager factory: the tag is the avid as text, the title is the video details string, and each
     * new fragment is built from the stored video data, so the args parameter is ignored.
     */
    private static class MyAppPagerFragmentFactory implements AppPagerFragmentFactory {

        private BiliVideoData mVideoData;

        public MyAppPagerFragmentFactory(BiliVideoData videoData) {
            super();
            mVideoData = videoData;
        }

        @Override
        public String getTag(Context context) {
            return String.valueOf(mVideoData.mAvid);
        }

        @Override
        public String getPageTitle(Context context) {
            return context.getString(R.string.video_details);
        }

        @Override
        public Fragment newInstance(Context context, Bundle args) {
            return VideoPageListFragment.newInstance(mVideoData);
        }
    }

    public static AppPagerFragmentFactory getPagerFragmentFactory(BiliVideoData videoData) {
        return new MyAppPagerFragmentFactory(videoData);
    }

    /**
     * The only place in this class where the video data key is written; onCreate and intentToPlay
     * read it back.
     */
    public static Bundle obtainArgs(BiliVideoData videoData) {
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_VIDEO_DATA, videoData);
        return args;
    }


    public static VideoPageListFragment newInstance(BiliVideoData videoData) {
        VideoPageListFragment fragment = new VideoPageListFragment();
        Bundle args = obtainArgs(videoData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Preloads danmaku for the page list off the UI thread, then prunes the cache.
     */
    private class PreloadDanmakuTask extends AsyncTask<ArrayList<BiliVideoPageData>, Integer, Integer> {

        /**
         * Temporary name in the cache directory for the file being downloaded; it is renamed into
         * place only when the download completes.
         */
        static final String DOWNLOADING_TEMP_FILE = ".tmp.bdl";

        @Override
        protected Integer doInBackground(ArrayList<BiliVideoPageData>... params) {
            if (params.length > 0) {

                ArrayList<BiliVideoPageData> pageList = params[0];
                if (pageList != null)  {

                    int parsedCount = 0;
                    for (BiliVideoPageData page : pageList) {

                        if (isCancelled()) break;

                        // The counter caps the loop at one downloaded page. A page whose cache is
                        // still fresh does not count, so the loop moves on to the next page.
                        if (parsedCount >= 1) {
                            break;
                        }

                        Context applicationContext = getApplicationContext();
                        if (!ConnectivityManagerHelper.isConnectedOrConnecting(applicationContext))
                            break;

                        if (page != null && !TextUtils.isEmpty(page.mCid)) {

                            File toFile = DanmakuDocument.getCachedFileFromCid(applicationContext, page.mCid);

                            // For example, a file written 10 minutes ago is kept, while one
                            // written 31 minutes ago is fetched again.
                            if (!toFile.exists() || System.currentTimeMillis() - toFile.lastModified() >= 1800000L/* check lifetime */) {
                                String url = DanmakuDocument.getDanmakuUrlFromCid(page.mCid);
                                downloadCommentFile(Integer.parseInt(page.mCid), url, toFile);

                                ++parsedCount;
                            }
                        }

                    }
                }
            }

            //delete outdated danmaku files.
            File[] files = DanmakuDocument.getCacheDir(getApplicationContext()).listFiles();
            if (files != null && files.length > 0) {
                for ( File file : files ) {

                    // Deletion uses strictly greater than while the refresh check uses greater or
                    // equal, so a file exactly 30 minutes old is refreshed but not deleted.
                    if (System.currentTimeMillis() - file.lastModified() > 1800000L) {
                        file.delete();
                    }
                }
            }


            return 0;
        }

        /**
         * Streams the response into the temporary file and renames it to toFile only if the task
         * was not cancelled. The finally block closes both streams and removes any leftover
         * temporary file, so a cancelled or failed download leaves no partial file behind.
         */
        private void downloadCommentFile(Integer cid, String url, File toFile) {
            OutputStream out = null;
            InputStream in = null;
            File tmpFile = null;
            try {
                tmpFile = new File(toFile.getParentFile(), DOWNLOADING_TEMP_FILE);
                // A temporary file left over from an earlier run is removed before writing starts.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                out = new FileOutputStream(tmpFile);

                in = HttpManager.executeForContent(getActivity(), new HttpGet(url));

                // Progress is published with the cid and 1 once the response stream is open.
                byte[] buffer = new byte[8192];
                //publish updating progress.
                publishProgress(cid, 1);

                int byteRead = -1;
                while (true) {
                    byteRead = in.read(buffer);
                    // Cancellation is checked after each read of up to 8 KB, so cancel(true) stops
                    // the copy between reads.
                    if (byteRead == -1 || isCancelled()) {
                        break;
                    }

                    out.write(buffer, 0, byteRead);
                }

                if (!isCancelled() && tmpFile.exists()) {
                    //successfully downloaded the Danmaku resource, then rename the temp file.

                    boolean success = tmpFile.renameTo(toFile);
                    // If the rename fails, the old destination is deleted, so the next run finds
                    // no cached file and downloads it again.
                    if (!success) {
                        toFile.delete(); //delete existing(outdated/corrupted) destination file
                    }
                }

            } catch (Exception e) {
                // preloading is best effort; failures are ignored
            } finally {
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(in);
                // After a successful rename the temporary file no longer exists, so this removes
                // only partial or unrenamed downloads.
                if (tmpFile != null && tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
        }


    }
}

/*
 * Shows a dialog for writing new feedback on a video, or a reply to a clicked feedback entry, and
 * sends it in the background. Typed text is auto-saved to preferences three seconds after the last
 * edit through AutoSaveHandler; Send and the Cancel path reset or store that draft.
 * CommentSendTask calls the feedback API, then toasts a result and, on success, notifies the list
 * through the event bus. The dialog opens from the menu item, from a list click event, or on
 * resume when the argument asks for it.
 */
package tv.danmaku.bili.fragments.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliFeedback;
import tv.danmaku.bili.api.BiliFeedbackApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.app.MenuHelper;
import tv.danmaku.bili.widget.fragments.AppFragment;

@Deprecated
public class FeedbackEditFragment extends AppFragment {
	private static final String TAG = "FeedbackSendFragment";
	private static final boolean ENABLE_VERBOSE = false;
	
	private int mAvid;

	private static final String BUNDLE_AVID = "avid";
	private static final String BUNDLE_SHOWDIALOG = "show_dialog";
	
	private static final int MSG_AUTO_SAVE = 1;

	/**
	 * Read from the arguments and never reset, so every onResume shows the dialog while it is
	 * true.
	 */
	private boolean mShowDialogAfterResume;
	private AutoSaveHandler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final Bundle args = getArguments();
		Assure.checkNotNull(args);
		// Arguments and mHandler are set up here, which must happen before showCommentDialog runs
		// because its listeners use mHandler.
		mAvid = args.getInt(BUNDLE_AVID);
		mShowDialogAfterResume = args.getBoolean(BUNDLE_SHOWDIALOG);

        Activity activity = getActivity();
		// Created on the thread running onActivityCreated, so saves are posted back to that
		// thread's looper.
		mHandler = new AutoSaveHandler(activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mShowDialogAfterResume) {
			showCommentDialog();
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuHelper.setItemVisible(menu, R.id.menu_create_comment, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets the item first; the create-comment item is handled only when it
		// declines.
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case R.id.menu_create_comment:
					showCommentDialog();
					return true;
			}
			return false;
		}
		return true;
	}
	
	@Subscribe
	public void onFeedbackClicked(FeedbackListFragment.EventFeedbackClicked event) {
		showCommentDialog(event.targetFeedback);
	}
	
	private void showCommentDialog(BiliFeedback targetFeedback) {
		final Context context = getActivity();
		
		final View editView = LayoutInflater.from(context).inflate(
				R.layout.bili_app_comment_edit_view, null);
		final EditText input = (EditText) editView.findViewById(R.id.edit);
		
		// -1 is sent as the target id when the dialog was opened without a target feedback.
		long targetFbid = -1;
		if (targetFeedback != null) {
			input.setText(getString(R.string.reply_to, targetFeedback.mNick));
			targetFbid = targetFeedback.mFbid;
		} else {
            // Only new feedback restores the saved draft; a reply starts with the reply-to prefix
            // instead.
            FeedbackListFragment.PreferencesHelper helper = new FeedbackListFragment.PreferencesHelper(context);

            String draft = helper.getAutoSavedFeedback();
            input.setText(draft);
		}
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Moves the cursor to the end so the restored draft or reply prefix is
					// appended to, not overwritten.
					input.setSelection(input.getText().length());
				}
			}
		});
		
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// Debounce: any queued save is dropped and a new one posted for 3000 ms later.
				// Typing at 0, 1 and 2 seconds saves once, at 5 seconds, with the 2-second text.
				// The message is obtained before removeMessages but is not yet queued, so it
				// survives the removal.
				Message msg = mHandler.obtainMessage(MSG_AUTO_SAVE, text);
				mHandler.removeMessages(MSG_AUTO_SAVE);
				mHandler.sendMessageDelayed(msg, 3000);
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(input);
		final long finalTargetFbid = targetFbid;
		builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    String msg = input.getText().toString();
				// Empty text is not sent, but the input and saved draft are still cleared below.
				if ( ! TextUtils.isEmpty(msg)) {
					new CommentSendTask(FeedbackEditFragment.this, mAvid, finalTargetFbid, msg).execute();
				}
				input.setText("");
				// setText("") above fired the watcher and queued a save of ""; this removes it
				// before the draft is cleared directly.
				mHandler.removeMessages(MSG_AUTO_SAVE);

                FeedbackListFragment.PreferencesHelper helper = new FeedbackListFragment.PreferencesHelper(getActivity());
                helper.setAutoSavedFeedback("");
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				input.setText("");
				mHandler.removeMessages(MSG_AUTO_SAVE);

                FeedbackListFragment.PreferencesHelper helper = new FeedbackListFragment.PreferencesHelper(getActivity());
                helper.setAutoSavedFeedback("");
			}
		});
		// Cancel (the Cancel button or back) drops any pending save and stores the current text
		// right away, so nothing typed is lost.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				String text = input.getText().toString();
				mHandler.removeMessages(MSG_AUTO_SAVE);
                FeedbackListFragment.PreferencesHelper helper = new FeedbackListFragment.PreferencesHelper(getActivity());
                helper.setAutoSavedFeedback(text);
			}
		});
		
		final AlertDialog dialog = builder.create();
		// Setting the view on the dialog before show replaces the one given to the builder, so the
		// whole edit layout, which contains input, is shown.
		dialog.setView(editView);
		dialog.show();
		// Replacing the neutral button's listener after show means Clear only empties the input
		// and keeps the dialog open; the builder's Clear listener does not run, and the watcher
		// later auto-saves the empty text.
		Button clearButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		clearButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		        input.setText("");
		    }
		});
		// Clearing these flags lets the EditText take input-method focus, and the keyboard is
		// forced visible when the dialog opens.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void showCommentDialog() {
		showCommentDialog(null);
	}
	
	/**
	 * Static, and holding only the application context, so queued saves do not reference the
	 * fragment or activity.
	 */
	private static class AutoSaveHandler extends Handler {
		private Context mAppContext;

		public AutoSaveHandler(Context context) {
			mAppContext = context.getApplicationContext();
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_AUTO_SAVE:
				// Only String payloads are saved; the instanceof test also rejects null.
				if ((mAppContext != null) && (msg.obj != null) && (msg.obj instanceof String)) {
					String text = (String) msg.obj;
					
					FeedbackListFragment.PreferencesHelper helper = new FeedbackListFragment.PreferencesHelper(mAppContext);
					helper.setAutoSavedFeedback(text);
				}
				break;
			}
		}
	}
	
	private class CommentSendTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<FeedbackEditFragment> mWeakFragment;
		
		private Exception mLastException;
		private BiliApiException mLastBiliApiException;
		/**
		 * Stays false when the fragment or its activity was gone before the background work, which
		 * onPostExecute reports as an error.
		 */
		private boolean mAttempted;
		
		private final int mAvid;
		private long mFbid;
		private final String mMsg;
		
		public CommentSendTask(FeedbackEditFragment fragment, int avid, long fbid, String msg) {
	        mWeakFragment = new WeakReference<FeedbackEditFragment>(fragment);
			
			mAvid = avid;
			mFbid = fbid;
			mMsg = msg;
        }
		
		@Override
		protected Void doInBackground(Void... params) {
			final FeedbackEditFragment fragment = mWeakFragment.get();
			
			if (fragment != null) {
				final Context context = fragment.getActivity();
				if (context != null) {
					mAttempted = true;
					try {
						// Each caught exception is recorded; a BiliApiException is also kept
						// separately so its code can pick the message.
						BiliFeedbackApi.send(context, mAvid, mFbid, mMsg);
					} catch (IOException e) {
						DebugLog.printStackTrace(e);
						mLastException = e;
					} catch (HttpException e) {
						DebugLog.printStackTrace(e);
						mLastException = e;
					} catch (BiliApiException e) {
						DebugLog.printStackTrace(e);
						mLastException = e;
						mLastBiliApiException = e;
					} catch (JSONException e) {
						DebugLog.printStackTrace(e);
						mLastException = e;
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			final FeedbackEditFragment fragment = mWeakFragment.get();
			
			if (fragment != null) {
				final Context context = fragment.getActivity();
				if (context != null) {
					// Order of checks: an API error code first, then any other exception or a send
					// that never ran, otherwise success. Code -101 shows the NeedLogin string, and
					// any other code is formatted into BiliApi_Error_fmtd.
					if (mLastBiliApiException != null) {
						switch (mLastBiliApiException.mCode) {
						case -101:
							ToastHelper.showToast(context, R.string.BiliApi_Error_NeedLogin, Toast.LENGTH_SHORT);
							break;
						default:
							ToastHelper.showToast(context, context.getString(R.string.BiliApi_Error_fmtd, mLastBiliApiException.mCode), Toast.LENGTH_SHORT);
							break;
						}
					} else if (mLastException != null || !mAttempted) {
						ToastHelper.showToast(context, context.getString(R.string.BiliApi_Error), Toast.LENGTH_SHORT);
					} else {
						ToastHelper.showToast(context, context.getString(R.string.BiliApi_Feedback_Success), Toast.LENGTH_SHORT);
						// Only a send that finished without an exception tells the feedback list
						// to reload through the event bus.
						FeedbackListFragment.notifyFeedbackChanged(fragment.getEventBusClient());
					}
				}
			}
		}
	}

	/**
	 * Builds the arguments read in onActivityCreated; the fragment itself never writes them.
	 */
	public static Bundle obtainArgs(int avid, boolean showDialog) {
		final Bundle args = new Bundle();
		args.putInt(BUNDLE_AVID, avid);
		args.putBoolean(BUNDLE_SHOWDIALOG, showDialog);
		return args;
	}
	
	/**
	 * Creates a FeedbackEditFragment for the given video.
	 * 
	 * @return instance
	 */
	public static FeedbackEditFragment newInstance(int avid, boolean showDialog) {
		FeedbackEditFragment fragment = new FeedbackEditFragment();
		final Bundle args = obtainArgs(avid, showDialog);
		fragment.setArguments(args);
		return fragment;
	}
}

/*
 * Shows a login screen that first checks whether a session exists, then offers either
 * account/password login or logout, and on layouts with a QR image also a QR code of a login URL
 * from BLService. Background workers (AsyncCheckLogin, AsyncLogin, AsyncLogout) are given
 * mHandler, and the LoginMessages codes they send are turned by handleMessage into the on...
 * callbacks on the UI thread. For the QR path, showLogin starts and binds BLService and registers
 * mLoginReceiver for remote login results, and QRCodeGenerater renders the service's URL into a
 * bitmap and then unbinds. The progress dialog, the cancel flag, the handler and the service
 * binder are shared by these paths, and onDestroy releases them.
 */
package tv.danmaku.bili.activities.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import com.bilibili.tv.service.BLService;
import com.bilibili.tv.service.IBLService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.InputMethodManagerHelper;
import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.kvtdatabase.KVTDBDataList;
import tv.danmaku.bili.utils.DeviceInfoHelper;

/**
 * Acts as its own Handler.Callback, so messages from the login workers reach handleMessage on the
 * thread that created mHandler.
 */
public class LoginActivity extends AppActionBarActivity implements
        android.os.Handler.Callback {

    private static final String TAG = "LoginActivity";

    private ProgressDialog mProgressDialog;
    /**
     * Set only by the login dialog's cancel listener and cleared by every showProgress;
     * handleMessage drops results only when it is set and the activity is also finishing.
     */
    private boolean mIsCancelled;
    private AutoCompleteTextView mAccountEdit;
    private EditText mPasswordEdit;
    private ArrayAdapter<String> mAccountAutoCompleteAdapter;
    private View mLoginGroup;
    private View mLoginButton;
    private View mClearButton;
    private View mLogoutButton;
    private View mLogoutGroup;
    private AccountLoaderLauncher mAccountLoaderLauncher;
    /**
     * Id handed to AccountLoaderLauncher for the saved-account load started in onCreate.
     */
    private static final int ACCOUNT_LOADER_ID = 1;

    /**
     * Bound to this callback in onCreate and set to null in onDestroy; handleMessage treats null
     * as the signal to ignore late results.
     */
    private Handler mHandler;

    /**
     * Null when the chosen layout has no R.id.qrcode view; showLogin and QRCodeGenerater then skip
     * the QR code path.
     */
    @Nullable
    ImageView mQRImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the UI thread in onCreate, so workers that post to it have their results
        // handled on that thread.
        mHandler = new Handler(this);
        // TV devices get the QR code layout; findViewById returns null for ids a layout lacks,
        // which is why mQRImage may be null.
        if (DeviceInfoHelper.isTv(this)) {
            setContentView(R.layout.bili_app_login_qrcode);
        } else {
            setContentView(R.layout.bili_app_login);
        }

        // title
        setTitle(getString(R.string.login));

        // account and password
        mAccountEdit = (AutoCompleteTextView) findViewById(R.id.account);
        mPasswordEdit = (EditText) findViewById(R.id.password);
        // The autocomplete adapter exists only from API 13 on; notifyAccountListLoader checks it
        // for null before adding accounts.
        if (BuildHelper.isApi13_HoneyCombMr2OrLater()) {
            mAccountAutoCompleteAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line);
            mAccountEdit.setAdapter(mAccountAutoCompleteAdapter);
        }

        // buttons
        mLoginGroup = findViewById(R.id.login_group);
        mLoginButton = findViewById(R.id.login);
        mClearButton = findViewById(R.id.clear);
        mLoginButton.setOnClickListener(mOnClickListener);
        mClearButton.setOnClickListener(mOnClickListener);

        // QR Code
        mQRImage = (ImageView) findViewById(R.id.qrcode);

        mLogoutGroup = findViewById(R.id.logout_group);
        mLogoutButton = findViewById(R.id.logout);
        mLogoutButton.setOnClickListener(mOnClickListener);

        // load accounts
        mAccountLoaderLauncher = new AccountLoaderLauncher(this,
                ACCOUNT_LOADER_ID);
        mAccountLoaderLauncher.startLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // check if login
        new AsyncCheckLogin(this, mHandler).start();
        // Non-cancelable, and dismissed by onCheckLoginSucceeded or onCheckLoginFailed; the check
        // runs on every start, not only on creation.
        showProgress(R.string.check_login,
                R.string.check_login_processing, false, null);

    }

    @Override
    protected void onDestroy() {
        // release
        super.onDestroy();
        hideProgress();
        // With the handler null, handleMessage returns false for any worker result that arrives
        // after destruction.
        mHandler = null;
        if (mLoginButton != null) {
            mLoginButton.setOnClickListener(null);
        }
        if (mLogoutButton != null) {
            mLogoutButton.setOnClickListener(null);
        }

        // mService is non-null only between onServiceConnected and a successful unbind in
        // QRCodeGenerater.onPostExecute; the catch absorbs an unbind the system rejects.
        try {
            if (mService != null) {
                unbindService(mConn);
            }
        } catch (Exception e) {

        }

        // Stops the service started in showLogin; the stop intent is sent even if the service was
        // never started.
        stopService(BLService.createStopIntent(this));

        // unregisterReceiver throws when the receiver is not registered, as when showLogin never
        // registered it or onServiceDisconnected already removed it, so the exception is
        // swallowed.
        try {
            unregisterReceiver(mLoginReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Resolves the string resource ids and delegates to the String overload.
     */
    private final void showProgress(int titleId, int messageId,
            boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        final String title = getString(titleId);
        final String message = getString(messageId);
        showProgress(title, message, cancelable, cancelListener);
    }

    private final void showProgress(String title, String message,
            boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        // Dismisses any dialog still showing so at most one progress dialog is visible, and resets
        // the cancel flag for the new operation.
        hideProgress();
        mIsCancelled = false;
        mProgressDialog = ProgressDialog.show(this, title, message, true,
                cancelable, cancelListener);
    }

    private final void hideProgress() {
        // Does nothing before the first dialog has been shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Results are dropped after onDestroy, or when the user cancelled the dialog and the
        // activity is finishing; a cancelled login whose activity is still open is still handled.
        // Returning false lets the Handler fall back to its own handling.
        if (mHandler == null || (mIsCancelled && isFinishing())) {
            return false;
        }

        // msg.obj carries the payload: a BLAMyInfo for check success, an Exception for check
        // failure, and the thrown object for login exceptions.
        switch (msg.what) {
            case LoginMessages.CHECK_LOGIN__SUCCEEDED:
                onCheckLoginSucceeded((BLAMyInfo) msg.obj);
                break;
            case LoginMessages.CHECK_LOGIN__FAILED:
                onCheckLoginFailed((Exception) msg.obj);
                break;
            case LoginMessages.PRE_LOGIN__NEED_VERIFY_CODE:
                onPreLoginNeedVerifyCode();
                break;
            case LoginMessages.LOGIN__SUCCEEDED:
                onLoginSucceeded();
                break;
            case LoginMessages.LOGIN__EXCEPTION:
                onLoginException(msg.obj);
                break;
            case LoginMessages.LOGOUT__SUCCEEDED: {
                DebugLog.v(TAG, "logout succeeded");
                hideProgress();
                ToastHelper.showToastShort(LoginActivity.this,
                        R.string.logout_succeeded);
                finish();
                break;
            }
            case LoginMessages.LOGOUT__FAILED:
                DebugLog.v(TAG, "logout failed");
                hideProgress();
                ToastHelper.showToastShort(LoginActivity.this,
                        R.string.logout_failed);
                break;
            // Codes not listed here, such as LOGIN__FAILED and the verify-image codes, return
            // false.
            default:
                return false;
        }
        return true;
    }

    /**
     * Binder proxy for BLService, set in onServiceConnected and cleared once the QR code task has
     * unbound.
     */
    IBLService mService;
    ServiceConnection mConn = new ServiceConnection() {

        // Removes the remote-login receiver when the service connection drops, so its broadcasts
        // no longer reach this activity.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                unregisterReceiver(mLoginReceiver);
            } catch (Exception e) {

            }

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IBLService.Stub.asInterface(service);
            try {
                // The URL is fetched over IPC and rendered off the UI thread; on a RemoteException
                // no QR code is made and the service stays bound until onDestroy unbinds it.
                String loginUrl = mService.getLoginUrl();
                new QRCodeGenerater().execute(loginUrl);
            } catch (RemoteException e) {
                // ignore
            }

        }
    };

    /**
     * Set once a QR bitmap is shown; together with mService it keeps showLogin from binding again,
     * while a failed generation leaves it false so the next showLogin retries.
     */
    boolean mQRCodeGenerated;

    private void showLogin() {

        if (mQRImage != null) {
            // bind the login service once to fetch the QR code url
            if (mService == null && !mQRCodeGenerated) {
                // The service is started before binding so it keeps running after QRCodeGenerater
                // unbinds, until onDestroy stops it; the receiver is registered before the bind so
                // remote login results are caught.
                Intent intent = BLService.createStartIntent(this);
                startService(intent);
                IntentFilter intentFilter = new IntentFilter(
                        "com.bilibili.tv.action.REMOTE_LOGGEDIN");
                registerReceiver(mLoginReceiver, intentFilter);
                bindService(intent, mConn, Context.BIND_AUTO_CREATE);
            }
        }

        // input account/password
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the account field is already filled, for example prefilled by
                // notifyAccountListLoader, the keyboard opens on the password field instead.
                String accountText = mAccountEdit.getText().toString();
                if (TextUtils.isEmpty(accountText)) {
                    InputMethodManagerHelper.showSoftInput(LoginActivity.this,
                            mAccountEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    InputMethodManagerHelper.showSoftInput(LoginActivity.this,
                            mPasswordEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 100);
    }

    private void onCheckLoginSucceeded(BLAMyInfo myInfo) {
        // A logged-in user sees only the logout group; otherwise the login group is shown and
        // showLogin sets up the QR code and keyboard.
        if (myInfo.isLogin()) {
            DebugLog.v(TAG, "check-login already login");
            hideProgress();
            mLoginGroup.setVisibility(View.GONE);
            mLogoutGroup.setVisibility(View.VISIBLE);
        } else {
            DebugLog.v(TAG, "check-login not login");
            hideProgress();
            mLoginGroup.setVisibility(View.VISIBLE);
            mLogoutGroup.setVisibility(View.GONE);
            showLogin();
        }
    }

    private void onCheckLoginFailed(Exception e) {
        DebugLog.v(TAG, "check-login failed");
        hideProgress();
        mLoginGroup.setVisibility(View.VISIBLE);
        mLogoutGroup.setVisibility(View.GONE);
        // An API error is reported by its code through onLoginFailed; any other exception, or
        // null, gets the generic check-failed toast. The login UI is shown in both cases.
        if (e != null && e instanceof BiliApiException) {
            final BiliApiException authException = (BiliApiException) e;
            onLoginFailed(authException.mCode);
        } else {
            ToastHelper.showToastShort(getApplicationContext(),
                    R.string.check_login_failed);
        }
        showLogin();
    }

    private void onPreLoginNeedVerifyCode() {
        DebugLog.v(TAG, "prelogin: need verify code");
        // Only dismisses the dialog and shows a toast; the activity stays open.
        hideProgress();
        ToastHelper.showToastShort(this,
                R.string.prelogin_need_verify_code);
    }

    private void onLoginSucceeded() {
        DebugLog.v(TAG, "login succeeded");
        hideProgress();
        ToastHelper.showToastShort(LoginActivity.this,
                R.string.login_succeeded);

        // Closes the login screen; mLoginReceiver also calls this when a remote login succeeds.
        finish();
    }

    private void onLoginException(Object e) {
        DebugLog.v(TAG, "login failed");
        hideProgress();

        // Same split as onCheckLoginFailed: API errors go through their code, anything else shows
        // the generic login-failed toast.
        if (e != null && e instanceof BiliApiException) {
            final BiliApiException authException = (BiliApiException) e;
            onLoginFailed(authException.mCode);
        } else {
            ToastHelper.showToastShort(LoginActivity.this,
                    R.string.login_failed);
        }
    }

    private void onLoginFailed(final int errorCode) {
        // Maps API error codes to toasts: -101 shows nothing, -625, -626 and -627 have their own
        // messages, and any other code is formatted into the unknown-error message, e.g. the -1
        // default from mLoginReceiver yields that message with "-1".
        switch (errorCode) {
            case -101: {
                break;
            }
            case -625: {
                DebugLog.v(TAG, "login failed: password retried too many times");
                ToastHelper.showToastShort(LoginActivity.this,
                        R.string.login_failed_too_many_password_error);
                break;
            }
            case -626: {
                ToastHelper.showToastShort(LoginActivity.this,
                        R.string.login_failed_user_error);
                break;
            }
            case -627: {
                DebugLog.v(TAG, "login failed: password error");
                ToastHelper.showToastShort(LoginActivity.this,
                        R.string.login_failed_password_error);
                break;
            }
            default: {
                ToastHelper.showToastShort(LoginActivity.this, String.format(
                        getString(R.string.login_failed_fmt1_unknown_error),
                        String.valueOf(errorCode)));
            }
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = LoginActivity.this;
            switch (v.getId()) {
                case R.id.login: {
                    final String account = mAccountEdit.getText().toString();
                    final String password = mPasswordEdit.getText().toString();
                    // The account is checked before the password, so with both empty only the
                    // account toast appears.
                    if (TextUtils.isEmpty(account)) {
                        ToastHelper.showToastShort(activity,
                                R.string.account_is_empty);
                    } else if (TextUtils.isEmpty(password)) {
                        ToastHelper.showToastShort(activity,
                                R.string.password_is_empty);
                    } else {

                        final AccountCacheStorage accountCacheStorage = new AccountCacheStorage(
                                LoginActivity.this);
                        // asyncWriteAccounts is called before the login result is known, so it
                        // runs whether or not the login succeeds.
                        accountCacheStorage.asyncWriteAccounts(account);
                        // This dialog is cancelable; cancelling only sets mIsCancelled and does
                        // not stop AsyncLogin.
                        showProgress(R.string.login,
                                R.string.login_processing, true,
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mIsCancelled = true;
                                    }
                                });
                        new AsyncLogin(LoginActivity.this, mHandler,
                                account, password).start();
                    }

                    break;
                }
                case R.id.clear: {
                    mAccountEdit.setText(null);
                    mPasswordEdit.setText(null);
                    // Clears both fields and returns focus to the account field.
                    mAccountEdit.requestFocus();
                    break;
                }
                case R.id.logout: {
                    // The logout dialog is not cancelable and is dismissed by the
                    // LOGOUT__SUCCEEDED or LOGOUT__FAILED branch of handleMessage.
                    new AsyncLogout(LoginActivity.this, mHandler).start();
                    showProgress(R.string.logout,
                            R.string.logout_processing, false, null);
                    break;
                }
            }
        }
    };

    /**
     * Adds every non-empty saved key to the autocomplete list and prefills the account field with
     * the first one, unless the user already typed something. Example: keys ["", "a", "b"] add "a"
     * and "b" and put "a" in an empty field. Null results or key lists are ignored.
     */
    public void notifyAccountListLoader(KVTDBDataList mResult) {
        if (mResult == null)
            return;
        ArrayList<String> accountList = mResult.getKeys();

        if (accountList == null)
            return;

        String bestMatchAccount = null;

        for (String data : accountList) {
            if (!TextUtils.isEmpty(data)) {
                // The adapter is null below API 13; the prefill below still happens then.
                if (mAccountAutoCompleteAdapter != null)
                    mAccountAutoCompleteAdapter.add(data);
                if (TextUtils.isEmpty(bestMatchAccount))
                    bestMatchAccount = data;
            }
        }
        if (!TextUtils.isEmpty(bestMatchAccount)) {
            String inputAccount = mAccountEdit.getText().toString();
            if (TextUtils.isEmpty(inputAccount)) {
                mAccountEdit.setText(bestMatchAccount);
            }

        }

    }

    BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to false and -1, so a broadcast without them is handled as a
            // failure with code -1.
            boolean result = intent.getBooleanExtra("result", false);
            int errorCode = intent.getIntExtra("errorcode", -1);
            Log.i(TAG, "onReceive: " + result + "," + errorCode);
            if (result) {
                onLoginSucceeded();
            } else {
                onLoginFailed(errorCode);
            }

        }
    };

    /**
     * Turns a URL string into a QR bitmap off the UI thread, then releases the service binding
     * whose URL it used.
     */
    class QRCodeGenerater extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // Runs on the UI thread after generation; the binding is released whether or not a
                // bitmap was made, and mService is nulled only when the unbind succeeds.
                unbindService(mConn);
                mService = null;
            } catch (Exception e) {

            }

            // A null bitmap leaves mQRCodeGenerated false, so the next showLogin binds again and
            // retries.
            if (result != null) {
                mQRImage.setImageBitmap(result);
                mQRCodeGenerated = true;
            }
        }

        @Override
        protected void onPreExecute() {
            // nothing to show the code in
            if (mQRImage == null) {
                // When cancelled, doInBackground returns null and AsyncTask calls onCancelled
                // instead of onPostExecute.
                cancel(false);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            // Only the first argument is used.
            return generateQRCode(params[0]);
        }

        /**
         * Encodes the URL with ZXing into a BitMatrix and copies it into an ARGB_8888 bitmap,
         * returning null for a null URL or when encoding fails.
         */
        private Bitmap generateQRCode(String url) {
            if (url == null) {
                return null;
            }
            // Requested size only; width and height are reread from the matrix below so the pixel
            // array matches whatever size it has.
            int width = 300; // px
            int height = 300; // px
            Bitmap bm = null;
            // Opaque ARGB colors: alpha 0xff with RGB all zero or all one.
            int BLACK = 0xff000000;
            int WHITE = 0xffffffff;
            BitMatrix result = null;
            try {
                result = new QRCodeWriter().encode(url,
                        BarcodeFormat.QR_CODE, width, height, null);
            } catch (WriterException e) {
                return bm;
            }
            width = result.getWidth();
            height = result.getHeight();
            // Row-major pixel array: module (x, y) sits at y * width + x, e.g. with width 300 the
            // point (5, 2) is index 605.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
                }
            }

            bm = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            // The stride equals width because the rows are packed without padding.
            bm.setPixels(pixels, 0, width, 0, 0, width, height);
            return bm;
        }
    }

    /**
     * Explicit intent for starting this activity.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

}

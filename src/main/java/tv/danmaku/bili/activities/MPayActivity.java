/*
 * Shows the order number and B-point amount taken from the launch intent. A tap on the pay button
 * locks the screen behind a progress dialog and runs PayTask off the main thread. PayTask first
 * asks the payment provider and then asks the server for the order's state, and reports a single
 * yes or no. onPayFinished then either returns the result and closes the screen, or re-enables the
 * button so the user can try again.
 */
package tv.danmaku.bili.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.bp.BPOrder;
import tv.danmaku.bili.api.bp.PayApi;
import tv.danmaku.stub.pay.PayProvider;

/**
 * Pays a B-point order created by PayApi.createOrder. The payment provider is asked to pay the
 * order, then the server is asked for the order's state: RESULT_OK (with the "bpNum" extra) is
 * returned only when the server says the order is paid.
 */
public class MPayActivity extends AppActionBarActivity {

    private static final String TAG = "MPayActivity";

    private static final String EXTRA_ORDER_NO = "order_no";
    /**
     * The same key is read from the launch intent and written into the result intent, so the
     * caller gets back the amount it passed in.
     */
    private static final String EXTRA_BP_NUM = "bpNum";
    private static final String ORDER_STATE_PAID = "paid";

    private String mOrderNo;
    /**
     * Is 0 when the launch intent carries no "bpNum" int extra.
     */
    private int mBpNum;
    private View mPayButton;
    /**
     * Holds a dialog only while a payment runs; it is null otherwise.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Only the order number is put here, so a caller that wants an amount shown and returned adds
     * the "bpNum" int extra itself.
     */
    public static Intent createIntent(Context context, String orderNo) {
        Intent intent = new Intent(context, MPayActivity.class);
        intent.putExtra(EXTRA_ORDER_NO, orderNo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_app_mpay);
        setTitle(R.string.mpay_title);

        mOrderNo = getIntent().getStringExtra(EXTRA_ORDER_NO);
        mBpNum = getIntent().getIntExtra(EXTRA_BP_NUM, 0);
        // The result is set to cancelled up front, so leaving the screen before a paid answer
        // arrives returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        TextView orderInfo = (TextView) findViewById(R.id.order_info);
        orderInfo.setText(getString(R.string.mpay_order_fmt, mOrderNo, mBpNum));
        mPayButton = findViewById(R.id.pay);
        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled so a second tap cannot start a second PayTask for the
                // same order; onPayFinished re-enables it only when the order is not paid.
                mPayButton.setEnabled(false);
                // The dialog is indeterminate and cannot be cancelled (last argument false), so
                // the user waits for the task to finish.
                mProgressDialog = ProgressDialog.show(MPayActivity.this, null,
                        getString(R.string.mpay_paying), true, false);
                new PayTask(getApplicationContext(), mOrderNo, mBpNum).execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing when the activity goes away, so it does not outlive its
        // window.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void onPayFinished(boolean paid) {
        // A result that arrives after the screen started finishing is dropped, so it does not
        // touch a closing UI.
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // The field is cleared so onDestroy does not dismiss the same dialog a second time.
            mProgressDialog = null;
        }
        if (paid) {
            ToastHelper.showToastShort(this, R.string.mpay_succeeded);
            Intent data = new Intent();
            data.putExtra(EXTRA_BP_NUM, mBpNum);
            setResult(RESULT_OK, data);
            finish();
        } else {
            ToastHelper.showToastShort(this, R.string.mpay_not_paid);
            mPayButton.setEnabled(true);
        }
    }

    private class PayTask extends AsyncTask<Void, Void, Boolean> {

        private final Context mAppContext;
        private final String mOrder;
        private final int mBp;

        PayTask(Context appContext, String orderNo, int bpNum) {
            mAppContext = appContext;
            mOrder = orderNo;
            mBp = bpNum;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // When the provider refuses, the server is not queried and the result is not paid.
            if (!PayProvider.pay(mOrder, mBp)) {
                return Boolean.FALSE;
            }
            // the provider's word is not enough: the server must have the order paid
            try {
                BPOrder order = PayApi.queryOrder(mAppContext, mOrder);
                // A null order, or any state other than "paid", counts as not paid.
                return order != null && ORDER_STATE_PAID.equals(order.mState);
            } catch (Exception e) {
                DebugLog.printStackTrace(e);
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean paid) {
            // This runs on the main thread, so onPayFinished may touch the views directly.
            onPayFinished(paid);
        }
    }
}

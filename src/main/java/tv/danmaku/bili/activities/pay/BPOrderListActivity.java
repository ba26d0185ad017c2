/*
 * Loads the user's orders one page at a time in OrdersTask and appends each page to a two-line
 * list. Paging state lives in mLoadedPage, mTotalPages and mLoading: loadNextPage asks for page
 * mLoadedPage + 1 only when no load is running and pages remain. It is called once at start and
 * again whenever the scroll reaches the last row. onOrdersLoaded takes the page numbers from the
 * server's reply. It sends the user to log in on two error codes and shows an error or empty text
 * in the empty view otherwise.
 */
package tv.danmaku.bili.activities.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.api.bp.BPOrder;
import tv.danmaku.bili.api.bp.BPOrderList;
import tv.danmaku.bili.api.bp.PayApi;
import tv.danmaku.bili.api.exception.BiliApiException;

/**
 * The user's B-point orders, page by page (PayApi.queryOrders); the next page loads when the
 * last row shows. Without a login the user is sent to the login screen.
 */
public class BPOrderListActivity extends AppActionBarActivity {

    private static final String TAG = "BPOrderListActivity";

    /**
     * Rows are only ever appended, in the order the pages arrive.
     */
    private ArrayAdapter<BPOrder> mAdapter;
    private TextView mEmptyView;
    /**
     * Is 0 before the first page arrives.
     */
    private int mLoadedPage;
    /**
     * Starts at 1 so that the first request for page 1 passes the check in loadNextPage.
     */
    private int mTotalPages = 1;
    /**
     * Is true while an OrdersTask runs, so scroll callbacks cannot start a second request.
     */
    private boolean mLoading;

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, BPOrderListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_app_bp_order_list);
        setTitle(R.string.bp_orders_title);

        ListView listView = (ListView) findViewById(android.R.id.list);
        mEmptyView = (TextView) findViewById(android.R.id.empty);
        // The empty view reads "loading" until the first reply, and is visible only while the
        // adapter has no rows.
        mEmptyView.setText(R.string.loading);
        listView.setEmptyView(mEmptyView);
        mAdapter = new ArrayAdapter<BPOrder>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // text1 shows the order id, amount and avid; text2 shows the creation time and the
                // raw state.
                BPOrder order = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getString(
                        R.string.bp_order_fmt, order.mId, formatBp(order.mBpNum), order.mAvid));
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        DateFormat.format("yyyy-MM-dd kk:mm", new Date(order.mCreateTime * 1000))
                                + "  " + order.mState);
                return view;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // onScroll fires many times while the last row stays visible; loadNextPage's guard
                // turns the extra calls into no-ops.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadNextPage();
                }
            }
        });
        loadNextPage();
    }

    /**
     * Example: 12.0 gives "12" and 12.5 gives "12.5", so whole amounts show without ".0".
     */
    private static String formatBp(float bp) {
        return bp == (int) bp ? String.valueOf((int) bp) : String.valueOf(bp);
    }

    private void loadNextPage() {
        // Example: with page 2 of 3 loaded this requests page 3; once page 3 is in, 3 >= 3 and no
        // further requests are made.
        if (mLoading || mLoadedPage >= mTotalPages) {
            return;
        }
        mLoading = true;
        // The task gets the application context for the API call.
        new OrdersTask(getApplicationContext(), mLoadedPage + 1).execute();
    }

    private void onOrdersLoaded(BPOrderList orders, BiliApiException error) {
        // The flag is cleared before the isFinishing check, so it is reset on every outcome.
        mLoading = false;
        if (isFinishing()) {
            return;
        }
        // Error codes -101 and -403 open the login screen and close this one instead of showing an
        // error.
        if (error != null && (error.mCode == -101 || error.mCode == -403)) {
            startActivity(LoginActivity.createIntent(this));
            finish();
            return;
        }
        // Any other failure leaves mLoadedPage unchanged, so the next scroll to the last row asks
        // for the same page again.
        if (orders == null) {
            mEmptyView.setText(R.string.BiliApi_Error);
            return;
        }
        // The server's page number and page count replace the local ones.
        mLoadedPage = orders.mPage;
        mTotalPages = orders.mTotalPages;
        mAdapter.addAll(orders.mList);
        // The empty text changes only when no page has produced a row.
        if (mAdapter.isEmpty()) {
            mEmptyView.setText(R.string.bp_orders_empty);
        }
    }

    private class OrdersTask extends AsyncTask<Void, Void, BPOrderList> {

        private final Context mAppContext;
        private final int mPage;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
         * first, on the main thread.
         */
        private BiliApiException mError;

        OrdersTask(Context appContext, int page) {
            mAppContext = appContext;
            mPage = page;
        }

        @Override
        protected BPOrderList doInBackground(Void... params) {
            try {
                // An API error is kept for onOrdersLoaded; any other exception is only logged, and
                // both cases return null.
                return PayApi.queryOrders(mAppContext, mPage);
            } catch (BiliApiException e) {
                mError = e;
            } catch (Exception e) {
                DebugLog.printStackTrace(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(BPOrderList result) {
            onOrdersLoaded(result, mError);
        }
    }
}

/*
 * Renders one promotional gift row and requests its code. setBiliGift binds the text and keeps the
 * gift's rules sorted by step. A tap on the request button first runs every rule through the
 * OnPassRuleListener. It then starts GetGiftTask at once when the gift has no price, or after a
 * price confirmation. GetGiftTask calls BiliGiftApi off the main thread and then shows either the
 * received code with a copy button or an error message. The request button's enabled state is
 * shared across these steps: it is off while a request may be running and stays off after success.
 */
package tv.danmaku.bili.activities.gameroom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.ToastHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.api.BiliGift;
import tv.danmaku.bili.api.BiliGiftApi;
import tv.danmaku.bili.api.BiliPromoGift;
import tv.danmaku.bili.api.BiliPromoGiftRule;
import tv.danmaku.bili.api.exception.BiliApiException;

public class GameGiftItemView extends RelativeLayout implements View.OnClickListener {

    /**
     * mLayoutMsg holds the description, the result or error text and the copy button.
     */
    private View mLayoutMsg, mBtnGetGift;
    private TextView mTextName, mTextDesc, mTextMsg, mTextCode;

    private BiliPromoGift mGift;
    /**
     * Rules sorted ascending by step; null until a gift with at least one rule is bound.
     */
    private BiliPromoGiftRule[] mRuleArray;

    private Comparator<BiliPromoGiftRule> mRuleComparator = new Comparator<BiliPromoGiftRule>() {

        @Override
        public int compare(BiliPromoGiftRule lhs, BiliPromoGiftRule rhs) {
            // Ascending by mStep, e.g. steps 3, 1, 2 are ordered 1, 2, 3.
            return lhs.mStep - rhs.mStep;
        }
    };

    public GameGiftItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public GameGiftItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GameGiftItemView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Shared by all three constructors; inflates the row layout into this view and caches its
     * children.
     */
    private void init(Context context) {
        final LayoutInflater infalter = LayoutInflater.from(context);
        infalter.inflate(R.layout.bili_app_gameroom_gift_item, this);

        mBtnGetGift = findViewById(R.id.gift_request_btn);
        mBtnGetGift.setOnClickListener(this);
        mTextName = (TextView) findViewById(R.id.gift_name);
        mTextDesc = (TextView) findViewById(R.id.gift_desc);
        mLayoutMsg = findViewById(R.id.gift_msg_layout);
        mTextMsg = (TextView) mLayoutMsg.findViewById(R.id.gift_msg);
        mTextCode = (TextView) mLayoutMsg.findViewById(R.id.gift_code);
    }

    public void setBiliGift(BiliPromoGift gift) {
        // Null is ignored, and binding the same instance again is skipped.
        if (gift == null || mGift == gift)
            return;
        mGift = gift;
        // Rules are copied into an array and sorted so passRules asks the listener in step order;
        // when the list is empty no array is built.
        int len = mGift.mRuleList.size();
        if (len > 0) {
            BiliPromoGiftRule[] list = mGift.mRuleList.toArray(new BiliPromoGiftRule[len]);
            Arrays.sort(list, mRuleComparator);
            mRuleArray = list;
        }
        mTextName.setText(gift.mName);
        mTextDesc.setText(gift.mBrief);
        // An empty description hides the message line.
        if (TextUtils.isEmpty(gift.mDesc)) {
            mTextMsg.setVisibility(View.GONE);
        } else {
            mTextMsg.setText(gift.mDesc);
        }
    }

    @Override
    public void onClick(View v) {
        // The button is disabled at once to block repeated taps. It is re-enabled when a rule
        // fails, when the price confirmation is declined or dismissed, when the progress dialog
        // is cancelled, or when the request fails.
        v.setEnabled(false);
        // Rules are checked before any dialog or network call.
        if (!passRules()) {
            v.setEnabled(true);
        } else {
            if (TextUtils.isEmpty(mGift.mPrice)) {// 免费
                new GetGiftTask(getContext()).execute(mGift.mId);
            } else {// 收费
                // Priced gifts format the price into the confirmation message; only the positive
                // button starts the request.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.dialog_title_pay_to_get_gift)
                        .setMessage(
                                getResources()
                                        .getString(
                                                R.string.dialog_msg_pay_to_get_gift_fmt,
                                                mGift.mPrice))
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            new GetGiftTask(getContext()).execute(mGift.mId);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mBtnGetGift.setEnabled(true);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mBtnGetGift.setEnabled(true);
                            }
                        }).show();
            }
        }
    }

    /**
     * With a listener and rules, every rule must pass and the loop stops at the first refusal.
     * With no rules the gift passes. Rules without a listener mean a refusal, e.g. two rules and
     * no listener return false.
     */
    private boolean passRules() {
        if (mOnPassRuleListener != null && mRuleArray != null && mRuleArray.length != 0) {
            for (BiliPromoGiftRule rule : mRuleArray) {
                if (!mOnPassRuleListener.onPass(rule, this))
                    return false;
            }
            return true;
        }
        return mRuleArray == null || mRuleArray.length == 0;
    }

    private OnPassRuleListener mOnPassRuleListener;

    /**
     * Gifts that have rules are refused by passRules until a listener is set.
     */
    public void setOnPassRuleListener(OnPassRuleListener l) {
        mOnPassRuleListener = l;
    }

    public interface OnPassRuleListener {
        /**
         * Returns true when the rule is met; the row itself is passed along with the rule.
         */
        public boolean onPass(BiliPromoGiftRule rule, GameGiftItemView view);
    }

    /**
     * Runs once per request with the gift id as its only parameter; an API exception is kept in a
     * field for onPostExecute rather than thrown.
     */
    private class GetGiftTask extends AsyncTask<String, Void, BiliGift> {

        private BiliApiException exception;
        private ProgressDialog dialog;
        private Context mContext;

        public GetGiftTask(Context ctx) {
            mContext = ctx;
        }

        @Override
        protected void onPreExecute() {
            // A progress dialog needs an Activity window, so any other context only gets a toast.
            if (mContext instanceof Activity) {
                // Indeterminate and cancelable; cancelling the dialog cancels the task.
                dialog = ProgressDialog.show(mContext, null,
                        mContext.getString(R.string.gift_geting),
                        true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // After cancel, AsyncTask calls onCancelled instead of
                                // onPostExecute, so the button has to be re-enabled here.
                                GetGiftTask.this.cancel(true);
                                ToastHelper.showToastShort(mContext,
                                        R.string.gift_cancelled);
                                mBtnGetGift.setEnabled(true);
                            }
                        });
            } else {
                ToastHelper.showToastShort(mContext, R.string.gift_geting);
            }
        }

        @Override
        protected BiliGift doInBackground(String... params) {
            BiliGift gift = null;
            try {
                // A BiliApiException leaves gift null and is stored for onPostExecute.
                gift = BiliGiftApi.callGetGift(getContext(), params[0]);
            } catch (BiliApiException e) {
                exception = e;
            }
            return gift;
        }

        @Override
        protected void onPostExecute(final BiliGift result) {
            if (dialog != null)
                dialog.dismiss();
            // The copy button sits inside the message area and is shown only on success.
            View copy = mLayoutMsg.findViewById(R.id.gift_copy);
            if (result == null) {
                // -101: not logged in
                if (exception == null
                        || exception.mCode == -101) {
                    ToastHelper.showToastShort(mContext,
                            R.string.login_pls);
                    mContext.startActivity(LoginActivity.createIntent(mContext));
                } else {
                    String msg = null;
                    // Known codes map to their own string resources; any other code goes into a
                    // generic message as its int argument, e.g. code -500 appears in the text.
                    switch (exception.mCode) {
                        case -631:
                            msg = mContext.getString(R.string.gift_error_caused_by_out_of_code);
                            break;
                        case -630:
                            msg = mContext.getString(R.string.gift_error_caused_by_end);
                            break;
                        case -629:
                            msg = mContext.getString(R.string.gift_error_caused_by_not_start);
                            break;
                        case -104:
                            msg = mContext.getString(R.string.gift_error_caused_by_not_enough_coin);
                            break;
                        case -101:
                            msg = null;
                            break;
                        case -103:
                            msg = mContext.getString(R.string.gift_error_caused_by_not_enough_credit);
                            break;
                        case -61440:
                            msg = mContext.getString(R.string.gift_faied_to_get_time_out);
                            break;
                        default:
                            msg = mContext.getString(R.string.gift_error_caused_by_int1,
                                    exception.mCode);
                            break;
                    }
                    // Errors reuse the code text view and hide the copy button.
                    mLayoutMsg.setVisibility(VISIBLE);
                    mTextCode.setText(msg);
                    copy.setVisibility(View.GONE);
                }
                // A failed request re-enables the button so the user can retry.
                mBtnGetGift.setEnabled(true);
            } else {
                mLayoutMsg.setVisibility(VISIBLE);
                // Shown as item and card joined by a colon, e.g. item Key and card ABC123 display
                // Key: ABC123.
                mTextCode.setText(result.mItem + ": " + result.mCard);
                copy.setVisibility(View.VISIBLE);
                copy.setOnClickListener(new View.OnClickListener() {

                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public void onClick(View v) {
                        ClipboardManager ma = (ClipboardManager) mContext
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        // From API 14 the clip is ClipData labelled with the item; older versions
                        // put the card through the legacy text clipboard, so both copy only the
                        // card.
                        if (BuildHelper.isApi14_IceCreamSandwichOrLater()) {
                            ClipData clip = ClipData.newPlainText(result.mItem,
                                    result.mCard);
                            ((android.content.ClipboardManager) ma).setPrimaryClip(clip);
                        } else {
                            ma.setText(result.mCard);
                        }
                        ToastHelper.showToastShort(mContext,
                                R.string.gift_code_clip);
                    }
                });
                // The button stays disabled after a successful request, so this row cannot request
                // the gift again.
                mBtnGetGift.setEnabled(false);
            }
        }
    }
}

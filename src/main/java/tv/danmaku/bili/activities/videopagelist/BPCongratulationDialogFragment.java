/*
 * Shows a headless-title dialog that reports a paid amount and a formatted count passed in through
 * newInstance. The two values travel through the fragment's argument bundle, are read back in
 * onCreate and are written into the layout's two text views once the view exists. Both buttons
 * share one click listener, and dismissal is forwarded to an optional external listener.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.danmaku.bili.R;

public class BPCongratulationDialogFragment extends DialogFragment {
    /**
     * Amount read from the "bpNum" argument and shown in the first text view.
     */
    int bpNumPay;
    /**
     * Already formatted text read from the "number" argument and placed at the start of the second
     * text view.
     */
    String formattedNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style has to be set here, before the dialog is built, for the no-title theme to take
        // effect.
        setStyle(STYLE_NO_TITLE, R.style.Theme_App_Dialog_NoBackground);

        // Expects the bundle set by newInstance; a fragment built any other way has no arguments
        // to read.
        Bundle args = getArguments();
        bpNumPay = args.getInt("bpNum");
        formattedNumber = args.getString("number");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bili_dialog_bp_congratulation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView content = (TextView) view.findViewById(android.R.id.text1);
        content.setText("你的承包额度为"+bpNumPay+"B币");
        TextView info = (TextView) view.findViewById(android.R.id.text2);
        info.setText(formattedNumber +"小伙伴因你而节省了75秒人生");
        // The listener is read at this moment, so setOnButtonClickListener must be called before
        // the view is created; setting it later leaves both buttons without it.
        view.findViewById(android.R.id.button1).setOnClickListener(mButtonClick);
        view.findViewById(android.R.id.button2).setOnClickListener(mButtonClick);
    }

    public static BPCongratulationDialogFragment newInstance(int bpNum, String formattedNumber) {
        BPCongratulationDialogFragment f = new BPCongratulationDialogFragment();

        Bundle args = new Bundle();
        args.putInt("bpNum", bpNum);
        args.putString("number", formattedNumber);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The external listener is optional, so dismissal only goes beyond the base class when one
        // was set.
        if (mDismiss!=null)
            mDismiss.onDismiss(dialog);
    }

    DialogInterface.OnDismissListener mDismiss;
    public void setOnDismissListener(DialogInterface.OnDismissListener l){
        mDismiss = l;
    }
    View.OnClickListener mButtonClick;
    public void setOnButtonClickListener(View.OnClickListener l){
        mButtonClick = l;
    }
}

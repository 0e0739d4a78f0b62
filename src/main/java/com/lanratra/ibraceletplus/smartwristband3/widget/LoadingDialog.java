/*
 * Dialog without a title bar that inflates a spinner layout and keeps its tip TextView, whose text
 * setTips changes from whichever thread calls it.
 */
package com.lanratra.ibraceletplus.smartwristband3.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.R;

/**
 * A small modal dialog with a spinner and a tip text, shown while the app waits for the band or a
 * server. setTips may be called from any thread: off the main thread the change is posted to it.
 */
public class LoadingDialog extends Dialog {

    private final TextView tvTips;
    /**
     * Bound to the main looper, so posted updates always run on the UI thread whatever thread
     * created the dialog.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_loading_dialog);
        tvTips = (TextView) findViewById(R.id.loading_dialog_tips);
    }

    public void setTips(final String tips) {
        // On the main thread the text is set at once; from another thread it is posted, so it
        // shows a moment later and after earlier posted changes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            tvTips.setText(tips);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    tvTips.setText(tips);
                }
            });
        }
    }
}

/*
 * A weight-entry dialog with OK and Cancel buttons. onCreate inflates the layout, keeps the input
 * field, and wires both buttons. OK dismisses and reports the text through onSelected. Cancel
 * calls cancel(), which fires the cancel listener set in onCreate, and that reports the text
 * through onCanceled. The listener may be set at any time and may stay null, in which case both
 * paths only close the dialog.
 */
package me.imid.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.lanratra.ibraceletplus.smartwristband3.R;

/**
 * A dialog to enter a weight. OK hands the entered text to OnSelectedListener.onSelected;
 * Cancel, or backing out, hands it to onCanceled. The text is passed as typed.
 */
public class WeightDialog extends Dialog {

    /**
     * Both callbacks receive the raw field text, which may be empty or not a number. Parsing it is
     * up to the receiver.
     */
    public interface OnSelectedListener {
        void onSelected(String text);

        void onCanceled(String text);
    }

    private OnSelectedListener mListener;
    /**
     * Assigned in onCreate, so it is null until the dialog has first been shown.
     */
    private EditText etWeight;

    public WeightDialog(Context context) {
        super(context);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removing the title must come before setContentView, because the window features are
        // fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_weight_dialog);
        etWeight = (EditText) findViewById(R.id.weight_dialog_input);
        findViewById(R.id.weight_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the cancel listener, so OK leads only to onSelected and
                // never also to onCanceled.
                dismiss();
                if (mListener != null) {
                    mListener.onSelected(etWeight.getText().toString());
                }
            }
        });
        findViewById(R.id.weight_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through cancel() rather than dismiss() routes this button to the same
                // onCanceled path as the back key.
                cancel();
            }
        });
        // Every cancel reaches this listener, including the back key on a cancelable dialog, so
        // one place covers all ways out except OK.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onCanceled(etWeight.getText().toString());
                }
            }
        });
    }
}

package com.dorvatia.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvatia.R;

/**
 * Modal "loading" dialog: a spinner and a message. The last one shown is kept, so code without a
 * reference to it (NotebookCreation) can write its progress into it through get().
 */
public class RubioLoadingDialog extends Dialog {

    private static volatile RubioLoadingDialog current;

    private TextView messageText;

    public RubioLoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the code that opened it closes it.
        setCancelable(false);

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        messageText = new TextView(context);
        messageText.setPadding(padding, 0, 0, 0);
        messageText.setText(R.string.please_wait);
        layout.addView(messageText);

        setContentView(layout);
    }

    /**
     * The dialog shown last, or null when it has been dismissed.
     */
    public static RubioLoadingDialog get() {
        return current;
    }

    /**
     * A new dialog for this activity, not shown yet. It becomes the current one once shown.
     */
    public static RubioLoadingDialog get(Context context) {
        return new RubioLoadingDialog(context);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    @Override
    public void show() {
        current = this;
        super.show();
    }

    /**
     * May be called from any thread; Dialog.dismiss moves the work to the dialog's thread.
     */
    @Override
    public void dismiss() {
        if (current == this) {
            current = null;
        }
        super.dismiss();
    }
}

package com.dorvatia.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.dorvatia.R;

/**
 * Dialog whose layout has a close icon (R.id.close). The icon dismisses the dialog; a subclass may
 * give it another listener after calling super.onViewCreated.
 */
public class ClosableDialogFragment extends DialogFragment {

    /**
     * The close icon, or null when the layout has none. Set in onViewCreated.
     */
    protected View close;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        close = view.findViewById(R.id.close);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}

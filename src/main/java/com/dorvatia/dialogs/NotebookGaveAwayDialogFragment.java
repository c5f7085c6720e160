/*
 * Shows a fixed acknowledgement that a notebook was given away, with one button that only closes
 * it. Nothing is passed in, and all text comes from the layout.
 */
package com.dorvatia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvatia.R;

public class NotebookGaveAwayDialogFragment extends ClosableDialogFragment {

    public static NotebookGaveAwayDialogFragment newInstance() {
        return new NotebookGaveAwayDialogFragment();
    }

    public NotebookGaveAwayDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_fragment_notebook_gave_away, null);

        recoverViews(view);

        return view;
    }

    private void recoverViews(View view) {

        // Kept as a local because nothing else refers to the button once its listener is set.
        TextView acceptButton = (TextView) view.findViewById(R.id.notebook_gave_away_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}

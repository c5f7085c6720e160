/*
 * Single-button message dialog. setInfo stores a title and body before the dialog is shown, and
 * recoverViews copies them into the views, hides the cancel button and closes the dialog on
 * accept.
 */
package com.dorvatia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvatia.R;

public class InfoDialogFragment extends ClosableDialogFragment {

    String title;

    String text;

    TextView infoTitle;
    TextView infoText;

    TextView acceptButton;

    public static InfoDialogFragment newInstance() {
        return new InfoDialogFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_info, null);
        recoverViews(view);
        return view;
    }

    private void recoverViews(View view) {
        infoTitle = (TextView) view.findViewById(R.id.info_title);
        infoText = (TextView) view.findViewById(R.id.info_text);

        acceptButton = (TextView) view.findViewById(R.id.info_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Only the accept button stays visible; GONE also removes the cancel button from the
        // layout.
        view.findViewById(R.id.info_cancel_button).setVisibility(View.GONE);

        // A null title removes the title view entirely, while a null text leaves the layout's
        // default body text.
        if( title!=null ) {
            infoTitle.setText(title);
        } else {
            infoTitle.setVisibility(View.GONE);
        }

        if( text !=null ) {
            infoText.setText(text);
        }
    }

    public void setInfo( String title, String text ) {
        this.title = title;

        this.text = text;
    }
}

/*
 * Asks a yes-or-no question with an optional title and text and reports the answer to an
 * AcceptCancelHandler. setTexts and setAcceptCancelHandler fill fields that recoverViews reads
 * while building the view, so they must be set before the dialog is shown. The dialog reuses the
 * info layout and hides that layout's close control. With back and outside touches also disabled,
 * the two buttons are the normal way out.
 */
package com.dorvatia.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.events.AcceptCancelHandler;

public class QuestionDialogFragment extends  DialogFragment {

    TextView infoTitle;
    TextView infoText;

    TextView acceptButton;
    TextView cancelButton;

    String title, text;

    AcceptCancelHandler handler;

    public static QuestionDialogFragment newInstance() {
        return new QuestionDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_info, null);

        recoverViews(view);

        return view;
    }


    private void recoverViews(View view) {

        View close = view.findViewById(R.id.close);
        // Hidden because the shared layout's close control would end the dialog without calling
        // either handler method.
        close.setVisibility(View.GONE);

        infoTitle = (TextView) view.findViewById(R.id.info_title);
        infoText = (TextView) view.findViewById(R.id.info_text);

        acceptButton = (TextView) view.findViewById(R.id.info_accept_button);
        cancelButton = (TextView) view.findViewById(R.id.info_cancel_button);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed before the handler runs; with a null handler the button only closes the
                // dialog.
                dismiss();
                if (handler != null)
                    handler.onAccept();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (handler != null)
                    handler.onCancel();
            }
        });

        // With no title the title view is removed from the layout; with no text the layout's own
        // text stays.
        if (title != null) {
            infoTitle.setText(title);
        }
        else {
            infoTitle.setVisibility(View.GONE);
        }

        if (text != null) {
            infoText.setText(text);
        }

    }

    /**
     * Either value may be null; recoverViews treats a null title and a null text differently.
     */
    public void setTexts(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public void setAcceptCancelHandler(AcceptCancelHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setCancelable(false);
        // Kept across the activity's recreation, so the texts and the handler, which no bundle
        // can hold, are still there when the question is shown again.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // The old window's dismissal would otherwise arrive after the question is shown again and
        // remove it.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}

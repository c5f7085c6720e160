/*
 * Dialog announcing a finished level. It shows the page's position as the level number, and on
 * accept it closes itself and then runs the optional handler. page and handler are public fields
 * that must be set before the view is built.
 */
package com.dorvatia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.entity.Page;
import com.dorvatia.events.ClickHandler;

public class LevelCompletedDialogFragment extends ClosableDialogFragment {

    public static LevelCompletedDialogFragment newInstance() {
        return new LevelCompletedDialogFragment();
    }

    public Page page;

    public ClickHandler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_level_completed, null);
        recoverViews(view);
        return view;
    }

    private void recoverViews(View view) {

        levelText = (TextView) view.findViewById(R.id.level);

        acceptButton = (TextView) view.findViewById(R.id.accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss runs before the handler, so code in the handler sees this dialog already
                // closing.
                dismiss();

                if( handler != null ) {
                    handler.onClick();
                }
            }
        });

        if( page != null ) {
            levelText.setText(String.valueOf(page.getPos()));
        }

    }

    TextView acceptButton;

    TextView levelText;

}

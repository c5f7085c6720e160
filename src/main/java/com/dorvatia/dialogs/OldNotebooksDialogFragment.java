/*
 * Asks whether to recover notebooks bought earlier, with three answers that each record the choice
 * through RubioUtils before closing. Yes and no both call doNotShowOldNotebookRetrieve, while
 * later calls setOldNotebookRetrieveLater. Only yes opens GooglePlayNotebookRetrieveActivity. Back
 * presses and outside touches do not close the dialog, so a button is the normal way out.
 */
package com.dorvatia.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.shop.GooglePlayNotebookRetrieveActivity;
import com.dorvatia.utils.RubioUtils;

public class OldNotebooksDialogFragment extends ClosableDialogFragment {

    TextView yesBtn;
    TextView noBtn;
    TextView laterBtn;


    public static OldNotebooksDialogFragment newInstance() {
        return new OldNotebooksDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_old_notebooks, null);

        recoverViews(view);

        return view;
    }


    private void recoverViews(View view) {

        yesBtn = (TextView) view.findViewById(R.id.old_notebooks_yes);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saved before the retrieve screen starts, so the choice is recorded even if that
                // screen ends without a result.
                RubioUtils.doNotShowOldNotebookRetrieve();

                Intent i = new Intent(getActivity(), GooglePlayNotebookRetrieveActivity.class);
                // Started from the host activity, so the result for RECOVER_NOTEBOOKS_REQUEST_CODE
                // arrives in the activity's onActivityResult, not this fragment's.
                getActivity().startActivityForResult(i, GooglePlayNotebookRetrieveActivity.RECOVER_NOTEBOOKS_REQUEST_CODE);

                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                dismiss();
            }
        });

        noBtn = (TextView) view.findViewById(R.id.old_notebooks_no);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RubioUtils.doNotShowOldNotebookRetrieve();

                dismiss();
            }
        });

        laterBtn = (TextView) view.findViewById(R.id.old_notebooks_later);
        laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded through a different call than the yes and no answers, so this answer is
                // kept apart from theirs.
                RubioUtils.setOldNotebookRetrieveLater();

                dismiss();
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; a theme of 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }
}

/*
 * Shows a one-button notice that a notebook was assigned to the user's profiles, with the
 * notebook's name placed in the message. The notebook is read only while the view is built, so
 * setNotebook must be called before the dialog is shown.
 */
package com.dorvatia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.entity.Notebook;

public class NotebookAssignedDialogFragment extends ClosableDialogFragment {

    TextView notebookText;

    TextView acceptButton;

    Notebook notebook;

    public static NotebookAssignedDialogFragment newInstance() {
        return new NotebookAssignedDialogFragment();
    }

    public NotebookAssignedDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_fragment_notebook_assigned, null);

        recoverViews(view);

        return view;
    }

    private void recoverViews(View view) {

        notebookText = (TextView) view.findViewById(R.id.notebook_assigned_text);

        acceptButton = (TextView) view.findViewById(R.id.notebook_assigned_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Without a notebook the text keeps whatever the layout holds; the name fills the
        // placeholder of the string resource.
        if (notebook != null) {
            notebookText.setText(getString(R.string.notebook_has_been_assigned_to_your_profiles, notebook.getName()));
        }
    }

    public void setNotebook(Notebook notebook) {
        // Only stores the value; a call after the view exists leaves the text unchanged.
        this.notebook = notebook;
    }
}

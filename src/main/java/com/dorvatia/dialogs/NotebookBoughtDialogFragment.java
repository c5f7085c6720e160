/*
 * Shows a dialog after a notebook purchase, with the notebook's name and picture and two choices
 * that each replace this dialog with another one. Assigning opens NotebookAssignedDialogFragment
 * and giving away opens GiveAwayDialogFragment. Each gets the same notebook before it is shown.
 * The notebook is read only while the view is built, so setNotebook has to come before show.
 */
package com.dorvatia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvatia.R;
import com.dorvatia.entity.Notebook;
import com.dorvatia.utils.RubioConstants;

public class NotebookBoughtDialogFragment extends ClosableDialogFragment {

    TextView notebookText;
    ImageView notebookIcon;

    TextView asignButton;
    TextView giveAwayButton;

    Notebook notebook;

    public static NotebookBoughtDialogFragment newInstance() {
        return new NotebookBoughtDialogFragment();
    }

    public NotebookBoughtDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_fragment_notebook_bought, null);

        recoverViews(view);

        return view;
    }

    private void recoverViews(View view) {

        notebookText = (TextView) view.findViewById(R.id.notebook_bought_text);
        notebookIcon = (ImageView) view.findViewById(R.id.notebook_bought_icon);

        asignButton = (TextView) view.findViewById(R.id.notebook_bought_assign);
        asignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog closes before the next one opens, and the same notebook, possibly
                // null, is handed on.
                dismiss();

                NotebookAssignedDialogFragment dialog = NotebookAssignedDialogFragment.newInstance();
                dialog.setNotebook(notebook);

                // Shown under the tag "diag", the same tag the give-away branch uses.
                dialog.show(getFragmentManager(), "diag");
            }
        });

        giveAwayButton = (TextView) view.findViewById(R.id.notebook_bought_give_away);
        giveAwayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                GiveAwayDialogFragment dialog = GiveAwayDialogFragment.newInstance();
                dialog.setNotebook(notebook);

                dialog.show(getFragmentManager(), "diag");
            }
        });

        // With no notebook the text and picture keep the layout's defaults; the picture URL is the
        // media base URL with the image path appended.
        if (notebook != null) {
            notebookText.setText(getString(R.string.have_you_bought, notebook.getName()));
            if (notebook.getImage() != null)
                ImageLoader.getInstance().displayImage(RubioConstants.MEDIA_URL + notebook.getImage(), notebookIcon);
        }
    }

    /**
     * Only stores the notebook; recoverViews is the single place it is read for display.
     */
    public void setNotebook(Notebook notebook) {
        this.notebook = notebook;
    }
}

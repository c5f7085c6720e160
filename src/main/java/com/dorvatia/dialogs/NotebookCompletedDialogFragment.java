/*
 * Congratulates the user on completing a notebook, showing its name and picture, with two buttons:
 * one opens ProfileActivity and the other opens CollectionsActivity. Each button closes the
 * dialog, starts its activity with the same slide animation and finishes the host activity. The
 * user therefore does not return to the screen that showed the dialog. The notebook must be set
 * before the view is built, since only recoverViews reads it.
 */
package com.dorvatia.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvatia.R;
import com.dorvatia.collections.CollectionsActivity;
import com.dorvatia.entity.Notebook;
import com.dorvatia.users.ProfileActivity;
import com.dorvatia.utils.RubioUtils;

public class NotebookCompletedDialogFragment extends ClosableDialogFragment {

    TextView notebookText;
    ImageView notebookIcon;

    TextView badgesButton;
    TextView collectionsButton;

    Notebook notebook;

    public static NotebookCompletedDialogFragment newInstance() {
        return new NotebookCompletedDialogFragment();
    }

    public NotebookCompletedDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_fragment_notebook_completed, null);

        recoverViews(view);

        return view;
    }

    private void recoverViews(View view) {

        notebookText = (TextView) view.findViewById(R.id.notebook_completed_text);
        notebookIcon = (ImageView) view.findViewById(R.id.notebook_completed_icon);

        badgesButton = (TextView) view.findViewById(R.id.notebook_completed_see_badges);
        badgesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                // Finishing after starting the next activity removes the host from the back stack;
                // the transition above applies to that swap.
                getActivity().finish();
            }
        });

        collectionsButton = (TextView) view.findViewById(R.id.notebook_completed_go_collections);
        collectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                Intent intent = new Intent(getActivity(), CollectionsActivity.class);
                // If a CollectionsActivity already exists in the task it is moved to the front
                // rather than a new one being created; the badges button sets no such flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                getActivity().finish();
            }
        });

        // Without a notebook the layout defaults stay; unlike the bought dialog, the picture URL
        // comes from RubioUtils.getNotebookImageUrl rather than being built here.
        if (notebook != null) {
            notebookText.setText(getString(R.string.have_you_completed_notebook, notebook.getName()));
            if (notebook.getImage() != null)
                ImageLoader.getInstance().displayImage(RubioUtils.getNotebookImageUrl(notebook), notebookIcon);
        }
    }

    /**
     * Only stores the notebook; calling it after the view exists changes nothing on screen.
     */
    public void setNotebook(Notebook notebook) {
        this.notebook = notebook;
    }
}

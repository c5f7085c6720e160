/*
 * Shows a dialog for a notebook the user already owns, with the notebook's picture and one button
 * that leaves the current screen. The notebook can be passed through setNotebook either before or
 * after the view exists. If it comes first, recoverViews loads the picture. If the icon is already
 * in place, setNotebook loads it itself. The button closes the dialog, opens the next screen and
 * finishes the host activity.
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
import com.dorvatia.collections.CuadernoActivity;
import com.dorvatia.entity.Notebook;
import com.dorvatia.users.ProfilesActivity;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioUtils;

public class NotebookAlreadyBoughtDialogFragment extends ClosableDialogFragment {

    ImageView notebookIcon;
    TextView seeButton;

    /**
     * Null until setNotebook is called with a non-null value; the click handler reads its id.
     */
    Notebook notebook;

    public static NotebookAlreadyBoughtDialogFragment newInstance() {
        return new NotebookAlreadyBoughtDialogFragment();
    }

    public NotebookAlreadyBoughtDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_fragment_notebook_already_bougth, null);

        recoverViews(view);

        return view;
    }

    private void recoverViews(View view) {

        notebookIcon = (ImageView) view.findViewById(R.id.notebook_icon);

        seeButton = (TextView) view.findViewById(R.id.notebook_see);
        seeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                Intent intent;

                // The current profile picks the target: with one, the notebook screen opens with
                // the id under the key "intentNotebook"; without one, the profiles screen opens
                // and no id is passed.
                if (RubioUtils.getCurrentProfile() != null) {
                    intent = new Intent(getActivity(), CuadernoActivity.class);
                    intent.putExtra("intentNotebook", notebook.getId());
                } else {
                    intent = new Intent(getActivity(), ProfilesActivity.class);

                }

                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                // Finishing the host after starting the next activity takes it off the back stack,
                // and the transition set just above animates that swap.
                getActivity().finish();
            }
        });


        // Covers the case where setNotebook ran before the view was built, when the icon field was
        // still null; the URL is the media base with the image path appended.
        if (notebook != null && notebook.getImage() != null) {
            ImageLoader.getInstance().displayImage(RubioConstants.MEDIA_URL + notebook.getImage(), notebookIcon);
        }
    }

    public void setNotebook(Notebook notebook) {
        // A null argument is ignored, so a notebook set earlier stays in place.
        if (notebook != null) {
            this.notebook = notebook;

            // Once the view exists the picture loads here right away; before that the icon is null
            // and recoverViews does the loading instead.
            if (notebookIcon != null && notebook.getImage() != null) {
                ImageLoader.getInstance().displayImage(RubioUtils.getNotebookImageUrl(notebook), notebookIcon);
            }
        }
    }
}

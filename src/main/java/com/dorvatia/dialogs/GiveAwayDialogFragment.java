/*
 * Dialog for giving a bought notebook to another user by email. Send checks the email field and
 * calls RestService.giveNotebook; a success code closes this dialog and opens
 * NotebookGaveAwayDialogFragment. Cancel and the inherited close view both go through hideDialog,
 * which goes back to NotebookBoughtDialogFragment for the same notebook. For that reason
 * setNotebook must be called before the dialog is shown.
 */
package com.dorvatia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.dto.Response;
import com.dorvatia.service.RestService;
import com.dorvatia.service.RetrofitCallback;
import com.dorvatia.utils.RubioUtils;

public class GiveAwayDialogFragment extends ClosableDialogFragment {

    public static GiveAwayDialogFragment newInstance() {
        return new GiveAwayDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_give_away, null);
        recoverViews(view);
        return view;
    }

    Notebook notebook;

    private void recoverViews(View view) {
        final EditText email = (EditText) view.findViewById(R.id.give_away_email);

        TextView send = (TextView) view.findViewById(R.id.give_away_button);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked. The text is not trimmed, so a field that holds just
                // spaces is still sent.
                if( email.getText().toString().length() > 0 ) {
                    RestService.giveNotebook(email.getText().toString(), notebook.getId(), new RetrofitCallback<Response>() {
                        @Override
                        public void success(Response response, retrofit.client.Response rawResponse) {
                            // A missing response or meta shows the generic error, meta error 0
                            // counts as success, and any other code shows the server's message.
                            if( response==null || response.getMeta()==null ) {
                                RubioUtils.showErrorMessage(RubioApplication.getContext(),getString(R.string.an_error_has_been_occurred));
                            }
                            else if( response.getMeta().getError()==0 ) {
                                dismiss();
                                NotebookGaveAwayDialogFragment notebookGaveAwayDialogFragment = NotebookGaveAwayDialogFragment.newInstance();
                                notebookGaveAwayDialogFragment.show(getFragmentManager(), "Diag");
                            }
                            else {
                                RubioUtils.showErrorMessage(RubioApplication.getContext(),response.getMeta().getMessage());
                            }
                        }
                    });
                } else {
                    // Here getActivity supplies the context, while the network callback above uses
                    // the application context.
                    RubioUtils.showErrorMessage(getActivity(),getString(R.string.all_fields_are_required));
                }
            }
        });

        TextView cancel = (TextView) view.findViewById(R.id.give_away_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDialog();
            }
        });
    }

    public void setNotebook(Notebook notebook) {
        this.notebook = notebook;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setting a listener replaces any earlier one on close, so closing follows the same path
        // as cancel.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDialog();
            }
        });
    }

    private void hideDialog() {
        dismiss();

        NotebookBoughtDialogFragment notebookDialog = NotebookBoughtDialogFragment.newInstance();

        notebookDialog.setNotebook(notebook);

        notebookDialog.show(getFragmentManager(),"diag");
    }
}

/*
 * Asks for an email address and sends a password recovery request for it through RestService. An
 * empty field shows an error and keeps the dialog open. When the response's meta has error 0, the
 * dialog closes and RecoverPasswordInfoDialogFragment opens with the address in its arguments
 * under "email", the key that dialog reads back. A non-zero error shows the server's message and a
 * response without meta shows a generic error. In both of those cases the dialog stays open so the
 * address can be corrected. The close and cancel controls only dismiss it.
 */
package com.dorvatia.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.entity.dto.Response;
import com.dorvatia.service.RestService;
import com.dorvatia.service.RetrofitCallback;
import com.dorvatia.utils.RubioUtils;

public class RecoverPasswordDialogFragment extends DialogFragment  {

    public static RecoverPasswordDialogFragment newInstance() {
        return new RecoverPasswordDialogFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_lost_password, null);

        recoverViews(view);

        return view;
    }

    private void recoverViews(View view) {

        ImageView close = (ImageView) view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        final EditText email = (EditText) view.findViewById(R.id.recover_pass_email);

        TextView send = (TextView) view.findViewById(R.id.recover_pass_send);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only an empty string is rejected; no trimming or format check happens here.
                if (!email.getText().toString().isEmpty()) {

                    RestService.getPassRequest(email.getText().toString(), new RetrofitCallback<Response>() {
                        @Override
                        public void success(Response response, retrofit.client.Response rawResponse) {

                            // A missing response or meta falls to the generic error message
                            // instead of the server's.
                            if (response!=null && response.getMeta()!=null) {
                                if (response.getMeta().getError() == 0) {
                                    dismiss();
                                    RecoverPasswordInfoDialogFragment recoverPass = RecoverPasswordInfoDialogFragment.newInstance();
                                    Bundle arg = new Bundle();
                                    // The field is read again when the response arrives, so text
                                    // changed while waiting is what the next dialog shows.
                                    arg.putString("email", email.getText().toString());
                                    // The key must match the "email" that the info dialog reads in
                                    // onCreateView.
                                    recoverPass.setArguments(arg);
                                    recoverPass.show(getFragmentManager(), "Diag");

                                } else {
                                    RubioUtils.showErrorMessage(getActivity(), response.getMeta().getMessage());
                                }
                            } else {
                                RubioUtils.showErrorMessage(getActivity(), getString(R.string.an_error_has_been_occurred));
                            }
                        }
                    });
                } else {
                    RubioUtils.showErrorMessage(getActivity(), getString(R.string.all_fields_are_required));
                }
            }
        });

        TextView cancel = (TextView) view.findViewById(R.id.recover_pass_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setCancelable(false); // no se puede quitar
    }

}

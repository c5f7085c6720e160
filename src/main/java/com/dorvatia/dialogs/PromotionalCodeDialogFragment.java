/*
 * Lets the user type a promotional code and exchanges it through RestService. An empty field shows
 * a message and keeps the dialog open. Otherwise the request is sent and the dialog stays until
 * the response arrives. A meta error of 0 shows a success message and notifies the optional
 * handler, and a non-zero error shows the server's message. Every call to success ends by
 * dismissing the dialog. setHandler has to be called before the code is sent for the notification
 * to reach anyone.
 */
package com.dorvatia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.entity.dto.Response;
import com.dorvatia.service.RestService;
import com.dorvatia.service.RetrofitCallback;
import com.dorvatia.utils.RubioUtils;

public class PromotionalCodeDialogFragment extends ClosableDialogFragment {

    /**
     * Optional; when null a successful exchange is only shown as a message.
     */
    PromotionalCodeExangeHandler handler;

    public static PromotionalCodeDialogFragment newInstance() {
        return new PromotionalCodeDialogFragment();
    }

    public PromotionalCodeDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_fragment_promotional_code, null);

        recoverViews(view);

        return view;
    }

    private void recoverViews(View view) {

        // Final so the click listener can read the field when the button is pressed.
        final TextView codeTextView = (TextView) view.findViewById(R.id.promotional_code_code);

        TextView send = (TextView)  view.findViewById(R.id.promotional_code_exchange);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is not trimmed, so a code made only of spaces is sent as typed.
                if (codeTextView.getText().toString().isEmpty())
                {
                    RubioUtils.showMessage(getString(R.string.all_fields_are_required));
                } else {
                    RestService.usePromotion(codeTextView.getText().toString(), new RetrofitCallback<Response>() {
                        @Override
                        public void success(Response resp, retrofit.client.Response response) {

                            // A null response or meta shows nothing, yet the dialog is still
                            // closed below.
                            if (resp != null && resp.getMeta() != null)
                            {
                                if (resp.getMeta().getError() == 0) {
                                    RubioUtils.showMessage(getString(R.string.code_exchanged_success));

                                    if (handler != null)
                                        handler.onCodeExangeSucess();
                                } else {
                                    RubioUtils.showErrorMessage(getActivity(), resp.getMeta().getMessage());
                                }
                            }

                            // Reached for accepted, rejected and empty responses alike, so a
                            // rejected code also closes the dialog and has to be typed again in a
                            // new one.
                            dismiss();
                        }
                    });
                }
            }
        });

    }

    public void setHandler(PromotionalCodeExangeHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false); // no se puede quitar
    }

    /**
     * Callback for a code the server accepted, called after the success message appears.
     */
    public interface PromotionalCodeExangeHandler {
        void onCodeExangeSucess();

    }
}

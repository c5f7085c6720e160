/*
 * Confirmation dialog for buying one notebook with rubis. The caller sets the notebook, the
 * current rubi balance and an optional finish handler before the view is built. Pressing continue
 * sends the purchase through RestService. On a success code it notifies the handler and opens
 * NotebookAssignedDialogFragment for the same notebook.
 */
package com.dorvatia.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.dto.Response;
import com.dorvatia.events.FinishProcessHandler;
import com.dorvatia.service.RestService;
import com.dorvatia.service.RetrofitCallback;
import com.dorvatia.utils.RubioUtils;

public class BuyConfirmDialogFragment extends ClosableDialogFragment {

    public static BuyConfirmDialogFragment newInstance() {
        BuyConfirmDialogFragment fragment = new BuyConfirmDialogFragment();
        return fragment;
    }

    Notebook notebook;

    TextView continueBtn;

    int rubis;

    FinishProcessHandler onBuyFinishHandler;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_buy_confirm, null);
        recoverViews(view);
        return view;
    }

    private void recoverViews(View view) {
        TextView title = (TextView) view.findViewById(R.id.buy_confirm_text);

        TextView rubiText = (TextView) view.findViewById(R.id.buy_confirm_rubis_text);

        // The price is cast to int before display, so a price of 4.99 is shown as "4".
        if (notebook != null) {
            title.setText(getString(R.string.price_of_notebook_is, notebook.getName(), String.valueOf((int)notebook.getPrice())));
        }

        // rubis defaults to 0, so the balance line is filled in unless a negative value was set; a
        // negative value leaves the layout's own text.
        if( rubis >=0 ) {
            rubiText.setText(getString(R.string.actually_you_have, String.valueOf(rubis)));
        }

        continueBtn = (TextView) view.findViewById(R.id.buy_confirm_button);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so repeated taps cannot send a second purchase while the
                // request is pending; it is enabled again when the response arrives.
                continueBtn.setEnabled(false);
                buyNotebook();
            }
        });
    }

    public void setNotebook( Notebook notebook ) {
        this.notebook = notebook;
    }

    public void setRubis( int rubis ) {
        this.rubis = rubis;
    }

    private void buyNotebook() {
        final Dialog dialog = RubioUtils.createDialog(getActivity());
        RestService.purchaseNotebook( notebook.getId(), new RetrofitCallback<Response>() {
            @Override
            public void success(Response response, retrofit.client.Response response2) {
                dialog.dismiss();
                // Meta error 0 marks a successful purchase. Any other code shows the server's
                // message, or a generic error when it has none. That message is posted to the UI
                // thread, and only while the fragment still has an activity.
                if( response==null || response.getMeta()==null ) {
                }
                else if( response.getMeta().getError()==0 ) {
                    if( onBuyFinishHandler!=null ) {
                        onBuyFinishHandler.onFinishProcess();
                    }

                    NotebookAssignedDialogFragment notebookAssignedDialog = NotebookAssignedDialogFragment.newInstance();

                    notebookAssignedDialog.setNotebook(notebook);

                    notebookAssignedDialog.show(getFragmentManager(), "diag");
                } else if( getActivity()!=null ) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if( response.getMeta().getMessage()!=null ) {
                                RubioUtils.showMessage(response.getMeta().getMessage());
                            } else {
                                RubioUtils.showMessage(getString(R.string.an_error_has_been_occurred));

                            }
                        }
                    });
                }

                // Reached on every successful callback whatever the response holds, so this dialog
                // closes after each answer.
                continueBtn.setEnabled(true);
                dismiss();
            }
        });
    }

    public void setOnBuyFinishHandler(FinishProcessHandler onBuyFinishHandler) {
        this.onBuyFinishHandler = onBuyFinishHandler;
    }
}

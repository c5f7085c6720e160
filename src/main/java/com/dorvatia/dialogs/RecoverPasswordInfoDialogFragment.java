/*
 * Confirms that recovery instructions were sent, adding the address from the arguments to the
 * layout's text. Close and continue both just dismiss. Arguments must be set before the dialog is
 * shown, because onCreateView reads them without a null check.
 */
package com.dorvatia.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvatia.R;

public class RecoverPasswordInfoDialogFragment extends DialogFragment {

    String email;

    public static RecoverPasswordInfoDialogFragment newInstance() {
        return new RecoverPasswordInfoDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_lost_password_info, null);

        // Read in onCreateView, so a recreated fragment takes the address back from its arguments
        // bundle.
        email = getArguments().getString("email");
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


        TextView recoverText = (TextView) view.findViewById(R.id.recover_pass_text);
        // A space and the address are appended to the layout text; for example "Sent to" and "x"
        // give "Sent to x", and a null address leaves only a trailing space. Each new view starts
        // from the layout text, so the address is not added twice.
        recoverText.setText(recoverText.getText() + " " + (email!=null?email:""));

        TextView continueBtn = (TextView)  view.findViewById(R.id.recover_pass_continue);
        continueBtn.setOnClickListener(new View.OnClickListener() {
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

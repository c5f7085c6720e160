/*
 * Dialog offering four coin packages. Each offer's click passes a fixed amount to buyCoins, which
 * starts BuyCoinsActivity with that amount and closes the dialog. The purchase itself is left to
 * that activity.
 */
package com.dorvatia.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.shop.BuyCoinsActivity;

public class BuycoinsDialogFragment extends ClosableDialogFragment {

    TextView firstOffer;

    TextView secondOffer;

    TextView thirdOffer;

    TextView fourthOffer;

    public static BuycoinsDialogFragment newInstance() {
        BuycoinsDialogFragment fragment = new BuycoinsDialogFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_buy_coins, null);
        recoverViews(view);
        return view;
    }

    private void recoverViews(View view) {

        firstOffer = (TextView) view.findViewById(R.id.buy_coins_first_offer);
        firstOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The four offers pass 100, 200, 1000 and 2000 in that order; the value reaches
                // BuyCoinsActivity as the coinsOption extra.
                buyCoins(100);
            }
        });

        secondOffer = (TextView) view.findViewById(R.id.buy_coins_second_offer);
        secondOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(200);
            }
        });

        thirdOffer= (TextView) view.findViewById(R.id.buy_coins_third_offer);
        thirdOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(1000);
            }
        });

        fourthOffer = (TextView) view.findViewById(R.id.buy_coins_fourth_offer);
        fourthOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(2000);
            }
        });

    }

    /**
     * option is forwarded unchanged. dismiss runs after startActivity, so the dialog is already
     * gone when the user comes back.
     */
    private void buyCoins(int option) {
        Intent intent = new Intent(getActivity(),BuyCoinsActivity.class);
        intent.putExtra("coinsOption",option);
        getActivity().startActivity(intent);
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar, and not cancelable, so back presses and outside taps do not close the
        // dialog; picking an offer does.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }
}

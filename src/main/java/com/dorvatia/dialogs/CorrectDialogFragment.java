/*
 * Dialog shown after a correct answer. It displays a progress value on a read-only seek bar, the
 * current profile's picture and a configurable button. Callers set progressValue, buttonText and
 * the button listener before the view is created, because recoverViews reads them only once.
 */
package com.dorvatia.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.entity.Profile;
import com.dorvatia.utils.RubioUtils;

public class CorrectDialogFragment extends ClosableDialogFragment {

    public static CorrectDialogFragment newInstance() {
        return new CorrectDialogFragment();
    }

    ImageView icon;

    TextView dialogButton;

    public String buttonText;

    View.OnClickListener buttonListener;

    SeekBar seekBar;

    public int progressValue;

    Bitmap profileBitmap;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_correct, null);
        recoverViews(view);
        return view;
    }

    private void recoverViews(View view) {

        icon = (ImageView) view.findViewById(R.id.correct_dialog_icon);

        dialogButton = (TextView) view.findViewById(R.id.correct_dialog_next);

        seekBar = (SeekBar) view.findViewById(R.id.correct_level_progress);

        // The bar only displays progressValue. Disabling it, making it non-clickable and consuming
        // every touch keep the user from moving the thumb.
        seekBar.setProgress(progressValue);
        seekBar.setEnabled(false);
        seekBar.setClickable(false);

        seekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // the listener has consumed the event
            }
        });

        // Without buttonText the layout's own label stays, and without a listener the button gets
        // no click action here.
        if( buttonText != null ) {
            dialogButton.setText(buttonText);
        }

        if( buttonListener != null ) {
            dialogButton.setOnClickListener(buttonListener);
        }

        Profile profile = RubioUtils.getCurrentProfile();

        // With no current profile the icon keeps its layout image; otherwise the stored bytes are
        // decoded into profileBitmap and shown.
        if( profile!= null ) {
            profileBitmap = RubioUtils.convertBytesToBitmap(profile.getImageBytes(), 1);
            icon.setImageBitmap(profileBitmap);
        }
    }

    public void setButtonListener(View.OnClickListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

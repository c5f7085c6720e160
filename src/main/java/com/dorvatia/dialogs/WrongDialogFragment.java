/*
 * Shows the current profile's picture together with back, next and try-again buttons whose
 * handlers and visibility are set by the caller. The public flags and the setters only store
 * values, and recoverViews applies them when onCreateView inflates the layout. Because of that,
 * they must be set before the dialog's view is created; changing them later has no effect on a
 * view that is already shown.
 */
package com.dorvatia.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.entity.Profile;
import com.dorvatia.utils.RubioUtils;

public class WrongDialogFragment extends ClosableDialogFragment {

	public boolean backVisible = true;
	public boolean nextVisible = true;	
	
	ImageView icon;
	TextView backButton;
	TextView nextButton;
	TextView tryAgainButton;
	
	Bitmap profileBitmap;
	
	View.OnClickListener backListener;
	View.OnClickListener nextListener;
	View.OnClickListener tryAgainListener;
	
	public static WrongDialogFragment newInstance() {
		return new WrongDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment_wrong, null);
		recoverViews(view);
		return view;
	}
	
	private void recoverViews(View view){
		icon = (ImageView)view.findViewById(R.id.icorrect_icon);
		backButton = (TextView)view.findViewById(R.id.wrong_dialog_back);
		nextButton = (TextView)view.findViewById(R.id.wrong_dialog_next);
		tryAgainButton = (TextView)view.findViewById(R.id.wrong_dialog_try_again);
		// GONE removes a hidden button from the layout entirely.
		backButton.setVisibility(backVisible ? View.VISIBLE : View.GONE);
		nextButton.setVisibility(nextVisible ? View.VISIBLE : View.GONE);
		// A null listener leaves that button with no click handler.
		if (backListener != null){
			backButton.setOnClickListener(backListener);
		}
		if (nextListener != null){
			nextButton.setOnClickListener(nextListener);
		}
		if (tryAgainListener != null){
			tryAgainButton.setOnClickListener(tryAgainListener);
		}
		Profile profile =  RubioUtils.getCurrentProfile();
		// With no current profile, the icon keeps whatever image the layout sets.
		if (profile != null) {
			profileBitmap = RubioUtils.convertBytesToBitmap(profile.getImageBytes(), 1);
			icon.setImageBitmap(profileBitmap);			
		}
	}
	
	public void setBackButtonListener(View.OnClickListener listener) {
		backListener = listener;
	}
	
	public void setNextButtonListener(View.OnClickListener listener) {
		nextListener = listener;
	}
	
	public void setTryAgainButtonListener(View.OnClickListener listener) {
		tryAgainListener = listener;
	}
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
		// Not cancelable, so the back key and taps outside the dialog do not close it.
		setCancelable(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}

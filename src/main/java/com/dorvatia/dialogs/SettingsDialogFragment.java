/*
 * Builds the settings dialog: sound and music toggles that write their state straight to
 * RubioUtils, a button to restore purchased notebooks that only logged-in users can see, a
 * tappable contact address, and a language spinner. onCreateView inflates the layout and
 * recoverViews wires the views, ending with initSpinners. Picking a different language saves it,
 * applies it to the activity's base context, and replaces this dialog with a new instance so the
 * views are built again.
 */
package com.dorvatia.dialogs;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvatia.BaseProfileActivity;
import com.dorvatia.R;
import com.dorvatia.shop.GooglePlayNotebookRetrieveActivity;
import com.dorvatia.utils.RubioUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsDialogFragment extends ClosableDialogFragment {

	ToggleButton soundOption;
	ToggleButton musicOpion;
	TextView advice;
	TextView retrieveButton;
	
	/**
	 * Holds the display texts; its positions line up with the langs list built in initSpinners.
	 */
	ArrayAdapter<String> langAdapter;

	public static SettingsDialogFragment newInstance() {
		return new SettingsDialogFragment();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment_settings, null);
		recoverViews(view);
		return view;
	}

	private void recoverViews(View view) {
		soundOption = (ToggleButton)view.findViewById(R.id.settings_sound_switch);
		// The toggles use click listeners, not checked-change listeners, so this setChecked does
		// not write the stored value back.
		soundOption.setChecked(RubioUtils.areSoundsEnabled());
		soundOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// By the time a click reaches the listener the toggle has already flipped, so
				// isChecked is the new state.
				RubioUtils.setAppSoundsEnabled(soundOption.isChecked());				
			}
		});
		musicOpion = (ToggleButton)view.findViewById(R.id.settings_music_switch);
		musicOpion.setChecked(RubioUtils.isMusicEnabled());
		musicOpion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RubioUtils.setAppMusicEnabled(musicOpion.isChecked());
				if (musicOpion.isChecked()) {
					// Playback only starts when the host is not a BaseProfileActivity; switching
					// music off always calls stopMusic.
					if (!(getActivity() instanceof BaseProfileActivity)){
						RubioUtils.playMusic();
					}
				} else {
					RubioUtils.stopMusic();
				}
				
			}
		});
		retrieveButton = (TextView)view.findViewById(R.id.settings_retrieve_shopping);
		retrieveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), GooglePlayNotebookRetrieveActivity.class);
				// Started through the activity, so the result for RECOVER_NOTEBOOKS_REQUEST_CODE
				// reaches the activity's onActivityResult after this dialog is dismissed.
				getActivity().startActivityForResult(i, GooglePlayNotebookRetrieveActivity.RECOVER_NOTEBOOKS_REQUEST_CODE);
				getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
				dismiss();
			}
		});				
		// INVISIBLE keeps the button's space in the layout, unlike GONE.
		retrieveButton.setVisibility(RubioUtils.isLoggedIn() ? View.VISIBLE : View.INVISIBLE);
		
		advice = (TextView)view.findViewById(R.id.settings_advice);		
		String text = getString(R.string.if_you_want_to_contact_with_rubio);
		final String mailContact = getString(R.string.email_contact);
		SpannableString ss = new SpannableString(text + " " + mailContact);
		ClickableSpan clickableSpan = new ClickableSpan() {		
		    @Override
		    public void onClick(View textView) {
		    	 Intent intent=new Intent(android.content.Intent.ACTION_VIEW);	    	 
		    	 Uri data = Uri.parse("mailto:" + mailContact);	    	
		    	 intent.setData(data);	    	 
		    	 // The chooser, titled with R.string.send, lets the user pick which app handles
		    	 // the mailto link.
		    	 startActivity(Intent.createChooser(intent, getString(R.string.send)));
		    }
		    @Override
		    public void updateDrawState(TextPaint ds) {              
		        super.updateDrawState(ds);
		        // super sets the usual link style, then only the colour is replaced with white.
		        ds.setColor(getResources().getColor(R.color.white));
		    }
		};
		// Skips the joining space. For a 10-character text and a 15-character address, start is 11
		// and end is 26.
		int start = text.length() + 1;
		int end = start + mailContact.length();
		ss.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// ClickableSpan only gets taps when the TextView uses LinkMovementMethod; the transparent
		// highlight hides the tap background.
		advice.setMovementMethod(LinkMovementMethod.getInstance());
		advice.setHighlightColor(getResources().getColor(android.R.color.transparent));
	    advice.setText(ss);
	    
	    initSpinners(view);
		
	}

	private void initSpinners(View view) {
		// Copied into an ArrayList because Arrays.asList is fixed-size and the remove and add
		// calls below would throw UnsupportedOperationException.
		final List<String> langs = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.languages)));
		// languages and languages_text are parallel arrays, so both lists are reordered together
		// to keep index i matching.
		List<String> texts = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.languages_text)));
		final String currentLang = RubioUtils.getSelectedLanguage();
		
		// Move the current language to the top of the list
	    int i;
		for (i = 0; i < langs.size(); i++) {
			if (langs.get(i).equals(currentLang)) {
				break;
			}
		}
		// For langs [es, en, ca] with current language en, i is 1, giving [en, es, ca]. If no code
		// matches, i equals the size and the order is left as it is.
		if (i < langs.size()) {
			String selLang = langs.remove(i);
			String selText = texts.remove(i);
			langs.add(0, selLang);
			texts.add(0, selText);
		}
	    
	    Spinner spinnerLang = (Spinner)view.findViewById(R.id.settings_lang_spinner);
	    spinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String selectedLang = langs.get(position);				
				// Position 0 now holds the current language, so the selection the spinner reports
				// when first shown matches currentLang and does nothing.
				if (!currentLang.equals(selectedLang)){
					RubioUtils.setSelectedLanguage(langs.get(position));
					RubioUtils.changeAppLanguage(getActivity().getBaseContext());					
					dismiss();	
					SettingsDialogFragment dialog = SettingsDialogFragment.newInstance();
					dialog.show(getFragmentManager(), "diag");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    langAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);
	    langAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    langAdapter.addAll(texts);
	    spinnerLang.setAdapter(langAdapter); 		
	}
}

/*
 * A numeric on-screen keypad, inflated from a layout and added to this FrameLayout. The ten digit
 * keys and the done key each play a key sound and then call the single handler set through
 * setKeyboardHandler; with no handler set, the presses only make the sound. show and hide switch
 * visibility and play a sound only when the visibility actually changes. In edit mode init is
 * skipped, so no keys exist and notepadImage stays null.
 */
package com.dorvatia.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.utils.RubioUtils;

public class Keyboard extends FrameLayout {


	/**
	 * Receives onKeyPress with a digit from 0 to 9 for each digit key, and onDoneKeyPress for the
	 * done key.
	 */
	public interface KeyboardHandler {
		public void onKeyPress(int number);
		public void onDoneKeyPress();
	}

	private KeyboardHandler handler;
	private ImageView notepadImage;

	public Keyboard(Context context) {
		super(context);
		if (!isInEditMode())
			init();
	}

	public Keyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
			init();
	}

	public Keyboard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
			init();
	}

	private void init() {
		// Inflated with no parent, then attached with addView at the end of init.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.keyboard_layout, null);
		
		// Each digit view's listener passes a fixed digit to pressNumberKey, so each layout id
		// must stay paired with the digit it shows.
		TextView keyboard_0 = (TextView)view.findViewById(R.id.keyboard_0);
		keyboard_0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressNumberKey(0);
			}
		});
		TextView keyboard_1 = (TextView)view.findViewById(R.id.keyboard_1);
		keyboard_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressNumberKey(1);
			}
		});
		TextView keyboard_2 = (TextView)view.findViewById(R.id.keyboard_2);
		keyboard_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressNumberKey(2);
			}
		});
		TextView keyboard_3 = (TextView)view.findViewById(R.id.keyboard_3);
		keyboard_3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressNumberKey(3);
			}
		});
		TextView keyboard_4 = (TextView)view.findViewById(R.id.keyboard_4);
		keyboard_4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressNumberKey(4);
			}
		});
		TextView keyboard_5 = (TextView)view.findViewById(R.id.keyboard_5);
		keyboard_5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressNumberKey(5);
			}
		});
		TextView keyboard_6 = (TextView)view.findViewById(R.id.keyboard_6);
		keyboard_6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressNumberKey(6);
			}
		});
		TextView keyboard_7 = (TextView)view.findViewById(R.id.keyboard_7);
		keyboard_7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressNumberKey(7);
			}
		});
		TextView keyboard_8 = (TextView)view.findViewById(R.id.keyboard_8);
		keyboard_8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressNumberKey(8);
			}
		});
		TextView keyboard_9 = (TextView)view.findViewById(R.id.keyboard_9);
		keyboard_9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressNumberKey(9);
			}
		});
		ImageView keyboard_done = (ImageView)view.findViewById(R.id.keyboard_done);
		keyboard_done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The done key plays the same key sound before it notifies the handler.
				RubioUtils.playAssetsSound(getContext(), "key.mp3");
				if (handler!=null) {
					handler.onDoneKeyPress();
				}
			}
		});
		// Kept in a field so that setNotepadButtonVisible can change it later.
		notepadImage = (ImageView)view.findViewById(R.id.keyboard_notepad);
		
		addView(view);
	}

	private void pressNumberKey(int number) {
		RubioUtils.playAssetsSound(getContext(), "key.mp3");

		if (handler!=null) {
			handler.onKeyPress(number);
		}
	}
	
	public void show() {
		// Both INVISIBLE and GONE count as a change, so the sound plays in either case.
		if (getVisibility()!=VISIBLE) {
			RubioUtils.playAssetsSound(getContext(), "keyboard.mp3");
		}
		setVisibility(VISIBLE);
	}
	
	public void hide() {
		// Hiding uses INVISIBLE, so the keypad keeps its layout space; the sound plays when
		// leaving either VISIBLE or GONE.
		if (getVisibility()!=INVISIBLE) {
			RubioUtils.playAssetsSound(getContext(), "keyboard.mp3");
		}
		setVisibility(INVISIBLE);
	}

	public void setKeyboardHandler(KeyboardHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * The listener is replaced on every call, even when hiding. Needs init to have run, so it
	 * fails in edit mode.
	 */
	public void setNotepadButtonVisible(boolean visible, View.OnClickListener listener) {
		notepadImage.setVisibility(visible?VISIBLE:INVISIBLE);
		notepadImage.setOnClickListener(listener);
	}

}

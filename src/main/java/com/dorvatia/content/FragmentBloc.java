/*
 * Shows a problem text above a DrawingView and lets the user switch between a pen mode and a
 * rubber mode, or close the screen. The host must call setProblemText before the fragment starts,
 * because the stored string reaches the TextView only in onStart. Each mode sets the drawing
 * view's colour and stroke width, marks its own button selected and clears the other, and pen mode
 * is applied as soon as the views are found.
 */
package com.dorvatia.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvatia.R;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.utils.view.DrawingView;

public class FragmentBloc extends RubioFragment {

	/**
	 * Held until onStart copies it into problemText, so a value set after onStart shows only at
	 * the next start.
	 */
	private String text;

	private TextView problemText;
	private ImageView closeImg;
	private ImageView penImg;
	private ImageView rubberImg;
	private DrawingView blocDrawView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.bloc_fragment, container, false);

		recoverViews(view);

		return view;
	}

	private void recoverViews(View view) {
		problemText = (TextView) view.findViewById(R.id.problem_text);
		blocDrawView = (DrawingView) view.findViewById(R.id.bloc_drawing_view);
		closeImg = (ImageView) view.findViewById(R.id.bloc_close);
		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Close goes through the activity's back handling, which pops this fragment when
				// it was put on the back stack, as ProblemFragment's notepad button does.
				getActivity().onBackPressed();
			}
		});

		penImg = (ImageView) view.findViewById(R.id.bloc_pen_button);
		penImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectPen();
			}
		});

		rubberImg = (ImageView) view.findViewById(R.id.bloc_rubber_button);
		rubberImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rubber mode paints in the operation_bg colour with a wider stroke (12 against
				// the pen's 5).
				rubberImg.setSelected(true);
				penImg.setSelected(false);
				blocDrawView.setColor(getResources()
						.getColor(R.color.operation_bg));
				blocDrawView.setStrokeWidth(12f);

			}
		});

		// Pen settings are applied at creation so exactly one button is selected and the drawing
		// view has a defined colour and width before the first stroke.
		selectPen();
	}

	private void selectPen() {
		penImg.setSelected(true);
		rubberImg.setSelected(false);
		blocDrawView.setColor(getResources().getColor(R.color.black));
		blocDrawView.setStrokeWidth(5f);
	}

	public void setProblemText(String text) {
		this.text = text;

	}

	@Override
	public void onStart() {
		super.onStart();
		problemText.setText(text);
	}

}

/*
 * Presents one operation for the user to answer and reacts to whether the answer is right. The
 * host supplies the page, a NavigableHandler and the operation through setOperation. onCreateView
 * creates an OperationResolver and wires it to the Keyboard and the OperationView, and both
 * onStart and setOperation reset and refill the screen. The forward arrow asks the resolver to
 * validate. Its callback plays a sound and then either records a correct result (stats, dialog,
 * database row, optional sync) or opens the wrong-answer dialog, which offers back, next and
 * retry.
 */
package com.dorvatia.content;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.dorvatia.BaseActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.dialogs.CorrectDialogFragment;
import com.dorvatia.dialogs.WrongDialogFragment;
import com.dorvatia.entity.Operation;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;
import com.dorvatia.events.NavigableHandler;
import com.dorvatia.service.ProfileIntentService;
import com.dorvatia.utils.OperationResolver;
import com.dorvatia.utils.OperationWrapper;
import com.dorvatia.utils.RubioUtils;
import com.dorvatia.utils.view.Keyboard;
import com.dorvatia.utils.view.OperationView;

import java.sql.SQLException;

public class OperationFragment extends RubioFragment {

	/**
	 * Current operation; fillData shows it only when page is also set, otherwise both arrows are
	 * hidden.
	 */
	OperationWrapper operation;
	ImageView next;
	ImageView prev;
	/**
	 * Set together by setOperation; they drive arrow visibility, the correct dialog's button text
	 * and which buttons the wrong dialog offers.
	 */
	boolean hasPreviousOperation;
	boolean hasNextOperation;
	Keyboard keyBoard;
	private OperationResolver operationResolver;

	/**
	 * Optional: every use is null-checked, so the back, next and dialog navigation quietly do
	 * nothing while it is unset.
	 */
	NavigableHandler navigableHandler;

	private OperationView operationView;

	private Page page;

	public static OperationFragment create() {
		return new OperationFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.operation_fragment, container,
				false);

		// The resolver must exist before recoverViews, which gives it the keyboard and hands its
		// view handler to the OperationView.
		createOperationResolver();

		recoverViews(view);

		return view;
	}

	private void createOperationResolver() {
		operationResolver = new OperationResolver();
		// This callback is the only path into saveResult and showWrongDialog; it fires when
		// validateResult is called from the forward arrow.
		operationResolver
				.setValidationHandler(new OperationResolver.ValidationHandler() {

					@Override
					public void isCorrect(boolean correct) {
						if (correct) {
							RubioUtils.playAssetsSound(getActivity(),
									"ejercicio_correcto.mp3");
							saveResult();
						} else {
							RubioUtils.playAssetsSound(getActivity(),
									"ejercicio_incorrecto.mp3");
							showWrongDialog();
						}
					}
				});

	}

	private void recoverViews(View view) {
		keyBoard = (Keyboard) view.findViewById(R.id.operation_keyboard);
		operationResolver.setKeyboard(keyBoard);

		next = (ImageView) view.findViewById(R.id.operation_next);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The forward arrow never navigates by itself; moving on happens from the dialog
				// that the validation result opens.
				operationResolver.validateResult();

			}
		});
		prev = (ImageView) view.findViewById(R.id.operation_prev);
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (navigableHandler != null) {
					navigableHandler.previous();
				}

			}
		});
		operationView = (OperationView) view.findViewById(R.id.operation_view);
		operationView.setOperationViewHandler(operationResolver
				.getOperationViewHandler());

	}

	public void setOperation(OperationWrapper op, boolean hasPreviuos,
			boolean hasNext) {
		this.operation = op;
		this.hasPreviousOperation = hasPreviuos;
		this.hasNextOperation = hasNext;
		// Before the fragment is added the values are only stored; onStart later clears and fills
		// the views with them.
		if (isAdded()) {
			clear();
			fillData();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		clear();
		fillData();
	}

	public void setPage(Page page) {
		this.page = page;
	}

	private void fillData() {

		// page is dereferenced for the analytics screen name, so both page and operation must be
		// non-null here.
		if (page != null && operation != null) {
			RubioApplication.setAnalyticsScreenVisit(getString(
					R.string.analytics_notebook_level_operation, page
							.getNotebook().getId(), page.getId(), operation
							.getContentId()));
			next.setVisibility(hasNextOperation ? View.VISIBLE
					: View.INVISIBLE);
			prev.setVisibility(hasPreviousOperation ? View.VISIBLE
					: View.INVISIBLE);
			// The operation is laid out once the view has been measured
			operationView.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						// Runs only once because it removes itself. Returning false cancels this
						// drawing pass, so the next frame shows the filled operation instead of an
						// empty one.
						@Override
						public boolean onPreDraw() {
							operationView.fillData(operation, getNumberSize());
							operationView.getViewTreeObserver()
									.removeOnPreDrawListener(this);
							return false;
						}
					});

		} else {
			next.setVisibility(View.INVISIBLE);
			prev.setVisibility(View.INVISIBLE);

		}

	}

	/**
	 * Divides the measured width, minus a side margin, by the operation's widest row plus one
	 * spacing slot. The dimension's pixel value is used as a percentage of the width. Example:
	 * width 1000 and a dimension of 10 give padding 100 and newWidth 900; with getMaxSize 8 the
	 * size is 900 / 9 = 100. An unmeasured view (width 0) yields 0.
	 */
	private int getNumberSize() {
		int width = operationView.getMeasuredWidth();
		int padding = getResources().getDimensionPixelSize(
				R.dimen.operation_percent_sides)
				* width / 100;
		int newWidth = width - padding;
		int spacing = 1;
		int tam = newWidth / (operation.getMaxSize() + spacing);
		Log.i("Rubio", "numberSize en Fragment: " + tam);

		return tam;
	}

	/**
	 * Hides the keyboard and resets the resolver and the view, so a retry or a newly set operation
	 * starts from empty input.
	 */
	private void clear() {
		keyBoard.setVisibility(View.INVISIBLE);
		operationResolver.clear();
		operationView.clearData();

	}

	/**
	 * The dialog's button reads "next" only when another item follows and the second value of
	 * statStatus is false; otherwise it reads "accept".
	 */
	private void showCorrectDialog(final Page page,
			final Pair<Stat, Boolean> statStatus) {

		final Stat stat = statStatus.first;

		final CorrectDialogFragment dialog = CorrectDialogFragment
				.newInstance();
		dialog.buttonText = hasNextOperation ? getString(R.string.next_dialog)
				: getString(R.string.accept);
		// Progress is a truncated percentage, e.g. 3 of 8 correct gives 300 / 8 = 37; a null stat
		// shows 0.
		dialog.progressValue = (stat == null) ? 0
				: (stat.getOperationsOk() * 100 / stat.getOperationsTotal());
		if (statStatus.second) {
			dialog.buttonText = getString(R.string.accept);
		}
		dialog.setButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// A fully completed stat takes priority over moving to the next item; with neither
				// a completed stat nor a next item, the click backs out of the screen.
				if (stat != null && stat.getOperationsOk() == stat.getOperationsTotal()) {
					RubioUtils.showCompletedLevel(stat, statStatus.second,
							page, getActivity());
				} else if (hasNextOperation) {
					if (navigableHandler != null) {
						navigableHandler.next();
					}
				} else {
					getActivity().onBackPressed();
				}

			}
		});
		dialog.show(getFragmentManager(), "diag");
	}

	private void showWrongDialog() {

		final WrongDialogFragment dialog = WrongDialogFragment.newInstance();
		// The dialog's back and next buttons are offered only where the arrows would be visible.
		dialog.backVisible = hasPreviousOperation;
		dialog.nextVisible = hasNextOperation;
		dialog.setBackButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (navigableHandler != null) {
					navigableHandler.previous();
				}
				dialog.dismiss();

			}
		});
		dialog.setNextButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (navigableHandler != null) {
					navigableHandler.next();
				}
				dialog.dismiss();

			}
		});
		// Retry clears the input and refills, which relays out the operation on the next pre-draw;
		// the operation itself stays the same.
		dialog.setTryAgainButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clear();
				fillData();
				dialog.dismiss();

			}
		});
		dialog.show(getFragmentManager(), "diag");
	}

	/**
	 * Adds to the stats and shows the correct dialog before the result is written, so the dialog
	 * appears even if the later database write fails.
	 */
	private void saveResult() {
		Profile profile = RubioUtils.getCurrentProfile();
		ProfileResult result = operation.getProfileResult();
		// Counts 1 only when no result existed yet or the stored one was INCORRECT, so re-solving
		// an already correct operation adds 0.
		int addOperationsOk = (result == null) ? 1
				: ((result.getState() == ProfileResult.INCORRECT) ? 1 : 0);
		Pair<Stat, Boolean> statStatus = RubioUtils.addOperationOkToStats(
				profile, page, addOperationsOk);
		showCorrectDialog(page, statStatus);

		// The first result gets the id "<profileId>-<contentId>", e.g. "5-42". It points at an
		// Operation that carries only the content id and is cached on the wrapper for later saves.
		if (result == null) {
			Operation op = new Operation();
			op.setId(operation.getContentId());
			result = new ProfileResult();
			result.setId(profile.getId() + "-" + op.getId());
			result.setProfile(profile);
			result.setContent(op);
			operation.setProfileResult(result);
		}

		// Stores the operation's expected result, leftover and subresults in display form,
		// converted by inverseReplace.
		result.setResult(inverseReplace(operation.getResult()));
		result.setLeftover(inverseReplace(operation.getLeftOver()));

		// Subresults are copied in iteration order into an array of the same size; with null
		// subresults the stored subresults are left as they were.
		if (operation.getSubresults() != null) {
			String[] subs = new String[operation.getSubresults().size()];
			int i = 0;
			for (String subresult : operation.getSubresults()) {
				subs[i++] = inverseReplace(subresult);
			}
			result.setSubresults(subs);
		}

		result.setState(ProfileResult.CORRECT);
		result.setSync(false);
		try {
			Dao<ProfileResult, String> dao = ((BaseActivity) getActivity())
					.getHelper().getProfileResultDao();

			// Inserts a new row or overwrites the row with the same id, and marks it unsynced
			// through the setSync(false) call above.
			dao.createOrUpdate(result);

			// Only profiles with a positive id trigger a sync; other profiles keep the row locally
			// with sync false.
			if (profile.getId() > 0) {
				syncProfileResult(profile.getId(), result.getId());
			}

		} catch (SQLException e) {
			// A database error is only printed; the user has already seen the correct dialog.
			e.printStackTrace();
		}

	}

	/**
	 * Removes every '#' and turns each '$' into '.', e.g. "1#2$5" becomes "12.5"; null passes
	 * through.
	 */
	private String inverseReplace(String result) {
		if (result == null) {
			return null;
		}

		return result.replace("#", "").replace("$", ".");
	}

	private void syncProfileResult(Long profileId, String resultId) {
		Log.i("Rubio", "SYNC PROFILE RESULT: " + profileId + " RESULT: " + resultId);

		// Starts ProfileIntentService with ACTION_SYNC and extras naming the option, the profile
		// id and the result id to send.
		Intent serviceIntent = new Intent(Intent.ACTION_SYNC, null,
				getActivity(), ProfileIntentService.class);

		serviceIntent.putExtra("profileOption", ProfileIntentService.SYNC_PROFILE_RESULT);
		serviceIntent.putExtra("profileId", profileId);
		serviceIntent.putExtra("resultId", resultId);

		getActivity().startService(serviceIntent);
	}

	public void setNavigableHandler(NavigableHandler navigableHandler) {
		this.navigableHandler = navigableHandler;
	}
}

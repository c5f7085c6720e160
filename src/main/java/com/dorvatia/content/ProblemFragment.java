/*
 * Shows a problem made of an optional image and text, plus a row of answer cells with one child
 * per character of the expected result. Answers are checked through an OperationResolver attached
 * to the Keyboard, and the correct, wrong and retry flow works as in OperationFragment. The
 * keyboard's notepad button replaces the activity's container with a FragmentBloc that shows the
 * problem text. setPage must be called before any non-null problem is filled in, because fillData
 * reads the page's notebook id. Cells are sized from problemLayout's measured width, so they are
 * rebuilt on the first pre-draw.
 */
package com.dorvatia.content;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvatia.BaseActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.dialogs.CorrectDialogFragment;
import com.dorvatia.dialogs.WrongDialogFragment;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.Problem;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;
import com.dorvatia.events.NavigableHandler;
import com.dorvatia.service.ProfileIntentService;
import com.dorvatia.utils.OperationResolver;
import com.dorvatia.utils.RubioUtils;
import com.dorvatia.utils.view.Keyboard;
import com.dorvatia.utils.view.OperationView;

import java.sql.SQLException;

public class ProblemFragment extends RubioFragment {

	/**
	 * Its measured width is the basis for the answer cell size in getNumberSize.
	 */
	private View problemLayout;
	private Problem problem;
	private LinearLayout solutionLayout;
	private ImageView problemImage;
	private TextView problemText;
	private Keyboard keyBoard;
	private View problemTextContent;
	private ImageView problemIndicator;
	private Page page;

	ImageView next;
	ImageView prev;
	/**
	 * Set by setProblem; they control arrow visibility and the dialogs' navigation buttons.
	 */
	boolean hasPreviousOperation;
	boolean hasNextOperation;

	/**
	 * Optional: each call through it is null-checked.
	 */
	NavigableHandler navigableHandler;

	private OperationResolver operationResolver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_problem, container,
				false);
		// The resolver must exist before recoverViews registers the keyboard and before
		// createResultLayout uses its view handler.
		createOperationResolver();
		recoverViews(view);
		clear();
		// getView() is still null inside onCreateView, so this call fills the text and image but
		// leaves building the cells to the pre-draw listener.
		fillData();

		return view;
	}

	private void createOperationResolver() {
		operationResolver = new OperationResolver();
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

		keyBoard = (Keyboard) view.findViewById(R.id.problem_keyboard);
		keyBoard.setNotepadButtonVisible(true,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The notepad reads problem when it is clicked, so a problem must have
						// been set by then.
						FragmentBloc f = new FragmentBloc();
						f.setProblemText(problem.getTexto());
						FragmentManager fragmentManager = getActivity()
								.getFragmentManager();
						FragmentTransaction ft = fragmentManager
								.beginTransaction();

						ft.setCustomAnimations(R.anim.slide_left_fragment,
								R.anim.slide_left_out_fragment);

						// Being on the back stack lets back, or the pad's close button, pop the
						// pad and restore this fragment.
						ft.addToBackStack("fgmOp");

						ft.replace(R.id.container, f, "fgmOp");
						ft.commit();

					}
				});
		operationResolver.setKeyboard(keyBoard);

		problemTextContent = view.findViewById(R.id.problem_text_content);
		problemIndicator = (ImageView) view
				.findViewById(R.id.problem_text_indicator);
		problemImage = (ImageView) view.findViewById(R.id.problem_image);
		problemText = (TextView) view.findViewById(R.id.problem_text);
		solutionLayout = (LinearLayout) view
				.findViewById(R.id.problem_solution_layout);
		problemLayout = view.findViewById(R.id.problem_layout);
		// The result cells are built once the layout has been measured
		problemLayout.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// Cells need problemLayout's measured width for their size, so they are
						// built here, once, before the first draw, in place of any that setProblem
						// built unmeasured.
						if (problem != null) {
							clear();
							createResultLayout(solutionLayout,
									problem.getResultado());
						}
						problemLayout.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						// Cancelling this pass means the first frame drawn already holds the
						// measured cells.
						return false;
					}
				});
		next = (ImageView) view.findViewById(R.id.problem_next);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validates instead of navigating; moving on happens from the resulting dialog.
				operationResolver.validateResult();

			}
		});
		prev = (ImageView) view.findViewById(R.id.problem_prev);
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (navigableHandler != null) {
					navigableHandler.previous();
				}

			}
		});
	}

	public void setProblem(Problem problem, boolean hasPreviuos,
			boolean hasNext) {
		this.problem = problem;
		this.hasPreviousOperation = hasPreviuos;
		this.hasNextOperation = hasNext;

		// Once the fragment is added and its view exists, fillData rebuilds the cells at once
		// using the current measured width.
		if (isAdded()) {
			clear();
			fillData();
		}
	}

	public void setNavigableHandler(NavigableHandler navigableHandler) {
		this.navigableHandler = navigableHandler;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	@Override
	public void onStart() {
		// Adds no refill on start; content is filled only at view creation, in setProblem and on
		// retry.
		super.onStart();
	}

	private void clear() {
		// Removes only the cells and resets the resolver; unlike OperationFragment, the keyboard
		// stays visible.
		solutionLayout.removeAllViews();
		operationResolver.clear();
	}

	/**
	 * Divides the measured layout width, minus a side margin, by the number of result characters
	 * plus two spacing slots. Example: width 1000 and a dimension of 10 give newWidth 900; for
	 * "12.5" (length 4) the size is 900 / 6 = 150. Separators count as characters.
	 */
	private int getNumberSize() {
		int width = problemLayout.getMeasuredWidth();
		int padding = getResources().getDimensionPixelSize(
				R.dimen.operation_percent_sides)
				* width / 100;
		int newWidth = width - padding;
		int spacing = 2;
		int tam = newWidth / (problem.getResultado().length() + spacing);
		Log.i("Rubio", "numberSize en Fragment: " + tam);

		return tam;
	}

	private void fillData() {

		if (problem != null) {
			RubioApplication.setAnalyticsScreenVisit(getString(
					R.string.analytics_notebook_level_problem, page
							.getNotebook().getId(), page.getId(), problem
							.getId()));

			next.setVisibility(hasNextOperation ? View.VISIBLE
					: View.INVISIBLE);
			prev.setVisibility(hasPreviousOperation ? View.VISIBLE
					: View.INVISIBLE);

			// The image is shown only for a non-empty name; its URL is built from the problem and
			// the notebook id, otherwise the view takes no space.
			if (problem.getImage() != null && !problem.getImage().isEmpty()) {
				problemImage.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						RubioUtils
								.getProblemImageUrl(problem, page.getNotebook().getId()), problemImage);

			} else {
				problemImage.setVisibility(View.GONE);
			}

			problemText.setText(problem.getTexto());

			// A null or empty text hides the text block but keeps the indicator's space with
			// INVISIBLE.
			if ((problem.getTexto() != null && !problem.getTexto().isEmpty())) {
				problemTextContent.setVisibility(View.VISIBLE);
				problemIndicator.setVisibility(View.VISIBLE);
			} else {
				problemIndicator.setVisibility(View.INVISIBLE);
				problemTextContent.setVisibility(View.GONE);
			}
			if (getView() != null) {
				createResultLayout(solutionLayout, problem.getResultado());
			}
		}
	}

	/**
	 * Each character becomes one child in order: "." or "$" adds a float separator, with a flag
	 * telling whether it was ".", and every other character adds a result cell tied to the
	 * resolver's handler. Example: "12$5" yields cell, cell, separator, cell.
	 */
	protected void createResultLayout(LinearLayout parent, String result) {
		int tam = getNumberSize();
		for (int i = 0; i < result.length(); i++) {
			String in = String.valueOf(result.charAt(i));
			if (in.equals(".") || in.equals("$")) {
				OperationView.createFloatSeparator(getActivity(), parent, tam,
						in.equals("."));
			} else {
				OperationView.createResultCell(getActivity(), parent, in,
						null, tam, operationResolver.getOperationViewHandler());
			}

		}
	}

	private void showWrongDialog() {
		final WrongDialogFragment dialog = WrongDialogFragment.newInstance();
		dialog.backVisible = hasPreviousOperation;
		// Back and next are offered in the dialog only where the arrows are visible.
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
		dialog.setTryAgainButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry rebuilds the cells from scratch, which clears the typed answer.
				clear();
				fillData();
				dialog.dismiss();

			}
		});
		dialog.show(getFragmentManager(), "diag");
	}

	private void showCorrectDialog(final Page page,
			final Pair<Stat, Boolean> statStatus) {

		final Stat stat = statStatus.first;

		final CorrectDialogFragment dialog = CorrectDialogFragment
				.newInstance();
		dialog.buttonText = hasNextOperation ? getString(R.string.next_dialog)
				: getString(R.string.accept);
		// Truncated percentage, e.g. 3 of 8 gives 37; a null stat shows 0.
		dialog.progressValue = (stat == null) ? 0
				: (stat.getOperationsOk() * 100 / stat.getOperationsTotal());
		if (statStatus.second) {
			dialog.buttonText = getString(R.string.accept);
		}
		dialog.setButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// A completed stat wins over moving next; with neither a completed stat nor a next
				// item, the screen backs out.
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

	private void saveResult() {
		Profile profile = RubioUtils.getCurrentProfile();
		ProfileResult result = new ProfileResult();
		// The id "<profileId>-<problemId>" is also the lookup key below, so one row exists per
		// profile and problem.
		result.setId(profile.getId() + "-" + problem.getId());
		result.setProfile(profile);
		result.setContent(problem);
		// Saves the problem's expected answer, converted by inverseReplace, not the keys typed.
		result.setResult(inverseReplace(problem.getResultado()));
		result.setState(ProfileResult.CORRECT);
		result.setSync(false);

		try {
			Dao<ProfileResult, String> dao = ((BaseActivity) getActivity())
					.getHelper().getProfileResultDao();

			ProfileResult lastResult = dao.queryForId(result.getId());

			int addOperationOk;
			// Only a missing or INCORRECT previous row is overwritten, synced and counted; an
			// existing CORRECT row is left untouched and adds 0 to the stats.
			if (lastResult == null || lastResult.getState() == ProfileResult.INCORRECT) {
				addOperationOk = 1;
				dao.createOrUpdate(result);

				if (profile.getId() > 0) {
					syncProfileResult(profile.getId(), result.getId());
				}
			} else {
				addOperationOk = 0;
			}

			Pair<Stat, Boolean> statStatus = RubioUtils
					.addOperationOkToStats(profile, page, addOperationOk);
			// Shown only after the database step; if the query or the write throws, the exception
			// is printed and no correct dialog appears.
			showCorrectDialog(page, statStatus);

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	private String inverseReplace(String result) {
		if (result == null) {
			return null;
		}

		// Drops every '#' and maps each '$' to '.', e.g. "3$5" becomes "3.5"; null stays null.
		return result.replace("#", "").replace("$", ".");
	}

	private void syncProfileResult(Long profileId, String resultId) {
		Log.i("Rubio", "SYNC PROFILE RESULT: " + profileId + " RESULT: " + resultId);

		// Asks ProfileIntentService to sync this one result, identified by profile id and result
		// id.
		Intent serviceIntent = new Intent(Intent.ACTION_SYNC, null,
				getActivity(), ProfileIntentService.class);

		serviceIntent.putExtra("profileOption", ProfileIntentService.SYNC_PROFILE_RESULT);
		serviceIntent.putExtra("profileId", profileId);
		serviceIntent.putExtra("resultId", resultId);

		getActivity().startService(serviceIntent);
	}

}

/*
 * Syncs the home screen by starting two notebook service requests, collections and profile
 * download, on one shared receiver that counts pending replies. A code 3 reply adds a notebook
 * creation step: it starts at once on Wi-Fi, and otherwise only after the user accepts a warning
 * dialog. When the count reaches zero, finishProcess dismisses the progress dialog, notifies the
 * handler and starts a profile sync whose result is not reported back here.
 */
package com.dorvatia.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dorvatia.R;
import com.dorvatia.dialogs.QuestionDialogFragment;
import com.dorvatia.entity.Notebook;
import com.dorvatia.events.AcceptCancelHandler;
import com.dorvatia.events.FinishProcessHandler;
import com.dorvatia.utils.RubioUtils;

import java.util.List;

public class HomeSync implements ServiceResultReceiver.Receiver {

	private static final int SYNC_PROCESS = 2;
	private static final int UPDATE_PROCESS = 3;
	int processType;
	/**
	 * Set to 2 only by this initializer and not reset in doProcesses; a code 3 reply adds one for
	 * creation.
	 */
	int numProcessesActives = 2;
	ServiceResultReceiver mReceiver;
	/**
	 * Static, so shared by every instance; finishProcess clears it after dismissing it.
	 */
	static Dialog dialog;
	FinishProcessHandler handler;

	Context context;

	public HomeSync(Context context) {
		this.context = context;
	}

	public void setFinishHandler(FinishProcessHandler handler) {
		this.handler = handler;
	}

	public void execute() {
		dialog = RubioUtils.createDialog(context);
		doProcesses();
	}

	private void doProcesses() {
		processType = SYNC_PROCESS;
		// The Handler binds to the calling thread's looper, so replies arrive on that thread.
		mReceiver = new ServiceResultReceiver(new Handler());
		mReceiver.setReceiver(this);

		getMyCollections();
		downloadProfiles();
	}

	private void getMyCollections() {
		Intent intentMyCollections = new Intent(Intent.ACTION_SYNC, null,
				context, NotebookIntentService.class);
		intentMyCollections.putExtra("receiver", mReceiver);
		intentMyCollections.putExtra("notebookOption", NotebookIntentService.GET_MY_COLLECTIONS);
		context.startService(intentMyCollections);
	}

	/**
	 * Also goes to NotebookIntentService, with DOWNLOAD_PROFILES; its reply is the second one the
	 * initial count waits for.
	 */
	private void downloadProfiles() {
		Intent intentProfile = new Intent(Intent.ACTION_SYNC, null, context,
				NotebookIntentService.class);
		intentProfile.putExtra("receiver", mReceiver);

		intentProfile.putExtra("notebookOption", NotebookIntentService.DOWNLOAD_PROFILES);

		context.startService(intentProfile);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Each reply decrements first, so code 3 counts as finished and then adds one back.
		// Example: count 2; code 3 gives 1, then 2; code 1 gives 1; creation finishing gives 0 and
		// finishes.
		numProcessesActives--;
		// 2: error, 1: success, 3: notebooks ready to be created
		if (resultCode == 2) {
			if (numProcessesActives <= 0) {
				Toast.makeText(context,
						R.string.internet_connection_is_not_enabled,
						Toast.LENGTH_LONG).show();
				finishProcess();
			}
		} else if (resultCode == 1) {
			if (numProcessesActives <= 0) {
				finishProcess();
			}
		} else if (resultCode == 3) {

			// Creation reads the static list NotebookIntentService.notebooksToDownload, which is
			// cleared afterwards. The creation, or the user's refusal, is one more reply to wait
			// for: the whole process finishes only when no other reply is still pending.
			numProcessesActives++;
			final FinishProcessHandler finishProcess = new FinishProcessHandler() {

				@Override
				public void onFinishProcess() {
					// NotebookCreation calls this from its worker thread: the count is kept on the
					// main thread, where the other replies arrive.
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							numProcessesActives--;
							NotebookIntentService.notebooksToDownload = null;
							Log.i("Rubio", "Finish the notebook creation");
							if (numProcessesActives <= 0) {
								finishProcess();
							}
						}
					});
				}
			};

			// With Wi-Fi on, creation starts at once; otherwise the user is asked first.
			if (RubioUtils.isWifiEnabled()) {
				launchNotebookCreation(
						NotebookIntentService.notebooksToDownload,
						finishProcess);
			} else {
				// This local shadows the static progress dialog field, which finishProcess still
				// dismisses.
				QuestionDialogFragment dialog = new QuestionDialogFragment();
				dialog.setTexts(context.getString(R.string.warn),
						context.getString(R.string.wifi_not_enabled_advertisement));
				dialog.setAcceptCancelHandler(new AcceptCancelHandler() {

					@Override
					public void onAccept() {
						launchNotebookCreation(
								NotebookIntentService.notebooksToDownload,
								finishProcess);
					}

					@Override
					public void onCancel() {
						// Does the same bookkeeping as the finish callback, since no creation runs
						// to report.
						numProcessesActives--;
						NotebookIntentService.notebooksToDownload = null;
						Log.i("Rubio", "Notebooks download canceled by user");
						if (numProcessesActives <= 0) {
							finishProcess();
						}

					}
				});
				// The context must be an Activity here, or the cast throws.
				dialog.show(((Activity) context).getFragmentManager(), "diag");
			}
		}
	}

	/**
	 * Creation receives the list as passed; the finish callback clears the static list afterwards.
	 */
	private void launchNotebookCreation(List<Notebook> notebooks,
			FinishProcessHandler finishHandler) {
		NotebookCreation creation = new NotebookCreation(notebooks);
		creation.setFinishHandler(finishHandler);
		creation.execute();
	}

	/**
	 * Runs once the count reaches zero; after notifying the handler it starts a profile sync every
	 * time.
	 */
	private void finishProcess() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		if (handler != null) {
			handler.onFinishProcess();
		}
		syncProfiles();
	}

	/**
	 * Syncs the user's profiles
	 */
	private void syncProfiles() {
		// No receiver is attached, so this sync's outcome never reaches this class.
		Intent intentProfile = new Intent(Intent.ACTION_SYNC, null, context,
				ProfileIntentService.class);
		intentProfile.putExtra("profileOption", ProfileIntentService.SYNC_PROFILES);
		context.startService(intentProfile);
	}
}

/*
 * Runs a background download of one profile's results and ends when the service reports back.
 * execute sets up a loading dialog, registers this object with a ServiceResultReceiver and starts
 * NotebookIntentService with the profile id and a download option. onReceiveResult counts the
 * replies and, once every one has arrived, dismisses the dialog and calls the finish handler.
 */
package com.dorvatia.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.dorvatia.R;
import com.dorvatia.events.FinishProcessHandler;
import com.dorvatia.utils.RubioLoadingDialog;
import com.dorvatia.utils.RubioUtils;

public class ProfileSync implements ServiceResultReceiver.Receiver{

	private static final int UPDATE_PROCESS = 3;

	/**
	 * Number of service replies awaited; one service is started, so the first reply brings the
	 * count to 0.
	 */
	int numProcess = 1;
	
	ServiceResultReceiver mReceiver;
	
	Context context;
	
	Long profileId;
	
	int processType;
	
	FinishProcessHandler handler;
	
	/**
	 * Static, so every instance shares it; a newer execute replaces the dialog that an older
	 * instance would dismiss.
	 */
	static RubioLoadingDialog dialog;
	
	
	public ProfileSync(Context context, Long id){
		this.context = context;
		this.profileId = id;
	}
	
	public void setFinishHandler(FinishProcessHandler handler){
		this.handler = handler;
	}
	
	public void execute(){
		dialog = RubioUtils.createDialog(context);
		dialog.setMessage(context.getString(R.string.updating_profile));
		
		doProcesses();
	}

	private void doProcesses() {
		processType = UPDATE_PROCESS;
	
		// new Handler() binds to the calling thread's looper, so execute must run on a thread that
		// has one.
		mReceiver = new ServiceResultReceiver(new Handler());
		mReceiver.setReceiver(this);
		
		updateProfileResults();
	}
	
	private void updateProfileResults() {
		final Intent intent = new Intent(Intent.ACTION_SYNC, null, context,
				NotebookIntentService.class);
		// The service reads these extra keys; the option selects its results download.
		intent.putExtra("receiver", mReceiver);
		intent.putExtra("profileId", profileId);
		intent.putExtra("notebookOption", NotebookIntentService.DOWNLOAD_NOTEBOOK_RESULTS);
		
		context.startService(intent);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		numProcess--;
		// Code 2 shows a no-connection toast before finishing. Code 1 finishes only while the
		// update process is active. Any other code only lowers the count.
		if (resultCode == 2) {
			if (numProcess <= 0) {
				Toast.makeText(context, R.string.internet_connection_is_not_enabled, Toast.LENGTH_LONG).show();
				finishProcess();
			}
		} else if (resultCode == 1) {
			if (numProcess <= 0 && processType == UPDATE_PROCESS) {
				finishProcess();
			}
		}
	}
	
	private void finishProcess() {
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
			dialog = null;
		}
		if(handler != null){
			handler.onFinishProcess();
		}
	}

}

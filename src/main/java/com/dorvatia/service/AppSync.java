/*
 * Runs a two-phase sync while a dialog is shown. The first phase starts the notebook collections
 * request and the profile sync on one shared receiver and waits for both replies. If the last
 * reply is a success, the second phase starts a single download of profiles and notebook results;
 * when its success arrives, finishProcess dismisses the dialog and notifies the handler. An error
 * that is the last reply of its phase shows a toast and finishes instead.
 */
package com.dorvatia.service;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.dorvatia.R;
import com.dorvatia.events.FinishProcessHandler;
import com.dorvatia.utils.RubioUtils;

/**
 * Class to manage app synchronization
 *
 */
public class AppSync implements ServiceResultReceiver.Receiver {

    /**
     * Phase markers for processType: the first phase waits for two replies, the second for one.
     */
    private static final int SYNC_PROCESS = 2;
    private static final int UPDATE_PROCESS = 3;
    /**
     * Static, so it is shared by every instance; finishProcess clears it after dismissing it.
     */
    static Dialog dialog;
    int processType;
    /**
     * Replies still awaited in the current phase; doProcesses and the phase switch reset it.
     */
    int numProcess = 2;
    ServiceResultReceiver mReceiver;
    FinishProcessHandler handler;

    Context context;

    /**
     * Constructor
     *
     * @param context The parent view context
     */
    public AppSync(Context context) {
        this.context = context;
    }

    /**
     * Sets a handler to capture the finish event
     *
     * @param handler The handler
     */
    public void setFinishHandler(FinishProcessHandler handler) {
        this.handler = handler;
    }

    /**
     * Starts the process
     */
    public void execute() {
        dialog = RubioUtils.createDialog(context);
        doProcesses();
    }

    private void doProcesses() {
        processType = SYNC_PROCESS;
        numProcess = 2;
        // The Handler binds to the calling thread's looper, so replies arrive there; execute needs
        // a thread with a looper.
        mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context,
                NotebookIntentService.class);
        // Both services get the same receiver, so their replies decrement one shared counter.
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("notebookOption", NotebookIntentService.GET_MY_COLLECTIONS);

        Intent intentProfile = new Intent(Intent.ACTION_SYNC, null, context,
                ProfileIntentService.class);
        intentProfile.putExtra("receiver", mReceiver);
        intentProfile.putExtra("profileOption", ProfileIntentService.SYNC_PROFILES);

        context.startService(intent);
        context.startService(intentProfile);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Any reply decrements before its code is checked. Example: error then success leaves 0 on
        // the success, which starts the update phase; success then error shows the toast and
        // finishes.
        numProcess--;
        // 2: error, 1: success
        if (resultCode == 2) {
            if (numProcess <= 0) {
                Toast.makeText(context, R.string.internet_connection_is_not_enabled, Toast.LENGTH_LONG).show();
                finishProcess();
            }
        } else if (resultCode == 1) {
            if (numProcess <= 0) {
                if (processType == SYNC_PROCESS) {
                    processType = UPDATE_PROCESS;
                    // The second phase starts one service, so a single reply ends it.
                    numProcess = 1;
                    Intent intent = new Intent(Intent.ACTION_SYNC, null, context,
                            NotebookIntentService.class);
                    intent.putExtra("receiver", mReceiver);
                    intent.putExtra("notebookOption", NotebookIntentService.DOWNLOAD_PROFILES_AND_NOTEBOOK_RESULTS);
                    context.startService(intent);
                } else if (processType == UPDATE_PROCESS) {
                    finishProcess();
                }
            }
        }
    }

    /**
     * Dismisses only a showing dialog, then notifies the handler if one was set.
     */
    private void finishProcess() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (handler != null) {
            handler.onFinishProcess();
        }
    }

}

package com.dorvatia.events;

/**
 * Callback invoked once a multi-step process has finished.
 */
public interface FinishProcessHandler {

	public void onFinishProcess();
}

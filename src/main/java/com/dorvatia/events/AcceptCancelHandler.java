package com.dorvatia.events;

/**
 * Callback pair for a choice that is accepted or cancelled.
 */
public interface AcceptCancelHandler {

	public void onAccept();

	public void onCancel();
}

package com.dorvatia.events;

/**
 * Callback with no arguments, run when a click happens.
 */
public interface ClickHandler {

	public void onClick();
}

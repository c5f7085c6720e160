package com.dorvatia.events;

/**
 * Callbacks for stepping to the next or previous item.
 */
public interface NavigableHandler {


	public void next();

	public void previous();
}

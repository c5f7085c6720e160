package com.dorvatia.entity;

public enum PageContentType {

	/**
	 * The constants are already lowercase, so toString equals name(). PageContent stores them by
	 * name.
	 */
	operation, draw, problem;

	/**
	 * Returns the constant name in lower case.
	 */
	@Override
	public String toString() {
		return super.toString().toLowerCase();
	}
}

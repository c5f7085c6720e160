package com.dorvatia.entity;

public enum OperationType {

	/**
	 * The constants are already lowercase, so toString equals name(). Operation stores them by
	 * name.
	 */
	addition, substraction, multiplication, division;

	/**
	 * Returns the constant name in lower case.
	 */
	@Override
	public String toString() {
		return super.toString().toLowerCase();
	}
}

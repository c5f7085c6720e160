/*
 * Arithmetic content stored in its own table under the Jackson type name operation. The operation
 * kind is stored as an enum name, and the values and subresults arrays are saved as
 * Java-serialized blobs.
 */
package com.dorvatia.entity;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@JsonTypeName("operation")
@DatabaseTable
public class Operation extends Content {

	/**
	 * ENUM_STRING stores the constant's name, so renaming an OperationType constant makes existing
	 * rows unreadable.
	 */
	@DatabaseField(dataType = DataType.ENUM_STRING)
	private OperationType type;

	/**
	 * SERIALIZABLE keeps the whole array as one byte column, so its elements cannot be queried in
	 * SQL.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private String[] values;

	@DatabaseField
	private String result;

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private String[] subresults;

	@DatabaseField
	private String leftover;

	public OperationType getType() {
		return type;
	}

	public void setType(OperationType type) {
		this.type = type;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String[] getSubresults() {
		return subresults;
	}

	public void setSubresults(String[] subresults) {
		this.subresults = subresults;
	}

	public String getLeftover() {
		return leftover;
	}

	public void setLeftover(String leftover) {
		this.leftover = leftover;
	}
}

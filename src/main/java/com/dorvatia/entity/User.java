package com.dorvatia.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The signed-up account as the server returns it. The _id is the server's user id.
 */
@DatabaseTable
public class User {

	@JsonProperty
	@DatabaseField(columnName = "_id", id = true)
	private Long id;

	@JsonProperty
	@DatabaseField
	private String username;

	@JsonProperty
	@DatabaseField
	private String mail;

	@JsonProperty
	@DatabaseField
	private String name;

	@JsonProperty
	@DatabaseField
	private String surname;
}

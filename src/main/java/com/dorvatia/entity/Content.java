/*
 * Base persisted content with an id stored in the _id column and a secret flag; getSecret reads an
 * unset flag as false.
 */
package com.dorvatia.entity;

import com.j256.ormlite.field.DatabaseField;

public class Content {

	@DatabaseField(columnName = "_id", id = true)
	private Long id;

	@DatabaseField
	private Boolean secret;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public Boolean getSecret() {
		return secret == null ? false : secret;
	}

	public void setSecret(Boolean secret) {
		this.secret = secret;
	}
}

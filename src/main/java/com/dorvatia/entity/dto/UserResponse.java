/*
 * Jackson binds meta through Response and maps the data object straight onto a User's annotated
 * fields.
 */
package com.dorvatia.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorvatia.entity.User;

/**
 * Reply to a sign-up: {"meta":{...},"data":{user}}.
 */
public class UserResponse extends Response {

	@JsonProperty
	private User data;

	public User getData() {
		return data;
	}
}

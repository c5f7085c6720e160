package com.dorvatia.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "meta" block of every server reply. error 0 means success; message is shown to the user on
 * an error. The login reply also carries the user id and the access key.
 */
public class Meta {

	@JsonProperty
	private int error;

	@JsonProperty
	private String message;

	@JsonProperty("user_id")
	private String userId;

	@JsonProperty("access_key")
	private String accessKey;

	public int getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public String getUserId() {
		return userId;
	}

	public String getAccessKey() {
		return accessKey;
	}
}

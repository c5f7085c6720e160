package com.dorvatia.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A badge of a profile, as listed by the server. Not stored. acquired arrives as 1 or 0.
 */
public class Badge {

	@JsonProperty
	private String image;

	@JsonProperty
	private boolean acquired;

	public String getImage() {
		return image;
	}

	public boolean isAcquired() {
		return acquired;
	}
}

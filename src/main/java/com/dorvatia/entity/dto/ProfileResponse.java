/*
 * Jackson.ProfileDeserializer builds this object itself, so the profile field has no JsonProperty
 * and is filled through setProfile.
 */
package com.dorvatia.entity.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorvatia.entity.Profile;
import com.dorvatia.service.Jackson;

/**
 * Reply to a profile add or edit: {"meta":{...},"data":{"Profile":{...}}}.
 */
@JsonDeserialize(using = Jackson.ProfileDeserializer.class)
public class ProfileResponse extends Response {

	/**
	 * Null until setProfile is called.
	 */
	private Profile profile;

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
}

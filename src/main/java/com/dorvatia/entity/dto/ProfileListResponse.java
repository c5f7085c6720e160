package com.dorvatia.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorvatia.entity.Profile;

import java.util.List;

/**
 * The profiles of the logged user: {"meta":{...},"data":[profile,...]}.
 */
public class ProfileListResponse extends Response {

	@JsonProperty
	private List<Profile> data;

	public List<Profile> getData() {
		return data;
	}
}

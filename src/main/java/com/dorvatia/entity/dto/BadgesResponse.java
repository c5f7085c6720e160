/*
 * Jackson reads meta through the inherited Response setter and binds each data element to a Badge.
 */
package com.dorvatia.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorvatia.entity.Badge;

import java.util.List;

/**
 * The badges of a profile: {"meta":{...},"data":[badge,...]}.
 */
public class BadgesResponse extends Response {

	@JsonProperty
	private List<Badge> data;

	public List<Badge> getData() {
		return data;
	}
}

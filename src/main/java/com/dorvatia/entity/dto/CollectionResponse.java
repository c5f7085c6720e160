package com.dorvatia.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorvatia.entity.Collection;
import com.dorvatia.service.Jackson;

import java.util.List;

/**
 * A list of collections with their notebooks: {"meta":{...},"data":[collection,...]}. Each element
 * goes through CollectionDeserializer, which wants name and description as JSON object text.
 */
public class CollectionResponse extends Response {

	@JsonProperty
	@JsonDeserialize(contentUsing = Jackson.CollectionDeserializer.class)
	private List<Collection> data;

	public List<Collection> getData() {
		return data;
	}
}

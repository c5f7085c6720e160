/*
 * Page fields: id, position, elements and owning notebook id, read from notebook_id.
 */
package com.dorvatia.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PageResponse {
	private Long id;

	private int pos;

	private List<ContentResponse> elements;

	@JsonProperty("notebook_id")
	private Long notebookId;
}

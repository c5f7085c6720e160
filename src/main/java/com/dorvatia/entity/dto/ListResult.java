/*
 * Response bean grouping profile result entries with notebook and page statistics and a notebook
 * id. Jackson maps the snake_case names notebook_id, notebook_stats and page_stats to the
 * camel-case fields.
 */
package com.dorvatia.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorvatia.entity.Stat;

import java.util.List;

public class ListResult {
	/**
	 * Package-private and unannotated, so Jackson maps it through getResults and setResults under
	 * the name results.
	 */
	List<ProfileResultRequest> results;

	public Long getNotebookId() {
		return notebookId;
	}

	public void setNotebookId(Long notebookId) {
		this.notebookId = notebookId;
	}

	@JsonProperty("notebook_id")
	Long notebookId;

	public List<Stat> getNotebookStats() {
		return notebookStats;
	}

	public void setNotebookStats(List<Stat> notebookStats) {
		this.notebookStats = notebookStats;
	}

	public List<Stat> getPageStats() {
		return pageStats;
	}

	public void setPageStats(List<Stat> pageStats) {
		this.pageStats = pageStats;
	}
	
	@JsonProperty("notebook_stats")
	private List<Stat> notebookStats;
	
	@JsonProperty("page_stats")
	private List<Stat> pageStats;

	public List<ProfileResultRequest> getResults() {
		return results;
	}

	public void setResults(List<ProfileResultRequest> results) {
		this.results = results;
	}
}

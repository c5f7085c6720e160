/*
 * Wraps a list of profile result requests under the single JSON property results.
 */
package com.dorvatia.entity.dto;

import java.util.List;

public class ProfileResultResultRequest {
	private List<ProfileResultRequest> results;

	public List<ProfileResultRequest> getResults() {
		return results;
	}

	public void setResults(List<ProfileResultRequest> results) {
		this.results = results;
	}

}

/*
 * Transfer form of one profile result that names the profile and element by id instead of linking
 * objects. The snake_case accessor names make Jackson's default naming produce profile_id and
 * element_id without annotations.
 */
package com.dorvatia.entity.dto;

public class ProfileResultRequest {

	private Long profile_id;

	private Long element_id;

	private String result;

	private String[] subresults;

	private String leftover;

	/**
	 * Same int values as ProfileResult.state; no check here limits it.
	 */
	private int state;

	public Long getProfile_id() {
		return profile_id;
	}

	public void setProfile_id(Long profile_id) {
		this.profile_id = profile_id;
	}

	public Long getElement_id() {
		return element_id;
	}

	public void setElement_id(Long element_id) {
		this.element_id = element_id;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String[] getSubresults() {
		return subresults;
	}

	public void setSubresults(String[] subresults) {
		this.subresults = subresults;
	}

	public String getLeftover() {
		return leftover;
	}

	public void setLeftover(String leftover) {
		this.leftover = leftover;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}

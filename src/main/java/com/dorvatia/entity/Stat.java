/*
 * Persistent OrmLite counters of successful, failed and total operations plus a maximum page, for
 * one profile and optionally one page or notebook. Jackson reads and writes the counters under
 * snake_case names. The page and profile ids exist only in JSON; the table stores the linked
 * objects instead.
 */
package com.dorvatia.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Stat {

	/**
	 * Generated by the database on insert, so it is null until the row is created.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private Long id;
	public int getMaxPage() {
		return maxPage;
	}
	public void setMaxPage(int maxPage) {
		this.maxPage = maxPage;
	}
	@DatabaseField
	@JsonProperty("max_page")
	private int maxPage;
	
	@DatabaseField
	@JsonProperty("operations_ok")
	private int operationsOk;

	@DatabaseField
	@JsonProperty("operations_total")
	private int operationsTotal;
	
	/**
	 * Has no DatabaseField, so it is never stored; the stored link is the page field.
	 */
	@JsonProperty("page_id")
	private Long pageId;
	
	/**
	 * Also JSON-only; the table links the profile through the profile field.
	 */
	@JsonProperty("profile_id")
	private Long profileId;

	/**
	 * Page and notebook may be null, but profile may not, so a row needs a profile before it can
	 * be saved.
	 */
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private Page page;

	/**
	 * Not auto-refreshed: after a load only the profile's id is filled in.
	 */
	@DatabaseField(canBeNull = false, foreign = true)
	private Profile profile;

	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private Notebook notebook;
	
	/**
	 * Stored and mapped to JSON like the other counters; nothing here checks that ok plus fail
	 * equals total.
	 */
	@JsonProperty("operations_fail")
	@DatabaseField
	private int operationsFail;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getOperationsOk() {
		return operationsOk;
	}

	public void setOperationsOk(int operationsOk) {
		this.operationsOk = operationsOk;
	}

	public int getOperationsTotal() {
		return operationsTotal;
	}

	public void setOperationsTotal(int operationsTotal) {
		this.operationsTotal = operationsTotal;
	}

	public Long getPageId() {
		return pageId;
	}

	public void setPageId(Long pageId) {
		this.pageId = pageId;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public Notebook getNotebook() {
		return notebook;
	}

	public void setNotebook(Notebook notebook) {
		this.notebook = notebook;
	}

	public int getOperationsFail() {
		return operationsFail;
	}

	public void setOperationsFail(int operationsFail) {
		this.operationsFail = operationsFail;
	}
}

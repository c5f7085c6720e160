/*
 * Links a page to one piece of content through three nullable foreign fields, operation, problem
 * and draw, with a type enum naming the kind. Unknown JSON keys are ignored when it is read by
 * Jackson.
 */
package com.dorvatia.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class PageContent {

	@DatabaseField(columnName = "_id", id = true)
	private Long id;

	@DatabaseField(dataType = DataType.ENUM_STRING)
	private PageContentType type;

	/**
	 * Auto-refresh fills the referenced Operation when a PageContent is loaded, following nested
	 * foreign fields up to the given depth.
	 */
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=4)
	private Operation operation;

	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=5)
	private Problem problem;

	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=5)
	private Draw draw;

	/**
	 * Auto-refreshing the page also loads that page's notebook, because of Page's own refresh
	 * setting.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Page page;
	
	@DatabaseField
	private Boolean secret;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public Problem getProblem() {
		return problem;
	}

	public void setProblem(Problem problem) {
		this.problem = problem;
	}

	public Draw getDraw() {
		return draw;
	}

	public void setDraw(Draw draw) {
		this.draw = draw;
	}

	public PageContentType getType() {
		return type;
	}

	public void setType(PageContentType type) {
		this.type = type;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}
	
	/**
	 * Unlike Content.getSecret, this returns the raw value, which can be null.
	 */
	public Boolean getSecret() {
		return secret;
	}

	public void setSecret(Boolean secret) {
		this.secret = secret;
	}
}

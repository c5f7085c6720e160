/*
 * Persistent OrmLite record of one profile's answer to a piece of content. It holds the answer
 * text, leftover text, an array of sub-answers, a numeric state and a sync flag, and links to a
 * profile, page content and content. On load only the page content link is refreshed
 * automatically; the profile and content links hold just their ids until they are refreshed.
 */
package com.dorvatia.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ProfileResult {

	/**
	 * Named values for state; setState stores any int as given.
	 */
	public static final int INCORRECT = 0;
	public static final int CORRECT = 1;

	/**
	 * String primary key in column _id. It is not generated, so it must be set before the row is
	 * created.
	 */
	@DatabaseField(id = true, columnName = "_id")
	private String id;

	@DatabaseField(foreign = true)
	private Profile profile;

	/**
	 * Auto-refreshed, so loading a result also queries its page content.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private PageContent pageContent;
	
	@DatabaseField(foreign = true)
	private Content content;

	@DatabaseField
	private String result;

	@DatabaseField
	private String leftover;

	/**
	 * Stored as one serialized Java object in a single column, so single elements can't be
	 * queried.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private String[] subresults;

	@DatabaseField
	private boolean sync;
	
	@DatabaseField
	private int state;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public PageContent getPageContent() {
		return pageContent;
	}

	public void setPageContent(PageContent pageContent) {
		this.pageContent = pageContent;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getLeftover() {
		return leftover;
	}

	public void setLeftover(String leftover) {
		this.leftover = leftover;
	}

	public String[] getSubresults() {
		return subresults;
	}

	public void setSubresults(String[] subresults) {
		this.subresults = subresults;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}
}

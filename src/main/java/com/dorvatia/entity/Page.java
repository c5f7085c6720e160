/*
 * A page row belonging to a notebook, holding an int position and a lazily loaded collection of
 * PageContent rows.
 */
package com.dorvatia.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class Page {

	@DatabaseField(columnName = "_id", id = true)
	private Long id;
	
	@DatabaseField
	private int pos;
	
	/**
	 * Loading a page also fills its notebook's fields, but only one level deep.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel=1)
	private Notebook notebook;
	
	/**
	 * Not eager, so the PageContent rows are only queried when the collection is iterated.
	 */
	@ForeignCollectionField
	private java.util.Collection<PageContent> elements;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public Notebook getNotebook() {
		return notebook;
	}

	public void setNotebook(Notebook notebook) {
		this.notebook = notebook;
	}

	public java.util.Collection<PageContent> getElements() {
		return elements;
	}

	public void setElements(java.util.Collection<PageContent> elements) {
		this.elements = elements;
	}
}

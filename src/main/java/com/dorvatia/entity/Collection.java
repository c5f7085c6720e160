package com.dorvatia.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorvatia.utils.RubioUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of notebooks. The _id is the server's id. name and description hold a JSON object
 * keyed by language code, as in Notebook.
 */
@DatabaseTable
public class Collection {

	@DatabaseField(columnName = "_id", id = true)
	private Long id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String description;

	@JsonProperty
	@DatabaseField
	private String image;

	/**
	 * Notebooks are loaded together with the collection, matched on Notebook's collection column.
	 */
	@JsonProperty
	@ForeignCollectionField(eager = true, foreignFieldName = "collection")
	private java.util.Collection<Notebook> notebooks;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Text in the selected language, or "" if name does not parse or lacks it.
	 */
	public String getName() {
		return getText(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Same per-language lookup as getName.
	 */
	public String getDescription() {
		return getText(description);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public java.util.Collection<Notebook> getNotebooks() {
		return notebooks;
	}

	private String getText(String json) {
		String s;
		try {
			s = new JSONObject(json).get(RubioUtils.getSelectedLanguage()).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}
}

/*
 * ORMLite and Jackson entity for a notebook. name, shortDesc and longDesc hold JSON objects keyed
 * by language code, and their getters parse the object again on every call to return the value for
 * the selected language. Pages are loaded eagerly through the Page.notebook foreign field. bought
 * has no database column, so it lives only in memory or in JSON.
 */
package com.dorvatia.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorvatia.utils.RubioUtils;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Notebook {

	@DatabaseField(columnName = "_id", id = true)
	private Long id;

	@DatabaseField
	private String reference;

	@DatabaseField
	private String name;
	
	@DatabaseField
	private String image;
	
	/**
	 * Only the collection's id is stored in this row; the other fields of the loaded Collection
	 * stay unset unless it is refreshed.
	 */
	@DatabaseField(foreign = true)
	private Collection collection;

	/**
	 * Jackson maps the snake_case keys max_age, min_age, short_desc and long_desc onto these
	 * camelCase fields.
	 */
	@JsonProperty("max_age")
	@DatabaseField
	private int maxAge;

	@JsonProperty("min_age")
	@DatabaseField
	private int minAge;

	@DatabaseField
	private String status;

	@JsonProperty("short_desc")
	@DatabaseField
	private String shortDesc;

	@JsonProperty("long_desc")
	@DatabaseField
	private String longDesc;

	@DatabaseField
	private String capture;

	@DatabaseField
	private double price;

	@DatabaseField(dataType = DataType.BOOLEAN)
	private boolean downloaded;

	@DatabaseField
	private Long modified;

	@DatabaseField
	private Long zip;

	/**
	 * eager = true means that loading a Notebook also queries all its Page rows, matched on Page's
	 * notebook column.
	 */
	@ForeignCollectionField(eager = true, foreignFieldName = "notebook")
	private java.util.Collection<Page> pages;

	@DatabaseField
	private String color;

	/**
	 * Not a database field, so a Notebook read from the database has bought null until something
	 * sets it.
	 */
	private Boolean bought;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * name holds a JSON object keyed by language code. For example,
	 * {"es":"Cuaderno","en":"Notebook"} with "en" selected returns "Notebook". Returns "" if it
	 * is null, does not parse or lacks that key.
	 */
	public String getName() {
		JSONObject obj;
		String s;
		if (name == null) {
			return "";
		}
		try {
			obj = new JSONObject(name);
			s = obj.get(RubioUtils.getSelectedLanguage()).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Collection getCollection() {
		return collection;
	}

	public void setCollection(Collection collection) {
		this.collection = collection;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public int getMinAge() {
		return minAge;
	}

	public void setMinAge(int minAge) {
		this.minAge = minAge;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Same lookup as getName: for {"es":"Corto","en":"Short"} with es selected, this returns
	 * "Corto". A missing key or text that does not parse gives "".
	 */
	public String getShortDesc() {
		JSONObject obj;
		String s;
		if (this.shortDesc == null) {
			return "";
		}
		try {
			obj = new JSONObject(this.shortDesc);
			s = obj.get(RubioUtils.getSelectedLanguage()).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}

	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}

	/**
	 * Parses longDesc the same way each time it is called; nothing is cached.
	 */
	public String getLongDesc() {
		JSONObject obj;
		String s;
		if (longDesc == null) {
			return "";
		}
		try {
			obj = new JSONObject(longDesc);
			s = obj.get(RubioUtils.getSelectedLanguage()).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}

	public void setLongDesc(String longDesc) {
		this.longDesc = longDesc;
	}

	public String getCapture() {
		return capture;
	}

	public void setCapture(String capture) {
		this.capture = capture;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Long getModified() {
		return modified;
	}

	public void setModified(Long modified) {
		this.modified = modified;
	}

	public java.util.Collection<Page> getPages() {
		return pages;
	}

	public void setPages(java.util.Collection<Page> pages) {
		this.pages = pages;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public Long getZip() {
		return zip;
	}

	public void setZip(Long zip) {
		this.zip = zip;
	}

	public Boolean getBought() {
		return bought;
	}

	public void setBought(Boolean bought) {
		this.bought = bought;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}

package com.dorvatia.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A child's profile. The _id is set by the caller: a local profile has a negative id until the
 * server gives it its own. imageBytes and sync are local only and never read from JSON.
 */
@DatabaseTable
public class Profile {

	@DatabaseField(columnName = "_id", id = true)
	private Long id;

	@DatabaseField
	private String name;

	@DatabaseField
	private int age;

	/**
	 * The chosen avatar parts as JSON array text, sent to the server as image_info.
	 */
	@DatabaseField
	private String json;

	/**
	 * Server file name of the avatar picture, served under media/view.
	 */
	@JsonProperty
	@DatabaseField
	private String image;

	@JsonIgnore
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] imageBytes;

	/**
	 * False while local changes have not reached the server.
	 */
	@JsonIgnore
	@DatabaseField
	private boolean sync;

	/**
	 * Draws done and other exercises done, as counted by the server.
	 */
	@JsonProperty
	@DatabaseField
	private int dibujo;

	@JsonProperty
	@DatabaseField
	private int noDibujo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getImage() {
		return image;
	}

	public byte[] getImageBytes() {
		return imageBytes;
	}

	public void setImageBytes(byte[] imageBytes) {
		this.imageBytes = imageBytes;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public int getDibujo() {
		return dibujo;
	}

	public int getNoDibujo() {
		return noDibujo;
	}
}

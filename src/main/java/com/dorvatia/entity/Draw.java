/*
 * Drawing content stored in its own table, with a localized name, an image, an audio value and a
 * required link to a DrawWidgets row.
 */
package com.dorvatia.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorvatia.utils.RubioUtils;

import org.json.JSONException;
import org.json.JSONObject;

@JsonTypeName("draw")
@DatabaseTable
public class Draw extends Content {

	@DatabaseField
	private String image;

	/**
	 * Jackson leaves name out of JSON in both directions, so it is only set through setName or
	 * loaded from the database.
	 */
	@JsonIgnore
	@DatabaseField
	private String name;

	/**
	 * The column is NOT NULL, so widgets must be set before a Draw is saved.
	 */
	@DatabaseField(canBeNull = false, foreign = true)
	private DrawWidgets widgets;

	@DatabaseField
	private String audio;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * name holds a JSON object keyed by language code. Returns "" if it is null, does not parse
	 * or lacks the selected language.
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

	public DrawWidgets getWidgets() {
		return widgets;
	}

	public void setWidgets(DrawWidgets widgets) {
		this.widgets = widgets;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

}

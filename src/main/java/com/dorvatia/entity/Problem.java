/*
 * Problem content whose content field holds JSON keyed by language code, each entry an object with
 * texto, palabra and resultado. getContentJson parses it on first use and caches the entry for the
 * selected language. The three getters read from that cached entry and return "" when it or the
 * key is missing.
 */
package com.dorvatia.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorvatia.utils.RubioUtils;

import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonTypeName("problem")
@DatabaseTable
public class Problem extends Content{

	@DatabaseField
	private String image;

	@DatabaseField
	private String content;

	/**
	 * Not a database field; it only caches the parsed entry for this object.
	 */
	private JSONObject contentJson;

	public String getTexto() {
		JSONObject json = getContentJson();
		if (json != null) {
			try {
				return json.getString("texto");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public String getPalabra() {
		JSONObject json = getContentJson();
		if (json != null) {
			try {
				return json.getString("palabra");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public String getResultado() {
		JSONObject json = getContentJson();
		if (json != null) {
			try {
				return json.getString("resultado");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	// Lazily parses the content for the selected language and caches it
	private JSONObject getContentJson() {
		// Once the cache is filled, it is kept, so later calls return the entry for the language
		// selected at the first successful parse. After a failed parse it stays null, and the next
		// call tries again.
		if (this.contentJson == null) {
			JSONObject obj;
			try {
				// For {"en":{"texto":"t","palabra":"p","resultado":"r"}} with en selected, the
				// cache holds the inner object and getPalabra returns "p".
				obj = new JSONObject(content);
				this.contentJson = obj.getJSONObject(RubioUtils.getSelectedLanguage());
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return this.contentJson;
	};

}

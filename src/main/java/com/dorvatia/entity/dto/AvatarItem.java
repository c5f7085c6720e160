/*
 * Plain bean for one avatar part: which slot it fills, chosen from the five enum names, an image
 * string and a list of sub-items.
 */
package com.dorvatia.entity.dto;

import java.util.List;

public class AvatarItem {

	public enum AvatarItemNames {
		back, body, dress, face, hair
	}

	private String image;

	public AvatarItemNames getName() {
		return name;
	}

	public void setName(AvatarItemNames name) {
		this.name = name;
	}

	private AvatarItemNames name;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public List<AvatarSubItem> getSubitems() {
		return subitems;
	}

	public void setSubitems(List<AvatarSubItem> subitems) {
		this.subitems = subitems;
	}

	private List<AvatarSubItem> subitems;

}

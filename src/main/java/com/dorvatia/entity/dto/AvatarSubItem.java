package com.dorvatia.entity.dto;

/**
 * One choice for an avatar part. The snake_case accessor names give the JSON keys image_small and
 * image_big; key and order are set when the part is chosen (order: back 0 to hair 4).
 */
public class AvatarSubItem {

	private String image_small;

	private String image_big;

	private AvatarItem.AvatarItemNames key;

	private int order;

	public String getImage_small() {
		return image_small;
	}

	public void setImage_small(String image_small) {
		this.image_small = image_small;
	}

	public String getImage_big() {
		return image_big;
	}

	public void setImage_big(String image_big) {
		this.image_big = image_big;
	}

	public AvatarItem.AvatarItemNames getKey() {
		return key;
	}

	public void setKey(AvatarItem.AvatarItemNames key) {
		this.key = key;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}

package com.dorvatia.entity.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorvatia.service.Jackson;

/**
 * Results and stats of one notebook: {"meta":{...},"info":{...}}. info may also be an array, of
 * which the first element is used, or absent.
 */
@JsonDeserialize(using = Jackson.ListResultDeserializer.class)
public class ListResultResponse extends Response {

	private ListResult info;

	public ListResult getInfo() {
		return info;
	}

	public void setInfo(ListResult info) {
		this.info = info;
	}
}

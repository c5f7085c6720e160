package com.dorvatia.entity.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorvatia.entity.PageContent;
import com.dorvatia.service.Jackson;

/**
 * Target type of Jackson.ProfileResultResponseDeserializer: the page content it binds. No call of
 * the service returns it.
 */
@JsonDeserialize(using = Jackson.ProfileResultResponseDeserializer.class)
public class ProfileResultResponse {

	private PageContent content;

	public PageContent getContent() {
		return content;
	}

	public void setContent(PageContent content) {
		this.content = content;
	}
}

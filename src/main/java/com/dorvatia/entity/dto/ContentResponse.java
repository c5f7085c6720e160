package com.dorvatia.entity.dto;

import com.dorvatia.entity.PageContentType;

/**
 * A page element as sent by the server, the element type of PageResponse.elements.
 */
public class ContentResponse {
	private Long id;

	private PageContentType type;

	private Boolean secret;
}

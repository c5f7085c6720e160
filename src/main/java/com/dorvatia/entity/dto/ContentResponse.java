package com.dorvatia.entity.dto;

/**
 * A page element as sent by the server, the element type of PageResponse.elements.
 */
public class ContentResponse {
}

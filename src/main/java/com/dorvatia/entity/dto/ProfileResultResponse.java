package com.dorvatia.entity.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorvatia.service.Jackson;

/**
 * Target type of Jackson.ProfileResultResponseDeserializer. No call of the service returns it.
 */
@JsonDeserialize(using = Jackson.ProfileResultResponseDeserializer.class)
public class ProfileResultResponse {
}

/*
 * Jackson.UserInfoResponseDeserializer builds it, so its fields have no JsonProperty and are
 * filled through the setters from the info block.
 */
package com.dorvatia.entity.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorvatia.entity.User;
import com.dorvatia.service.Jackson;

/**
 * Balance and account of the logged user: {"meta":{...},"info":{"creditos":n,"User":{...}}}.
 */
@JsonDeserialize(using = Jackson.UserInfoResponseDeserializer.class)
public class UserInfoResponse extends Response {

	/**
	 * The balance, 0 until setCreditos is called.
	 */
	private int creditos;

	private User user;

	public int getCreditos() {
		return creditos;
	}

	public void setCreditos(int creditos) {
		this.creditos = creditos;
	}

	public void setUser(User user) {
		this.user = user;
	}
}

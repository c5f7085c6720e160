package com.dorvatia.entity.dto;

/**
 * The stored session: the server's user id and access key. The credentials typed at login are
 * handed in too, and not kept.
 */
public class LoggedData {

	private Long idUser;

	private String accessKey;

	public Long getIdUser() {
		return idUser;
	}

	public void setIdUser(Long idUser) {
		this.idUser = idUser;
	}

	public void setUserName(String userName) {
	}

	public void setPass(String pass) {
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}
}

package com.dorvatia.entity.dto;

/**
 * The session: the server's user id and access key, which are stored, and the credentials typed at
 * login, which it holds and which are not stored.
 */
public class LoggedData {

	private Long idUser;

	private String userName;

	private String pass;

	private String accessKey;

	public Long getIdUser() {
		return idUser;
	}

	public void setIdUser(Long idUser) {
		this.idUser = idUser;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}
}

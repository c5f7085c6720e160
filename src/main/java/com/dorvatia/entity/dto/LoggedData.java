package com.dorvatia.entity.dto;

/**
 * The stored session: the server's user id and access key, and the credentials typed at login.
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPass() {
		return pass;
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

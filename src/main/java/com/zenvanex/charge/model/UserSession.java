/*
 * Pairs a user id with a token; neither has a default, so both are null until set.
 */
package com.zenvanex.charge.model;

public class UserSession {
	private String userId;
	private String token;

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}

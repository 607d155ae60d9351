/*
 * Holds a phone number and password for signing in; both start as empty strings, not null.
 */
package com.zenvanex.charge.model;

public class LoginCredentials {

	private String phone = "";
	private String password = "";

	public LoginCredentials() {	}

	public String getPassword() {
		return password;
	}

	public String getPhone() {
		return phone;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

}

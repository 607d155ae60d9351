/*
 * Mutable holder for one person's contact details: a name, a phone, an email, a location split
 * into province, city, district and address, and a commun field. No field has a default, so each
 * getter returns null until its setter has run, and no setter checks or reformats its value.
 */
package com.zenvanex.charge.model;

public class Contact {
	private String name;
	private String address;
	/**
	 * Stored and returned exactly as given; nothing here interprets this value.
	 */
	private String commun;
	private String city;
	private String phone;
	private String email;
	private String province;
	private String district;

	public String getName() {
		return name;
	}
	public String getCommun() {
		return commun;
	}
	public String getEmail() {
		return email;
	}
	public String getAddress() {
		return address;
	}
	public String getCity() {
		return city;
	}
	public String getPhone() {
		return phone;
	}
	public String getProvince() {
		return province;
	}
	public String getDistrict() {
		return district;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setCommun(String commun) {
		this.commun = commun;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public void setDistrict(String district) {
		this.district = district;
	}

}

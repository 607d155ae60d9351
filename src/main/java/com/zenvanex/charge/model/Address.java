/*
 * Mutable holder for a postal address made of province, zip code, city and street strings; no
 * field has a default, so each getter returns null until its setter has run.
 */
package com.zenvanex.charge.model;

public class Address {

	private String province;
	private String zipCode;
	private String city;
	private String street;
	
	public String getProvince() {
		return province;
	}
	
	public String getZipCode() {
		return zipCode;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getStreet() {
		return street;
	}
	
	public void setProvince(String province) {
		this.province = province;
	}
	
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public void setStreet(String street) {
		this.street = street;
	}
	
	
}

/*
 * Extends an area entry with a postal code and a note, both starting as empty strings; the
 * four-argument constructor hands code, names and parent code to the base class unchanged.
 */
package com.zenvanex.charge.model;

public class AreaDetail extends AreaEntry{

	private String postalCode = "";
	private String note = "";
	
	public AreaDetail(){
		super();
	}

	public AreaDetail(String code, String nameCn, String nameEn,String parentCode){
		super(code,nameCn,nameEn,parentCode);
	}
	
	public String getNote() {
		return note;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	
	
}

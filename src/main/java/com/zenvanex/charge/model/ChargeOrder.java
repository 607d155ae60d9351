/*
 * Mutable record of one charge order. It holds the person it belongs to, the amount, description,
 * date, payment time and paid/confirmed flags, plus cover, note and a detail flag. Every field is
 * a String, including money and the flags, so callers compare and parse text. Three constructors
 * fill larger and larger subsets of these fields; whatever a constructor leaves out keeps its
 * default.
 */
package com.zenvanex.charge.model;

public class ChargeOrder {

	private String personId = "";
	private String personName = "";
	private String money = "";
	private String desc = "";
	private String date = "";
	private String payTime = "";
	private String isPay = "";
	private String isConfirm = "";
	/**
	 * The only field with no default: it is null unless a constructor or setId sets it.
	 */
	private String id;
	/**
	 * Defaults to "0" instead of the empty string that every other defaulted field uses.
	 */
	private String cover = "0";
	private String note = "";
	private String hasDetail = "";
	
	public ChargeOrder(){
		super();
	}
	
	// 简化版订单
	public ChargeOrder(String id, String personId, String money, String desc, String date){
		// personName, payTime, isPay, isConfirm, note and hasDetail keep their empty defaults
		// here.
		super();
		this.id = id;
		this.personId = personId;
		this.money = money;
		this.desc = desc;
		this.date = date;
	}
	
	// 常规版订单
	public ChargeOrder(String id, String personId, String personName, String money, String desc,
			String date, String payTime, String isPay) {
		super();
		this.id = id;
		this.personId = personId;
		this.personName = personName;
		this.money = money;
		this.desc = desc;
		this.date = date;
		this.payTime = payTime;
		this.isPay = isPay;
	}

	// 扩展版订单
	public ChargeOrder(String personId, String personName, String money,
			String desc, String date, String payTime, String isPay,
			String isConfirm, String id) {
		// Takes id last instead of first, unlike the other two constructors, so positional
		// arguments must follow this exact order.
		super();
		this.personId = personId;
		this.personName = personName;
		this.money = money;
		this.desc = desc;
		this.date = date;
		this.payTime = payTime;
		this.isPay = isPay;
		this.isConfirm = isConfirm;
		this.id = id;
	}
	
	
	
	public String getId() {
		return id;
	}

	public String getCover() {
		return cover;
	}

	public String getDesc() {
		return desc;
	}

	public String getHasDetail() {
		return hasDetail;
	}

	public String getIsConfirm() {
		return isConfirm;
	}

	public String getIsPay() {
		return isPay;
	}

	public String getMoney() {
		return money;
	}

	public String getPayTime() {
		return payTime;
	}

	public String getPersonId() {
		return personId;
	}

	public String getPersonName() {
		return personName;
	}

	public String getDate() {
		return date;
	}

	public String getNote() {
		return note;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setHasDetail(String hasDetail) {
		this.hasDetail = hasDetail;
	}

	public void setIsConfirm(String isConfirm) {
		this.isConfirm = isConfirm;
	}

	public void setIsPay(String isPay) {
		this.isPay = isPay;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	
}

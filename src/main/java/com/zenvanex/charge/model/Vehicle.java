/*
 * Mutable record of one registered vehicle, with its identity numbers, plate, make, model, color,
 * type, year, owner and remark. All ten fields are strings that start empty, so no getter returns
 * null unless a setter was given null. Values are stored exactly as passed, with no format checks
 * on the VIN, engine number or plate.
 */
package com.zenvanex.charge.model;

public class Vehicle {

	private String vin = ""; // 车架号
	private String brand = ""; // 品牌
	private String model = ""; // 型号
	private String color = ""; // 颜色
	private String engineNo = ""; // 引擎号
	private String plateNo = ""; // 车牌号
	/**
	 * Held as text, so comparing or sorting on this field is lexical unless it is parsed first.
	 */
	private String year = ""; // 入户年份
	private String owner = ""; // 登记用户
	private String remark = ""; // 备注
	private String type = "";// 车辆类型

	public String getModel() {
		return model;
	}

	public String getType() {
		return type;
	}

	public String getEngineNo() {
		return engineNo;
	}

	public String getOwner() {
		return owner;
	}

	public String getYear() {
		return year;
	}

	public String getBrand() {
		return brand;
	}

	public String getColor() {
		return color;
	}

	public String getPlateNo() {
		return plateNo;
	}

	public String getRemark() {
		return remark;
	}

	public String getVin() {
		return vin;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setEngineNo(String engineNo) {
		this.engineNo = engineNo;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setPlateNo(String plateNo) {
		this.plateNo = plateNo;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}
}

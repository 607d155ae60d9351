package com.zenvanex.charge.model;

public class ChargeOrder {

	private String name = "";
	private String address = "";
	private String startTime = "";
	private String endTime = "";
	private String status = "";
	private String price = "";
	private String carNo = "";
	private String stationId = "";
	private String id;
	private String count = "0";
	private String note = "";
	private String remark = "";
	
	public ChargeOrder(){
		super();
	}
	
	// 简化版订单
	public ChargeOrder(String id, String name, String startTime, String endTime, String status){
		super();
		this.id = id;
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
	}
	
	// 常规版订单
	public ChargeOrder(String id, String name, String address, String startTime, String endTime,
			String status, String price, String carNo) {
		super();
		this.id = id;
		this.name = name;
		this.address = address;
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
		this.price = price;
		this.carNo = carNo;
	}

	// 扩展版订单
	public ChargeOrder(String name, String address, String startTime,
			String endTime, String status, String price, String carNo,
			String stationId, String id) {
		super();
		this.name = name;
		this.address = address;
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
		this.price = price;
		this.carNo = carNo;
		this.stationId = stationId;
		this.id = id;
	}
	
	
	
	public String getId() {
		return id;
	}

	public String getCount() {
		return count;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getRemark() {
		return remark;
	}

	public String getStationId() {
		return stationId;
	}

	public String getCarNo() {
		return carNo;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getPrice() {
		return price;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getStatus() {
		return status;
	}

	public String getNote() {
		return note;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public void setCarNo(String carNo) {
		this.carNo = carNo;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	
}

/*
 * Holds one goods record as six text fields with getters and setters. Every field starts as an
 * empty string, so a getter returns null only after its setter was given null.
 */
package com.zenvanex.charge.model;

public class Goods {

	private String goodsId = "";

	private String name = "";

	private String factor = "";

	private String standard = "";

	private String unit = "";

	/**
	 * Price is text: SelectGoodsActivity shows it as stored and passes it on as a string extra.
	 */
	private String price = "";

	public String getFactor() {
		return factor;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}

	public String getStandard() {
		return standard;
	}

	public String getUnit() {
		return unit;
	}

	public void setFactor(String factor) {
		this.factor = factor;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

}

package com.zenvanex.charge.model;

import java.io.Serializable;

public class ListItem extends Goods implements Serializable {

	private static final long serialVersionUID = 2355451395872974507L;

	private String title = "";

	private String summary = "";
	
	private Integer level = 0;
	
	public Integer getLevel() {
		return level;
	}

	public String getSummary() {
		return summary;
	}

	public String getTitle() {
		return title;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	
}

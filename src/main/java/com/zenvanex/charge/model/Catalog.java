/*
 * Pairs a title with a list of items; both start null, and setItems stores the given list
 * reference, so later changes made through either reference are shared.
 */
package com.zenvanex.charge.model;

import java.util.List;

public class Catalog {

	private String title;
	private List<ListItem> items;

	public List<ListItem> getItems() {
		return items;
	}

	public String getTitle() {
		return title;
	}

	public void setItems(List<ListItem> items) {
		this.items = items;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}

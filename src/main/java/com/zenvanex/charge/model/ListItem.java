/*
 * A goods entry extended with a title, a summary and a level, which can be passed between Android
 * components as a Parcelable or serialized with Java serialization. The creator and writeToParcel
 * must handle the same nine values in the same order: six inherited goods strings, then title,
 * summary and level. Adding a field means changing both sides together.
 */
package com.zenvanex.charge.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ListItem extends Goods implements Serializable, Parcelable {

	private static final long serialVersionUID = 2355451395872974507L;

	private String title = "";

	private String summary = "";
	
	private Integer level = 0;
	
	public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() {
		public ListItem createFromParcel(Parcel in) {
			ListItem item = new ListItem();
			item.setGoodsId(in.readString());
			item.setName(in.readString());
			item.setFactor(in.readString());
			item.setStandard(in.readString());
			item.setUnit(in.readString());
			item.setPrice(in.readString());
			item.title = in.readString();
			item.summary = in.readString();
			// readValue gives back null if a null level was written, so level can be null after
			// unparceling even though it defaults to 0.
			item.level = (Integer) in.readValue(Integer.class.getClassLoader());
			return item;
		}

		public ListItem[] newArray(int size) {
			return new ListItem[size];
		}
	};

	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	/**
	 * The order here is the read order used in createFromParcel.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getGoodsId());
		out.writeString(getName());
		out.writeString(getFactor());
		out.writeString(getStandard());
		out.writeString(getUnit());
		out.writeString(getPrice());
		out.writeString(title);
		out.writeString(summary);
		out.writeValue(level);
	}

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

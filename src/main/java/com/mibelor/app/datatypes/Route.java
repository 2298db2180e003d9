/*
 * Mutable holder with a getter and setter per field and no other logic; price and currency are
 * kept as strings.
 */
package com.mibelor.app.datatypes;

/**
 * One route card of the routes list: title, description, price, currency and image.
 */
public class Route {

	private String title;
	private String description;
	private String price;
	private String currency;
	/**
	 * Image resource id; 0 until setImgResource is called.
	 */
	private int imgResource;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getImgResource() {
		return imgResource;
	}

	public void setImgResource(int imgResource) {
		this.imgResource = imgResource;
	}
}

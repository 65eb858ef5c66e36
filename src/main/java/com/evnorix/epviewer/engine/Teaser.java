/*
 * A mutable value object for one wall teaser, with the same fields as Service plus a description.
 * The description and id have setters only, so nothing in this class hands them back. The strings
 * stay null and the id stays 0 until their setters run.
 */
package com.evnorix.epviewer.engine;

/**
 * One teaser of the wall, filled from the "teaser" (or "news") array of the layers.
 */
public class Teaser {
	private int id;
	private String name;
	private String description;
	private String imageUrl;
	private String link;
	private String action;
	private String kiosk;
	private String mag;
	private String page;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setKiosk(String kiosk) {
		this.kiosk = kiosk;
	}

	public String getKiosk() {
		return kiosk;
	}

	public void setMag(String mag) {
		this.mag = mag;
	}

	public String getMag() {
		return mag;
	}

	/**
	 * The page is text, like the kiosk and mag target fields; no number is parsed here.
	 */
	public void setPage(String page) {
		this.page = page;
	}

	public String getPage() {
		return page;
	}
}

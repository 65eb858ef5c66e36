/*
 * A mutable value object for one news entry: a numeric id, plus name, description, image URL,
 * date, link and action as strings. The strings stay null and the id stays 0 until their setters
 * run, and the getters return the values unchanged.
 */
package com.evnorix.epviewer.engine;

/**
 * One news row of the wall, filled from the "news" array of the layers.
 */
public class News {
	private int id;
	private String name;
	private String description;
	private String imageUrl;
	private String date;
	private String link;
	private String action;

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

	public String getDescription() {
		return description;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * The date is kept as the text it was given; nothing here parses or formats it.
	 */
	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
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
}

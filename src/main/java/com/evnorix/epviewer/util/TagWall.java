/*
 * Holds key names for a response that carries a result, a status and lists of teaser, news and
 * service entries. Several constants in different groups hold the same string (picture, title,
 * subtitle, action, link), so a key must be read from the right entry object; the group prefix
 * only shows which entry it belongs to.
 */
package com.evnorix.epviewer.util;

public class TagWall {
	public static final String TAG_RESULT = "result";
	public static final String TAG_STATUS = "status";
	public static final String TAG_TEASER = "teaser";
	public static final String TAG_TEASER_IMG = "picture";
	public static final String TAG_TEASER_TITLE = "title";
	public static final String TAG_TEASER_DESC = "subtitle";
	public static final String TAG_TEASER_ACTION = "action";
	public static final String TAG_TEASER_LINK = "link";
	
	public static final String TAG_NEWS = "news";
	public static final String TAG_NEWS_IMG = "picture";
	public static final String TAG_NEWS_TITLE = "title";
	public static final String TAG_NEWS_DESC = "subtitle";
	public static final String TAG_NEWS_ACTION = "action";
	public static final String TAG_NEWS_LINK = "link";
	/**
	 * Only news entries carry a publication date key.
	 */
	public static final String TAG_NEWS_PUBLICATION = "date_publication";
	
	public static final String TAG_SERVICE = "service";
	public static final String TAG_SERVICE_IMG = "picture";
	public static final String TAG_SERVICE_TITLE = "title";
	public static final String TAG_SERVICE_ACTION = "action";
	public static final String TAG_SERVICE_LINK = "link";
	/**
	 * Service entries also point at a kiosk, a magazine and a page, beyond the shared fields.
	 */
	public static final String TAG_SERVICE_KIOSK = "kiosk_id";
	public static final String TAG_SERVICE_MAG = "mag_id";
	public static final String TAG_SERVICE_PAGE = "page";
}

/*
 * Turns an RSS DOM Document into an RssChannel: parse walks the children of the single channel
 * element, fills the channel fields and calls parseItem for each item, which gathers item fields
 * and media entries the same way. Both methods throw a DOMException when a required title,
 * description or link is missing, and an unparseable pubDate raises ParseException. The channel is
 * itself the list of its items. RssItem.getFirstImage later picks an image URL from the media
 * entries, the enclosures or the description HTML. Both parse methods share one date formatter per
 * thread.
 */
package eu.alnerio.java.text;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SimpleRssParser implements Serializable {

	/**
	 * The English locale lets day and month names parse whatever the device's default locale is.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			// One formatter per thread, since SimpleDateFormat is not safe for concurrent use.
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		}
	};

	public static RssChannel parse(Document doc) throws ParseException {
		RssChannel rss = new RssChannel();
		NodeList nl = doc.getElementsByTagName("channel");
		// Both zero and several channel elements fail, and getElementsByTagName searches the whole
		// document, so nested channels count too.
		if (nl.getLength() != 1) {
			throw new DOMException(DOMException.SYNTAX_ERR,
					"Only one <channel> supported in <rss>");
		}
		Node n = nl.item(0);
		// Only direct children of channel are examined; unknown elements, text and whitespace
		// nodes fall through every branch.
		Node nn = n.getFirstChild();
		while (nn != null) {
			String t = nn.getNodeName();
			if (t.equals("title")) {
				rss.title = nn.getTextContent();
			} else if (t.equals("description")) {
				String s = nn.getTextContent();
				// Strips a literal CDATA wrapper left in the text: 9 characters for the opening
				// marker and 3 for the closing one, so "<![CDATA[Hi]]>" becomes "Hi".
				if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
					rss.description = s.substring(9, s.length() - 3);
				} else {
					rss.description = s;
				}
			} else if (t.equals("link")) {
				rss.link = nn.getTextContent();
			} else if (t.equals("pubDate")) {
				String s = nn.getTextContent();
				// A trailing literal "Z" is rewritten to "GMT", which the Z pattern letter accepts
				// as a general time zone; for example "12:00:00 Z" becomes "12:00:00 GMT".
				rss.pubDate = dateFormat.get().parse(s.replaceFirst("Z$", "GMT"));
			} else if (t.equals("item")) {
				// Items are appended in document order, because RssChannel is itself the list.
				rss.add(parseItem(nn));
			}
			nn = nn.getNextSibling();
		}
		// The checks run after the loop, so the required elements may appear in any order; pubDate
		// stays optional.
		if (rss.title == null) {
			throw new DOMException(DOMException.NOT_FOUND_ERR,
					"Title missing for the RSS channel");
		}
		if (rss.description == null) {
			throw new DOMException(DOMException.NOT_FOUND_ERR,
					"Description missing for the RSS channel");
		}
		if (rss.link == null) {
			throw new DOMException(DOMException.NOT_FOUND_ERR,
					"Link missing for the RSS channel");
		}
		return rss;
	}

	private static RssItem parseItem(Node n) throws ParseException {
		Node nn = n.getFirstChild();
		RssItem rssItem = new RssItem();
		while (nn != null) {
			String t = nn.getNodeName();
			if (t.equals("title")) {
				rssItem.title = nn.getTextContent();
				// The String hashCode of the title is computed once here and kept with the item.
				rssItem.title_hash = rssItem.title.hashCode();
			} else if (t.equals("description")) {
				String s = nn.getTextContent();
				if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
					rssItem.description = s.substring(9, s.length() - 3);
				} else {
					rssItem.description = s;
				}
			} else if (t.equals("linkAndroid")) {
				rssItem.link = nn.getTextContent();
			} else if (t.equals("link") && (rssItem.link == null || rssItem.link.equals(""))) {
				rssItem.link = nn.getTextContent();
			} else if (t.equals("pubDate")) {
				String s = nn.getTextContent();
				rssItem.pubDate = dateFormat.get().parse(s.replaceFirst("Z$", "GMT"));
			} else if (t.equals("guid")) {
				rssItem.guid = nn.getTextContent();
			} else if (t.equals("comments")) {
				rssItem.comments = nn.getTextContent();
			} else if (t.equals("category")) {
				// Lists are created lazily, so categories, enclosures and media stay null on items
				// that have none.
				if (rssItem.categories == null) {
					rssItem.categories = new ArrayList<String>();
				}
				rssItem.categories.add(nn.getTextContent());
			} else if (t.equals("author")) {
				rssItem.author = nn.getTextContent();
			} else if (t.equals("source")) {
				// A later source element replaces an earlier one; the url comes from the element's
				// url attribute.
				rssItem.source = new RssItem.Source();
				rssItem.source.title = nn.getTextContent();
				rssItem.source.url = nn.getAttributes().getNamedItem("url").getNodeValue();
			} else if (t.equals("enclosure")) {
				if (rssItem.enclosures == null) {
					rssItem.enclosures = new ArrayList<>();
				}
				RssItem.Enclosure e = new RssItem.Enclosure();
				NamedNodeMap attrs = nn.getAttributes();
				e.url = getStringAttr(attrs, "url", null);
				e.type = getStringAttr(attrs, "type", null);
				// A length of -1 marks a missing attribute, and a non-numeric value throws
				// NumberFormatException from getLongAttr.
				e.length = getLongAttr(attrs, "length", -1);
				rssItem.enclosures.add(e);
			} else if (t.equals("media:content")) {
				if (rssItem.media == null) {
					rssItem.media = new ArrayList<>();
				}
				RssItem.Media m = new RssItem.Media();
				NamedNodeMap attrs = nn.getAttributes();
				m.url = getStringAttr(attrs, "url", null);
				// The defaults are JPEG and image, so a media:content with no attributes still
				// counts as an image for getFirstImage.
				m.type = getStringAttr(attrs, "type", RssItem.Enclosure.TYPE_IMAGE_JPEG);
				m.medium = getStringAttr(attrs, "medium", RssItem.Media.MEDIA_IMAGE);
				m.length = getLongAttr(attrs, "length", -1);
				m.width = getLongAttr(attrs, "width", -1);
				m.height = getLongAttr(attrs, "height", -1);
				// Only media:title and media:description children are read, each with the same
				// CDATA stripping.
				Node mnn = nn.getFirstChild();
				while (mnn != null) {
					String mt = mnn.getNodeName();
					if (mt.equals("media:title")) {
						String s = mnn.getTextContent();
						if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
							m.title = s.substring(9, s.length() - 3);
						} else {
							m.title = s;
						}
					} else if (mt.equals("media:description")) {
						String s = mnn.getTextContent();
						if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
							m.description = s.substring(9, s.length() - 3);
						} else {
							m.description = s;
						}
					}
					mnn = mnn.getNextSibling();
				}
				rssItem.media.add(m);
			} else if (t.equals("media:thumbnail")) {
				if (rssItem.media == null) {
					rssItem.media = new ArrayList<>();
				}
				RssItem.Media m = new RssItem.Media();
				NamedNodeMap attrs = nn.getAttributes();
				m.url = getStringAttr(attrs, "url", null);
				m.type = getStringAttr(attrs, "type", RssItem.Enclosure.TYPE_IMAGE_JPEG);
				m.medium = getStringAttr(attrs, "medium", RssItem.Media.MEDIA_IMAGE);
				m.length = getLongAttr(attrs, "length", -1);
				m.width = getLongAttr(attrs, "width", -1);
				m.height = getLongAttr(attrs, "height", -1);
				rssItem.media.add(m);
			}
			nn = nn.getNextSibling();
		}
		if (rssItem.title == null) {
			throw new DOMException(DOMException.NOT_FOUND_ERR,
					"Title missing for an RSS item");
		}
		if (rssItem.description == null) {
			throw new DOMException(DOMException.NOT_FOUND_ERR,
					"Description missing for an RSS item");
		}
		if (rssItem.link == null) {
			throw new DOMException(DOMException.NOT_FOUND_ERR,
					"Link missing for an RSS item");
		}
		return rssItem;
	}

	/**
	 * Returns d when the attribute is absent; a present value must parse as a long.
	 */
	private static long getLongAttr(NamedNodeMap attrs, String key, long d) {
		String s = getStringAttr(attrs, key, null);
		if (s == null) {
			return d;
		} else {
			return Long.parseLong(s);
		}
	}

	/**
	 * Looks up the attribute by name and returns d when it is absent.
	 */
	private static String getStringAttr(NamedNodeMap attrs, String key, String d) {
		Node n = attrs.getNamedItem(key);
		if (n == null) {
			return d;
		}
		return n.getNodeValue();
	}

	/**
	 * The channel is the item list itself, and its fields hold the channel metadata.
	 */
	public static class RssChannel extends ArrayList<RssItem> implements Serializable {
		private static final long serialVersionUID = 5766409050752493885L;
		public String title;
		public String description;
		public String link;
		public Date pubDate;
	}

	public static class RssItem implements Serializable {
		public String title;
		public int title_hash;
		public String description;
		public String link;
		public Date pubDate;
		public String guid;
		public String comments;
		public List<String> categories;
		public String author;
		public Source source;
		public List<Enclosure> enclosures;
		public List<Media> media;

		public static class Source implements Serializable {
			public String title;
			public String url;
		}

		public static class Enclosure implements Serializable {
			public static final String TYPE_IMAGE_JPEG = "image/jpeg";
			public static final String TYPE_IMAGE_PNG = "image/png";
			public static final String TYPE_VIDEO_MPG = "video/mpeg";
			public static final String TYPE_VIDEO_AVI = "video/avi";
			public static final String TYPE_AUDIO_MP3 = "audio/mpeg3";

			public String url;
			public String type;
			public long length;

			/**
			 * Only the two image constants match exactly, so a type such as "image/gif" is not an
			 * image here.
			 */
			public boolean isImage() {
				return (type != null && (type.equals(TYPE_IMAGE_JPEG) || type.equals(TYPE_IMAGE_PNG)));
			}
		}

		public static class Media extends Enclosure implements Serializable {
			public static final String MEDIA_IMAGE = "image";
			public static final String MEDIA_VIDEO = "video";
			public static final String MEDIA_AUDIO = "audio";

			public String medium;
			public String title;
			public String description;
			public long width;
			public long height;

			@Override
			public boolean isImage() {
				// For media entries the medium alone decides; the MIME type is ignored.
				return (medium != null && (medium.equals(MEDIA_IMAGE)));
			}
		}

		/**
		 * Search order is the first image Media url, then the first image enclosure url, then the
		 * first img tag in the description.
		 */
		public String getFirstImage() {
			if (media != null && media.size() > 0) {
				for (Media m : media) {
					if (m.isImage()) {
						return m.url;
					}
				}
			}
			if (enclosures != null && enclosures.size() > 0) {
				for (Enclosure e : enclosures) {
					if (e.isImage()) {
						return e.url;
					}
				}
			}
			// find() takes the first tag anywhere in the description. For example, "<p>Hi <img
			// src="a.jpg" /></p>" yields "a.jpg"; a description without one yields null.
			Matcher m = Pattern.compile("<img\\s+src=\"(.+?)\".+?>").matcher(description);
			// The pattern needs src as the first attribute straight after img, so a description
			// with only '<img alt="x" src="a.jpg">' gives null.
			if (m.find()) {
				return m.group(1);
			}
			return null;
		}
	}
}

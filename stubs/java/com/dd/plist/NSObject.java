// Stand-in for the dd-plist library's NSObject: a value of an XML property list.
package com.dd.plist;

public abstract class NSObject {
	abstract void toXML(StringBuilder xml, String indent);

	/** The whole XML property list document with this object as its root. */
	public String toXMLPropertyList() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
		toXML(xml, "");
		return xml.append("</plist>\n").toString();
	}

	/**
	 * Dates, byte arrays and collections become plain strings here, where dd-plist makes an
	 * NSDate, NSData or NSArray of them.
	 */
	static NSObject wrap(Object value) {
		return value instanceof NSObject ? (NSObject) value
				: new NSString(value instanceof Number ? (value instanceof Double || value instanceof Float ? "real" : "integer")
						: value instanceof Boolean ? value.toString() : "string", String.valueOf(value));
	}
}

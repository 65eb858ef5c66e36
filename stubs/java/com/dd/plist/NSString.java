// Stand-in for the dd-plist library's leaf values (NSString, NSNumber, NSDate, NSData): one class keeps the
// element name (string, integer, real, true, false, date, data) and the text; toString gives the text.
package com.dd.plist;

/**
 * Numbers, booleans and dates are NSString instances here, unlike dd-plist, which has NSNumber and
 * NSDate for them.
 */
public class NSString extends NSObject {
	private final String type;
	private final String content;

	NSString(String type, String content) {
		this.type = type;
		this.content = content;
	}

	@Override
	public String toString() {
		return content;
	}

	@Override
	void toXML(StringBuilder xml, String indent) {
		xml.append(indent);
		if (type.equals("true") || type.equals("false")) {
			xml.append('<').append(type).append("/>\n");
		} else {
			xml.append('<').append(type).append('>').append(content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(type).append(">\n");
		}
	}
}

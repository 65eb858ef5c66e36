// Stand-in for the dd-plist library's NSDictionary, with the getString/getNSArray/getKeys helpers the app calls.
package com.dd.plist;

import java.util.LinkedHashMap;

/**
 * Unlike dd-plist's NSDictionary, which implements java.util.Map<String, NSObject>, this class is
 * no Map, and its put returns nothing.
 */
public class NSDictionary extends NSObject {
	private final LinkedHashMap<String, NSObject> map = new LinkedHashMap<String, NSObject>();

	/** Strings are stored as strings, numbers and booleans as such; an NSObject as it is; null leaves no value. */
	public void put(String key, Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, wrap(value));
		}
	}

	public NSObject get(String key) {
		return map.get(key);
	}

	/** The value's text (an integer 3 gives "3"), or null when the key is missing. */
	public String getString(String key) {
		NSObject o = map.get(key);
		return o == null ? null : o.toString();
	}

	/** The items of an array value, or null when the key is missing or not an array. */
	public NSObject[] getNSArray(String key) {
		NSObject o = map.get(key);
		return o instanceof NSArray ? ((NSArray) o).getArray() : null;
	}

	public String[] getKeys() {
		return map.keySet().toArray(new String[0]);
	}

	@Override
	void toXML(StringBuilder xml, String indent) {
		xml.append(indent).append("<dict>\n");
		for (String key : map.keySet()) {
			new NSString("key", key).toXML(xml, indent + "\t");
			map.get(key).toXML(xml, indent + "\t");
		}
		xml.append(indent).append("</dict>\n");
	}
}

// Stand-in for the dd-plist library's NSArray.
package com.dd.plist;

public class NSArray extends NSObject {
	private final NSObject[] array;

	/**
	 * Package-private here; dd-plist's constructors are public.
	 */
	NSArray(NSObject... array) {
		this.array = array;
	}

	public int count() {
		return array.length;
	}

	public NSObject objectAtIndex(int i) {
		return array[i];
	}

	public NSObject[] getArray() {
		return array;
	}

	@Override
	void toXML(StringBuilder xml, String indent) {
		xml.append(indent).append("<array>\n");
		for (NSObject o : array) o.toXML(xml, indent + "\t");
		xml.append(indent).append("</array>\n");
	}
}

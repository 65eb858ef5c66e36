// Stand-in for the dd-plist library's PropertyListParser: XML property lists only.
package com.dd.plist;

import java.io.File;
import java.io.InputStream;

public class PropertyListParser {

	/**
	 * Binary property lists fail here, though dd-plist reads them.
	 */
	public static NSObject parse(File f) throws Exception {
		return XMLPropertyListParser.parse(f);
	}

	public static NSObject parse(InputStream in) throws Exception {
		return XMLPropertyListParser.parse(in);
	}
}

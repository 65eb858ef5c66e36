// Stand-in for the dd-plist library's XMLPropertyListParser: reads XML property lists with the JDK's DOM parser.
package com.dd.plist;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLPropertyListParser {

	public static NSObject parse(File f) throws Exception {
		try (InputStream in = new FileInputStream(f)) {
			return parse(in);
		}
	}

	public static NSObject parse(InputStream in) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// The plist DOCTYPE names a DTD on the web: never fetch it.
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		Element root = builder.parse(in).getDocumentElement();
		ArrayList<Element> top = children(root);
		if (top.isEmpty()) throw new IllegalArgumentException("empty property list");
		return value(top.get(0));
	}

	private static ArrayList<Element> children(Element e) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) list.add((Element) n);
		}
		return list;
	}

	private static NSObject value(Element e) {
		String type = e.getTagName();
		ArrayList<Element> items = children(e);
		if (type.equals("dict")) {
			NSDictionary dict = new NSDictionary();
			for (int i = 0; i + 1 < items.size(); i += 2) dict.put(items.get(i).getTextContent(), value(items.get(i + 1)));
			return dict;
		}
		if (type.equals("array")) {
			NSObject[] array = new NSObject[items.size()];
			for (int i = 0; i < array.length; i++) array[i] = value(items.get(i));
			return new NSArray(array);
		}
		if (type.equals("true") || type.equals("false")) return new NSString(type, type);
		String text = e.getTextContent();
		// Integers, reals, dates and data stay as their trimmed text here, where dd-plist gives an
		// NSNumber, an NSDate or the decoded bytes of an NSData.
		return new NSString(type, type.equals("string") ? text : text.trim());
	}
}

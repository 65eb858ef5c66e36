// Stand-in for the RadaeePDF library's PDFVPage: one page of a document shown at a scale.
package com.radaee.view;

import com.radaee.pdf.Document;

public class PDFVPage {
	private final Document doc;
	private final int pageno;
	private final float scale;

	public PDFVPage(Document doc, int pageno, float scale) {
		this.doc = doc;
		this.pageno = pageno;
		this.scale = scale;
	}

	public int GetPageNo() {
		return pageno;
	}

	public float GetScale() {
		return scale;
	}

	public float GetWidth() {
		return doc.GetPageWidth(pageno) * scale;
	}
}

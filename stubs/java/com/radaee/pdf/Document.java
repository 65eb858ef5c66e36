// Stand-in for the RadaeePDF library's Document (and Document.Outline), handing on to Apache PDFBox.
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class Document {
	PDDocument pdf;

	/** 0 when opened; -1 wrong or missing password, -3 not a readable PDF, -10 no such file. */
	public int Open(String path, String password) {
		File file = new File(path);
		if (!file.isFile()) return -10;
		try {
			pdf = Loader.loadPDF(file, password == null ? "" : password);
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			// Encryption that PDFBox can't handle also lands here, while RadaeePDF reports it as
			// -2, a code this stub never returns.
			return -3;
		}
	}

	public boolean IsOpened() {
		return pdf != null;
	}

	public synchronized void Close() {
		try {
			pdf.close();
		} catch (IOException e) {
		}
		pdf = null;
	}

	public boolean IsEncrypted() {
		return pdf.isEncrypted();
	}

	/** An entry of the document information dictionary ("Title", "CreationDate", ...) as stored, or null. */
	public String GetMeta(String tag) {
		return pdf.getDocumentInformation().getCOSObject().getString(COSName.getPDFName(tag));
	}

	public int GetPageCount() {
		return pdf.getNumberOfPages();
	}

	/** Size in PDF points as the page shows (crop box, turned by the page rotation). */
	public float GetPageWidth(int pageno) {
		PDPage p = pdf.getPage(pageno);
		return p.getRotation() % 180 == 0 ? p.getCropBox().getWidth() : p.getCropBox().getHeight();
	}

	public float GetPageHeight(int pageno) {
		PDPage p = pdf.getPage(pageno);
		return p.getRotation() % 180 == 0 ? p.getCropBox().getHeight() : p.getCropBox().getWidth();
	}

	public Page GetPage(int pageno) {
		return pageno >= 0 && pageno < GetPageCount() ? new Page(this, pageno) : null;
	}

	/** The first top-level outline item, or null when the document has none. */
	public Outline GetOutlines() {
		PDDocumentOutline outline = pdf.getDocumentCatalog().getDocumentOutline();
		return outline == null ? null : Outline.of(this, outline.getFirstChild());
	}

	public static class Outline {
		private final Document doc;
		private final PDOutlineItem item;

		private Outline(Document doc, PDOutlineItem item) {
			this.doc = doc;
			this.item = item;
		}

		static Outline of(Document doc, PDOutlineItem item) {
			return item == null ? null : new Outline(doc, item);
		}

		public String GetTitle() {
			return item.getTitle();
		}

		/** 0-based page the item points at, -1 when it points at none. */
		public int GetDest() {
			try {
				PDPage page = item.findDestinationPage(doc.pdf);
				return page == null ? -1 : doc.pdf.getPages().indexOf(page);
			} catch (IOException e) {
				return -1;
			}
		}

		public Outline GetChild() {
			return of(doc, item.getFirstChild());
		}

		public Outline GetNext() {
			return of(doc, item.getNextSibling());
		}
	}
}

// Stand-in for the RadaeePDF library's Page (and Page.Annotation): renders through Apache PDFBox.
package com.radaee.pdf;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Page {
	private static final List<String> TYPES = List.of("Text", "Link", "FreeText", "Line", "Square", "Circle",
			"Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup",
			"FileAttachment", "Sound", "Movie", "Widget", "Screen");
	private final Document doc;
	private final int pageno;
	private List<PDAnnotation> annots;

	Page(Document doc, int pageno) {
		this.doc = doc;
		this.pageno = pageno;
	}

	public void Close() {
		// This only drops the cached annotation list, while RadaeePDF's Close frees the native
		// page.
		annots = null;
	}

	/** Draws the page over the bitmap's pixels through mat; false when PDFBox can't render it. */
	public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, px, 0, w);
		Graphics2D g = img.createGraphics();
		g.setBackground(Color.WHITE);
		try {
			synchronized (doc) {
				// PDFBox draws with y down from the page top: shift so its origin lands where mat puts it.
				g.translate(mat.tx, mat.ty + mat.sy * doc.GetPageHeight(pageno));
				new PDFRenderer(doc.pdf).renderPageToGraphics(pageno, g, mat.sx, -mat.sy);
			}
		} catch (IOException e) {
			return false;
		} finally {
			g.dispose();
		}
		img.getRGB(0, 0, w, h, px, 0, w);
		bmp.setPixels(px, 0, w, 0, 0, w, h);
		return true;
	}

	private List<PDAnnotation> annots() {
		if (annots == null) {
			synchronized (doc) {
				try {
					annots = doc.pdf.getPage(pageno).getAnnotations();
				} catch (IOException e) {
					annots = List.of();
				}
			}
		}
		return annots;
	}

	public int GetAnnotCount() {
		return annots().size();
	}

	public Annotation GetAnnot(int index) {
		return new Annotation(annots().get(index));
	}

	public class Annotation {
		private final PDAnnotation annot;

		Annotation(PDAnnotation annot) {
			this.annot = annot;
		}

		/** 1-based position of the subtype in the PDF list (2 = Link), 0 for others. */
		public int GetType() {
			return TYPES.indexOf(annot.getSubtype()) + 1;
		}

		/** {x0, y0, x1, y1} in PDF points from the page's lower left corner. */
		public float[] GetRect() {
			PDRectangle r = annot.getRectangle(), crop = doc.pdf.getPage(pageno).getCropBox();
			return new float[] {r.getLowerLeftX() - crop.getLowerLeftX(), r.getLowerLeftY() - crop.getLowerLeftY(),
					r.getUpperRightX() - crop.getLowerLeftX(), r.getUpperRightY() - crop.getLowerLeftY()};
		}

		/** The URI of a link's URI action, else null. */
		public String GetURI() {
			PDAction action = annot instanceof PDAnnotationLink ? ((PDAnnotationLink) annot).getAction() : null;
			return action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
		}
	}
}

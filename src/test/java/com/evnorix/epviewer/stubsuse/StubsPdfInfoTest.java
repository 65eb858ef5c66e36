/*
 * Robolectric tests that start ActPdfInfo with a file path and an optional password in the intent,
 * then read back every TextView text under R.id.content as one flat list. The list follows
 * depth-first view order, so a label is followed by its value, and the encrypted test relies on
 * that. One test extracts a sample PDF from a zip, one builds a password-protected PDF with
 * PDFBox, and one feeds plain text to see only the error text. Each test's files come from the
 * TemporaryFolder rule and are removed after it.
 */
package com.evnorix.epviewer.stubsuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnorix.epviewer.R;
import com.evnorix.epviewer.activity.ActPdfInfo;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

/** ActPdfInfo over the PDF renderer stand-in: metadata rows, outline, password, and the error text. */
@RunWith(RobolectricTestRunner.class)
public class StubsPdfInfoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A null password is put as a null extra, and setup() drives create, start, resume and
	 * visibility, so the rows are filled when it returns.
	 */
	private static ActPdfInfo open(File pdf, String password) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActPdfInfo.class)
				.putExtra("pdf_path", pdf.getPath()).putExtra("pdf_password", password);
		return Robolectric.buildActivity(ActPdfInfo.class, i).setup().get();
	}

	/**
	 * The parent's own text is added before its children's, so a label row precedes the row after
	 * it; EditTexts and Buttons count too, being TextViews.
	 */
	private static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	private static List<String> rows(ActPdfInfo a) {
		return texts(a.findViewById(R.id.content), new ArrayList<String>());
	}

	@Test
	public void showsMetadataAndOutlineOfSamplePdf() throws Exception {
		File pdf = tmp.newFile("101.pdf");
		// The zip path is relative, so the tests must run with the project root as working
		// directory.
		try (ZipFile z = new ZipFile("stubs/content/publications/demo/101.zip")) {
			Files.copy(z.getInputStream(z.getEntry("101.pdf")), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		List<String> rows = rows(open(pdf, null));
		// containsAll checks presence, not order; the message prints all rows on failure.
		assertTrue(rows.toString(), rows.containsAll(List.of("Title", "Harbour Weekly", "Page Count", "4", "Is encrypted", "false")));
		// the whole outline, each entry once, children after their parent
		assertEquals(List.of("Harbour Weekly [page:0]", "Cover [page:0]", "Lighthouse stories [page:1]", "Sailing school [page:3]"),
				rows.stream().filter(r -> r.contains(" [page:")).collect(Collectors.toList()));
	}

	@Test
	public void opensEncryptedPdfWithItsPassword() throws Exception {
		File pdf = tmp.newFile("locked.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			// "secret" is the user password and "owner" the owner password, and only the user one
			// is handed to the activity.
			doc.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
			doc.save(pdf);
		}
		List<String> rows = rows(open(pdf, "secret"));
		// If the label were missing, indexOf gives -1 and get(0) is compared instead, so the
		// assertion still fails rather than pass by chance.
		assertEquals("true", rows.get(rows.indexOf("Is encrypted") + 1));
	}

	@Test
	public void nonPdfShowsTheErrorText() throws Exception {
		File f = tmp.newFile("note.pdf");
		Files.writeString(f.toPath(), "not a PDF");
		ActPdfInfo a = open(f, null);
		assertEquals("cant open pdf", ((TextView) a.findViewById(R.id.content_text)).getText().toString());
		// The error path must add no metadata rows at all, not just set the text.
		assertFalse(rows(a).contains("Page Count"));
	}
}

package com.evnorix.epviewer.stubsuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dd.plist.NSDictionary;
import com.evnorix.epviewer.SearchDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.ZipFile;

/** SearchDB hands its hits back as plist dictionaries (the com.dd.plist stand-in). */
@RunWith(RobolectricTestRunner.class)
public class StubsSearchDbTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hitsOfOnePublicationAreDictionariesWithZeroBasedPages() throws Exception {
		File db = new File(tmp.getRoot(), "search.db");
		try (ZipFile z = new ZipFile("stubs/content/publications/demo/search.db.zip")) {
			Files.copy(z.getInputStream(z.getEntry("search.db")), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ArrayList<NSDictionary> hits = SearchDB.query(db.getPath(), "101", "harbour", true);
		assertEquals(2, hits.size());
		assertEquals("101", hits.get(0).getString("id_magazine"));
		assertEquals("0", hits.get(0).getString("page"));
		assertEquals("2", hits.get(1).getString("page"));
		assertTrue(hits.get(0).getString("snippet"), hits.get(0).getString("snippet").contains("<b>Harbour</b>"));
	}
}

/*
 * Runs UnzipAsyncTask on zips made in a temporary folder and checks the files written, the result
 * and the last progress values. unzip() subclasses the task so onProgressUpdate and onPostExecute
 * store into fields, then waits until the result is set. For two entries the last progress is {2,
 * 2}, and a file that is not a zip must end in an error result, not an exception.
 */
package eu.alnerio.android.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnorix.epviewer.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipAsyncTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only in onPostExecute, so non-null means the task has finished; progress keeps only the
	 * latest update.
	 */
	private AsyncTaskResult<UnzipAsyncTask.Spec[]> result;
	private Integer[] progress;

	private void unzip(UnzipAsyncTask.Spec spec) {
		new UnzipAsyncTask() {
			@Override
			protected void onProgressUpdate(Integer... values) {
				progress = values;
			}

			@Override
			protected void onPostExecute(AsyncTaskResult<Spec[]> r) {
				// super runs first so the task's own post-execute work still happens.
				super.onPostExecute(r);
				result = r;
			}
		}.execute(spec);
		TestSupport.await(() -> result != null);
	}

	@Test
	public void unpacksEntriesWithProgress() throws Exception {
		UnzipAsyncTask.Spec spec = new UnzipAsyncTask.Spec();
		spec.zipFile = tmp.newFile("101.zip");
		spec.destination = tmp.newFolder("101");
		// No directory entry is written for slideshow/, so the task must create parent folders
		// itself.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(spec.zipFile))) {
			zip.putNextEntry(new ZipEntry("101.pdf"));
			zip.write("pdf".getBytes());
			zip.putNextEntry(new ZipEntry("slideshow/1.png"));
			zip.write("png".getBytes());
		}
		unzip(spec);
		assertFalse(result.isError());
		// The result hands back the very Spec passed to execute.
		assertEquals(spec, result.getResult()[0]);
		assertEquals("png", new String(Files.readAllBytes(new File(spec.destination, "slideshow/1.png").toPath())));
		assertTrue(new File(spec.destination, "101.pdf").isFile());
		assertArrayEquals(new Integer[]{2, 2}, progress);
	}

	@Test
	public void brokenZipEndsInErrorResult() throws Exception {
		UnzipAsyncTask.Spec spec = new UnzipAsyncTask.Spec();
		spec.zipFile = tmp.newFile("bad.zip");
		Files.write(spec.zipFile.toPath(), "not a zip".getBytes());
		spec.destination = tmp.getRoot();
		unzip(spec);
		assertTrue(result.isError());
	}
}

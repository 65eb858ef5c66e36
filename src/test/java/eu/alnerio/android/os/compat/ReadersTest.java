/*
 * Tests the compat reader tasks and the POST request of eu.alnerio.android.os.TextReaderAsyncTask
 * against one HttpServer on the loopback address, started once per class on a free port. The
 * server answers fixed bodies by path, echoes POST bodies, sets Content-Disposition from the query
 * and breaks one response midway. Each test's reader stores whatever its onSuccess, onError or
 * onException receives in the one field got, and await() waits until it is set; the type found
 * there tells which callback ran. RSS dates are also parsed on two threads at once, and a broken
 * download must leave no file open.
 */
package eu.alnerio.android.os.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.dd.plist.NSArray;
import com.evnorix.epviewer.TestSupport;
import com.sun.net.httpserver.HttpServer;

import eu.alnerio.android.os.ReaderAsyncTask;
import eu.alnerio.java.text.SimpleRssParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The compat readers against a small HTTP server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {

	/**
	 * Path to body, shared by all tests; the image test adds "/img" at run time before requesting
	 * it.
	 */
	private static final Map<String, byte[]> BODIES = new HashMap<>();
	private static HttpServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Object got;

	@BeforeClass
	public static void serve() throws Exception {
		BODIES.put("/text", "hello".getBytes());
		BODIES.put("/big", new byte[20000]);
		BODIES.put("/json", "{\"result\":{\"teaser\":[]}}".getBytes());
		BODIES.put("/plist", "<?xml version=\"1.0\"?><plist version=\"1.0\"><array><string>x</string></array></plist>".getBytes());
		BODIES.put("/feed", ("<rss><channel><title>T</title><description>D</description><link>L</link>"
				+ "<item><title>A</title><description>B</description><link>C</link></item>"
				+ "<item><title>P</title><description>&lt;p&gt;Hi &lt;img src=\"a.jpg\" /&gt; there&lt;/p&gt;</description>"
				+ "<link>Q</link></item></channel></rss>").getBytes());
		// Port 0 lets the system pick a free port, which url() reads back; backlog 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Catch-all for paths no more specific context claims; an unknown path such as /missing
		// gets 404 with length -1, meaning no body.
		server.createContext("/", x -> {
			byte[] b = BODIES.get(x.getRequestURI().getPath());
			x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null) {
				x.getResponseBody().write(b);
			}
			x.close();
		});
		server.createContext("/echo", x -> {
			byte[] b = x.getRequestBody().readAllBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.createContext("/named", x -> {
			// getQuery returns the decoded query, which becomes the header value as it is.
			x.getResponseHeaders().add("Content-Disposition", x.getRequestURI().getQuery());
			x.sendResponseHeaders(200, 5);
			x.getResponseBody().write("hello".getBytes());
			x.close();
		});
		server.createContext("/cut", x -> {
			// Length 0 selects chunked transfer, so after 100 bytes the throw cuts the response
			// before its final chunk and the client's read fails.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(new byte[100]);
			x.getResponseBody().flush();
			throw new IOException("connection lost mid-body");
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/**
	 * Returns at the first non-null value, so a test that makes a second request must reset got to
	 * null first.
	 */
	private Object await() {
		TestSupport.await(() -> got != null);
		return got;
	}

	@Test
	public void textReaderFillsSpec() {
		TextReaderAsyncTask.TextSpec s = new TextReaderAsyncTask.TextSpec();
		s.url = url("/text");
		new TextReaderAsyncTask() {
			public void onSuccess(TextSpec... r) { got = r[0].text; }
			public void onError(int c, String m) { got = c; }
			public void onException(Exception e) { got = e; }
		}.start(s);
		assertEquals("hello", await());
	}

	@Test
	public void xmlReaderFeedParsesAsRss() throws Exception {
		XmlReaderAsyncTask.XmlSpec s = new XmlReaderAsyncTask.XmlSpec();
		s.url = url("/feed");
		new XmlReaderAsyncTask() {
			public void onSuccess(XmlSpec... r) { got = r[0]; }
			public void onError(int c, String m) { got = c; }
			public void onException(Exception e) { got = e; }
		}.start(s);
		assertSame(s, await());
		// The reader leaves the raw XML in s.xml; item 1's first image comes from the escaped img
		// tag inside its description HTML.
		SimpleRssParser.RssChannel rss = SimpleRssParser.parse(s.xml);
		assertEquals("T", rss.title);
		assertEquals("C", rss.get(0).link);
		assertEquals("a.jpg", rss.get(1).getFirstImage());
	}

	@Test
	public void rssDatesParseOnTwoThreadsAtOnce() throws Exception {
		String[] dates = {"Mon, 02 Jan 2006 15:04:05 +0000", "Sat, 31 Dec 2011 23:59:59 +0100"};
		Throwable[] failed = new Throwable[1];
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
					("<rss><channel><title>T</title><description>D</description><link>L</link><pubDate>"
					+ dates[t] + "</pubDate></channel></rss>").getBytes()));
			// The expected time comes from one parse on the main thread, then each thread reparses
			// its own DOM 20000 times with a different date string.
			long want = SimpleRssParser.parse(doc).pubDate.getTime();
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 20000; i++) {
						assertEquals(want, SimpleRssParser.parse(doc).pubDate.getTime());
					}
				} catch (Throwable e) {
					// A failure in another thread would not fail the test by itself, so any
					// Throwable, assertion errors included, is kept for the check after join.
					failed[0] = e;
				}
			});
		}
		threads[0].start();
		threads[1].start();
		threads[0].join();
		threads[1].join();
		assertNull(failed[0]);
	}

	@Test
	public void postFormFieldEndsAtTheClosingBoundary() {
		// The generic TextReaderAsyncTask of eu.alnerio.android.os, not the compat one of this
		// package.
		eu.alnerio.android.os.TextReaderAsyncTask<ReaderAsyncTask.Request> task = new eu.alnerio.android.os.TextReaderAsyncTask<>();
		task.setResponseListener(new eu.alnerio.android.os.TextReaderAsyncTask.ResponseListener() {
			public void onSuccess(eu.alnerio.android.os.TextReaderAsyncTask.Response... r) { got = r[0].getData(); }
			public void onError(int c, String m) { got = c; }
			public void onException(Exception e) { got = e; }
		});
		task.start(new ReaderAsyncTask.Request(url("/echo"), ReaderAsyncTask.RequestMethod.POST).addRequiredParam("a", "b"));
		String body = String.valueOf(await());
		// The echoed multipart body begins with the boundary line, so the text before the first
		// CRLF is the boundary; the value b must be followed by CRLF and the closing boundary with
		// its two dashes.
		String boundary = body.substring(0, body.indexOf("\r\n"));
		assertTrue(body, body.endsWith("\r\n\r\nb\r\n" + boundary + "--\r\n"));
	}

	@Test
	public void jsonObjectReaderFillsSpec() throws Exception {
		JsonObjectReaderAsyncTask.JsonSpec s = new JsonObjectReaderAsyncTask.JsonSpec();
		s.url = url("/json");
		new JsonObjectReaderAsyncTask() {
			public void onSuccess(JsonSpec... r) { got = r[0]; }
			public void onError(int c, String m) { got = c; }
			public void onException(Exception e) { got = e; }
		}.start(RuntimeEnvironment.getApplication(), s);
		assertSame(s, await());
		assertTrue(s.json.getJSONObject("result").has("teaser"));
	}

	@Test
	public void plistReaderFillsSpec() {
		PListReaderAsyncTask.PListSpec s = new PListReaderAsyncTask.PListSpec();
		s.url = url("/plist");
		new PListReaderAsyncTask() {
			public void onSuccess(PListSpec... r) { got = r[0]; }
			public void onError(int c, String m) { got = c; }
			public void onException(Exception e) { got = e; }
		}.start(s);
		assertSame(s, await());
		assertTrue(s.plist instanceof NSArray);
	}

	@Test
	public void fileReaderSavesEachSpecAndReportsProgress() {
		FileReaderAsyncTask.FileSpec[] s = {new FileReaderAsyncTask.FileSpec(), new FileReaderAsyncTask.FileSpec()};
		s[0].url = url("/big");
		// Folder d does not exist yet, so the file reader must create parent folders.
		s[0].filename = tmp.getRoot() + "/d/big.zip";
		s[1].url = url("/text");
		s[1].filename = tmp.getRoot() + "/text.txt";
		final Integer[][] progress = new Integer[2][];
		FileReaderAsyncTask task = new FileReaderAsyncTask() {
			public void onSuccess(FileSpec... r) { got = r; }
			public void onError(int c, String m) { got = c; }
			public void onException(Exception e) { got = e; }
		};
		task.setProgressListener(new ReaderAsyncTask.ProgressListener() {
			public void overallProgress(Integer... v) { progress[0] = v; }
			// Partial progress fires many times per file; only updates whose total is 20000, the
			// /big size, are kept, so progress[1] ends with the last of them.
			public void partialProgress(Integer... v) { if (v[1] == 20000) progress[1] = v; }
		});
		task.start(s);
		assertArrayEquals(s, (Object[]) await());
		assertEquals(20000, new File(s[0].filename).length());
		assertEquals(5, new File(s[1].filename).length());
		// Two specs, so overall progress ends at {2, 2}.
		assertArrayEquals(new Integer[]{2, 2}, progress[0]);
		assertArrayEquals(new Integer[]{20000, 20000}, progress[1]);
	}

	@Test
	public void fileReaderNamesDirectoryDownloadFromDisposition() {
		FileReaderAsyncTask.FileSpec s = new FileReaderAsyncTask.FileSpec();
		// %20 and %22 decode to a space and a quote, giving attachment; filename="a.zip"; size=5,
		// and since filename is a folder the file lands in it as a.zip.
		s.url = url("/named?attachment;%20filename=%22a.zip%22;%20size=5");
		s.filename = tmp.getRoot().getPath();
		startFile(s);
		assertSame(s, await());
		assertEquals(5, new File(tmp.getRoot(), "a.zip").length());
		got = null;
		// A disposition with no filename leaves no name for a folder download, which must end in
		// onException with IllegalArgumentException.
		s.url = url("/named?attachment");
		startFile(s);
		assertTrue(await() instanceof IllegalArgumentException);
	}

	@Test
	public void fileReaderClosesItsFileWhenTheDownloadBreaks() throws Exception {
		FileReaderAsyncTask.FileSpec s = new FileReaderAsyncTask.FileSpec();
		s.url = url("/cut");
		s.filename = tmp.getRoot() + "/cut.zip";
		startFile(s);
		assertTrue(await() instanceof IOException);
		String file = new File(s.filename).getCanonicalPath();
		// Reads this process's open descriptors from /proc, so listFiles gives null and the test
		// fails where /proc is missing; none may still point at the partly written file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(file, fd.getCanonicalPath());
		}
	}

	@Test
	public void imageDownloadTaskShowsImageFromItsFile() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		BODIES.put("/img", png.toByteArray());
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		ImageDownloadTask.ImageSpec s = new ImageDownloadTask.ImageSpec();
		s.url = url("/img");
		s.file = new File(tmp.getRoot(), "img.png");
		s.imageViewRef = new WeakReference<>(view);
		// The epviewer ImageDownloadTask, started with the compat ImageSpec; 40 by 10 gives the
		// 4:1 ratio checked below.
		new com.evnorix.epviewer.util.ImageDownloadTask().start(s);
		TestSupport.await(() -> view.getDrawable() != null);
		// decoded from the downloaded file: its 4:1 shape survives the scaling to 75 dips high
		assertEquals(4 * view.getDrawable().getIntrinsicHeight(), view.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void httpErrorGoesToOnErrorWithCode() {
		VoidReaderAsyncTask.VoidSpec s = new VoidReaderAsyncTask.VoidSpec();
		// No body is registered for /missing, so the 404 must reach onError with its code.
		s.url = url("/missing");
		startVoid(s);
		assertEquals(404, await());
	}

	@Test
	public void voidReaderHandsBackSpec() {
		VoidReaderAsyncTask.VoidSpec s = new VoidReaderAsyncTask.VoidSpec();
		s.url = url("/text");
		startVoid(s);
		assertSame(s, await());
	}

	@Test
	public void noConnectionGoesToOnException() throws Exception {
		// Binding to port 0 and closing at once gives a port with no listener, so connecting is
		// refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		VoidReaderAsyncTask.VoidSpec s = new VoidReaderAsyncTask.VoidSpec();
		s.url = "http://localhost:" + closed.getLocalPort() + "/";
		startVoid(s);
		assertTrue(await() instanceof ConnectException);
	}

	private void startFile(FileReaderAsyncTask.FileSpec s) {
		new FileReaderAsyncTask() {
			public void onSuccess(FileSpec... r) { got = r[0]; }
			public void onError(int c, String m) { got = c; }
			public void onException(Exception e) { got = e; }
		}.start(s);
	}

	private void startVoid(VoidReaderAsyncTask.VoidSpec s) {
		new VoidReaderAsyncTask() {
			public void onSuccess(VoidSpec... r) { got = r[0]; }
			public void onError(int c, String m) { got = c; }
			public void onException(Exception e) { got = e; }
		}.start(s);
	}
}

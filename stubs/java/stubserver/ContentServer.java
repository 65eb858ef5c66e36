/*
 * Stand-in for the publisher's web service: a small HTTP server answering the app's API and file
 * requests from the files of a content folder (stubs/content).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * /api answers by action (getLayers, getPublications, getSummaries, getSlideshow, addDownloaded),
 * epservice=getSummary, epservicePicture and epserviceNewsLink; /file serves file_name; /picture/...
 * serves that path. Whatever names no file or known publication gets 404.
 */
public class ContentServer {

	private static HttpServer server;

	private static final Set<String> downloaded = Collections.synchronizedSet(new LinkedHashSet<String>());

	private static final Pattern ID = Pattern.compile("<key>id_publication</key>\\s*<string>([^<]+)</string>");

	public static synchronized void start() {
		if (server != null) return;
		try {
			final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
					8642), 0);
			s.createContext("/", ContentServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes its daemon flag from the thread that starts it.
			Thread t = new Thread(s::start);
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Content server on port " + server.getAddress().getPort());
		Thread.currentThread().join();
	}

	/** Publication ids that addDownloaded has reported, in order. */
	public static List<String> downloaded() {
		synchronized (downloaded) {
			return new ArrayList<String>(downloaded);
		}
	}

	private static void handle(HttpExchange x) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = x.getRequestURI().getRawQuery();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			int i = p.indexOf('=');
			q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
		}
		String path = x.getRequestURI().getPath(), action = q.get("action"), id = q.get("id_publication");
		String api = "api/" + q.get("client") + "/", pub = "publications/" + q.get("client") + "/", name = null, type = null;
		byte[] body = null;
		if (path.startsWith("/picture/")) {
			name = path.substring(1);
		} else if (path.equals("/file")) {
			name = q.get("file_name");
		} else if (!path.equals("/api")) {
			// nothing else is served
		} else if ("getLayers".equals(action)) {
			body = read(api + "layers.json");
			if (body != null) {
				String root = "http://" + x.getRequestHeaders().getFirst("Host");
				body = new String(body, StandardCharsets.UTF_8).replace("{root}", root).getBytes(StandardCharsets.UTF_8);
			}
			type = "application/json";
		} else if ("getPublications".equals(action)) {
			name = api + "publications.plist";
		} else if ("getSummaries".equals(action)) {
			List<String> ids = ids(api);
			if (ids != null) {
				StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
				for (String i : ids) {
					byte[] s = read(pub + i + "/summary.xml");
					if (s == null) continue;
					String t = new String(s, StandardCharsets.UTF_8);
					b.append("<key>").append(i).append("</key>\n").append(t, t.indexOf("<array"), t.lastIndexOf("</array>") + 8).append('\n');
				}
				body = b.append("</dict>\n</plist>\n").toString().getBytes(StandardCharsets.UTF_8);
			}
			type = "application/xml";
		} else if ("getSummary".equals(q.get("epservice"))) {
			name = pub + id + "/summary.xml";
		} else if ("getSlideshow".equals(action)) {
			name = api + "slideshow/" + q.get("id_slideshow") + ".plist";
		} else if ("addDownloaded".equals(action)) {
			List<String> ids = ids(api);
			if (ids != null && ids.contains(id)) {
				downloaded.add(id);
				body = new byte[0];
			}
		} else if ("true".equals(q.get("epservicePicture"))) {
			name = api + "background.png";
		} else if ("true".equals(q.get("epserviceNewsLink"))) {
			name = api + "news.html";
		}
		if (body == null && name != null) body = read(name);
		if (body == null) {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		if (type == null && name != null) type = URLConnection.guessContentTypeFromName(name);
		x.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}

	/** The ids of the client's publication list, in its order; null when it has none. */
	private static List<String> ids(String api) throws IOException {
		byte[] list = read(api + "publications.plist");
		if (list == null) return null;
		List<String> ids = new ArrayList<String>();
		Matcher m = ID.matcher(new String(list, StandardCharsets.UTF_8));
		while (m.find()) ids.add(m.group(1));
		return ids;
	}

	/** A file of the content folder, or null when the name leads to no file inside it. */
	private static byte[] read(String name) throws IOException {
		File root = new File("stubs/content").getCanonicalFile();
		File f = new File(root, name).getCanonicalFile();
		if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) return null;
		return Files.readAllBytes(f.toPath());
	}
}

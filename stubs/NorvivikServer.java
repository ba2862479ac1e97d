// Stand-in for the Norvivik server, which is not part of this project: it serves the three pages
// that the analysis tool samples (info_cache.jsp, info.jsp, info_threads.jsp) with figures taken
// at each request from this JVM's memory and threads and from seven small caches of its own that
// the requests fill. Start: java stubs/NorvivikServer.java [port]   (port 7074 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class NorvivikServer {

	static final String[] CACHES = { "Report Data Cache", "Report Definition Cache", "Dashboard Definition Cache",
			"Document Cache", "Person Cache", "Cached Filter Cache", "Event Cache" };
	static final int[] CAPACITIES = { 40, 90, 150, 250, 400, 600, 1000 };
	static final LruCache[] caches = new LruCache[CACHES.length];
	static long requests = 0;

	// A cache of fixed capacity that drops its eldest entry when full.
	static class LruCache extends LinkedHashMap<Long, String> {
		final int capacity;
		LruCache(int capacity) { super(16, 0.75f, true); this.capacity = capacity; }
		protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) { return size() > capacity; }
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7074;
		for (int i = 0; i < caches.length; i++) caches[i] = new LruCache(CAPACITIES[i]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> reply(ex, "<html><body><h1>Norvivik</h1></body></html>"));
		server.createContext("/info_cache.jsp", ex -> reply(ex, cachePage()));
		server.createContext("/info.jsp", ex -> reply(ex, memoryPage()));
		server.createContext("/info_threads.jsp", ex -> reply(ex, threadPage()));
		server.start();
		System.out.println("Norvivik stand-in listening on http://localhost:" + port);
	}

	static void reply(HttpExchange ex, String page) throws IOException {
		synchronized (caches) {
			// Every request is cached in each cache; their capacities differ, and so does their fill.
			requests++;
			for (LruCache cache : caches) cache.put(requests, ex.getRequestURI().toString());
		}
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	static String cachePage() {
		StringBuilder page = new StringBuilder("<html><body><table>\n");
		synchronized (caches) {
			for (int i = 0; i < caches.length - 1; i++) {
				page.append("<tr><th colspan=\"2\">").append(CACHES[i]).append("</th></tr>\n");
				page.append("<tr><td>Cache Full</td>\n");
				page.append("<td>").append(caches[i].size()).append(" (")
						.append(caches[i].size() * 100 / CAPACITIES[i]).append("%)</td></tr>\n");
			}
			int last = caches.length - 1;
			page.append("<tr><th colspan=\"2\">").append(CACHES[last]).append("</th></tr>\n");
			page.append("<tr><td>Events cached</td>\n");
			page.append("<td>").append(caches[last].size()).append("</td></tr>\n");
			page.append("<tr><td>Capacity</td>\n");
			page.append("<td>").append(CAPACITIES[last]).append("</td></tr>\n");
			page.append("<td>").append(caches[last].size()).append(" (")
					.append(String.format(Locale.ROOT, "%.1f", caches[last].size() * 100.0 / CAPACITIES[last])).append("%)</td></tr>\n");
		}
		return page.append("</table></body></html>\n").toString();
	}

	static String memoryPage() {
		Runtime rt = Runtime.getRuntime();
		return "<html><body><table>\n"
				+ "<tr><td>Memory in Use:</td>\n" + size(rt.totalMemory() - rt.freeMemory()) + "</tr>\n"
				+ "<tr><td>JVM current total memory:</td>\n" + size(rt.totalMemory()) + "</tr>\n"
				+ "<tr><td>Free memory</td>\n" + size(rt.freeMemory()) + "</tr>\n"
				+ "<tr><td>JVM max memory:</td>\n" + size(rt.maxMemory()) + "</tr>\n"
				+ "</table></body></html>\n";
	}

	// MB below one GB, GB with one decimal above.
	static String size(long bytes) {
		long mb = bytes / (1024 * 1024);
		return mb < 1024 ? "<td>" + mb + " MB</td>" : String.format(Locale.ROOT, "<td>%.1f GB</td>", mb / 1024.0);
	}

	static String threadPage() {
		Map<Thread.State, Integer> counts = new LinkedHashMap<>();
		for (Thread.State state : new Thread.State[] { Thread.State.TIMED_WAITING, Thread.State.WAITING,
				Thread.State.RUNNABLE, Thread.State.BLOCKED })
			counts.put(state, 0);
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
			if (info != null) counts.computeIfPresent(info.getThreadState(), (state, n) -> n + 1);
		StringBuilder page = new StringBuilder("<html><body><table>\n");
		for (Map.Entry<Thread.State, Integer> e : counts.entrySet())
			page.append("<tr><td>").append(e.getKey()).append("</td><td>").append(e.getValue()).append("</td></tr>\n");
		return page.append("</table></body></html>\n").toString();
	}
}

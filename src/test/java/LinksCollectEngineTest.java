/*
 * Runs the engine against a local HTTP server that serves three linked pages from a map and an end
 * page for every other path. assertwholecrawl holds the totals of one complete crawl from alpha's
 * first page. The tests use it for a straight crawl and for one that is stopped, saved, restored
 * and finished. Other tests check the URL and domain limits and run main end to end with empty
 * standard input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Crawls a few pages served on loopback; alpha.test, beta.test and localhost resolve to this
 * machine through the hosts file that surefire hands the JVM, nowhere.test does not resolve.
 */
public class LinksCollectEngineTest
{
	static HttpServer server;
	static Map<String, String> pages = new HashMap<String, String>();
	static String alpha, beta;
	static final String end = "<html><body>end</body></html>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startserver() throws Exception
	{
		// Port 0 picks a free port, and every URL built below embeds it, so they are only valid
		// after create.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		int port = server.getAddress().getPort();
		alpha = "http://alpha.test:" + port + "/";
		beta = "http://beta.test:" + port + "/";
		// The root page also links by numeric address, to localhost and to nowhere.test; the
		// expected domain counts name only alpha.test and beta.test, so these links add to the
		// nine links but to no counted domain.
		String ip = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/";
		// The javascript: and mailto: links are not among the nine expected links, and b.html
		// appears twice so that duplicates are exercised.
		pages.put("/", "<html><body><a href=\"javascript:void(0)\">js</a><a href=\"b.html\">b</a><a href=\"" + beta + "c.html\">c</a>"
				+ "<a href=\"mailto:me@alpha.test\">me</a><a href=\"" + ip + "end\">ip</a>"
				+ "<a href=\"http://localhost:" + port + "/end\">lh</a>"
				+ "<a href=\"http://nowhere.test:" + port + "/end\">nw</a><a href=\"b.html\">b</a></body></html>");
		pages.put("/b.html", "<html><body><a href=\"/\">home</a><a href=\"c.html\">c</a></body></html>");
		pages.put("/c.html", "<html><body><a href=\"end\">end</a></body></html>");
		server.createContext("/", x -> {
			// Unmapped paths such as /end get the end page, so every request answers 200.
			byte[] body = pages.getOrDefault(x.getRequestURI().getPath(), end).getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopserver()
	{
		server.stop(0);
	}

	// what a whole crawl from alpha's first page collects
	static void assertwholecrawl(LinksCollectEngine engine)
	{
		// alpha/, b.html, beta c.html, ip end, localhost end, nowhere end, alpha c.html, beta end, alpha end
		assertEquals(9, engine.numlinks());
		assertEquals(2, engine.numdomains());
		// alpha.test: b.html twice on /, / and c.html on b.html, end on alpha's c.html
		assertTrue(engine.getalldomains(), engine.getalldomains().contains(" alpha.test 5\n"));
		assertTrue(engine.getalldomains(), engine.getalldomains().contains(" beta.test 2\n"));
		String sep = System.lineSeparator();
		// Each fetched body is one line and is counted with one line separator: root and b.html
		// once, c.html from alpha and beta, and end four times (address, localhost, beta, alpha).
		// That makes eight pages and eight separators.
		int size = pages.get("/").length() + pages.get("/b.html").length()
				+ 2 * pages.get("/c.html").length() + 4 * end.length() + 8 * sep.length();
		assertEquals(size, engine.downloadeddata());
	}

	@Test
	public void crawlcollectseachlinkonceandcountsdomains()
	{
		LinksCollectEngine engine = new LinksCollectEngine(100, 10, alpha);
		engine.docollecting();
		assertwholecrawl(engine);
	}

	@Test
	public void crawlstopsatmaxurlsandatmaxdomains()
	{
		// the third link fills the pool; the rest of the first page is not read
		LinksCollectEngine engine = new LinksCollectEngine(3, 10, alpha);
		engine.docollecting();
		assertEquals(3, engine.numlinks());
		assertTrue(engine.getalldomains(), engine.getalldomains().contains(" alpha.test 1\n"));
		assertTrue(engine.getalldomains(), engine.getalldomains().contains(" beta.test 1\n"));
		// the first domain counted ends the crawl
		engine = new LinksCollectEngine(100, 1, alpha);
		engine.docollecting();
		// Two links and a single alpha.test count show that the crawl stopped as soon as a second
		// domain would be needed.
		assertEquals(2, engine.numlinks());
		assertEquals("1 alpha.test 1\n", engine.getalldomains());
	}

	// runs with standard output captured and answers what was printed
	static String printed(Runnable run)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try
		{
			run.run();
		} finally
		{
			// Restored in finally so that a failing run does not leave standard output captured
			// for later tests.
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void stopsaveandrestoreresumesthecrawl()
	{
		String file = new File(folder.getRoot(), "crawl.bak").getPath();
		LinksCollectEngine engine = new LinksCollectEngine(100, 10, alpha);
		engine.setstarttime();
		// Two pages are parsed before the stop; the restored crawl's first URL, beta's c.html,
		// shows that pending links keep their order through save and restore.
		engine.parselinks(engine.nexturl());
		engine.parselinks(engine.nexturl());
		engine.setsaveflag();
		// After setsaveflag nexturl answers null even though links remain, which is what ends
		// docrawl's loop.
		assertEquals(null, engine.nexturl());
		// Saving to a directory path must answer false rather than throw.
		assertFalse(engine.save(folder.getRoot().getPath()));
		assertTrue(engine.save(file));

		LinksCollectEngine restored = new LinksCollectEngine();
		assertFalse(restored.restore(file + ".missing"));
		assertTrue(restored.restore(file));
		String next = restored.nexturl();
		assertEquals(beta + "c.html", next);
		// next was already handed out by nexturl, so it is parsed here by hand; docollecting then
		// finishes, and the totals must equal those of an uninterrupted crawl.
		restored.parselinks(next);
		restored.docollecting();
		assertwholecrawl(restored);

		String result = printed(restored::printresult);
		assertTrue(result, result.contains("the number of domains=2\nthe domain having the max links=5\n this domain is alpha.test\n"
				+ "the downloaded data size is " + restored.downloadeddata() + "="));
		// The string form reports the link count and capitalised headings and ends with the top
		// domain, unlike printresult's lines.
		result = restored.printresulttostring();
		assertTrue(result, result.startsWith("The number of non-duplicate links =9\nThe downloaded data size is "
				+ restored.downloadeddata() + "="));
		assertTrue(result, result.endsWith("The domain having the max links=5\n is alpha.test"));
	}

	@Test
	public void mainrunsanewcrawltotheend()
	{
		InputStream in = System.in;
		// Empty input makes the stopper's readLine return null at once, so no stop is requested
		// and the crawl runs to the end.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		String out;
		try
		{
			out = printed(() -> LinksCollect.main(new String[] {"100", "10", alpha}));
		} finally
		{
			System.setIn(in);
		}
		assertTrue(out, out.contains("\nlinks 9 of 100, domains 2 of 10, downloaded "));
		assertTrue(out, out.contains("the number of domains=2\n"));
		assertTrue(out, out.contains(" alpha.test 5\n") && out.contains(" beta.test 2\n"));
		// No "saved" text shows that the save branch was not taken.
		assertFalse(out, out.contains("saved"));
	}
}

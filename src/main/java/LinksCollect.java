/*
 * Starts a crawl from the command line, either a new one built from three arguments or one
 * restored from the backup file, and prints usage on any other input. docrawl then fetches URLs
 * from the engine until it answers null. A daemon thread waits for a line on standard input and
 * asks the engine to stop. Afterwards the crawl is saved if it was stopped, the results and domain
 * list are printed, and a failed save ends the program with status 1.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts LinksCollectEngine from the command line: a new crawl, or -restore to resume the one
 * saved in linkscollect.bak. A line on standard input (Enter) stops the crawl after the current
 * page and saves it.
 */
public class LinksCollect
{
	static final String backupfile = "linkscollect.bak";

	public static void main(String[] args)
	{
		LinksCollectEngine engine = null;
		// The restore path is taken only when "-restore" is the sole argument; any other single
		// argument falls through to the usage message.
		if (args.length == 1 && args[0].equals("-restore"))
		{
			engine = new LinksCollectEngine();
			if (!engine.restore(backupfile))
			{
				System.err.println("cannot restore " + backupfile);
				System.exit(1);
			}
		}
		else if (args.length == 3)
		{
			try
			{
				// A non-numeric limit, such as "10 x url", is caught here and leaves engine null,
				// so the usage message below is printed.
				engine = new LinksCollectEngine(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
			} catch (NumberFormatException e) {}
		}
		if (engine == null)
		{
			System.err.println("usage: LinksCollect <maxurls> <maxdomains> <initial url> | LinksCollect -restore");
			System.exit(1);
		}
		docrawl(engine);
	}

	static void docrawl(final LinksCollectEngine engine)
	{
		final AtomicBoolean stopped = new AtomicBoolean(false);
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The stop is recorded in stopped as well as in the engine, so after the loop the code can
		// tell a requested stop from a crawl that ran out of URLs.
		Thread stopper = new Thread(() -> {
			try
			{
				// end of input without a line stops nothing
				if (in.readLine() != null)
				{
					stopped.set(true);
					engine.setsaveflag();
				}
			} catch (IOException e) {}
		});
		// Daemon, so a thread still blocked in readLine does not keep the JVM alive once the crawl
		// ends.
		stopper.setDaemon(true);
		stopper.start();
		System.out.println("press Enter to stop the crawl and save it to " + backupfile);

		engine.setstarttime();
		String url;
		// nexturl answers null both when no URLs remain and once setsaveflag has been called, so
		// one loop serves a finished crawl and a stopped one.
		while ((url = engine.nexturl()) != null)
		{
			engine.parselinks(url);
			System.out.println("links " + engine.numlinks() + " of " + engine.getmaxnumlinks()
					+ ", domains " + engine.numdomains() + " of " + engine.getmaxnumdomains()
					+ ", downloaded " + engine.downloadeddata());
		}
		boolean saved = true;
		if (stopped.get())
		{
			saved = engine.save(backupfile);
			if (saved) System.out.println("stopped; saved to " + backupfile + ", resume with -restore");
			else System.err.println("stopped; cannot save " + backupfile);
		}
		else
		{
			// Only a crawl that ran to the end calls setintervaltime; a stopped crawl is saved
			// instead.
			engine.setintervaltime();
		}
		engine.printresult();
		System.out.print(engine.getalldomains());
		// Status 1 only when a stop was requested and save returned false.
		if (!saved) System.exit(1);
	}
}

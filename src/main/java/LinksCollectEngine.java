/*
 * Crawls the web outward from one start page, collecting each distinct link and counting how many
 * links point at each host. linkpool acts as both the queue and the set of seen links, and index
 * marks the next entry to visit. docollecting repeatedly takes a URL from nexturl and passes it to
 * parselinks, which downloads the page through urldownload, reads its anchors, and feeds
 * insertlinks and insertdomain. The crawl stops when a cap is reached, the queue runs out, or
 * saveflag is set. save and restore write and read the same state in a fixed order, and interval
 * adds up elapsed nanoseconds across runs.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Crawls pages starting from an initial URL, collecting the links found
 * and counting the links per domain.
 */
public class LinksCollectEngine
{
	private int maxurls = 2000;
	private int maxdomains = 100;
	/**
	 * Position in linkpool of the next link to crawl; every entry before it has already been
	 * handed out.
	 */
	private int index = 0;
	private String Initialwebpage = null;
	private int downloadedsize = 0;
	// keep track of time
	private long interval = 0l;   
	private long start_time = 0l;
	/**
	 * Holds link strings in discovery order; contains() scans the whole list, so each insert costs
	 * time proportional to the pool size.
	 */
	private ArrayList linkpool;
	private Map<String,Integer> domainpool;   
	/**
	 * Volatile so that a flag set from another thread is seen by the crawl loop and the parse
	 * loop.
	 */
	private volatile boolean saveflag = false;
	private ipaddrmatch ipmatch = new ipaddrmatch();

    /**
     * Leaves both pools null, so restore must succeed before any method that reads them is called.
     */
    LinksCollectEngine(){}
        
	LinksCollectEngine(int max_urls, int max_domains, String Initial_webpage)
	{
		this.linkpool = new ArrayList();
		this.domainpool = new HashMap<String, Integer>();
		this.maxurls = max_urls;
		this.maxdomains = max_domains;
		this.Initialwebpage = Initial_webpage;
		// add the initial url to linkpool
		insertlinks(Initialwebpage);
	}
	
	public String nexturl ()
	{
       // The caps are checked against sizes already collected: with maxurls 2000 and 2000 links
       // stored, this returns null even if unvisited links remain.
       if (linkpool.size() >= this.maxurls || domainpool.size() >= this.maxdomains 
    		   || index >= linkpool.size() || saveflag) return null; 
       return linkpool.get(index++).toString();
	}

	// extracting the hyperlinks
	public void parselinks (String baseurlstr)
	{
		// Case-sensitive suffix test, so ".PDF" pages are still downloaded.
		if (baseurlstr.endsWith(".pdf")) return;
		URL baseurl = null;
		try {
		 baseurl = new URL (baseurlstr);
		} catch (java.net.MalformedURLException ex)
		{
			return;
		}
		String data = urldownload(baseurlstr);
		if (data == null || data.isEmpty()) return ;
		downloadedsize += data.length();
		StringReader r = new StringReader(data);
		javax.swing.text.html.HTMLEditorKit htmlkit =
				new javax.swing.text.html.HTMLEditorKit();
				javax.swing.text.html.HTMLDocument htmldoc =
						new javax.swing.text.html.HTMLDocument();
				// Makes the Swing parser ignore a meta charset tag instead of stopping the read
				// with a ChangedCharSetException.
				htmldoc.putProperty("IgnoreCharsetDirective", java.lang.Boolean.TRUE);
				try
				{
					htmlkit.read(r,htmldoc,0);

					javax.swing.text.ElementIterator docit =
							new javax.swing.text.ElementIterator (htmldoc);
					javax.swing.text.AbstractDocument.AbstractElement e =
						(javax.swing.text.AbstractDocument.AbstractElement)docit.next();

					while (e != null)
					{
						// Swing records an anchor's attributes on the text element it wraps,
						// stored under the A tag as a nested attribute set.
						Object o = e.getAttribute(javax.swing.text.html.HTML.Tag.A);
						if (o != null)
						{ // to extract every link
							javax.swing.text.SimpleAttributeSet simple =
									(javax.swing.text.SimpleAttributeSet)o;
							o = simple.getAttribute(javax.swing.text.html.HTML.Attribute.HREF);
							if ( o != null )
							{
							   // Checked before each link, so a large page can be cut off partway
							   // once either pool reaches its cap.
							   if (domainpool.size() >= maxdomains || linkpool.size() >= maxurls) return;
							   // a link that is no URL, such as javascript:, is skipped; the page is read on
							   try
							   {
									URL url = new URL(baseurl, o.toString());
									// insert link into URLlist
									insertlinks(url.toString().trim());
									// insert url domain into URLDomainlist
									insertdomain(url.getHost().trim());
							   } catch (java.net.MalformedURLException ex) {}
							}
						}
						e = (javax.swing.text.AbstractDocument.AbstractElement)docit.next();

                        // Checking after each element lets a save request stop parsing within one
                        // element.
                        if (saveflag) return;
					}
              } catch (java.net.MalformedURLException ex) {
	                         return;
              } catch (Exception e) {
            	              System.err.println("engine parse html error");
            	              return;
              }
	}
	
	//add domain to UrlDomainpool and increment the number of link
	private void insertdomain (String d)
	{
		int count;
		// Empty hosts, localhost, a host literally named http, and anything ipmatch.validate
		// accepts are not counted.
		if (d.length() <= 0) return;
		if (d.equalsIgnoreCase("localhost")) return;
		if (d.equalsIgnoreCase("http")) return;
		if (ipmatch.validate(d)) return;
		if (domainpool.containsKey(d) == false)
		{
	     // check it is a domian
		 try {
			 // The DNS lookup runs only the first time a host is seen; a lookup failure drops the
			 // host, though its link is already in linkpool.
			 InetAddress a = InetAddress.getByName(d);
			 String name = a.getHostName();
			 if (name== null || name.trim().length() <=0 ) return;
		 }  catch (IOException ex) // not a domain
		 {   return; }

			// one instance should be added
			if (d.length() > 0) domainpool.put(d, 1);
		}
		else
		{
			// The count rises for every occurrence, because insertdomain runs even when
			// insertlinks rejected the link as a duplicate.
			count = domainpool.get(d);
			count++;
			domainpool.put(d, count);
		}
	}

	//add link to linkpool 
	private void insertlinks (String l)
	{
		if (l.length() <= 0) return;
        // Prefix test is case-sensitive, so "MAILTO:" links are kept.
        if (l.startsWith("mailto:")) return;
		// insert each link into linkpool
		if (linkpool.contains(l) == false)
		{
			linkpool.add(l);
		}
	}
	
	
	private String urldownload (String urlstr) 
	{
		URL url = null;
		StringBuilder buf = new StringBuilder();

		try {
		url = new URL (urlstr);
		} catch (java.net.MalformedURLException ex)
		{
		     System.err.println(urlstr + " is illegal");
		     return null;//ignore the string processing that is not a URL
		}
		
		try {
			String line = null;
		    URLConnection conn = url.openConnection();
		    // Three-second limits on connecting and on each read; a slow host ends the download
		    // with null.
		    conn.setConnectTimeout(3*1000);
		    conn.setReadTimeout(3*1000);
			try (BufferedReader bufreader =
					new BufferedReader(new InputStreamReader(conn.getInputStream())))
			{
				// readLine drops line terminators and the platform separator is added back, so
				// downloadedsize counts each line break as that separator's length; bytes are
				// decoded with the platform default charset.
				while ( (line=bufreader.readLine() ) != null)
				{
					buf.append(line);
					buf.append( System.getProperty("line.separator"));
				}
			}
		} catch (Exception e) // if connection fail 
		{
			System.err.println("Reading/connecting " + urlstr + " is timeout");
		    return null;
		}
		return buf.toString();
	}// end of urldownload

	//display result to the standard output
	public void printresult() 
	{
		// Strict less-than keeps the first host met in HashMap order on a tie; with no domains,
		// max stays 0 and name stays null.
		Iterator it = domainpool.entrySet().iterator();
		int max = 0;
		int value = 0;
		String name = null;
		// find the highest count and the link
		while(it.hasNext()) 
		{
		    Map.Entry e = (Map.Entry) it.next();
		    value = ((Integer)e.getValue()).intValue();
		    if (max < value)
		    {
		       max = value;
		       name = (String)e.getKey();
		    }
		} //while
		System.out.println("the number of domains="+ this.domainpool.size()
				+"\nthe domain having the max links="+max
				+"\n this domain is " + name
				+ "\nthe downloaded data size is "+this.downloadedsize+"="+this.downloadedsize/1024
				+"KB");
		System.out.println("the time is "+ interval/1.0e9 + " seconds");
	}
	// save all current variable to a file; answers false if it could not be written.
	public boolean save(String defaultbackupfile)
	{
		// save all current variable to a file.
		interval += System.nanoTime() - start_time;
		try (FileOutputStream fos =
                     new FileOutputStream(new File(defaultbackupfile));
            ObjectOutputStream out = new ObjectOutputStream( fos ))
		{
            // Numbers are written as Strings, and the order here must match the read order in
            // restore exactly.
            out.writeObject(this.Initialwebpage);
            out.writeObject(this.domainpool);
            out.writeObject(String.valueOf(this.downloadedsize));
            out.writeObject(this.linkpool);
            out.writeObject(String.valueOf(this.index));
            out.writeObject(String.valueOf(this.maxdomains));
            out.writeObject(String.valueOf(this.maxurls));
            out.writeObject(String.valueOf(this.interval));
         }
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	public boolean restore(String defaultbackupfile)
	{
		try (FileInputStream fis = new FileInputStream(new File(defaultbackupfile)); 
		      ObjectInputStream in =  new ObjectInputStream(fis)) {
		      // Any failure returns false, but fields already read before the failure keep their
		      // new values.
		      this.Initialwebpage = (String)in.readObject();
		      this.domainpool = (Map<String,Integer>)in.readObject();
		      this.downloadedsize = Integer.valueOf((String)in.readObject());
		      this.linkpool = (ArrayList)in.readObject();
		      this.index = Integer.valueOf((String)in.readObject());
		      this.maxdomains = Integer.valueOf((String)in.readObject());
		      this.maxurls = Integer.valueOf((String)in.readObject());
		      this.interval = Long.valueOf((String)in.readObject());
		      return true;
		    } catch (Exception e) {
		    	 return false;
		    }
	}
	
	public void docollecting()
	{
		// Resets the clock, so time from a restored file is kept in interval and this run is added
		// to it.
		this.start_time = System.nanoTime();
		 String urlnext;
		 // fetch the next url from the linkpool, 
		 while ((urlnext=nexturl())!=null)
		 {	           	 
		   // parse the link
		   parselinks(urlnext);
		 }
		 interval += System.nanoTime() - start_time;
	}
	
	public String printresulttostring()
	{
		Iterator it = domainpool.entrySet().iterator();
		int max = 0;
		int value = 0;
		String name = null;
		// find the highest count and the link
		while(it.hasNext()) 
		{
		    Map.Entry e = (Map.Entry) it.next();
		    value = ((Integer)e.getValue()).intValue();
		    if (max < value)
		    {
		       max = value;
		       name = (String)e.getKey();
		    }
		} //while
		// Uses the same first-wins tie rule as printresult and also reports the link count.
		String res = "The number of non-duplicate links =" + this.linkpool.size()+
				     "\nThe downloaded data size is " + this.downloadedsize + "="
		             + this.downloadedsize/1024 +"KB"
		             +"\nThe time is "+ interval/1.0e9 + " seconds"
				     +"\nThe domain having the max links="+max
	                 +"\n is "+name
			          ;
		return res;
	}
	public int numlinks()
	{
		return this.linkpool.size();
	}
	public int numdomains()
	{
		return this.domainpool.size();
	}
	public int downloadeddata ()
	{
		return this.downloadedsize;	
	}
    // record the start time
    public void    setstarttime ()
    {
    	start_time = System.nanoTime();
    }
    
    public void    setintervaltime()
    {
        // Adds the time since the last setstarttime; calling it twice without resetting the start
        // counts that span twice.
        interval += System.nanoTime() - this.start_time;
    }
    //convert the domain list to text 
	public String getalldomains()
	{
		Iterator it = domainpool.entrySet().iterator();
		int num = 0;
		String alldomains = "";
		Map.Entry e;
		while (it.hasNext())
		{
			num++;
            e = (Map.Entry)it.next();
			// Builds one line per host, numbered from 1 in HashMap order, for example "1
			// example.org 7".
			alldomains += String.valueOf(num) +" " +e.getKey().toString() 
			       + " " + e.getValue().toString() + "\n";
		}
		return alldomains;
	}
	
	public void setsaveflag ()
	{
	   // Nothing clears the flag, so nexturl returns null from now on and docollecting ends.
	   saveflag = true;	
	}
	
    public int  getmaxnumdomains ()
    {
    	return maxdomains;
    }
    
    public int getmaxnumlinks()
    {
    	return maxurls;
    }
}//LinksCollectEngine

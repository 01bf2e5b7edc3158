package norbelio.crawlAndImport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * A Page holds a link to a page on the site.
 * 
 */
class Page implements Comparable<Page> {

	protected enum Status { UNCHECKED, LOADED, ERROR, SKIPPED, LOCKED };
	private Status _status = Status.UNCHECKED;
	private String _relativeUrl;
	private Page navpointParent = null;
	private String _title = null;
	private HashSet<String> _alternateTitles = new HashSet<String>();
	private Vector<Page> links = new Vector<Page>();
	private int _id;
	private boolean _isRoot;
	/**
	 * Ids come from a static counter shared by every Page and are not thread-safe.
	 */
	private static int nextId = 0;
	
	
	public Page(String relativePath) {
		_relativeUrl = relativePath;
		_id = nextId++;
	}


	/**
	 * Load a page from the web site and process it.
	 * @param crawler 
	 * @param processor 
	 * @throws CaiException 
	 */
	public boolean loadAndProcessPage(Crawler crawler, PageProcessor processor) throws CaiException {
		
		// Links starting with "xxx" are disabled
		if (_relativeUrl.startsWith("xxx")) {
			_status = Status.SKIPPED;
			System.out.println("...skipping "+_relativeUrl);
			return false;
		}
		
		// Don't crawl other domains
		System.out.println("=========> " + _relativeUrl);
		// Absolute links point outside the crawled domain and are never fetched.
		if ( _relativeUrl.startsWith("http://") || _relativeUrl.startsWith("https://")) {
			_status = Status.SKIPPED;
			System.out.println("...skipping "+_relativeUrl);
			return false;
		}
		
		// Only crawl things that might be HTML
		String urlPrefix = _relativeUrl;
		int pos = urlPrefix.indexOf("?");
		if (pos > 0) {
			urlPrefix = urlPrefix.substring(0, pos);
		}
		boolean isJsp = urlPrefix.endsWith(".jsp");
		// Only .htm, .html and .jsp paths, with any query removed, are fetched; anything else is
		// marked SKIPPED.
		if (!urlPrefix.endsWith(".htm") && !urlPrefix.endsWith(".html") && !isJsp) {
			_status = Status.SKIPPED;
			System.out.println(" - skipping non-parsable file");
			return false;
		}
		

		// Now we can do the load
		String url = "http://" + crawler.getDomain() + "/" + _relativeUrl;
		System.out.println("1. Load the page.");

		// Set up its timeouts
		HttpClientParams params = new HttpClientParams();
		// Both timeouts are in milliseconds, 30 seconds each.
		params.setConnectionManagerTimeout(30000);
		params.setSoTimeout(30000);

		// Create an instance of HttpClient.
		HttpClient client = new HttpClient(params);

		// Create a concrete instance of the abstract
		// HttpMethod class (GetMethod or PostMethod)
		GetMethod method = new GetMethod(url);
		// Three retries, and no retry once the request has been fully sent.
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(3, false));
			String html;						
		try
		{
			// Execute this instance of HttpMethod
			int statusCode = client.executeMethod(method);
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("Method failed: " + method.getStatusLine());
				_status = Status.ERROR;
				return false;
			}

			// Read our response into a byte array,
			// and create a String from those bytes
			byte[] responseBody = method.getResponseBody();
			String responseCharSet = method.getResponseCharSet();

			// The body is first decoded as ISO-8859-1 so it can be searched for a charset
			// declaration; every byte maps to a character.
			html = new String(responseBody, "iso-8859-1");
			
			// UTF-8 is checked before Big5; with neither, the ISO-8859-1 text is kept.
			if (responseCharSet.toLowerCase().indexOf("utf-8") >= 0 ||
					html.toLowerCase().indexOf("charset=utf-8") >= 0) {
				System.out.println("  Response is utf-8");
				html = new String(responseBody, "UTF-8");
			} else if (responseCharSet.toLowerCase().indexOf("big5") >= 0 ||
					html.toLowerCase().indexOf("charset=big5") >= 0) {
				System.out.println("  Response is big5");
				html = new String(responseBody, "BIG5");
			}
		}
		catch (HttpException e)
		{
			System.out.println("Fatal protocol violation: " + e.getMessage());
			_status = Status.ERROR;
			return false;
		} catch (IOException e) {
			System.out.println("Fatal transport error: " + e.getMessage());
			_status = Status.ERROR;
			return false;
		} catch(Exception e) {
			System.out.println("Communication error: "+e.getMessage());
			_status = Status.ERROR;
			return false;
	    }
		finally
		{
			// Release the connection.
			method.releaseConnection();
		}

		System.out.println("2. Parse");
		RootNode root = Parser.parse(html);
		// LOADED is set only after parsing, so a parse exception leaves the status UNCHECKED.
		_status = Status.LOADED;
		crawler.incrementLoadedPages_internal(_relativeUrl);

		System.out.println("3. Run filters");
		processor.runFilters(this, root);
				
		System.out.println("4. Process the page");
		processor.processPage(this, root);
		return true;
	}
	
	
	public String resolveRelativeUrl(String urlRelativeToThisPage) {

		// Strip off any #tag 
		int pos = urlRelativeToThisPage.indexOf("#");
		// "page.html#top" becomes "page.html"; a bare "#top" becomes an empty string resolved
		// against this page.
		if (pos >= 0)
			urlRelativeToThisPage = urlRelativeToThisPage.substring(0, pos);
		
		
		// Is this an absolute URL (or other content not to be crawled)?
		if ( urlRelativeToThisPage.startsWith("http://") || urlRelativeToThisPage.startsWith("https://") ||
				urlRelativeToThisPage.startsWith("javascript:") || urlRelativeToThisPage.startsWith("mailto:") )
			return urlRelativeToThisPage;
		
		// Absolute from root
		if (urlRelativeToThisPage.startsWith("/")) {
			// Root-absolute links are returned without leading slashes, matching the form of
			// _relativeUrl.
			while (urlRelativeToThisPage.startsWith("/"))
				urlRelativeToThisPage = urlRelativeToThisPage.substring(1);
			return urlRelativeToThisPage;
		}
		
		// Get the path
		String path = _relativeUrl;
		pos = path.lastIndexOf("/");
		// The page's directory: "a/b/c.html" gives "a/b"; a page at the root gives "".
		if (pos > 0)
			path = path.substring(0, pos);
		else
			path = "";
		
		
		// Get the bits in urlRelativeToThisPage relating to the path
		while ( urlRelativeToThisPage.startsWith("../")) {
			
			// The path can't go up any further
			if (path.equals("")) {
				// A "../" that would climb above the site root gives null, so callers must handle
				// null.
				System.err.println("Ignoring relative Url: "+_relativeUrl+" refers to "+urlRelativeToThisPage);
				return null;
			}
			
			// Strip the last dir from the path
			pos = path.lastIndexOf("/");
			if (pos < 0)
				path = "";
			else
				path = path.substring(0, pos);
			
			// Chomp slashes from path
			while (path.endsWith("/"))
				path = path.substring(0, path.length()-1);
			
			// Chew ../ from href
			urlRelativeToThisPage = urlRelativeToThisPage.substring(3);
			while (urlRelativeToThisPage.startsWith("/"))
				urlRelativeToThisPage = urlRelativeToThisPage.substring(1);
		}
		
		// Use the actual path
		if (path.equals(""))
			return urlRelativeToThisPage;
		
		// For page "a/b/c.html", the href "../d.html" resolves to "a/d.html".
		return path + "/" + urlRelativeToThisPage;
	}
	
	/**
	 * Save the file to the local disk.
	 * @param relativeUrl
	 * @param response
	 */
	private void saveItHack(String relativeUrl, String response) {
		
		// Ensure the directory exists
		String path = "/Users/someuser/Desktop/crawler/"+relativeUrl;
		int pos = path.lastIndexOf('/');
		String dirPath = path.substring(0, pos);
		File dir = new File(dirPath);
		dir.mkdirs();
		try {
			FileWriter writer = new FileWriter(path);
			writer.write(response);
			writer.close();
		} catch (IOException e) {
			System.out.println("Error writing to file: " + path + ": " + e);
		}
	}


	/**
	 * Get the load status of this link.
	 */
	public Status getStatus() {
		return _status;
	}
	protected void setStatus(Status status) {
		_status = status;
	}

	/**
	 * Returns the URL of this link.
	 */
	public String getUrl() {
		return _relativeUrl;
	}

	public String statusDesc() {
		if (_status == Status.ERROR)
			return "ERROR *********";
		if (_status == Status.LOADED)
			return "loaded";
		if (_status == Status.SKIPPED)
			return "skipped";
		if (_status == Status.LOCKED)
			return "locked";
		if (_status == Status.UNCHECKED)
			return "not checked";
		return "?";
	}


	@Override
	public int compareTo(Page other) {
		return _relativeUrl.compareTo(other._relativeUrl);
	}
	
	
	public String toString() {
		return _relativeUrl;
	}


	public int navpointDepth(int loopCheck) {
		
		// Depth beyond 10 is treated as a cycle in the parent chain, and the program exits.
		if (loopCheck > 10) {
			System.err.println("Infinite loop in Page.navPointDepth");
			System.exit(1);
		}
		
		if (navpointParent == null)
			return 0;
		
		return navpointParent.navpointDepth(loopCheck + 1) + 1;
	}


	/**
	 * Consider linkedFromPage as the parent point in the navigation hierarchy.
	 * If it is shallower than the existing parent, it will take precedence.
	 * @param linkedFromPage
	 */
	public void considerAsNavpointParent(Page linkedFromPage) {
		
		if (isRoot())
			return;
		// The shallowest linking page wins; on a tie the first parent seen is kept.
		if (navpointParent == null || linkedFromPage.navpointDepth(0) < navpointParent.navpointDepth(0))
			navpointParent = linkedFromPage;
	}


	public Page getNavpointParent() {
		return navpointParent;
	}


	public void setTitle(String title) {
		if (title != null) {
			title = title.trim();
			if (!title.equals(""))
				_title = title;
		}
	}


	public void setAlternateTitle(String title) {
		if (title != null) {
			title = title.trim();
			if (!title.equals("")) {
				_alternateTitles.add(title);
			}
		}
	}


	public String getTitle() {
		// A set primary title wins; otherwise alternates are joined with "/" in HashSet order,
		// which is unpredictable.
		if (_title != null && !_title.equals(""))
			return _title;
		
		String str = "";
		String sep = "";
		for (String t : _alternateTitles) {
			str += sep + t;
			sep = "/";
		}
		return str;
	}


	public void addLink(Page page) {
		
		// Ensure a given link only exists once.
		for (Page link : links) {
			// Duplicates are detected by identity, not by URL.
			if (link == page)
				return;
		}
		
		links.add(page);
	}


	public Iterable<Page> getLinks() {
		return links;
	}


	public void navpointDebug(String indent) {
		if (indent == null)
			indent = "";
		
		System.out.println(indent+getTitle()+" ("+getUrl()+")");
		for (Page link : links) {
			// Only children whose navpoint parent is this page are printed, which gives a tree
			// without repeats.
			if (link.navpointParent == this) {
				link.navpointDebug(indent + "  ");
			}
		}
	}
	
	public int getId() {
		return _id;
	}


	public boolean isRoot() {
		return _isRoot;
	}


	public void setIsRoot() {
		_isRoot = true;
	}
}

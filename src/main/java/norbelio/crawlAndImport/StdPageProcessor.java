package norbelio.crawlAndImport;

import com.evnoria.data.XData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Base processor. Subclasses supply the navpoint location, widget paths, and image and link
 * instructions; the constructor calls those abstract setup hooks.
 */
public abstract class StdPageProcessor extends PageProcessor {


	public enum GenerateMode { DEBUG, SHOW_HTML, WBDIMPORT };

	private Hashtable<String, String> imageReplacement = new Hashtable<String, String>();
	private HashSet<String> ignoredLinks = new HashSet<String>();
	private Page rootNavpoint;
	
	public StdPageProcessor(int maxPages, String domain) {
		super(domain, maxPages);
		
		// Set the one navgation "root" page for this subdomain
		Crawler crawler = getCrawler();
		String navpointHierarchyName = getNavpointHierarchyName();
		// The root is defined as index.html with no parent; later navpoints hang beneath it.
		rootNavpoint = crawler.definePageLink(null, navpointHierarchyName, "", "index.html");
		
		// Set up the list of pages to export from
		setInitialPages(crawler, rootNavpoint);
		
		// Add any instructions for when we find some images on the site.
		setImageInstructions(crawler);

		// Add any overrides for labels that the crawler will pick up for links.
		setLinkInstructions(crawler);
	}
	
	/**
	 * The order matters: scripts are removed first so their text is never picked up, and
	 * compressStrings runs after the string and br filters.
	 */
	@Override
	public void runFilters(Page page, RootNode root) {
		
		// Remove javascript nodes. (We may find the text in these, which we don't
		// want to grab.)
		new StdFilter_ignoreJavascript().filterHierarchy(this, page, root);

		// Handle <b>, <i>, <u>, <strong>, <sup> and <em> tags
		new StdFilter_b_i_u().filterHierarchy(this, page, root);
		
		// Handle <img> tags
		new StdFilter_img().filterHierarchy(this, page, root);
		
		// Handle <a> tags
		new StdFilter_a().filterHierarchy(this, page, root);
		
		// Handle strings.
		new StdFilter_string().filterHierarchy(this, page, root);
		
		// Handle <br> tags.
		new StdFilter_br().filterHierarchy(this, page, root);
		
		// Combine adjacent string nodes.
		new StdFilter_compressStrings().filterHierarchy(this, page, root);
		
		// Handle <tr> tags.
		new StdFilter_tr().filterHierarchy(this, page, root);
		
		// Handle <title> tags.
		new StdFilter_title().filterHierarchy(this, page, root);
	}
	
	public abstract void setImageInstructions(Crawler crawler);
	public abstract void setLinkInstructions(Crawler crawler);
	public abstract String getTemplate(Page page);
	
	public void setReplacedImage(String url, String replacement){
		imageReplacement.put(url, replacement);
	}
	public String findImageReplacement(String url) {
		return imageReplacement.get(url);
	}
	
	public void setIgnoredLink(String link) {
		ignoredLinks.add(link);
	}
	public boolean ignoreLink(String link) {
		return ignoredLinks.contains(link);
	}
	
	
	public void generateNavpoints() throws IOException {

		String hierarchyName = getNavpointHierarchyName();
		
		// Create the navpoint file
		String navpointDir = getNavpointDir();
		// Written to a "_new" file, so an existing navpoints file is not overwritten.
		String navpointPath = navpointDir+"/navpoints."+hierarchyName+"_new.xml";
		File f = new File(navpointPath);
        FileOutputStream out = new FileOutputStream(f);
        Writer out2 = XData.getOutputWriter(out, true);
        PrintWriter writer = new PrintWriter(out2);
        
        // Put the navpoints in the file, starting at the root.
        writeNavpoint(writer, "", rootNavpoint);
        
        // Close the file and we're done.
        writer.close();
	}
	
	private void writeNavpoint(PrintWriter writer, String indent, Page page) {
		
		// Generate a unique id for the navpoint
		String url = page.getUrl();
		String id = url;
		// The id is the URL with slashes turned into dashes. For example, "a/b.html" becomes
		// "a-b".
		id = id.replace("/", "-");
		String type = "static";
		if (id.endsWith(".html")) {
			id = id.substring(0, id.length()-5);
		} else {
			// A non-.html URL is treated as external. Anything from its last dot on is
			// dropped from the id; a URL with no dot keeps its whole id.
			int pos = id.lastIndexOf(".");
			if (pos >= 0) {
				id = id.substring(0, pos);
			}
			type = "external";
			if (!url.startsWith("http")) {
				url = "http://"+getCrawler().getDomain()+"/"+url;
			}
		}
		int newId = page.getId();
		String label = page.getTitle();
		
		// Find the Wb Designer widget
		String pageWidget = getWbdWidgetDir(page).getAbsolutePath();
		int pos = pageWidget.lastIndexOf("/");
		// Joins the last two path parts with a dot. For example, "/x/lib/page" becomes "lib.page".
		pageWidget = pageWidget.substring(0, pos)+"."+pageWidget.substring(pos+1);
		pos = pageWidget.lastIndexOf("/");
		pageWidget = pageWidget.substring(pos+1);
		
		// Write the navpoint to the file
		writer.println(indent+"    <navpoint>");
		writer.println(indent+"      <id>"+XData.xmlFmt(id)+"</id>");
		writer.println(indent+"      <newId>"+newId+"</newId>");
		writer.println(indent+"      <type>"+type+"</type>");
		writer.println(indent+"      <url>"+XData.xmlFmt(url)+"</url>");
		writer.println(indent+"      <label>"+XData.xmlFmt(label)+"</label>");
		writer.println(indent+"      <useSSL>N</useSSL>");
		writer.println(indent+"      <pageWidget>"+XData.xmlFmt(pageWidget)+"</pageWidget>");
		writer.println(indent+"      <pageTitle>"+XData.xmlFmt(label)+"</pageTitle>");
		writer.println(indent+"      <descriptionMetatag>"+XData.xmlFmt(label)+"</descriptionMetatag>");
		writer.println(indent+"      <keywordMetatag>"+XData.xmlFmt(label)+"</keywordMetatag>");
		
		// write the kids as well
		for (Page link: page.getLinks()) {
			Page parent = link.getNavpointParent();
			// Only pages whose navpoint parent is this page are nested, so each page is written
			// once under its own parent.
			if (parent == page) {
				writeNavpoint(writer, indent+"    ", link);
			}
		}
		
		// Finish the navpoint
		writer.println(indent+"    </navpoint>");
	}

	public abstract String getNavpointDir();
	public abstract String getNavpointHierarchyName();
	public abstract String getWidgetName(Page page);
	public abstract String getWidgetLibrary(Page page);
	public abstract String getWidgetLibrariesDir(Page page);
	public abstract File getWbdWidgetDir(Page page);
	
	public Page getPageForNavpointRoot() {
		
		// Return the root of the navpoint tree.
		return rootNavpoint;
	}
	
	
	/**
	 * Pages must be loaded first, because navpoint generation walks the links found while
	 * crawling.
	 */
	public void loadPagesAndGenerateWidgetsAndNavpoints()  throws CaiException, IOException  {

		// Load all the pages.
		getCrawler().loadAndProcessAllPages(this);
		
		// Create the navpoints.
		generateNavpoints();
	}

	public abstract void setInitialPages(Crawler crawler, Page rootPage);
	protected void showImageHTML() {
		getCrawler().showImageHTML();
	}

	protected void showImages() {
		getCrawler().showImages();
	}

	protected void showPages(boolean showUnloadedPages) {
		getCrawler().showPages(showUnloadedPages);
	}

	protected void showNavpoints() {
		getPageForNavpointRoot().navpointDebug(null);
	}
}

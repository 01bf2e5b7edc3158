package norbelio.crawlAndImport;

import java.io.File;

public class BusinessRoadmap_PageProcessor extends StdPageProcessor
{
	/**
	 * Not final because main overwrites it with 10 before constructing the processor, so this
	 * initial value is never used there.
	 */
	private static int	ONLY_LOAD_X_PAGES						= 1;	// Increase this
	
	// Select which results are displayed on stdout.
	private static final boolean SHOW_NAVPOINTS							= true;
	private static final boolean SHOW_PAGES 								= true;
	private static final boolean SHOW_UNLOADED_PAGES						= false;
	private static final boolean SHOW_IMAGES 								= false;
	private static final boolean SHOW_IMAGE_HTML							= false;

	// Configuration info for the output WBD widgets
	public static final String LIBRARY_DIR = "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries";
	public static final String NAVPOINT_DIR = "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/navpoints";
	public static final String NAVPOINT_HIERARCHY = "brm";

	
	
	/**************************************************************************
	 *                                                                        *
	 *                            SUBROUTINES                                 *
	 *                                                                        *
	 **************************************************************************/
	
	public BusinessRoadmap_PageProcessor(int maxPages, String domain) {
		super(maxPages, domain);
	}
	
	
	/**
	 * Adds no filters of its own; it exists as the place for site-specific filters.
	 */
	@Override
	public void runFilters(Page page, RootNode root)
	{
		super.runFilters(page, root);
	}
	
	@Override
	public void processPage(Page page, RootNode root) 
		throws CaiException
	{
		// Each page gets a fresh output processor; generateChildren must run before finishUp.
		OutputProcessor op = new OutputProcessor_wbdImport(this, page);
		op.generateChildren(root);
		op.finishUp(this);
	}

	
	/**
	 * Get the root directory for websites.
	 * @param page The current page.
	 * @return The full path of the parent directory containing widgets.
	 */
	@Override
	public String getWidgetLibrariesDir(Page page)
	{
		// This could depend upon the naming convention for a
		// particular site (so we could set several websites
		// in one server, each with their own naming convention).
		return LIBRARY_DIR;
	}
	
	
	/**
	 * Get the name of the widget library corresponding to this doc.
	 * @param page The current page.
	 * @return The name of the widget library.
	 */
	@Override
	public String getWidgetLibrary(Page page)
	{
		// The first path segment picks the library, e.g. "news/a.html" gives "brm-news" and
		// "index.html" gives "brm-pages".
		String relativeUrl = page.getUrl();

		// Strip off the top level directory to determine the library to be used.
		int pos = relativeUrl.indexOf("/");
		String lib = NAVPOINT_HIERARCHY;
		if (pos < 0) {
			// This is directly under the root directory.
			lib += "-pages";
		} else {
			lib += "-" + relativeUrl.substring(0, pos);
		}
		return lib;
	}
	
	/**
	 * Get the name of the directory containing a particular wbd widget corresponding to this doc.
	 * @param page The current page.
	 * @return The full name of the directory containing the corresponding 
	 * wbd widget, relative to the widget library.
	 */
	@Override
	public String getWidgetName(Page page)
	{
		// This could depend upon the naming convention for a
		// particular site (so we could set several websites
		// in one server, each with their own naming convention).
		String relativeUrl = page.getUrl();
		
		// Strip off the top level directory to determine the library to be used.
		int pos = relativeUrl.indexOf("/");
		// The first path segment is dropped and the last extension removed, e.g. "news/a/b.html"
		// gives "a/b" and "index.html" gives "index".
		String name;
		if (pos < 0) {
			// This is directly under the root directory.
			name = relativeUrl;
		} else {
			name = relativeUrl.substring(pos+1);
		}
		pos = name.lastIndexOf(".");
		// Uses pos > 0 so a name starting with a dot, such as ".htaccess", keeps its whole text.
		if (pos > 0)
			name = name.substring(0, pos);

		return name;
	}
	
	@Override
	public String getTemplate(Page page)
	{
		return LIBRARY_DIR + "/brm/codegen_template/conf.xml";
	}
	
	
	/**
	 * Allow the page processor to ignore certain links on a page.
	 */
	@Override
	public boolean ignoreUrl(String url)
	{
		// No links are ignored for this site.
		return false;
	}

	
	@Override
	public String getNavpointDir()
	{
		return NAVPOINT_DIR;
	}
	
	@Override
	public String getNavpointHierarchyName()
	{
		return NAVPOINT_HIERARCHY;
	}

	
	/**
	 * Defines the root and its direct children before crawling; the same pages are listed as
	 * ignored links below, so they are only reached from here.
	 */
	@Override
	public void setInitialPages(Crawler crawler, Page rootNavpointPage)
	{
		Page home = crawler.definePageLink(rootNavpointPage, "Home", "", "index.html");
		home.setIsRoot();
		crawler.definePageLink(home, "Service", "", "services.html");
		crawler.definePageLink(home, "Training", "", "training.html");
		crawler.definePageLink(home, "Tools", "", "tools.html");
		crawler.definePageLink(home, "Contact", "", "contact.html");
		crawler.definePageLink(home, "Secret Pages", "", "HIDDEN-PAGES-PLACEHOLDER/welcome.html");
	}
	
	/**
	 * Inform the crawler of how to handle images referenced in the
	 * source page(s). This allows images to be replaced with
	 * locally hosted version.
	 * 
	 * @param crawler
	 */
	@Override
	public void setImageInstructions(Crawler crawler)
	{
		// In case you need to grab some specific images first
		setReplacedImage("zzz", "ignore");
		setReplacedImage("zzz", "ignore");
	}
	
	/**
	 * Inform the crawler of links in the source page(s) that
	 * should be ignored.
	 * 
	 * @param crawler
	 */
	@Override
	public void setLinkInstructions(Crawler crawler)
	{
		// Ignored links are matched by their absolute URLs; the repeated entries add nothing beyond
		// the first.
		setIgnoredLink(crawler.fullUrl("services.html"));
		setIgnoredLink(crawler.fullUrl("training.html"));
		setIgnoredLink(crawler.fullUrl("tools.html"));
		setIgnoredLink(crawler.fullUrl("contact.html"));
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
	}

	
	/**
	 * Names the widget folder the same way as getWidgetName, but always under the "brm" library
	 * rather than the per-segment library from getWidgetLibrary.
	 */
	@Override
	public File getWbdWidgetDir(Page page)
	{
		// Get the top level directory, to determine the library to be used.
		String relativeUrl = page.getUrl();
		int pos = relativeUrl.indexOf("/");
		String lib = NAVPOINT_HIERARCHY;
		String name;
		if (pos < 0) {
			// This is directly under the root directory.
			name = relativeUrl;
		} else {
			name = relativeUrl.substring(pos+1);
		}
		
		pos = name.lastIndexOf(".");
		if (pos > 0)
			name = name.substring(0, pos);
		
		// For example "news/a.html" maps to LIBRARY_DIR + "/brm/a".
		String dir = LIBRARY_DIR + "/" + lib + "/" + name;
		return new File(dir);
	}
	

	/**
	 * Errors are printed rather than rethrown, so the process exit status does not show a failure.
	 */
	public static void main(String[] args)
	{
		try {
			ONLY_LOAD_X_PAGES = 10;
			BusinessRoadmap_PageProcessor pageProcessor = new BusinessRoadmap_PageProcessor(ONLY_LOAD_X_PAGES, System.getProperty("crawl.domain", "www.crawl-target.example"));
			pageProcessor.loadPagesAndGenerateWidgetsAndNavpoints();

			// Output the results
			if (SHOW_NAVPOINTS)
				pageProcessor.showNavpoints();
			if (SHOW_PAGES)
				pageProcessor.showPages(SHOW_UNLOADED_PAGES);
		} catch (Exception e) {
			System.err.println("Error: " + e);
			e.printStackTrace(System.err);
		}
	}
}

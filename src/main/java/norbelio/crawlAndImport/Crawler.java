package norbelio.crawlAndImport;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Web site crawler.
 * The crawler follows links in a website, thereby evaluating the full
 * site map. This is useful when we need an html parser to process
 * content.
 * 
 *
 */
public class Crawler
{
    private String			_domain;
    private int				_maxPages;

    /**
     * Counts pages added through addPageIfNotFound_internal; pages added by addPage are not
     * counted here.
     */
    private int				totalPages			= 0;
                                               
    private int				loadedPages			= 0;

	private Hashtable<String,ImageCnt>
							imageUseCounter		= new Hashtable<String,ImageCnt>();
	
    // We keep track of all the pages on the site.
    private Hashtable<String,Page>
							pages = new Hashtable<String,Page>();
    
    
	/**************************************************************************
     *                                                                        *
     *                            PUBLIC METHODS                              *
     *                                                                        *
     **************************************************************************/

    /**
     * Construct a new crawler.
     * @param domain The domain which we wish to search.
     * @param maxPages The maximum number of pages to crawl (negative for no limit).
     */
    public Crawler(String domain, int maxPages)
    {
        _domain = domain;
        _maxPages = maxPages;
    }

    
    public void loadAndProcessAllPages(PageProcessor pageProcessor)
    	throws CaiException
    {
    	// At most 99 passes; each pass loads pages found by earlier ones, so links deeper than
    	// that are never loaded.
    	for (int cnt = 1; cnt < 100; cnt++) {
    		System.out.println("\n\n");
    		System.out.println("*******************************************************************************************************************");
            System.out.println("LOADING ITERATION #" + cnt + " (" + totalPages + " pages in list, " + loadedPages + " loaded already)");
	    	boolean loadedSomething = loadAndProcessPages(pageProcessor);
	    	
	    	// If we could not load any pages this time, then we finished.
	    	if (!loadedSomething)
	    		break;
    	}
    	
    	System.out.println("*******************************************************************************************************************");
    	// Everything found but not loaded is reported as skipped, including pages left over when
    	// the page limit was reached.
    	int skipped = totalPages-loadedPages;
    	System.out.println("LOADING COMPLETE: " + totalPages + " pages total, " + skipped + " pages skipped (pdf/jsp)");

    }
    
    
    public void showPages(boolean showUnloadedPages)
    {
    	System.out.println("\nPage summary:");
    	Vector<Page> sortList = new Vector<Page>();
    	Enumeration<Page> eno = pages.elements();
    	while (eno.hasMoreElements()) {
    		Page page = eno.nextElement();
    		sortList.add(page);
    	}
    	Collections.sort(sortList);
    	
    	eno = sortList.elements();
    	while (eno.hasMoreElements()) {
    		Page page = eno.nextElement();
    		
    		// We now add links to pages we aren't going to load.
    		if (page.getStatus() == Page.Status.LOADED || page.getStatus() == Page.Status.LOCKED) {
    			System.out.print("-> ");
    		} else {
    			if (!showUnloadedPages)
    				continue;
    			System.out.print("   ");
    		}
    		System.out.println("  " + page.getUrl() + " - " + page.statusDesc());
    	}
	}

    
    public void showImages()
    {
    	System.out.println("\n\nMost used images:");
    	Vector<ImageCnt> imgList = new Vector<ImageCnt>();
    	Enumeration<ImageCnt> eno = imageUseCounter.elements();
    	while (eno.hasMoreElements()) {
    		ImageCnt img = eno.nextElement();
    		imgList.add(img);
    	}
    	Collections.sort(imgList);
    	
    	int cnt = 0;
    	eno = imgList.elements();
    	while (eno.hasMoreElements()) {
    		// The counter is tested before increment with >, so up to 102 entries print, not 100.
    		if (cnt++ > 100) {
    			break;
    		}
    		
    		ImageCnt img = eno.nextElement();
			System.out.println("  " + img.getCount() + " - " + img.getUrl());
    	}
	}

    public void showImageHTML()
    {
    	System.out.println("<html>");
    	System.out.println("<body>");
    	
    	Vector<ImageCnt> imgList = new Vector<ImageCnt>();
    	Enumeration<ImageCnt> eno = imageUseCounter.elements();
    	while (eno.hasMoreElements()) {
    		ImageCnt img = eno.nextElement();
    		imgList.add(img);
    	}
    	Collections.sort(imgList);
    	
    	int cnt = 0;
    	eno = imgList.elements();
    	while (eno.hasMoreElements()) {
    		// Likewise up to 52 images are written before stopping.
    		if (cnt++ > 50) {
    			break;
    		}
    		
    		ImageCnt img = eno.nextElement();
			System.out.println("  " + img.getCount() + " - " + img.getUrl());
			System.out.println("<img src=\"" + img.getUrl() + "\"><br><br>");
    	}
    	System.out.println("</body></html>");

	}
    
    /**
     * Processed a URL obtained from another page.
     * This looks up the page, and if it doesn't exist, ads it
     * to the page list.
     * 
     * @param linkedFrom The page which referenced a link to this page.
     * @param pageUrl The URL of the page, relative to the domain.
     * @return The page found.
     */
    public Page definePageLink(Page linkedFrom, String title, String alternateTitle, String pageUrl)
    {
    	// Skip various URLs
    	if (pageUrl.startsWith("javascript:")) {
    		System.out.println("Need to handle URL manually: " + pageUrl);
    		return null;
    	}
    	if (pageUrl.startsWith("mailto:")) {
    		System.out.println("Need to handle URL manually: " + pageUrl);
    		return null;
    	}
    	// Only absolute URLs on this exact domain become relative; other hosts and URLs without a
    	// path are kept whole as keys.
    	if (pageUrl.startsWith("https://")) {
    		// Addresses may arrive as "https://www.site.example/aiaWeb"
    		// Chop off the "https://www.site.example"
    		String domain = pageUrl.substring(8);
    		int pos = domain.indexOf("/");
    		if (pos > 0) {
    			// See if the domain matches
    			String relativeUrl = domain.substring(pos+1);
    			domain = domain.substring(0, pos);
    			if (domain.equals(_domain)) {
    				// It's for a page on this machine
    				pageUrl = relativeUrl;
    			}
    		}
    	} else if (pageUrl.startsWith("http://")) {
    		// Addresses may arrive as "http://www.site.example/aiaWeb"
    		// Chop off the "http://www.site.example"
    		String domain = pageUrl.substring(7);
    		int pos = domain.indexOf("/");
    		if (pos > 0) {
    			// See if the domain matches
    			String relativeUrl = domain.substring(pos+1);
    			domain = domain.substring(0, pos);
    			if (domain.equals(_domain)) {
    				// It's for a page on this machine
    				pageUrl = relativeUrl;
    			}
    		}
    	}
    	
    	// Now find or create the page.
    	Page linkedPage = addPageIfNotFound_internal(pageUrl);
    	// Self-links are not recorded, so a page never becomes its own navpoint parent or link.
    	if (linkedFrom != null && linkedFrom != linkedPage) {
    		linkedPage.considerAsNavpointParent(linkedFrom);
    		linkedFrom.addLink(linkedPage);
    	}
    	// An empty or null title keeps any earlier title; a later non-empty title replaces it.
    	if (title != null && !title.equals("")) {
    		linkedPage.setTitle(title);
    	}
    	if (alternateTitle != null && !alternateTitle.equals("")) {
    		linkedPage.setAlternateTitle(alternateTitle);
    	}

    	return linkedPage;
    }

    /**
     * Determine if more pages can be loaded yet.
     * 
     * @return True if there is no limit or the page limit has not been reached, false otherwise.
     */
    public boolean keepLoading()
    {
    	// A negative limit means no limit; zero means nothing is loaded.
    	return (_maxPages < 0 || loadedPages < _maxPages);
    }

	/**
     * This is called by the page when one of it's links is loaded.
     */
    public void incrementLoadedPages_internal(String url)
    {
    	// We have loaded another page
        this.loadedPages++;
    }


    /**
     * A new entry is created for the first use; it's assumed ImageCnt begins at one, so increment
     * runs only from the second use.
     */
    public void useImage(Page page, String url)
    {
    	ImageCnt count = imageUseCounter.get(url);
    	if (count == null) {
    		imageUseCounter.put(url, new ImageCnt(url));
    	} else {
    		count.increment();
    	}
	}

    
    /*************************************************************************
     *                                                                       *
     *                       INTERNALS ONLY                                  *
     *                                                                       *
     *************************************************************************/
    
    
    /**
     * Increment the total count of unloaded pages.
     * This is called when a new page is added to the list.
     */
    protected void incrementTotalPages_internal()
    {
        this.totalPages++;
    }
    

    private void addPage(String relativePath)
    {
        Page page = new Page(relativePath);
        pages.put(relativePath, page);
    }

    public boolean loadAndProcessPages(PageProcessor pageProcessor)
    	throws CaiException
    {
    	/*
    	 * Iterate through the pages, loading and processing them if we should.
    	 * We make a copy of the list, because if not, we get a
    	 *    ConcurrentModificationException
    	 * since more pages will be added as pages are processed.
    	 */
    	
    	// Build a temporary list
    	Vector<Page> tmpList = new Vector<Page>();  
    	// A snapshot is taken because loading pages adds new ones to the table during the loop;
    	// those are picked up on the next pass.
    	for (Page page : pages.values()) { 
    		tmpList.add(page);
    	}
    	
    	// Iterate through this list, loading any unchecked pages.
    	boolean loadedSomething = false;
    	Enumeration<Page> eno = tmpList.elements();
    	while (eno.hasMoreElements()) {
    		Page page = eno.nextElement();
    		
    		// The limit is checked before each page, so a pass can stop partway and later passes
    		// load nothing more.
    		if (!keepLoading()) {
    			break;
    		}

    		// Only UNCHECKED pages load, so once a page changes status it is not loaded again in
    		// later passes.
    		if (page.getStatus() == Page.Status.UNCHECKED) {
    			page.loadAndProcessPage(this, pageProcessor);
    			loadedSomething = true;
    		}
    	}
    	return loadedSomething;
    }
    
    

    /**
     * Find a page object on this website.
     * @param relativeUrl The url of the page, relative to the domain.
     * @return The page object, or null if not found.
     */
    public Page findPage(String relativeUrl)
    {
    	return pages.get(relativeUrl);
    }
    
    
    /****************************************************************
     * Add the page to the list of webpages if it is not already there.
     * This is called by the page when a new page is found.
     * 
     * @param relativeUrl The path relative to the website.
     *****************************************************************/
    public Page addPageIfNotFound_internal(String relativeUrl)
    {
    	Page page = pages.get(relativeUrl);
    	if (page == null) {
            // We have found a new page, add it as unloaded.
            page = new Page(relativeUrl);
    		// Keys are the relative URL as given, so "a.html" and "/a.html" count as two different
    		// pages.
    		pages.put(relativeUrl, page);
    		incrementTotalPages_internal();
    	}
    	return page;
    }
    
    
    public int numPages()
    {
    	return pages.size();
    }
    
    public String getDomain()
    {
    	return _domain;
    }
    
    
    public String fullUrl(String url)
    {
    	if (url == null || url.equals(""))
    		return null;
    	if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:") || url.startsWith("mailto:")) {
    		return url;
    	}
    	// Relative URLs are always given http, even for sites found over https.
    	return "http://" + _domain + "/" + url;
    }
    

}

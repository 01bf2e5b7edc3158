/*
 * Base for page processors: each one owns a Crawler built from the domain and page limit, and
 * subclasses supply filtering, page processing and URL ignoring.
 */
package norbelio.crawlAndImport;

public abstract class PageProcessor {
	private Crawler _crawler;
	
	public PageProcessor(String domain, int maxPages) {
		_crawler = new Crawler(domain, maxPages);
	}
	
	public abstract void runFilters(Page page, RootNode root);
	
	

	/**
	 * @param p
	 * @param root
	 * @throws CaiException 
	 */
	public abstract void processPage(Page p, RootNode root) throws CaiException;



	
	
	public abstract boolean ignoreUrl(String url);


	public Crawler getCrawler() {
		return _crawler;
	}
}

package norbelio.crawlAndImport;

/**
 * Represent an object found in the page.
 * 
 *
 */
public abstract class PageObject {
	
}

/*
 * A PageObject subclass holding a private Page reference, null by default.
 */
package norbelio.crawlAndImport;

public class PageLink extends PageObject {
	private Page page = null;
}

/*
 * Collects RSS items in an ArrayList in the order they are added; callers read them only through a
 * read-only view, never the list itself.
 */
package norbelio.rss;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * An RSS feed.
 */
public class RssFeed {


	private Collection<RssItem> items = new ArrayList<RssItem>();
	
	
	public RssFeed() {
	}
	
	public void addItem(RssItem item) {
		items.add(item);
	}
	
	public Collection<RssItem> getItems() {
		return Collections.unmodifiableCollection(items);
	}
}

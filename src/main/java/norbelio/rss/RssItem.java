package norbelio.rss;

/**
 * One item of an RSS feed (an &lt;item&gt; of the channel).
 */
public class RssItem {

	private String title;
	private String link;
	private String description;
	private String pubDate;

	/**
	 * Values are kept exactly as given, nulls included; pubDate stays the feed's text and is never
	 * parsed here.
	 */
	public RssItem(String title, String link, String description, String pubDate) {
		this.title = title;
		this.link = link;
		this.description = description;
		this.pubDate = pubDate;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public String getPubDate() {
		return pubDate;
	}
}

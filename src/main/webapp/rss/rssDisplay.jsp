<%@ page contentType="text/html; charset=UTF-8" import="java.io.InputStream, java.net.URL, com.evnoria.data.*, com.evnoria.ui.UimDataStoredInSession, norbelio.rss.*" %><%
	// RssFeedUIM: the items of the feed (feedUrl and feedTitle from phinza.D.sysRssFeeds).
	UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, RssFeedUIM.class.getName(), norbelio.misc.ServletUiModule.getUimidFromRequestAttribute(request, RssFeedUIM.class.getName()));
	String feedUrl = (String) data.getValue("feedUrl");
	String feedTitle = (String) data.getValue("feedTitle");
	RssFeed feed = new RssFeed();
	String error = null;
	try {
		InputStream in = new URL(feedUrl).openStream();
		XData rss;
		try {
			rss = new XData(in);
		} finally {
			in.close();
		}
		XNodes items = rss.getNodes("//item");
		while (items.next()) {
			feed.addItem(new RssItem(items.getText("title"), items.getText("link"), items.getText("description"), items.getText("pubDate")));
		}
	} catch (Exception e) {
		error = "Cannot read the feed " + feedUrl + ": " + e;
	}
%><html>
<head><title><%= XData.htmlString(feedTitle) %></title></head>
<body>
<h2><%= XData.htmlString(feedTitle) %></h2>
<% if (error != null) { %><p id="error"><%= XData.htmlString(error) %></p><% } %>
<ul>
<% for (RssItem item : feed.getItems()) { %><li><a href="<%= XData.quotedString(item.getLink()) %>"><%= XData.htmlString(item.getTitle()) %></a>
 <small><%= XData.htmlString(item.getPubDate()) %></small><br><%= XData.htmlString(item.getDescription()) %></li>
<% } %></ul>
</body>
</html>

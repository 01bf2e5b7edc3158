/*
 * Runs the search page. On entry the search string comes from the module input; on later posts it
 * comes from the request, where the cancel button jumps back. Each pass resets searchString,
 * message and an empty hits document. It then sets a prompt for blank input, or, if the index
 * exists, queries the key and content fields and stores one hit per document with its entity name
 * and key. When there is no index the page shows no hits and no message.
 */
package phinza.search;

import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;

import norbelio.misc.ServletUiModule;
import norbelio.search.SearchHelper;

/**
 * The main menu's search (input searchString): searches the Lucene index of norbelio.search
 * (key and content of each document) and lists the hits, with the search box again.
 */
public class SearchUIM extends ServletUiModule {

	private static final long serialVersionUID = 3528194741160294417L;

	private final String JSP_NAME = "search/search.jsp";

	public SearchUIM() throws UiModuleException
	{
		super();
	}

	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws ServletException, IOException, UiModuleException {

		try {
			String searchString;
			if (uh.justEntered()) {
				searchString = uh.getInput("searchString");
			} else {
				// Check if they hit the Cancel button.
				if (uh.getRequestParameter("cancelButton") != null) {
					return jumpBack(req, res);
				}
				searchString = uh.getRequestParameter("searchString");
				// A missing parameter becomes empty, so the user gets the prompt and trim() never
				// sees null.
				if (searchString == null) {
					searchString = "";
				}
			}
			uh.setValue("searchString", searchString);
			uh.setValue("message", "");
			// The hits are reset on every pass, so earlier results are not shown again for a blank
			// search or when there is no index.
			uh.setXml("searchHits", new XData("<hits/>"));

			if (searchString.trim().equals("")) {
				uh.setValue("message", "Please enter something to search for.");
			} else if (IndexReader.indexExists(SearchHelper.indexFile())) {
				StringBuffer xml = new StringBuffer("<hits>");
				IndexSearcher searcher = new IndexSearcher(SearchHelper.indexFile());
				String[] fields = { SearchHelper.TAG_KEY, SearchHelper.TAG_CONTENT };
				try {
					// QueryParser.escape makes the typed text literal, so characters such as + or
					// : are searched as text rather than read as query syntax.
					Hits hits = searcher.search(new MultiFieldQueryParser(fields, new CJKAnalyzer()).parse(QueryParser.escape(searchString)));
					// Every hit is listed; there is no limit on the count.
					for (int i = 0; i < hits.length(); i++) {
						Document doc = hits.doc(i);
						xml.append("<hit><entity>" + XData.xmlFmt(doc.get(SearchHelper.TAG_ENTITY_NAME)) + "</entity><key>"
								+ XData.xmlFmt(doc.get(SearchHelper.TAG_KEY)) + "</key></hit>");
					}
				} finally {
					// The searcher is closed even when parsing or searching throws; that exception
					// then reaches handleException.
					searcher.close();
				}
				uh.setXml("searchHits", new XData(xml.append("</hits>").toString()));
			}

			return forward_internal(req, res, JSP_NAME);

		} catch (Exception e) { handleException(req, res, e);  }
		// Reached only after handleException has dealt with a failure.
		return null;
	}

}

/*
 * Indexes documents into the Lucene index of the copied home's top layer through a
 * SearchableDocument subclass. It searches by posting to SearchTestServlet with fake request and
 * response objects, and returns the printed page as a string. Each test starts from a new HomeCopy
 * with a flushed cache, and the cache is flushed again after the home is restored. The last test
 * searches before anything is indexed and expects the page to name the itasmindex0 folder.
 */
package norbelio.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.HomeCopy;
import norbelio.repository.NorbeLio;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Lucene index (local-data/itasmindex0 of the top layer, CJK analyser): documents added and
 * deleted through SearchableDocument, found by SearchTestServlet.
 */
public class SearchTest {

	/** A document type as the application would define one. */
	static class Item extends SearchableDocument {
		Item() {
			// Each document that add builds carries the entityName of this type.
			setEntityName("skItemMaster");
		}

		void add(String key, String content) throws Exception {
			Document doc = new Document();
			// The key and entity name are stored so that hits can print them; the content is
			// indexed but not stored, so it is only matched, never shown.
			doc.add(new Field(SearchHelper.TAG_KEY, key, Field.Store.YES, Field.Index.TOKENIZED));
			doc.add(new Field(SearchHelper.TAG_ENTITY_NAME, entityName, Field.Store.YES, Field.Index.TOKENIZED));
			doc.add(new Field(SearchHelper.TAG_CONTENT, content, Field.Store.NO, Field.Index.TOKENIZED));
			addDocToIndex(doc);
		}
	}

	private HomeCopy home;

	@Before
	public void setUp() throws Exception {
		home = new HomeCopy();
		// Flushed after the home is swapped, so no state from the previous home carries over into
		// the test.
		NorbeLio.flushCache();
	}

	@After
	public void tearDown() throws Exception {
		home.close();
		NorbeLio.flushCache();
	}

	private static String search(String query) throws Exception {
		final Map<String, Object> params = new HashMap<String, Object>();
		// A null query leaves the parameter out, so getParameter answers null, as for a page asked
		// for without a search.
		if (query != null) {
			params.put("search", query);
		}
		Map<String, Object> reqAnswers = new HashMap<String, Object>();
		reqAnswers.put("getParameter", new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				return params.get(a[0]);
			}
		});
		StringWriter out = new StringWriter();
		Map<String, Object> resAnswers = new HashMap<String, Object>();
		// The servlet prints to this writer, and the StringWriter's toString gives the whole page.
		resAnswers.put("getWriter", new PrintWriter(out));
		new SearchTestServlet().doPost(HomeCopy.fake(HttpServletRequest.class, reqAnswers),
				HomeCopy.fake(HttpServletResponse.class, resAnswers));
		return out.toString();
	}

	@Test
	public void documentsAreIndexedFoundAndDeleted() throws Exception {
		Item items = new Item();
		items.add("4711", "printer toner");
		items.add("4712", "\u30d7\u30ea\u30f3\u30bf\u30fc");
		// After the first adds, the index folder exists under the custom layer's local-data; on
		// failure, the message is the path that SearchHelper reports.
		assertTrue(SearchHelper.indexFile(), home.file("devel/custom/config/local-data/itasmindex0").isDirectory());

		String page = search("4711");
		assertTrue(page, page.contains("No. of hits =1<BR>"));
		assertTrue(page, page.contains("key=4711   entity=skItemMaster"));

		// Deleting by key removes 4711 only, while 4712 is still found.
		items.deleteFromIndex("4711");
		page = search("4711");
		assertTrue(page, page.contains("No. of hits =0<BR>"));
		assertTrue(search("4712").contains("key=4712"));
	}

	@Test
	public void formPostsBackToTheServlet() throws Exception {
		String page = search(null);
		// With no search parameter, the page holds the form that posts back to the servlet.
		assertTrue(page, page.contains("<FORM ACTION='/ttsvr/servlet/norbelio.search.SearchTestServlet'"));
	}

	@Test
	public void searchWithoutIndexReportsTheError() throws Exception {
		String page = search("1");
		assertTrue(page, page.contains("Query string is 1<BR>"));
		// The search fails before the closing text is printed, and the error names the missing
		// index folder.
		assertFalse(page, page.contains("Ending test"));
		assertTrue(page, page.contains("itasmindex0"));
	}
}

package norbelio.search;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;

public class SearchTestServlet extends HttpServlet 
{
	private static final long serialVersionUID = 6561304012413036701L;

	/*
     * Allow a HTTP "get" (as well as post), because it's convenient for
     * testing purposes.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {   
        doPost(req, res);
    }
    
    /*
     * Handle an HTTP post
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		res.setContentType("text/html;charset=utf-8");
		PrintWriter os = res.getWriter();
		os.println("<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-type\"/></head><body>");
		
		String queryStr = req.getParameter("search");
		if (queryStr == null) {
			// First time through - Display a query search box
			os.println("<BR>");
			os.println("<FORM ACTION='/ttsvr/servlet/norbelio.search.SearchTestServlet'  METHOD='POST'  >");
			os.println("<INPUT name='search' value='' type='text' />");
			os.println("<input type='submit' value='Submit' />");
			os.println("</FORM>");
			os.flush();
			
		    // End the page
			os.println("</body></html>");
			return;
		}
		
		// Looks like we have a search to do
		os.println("Query string is " + escapeHtml(queryStr) + "<BR>");
		os.flush();
		IndexReader reader = null;
		IndexSearcher searcher = null;
		
		try {
			os.println("<b>Starting test 55.... </b><BR>");
			os.flush();
		    
		    // Both the searcher and the reader are closed when the search completes, or in the
		    // finally block if an exception occurs.
		    searcher = new IndexSearcher(SearchHelper.indexFile());
		    Analyzer analyzer = new CJKAnalyzer();
			String[] fields = new String[]{"key", "entity" };
		    String[] searchData = new String[]{queryStr, "skItemMaster" };
		    
		    /*
		     * Specify the type of boolean operator within and between fields.
		     */
		    BooleanClause.Occur[] flags =  new BooleanClause.Occur[]{BooleanClause.Occur.MUST, BooleanClause.Occur.MUST};
		    
		    Query query = MultiFieldQueryParser.parse(searchData, fields, flags, analyzer);
	    	Hits hits = searcher.search(query);
	    	os.println("No. of hits =" + hits.length() + "<BR>");
	    	os.flush();
	    	
	    	// More than one hit is only reported; every hit is still listed.
	    	if (hits.length() > 1) {
	    		os.println("More than 1 hit for a delete operation<BR>");
	    	}

	    	// Open the index reader
	    	reader =IndexReader.open(SearchHelper.indexFile());
	    	
	    	// Process all of the hits returned from the search
	    	for (int i = 0; i < hits.length(); i++) {
	    		int id = hits.id(i);
	    		Document doc = hits.doc(i);
	    		String key = doc.get("key");
	    		String entity = doc.get("entity");
	    		
	    		os.println("Document id = " + id + "   key=" + key + "   entity=" + entity + "<BR>");
	    	}
	    	
		    // Close the index
	    	reader.close();
	    	reader = null;
			searcher.close();
			searcher = null;
			
		    os.println("Ending test...<BR>");
		    os.flush();
	
		}
		catch (Exception e) {
			os.println(escapeHtml(String.valueOf(e)));
		    e.printStackTrace();
		}
		finally {
			try { if (reader != null) reader.close(); } catch (IOException e) { e.printStackTrace(); }
			try { if (searcher != null) searcher.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		
	    // End the page
		os.println("</body></html>");
	}

    // Escape text so it can be written safely into the HTML page
    private static String escapeHtml(String text)
    {
        // Returns null for null input, which println writes as "null".
        if (text == null) {
            return null;
        }
        // "&" is replaced first so the entities added by later replacements are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}

package norbelio.search;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.RepositoryException;

/**
 * Base for indexed documents; entityName is ANDed with the key in deletes and lookups, so
 * documents of different entities may share a key.
 */
abstract public class SearchableDocument {

	static Logger logger = LoggerFactory
			.getLogger(SearchableDocument.class);

	public String uimName = "";
	public String entityName = "";

	/*
	 * All indexing is done by this method. Every document is considered
	 * as a sub class of {@see SearchableDocument}. Thus the means to index
	 * a document is common to all sub classes.
	 */
	public synchronized void addDocToIndex(Document doc) throws IOException, RepositoryException {

		// Synchronized only on this instance, so two documents can still open the index at the
		// same time.
		IndexWriter writer;
		writer = SearchHelper.openIndex();
		try {
			writer.addDocument(doc);
			// Optimizes after every single add, so each call rewrites the index and gets slower as the
			// index grows.
			writer.optimize();
		} finally {
			SearchHelper.closeIndex(writer);
		}
	}

	/**
	 * Deleting indexed item methods
	 */
	public void deleteFromIndex(String key) {
		IndexReader reader = null;
		IndexSearcher searcher = null;

		// --- Clean the previous record of the same id
		try {
			searcher = new IndexSearcher(SearchHelper.indexFile());
			Analyzer analyzer = new CJKAnalyzer();

			// --- Create a BooleanQuery which have a AND operation between entity and key
			String fields[] = { "key", "entity" };
			String searchData[] = { key, entityName };
			BooleanClause.Occur flags[] = { BooleanClause.Occur.MUST, BooleanClause.Occur.MUST };
			// Both clauses are MUST, so a hit needs the key and the entity to match. Both values
			// go through the analyzer, unlike the exact TermQuery in checkIfIndexed.
			Query query = MultiFieldQueryParser.parse(searchData, fields, flags, analyzer);
			Hits hits = searcher.search(query);
			// More than one hit is only logged, and every hit is still deleted below.
			if (hits.length() > 1)
				logger.error("More than 1 hit for a delete operation");

			// Deletes go through a separate reader, using document ids that came from the searcher
			// opened on the same index.
			reader = IndexReader.open(SearchHelper.indexFile());
			for (int i = 0; i < hits.length(); i++) {
				int id = hits.id(i);
				reader.deleteDocument(id);
			}
		} catch (IOException ie) {
			// Errors are logged and swallowed, so the caller cannot tell a failed delete from a
			// delete that found nothing.
			logger.error("Exception", ie);
		} catch (RepositoryException re) {
			logger.error("Exception", re);
		} catch (ParseException pe) {
			logger.error("Exception", pe);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ie) {
				logger.error("Exception", ie);
			}
			try {
				if (searcher != null)
					searcher.close();
			} catch (IOException ie) {
				logger.error("Exception", ie);
			}
		}
	}

	/*
	 * Check to see whether the document with key has been indexed in Lucene.
	 */
	public boolean checkIfIndexed(int key) {
		boolean rv = false;
		IndexSearcher searcher = null;

		try {
			/*
			 * Create a BooleanQuery which have a AND operation between entity and key
			 * fields
			 */
			TermQuery termForKey = new TermQuery(new Term("key", new Integer(key).toString()));

			// Exact term match with no analysis, so the stored entity and key values must equal
			// these strings exactly.
			TermQuery termForEntityName = new TermQuery(new Term("entity", entityName));

			BooleanQuery searchQuery = new BooleanQuery();
			searchQuery.add(termForKey, BooleanClause.Occur.MUST);
			searchQuery.add(termForEntityName, BooleanClause.Occur.MUST);

			// Perform the search
			searcher = new IndexSearcher(SearchHelper.indexFile());
			Hits hits = searcher.search(searchQuery);
			if (hits.length() > 0)
				rv = true;
			else
				rv = false;
		} catch (IOException ie) {
			logger.error("Exception", ie);
		} catch (RepositoryException re) {
			logger.error("Exception", re);
		} finally {
			try {
				if (searcher != null)
					searcher.close();
			} catch (IOException ie) {
				logger.error("Exception", ie);
			}
		}

		// Returns false both when nothing is found and when the search failed.
		return (rv);
	}

	/************* Getters and Setters **************/

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getUimName() {
		return uimName;
	}

	public void setUimName(String uimName) {
		this.uimName = uimName;
	}
}

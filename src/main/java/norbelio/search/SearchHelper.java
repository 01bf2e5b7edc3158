package norbelio.search;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;

public class SearchHelper {

	static Logger logger = LoggerFactory.getLogger(SearchHelper.class);

	public static final String DATA_DIRECTORY = "local-data";

	public static final String INDEX_FILENAME = "itasmindex0";

	public final static String TAG_KEY = "key";
	public final static String TAG_ENTITY_NAME = "entity";
	public final static String TAG_UIM = "uim";
	public final static String TAG_CONTENT = "content";

	public final static String TAG_BARCODE_DOCKEY = "docKey";
	public final static String TAG_BARCODE_DOCTYPE = "docType";
	public final static String TAG_CONTROL_CODE = "controlCode";

	/**
	 * Get the name of the file where the search index is stored.
	 * 
	 * @throws RepositoryException
	 */
	public static String indexFile() throws RepositoryException {
		return TtConfig.cfgFilenameForWriting(DATA_DIRECTORY, INDEX_FILENAME);
	}

	public static IndexWriter openIndex() throws IOException, RepositoryException {

		boolean create = false;

		IndexWriter indexWriter = null;

		try {
			// The false flag opens an existing index; an IOException is taken to mean it must be
			// created only when no index exists yet.
			indexWriter = new IndexWriter(indexFile(), new CJKAnalyzer(), false);
		} catch (IOException ie) {
			if (IndexReader.indexExists(indexFile()))
				throw ie;
			create = true;
		}

		// Creating with true starts an empty index; if this also fails, the IOException goes to
		// the caller.
		if (create)
			indexWriter = new IndexWriter(indexFile(), new CJKAnalyzer(), true);

		return indexWriter;
	}

	public static IndexWriter recreateIndex() throws IOException, RepositoryException {

		IndexWriter indexWriter = null;

		// The true flag always replaces any existing index, dropping all documents in it.
		indexWriter = new IndexWriter(indexFile(), new CJKAnalyzer(), true);

		return indexWriter;
	}

	public static void closeIndex(IndexWriter writer) {

		// Close on way out
		try {
			// If optimize fails, close still runs and the error is only logged, never rethrown.
			try {
				writer.optimize();
			} finally {
				writer.close();
			}
		} catch (IOException ie) {
			logger.error("IOException closing Lucene IndexWriter: " + ie.getMessage());
		}
	}
}

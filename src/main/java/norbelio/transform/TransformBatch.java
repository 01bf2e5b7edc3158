package norbelio.transform;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;

/**
 * Details on a transformer batch.
 */
public class TransformBatch {
	/**
	 * These names build the on-disk layout. Batch files are named "<version>-...", and status and
	 * step files are matched by these prefixes, so changing one orphans existing runs.
	 */
	public static String TRANSFORM_DIRECTORY = "transform";
	public static String TRANSFORM_BATCH_DIRECTORY = "transform-run";
	public static String TRANSFORM_SUFFIX = ".transform";
	public static String STATUS_PREFIX = "status-";
	public static String STEP_PREFIX = "step";

	/**
	 * Get the directory name for storing the data files for a batch.
	 * 
	 * @param batchName
	 * @return
	 * @throws RepositoryException
	 */
	public static String batchDir(String batchName) throws RepositoryException {
            // Called first for the parent directory, then for the batch's own directory below it.
            TtConfig.cfgLocalDirectory(TRANSFORM_BATCH_DIRECTORY);
            String dir = TRANSFORM_BATCH_DIRECTORY + File.separator + batchName;
            return TtConfig.cfgLocalDirectory(dir);
	}
	
	/**
	 * Get the name of the file where the transform rules are defined.
	 * 
	 * @param batchName
	 * @return
	 * @throws RepositoryException 
	 */
	public static String definitionFile(String batchName) throws RepositoryException {
            String filename = batchName + TRANSFORM_SUFFIX;
            return TtConfig.cfgFilename(TRANSFORM_DIRECTORY, filename);
	}
	/**
	 * Find the number of the last file that was created.
	 * 
	 * @param batchName
	 * @return 0 if none were found
	 * @throws RepositoryException
	 */
	public static int findLastBatchNo(String batchName) throws RepositoryException {
		File dir = new File(TransformBatch.batchDir(batchName));
		int lastBatchNo = 0;
		// list() gives null if the directory is absent; that counts as no files.
		String[] files = dir.list();
		if (files == null) {
			return 0;
		}
		for (int i = 0; i < files.length; i++) {
			// The batch number is the part of the filename before the first hyphen
			int pos = files[i].indexOf("-");
			// Requires at least one character before the hyphen. A name such as "1.1-step1-..."
			// fails to parse as an int, so retry versions never count toward the last number.
			if (pos > 0) {
				String num = files[i].substring(0, pos);
				try {
					int batch = Integer.parseInt(num);
					if (batch > lastBatchNo) {
						lastBatchNo = batch;
					}
				} catch (NumberFormatException e) {}
			}
		}
		return lastBatchNo;
	}
	
	/**
	 * Find the versions associated with the batch.
	 * 
	 * @param batchName
	 * @return null if the batch directory does not exist
	 * @throws RepositoryException
	 */
	public static  Enumeration<TransformBatchRun> getVersions(String batchName)
	throws RepositoryException {
		// Build a table of batch runs, keyed by version.
		Hashtable<String,TransformBatchRun> table = new Hashtable<String,TransformBatchRun>();
		File dir = new File(TransformBatch.batchDir(batchName));
		if (!dir.exists()) {
			return null;
		}
		String[] files = dir.list();
		for (int i = 0; i < files.length; i++) {
			// Find the version
			String name = files[i];
			// Files without a hyphen carry no version and are ignored.
			int pos = name.indexOf('-');
			if (pos < 0) {
				continue;
			}
			String version = name.substring(0, pos);
			String suffix = name.substring(pos + 1);
			
			// Get the batch
			TransformBatchRun rec = table.get(version);
			if (rec == null) {
				rec = new TransformBatchRun(batchName, version);
				table.put(version, rec);
			}
			
			// Only "<version>-step<n>-..." names record a step. The step kept is the text before
			// the next hyphen, such as "step3".
			if (!suffix.startsWith(STATUS_PREFIX) && suffix.startsWith(STEP_PREFIX)) {
				pos = suffix.indexOf("-");
				if (pos > 0) {
					String step = suffix.substring(0, pos);
					rec.foundStep(step);
				}
			}
		}

		// Get the batches from the table
		Vector<TransformBatchRun> list = new Vector<TransformBatchRun>();
		Enumeration<TransformBatchRun> enumx = table.elements();
		while (enumx.hasMoreElements()) {
			TransformBatchRun rec = enumx.nextElement();
			list.add(rec);
		}
		
		// Sort the versions into order
		Collections.sort(list);
		
		// Return the enumeration
		return list.elements();
	}
}

package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.util.Hashtable;

/**
 * Joins each row of inputs[0] to a row of inputs[1] whose key columns equal its foreign key
 * columns, appending the selected join columns. invalidKeyMode decides what happens to rows with
 * no match.
 */
public class TransformPlugin_join implements TransformPlugin
{
    public static final String INVALID_KEY_MODE_FAIL = "fail";
    public static final String INVALID_KEY_MODE_PARTIAL_LOAD = "partial";
    public static final String INVALID_KEY_MODE_IGNORE = "ignore";
    
    /**
     * A class defining the data we use as a key into the mappings. 
     */
    private class RowKey
    {
        int rowNo;
        String[] values;
        
        RowKey(int rowNo, String[] values)
        {
            this.rowNo = rowNo;
            this.values = values;
        }
        
        public boolean equals(Object obj)
        {
            // Equality compares values only, never rowNo, so a data row and a lookup row with the
            // same key values are equal. Both keys must have the same number of values, which the
            // key-count check guarantees.
            RowKey other = (RowKey) obj;
            for (int i = 0; i < values.length; i++) {
                // A null key value throws NullPointerException here, as it does in hashCode.
                if (!values[i].equals(other.values[i]))
                    return false;
            }
            return true;
        }
        
        public int hashCode()
        {
            int hashCode = 0;
            for (int i = 0; i < values.length; i++) {
                // The sum is order-insensitive, so ("a","b") and ("b","a") share a hash; equals
                // still tells them apart.
                hashCode += values[i].hashCode();
            }
            return hashCode;
        }
    }

    
    /**
     * Join the first input with the second, by looking up each row's
     * foreign key in the key columns of the second input.
     * 
     * @param def The transform definition.
     * @param files The input, output and retry data.
     * @return The status: "done", "failed" or "partial".
     * @throws TransformException
     */
    public String transform(XNodes def, TransformParams files) throws TransformException
    {
    	try {
    		/*
    		 * Get the input data.
    		 */
    		TransformData originalData = files.inputs[0];
    		TransformData data2 = files.inputs[1];
    		int numOriginalColumns = originalData.getNumColumns();
    		String[] originalColumnNames = originalData.getColumnNames();
    		String[] data2ColumnNames = data2.getColumnNames();

    		/*
    		 * Determine how rows with an unknown key are handled.
    		 */
    		String invalidKeyMode = def.getText("invalidKeyMode");
    		
    		/*
    		 * Get the foreign key column numbers
    		 */
    		XNodes foreignKeyColumns = def.getNodes("./foreignKey");
    		int numForeignKeys = foreignKeyColumns.getNumNodes();
    		int[] foreignKeyColumnNos = new int[numForeignKeys];
    		
    		for (int i = 0; foreignKeyColumns.next(); i++) {
        		String column = foreignKeyColumns.getText(".");
        		int columnNo = originalData.getColumnNo(column);
        		if (columnNo < 0)
        			throw new TransformException("Unknown <foreignKey>: " + column);
        		foreignKeyColumnNos[i] = columnNo;
    		}

    		/*
    		 * Get the key column numbers
    		 */
    		XNodes keyColumns = def.getNodes("./key");
    		int numKeyColumns = keyColumns.getNumNodes();
    		int[] keyColumnNos = new int[numKeyColumns];
    		
    		for (int keyIdx = 0; keyColumns.next(); keyIdx++) {
        		String column = keyColumns.getText(".");
        		int columnNo = data2.getColumnNo(column);
        		if (columnNo < 0)
        			throw new TransformException("Unknown <key>: " + column);
        		keyColumnNos[keyIdx] = columnNo;
    		}

    		// Foreign keys pair with key columns by position: the first <foreignKey> is matched
    		// against the first <key>.
    		if (numForeignKeys != numKeyColumns)
    			throw new TransformException("Number of <from> and <key> tags do not match up");
    		
    		/*
    		 * Get the data columns to include in the output
    		 */
    		XNodes joinColumns = def.getNodes("./join");
    		int numJoinColumns = joinColumns.getNumNodes();
    		int[] joinColumnNos = new int[numJoinColumns];
    		for (int joinIdx = 0; joinColumns.next(); joinIdx++) {
        		String column = joinColumns.getText(".");
        		int columnNo = data2.getColumnNo(column);
        		if (columnNo < 0) {
        			throw new TransformException("Unknown <column>: " + column);
        		}
        		joinColumnNos[joinIdx] = columnNo;
    		}
    		
    		/*
    		 * Build a lookup table from the key values of the second input.
    		 */
    		Hashtable<RowKey,RowKey> lookup = new Hashtable<RowKey,RowKey>();
    		for (int row = 0; row < data2.getNumRows(); row++) {
        		
    			/*
    			 * Determine the key for this row
    			 */
    			String[] keyValues = new String[numKeyColumns];
    			boolean[] isNumeric = new boolean[numKeyColumns];
    			for (int k = 0; k < numKeyColumns; k++) {
    				int col = keyColumnNos[k];
    				keyValues[k] = (String) data2.getValue(row, col);
    				isNumeric[k] = false;
    			}
    			RowKey rowKey = new RowKey(row, keyValues);
    			// When two rows share a key, the later row replaces the earlier entry, so a lookup
    			// always finds the last matching row of inputs[1].
    			lookup.put(rowKey, rowKey);
    		}
    		
    		/*
    		 * Create the output data.
    		 */
    		String[] newColumnNames = new String[numOriginalColumns + numJoinColumns];
    		// The reject table keeps every original column plus a rejectionReason column. For 3
    		// input columns, the reason goes in column 3.
    		String[] rejectColumnNames = new String[numOriginalColumns + 1];
    		for (int i = 0; i < numOriginalColumns; i++) {
    			newColumnNames[i] = originalColumnNames[i];
    			rejectColumnNames[i] = originalColumnNames[i];
    		}
    		rejectColumnNames[numOriginalColumns] = "rejectionReason";
    		for (int i = 0; i < numJoinColumns; i++) {
    			int columnNo = joinColumnNos[i];
    			newColumnNames[numOriginalColumns + i] = data2ColumnNames[columnNo];
    		}
    		TransformData newData = new TransformData(newColumnNames);
    		TransformData rejectData = new TransformData(rejectColumnNames);

    		/*
    		 * Process each record from the original data.
    		 */
    		int newRow = 0;
    		int rejectRow = 0;
     		boolean rowNotFound = false;
    		for (int row = 0; row < originalData.getNumRows(); row++) {
        		
    			/*
    			 * Get the foreign key.
    			 */
    			String[] keyValues = new String[numForeignKeys];
    			for (int k = 0; k < numForeignKeys; k++) {
    				int col = foreignKeyColumnNos[k];
    				keyValues[k] = (String) originalData.getValue(row, col);
    			}
    			// The rowNo here is the row of the original data and is not used for the lookup.
    			// After the get, rowKey is the stored entry, whose rowNo indexes inputs[1].
    			RowKey rowKey = new RowKey(row, keyValues);
    			
    			/*
    			 * Look up the key in the other data.
    			 */
    			rowKey = lookup.get(rowKey);
    			
    			/*
    			 * Determine if it must be added to the data, or the rejects.
    			 */
    			boolean addToOutput = false;
    			boolean addToReject = false;
    			if (rowKey == null) {
    				
    				/*
    				 * Not found in other data.
    				 */
    				if (invalidKeyMode.equals(INVALID_KEY_MODE_FAIL)) {
    					// In fail mode every unmatched row is rejected. The status block then
    					// returns only the rejects, so one bad key fails the whole join.
    					addToReject = true;
    				} else if (invalidKeyMode.equals(INVALID_KEY_MODE_IGNORE)) {
    					/*
    					 * Ignore errors.
    					 */
    					addToOutput = true;
    				} else if (invalidKeyMode.equals(INVALID_KEY_MODE_PARTIAL_LOAD)) {
    					/*
    					 * Bad record, but continue with the load.
    					 */
    					addToReject = true;
    				}
    				// Recorded in every mode; it decides the status and whether rejects are handed
    				// on for retry.
    				rowNotFound = true;
    				
    			} else {
    				
    				/*
    				 * Found the required data.
    				 */
    				addToOutput = true;
    				// In fail mode matched rows also go to rejectData, so a failed run's retry
    				// input holds every original row. Only unmatched rows carry "Unknown key".
    				if (invalidKeyMode.equals(INVALID_KEY_MODE_FAIL))
    					addToReject = true;
    			}
    			
    			/*
    			 * Add the row to the list of fails
    			 */
        		if (addToReject) {
            		for (int col = 0; col < numOriginalColumns; col++) {
            			String value = (String) originalData.getValue(row, col);
        	            rejectData.setValue(rejectRow, col, value);
            		}
            		if (rowKey == null) {
            			rejectData.setValue(rejectRow, numOriginalColumns, "Unknown key");
            		}
            		rejectRow++;
        		}
    			
        		if (addToOutput) {
        			
        			/*
        			 * Add the original data.
        			 */
            		for (int col = 0; col < numOriginalColumns; col++) {
            			String value = (String) originalData.getValue(row, col);
        	            newData.setValue(newRow, col, value);
            		}
            		
           			/*
           			 * Add the other data, if we have it.
           			 */
           			if (rowKey != null) {
    	        		for (int k = 0; k < numJoinColumns; k++) {
    	        			int col = joinColumnNos[k];
    	        			String value = (String) data2.getValue(rowKey.rowNo, col);
    	        			newData.setValue(newRow, numOriginalColumns + k, value);
    	        		}
           			}
            		newRow++;
        		}
    			
    		}
    		
    		/*
    		 * Set the return status.
    		 */
    		String status = "done";
    		// The mode string is only validated here, after all rows have been processed, so an
    		// unknown mode is reported only once processing ends. A missing mode would fail
    		// earlier in the first equals call.
    		if (invalidKeyMode.equals(INVALID_KEY_MODE_FAIL)) {
    			
    			if (rowNotFound) {
    				files.retryInputs[0] = rejectData;
    				status = "failed";
    			} else {
            		// In fail mode an output is produced only when every row matched; otherwise
            		// only retryInputs[0] is set.
            		files.outputs[0] = newData;
    			}
    			
    		} else if (invalidKeyMode.equals(INVALID_KEY_MODE_IGNORE)) {
    			
        		files.outputs[0] = newData;
    			status = "done";
    			
    		} else if (invalidKeyMode.equals(INVALID_KEY_MODE_PARTIAL_LOAD)) {
    		
    			/*
    			 * Pass on the rejected rows for retry, and output the rest.
    			 */
    			if (rowNotFound) {
    				files.retryInputs[0] = rejectData;
    				status = "partial";
    			}
        		// In partial mode the matched rows are always output, with or without rejects.
        		files.outputs[0] = newData;
    			
    		} else {
    			throw new TransformException("<join>: Invalid value for <invalidKeyMode>: " + invalidKeyMode);
    		}
    		
    		return status;
    		
    	} catch(XDataException e) {
    		throw new TransformException("<join> error: " + e.toString());
    	}
    }
}

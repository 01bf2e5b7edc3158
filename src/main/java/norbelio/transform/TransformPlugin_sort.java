/*
 * Reorders the rows of the first input by one or more <column> values and writes the reordered
 * copy to the first output. transform resolves each name to a column number and wraps each row's
 * key values, with the row's index, in a SortableRow. It sorts those wrappers, then copies every
 * column of each source row, in sorted order, into a new table with the same column names.
 */
package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class TransformPlugin_sort implements TransformPlugin
{
    /**
     * Pairs a row's sort key values with its index in the input, so after sorting the whole row
     * can be read back from the original data by rowNo.
     */
    private class SortableRow implements Comparable<SortableRow>
    {
        int rowNo;
        boolean[] isNumeric;
        String[] values;
        
        SortableRow(int rowNo, String[] values, boolean[] isNumeric)
        {
            this.rowNo = rowNo;
            this.values = values;
            this.isNumeric = isNumeric;
        }
        
        /**
         * Values that parse as numbers compare numerically and sort before other values, which
         * compare as strings. A null value sorts first.
         */
        public int compareTo(SortableRow other)
        {
            // Key columns are compared left to right; the first one that differs decides, so later
            // columns only break ties.
            for (int i = 0; i < values.length; i++) {
                int rv = compareValues(values[i], other.values[i]);
                if (rv != 0)
                    return rv;
            }
            return 0;
        }

        private int compareValues(String a, String b)
        {
            // A null on one side gives -1 or 1, so nulls sort first; two nulls give 0 and the next
            // key column decides.
            if (a == null || b == null)
                return (a == null ? 0 : 1) - (b == null ? 0 : 1);
            Double da = parseNumber(a);
            Double db = parseNumber(b);
            // Numeric comparison puts "9" before "10", whereas string comparison would put "10"
            // first because '1' < '9'.
            if (da != null && db != null)
                return Double.compare(da, db);
            // A number against a non-number returns -1 for the number side, so "42" sorts before
            // "abc".
            if (da != null || db != null)
                return da != null ? -1 : 1;
            return a.compareTo(b);
        }

        private Double parseNumber(String s)
        {
            try {
                // Double.valueOf accepts forms such as " 3.5 ", "1e3" and "NaN", so these count as
                // numbers; anything it rejects yields null.
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    
    /**
     * Sort the rows of a table by the specified columns.
     * 
     * @param def
     * @param files
     * @return "done"
     * @throws TransformException
     */
    public String transform(XNodes def, TransformParams files) throws TransformException
    {    	
    	try {
    		
    		TransformData data = files.inputs[0];
    		XNodes columns = def.getNodes("./column");
    		int numSortColumns = columns.getNumNodes();
    		int[] sortColumnNos = new int[numSortColumns];
    		int i = 0;
    		while (columns.next()) {
    			String column = columns.getText(".");
    			int columnNo = data.getColumnNo(column);
    			sortColumnNos[i] = columnNo;
    			i++;
    		}
    		
    		/*
    		 * Build a list of rows, with the key we need to sort on.
    		 */
    		Vector<SortableRow> sortList = new Vector<SortableRow>();
    		// Collections.sort is stable, so rows with equal keys keep their input order.
    		for (int row = 0; row < data.getNumRows(); row++) {
    			String[] values = new String[numSortColumns];
    			boolean[] isNumeric = new boolean[numSortColumns];
    			for (int j = 0; j < numSortColumns; j++) {
    				int col = sortColumnNos[j];
    		        values[j] = (String) data.getValue(row, col);
    		        isNumeric[j] = false;
    			}
                SortableRow sr = new SortableRow(row, values, isNumeric);
                sortList.add(sr);
    		}
    		
    		/*
    		 * Sort the list
    		 */
    		Collections.sort(sortList);
    		
    		/*
    		 * Copy the data to the new list.
    		 */
    		TransformData newData = new TransformData(data.getColumnNames());
    		Enumeration<SortableRow> enumx = sortList.elements();
    		int numColumns = data.getNumColumns();
    		int row = 0;
    		while (enumx.hasMoreElements()) {
    			SortableRow sr = enumx.nextElement();
    			for (int col = 0; col < numColumns; col++) {
                    /*
                     * Get the value and copy it to the new data structure. 
                     */
                    int oldRow = sr.rowNo;
                    // Values come from the row index recorded before sorting and go to consecutive
                    // new rows starting at 0.
                    String value = (String) data.getValue(oldRow, col);
                    newData.setValue(row, col, (Object) value);
    			}
    			row++;
    		}
    		
    		files.outputs[0] = newData;
    		
    		
    		return "done";
    			
    	} catch(XDataException e) {
    		throw new TransformException("<literal> error: " + e.toString());
    	}

    	
    }
}

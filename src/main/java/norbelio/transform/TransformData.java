package norbelio.transform;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A grid of cells held in a chain of fixed-size blocks of rows, with a current row pointer that
 * setRow moves. Each row is an Object array of numColumns cells.
 */
public class TransformData {

	int ROWS_PER_BLOCK = 100;
	private String description = "";
	
	// Column Names
	private String[] columnNames;		// Column names
	private int numColumns = 0;			// Number of columns
	
	// Rows are bundled into an array. We have a bunch of these in a chain.
	private class BlockOfRows {
		Object[] rows = new Object[ROWS_PER_BLOCK];
		BlockOfRows nextBlockOfRows = null;	// Chain
	}
	private BlockOfRows firstBlockOfRows = new BlockOfRows();
	private int numRows = 0;			// Number of data rows
	
	// Current row pointer	
	private int currentRowIndex = -1;
	private int currentBlockNo = -1;
	private int currentIndexInBlock = -1;
	private BlockOfRows currentBlock = null;
	
	
	/**
	 * Constructor
	 * @param columnNames
	 */
	public TransformData(Vector<String> columnNames) {
		numColumns = columnNames.size();
		this.columnNames = new String[numColumns];
		for (int i = 0; i < numColumns; i++) {
			this.columnNames[i] = columnNames.elementAt(i);
		}
	}
	
	/**
	 * Constructor
	 * @param columnNames
	 */
	public TransformData(String[] columnNames) {
		numColumns = columnNames.length;
		this.columnNames = new String[numColumns];
		for (int i = 0; i < numColumns; i++) {
			this.columnNames[i] = columnNames[i];
		}
	}


	/**
	 * Position the current row pointer, creating the row (and its block) if needed.
	 * @param rowIndex
	 */
	public void setRow(int rowIndex) {
		
		// Already got the right row ?
		if (currentRowIndex == rowIndex) {
			return;
		}
		
		// Get the right block.
		int blockNo = rowIndex / ROWS_PER_BLOCK;
		// Changing blocks walks the chain from the first block each time, adding empty blocks on
		// the way, so one far-away row creates every block before it.
		if (currentBlockNo != blockNo) {
			currentBlock = firstBlockOfRows;
			for (int i = 0; i < blockNo; i++) {
				if (currentBlock.nextBlockOfRows == null) {
					currentBlock.nextBlockOfRows = new BlockOfRows();
				}			
				currentBlock = currentBlock.nextBlockOfRows;
			}
			currentBlockNo = blockNo;
		}

		// Create the row if it doesn't already exist.
		currentIndexInBlock = rowIndex % ROWS_PER_BLOCK;
		// Rows are created on first touch, so reading a cell also creates its row and can raise
		// numRows.
		if (currentBlock.rows[currentIndexInBlock] == null) {			
			currentBlock.rows[currentIndexInBlock] = new Object[numColumns];
		}			
		currentRowIndex = rowIndex;
		
		// Track the maximum number of rows
		if (rowIndex >= numRows) {
			numRows = rowIndex + 1;
		}
	}
	
	/**
	 * Get a cell as a String ("" if the cell is empty).
	 * @param row
	 * @param column
	 * @return
	 * @throws TransformException
	 */
	public String getString(int row, int column) throws TransformException {
		Object v = getValue(row, column);
		if (v == null) {
			return "";
		}
		if (v instanceof String) {
			return (String) v;
		}
		throw new TransformException("getString(" + row + ", " + column + "): Expect value to be a String");
	}
	
	/**
	 * Get the value from the matrix
	 * @param row
	 * @param column
	 * @return
	 * @throws TransformException
	 */
	public Object getValue(int row, int column) throws TransformException {
		if (row < 0) {
			throw new TransformException("Invalid row value: " + row);
			
		}
		// Reading a cell checks the column against numColumns, so after deleteColumn the last
		// column can no longer be reached.
		if (column < 0 || column >= numColumns) {
			throw new TransformException("Invalid column value: " + column);
		}
		
		// Get the row
		setRow(row);
		// currentBlock and currentIndexInBlock are only valid straight after setRow, so this read
		// must follow it.
		Object[] cols = (Object[]) currentBlock.rows[currentIndexInBlock];
		return cols[column];
	}
	
	/**
	 * Set a specific cell in the data matrix.
	 * @param row
	 * @param column
	 * @param value
	 * @throws TransformException
	 */
	public void setValue(int row, int column, Object value) throws TransformException {
		if (row < 0) {
			throw new TransformException("Invalid row value: " + row);
		}
		if (column < 0 || column >= numColumns) {
			throw new TransformException("Invalid column value: " + column);
		}
		
		// Get the row
		setRow(row);
		Object[] cols = (Object[]) currentBlock.rows[currentIndexInBlock];
		cols[column] = value;
	}
	
	/**
	 * Return a copy of the column names.
	 */
	public String[] getColumnNames() {
		String[] arr = new String[numColumns];
		for (int i = 0; i < numColumns; i++) {
			arr[i] = columnNames[i];
		}
		return arr;
	}
	
	/**
	 * Return the number of columns.
	 */
	public int getNumColumns() {
		return numColumns;
	}
	
	/**
	 * Return the number of rows of data.
	 * @return
	 */
	public int getNumRows() {
		return numRows;
	}
	
	/**
	 * Print the column names and data to standard output.
	 * @throws TransformException 
	 */
	public void dump() throws TransformException {
		System.out.println("Rows: " + numRows + " Cols:" + numColumns);
		for (int col = 0; col < numColumns; col++) {
			System.out.print(columnNames[col] + "|");
		}
		System.out.println();
		for (int row = 0; row < numRows; row++) {
			for (int col = 0; col < numColumns; col++) {
				String value = (String) getValue(row, col);
				if (value == null) {
					value = " ";
				}
				System.out.print(value + "|");
			}
			System.out.println();
		}
	
	}
	
	/**
	 * Delete a column
	 * @param columnNo
	 * @throws TransformException
	 */
	public void deleteColumn(int columnNo) throws TransformException {
		if (columnNo < 0 || columnNo >= numColumns) {
			throw new TransformException("invalid column number");
		}
		
		// Move the column headings
		for (int i = columnNo; (i+1) < numColumns; i++) {
			columnNames[i] = columnNames[i+1];
		}
		columnNames[numColumns-1] = null;

		// Adjust the data to fill in the gap
		for (int row = 0; row < numRows; row++) {
			for (int col = columnNo; (col+1) < numColumns; col++) {
				// Every cell is moved as it is, whatever type it holds.
				Object value = getValue(row, col + 1);
				setValue(row, col, value);
			}
			// Clearing the last cell leaves rows at their old length, with one unused slot at the
			// end.
			setValue(row, numColumns - 1, null);			
		}

		// Adjust column count
		numColumns -= 1;		
	}
	
	/**
	 * Rename a column
	 * @param columnNo
	 * @param name
	 * @throws TransformException
	 */
	public void renameColumn(int columnNo, String name) throws TransformException {
		if (columnNo < 0 || columnNo >= numColumns) {
			throw new TransformException("invalid column number");
		}
		
		// Set the column heading
		columnNames[columnNo] = name;
	}
	
	/**
	 * Return the column no, given either a number or a pattern matching the column name.
	 * @param column
	 * @return
	 */
	public int getColumnNo(String column) {
		try {
			// A name that parses as an integer is returned as that number with no range check, so
			// a column whose name is all digits cannot be found by name.
			return Integer.parseInt(column);
		} catch (NumberFormatException e) {
			// The name is a regular expression that must match a whole column name. The first
			// match wins, and -1 means no column matched.
			Pattern pat = Pattern.compile(column);
			for (int i = 0; i < numColumns; i++) {
				Matcher matcher = pat.matcher(columnNames[i]);
				if (matcher.matches()) {
					return i;
				}
				
			}
			
		}
		return -1;
	}
	
	/**
	 * Slice data from this TransformData object.
	 * @param columnNums
	 * @return
	 * @throws TransformException 
	 */
	public TransformData slice(int[] columnNums) throws TransformException {
		// This local hides the field, so the loops below count the slice's columns, not this
		// object's columns.
		int numColumns = columnNums.length;
		
		// Build the column headings
		String[] newNames = new String[numColumns];
		// Column numbers can repeat or be reordered. Each one must lie in range, or the array read
		// throws.
		for (int i = 0; i < numColumns; i++) {
			int col = columnNums[i];
			newNames[i] = columnNames[col];
		}
		
		// Create the new object
		TransformData newData = new TransformData(newNames);
		
		// Build the data
		for (int row = 0; row < numRows; row++) {
			for (int i = 0; i < numColumns; i++) {				
				int col = columnNums[i];
				Object value = getValue(row, col);
				newData.setValue(row, i, value);
			}
		}
		return newData;
	}
	
	/**
	 * Create a filtered dataset.
	 * @param column
	 * @param matchValues
	 * @param isRegexp
	 * @param negate
	 * @return
	 * @throws TransformException 
	 */
	public TransformData filter(String column, String[] matchValues, boolean isRegexp, boolean negate) throws TransformException {
		// If nothing matches, matchColumn is -1 and the first getValue call throws
		// TransformException.
		int matchColumn = getColumnNo(column);
		
		// Compile the search strings
		Pattern[] patterns = new Pattern[matchValues.length];
		if (isRegexp) {
			for (int i = 0; i < matchValues.length; i++) {
				patterns[i] = Pattern.compile(matchValues[i]);						
			}
		}
		
		// Create the new object
		TransformData newData = new TransformData(getColumnNames());
		
		// Build the data
		int newRow = 0;
		for (int row = 0; row < numRows; row++) {
			
			String value = (String) getValue(row, matchColumn);
			// An empty cell is compared as "", so a match value of "" or a pattern matching ""
			// selects empty cells.
			if (value == null) {
				value = "";
			}

			// See if we match
			boolean acceptRow = false;
			// A row is accepted when any single value matches. An empty matchValues accepts
			// nothing, or everything when negate is set.
			for (int i = 0; i < matchValues.length; i++) {
				// Check if we match this value
				if (isRegexp) {
					Matcher matcher = patterns[i].matcher(value);
					if (matcher.matches()) {
						// We match
						acceptRow = true;
						break;	// No need to check any more values
					}						
				} else {
					if (value.equals(matchValues[i])) {
						acceptRow = true;
						break;	// No need to check any more values
					}
				}
			}
			if (negate) {
				// Remove rows that match
				acceptRow = !acceptRow;
			}
			
			if (acceptRow) {				
				// Copy this row to the new object
				for (int col = 0; col < numColumns; col++) {
					value = (String) getValue(row, col);
					newData.setValue(newRow, col, value);
				}
				
				// Accepted rows are packed together from row 0, so row numbers in the result are
				// not the source row numbers.
				newRow += 1;
			}
		}

		return newData;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
}

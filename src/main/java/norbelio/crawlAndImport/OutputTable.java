/*
 * Holds a sparse grid of cells keyed by "column:row" strings; readers walk every position up to
 * getColumns() by getRows() and get null where no cell was created.
 */
package norbelio.crawlAndImport;

import java.util.Hashtable;

public class OutputTable {
	private int _numColumns;
	private int _numRows;
	private Hashtable<String,OutputTableCell> _table;
	
	public OutputTable() {
		_table = new Hashtable<String,OutputTableCell>();
	}
	

	public OutputTableCell findTableCell(int column, int row, boolean createIfNotFound) {
		String index = cellIndex(column, row);
		OutputTableCell cell = _table.get(index);
		if (cell == null && createIfNotFound) {
			cell = new OutputTableCell();
			_table.put(index, cell);
			// Sizes track the highest index created, so creating cell (4, 2) alone makes the table
			// 5 columns by 3 rows.
			if (column >= _numColumns)
				_numColumns = column + 1;
			if (row >= _numRows)
				_numRows = row + 1;
		}
		return cell;
	}


	private String cellIndex(int column, int row) {
		return "" + column + ":" + row;
	}


	public int getRows() {
		return _numRows;
	}


	public int getColumns() {
		return _numColumns;
	}
	
}

/*
 * Lays out output nodes in a grid whose cells are keyed by "col,row" strings, with a cursor that
 * next, nextRow or nextColumn moves forward while the row and column counts grow to cover it.
 * Appends and content always go to the cell under the cursor, which is created on demand.
 * Rendering produces GridWidget XML with each stored cell nested inside. A 1 x 1 grid with no
 * attributes collapses to its one cell's content, and a grid described as tableGrid is wrapped in
 * an outer two-column grid.
 */
package norbelio.crawlAndImport;

import java.util.Hashtable;

public class OutputNode_grid extends OutputNodeContainer {

	/**
	 * Cursor position; currentCell and toString read it.
	 */
	private int currentRow = 0;
	private int currentCol = 0;
	/**
	 * Sizes start at 1 and only grow: nextColumn and nextRow set them to cursor plus one whenever
	 * the cursor reaches the current edge.
	 */
	private int numRows = 1;
	private int numCols = 1;
	/**
	 * An empty string means unset: rendering leaves the element out, except align, which falls
	 * back to left.
	 */
	private String width = "";
	private String height = "";
	private String align = "";
	private String valign = "";
	
	/**
	 * Only cells created through getCell with createIfNotFound exist, so rendering emits only
	 * those, in Hashtable iteration order rather than row or column order.
	 */
	private Hashtable<String,OutputNode_gridCell> cells = new Hashtable<String,OutputNode_gridCell>();
	/**
	 * When true, next advances the column; when false, it advances the row and resets the column
	 * to 0.
	 */
	private boolean _expandHorizontally;
	
	public OutputNode_grid(String description, boolean expandHorizontally) {
		super(description);
		_expandHorizontally = expandHorizontally;
		currentRow = 0;
		currentCol = 0;
	}

	public String getWidgetDefinition(OutputProcessor outputProcessor) throws CaiException {
		if (outputProcessor instanceof OutputProcessor_wbdImport) {
			OutputProcessor_wbdImport op2 = (OutputProcessor_wbdImport)outputProcessor;

			StringBuffer buf = new StringBuffer();

			// If this is a 1 x 1 grid and no attributes are set, we print
			// only the cell contents. This is handy because we nest grids
			// inside the grids, and we don't want multiple nested grids
			// if it can be avoided.
			if (numRows == 1 && numCols == 1
					&& this.width.equals("")
					&& this.height.equals("")
					&& this.align.equals("")
					&& this.valign.equals("")
					) {

				// Just print the contents of the top-left cell. 
				OutputNode_gridCell cell = this.getCell(0, 0, false);
				// The top-left cell may never have been created, so a missing cell and an empty
				// cell both add nothing to the output.
				OutputNodeProcessor content = (cell == null) ? null : cell.getContent();
				if (content != null) {
					buf.append(content.getWidgetDefinition(outputProcessor));
				}
			} else {
				boolean requireWrapperTable = false;
				// Chosen by description text; OutputProcessor gives its bullet tables the
				// description tableGrid. The wrapper puts this grid in cell 0,0 of a 100% wide
				// two-column grid.
				if (getDescription().equals("tableGrid")) {
					requireWrapperTable = true;
				}

				if (requireWrapperTable) {
					buf.append("<widget>\n");
					buf.append("  <widgetClass>norbelio.wbd.GridWidget</widgetClass>\n");
					buf.append("  <idWithinRootWidget>" + op2.nextId() + "</idWithinRootWidget>\n");
					buf.append("  <linkedWidget>toolbox.grid</linkedWidget>\n");
					buf.append("  <cols>2</cols>\n");
					buf.append("  <rows>1</rows>\n");
					buf.append("  <width>100%</width>\n");
					buf.append("  <align>left</align>\n");
					buf.append("    <cell>\n");
					buf.append("      <index>0,0</index>\n");
					buf.append("      <align>left</align>\n");
					buf.append("      <valign>top</valign>\n");
				}

				// For a tableGrid, the wrapper's nextId call comes first, so the wrapper gets the
				// earlier id and this grid the later one.
				buf.append("<widget>\n");
				buf.append("  <widgetClass>norbelio.wbd.GridWidget</widgetClass>\n");
				buf.append("  <idWithinRootWidget>" + op2.nextId() + "</idWithinRootWidget>\n");
				buf.append("  <linkedWidget>toolbox.grid</linkedWidget>\n");
				buf.append("  <cols>" + numCols + "</cols>\n");
				buf.append("  <rows>" + numRows + "</rows>\n");
				if (width != null && !width.equals("")) {
					buf.append("  <width>" + width + "</width>\n");
				}
				if (height != null && !height.equals("")) {
					buf.append("  <height>" + height + "</height>\n");
				}
				if (align != null && !align.equals("")) {
					buf.append("  <align>" + align + "</align>\n");
				} else {
					buf.append("  <align>left</align>\n");
				}

				if (valign != null && !valign.equals("")) {
					buf.append("  <valign>" + valign + "</valign>\n");
				}
				// Each cell renders its own cell element and the nested content widget.
				for (OutputNode_gridCell on : cells.values()) {
					buf.append(on.getWidgetDefinition(outputProcessor));
				}
				buf.append("</widget>\n");

				// Closes wrapper cell 0,0 and adds a right-aligned cell 1,0 with no content.
				if (requireWrapperTable) {
					buf.append("    </cell>\n");
					buf.append("    <cell>\n");
					buf.append("      <index>1,0</index>\n");
					buf.append("      <align>right</align>\n");
					buf.append("      <valign>top</valign>\n");
					buf.append("      <wrap>wrap</wrap>\n");
					buf.append("    </cell>\n");
					buf.append("</widget>\n");
				}
			}
			return buf.toString();
		} else {
			throw new CaiException("Invalid output processor");
		}
	}
	
	
	public int getCurrentRow() {
		return currentRow;
	}

	public int getCurrentCol() {
		return currentCol;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getValign() {
		return valign;
	}

	public void setValign(String valign) {
		this.valign = valign;
	}

	public void next() {
		if (_expandHorizontally) {
			nextColumn();
		} else {
			nextRow();
		}
	}
	
	public String index(int col, int row) {
		return col + "," + row;
	}
	
	@Override
	public boolean canAppend(OutputNodeProcessor node) {
		// Calling currentCell here creates the cursor cell if it is missing, even when only
		// checking.
		OutputNode_gridCell cell = currentCell();
		return cell.canAppend(node);
	}
	
	@Override
	public boolean append(OutputNodeProcessor node) {
		OutputNode_gridCell cell = currentCell();
		return cell.append(node);
	}

	public OutputNode_gridCell currentCell() {
		// Make sure we handle negative row numbers.
		if (currentRow < 0) {
			currentRow = 0;
		} 
		
		// Return the current cell
		return getCell(currentCol, currentRow, true);
	}

	/**
	 * For example, getCell(2, 1, false) looks up key "2,1" and returns null if it is absent; with
	 * true, a new cell at column 2, row 1 is stored and returned.
	 */
	public OutputNode_gridCell getCell(int col, int row, boolean createIfNotFound) {
		String index = index(col, row);
		OutputNode_gridCell cell = cells.get(index);
		if (cell == null && createIfNotFound) {
			cell = new OutputNode_gridCell(col, row);
			cells.put(index, cell);
		}
		return cell;
	}
	
	public String toString() {
		String s = "[" + getDescription() + ":" + currentCol + "," + currentRow + "]";
		// Passing false keeps toString from creating cells as a side effect.
		OutputNode_gridCell cell = getCell(currentCol, currentRow, false);
		if (cell != null) {
			s += "=" + cell.toString();
		}
		return s;
	}

	/**
	 * Example: with numCols 1 and column 0, this moves the column to 1 and makes numCols 2; the
	 * row is unchanged.
	 */
	public void nextColumn() {
		currentCol++;
		if (currentCol >= numCols) {
			numCols = currentCol + 1;
		}
	}

	/**
	 * Example: row 0 becomes 1, numRows becomes 2 and the column returns to 0; numCols keeps the
	 * widest row seen so far.
	 */
	public void nextRow() {
		currentRow++;
		if (currentRow >= numRows) {
			numRows = currentRow + 1;
		}
		currentCol = 0;
	}

	@Override
	public void setContent(OutputNodeProcessor on) {
		// Replaces whatever the cursor cell held, unlike append, which merges into existing
		// content.
		OutputNode_gridCell cell = currentCell();
		cell.setContent(on);
	}
}

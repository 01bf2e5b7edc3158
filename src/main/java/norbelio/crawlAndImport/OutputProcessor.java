package norbelio.crawlAndImport;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * Builds the layout tree as a stack of grid containers. The bottom entry is the root grid, which
 * can never be popped. Bullet sections push a multi-column table grid, and the next plain section
 * pops it.
 */
public abstract class OutputProcessor {

	
	private StdPageProcessor.GenerateMode _mode;
	private boolean _atStartOfSection = true;
	private boolean _inTitleTag = false;
	private String _title = "";
	private int _depth;

	private boolean _sectionUsesMulticolumnTable = false;

	Vector<OutputNodeContainer> outputStack = new Vector<OutputNodeContainer>();

	public OutputProcessor(StdPageProcessor.GenerateMode generateMode) {
		_mode = generateMode;

		OutputNode_grid topTable = new OutputNode_grid("root", false);
		stackPush(topTable);
	}

	public StdPageProcessor.GenerateMode getMode() {
		return _mode;
	}


	public void setInTitleTag(boolean value) {
		_inTitleTag = value;
	}
	public boolean getInTitleTag() {
		return _inTitleTag;
	}
	public void addToTitle(String s) {
		_title += s;
	}
	public String getTitle() {
		return _title;
	}

	public abstract void finishUp(PageProcessor pp) throws CaiException;

	public void generateChildren(Node node) throws CaiException {
		if (node instanceof ElementNode) {
			ElementNode element = (ElementNode)node;
			for (Node child : element.getChildren()) {
				if (child.getIgnoreNode()) {
					// Ignore this node.
					continue;
				}
				// Depth counts how deeply generation has nested, and indent() turns it into two
				// spaces per level.
				_depth++;
				NodeCodeGenerator ncg = child.getNodeCodeGenerator(getMode());
				if (ncg == null) {
					
					// There is no generate method specified for this node.
					// If it has children, we will process these.
					if (child instanceof ElementNode) {
						// Children are only looked at when the node has no generator of its own; a
						// generator is responsible for its node's children.
						generateChildren(child);	// Recursive
					}
				} else {
					// Use the specified code generator.
					ncg.generate(this, child);
				}
				_depth--;
				
			}
		}
	}

	public String indent() {
		String s = "";
		for (int i = 0; i < _depth; i++) {
			s += "  ";
		}
		return s;
	}
	
	public int get_depth() {
		return _depth;
	}

	/**
	 * Add the specified output node to the current section.
	 * If the specified node cannot appended within the current
	 * table cell, it will be added to the next cell.
	 * 
	 * @param on
	 * @throws CaiException
	 */
	public void addToOutput(OutputNodeProcessor on) throws CaiException {
		addToOutput(on, false);
	}
	public void addToOutput(OutputNodeProcessor on, boolean isBullet) throws CaiException {
		// The first node of a section decides its layout: either a bullet table row or the next
		// cell of the current grid.
		if (_atStartOfSection) {
			checkTypeOfNewSection(isBullet);
		}

		// Text inside a title tag goes into the page title and not into the layout. It still ends
		// the section's start state.
		if (on instanceof OutputNode_richText && getInTitleTag()) {
			OutputNode_richText string = (OutputNode_richText)on;
			addToTitle(string.getValue());
			_atStartOfSection = false;
			return;
		}
		if (_sectionUsesMulticolumnTable) {

			// Access the mult-column table in the output.
			// The appended data is placed in a child table within the column.
			OutputNode_grid rootGrid = (OutputNode_grid)stackRoot();
			OutputNode_gridCell rootCell = rootGrid.currentCell();
			OutputNode_grid tableGrid = (OutputNode_grid)rootCell.getContent();

			// If this is a bullet point, set up the next two table cells
			if (isBullet) {
				// A bullet row uses four columns: bullet, marker, content and gap. Widths 20, 30
				// and 10 are set only on the first row.
				if (_atStartOfSection) {
					// This is actually the first column (a "new row")
					if (tableGrid.getCurrentRow() == 0) {
						// This is the first row
						tableGrid.currentCell().setWidth("20");
					}
					tableGrid.nextColumn();
					tableGrid.currentCell().setValign("top");
				} else {
					tableGrid.nextColumn();
					if (tableGrid.getCurrentRow() == 0) {
						// Set the column width on the first row
						tableGrid.currentCell().setWidth("30");
					}
					tableGrid.nextColumn();
				}
			}

			// Now access the table grid for this column
			OutputNode_gridCell tableCell = tableGrid.currentCell();
			OutputNode_grid cellGrid = (OutputNode_grid)tableCell.getContent();
			if (cellGrid == null) {
				cellGrid = new OutputNode_grid("cellGrid", true);
				tableCell.setContent(cellGrid);
			}
			// Items that cannot merge go into the next column of the cell's horizontal grid.
			if (cellGrid.canAppend(on)) {
				cellGrid.append(on);
			} else {
				// Get the next cell
				cellGrid.nextColumn();
				cellGrid.setContent(on);
			}

			// Set up the next column
			if (isBullet) {
				tableGrid.nextColumn();
				if (tableGrid.getCurrentRow() == 0) {
					OutputNode_gridCell currentCell = tableGrid.currentCell();
					currentCell.setWidth("10");
				}
				tableGrid.nextColumn();
			}
		} else {
			OutputNodeContainer rootGrid = stackTop();
			if (rootGrid.canAppend(on)) {
				rootGrid.append(on);
			} else {
				rootGrid.next();
				rootGrid.setContent(on);
			}			
		}
		_atStartOfSection = false;
	}

	/**
	 * Adds the final node between two 20-high spacer cells.
	 */
	public void addNiceEnding(OutputNodeProcessor finalNode) {
		OutputNode_grid rootGrid = (OutputNode_grid)stackRoot();
		rootGrid.next();
		rootGrid.currentCell().setHeight("20");
		rootGrid.next();
		rootGrid.setContent(finalNode);
		rootGrid.next();
		rootGrid.currentCell().setHeight("20");
	}


	public void finishPreviousSection() {
		// Used when we're starting something that is almost, but not quite, a new section.
		_atStartOfSection = true;
	}

	public void justAddedToSection() {
		// Marks the current section as no longer being at its start.
		_atStartOfSection = false;
	}
	

	private void checkTypeOfNewSection(boolean isBullet) throws CaiException {

		// Bullets require the multi-column table. Moving between bullet and non-bullet sections
		// pushes or pops that table, with 20-high spacers around it.
		boolean newSectionRequiresMultipleColumns = isBullet;
		boolean previousSectionUsedMultipleColumns = _sectionUsesMulticolumnTable;

		if (newSectionRequiresMultipleColumns) {
			if (previousSectionUsedMultipleColumns) {
				// Add a new row to the existing table
				OutputNode_grid tableGrid = (OutputNode_grid)stackTop();
				tableGrid.nextRow();
				_sectionUsesMulticolumnTable = true;
			} else {
				// Add a new table layer
				OutputNode_grid parentGrid = (OutputNode_grid)stackTop();
				parentGrid.next();
				parentGrid.currentCell().setHeight("20");
				parentGrid.next();

				OutputNode_grid tableGrid = new OutputNode_grid("tableGrid", false);
				tableGrid.setWidth("600");
				parentGrid.setContent(tableGrid);
				stackPush(tableGrid);
				_sectionUsesMulticolumnTable = true;
			}
		} else {
			if (previousSectionUsedMultipleColumns) {
				// Remove the table layer
				stackPop();
				OutputNode_grid parentGrid = (OutputNode_grid)stackTop();
				parentGrid.next();
				parentGrid.currentCell().setHeight("20");
				parentGrid.next();
				_sectionUsesMulticolumnTable = false;
			} else {
				// Next row/cell
				OutputNodeContainer currentGrid = stackTop();
				currentGrid.next();
				_sectionUsesMulticolumnTable = false;
			}
		}
	}
	
	private void stackPush(OutputNodeContainer on) {
		outputStack.add(on);
	}

	/**
	 * The root grid has to stay on the stack, since stackTop and stackRoot depend on it.
	 */
	private void stackPop() throws CaiException {
		int size = outputStack.size();
		if (size <= 1) {
			throw new CaiException("Must not pop last node off stack");
		}
		outputStack.remove(size - 1);
	}

	private OutputNodeContainer stackTop() {
		return outputStack.lastElement();
	}

	private OutputNodeContainer stackRoot() {
		return outputStack.elementAt(0);
	}

	
	
	public abstract void saveSection(OutputTable outTable);

	public abstract PrintWriter getHtmlWriter();


}

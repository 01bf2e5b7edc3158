package norbelio.workbench;

import com.evnoria.EvnoriaException;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import norbelio.repository.DDAllowableValue;
import norbelio.repository.DDAttribute;

// This is a list of allowable values that arise from a target attribute, and
// its super-classes.

public class MapAllowableValues {

	public static final int MAX_COLUMNS = 10;
	/**
	 * The column arrays are fixed at MAX_COLUMNS; addAttribute does no bounds check of its own, so
	 * an eleventh column would overflow here.
	 */
	DDAttribute []columnAttributes = new DDAttribute[MAX_COLUMNS];
	String []columnHeading = new String[MAX_COLUMNS];
	int numColumns = 0;
	
	/**
	 * Rows are keyed by allowable value, so a value that appears in several attributes becomes one
	 * row with an entry in each column.
	 */
	Hashtable<String,MapAllowableValuesRow> table = new Hashtable<String,MapAllowableValuesRow>();

	/**
	 * sortedList is built on the first call to getRows and is never rebuilt afterwards.
	 */
	Vector<MapAllowableValuesRow> sortedList = null;
	
	public MapAllowableValues(DDAttribute targetAttribute)
		throws EvnoriaException
	{
		// Add the allowable values from the supplied attribute
		addAttribute(targetAttribute, true, "Description");
		
		// Add values from the supperclass
		DDAttribute inheritedAttribute = targetAttribute.getInheritFrom();
		if(inheritedAttribute != null){
			addAttribute(inheritedAttribute, false, "Inherited");
		}		
	}
	
	
	private void addAttribute(DDAttribute attrib, boolean ignoreInheritance, String heading)
		throws EvnoriaException
	{
		// Column order follows call order: column 0 is the target attribute and column 1 is its
		// inherit-from attribute.
		int index = numColumns++;

		columnAttributes[index] = attrib;
		columnHeading[index] = heading;
		
		Enumeration<DDAllowableValue> allowableValues = attrib.getAllowableValues(ignoreInheritance);
		while(allowableValues.hasMoreElements()){
			
			DDAllowableValue av = allowableValues.nextElement();
			String value = av.getValue();
			MapAllowableValuesRow row = table.get(value);
			if(row == null){
				row = new MapAllowableValuesRow(value);
				table.put(value, row);
			}
			row.addAllowableValue(index, av);
		}
	}
	
	public Enumeration<MapAllowableValuesRow> getRows()
	{
		if(sortedList == null){
			sortedList = new Vector<MapAllowableValuesRow>();
			Enumeration<MapAllowableValuesRow> rows = table.elements();
			while(rows.hasMoreElements()){
				MapAllowableValuesRow row = rows.nextElement();
				sortedList.add(row);
			}
			// The ordering comes from MapAllowableValuesRow.compareTo: numeric values first in
			// numeric order, then the rest in string order.
			Collections.sort(sortedList);	
		}
		return sortedList.elements();

	}
	
	/**
	 * @return The number of columns required to display this map.
	 */
	public int getNumColumns()
	{
		return numColumns;
	}
	
	/**
	 * @param columnIndex The index of the column to be displayed.
	 * @return The attribute that this column displays.
	 */
	public DDAttribute getColumnAttribute(int columnIndex)
		throws EvnoriaException
	{
		// This check allows columnIndex == numColumns, which returns an unfilled slot (null) while
		// numColumns < MAX_COLUMNS.
		if(columnIndex < 0 || columnIndex > numColumns){
			throw new EvnoriaException("Internal error: invalid index");
		}
		return columnAttributes[columnIndex];
	}
	
	/**
	 * @param columnIndex The index of the column to be displayed.
	 * @return The heading for this column.
	 */
	public String getColumnHeading(int columnIndex)
		throws EvnoriaException
	{
		if(columnIndex < 0 || columnIndex > numColumns){
			throw new EvnoriaException("Internal error: invalid index");
		}
		return columnHeading[columnIndex];
	}

	public String toString()
	{
		// Column 0 is always set by the constructor, so columnAttributes[0] is non-null here.
		String s = "MapAllowableValue[" + this.columnAttributes[0].getId() + "]\n";
		s += numColumns + " columns\n";
		Enumeration<MapAllowableValuesRow> enumx;
		if(sortedList == null){
			enumx = table.elements();
		} else {
			enumx = sortedList.elements();
		}
		while(enumx.hasMoreElements()){
			MapAllowableValuesRow row = enumx.nextElement();
			s += row.toString();
			s += "\n";
		}
		return s;
	}



}

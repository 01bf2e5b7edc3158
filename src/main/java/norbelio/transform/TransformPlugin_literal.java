package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Hard-code a CSV file
 * 
 *	<strong>Import Definition</strong>
 *	<pre>
 *		&lt;transform plugin="literal"><strong>
 *		<br> &nbsp; &nbsp; &lt;row>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;bathrooms>4&lt;bathrooms>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;bedrooms>5&lt;/bedrooms>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;street>1 Sample Street&lt;/street>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;suburb>Sampleton&lt;/suburb>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;value>8000000&lt;/value>
 *		<br> &nbsp; &nbsp; &lt;/row>
 *		<br> &nbsp; &nbsp; &lt;row>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;bathrooms>4&lt;bathrooms>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;bedrooms>5&lt;/bedrooms>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;street>2 Example Road&lt;/street>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;suburb>Exampleville&lt;/suburb>
 *		<br> &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;&lt;value>2200000&lt;/value>
 *		<br> &nbsp; &nbsp; &lt;/row>
 *		</strong><br> &lt;/transform>
 *	</pre>
 */
public class TransformPlugin_literal implements TransformPlugin
{
	/**
	 * Import hard-coded data.
	 * 
	 * @param def
	 * @param files
	 * @return "done"
	 * @throws TransformException
	 */
	public String transform(XNodes def, TransformParams files) throws TransformException 
	{
		// Two passes: the first collects the union of tag names across all rows, and the second
		// fills values.
		try {
			/*
			 * First, scan through all the rows and add each column
			 * to a list of possible column names.
			 */
			XNodes rows = def.getNodes("./row");
			Hashtable<String, String> columnNames = new Hashtable<String,String>();
			
			while (rows.next()) {
				XNodes fields = rows.getNodes("./*");
				while (fields.next()) {
					String columnName = fields.getCurrentTagName();
					columnNames.put(columnName, "-");
				}
			}
			
			/*
			 * Now build the column list.
			 */
			Enumeration<String> enumx = columnNames.keys();
			Vector<String> columnNameList = new Vector<String>();
			while (enumx.hasMoreElements()) {
				// Hashtable order is unspecified, so the column order of the output is not the
				// order in the definition.
				columnNameList.add(enumx.nextElement());
			}
			TransformData newData = new TransformData(columnNameList);
			
			/*
			 * Finally, fill in all the columns.
			 */
			int row = 0;
			// Rewinds the row list for the second pass; a field missing from a row is simply never
			// set.
			rows.first();
			while (rows.next()) {
				XNodes fields = rows.getNodes("./*");
				while (fields.next()) {
					String columnName = fields.getCurrentTagName();
					String value = fields.getText(".");
					int col = newData.getColumnNo(columnName);
					newData.setValue(row, col, (Object) value);
				}
				row++;
			}
			
			files.outputs[0] = newData;
			return "done";
			
		} catch(XDataException e) {
			throw new TransformException("<copy> error: " + e.toString());
		}
	}
}

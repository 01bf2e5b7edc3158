package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

/**
 * Checks the input's column names against the <column> list in the definition and produces no
 * output. It throws a message listing every missing column and, unless extras are allowed, every
 * extra one.
 */
public class TransformPlugin_checkColumns implements TransformPlugin {


	
	@Override
	public String transform(XNodes def, TransformParams files) throws TransformException {
		
		try {
			/*
			 * <transform type="checkColumns" input="Sheet1" output="PCL-skSerializedItem">
			 *   <allowExtraColumns>Y</allowExtraColumns>
			 *   <column>Asset Number</column>
			 *   <column>Serial Number</column>
			 *   <column>Serial Asset Group</column>
			 *   <column>Model Number</column>
			 *   <column>Location</column>
			 *   <column>Instantiation Date</column>
			 * </transform>
			 */
			TransformData data = files.inputs[0];

			// Get the set of allowable columns
			XNodes columns = def.getNodes("./column");
			// Sized from the node count, so the array holds exactly one entry per <column>.
			String[] requiredColumns = new String[columns.getNumNodes()];
			int i = 0;
			while (columns.next()) {
				String column = columns.getText(".");
				requiredColumns[i] = column;
				i++;
			}
			
			// Get the actual columns defined for our data
			String[] dataColumns = data.getColumnNames();
			
			
			// Check that all the required columns exist
			String sep = ": missing column (";
			String missingColumnsStr = "";
			for (int i1 = 0; i1 < requiredColumns.length; i1++) {
				
				// Check each required column
				boolean found = false;
				for (int j = 0; j < dataColumns.length; j++) {
					if (dataColumns[j].equals(requiredColumns[i1])) {
						found = true;
						break;
					}
				}
				
				// If we didn't find the required column in the data....
				if (!found) {
					// sep starts as the label and then becomes ", ", so the label appears once, as
					// in ": missing column (A, B) ".
					missingColumnsStr += sep + requiredColumns[i1];
					sep = ", ";
				}
			}
			if (!missingColumnsStr.equals("")) {
				missingColumnsStr += ") ";
			}
			
			// Check that all the data columns are allowed
			String extraColumnsStr = "";
			sep = ": extra column(";
			// Any value starting with y or Y allows extra columns. Column names are compared
			// exactly, including case.
			if (!def.getText("./allowExtraColumns").toUpperCase().startsWith("Y")) {
				// No extra columns are allowed
				for (int i1 = 0; i1 < dataColumns.length; i1++) {
					
					// Check each data column
					boolean found = false;
					for (int j = 0; j < requiredColumns.length; j++) {
						if (requiredColumns[j].equals(dataColumns[i1])) {
							found = true;
							break;
						}
					}
					
					// If we didn't find the data column on the required list...
					if (!found) {
						extraColumnsStr += sep + dataColumns[i1];
						sep = ", ";
					}
				}
				if (!extraColumnsStr.equals("")) {
					extraColumnsStr += ") ";
				}
			}
			
			// If there was a problem, report it.
			if (!missingColumnsStr.equals("") || !extraColumnsStr.equals("")) {
				throw new TransformException("Invalid input data: " + missingColumnsStr + extraColumnsStr);
			}
			
			return "done";
		} catch (XDataException e) {
			throw new TransformException("<literal> error: " + e.toString());
		}
	}
	


}

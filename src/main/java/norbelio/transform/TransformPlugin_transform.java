/*
 * Applies a sequence of <transform> steps, each chosen by its <op> text, to the first input and
 * writes the result to the first output. Steps run in document order against the current table, so
 * each step sees the columns and rows left by earlier ones: deleteColumn and renameColumn act on
 * the current table, while filter and slice replace it with the table they return. An op matching
 * none of the four names does nothing. If any step throws, the method exits with a
 * TransformException before the output is set.
 */
package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

public class TransformPlugin_transform implements TransformPlugin
{
    /**
     * Transform data in a variety of ways..
     * 
     * @param def
     * @param files
     * @return "done"
     * @throws TransformException
     */
    public String transform(XNodes def, TransformParams files) throws TransformException
    {
        // data starts as the input table and is reassigned by filter and slice, so it refers to
        // the table the next step works on.
        TransformData data = files.inputs[0];

        try {
            XNodes list = def.getNodes("./transform");
            

            while (list.next()) {
                // Op names are compared exactly, so case matters: "DeleteColumn" matches no branch
                // and that step is skipped.
                String op = list.getText("op");
                
                if (op.equals("deleteColumn")) {
                    
                    /* 
                     * Delete a column.
                     */
                    String column = list.getText("column");
                    if (column.equals(""))
                        throw new TransformException("<deleteColumn> missing <column>");
                    // A negative column number means the name is not in the current table, which
                    // may already reflect earlier renames or deletions.
                    int columnNo = data.getColumnNo(column);
                    if (columnNo < 0)
                        throw new TransformException("Unknown column '" + column + "'");
                    data.deleteColumn(columnNo);
                    
                } else if (op.equals("renameColumn")) {
                    
                    /*
                     * Rename a column.
                     */
                    String column = list.getText("column");
                    if (column.equals(""))
                        throw new TransformException("<renameColumn> missing <column>");
                    String newName = list.getText("newName");
                    if (newName.equals(""))
                        throw new TransformException("<renameColumn> missing <newName>");
                    int columnNo = data.getColumnNo(column);
                    if (columnNo < 0)
                        throw new TransformException("Unknown column '" + column + "'");
                    data.renameColumn(columnNo, newName);
                    
                } else if (op.equals("filter")) {
                    
                    /*
                     * Filter the rows.
                     */
                    String column = list.getText("column");
                    if (column.equals(""))
                        throw new TransformException("<renameColumn> missing <column>");

                    XNodes valueList = list.getNodes("./value");
                    int numValues = valueList.getNumNodes();
                    if (numValues == 0)
                        throw new TransformException("<filter> must specify <value>");
                    String[] values = new String[numValues];
                    int i = 0;
                    while (valueList.next()) {
                        values[i] = valueList.getText("."); 
                        i++;
                    }
                    // A flag is true when its text starts with Y in any case, so "yes", "Y" and
                    // "yEs" enable it, while "no" or empty text leaves it false.
                    boolean isRegexp = list.getText("./regexp").toUpperCase().startsWith("Y");
                    boolean negate = list.getText("./negate").toUpperCase().startsWith("Y");
                    
                    // The filtered table replaces data, so only rows kept here reach later steps
                    // and the output.
                    data = data.filter(column, values, isRegexp, negate);
                    
                } else if (op.equals("slice")) {
                    
                    /*
                     * Slice ands dice...
                     */
                    
                    /*
                     * Process the list of column definitions.
                     */
                    XNodes selectList = list.getNodes("./select");
                    int numColumns = selectList.getNumNodes();
                    int[] columns = new int[numColumns];
                    String[] newNames = new String[numColumns];
                    int i = 0;
                    // Collects column numbers in <select> order, with null marking a column that
                    // keeps its name; every lookup uses the table as it was before the slice.
                    while (selectList.next()) {
                        String column = selectList.getText("column");
                        if (column.equals(""))
                            throw new TransformException("<slice>.<select> missing <column>");
                        int columnNo = data.getColumnNo(column);
                        if (columnNo < 0)
                            throw new TransformException("<slice>.<select>: Unknown column '" + column + "'");
                        columns[i] = columnNo;
                        
                        /*
                         * Get the new column name, if it is specified.
                         */
                        String newName = selectList.getText("newName");
                        if (newName.equals(""))
                            newNames[i] = null;
                        else
                            newNames[i] = newName;
                        i++;
                    }
                    
                    /*
                     * Find the requested columns, and rename them if required.
                     */
                    data = data.slice(columns);
                    // Renames by position, pairing the j-th <select> with column j of the sliced
                    // table; e.g. selecting b then a, with newName x on the second, renames column
                    // 1.
                    for (int j = 0; j < numColumns; j++) {
                        if (newNames[j] != null)
                            data.renameColumn(j, newNames[j]);
                    }
                    
                }
                
            }
        } catch (XDataException e) {
            throw new TransformException("transform error: " + e);
        }
        files.outputs[0] = data;
        return "done";
    }
}

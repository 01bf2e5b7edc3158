/*
 * Reads the first sheet of a spreadsheet into a TransformData and writes a TransformData back out
 * as a one-sheet workbook, using the jxl library. Both methods share a fixed layout set by the
 * constants: a description cell, a heading row of column names, then data rows. The reader builds
 * the column list from the heading row and copies non-empty cells, dropping blank rows. The writer
 * lays out the description, headings and values in the same grid. Any failure in either method
 * comes back as a TransformException.
 */
package norbelio.transform;

import com.evnoria.data.XNodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class Spreadsheet {
    /**
     * Both methods touch the description cell only when its row and column are both non-negative,
     * so setting either to a negative value turns the description off.
     */
    public static final int DESCRIPTION_ROW = 0;
    public static final int DESCRIPTION_COLUMN = 0;
    public static final int HEADING_ROW = 1;
    public static final int FIRST_DATA_ROW = 2;
	
    public static final int FIRST_DATA_COLUMN = 0;
	
	/**
	 * Read a data file from a spreadsheet.
	 * 
	 * @param def
	 * @param filename
	 * @return the data, or null if the file does not exist
	 * @throws TransformException 
	 */
	public static TransformData readSpreadsheet(XNodes def, String filename)
	throws TransformException {
        try {
            
            // Work out which columns contain the data elements.
            int descriptionColumn = Spreadsheet.DESCRIPTION_COLUMN;
            int descriptionRow = Spreadsheet.DESCRIPTION_ROW;
            int headingRow = Spreadsheet.HEADING_ROW;
            int firstDataColumn = Spreadsheet.FIRST_DATA_COLUMN;
            int firstDataRow = Spreadsheet.FIRST_DATA_ROW;

            // Open the file
            File file = new File(filename);
            // A missing file is reported on standard output and gives null rather than an
            // exception, so callers must check for null.
            if (!file.exists()) {
                System.out.println("Does not exist: " + filename);
                return null;
            }
            Workbook workbook = Workbook.getWorkbook(file);
            // Only the first sheet is read; any other sheets are ignored.
            Sheet sheet = workbook.getSheet(0);

            // Get the description
            String description = null;
            if (descriptionColumn >= 0  &&  descriptionRow >= 0) {
                Cell cell = sheet.getCell(descriptionColumn, descriptionRow);
                description = cell.getContents();
            }
            
            // Build the column names vector
            Vector<String> columnNames = new Vector<String>();
            // With a first data column of 0, every column up to the sheet's width becomes a column
            // name, and blank heading cells give empty names.
            int numColumns = sheet.getColumns() - firstDataColumn;
            for (int c = 0; c < numColumns; c++) {
                Cell cell = sheet.getCell(c + firstDataColumn, headingRow);
                String value = cell.getContents();
                columnNames.add(value);
            }
            TransformData bd = new TransformData(columnNames);
            if (description != null) {
                bd.setDescription(description);
            }
            
            // Now get the data
            int numRows = sheet.getRows() - firstDataRow;
            // i counts stored rows and only advances when a row held a value, so blank rows are
            // dropped and later rows move up: if sheet rows 2, 3 and 4 have row 3 blank, they are
            // stored as data rows 0 and 1.
            int i = 0;
            for (int r = 0; r < numRows; r++) {
                // Get the contents of the row
                boolean haveValue = false;
                for (int c = 0; c < numColumns; c++) {
                    Cell cell = sheet.getCell(c + firstDataColumn, r + firstDataRow);
                    String value = cell.getContents();
                    // Empty cells are never passed to setValue.
                    if (value != null  &&  !value.equals("")) {
                        haveValue = true;
                        bd.setValue(i, c, value);
                    }
                }
                // Empty rows are skipped
                if (haveValue) {
                    i++;
                }
            }
            return bd;
        } catch (Exception e) {
            // Only the exception's text is kept, so its stack trace and cause are not passed on.
            throw new TransformException(e.toString());
        }
	}

	
	/**
	 * Write the data to an excel spreadsheet.
	 * 
	 * @param def
	 * @param data
	 * @param filename
	 * @throws TransformException 
	 */
	public static void writeSpreadsheet(XNodes def, TransformData data, String filename)
	throws TransformException {
        // Declared outside the try so the finally block can close it.
        FileOutputStream os = null;
        try {
			
            os = new FileOutputStream(filename);
            WritableWorkbook workbook = Workbook.createWorkbook(os);
            // The output holds one sheet, named "Data".
            WritableSheet sheet = workbook.createSheet("Data", 0);
            
            // Work out which columns contain the data elements.
            int descriptionColumn = Spreadsheet.DESCRIPTION_COLUMN;
            int descriptionRow = Spreadsheet.DESCRIPTION_ROW;
            int headingRow = Spreadsheet.HEADING_ROW;
            int firstDataColumn = Spreadsheet.FIRST_DATA_COLUMN;
            int firstDataRow = Spreadsheet.FIRST_DATA_ROW;
            
            // Do the description
            if (descriptionColumn >= 0  &&  descriptionRow >= 0) {
                String description = data.getDescription();
                Label label = new Label(descriptionColumn, descriptionRow, description);
                sheet.addCell(label);
            }

            // Do the heading row
            String columnNames[] = data.getColumnNames();
            for (int i = 0; i < columnNames.length; i++) {
                Label label = new Label(firstDataColumn + i, headingRow, columnNames[i]);
                sheet.addCell(label);
            }
            
            // Output the data
            for (int row = 0; row < data.getNumRows(); row++) {
                for (int col = 0; col < data.getNumColumns(); col++) {
                    // A null value leaves its cell unwritten.
                    String value = (String) data.getValue(row,  col);
                    if (value != null) {
                        // Data row 0 lands on sheet row 3, leaving row 2 blank; readSpreadsheet
                        // skips that blank row, so values read back still start at index 0.
                        Label label = new Label(firstDataColumn + col,
                                firstDataRow + row + 1, value);
                        sheet.addCell(label);
                    }
                }
            }
            
            // Finish it off
            workbook.write();
            workbook.close();
        } catch (Exception e) {
            throw new TransformException(e.toString());
        } finally {
            // An error on close is ignored, so it cannot replace an exception already thrown in
            // the try.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
	}
	
	
}

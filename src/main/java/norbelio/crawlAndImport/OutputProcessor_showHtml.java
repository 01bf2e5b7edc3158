package norbelio.crawlAndImport;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * This output processor writes any HTML output straight
 * to a file, with a link at the top to the original page.
 * 
 */
public class OutputProcessor_showHtml extends OutputProcessor {
	private PrintWriter htmlWriter = null;
	
	
	public OutputProcessor_showHtml(PageProcessor pageProcessor, Page page) {
		super(StdPageProcessor.GenerateMode.SHOW_HTML);
		
		String debugFile = "/tmp/,a.html";
		try {
			// Each instance truncates and rewrites the same fixed file, so only the most recent
			// page's output survives.
			htmlWriter = new PrintWriter(debugFile);
		} catch (FileNotFoundException e) {
			System.out.println("ERROR: Could not open "+debugFile);
			// On failure htmlWriter stays null, and saveSection would then throw on the first
			// non-empty table.
			return;	
		}
		
		// Add a header to the HTML file.
		htmlWriter.println("\n\n<html><body>");
		String originalPage = pageProcessor.getCrawler().fullUrl(page.getUrl());
		htmlWriter.println("Link to <a href=\""+originalPage+"\" target=\"_blank\">original page</a><br>");
	}
	
	/**
	 * Finish the conversion, by closing the HTML file.
	 */
	public void finishUp(PageProcessor pageProcessor) {
		// The null check makes repeated calls harmless; later writes through getHtmlWriter see
		// null.
		if (htmlWriter != null) {
			htmlWriter.println("</body></html>");
			htmlWriter.close();
			htmlWriter = null;
		}
	}
	
	
	public PrintWriter getHtmlWriter() {
		return htmlWriter;
	}

	
	@Override
	public void saveSection(OutputTable table) {

		int rows = table.getRows();
		int cols = table.getColumns();
		// Only a table with no cells is skipped; a table with rows but no columns still emits
		// empty rows.
		if (cols == 0 && rows == 0) {
			// Skip empty sections
			return;
		}
		
		PrintWriter writer = getHtmlWriter();
		if (cols == 1 && rows == 1) {
			// Put anything with just one cell straight into the HTML, without a TABLE tag
			OutputTableCell cell = table.findTableCell(0, 0, false);
			if (cell != null)
				cell.write(writer);
		} else {
			writer.println("<table border='1'>");
			for (int r = 0; r < rows; r++) {
				writer.println(" <tr>");
				for (int c = 0; c < cols; c++) {
					writer.println("  <td>");
					// findTableCell takes column first, then row; cells never created come back
					// null and leave an empty td.
					OutputTableCell cell = table.findTableCell(c, r, false);
					if (cell != null)
						cell.write(getHtmlWriter());
					writer.println("  </td>");
				}
				writer.println(" </tr>");
			}
			writer.println("</table>");
		}
	}
			
}

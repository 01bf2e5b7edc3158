package norbelio.crawlAndImport;

import com.evnoria.data.XData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * This output processor converts the output of the PageProcessor
 * into complete WBD widget definitions, complete with links to
 * the original HTML page.
 * 
 * Each page is converted to a widget.
 * 
 */
public class OutputProcessor_wbdImport extends OutputProcessor {

	private PrintWriter writer = null;
	private StringWriter stringWriter; 
	private Page _page;
	
	public OutputProcessor_wbdImport(PageProcessor processor, Page page) {
		super(StdPageProcessor.GenerateMode.WBDIMPORT);
		_page = page;
		
		// Place a link to the original page at the start.
		stringWriter = new StringWriter();
		// Output is buffered in memory; finishUp closes this writer and builds the widget from the
		// output stack, not from this buffer.
		writer = new PrintWriter(stringWriter);
		String originalPage = processor.getCrawler().fullUrl(page.getUrl());
		writer.println("Link to <a href=\""+originalPage+"\" target=\"_blank\">original page</a><br>");
		
	}
	
	
	/**
	 * Finish reading the page, and generate the widget folder
	 * for this page.
	 * 
	 * @throws CaiException 
	 */
	public void finishUp(PageProcessor processor) throws CaiException {
		StdPageProcessor pageProcessor = (StdPageProcessor)processor;
		// Writer is cleared on entry, so a second finishUp call does nothing, even after a skip or
		// lock.
		if (writer != null) {
			writer.close();
			writer = null;
		
			// Ensure we don't try to import things like ".jsp" and "2.html".
			String tmpUrl = _page.getUrl();
			int pos = tmpUrl.indexOf("?");
			// The query string is dropped first so that "page.jsp?x=1" is still recognised as JSP.
			if (pos > 0) {
				tmpUrl = tmpUrl.substring(0, pos);
			}
			if (tmpUrl.endsWith("2.html")) {
				System.out.println(" - skipping widget creation (printable version of widget)");
				return;
			}
			if (tmpUrl.endsWith(".jsp")) {
				System.out.println(" - skipping widget creation (JSP)");
				return;
			}

			String widgetName = pageProcessor.getWidgetLibrary(_page) + "." + pageProcessor.getWidgetName(_page);
			File dir = pageProcessor.getWbdWidgetDir(_page);
			File lockFile = new File(dir.getAbsolutePath() + "/lock");
			// A "lock" file in the widget directory protects hand-edited widgets from being
			// overwritten.
			if (lockFile.exists()) {
				System.out.println("Skipping locked widget: " + lockFile.getAbsolutePath());
				_page.setStatus(Page.Status.LOCKED);
				return;
			}

			dir.mkdirs();
			try {

				// Append a link to the original page.
				String originalPage = pageProcessor.getCrawler().fullUrl(_page.getUrl());
				String linkHtml = "<a href=\""+originalPage+"\" target=\"_blank\" style='font-size:9px;font-family:arial'>"
							+"<u>Link to original page</u></a>";
				OutputNode_richText text = new OutputNode_richText(linkHtml);
				// The link must be added before root.getWidgetDefinition, or it will not appear in
				// the widget.
				addNiceEnding(text);

				// Insert the generated code into the template
				OutputNodeContainer root = outputStack.firstElement();
				String contentDefinition = root.getWidgetDefinition(this);
				String templatePath = pageProcessor.getTemplate(_page);
				FileInputStream in = new FileInputStream(templatePath);
				String template = XData.loadStringFromReader(in);
				in.close();

				// Replace the definition placeholder with the actual definition.
				final String REPLACE_DEFINITION = "<widget>\n" +
						"                      <widgetClass>norbelio.wbd.RichTextWidget</widgetClass>\n" +
						"                      <idWithinRootWidget>10</idWithinRootWidget>\n" +
						"                      <linkedWidget>toolbox.richText</linkedWidget>\n" +
						"                      <text>%%CODEGEN%%</text>\n" +
						"                    </widget>";
				pos = template.indexOf(REPLACE_DEFINITION);
				// The template must contain the placeholder exactly, including whitespace and
				// newlines; otherwise the whole run stops.
				if (pos < 0) {
					System.err.println("REPLACE_DEFINITION not found in template: " + templatePath);
					System.exit(1);
				}
				// Only the first occurrence of the placeholder is replaced.
				String widgetDefinition = template.substring(0, pos) +
						contentDefinition +
						template.substring(pos + REPLACE_DEFINITION.length());

				// Save it to the location where WBD expects to find it.
				// Use a temporary file - the config file is only replaced if the
				// content has changed.
				String tmpConf = dir.getAbsolutePath() + "/conf.xml.tmp";
				String conf = dir.getAbsolutePath() + "/conf.xml";
				FileOutputStream os = new FileOutputStream(tmpConf);

				// Ensure the content is UTF-8
				Writer confWriter = XData.getOutputWriter(os, true);
				confWriter.write(widgetDefinition);
				confWriter.close();

				// Writing to a temporary file first means an unchanged widget keeps its existing
				// conf.xml and timestamp.
				if (installIfChanged(tmpConf, conf))
					System.out.println("  - installed widget: " + widgetName);
				else
					System.out.println("  - widget not changed: " + widgetName);


			} catch (IOException e) {
				System.out.println("Error writing config file: " + e);
				System.exit(1);
			}
		}
	}
	

	private boolean installIfChanged(String from, String to) {
		File fromFile = new File(from);
		File toFile = new File(to);
		boolean doInstall = false;
		if (!toFile.exists()) {
			doInstall = true;
		} else if (fromFile.length() != toFile.length()) {
			doInstall = true;
		} else {

			// Compare the existing file with the new file
			FileInputStream fromIs = null;
			FileInputStream toIs = null;
			try {
				byte[] arr = new byte[16 * 1024];
				fromIs = new FileInputStream(fromFile);
				ByteArrayOutputStream fromBuf = new ByteArrayOutputStream();
				for ( ; ; ) {
					int len = fromIs.read(arr);
					if (len < 0)
						break;
					fromBuf.write(arr, 0, len);
				}

				toIs = new FileInputStream(toFile);
				ByteArrayOutputStream toBuf = new ByteArrayOutputStream();
				for ( ; ; ) {
					int len = toIs.read(arr);
					if (len < 0)
						break;
					toBuf.write(arr, 0, len);
				}

				byte[] fromContent = fromBuf.toByteArray();
				byte[] toContent = toBuf.toByteArray();
				if (fromContent.length != toContent.length) {
					doInstall = true;
				} else {
					for (int i = 0; i < fromContent.length; i++) {
						if (fromContent[i] != toContent[i]) {
							doInstall = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				// Ignore read failures
			} finally {
				// Streams are closed whether or not an exception occurs.
				if (fromIs != null) {
					try {
						fromIs.close();
					} catch (Exception e2) {
						// Ignore cleanup failure
					}
				}
				if (toIs != null) {
					try {
						toIs.close();
					} catch (Exception e2) {
						// Ignore cleanup failure
					}
				}
			}
		}

		// If the file has changed, overwrite the 'to' file, otherwise
		// ignore the temporary, and leave the previous installed file.
		if (doInstall) {
			// Delete first, because renameTo may fail when the target exists on some platforms.
			toFile.delete();
			fromFile.renameTo(toFile);
			return true;
		} else {
			// The file has not changed. Leave the existing installed file.
			fromFile.delete();
			return false;
		}
	}


	/**
	 * Ids start at 1000 and are unique only within this processor instance.
	 */
	String nextId() {
		String id = "" + _nextId;
		_nextId += 1;
		return id;
	}
	private int _nextId = 1000;
	
	
	public PrintWriter getHtmlWriter() {
		return writer;
	}

	
	@Override
	public void saveSection(OutputTable table) {
		int rows = table.getRows();
		int cols = table.getColumns();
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
			writer.println("<table border='0' cellspacing='0' cellpadding='2'>");
			for (int r = 0; r < rows; r++) {
				writer.println(" <tr>");
				for (int c = 0; c < cols; c++) {
					writer.println("  <td>");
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

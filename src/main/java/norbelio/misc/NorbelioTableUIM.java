package norbelio.misc;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimData;
import com.evnoria.ui.UimDataStoredInSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET is handled exactly like POST. The table definition and its data live in session data keyed
 * by the 'module' parameter.
 */
public class NorbelioTableUIM extends HttpServlet
{
    private static final long serialVersionUID = -6121878178692857984L;
	public static final String PAGE_MODE_TRUNCATE = "truncate";
	public static final String PAGE_MODE_PAGINATE = "paginate";
	public static final String PAGE_MODE_ALL_RECORDS = "all";
	public static final String REQUEST_PAGE_MODE = "pageMode";
	public static final String REQUEST_RECORDS_PER_PAGE = "numRecPerPage";
	public static final String VARIABLE_DEFAULT_PAGENO = "PhinzaTable_defaultPageNo";
	public static final String DEFINITION_RECORDS_PER_PAGE = "numRecPerPage";

	public NorbelioTableUIM() throws UiModuleException
	{
		super();
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		doPost(req, res);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {

			// Get the table definition for this module.
			String module = req.getParameter("module");

			String definitionName = req.getParameter("definitionName");
			String sortColumn = req.getParameter("sortColumn");
			String sortDirection = req.getParameter("sortDirection");

			XData xmlData = getXData(req, module, definitionName);
			XNodes fields = xmlData.getNodes("/*/field");
			int numRecPerPage = NorbelioUtils.parseInt(req.getParameter(REQUEST_RECORDS_PER_PAGE));

			int currentPage = NorbelioUtils.parseInt(req.getParameter("currentPage"));
			boolean imageListDisplay = false;
			fields.first();
			// Only the first field of type 'table' is processed, because of the break at the end
			// of the loop.
			while(fields.next()){
				String type = fields.getText("type");
				if(!type.equals("table"))
					continue;


				String imageListDisplayStr = fields.getText("imageListDisplay");
				// Any value starting with Y or y, such as "yes", selects the image list JSP.
				imageListDisplay = imageListDisplayStr.toUpperCase().startsWith("Y");


				// Save the sortColumn and sortDirection
				if (sortColumn != null && !sortColumn.equals("")) {
					// clicked on sort column
					xmlData.replace("/*/field[type='table']/sortKey/column", sortColumn);

					// The direction changes only when one is given. "A" in any case means
					// ascending, and any other value means descending.
					if (sortDirection != null && !sortDirection.equals("")) {
						if (sortDirection.equalsIgnoreCase("A"))
							xmlData.replace("/*/field[type='table']/sortKey/isAscending", "Y");
						else
							xmlData.replace("/*/field[type='table']/sortKey/isAscending", "N");
					}

					// Every sort click resets isNumber to "N".
					xmlData.replace("/*/field[type='table']/sortKey/isNumber", "N");
					// The changed definition is written back so the session copy keeps the new
					// sort.
					xmlData.notifyDocumentChanged();
					saveXData(req, module, definitionName, xmlData);
				}


				// If there is any data on the page (in the form fields), save it in the XData structure


				// Find the names and values of all the text-box and checkbox columns.
				XNodes cols = fields.getNodes("column");
				// Keys are the column's 'value' (the data element), not its form 'name'. Each
				// array holds one entry per row on the page.
				Hashtable<String,String[]> inputColumns = new Hashtable<String,String[]>();
				cols.first();
				while (cols.next()) {
					String colType = cols.getText("type");
					if (!colType.equals("edit") && !colType.equals("checkbox"))
						continue;
					String name = cols.getText("name");
					String value = cols.getText("value");


					// Get the set of text fields from these input parameters
					String[] paramValues = req.getParameterValues(name);

					// A browser posts only the checked boxes, each with its row's index on the page
					// (fldDefGen-inc.jsp), so every other row of a posted page is unchecked.
					if (colType.equals("checkbox") && (paramValues != null || req.getMethod().equals("POST"))) {
						String[] checked = new String[Math.max(numRecPerPage, 0)];
						Arrays.fill(checked, "N");
						for (int i = 0; paramValues != null && i < paramValues.length; i++) {
							int row = NorbelioUtils.parseInt(paramValues[i]);
							if (row >= 0 && row < checked.length) checked[row] = "Y";
						}
						paramValues = checked;
					}

					// Save this value for later use
					if (paramValues != null)
						inputColumns.put(value, paramValues);
				}

				// Table data is touched only when at least one edit or checkbox column was posted.
				if (inputColumns.size() > 0) {
					String dataName = fields.getText("tableData");
					XData tableData = getXData(req, module, dataName);

					// Update the data for the current page, from the data entered in the form.
					String rowData = fields.getText("rowData");
					// Rows default to the "/data" path.
					if (rowData.equals("")) rowData = "/data";
					XNodes rows = tableData.getNodes(rowData);

					// Loop for all the records on this page, saving any provided values.
					// Make sure we reposition the XNodes object at the first record on the page.
					int currentPos = ((currentPage - 1) * numRecPerPage);
					// The cursor is placed just before the page's first record. For example, page
					// 3 with 10 per page gives currentPos 20, so setPos(19) and next() lands on
					// index 20.
					rows.setPos(currentPos - 1);
					int cnt = 0;
					while(rows.next() && cnt < numRecPerPage) {
						// Save all the columns we have just found in the re-entered data
						Enumeration<String> enumx = inputColumns.keys();
						while (enumx.hasMoreElements()) {
							String columnName = enumx.nextElement();


							// Get the value for this column
							String[] paramValues = inputColumns.get(columnName);
							// Rows beyond the posted array keep their stored value.
							if (paramValues == null || cnt >= paramValues.length)
								continue;
							// The cnt-th posted value belongs to the cnt-th row on the page.
							String currentValue = paramValues[cnt];


							// Make sure we correctly handle UTF-8 encoding (e.g., oe)
							if (currentValue != null) {
								// We have a value, which had better be UTF-8 encoded. 
								// if it was encoded as something else, decode it.
								String encoding = req.getCharacterEncoding();
								if (encoding == null) {
									// No character encoding was specified. Assume ISO-8859-1.
									encoding = "ISO-8859-1";
								}


								String requiredEncoding = "UTF-8";
								if (!encoding.equals(requiredEncoding)) {
									try {
										// This recovers the original bytes and reads them as
										// UTF-8. For example, "Ã¶" read as ISO-8859-1 becomes "ö".
										// If the encoding is unsupported, the value is kept as it
										// is and the error is logged.
										currentValue = new String(currentValue.getBytes(encoding), requiredEncoding);
									} catch (UnsupportedEncodingException e) {
										logger.error("Error decoding request parameter: " + e);
									}
								}
							}

							// Save the values as a data element
							tableData.replace(rows.getCurrentNode(),columnName,currentValue);
						}
						cnt++;
					}
				}
				break;
			}
			// The remembered page is read back later through getDefaultPageNo.
			int newPage = NorbelioUtils.parseInt(req.getParameter("currentTablePage"));
			setDefaultPageNo(req, module, newPage);

			String jspName = "norbelio/misc/fldDefGen-inc.jsp";

			if(imageListDisplay)
				jspName = "norbelio/misc/imgDefGen-inc.jsp";

			String sectionType = AjaxUIM.jspSectionType(req);
			// Sections of type listTableEntity use their own JSP URL, which overrides both
			// defaults.
			if (sectionType != null && sectionType.indexOf("listTableEntity") > -1 ) {
				jspName = AjaxUIM.jspSectionUrl(req); // ajaxUIM Section definition
			}

			String url = ServletUiModule.getUrl(req, res, null, jspName);

			RequestDispatcher requestDispatcher = getServletContext().getRequestDispatcher(url);

			if (requestDispatcher == null) {
				throw new ServletException("Module " + getClass().getName() + ": Unknown url " + url + ")");
			}
			requestDispatcher.forward(req, res);
			return;
		} catch (Exception e) {
			// Every failure is rethrown as a ServletException that keeps only the original message
			// text.
			throw new ServletException("Error in servlet: " + e);
		}
	}

	/**
	 * Get the page in the table that the user wants to display.
	 * 
	 * This is the remembered page number, or 1 if there is none.
	 * 
	 * @param req
	 * @param uh
	 * @param className
	 * @return
	 * @throws UiModuleException
	 * @throws ServletException
	 */
	public static int getDefaultPageNo(HttpServletRequest req, UimData uh, String className) throws UiModuleException, ServletException
	{
		// Return the remembered page number
		int pageNo = 1;	
		try {
			// A missing or non-numeric stored value falls back to page 1, because
			// Integer.parseInt(null) also throws NumberFormatException.
			pageNo = Integer.parseInt(uh.getString(VARIABLE_DEFAULT_PAGENO));
		} catch(NumberFormatException e) {
			// Starts in page 1
		}
		return pageNo;
	}

	/**
	 * Set the default page to display, so that if the items are re-displayed,
	 * we remember what page to redisplay.
	 * 
	 * @param req
	 * @param className
	 * @param pageNo
	 * @throws UiModuleException
	 * @throws ServletException
	 */
	private void setDefaultPageNo(HttpServletRequest req, String className, int pageNo) throws UiModuleException, ServletException
	{
		// Only an existing session is used; none is created here.
		HttpSession session = req.getSession(false);
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session,
				className, 0);
		dataStoredInSession.setValue(VARIABLE_DEFAULT_PAGENO, "" + pageNo);
	}

	private XData getXData(HttpServletRequest req, String className, String xmlName) throws UiModuleException,
			ServletException
	{
		HttpSession session = req.getSession(false);
		XData xmlData = null;
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session,
				className, 0);

		// XXX Need to use the reader/writer/document locking model to be 
		// 100% sure we are not affecting
		// another thread.
		xmlData = dataStoredInSession.getXml(xmlName, 2);
		return xmlData;
	}

	private void saveXData(HttpServletRequest req, String className, String xmlName, XData data)
			throws UiModuleException, ServletException
	{
		HttpSession session = req.getSession(false);
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session,
				className, 0);
		dataStoredInSession.setXml(xmlName, data);
	}



	static Logger logger = LoggerFactory.getLogger(NorbelioTableUIM.class);
}

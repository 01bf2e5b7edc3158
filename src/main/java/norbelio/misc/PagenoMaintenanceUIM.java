package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AJAX page for page-number settings. Section 0 holds the search panel and section 1 holds the
 * details and reset panels, which is why handler() branches on section numbers 0 and 1.
 */
public class PagenoMaintenanceUIM extends AjaxUIM {

	private static final long serialVersionUID = -3431857159502571075L;
	
	static Logger logger = LoggerFactory.getLogger(PagenoMaintenanceUIM.class);
	
	/*
	 * Register any RPanels or other resources, that have names.
	 */
	private static UimRegister register = new UimRegister();
	
	/**
	 * The register is static, so every instance of this page returns the same registered panels.
	 */
	public UimRegister getRegisteredItems() {
		return register;
	}
	
	/*
	 * Constuct any RPanels. These are used to refer to the panels on
	 * the screen in a modeless way (ie without using numeric indexes).
	 */
	final private static RPanel P_details = register.panel("details");
	/**
	 * Panel names must match the mode names in the pageDefinition layout built in init().
	 */
	final private static RPanel P_reset = register.panel("reset");
	final private static RPanel P_search = register.panel("search");
	
	/*
	 * The constructor, which must be public and throw UIModule exception.
	 */
	public PagenoMaintenanceUIM() throws UiModuleException
	{
		
	}
	
	/**
	 * This method is called just before the screen is drawn,
	 * to allow initialisation of the page.
	 * 
	 * @param uh
	 * @throws EvnoriaException
	 */
	@SuppressWarnings("deprecation")
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException
	{
		//##BODY
		String initFunction =
				"function initialisePage()\n" +
				"{\n" +
				" appSetCallbacks(0);\n" +
				"}\n";
		
		// Define the screen layout
		String xml =
				"<multiPartScreen>\n" +
				"  <section>\n" +
				"    <mode>search</mode>\n" +
				"    <initialMode>search</initialMode>\n" +
				"  </section>\n" +
				"  <section>\n" +
				"\t   <mode>details</mode>\n" +
				"\t   <mode>reset</mode>\n" +
				"  </section>\n" +
				"  <initFunction>\n" +
				"    <name>initialisePage</name>\n" +
				"    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>\n" +
				"  </initFunction>\n" +
				"</multiPartScreen>\n";
		// The order of the sections gives the section numbers used by handler(): the first section
		// is 0 (search) and the second is 1 (details, reset).
		uh.setXml("pageDefinition", new XData(xml));
		
		// Define the call-back functions for the search panel
		XmlSectionDefinition fd = new XmlSectionDefinition();
		fd.startField("companyNo", 8);
		fd.saveAs("companyNo");
		fd.startField("searchButton", 1);
		fd.addFunction("listPageNumbers", 101, 1, null);
		// Each key is the section index plus the mode name, so it must follow the layout above.
		uh.setXml("section0_search_fieldDefinition", fd.getDefinition());
		
		// Define the call-back functions for the details panel
		fd = new XmlSectionDefinition();
		fd.startField("savePageNumbers", 1);
		fd.addFunction("savePageNumbers", 101, 1, null);
		uh.setXml("section1_details_fieldDefinition", fd.getDefinition());
		
		// Define the call-back functions for the reset panel
		fd = new XmlSectionDefinition();
		// The reset panel has no fields, but it is still given an empty definition.
		uh.setXml("section1_reset_fieldDefinition", fd.getDefinition());
		
		
		
		//** Set initial values - may be overridden
		uh.setValue("section", "section0");
		// These match the initialMode of the first section in the layout.
		uh.setValue("currentMode", "search");
		
		
		// Return success
		return true;
		//##END
	}
	
	/*
	 * Draw the page when it is first requested.
	 */
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException
	{
		//##BODY
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		/*
		 * Draw the page.
		 */
		return forwardToPage(req, res);
		//##END
	}
	
	/*
	 * Handle the user's request for one of the sections, and return the panel to be drawn.
	 */
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException
	{
		//## BODY
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// This page is structured as multiple panels using AJAX.
		if (sectionNo == 0) {
			// Only "searchMode" is accepted for section 0; any other op is rejected.
			String operation = req.getParameter("op");  
			
			if (operation.equals("searchMode")) {
				/*
				 * Activate the search panel
				 */
				return uh.forwardToPanel(0, P_search);
				
			} else {
				throw new ServletException("Unknown operation '" + operation + "'");
			}

		} else if (sectionNo == 1) {
			String operation = req.getParameter("op");  
			
			if (operation.equals("search")) {
				/*
				 * Obtain the values from the search panel.
				 */
				String companyNo = uh.getRequestValue("companyNo");
				String buildingNo = uh.getRequestValue("buildingNo");
				String departmentNo = uh.getRequestValue("departmentNo");
				// A blank building or department becomes "0". The lookup then always receives a
				// number, and the same "0" is stored for the later save.
				if (buildingNo == null || buildingNo.equals("")) {
					buildingNo = "0";
				}
				if (departmentNo == null || departmentNo.equals("")) {
					departmentNo = "0";
				}
				
				/*
				 * Remember the specified company details.
				 */
				uh.setValue("selected_companyNo", companyNo);
				// The save step reads these stored values instead of the request, so a save always
				// applies to the last company that was searched.
				uh.setValue("selected_buildingNo", buildingNo);
				uh.setValue("selected_departmentNo", departmentNo);

				
				/*
				 * Get the details for the appropriate company
				 */
				String name = "phinza.V.pageNumbers";
				String xml =
						"<xpc>\n" +
						"  <" + name + " method=\"fullDetails\">\n" +
						"    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
						"    <buildingNo>" + XData.xmlFmt(buildingNo) + "</buildingNo>\n" +
						"    <departmentNo>" + XData.xmlFmt(departmentNo) + "</departmentNo>\n" +
						"  </" + name + ">\n" +
						"</xpc>";
				// The result is stored under pageNumberDetails_data, the same key that is
				// refreshed after a save.
				xpc(req, res, new XData(xml), "select;notfound", "pageNumberDetails_data");
				
				
				/*
				 * Get all the pageControl records.
				 */
				xml =
						"<xpc>\n" +
						"  <phinza.D.rpPageControl method='select'>\n" +
						"  </phinza.D.rpPageControl>\n" +
						"</xpc>";
				XData output = xpc(req, res, new XData(xml), "select;notfound", null);
				// The control records are sorted on pageControlType before the details panel shows
				// them.
				output.sortElements("/*/rpPageControl", "pageControlType", true);
				uh.setXml("rpPageControl_data", output);

				
				/*
				 * Draw the details panel, which will show the page numbers assigned to this company.
				 */
				return uh.forwardToPanel(1, P_details);

				
			} else if (operation.equals("savePageNumbers")) {
				/*
				 * User has pressed the "save" button on the details panel.
				 */
				String companyNo = uh.getString("selected_companyNo");
				String buildingNo = uh.getString("selected_buildingNo");
				String departmentNo = uh.getString("selected_departmentNo");
				// f1 to f4 are parallel arrays with one entry per row on the details panel. The
				// same index refers to the same row in each array.
				String pageLinks[] = req.getParameterValues("f1");
				String pageControlTypes[] = req.getParameterValues("f2");
				String pagePrefixes[] = req.getParameterValues("f3");
				String pageNoLengths[] = req.getParameterValues("f4");
				
				// The number of link values sets the row count, so the other three arrays need at
				// least as many entries.
				int pageCount = pageLinks.length;
				
				String name = "phinza.D.coPageNumbers";
				String xml = "";
				for (int cnt = 0; cnt < pageCount; cnt++) {
					// A link of "0" marks a row that has no coPageNumbers record yet. It is
					// inserted with "put", and its counter starts at 1. Other rows are updated by
					// link, and only the prefix and length change, so nextPageNo and the key
					// fields are left as they are.
					if (pageLinks[cnt].equals("0")) {
						xml =
								"<xpc>\n" +
								"  <" + name + " method=\"put\">\n" +
								"    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
								"    <buildingNo>" + XData.xmlFmt(buildingNo) + "</buildingNo>\n" +
								"    <pageControlType>" + XData.xmlFmt(pageControlTypes[cnt]) + "</pageControlType>\n" +
								"    <departmentNo>" + XData.xmlFmt(departmentNo) + "</departmentNo>\n" +
								"    <pagePrefix>" + XData.xmlFmt(pagePrefixes[cnt]) + "</pagePrefix>\n" +
								"    <pageNoLength>" + XData.xmlFmt(pageNoLengths[cnt]) + "</pageNoLength>\n" +
								"    <nextPageNo>1</nextPageNo>\n" +
								"  </" + name + ">\n" +
								"</xpc>";
								
					} else {
						xml =
								"<xpc>\n" +
								"  <" + name + " method=\"update\">\n" +
								"    <coPageNumbersLink>" + XData.xmlFmt(pageLinks[cnt]) + "</coPageNumbersLink>\n" +
								"    <pagePrefix>" + XData.xmlFmt(pagePrefixes[cnt]) + "</pagePrefix>\n" +
								"    <pageNoLength>" + XData.xmlFmt(pageNoLengths[cnt]) + "</pageNoLength>\n" +
								"  </" + name + ">\n" +
								"</xpc>";
					}
					// Each row is sent as its own call.
					xpc(req, res, new XData(xml), "done", null);
				}
								

				/*
				 * Reload the data.
				 */
				name = "phinza.V.pageNumbers";
				// The details are reloaded so that newly inserted rows appear with their links. A
				// second save then updates those rows instead of inserting them again.
				xml =
						"<xpc>\n" +
						"  <" + name + " method=\"fullDetails\">\n" +
						"    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
						"    <buildingNo>" + XData.xmlFmt(buildingNo) + "</buildingNo>\n" +
						"    <departmentNo>" + XData.xmlFmt(departmentNo) + "</departmentNo>\n" +
						"  </" + name + ">\n" +
						"</xpc>";
				xpc(req, res, new XData(xml), "select;notfound", "pageNumberDetails_data");
				return uh.forwardToPanel(1, P_details);
				
			} else if (operation.equals("reset")) {
				/*
				 * Activate the reset panel
				 */
				return uh.forwardToPanel(1, P_reset);
				
			} else {
				throw new ServletException("Unknown operation '" + operation + "'");
			}
		} else {
			throw new ServletException("Unknown section '" + sectionNo + "'");
		}
		//##END
	}
	
}

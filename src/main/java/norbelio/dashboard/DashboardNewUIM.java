package norbelio.dashboard;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import norbelio.codeStatus.TtTestStatus;
import norbelio.misc.ServletUiModule;
import norbelio.misc.NorbelioUtils;
import norbelio.misc.TtConfig;

@TtTestStatus("Test_IncidentDashboard")
public class DashboardNewUIM extends ServletUiModule
{
	private static final long serialVersionUID = -2779803096857991659L;
	static Logger logger = LoggerFactory.getLogger(DashboardNewUIM.class);


	/** Default width of a dashboard item */
	private static final int DEFAULT_WIDTH = 300;
	/** Item width to use when the width is specified as 'double' */
	private static final int DOUBLE_WIDTH = 720;
	/** Default height of a dashboard item */
	private static final int DEFAULT_HEIGHT = 200;
	/** Default position of an item, from the top of the screen */
	private static final int DEFAULT_TOP_POSITION = 200;
	/** Default position of an item, from the left of the screen */
	private static final int DEFAULT_LEFT_POSITION = 200;
	/** Default value for numRecords */
	private static final int DEFAULT_NUM_RECORDS = -1;
	/** Default value for numZoomRecords */
	private static final int DEFAULT_NUM_ZOOM_RECORDS = 40;
	/** The maximum number of rows in a dashboard */
	private static final int MAX_ROWS = 4;
	/** The maximum width of a row */
	private static final int MAX_ROW_WIDTH = 950;
	/** The number of pixels to leave around each dashboard item */
	private static final int SEPERATION = 10;
	
	

	/**
	 * This class contains details about a rule (item on the dashboard).
	 */
	class Item {
		/**
		 * Field name as shown in the section definition and as the heading passed to the item's UI
		 * module.
		 */
		String name;
		String reportLink;
		/**
		 * Width and height include 4 extra pixels added after parsing, so the row layout uses the
		 * padded size.
		 */
		int width;
		int height;
		int top;
		int left;
		/**
		 * Values of 0 or below leave the element out of the section definition; the default of -1
		 * means no limit is passed on.
		 */
		int numRecords;
		int numZoomRecords;
		String type;
		String uim;
		XData inputData;
		String inputType;
		/**
		 * Child nodes copied into the jump input when this item is selected; null when the item's
		 * input has no children.
		 */
		Node inputDataNodes[];
		/**
		 * Row index, 0 to MAX_ROWS-1, chosen by the row-filling loop.
		 */
		int line;
	}
	
	
	
	
	/**
	 * Constructor. <p>
	 * 
	 * @throws UiModuleException
	 */
	public DashboardNewUIM() throws UiModuleException
	{
	}
	
	
	
	
	
	
	
	/**
	 * Handle a request to this module. <p>
	 *
	 * On entry, the dashboard items are loaded and laid out into rows. On later
	 * requests, control jumps to the UI module of the selected item.
	 *
	 * @param req The servlet request.
	 * @param res The servlet response.
	 * @param uh UimHelper object created by superclass.
	 * @throws ServletException,IOException
	 */
	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException
	{

		try {

			/*
			 * Check if a menu option was selected.
			 */
			if (checkIfLinkSelected(req, res)) {
				return null;
			}


			// Layout is built only on first entry; later requests reuse the "rules" vector kept in
			// the helper to find the clicked section.
			if(uh.justEntered()) {
				init();

				XData spec = getInputData(req);
				XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
				securityDetails.setValue("currentDashboardInputData", spec);
				// One vector per row, created on demand, so trailing rows stay null when fewer
				// rows are needed.
				Vector<Item>[] lines = new Vector[MAX_ROWS];
				String dbrdLink = spec.getText("/*/dashboardLink");
				if(dbrdLink == null || dbrdLink.equals("")) {
					throw new UiModuleException("Required input 'dashboardLink'");
				}

				/*
				 * Get details about the dashboard items (rules), starting with details
				 * about the rule.
				 */
				String name = "phinza.D.sysDashboardItem";
				String xml = "<xpc>\n  <" + name + " method=\"select\">\n"
						+ "    <sysDashboardLink>" + XData.xmlFmt(dbrdLink) + "</sysDashboardLink>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				XData output = xpc(req, res, new XData(xml), "select;notfound", null);
				// Items are sorted by link so the layout order, and the section numbers derived
				// from it, stay stable between requests.
				output.sortElements("/*/sysDashboardItem", "#sysDashboardItemLink", true);


				/*
				 * Get the dashboard heading.
				 */
				name = "phinza.D.sysDashboard";
				xml = "<xpc>\n  <" + name + " method=\"select\">\n"
						+ "    <sysDashboardLink>" + XData.xmlFmt(dbrdLink) + "</sysDashboardLink>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				XData tmp = xpc(req, res, new XData(xml), "select;notfound", null);

				uh.setValue("dashboardHeading", tmp.getText("/*/*/title"));


				XNodes items = output.getNodes("/*/sysDashboardItem");


				while (items.next()) {
					Item item = new Item();
					item.name = items.getText("itemName");
					item.reportLink = items.getText("sourceLink");

					item.width = DEFAULT_WIDTH;
					String widthStr = items.getText("width");
					// "double" gives a fixed width; any other non-empty value must parse as an
					// integer or the whole request fails with an error naming the item.
					if (widthStr.equals("double")) {
						item.width = DOUBLE_WIDTH;
					} else if (!widthStr.equals("")) {
						try {
							item.width = NorbelioUtils.parseInt(widthStr);
						} catch (NumberFormatException e) {
							throw new EvnoriaException("Invalid value for width (item '" + item.name + "')");
						}
					}

					item.height = DEFAULT_HEIGHT;
					String heightStr = items.getText("height");
					if (!heightStr.equals("")) {
						try {
							item.height = NorbelioUtils.parseInt(heightStr);
						} catch (NumberFormatException e) {
							throw new EvnoriaException("Invalid value for height (item '" + item.name + "')");
						}
					}

					item.top = DEFAULT_TOP_POSITION;
					String topStr = items.getText("topPos");
					if (!topStr.equals("")) {
						try {
							item.top = NorbelioUtils.parseInt(topStr);
						} catch (NumberFormatException e) {
							throw new EvnoriaException("Invalid value for Top Position (item '" + item.name + "')");
						}
					}

					item.left = DEFAULT_LEFT_POSITION;
					String leftStr = items.getText("leftPos");
					if (!leftStr.equals("")) {
						try {
							item.left = NorbelioUtils.parseInt(leftStr);
						} catch (NumberFormatException e) {
							throw new EvnoriaException("Invalid value for Left Position (item '" + item.name + "')");
						}
					}

					item.numRecords = DEFAULT_NUM_RECORDS;
					String numRecordsStr = items.getText("numRecords");
					if(!numRecordsStr.equals("")) {
						try {
							item.numRecords = NorbelioUtils.parseInt(numRecordsStr);
						} catch (NumberFormatException e) {
							throw new EvnoriaException("Invalid value for numRecords (item '" + item.name + "')");
						}
					}


					String numZoomRecordsStr = items.getText("numZoomRecords");
					item.numZoomRecords = DEFAULT_NUM_ZOOM_RECORDS;
					if(!numZoomRecordsStr.equals("")) {
						try {
							item.numZoomRecords = NorbelioUtils.parseInt(numZoomRecordsStr);
						} catch (NumberFormatException e) {
							throw new EvnoriaException("Invalid value for numZoomRecords (item '" + item.name + "')");
						}
					}

					/* Adjust the width and height */
					item.width += 2*2;
					item.height += 2*2;

					/*
					 * Find out what type of item this is.
					 */
					item.type = items.getText("itemType");
					// Types are "R", "C", "X", "E" and "J"; any other type leaves uim null, so
					// selecting that section fails when item.uim is compared.
					if (item.type.equals("R")) {

						// --- Simple Report ---
						item.uim = "norbelio.misc.SimpleReportUIM";
						String link = items.getText("sourceLink");
						String xml2 = "<xpc>\n"
								+ "  <" + "phinza.V.reportDtls" + " method=\"fullDetails\">\n"
								+ "    <sysReportLink>" + XData.xmlFmt(link) + "</sysReportLink>\n"
								+ "  </" + "phinza.V.reportDtls" + ">\n"
								+ "</xpc>";
						XData temp = xpc(req, res, new XData(xml2), "select;notfound", null);
						XData inputData = new XData(temp.getText("/*/sysReport/definition"));
						inputData.useDOM();
						XNodes inputNodes = inputData.getNodes("/in/*");

						int numInputNodes = inputNodes.getNumNodes();
						if (numInputNodes == 0) {
							item.inputDataNodes = null;
						} else {
							item.inputDataNodes = new Node[numInputNodes];
							int i = 0;
							while (inputNodes.next()) {
								item.inputDataNodes[i] = inputNodes.getCurrentNode();
								i++;
							}
						}

					} else if (item.type.equals("C")) {

						// --- Chart ---
						item.uim = "phinza.chart_maintenance.ChartUIM";
						String link = items.getText("sourceLink");

						String xml2 = "<in>\n"
								+ "  <mode>render</mode>\n"
								+ "  <grChartMasterLink>" + XData.xmlFmt(link) + "</grChartMasterLink>\n"
								+ "</in>";

						XData inputData = new XData(xml2);
						inputData.useDOM();
						XNodes inputNodes = inputData.getNodes("/in/*");


						int numInputNodes = inputNodes.getNumNodes();
						if (numInputNodes == 0) {
							item.inputDataNodes = null;
						} else {
							item.inputDataNodes = new Node[numInputNodes];
							int i = 0;
							while (inputNodes.next()) {
								item.inputDataNodes[i] = inputNodes.getCurrentNode();
								i++;
							}
						}

					} else if (item.type.equals("X")) {

						// --- RSS Feed
						item.uim = "norbelio.rss.RssFeedUIM";
						String link = items.getText("sourceLink");
						String xml2 = "<in>\n"
								+ "  <mode>display</mode>\n"
								+ "  <rssFeedLink>" + XData.xmlFmt(link) + "</rssFeedLink>\n"
								+ "</in>";
						XData inputData = new XData(xml2);
						XNodes inputNodes = inputData.getNodes("/in/*");
						int numInputNodes = inputNodes.getNumNodes();
						if (numInputNodes == 0) {
							item.inputDataNodes = null;
						} else {
							item.inputDataNodes = new Node[numInputNodes];
							int i = 0;
							while (inputNodes.next()) {
								item.inputDataNodes[i] = inputNodes.getCurrentNode();
								i++;
							}
						}

					} else if (item.type.equals("E")) {

						// --- Espress Report ---
						item.uim = "phinza.espress_report.DisplayEspressUIM";
						String link = items.getText("sourceLink");
						String xml2 = "<in>\n"
								+ "  <sysEspressReportLink>" + XData.xmlFmt(link) + "</sysEspressReportLink>\n"
								+ "</in>";
						XData inputData = new XData(xml2);
						XNodes inputNodes = inputData.getNodes("/in/*");
						int numInputNodes = inputNodes.getNumNodes();
						if (numInputNodes == 0) {
							item.inputDataNodes = null;
						} else {
							item.inputDataNodes = new Node[numInputNodes];
							int i = 0;
							while (inputNodes.next()) {
								item.inputDataNodes[i] = inputNodes.getCurrentNode();
								i++;
							}
						}

					} else if (item.type.equals("J")) {

						// --- Jasper Report ---
						item.uim = "norbelio.reports.DisplayJasperUIM";
						String link = items.getText("sourceLink");
						String xml2 = "<in>\n"
								+ "  <sysJasperReportsLink>" + XData.xmlFmt(link) + "</sysJasperReportsLink>\n"
								+ "</in>";
						XData inputData = new XData(xml2);
						XNodes inputNodes = inputData.getNodes("/in/*");
						int numInputNodes = inputNodes.getNumNodes();
						if (numInputNodes == 0) {
							item.inputDataNodes = null;
						} else {
							item.inputDataNodes = new Node[numInputNodes];
							int i = 0;
							while (inputNodes.next()) {
								item.inputDataNodes[i] = inputNodes.getCurrentNode();
								i++;
							}
						}
					}

					/*
					 * Find the line on which this item will go.
					 */
					int line;
					// First fit: an item goes on the first row with room. For example, with
					// 304-wide items, a row holding two uses 304+10+304+10 = 628, and a third fits
					// because 628+304 = 932 <= 950; a fourth does not fit.
					for (line = 0; line < lines.length; line++) {

						// Create the vector for this line, if it doesn't already exist
						if (lines[line] == null) {
							lines[line] = new Vector<Item>();
						}

						// Check if there is enough room on this line for this item
						int used = 0;
						int j;
						for (j = 0; j < lines[line].size(); j++) {
							Item tmpItem = lines[line].elementAt(j);
							if (j > 0) {
								used += SEPERATION;
							}
							used += tmpItem.width;
						}
						if (j > 0) {
							used += SEPERATION;
						}

						// Check if there is enough room on this line
						if (j == 0  ||  used + item.width <= MAX_ROW_WIDTH) {
							// This line will do
							break;
						}
					}

					/*
					 * If we have used all the room allocated to the dashboard, stop here.
					 */
					if (line >= MAX_ROWS) {
						// Ignore any further rules
						break;
					}

					item.line = line;
					lines[line].addElement(item);
				}

				/*
				 * Build the definition for a 'multiPartScreen' to display the
				 * requested dashboard items.
				 */
				String def = "<def>\n";
				Vector<Item> rules = new Vector<Item>();
				for (int i = 0; i < lines.length; i++) {
					// Rows are filled in order, so the first null row means no later row holds
					// items.
					if (lines[i] == null) {
						break;
					}
					for (int j = 0; j < lines[i].size(); j++) {
						Item item = lines[i].elementAt(j);

						// Section numbers sent back by the page index this vector, so its order
						// must match the order of the sections written into def.
						rules.addElement(item);

						// The item name is XML escaped, like the values in the xpc requests.
						def += "\n<section>\n  <name>" + XData.xmlFmt(item.name) + "</name>\n"
								+ "  <width>" + item.width + "</width>\n"
								+ "  <height>" + item.height + "</height>\n"
								+ "  <line>" + item.line + "</line>\n"
								+ "  <top>" + item.top + "</top>\n"
								+ "  <left>" + item.left + "</left>\n";
						if (item.numRecords > 0) {
							def += "  <numRecords>" + item.numRecords + "</numRecords>\n";
						}
						if (item.numZoomRecords > 0) {
							def += "  <numZoomRecords>" + item.numZoomRecords + "</numZoomRecords>\n";
						}
						def += "</section>\n";

					}
				}
				def += "</def>";
				uh.setXml("sectionList", new XData(def));
				uh.setValue("rules", rules);
				uh.setValue("servletUrl", servletUrl(req, res));
				uh.setValue("refreshInterval", "" + getRefreshInterval());

				return forwardToPage(req, res);
			}
			
			// Selection handling is serialised on this module instance; needToSynchroniseAccess
			// also returns true.
			synchronized (this) {
				String cancelButton = uh.getRequestParameter("cancelButton");
				if(cancelButton != null) {
					return jumpBack(req, res);
				}
				
				/*
				 * Get which rule (item) that was selected.
				 */
				String section = req.getParameter("section");
				int sectionNo = -1;
				try {
					// A missing or non-numeric section parameter is reported as an error rather
					// than defaulting to an item.
					sectionNo = Integer.parseInt(section);;
				} catch (NumberFormatException e) {
					throw new EvnoriaException("Invalid value for section parameter (" + section + ")");
				}
				uh.setValue("section", section);
				
				
				/*
				 * Get details about the rule we were displaying.
				 */
				Vector<Item> rules = (Vector) uh.getValue("rules");
				if(rules == null) {
					throw new EvnoriaException("Could not get rules from UIModule");
				}
				// Guards against a stale or out-of-range section index after the layout has
				// dropped items.
				if (sectionNo < 0 || sectionNo >= rules.size()) {
					throw new EvnoriaException("Section " + sectionNo + " not in rules");
				}
				Item item = rules.elementAt(sectionNo);
				
				
				/*
				 * Jump to another UI module.
				 */
				if (item.uim.equals("")) {
					throw new EvnoriaException("Item " + item.name + " does not specify url, menuOption, or uim");
				}
				String xml = "<jump>\n"
						+ "  <uim>" + XData.xmlFmt(item.uim) + "</uim>\n"
						+ "  <inputData>\n"
						+ "  <heading>" + XData.xmlFmt(item.name) + "</heading>\n"
						+ "  <reportLink>" + XData.xmlFmt(item.reportLink) + "</reportLink>\n"
						+ "  </inputData>\n"
						+ "</jump>\n";

				XData output = new XData(xml);
				Element inputData = (Element) output.getNode("/*/inputData", 0);
				// Each stored input node is added under inputData, and the document is notified
				// after every change.
				for(int i = 0; item.inputDataNodes != null && i < item.inputDataNodes.length; i++) {
					XData.createChild(inputData, item.inputDataNodes[i]);
					output.notifyDocumentChanged();
				}
				exitModule(req, res, "jump", output);
			}
			return null;
		} catch (Exception e) {
			return handleException(req, res, e);
		}
	}
	
	
	
	
	
	
	
	/**
	 * Returns an object implementing UiModuleApplicationUrls to configure
	 * application-level configurable URLs.
	 *
	 * @return UiModuleApplicationUrls implementor with required URL details.
	 */
	@Override
	public UiModuleApplicationUrls getApplicationUrls()
	{
		return new TtConfig();
	}
	
	
	
	
	/**
	 * Prepare data for the HTML form.
	 */
	public void init(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException, ServletException, IOException
	{
		// Initialise the variable before calling any UIMs
		String xml = "<multiPartScreen>"
				+ "  <section>"
				+ "    <mode>display</mode>"
				+ "  </section>"
				+ "  <section>"
				+ "    <mode>display</mode>"
				+ "  </section>"
				+ "  <section>"
				+ "    <mode>display</mode>"
				+ "  </section>"
				+ "  <section>"
				+ "    <mode>display</mode>"
				+ "  </section>"
				+ "  <section>"
				+ "    <mode>display</mode>"
				+ "  </section>"
				+ "  <section>"
				+ "    <mode>display</mode>"
				+ "  </section>"
				+ "</multiPartScreen>";
		// Six display sections are set up in advance, each with an empty field definition.
		uh.setXml("pageDefinition", new XData(xml));
		uh.setXml("section0_display_fieldDefinition", new XData("<definition/>"));
		uh.setXml("section1_display_fieldDefinition", new XData("<definition/>"));
		uh.setXml("section2_display_fieldDefinition", new XData("<definition/>"));
		uh.setXml("section3_display_fieldDefinition", new XData("<definition/>"));
		uh.setXml("section4_display_fieldDefinition", new XData("<definition/>"));
		uh.setXml("section5_display_fieldDefinition", new XData("<definition/>"));
		
	}
	
	
	
	/**
	 * Fetch the dashboard refresh interval value stored in the config file.
	 * 
	 * @return The refresh interval in minutes
	 */
	private int getRefreshInterval()
	{
		int refreshInterval;
		
		// Set default refresh interval value 
		refreshInterval = 1;
		
		// Attempt to fetch refresh interval value from config file
		// Retain default value if any error occurs
		try {
			String fileName;
			FileInputStream is;
			XData config;
			
			// The interval comes from the config file; a missing file, bad XML or non-numeric
			// value keeps the default of 1 minute.
			fileName = TtConfig.cfgFilename("conf", "dashboard.conf");
			is = new FileInputStream(fileName);
			config = new XData(is);
			// The stream is closed only when parsing succeeds; if parsing throws, the exception is
			// swallowed and the stream stays open.
			is.close();
			config.getDocument();
			
			refreshInterval = NorbelioUtils.parseInt(config.getText("/*/refreshMinutesInterval"));
			
			return refreshInterval;
			
		} catch (Exception e) {
		}
				
		return refreshInterval;
	}
	
	
	
	/**
	 * Returns true to make sure that all requests into this module, that are modifying
	 * the session, are synchronised.
	 *
	 * @return True if requests should all be synchronised.
	 */
	@Override
	public boolean needToSynchroniseAccess()
	{
		return true;
	}
}

package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.codeStatus.TtTestStatus;
import norbelio.dashboard.DashboardNewUIM;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

@TtTestStatus("Test_IncidentDashboard")
public class SimpleReportUIM extends ServletUiModule {
	private static final long serialVersionUID = 263539919286499217L;
	
	// request parameter.
	public static final String REQUEST_FROM_DASHBOARD = "fromDashboard";
	public static final String REQUEST_PAGE_MODE = "pageMode";
	public static final String REQUEST_RECORDS_PER_PAGE = "numRecPerPage";
	
	// Input Parameters.
	public static final String INPUT_REPORT_LINK = "reportLink";
	public static final String INPUT_ENTITY_NAME = "entityName";
	public static final String INPUT_SOURCE_TOP_LEVEL = "sourceTopLevel";
	public static final String INPUT_SCOPE_TYPE = "scopeType";
	public static final String INPUT_SCOPE = "scope";
	public static final String INPUT_METHOD = "method";
	public static final String INPUT_HEADING = "heading";
	public static final String INPUT_JSP_FILE = "jspFile";
	public static final String INPUT_SORT_FLAG = "sortFlag";
	
	// Values for the inputs.
	public static final String VALUE_PAGE_MODE = "pageMode";
	
	// The name of the JSP to be displayed.
	private final String JSP_NAME = "generic/simpleReport.jsp";

	
	// ------------------------------------------------------------
	// ----- Methods used when searching
	// ------------------------------------------------------------
	
	/**
	 * Constructor.
	 */
	public SimpleReportUIM() throws UiModuleException
	{
		super();
	}
	
	/**
	 * On the initial entry this builds the report definition and selects
	 * the report data. On later requests it handles the select button,
	 * jumping forward to the module given in the report definition.
	 */
	@Override
	public UimResult appServletCode(HttpServletRequest req,
			HttpServletResponse res, UimHelper uh) throws ServletException,
			IOException, UiModuleException {

		// Set up the helper to do language translations.
		AltLang lang = new AltLang(req, res, "phinza");

		try {

			req.getSession().setAttribute("module", this.getClass().getName());
			// The first request builds the query, the page and the list definition. Later requests
			// only act when a "select" parameter is present.
			if (uh.justEntered()) {
				
				// This is the initial entry to the UIM.
				// If this is from the dashboard, we want to return to it
				// when the user is finished.
				uh.setValue("contextRoot", contextRoot(req, res));
				uh.setValue("serverUrl", serverUrl(req, res));
				uh.setValue("servletUrl", servletUrl(req, res));
				
				// The 'fromDashboard' flag set to '1' indicates this UIM was 
				// called from the Dashboard UIM
				String fromDashboard = req.getParameter(REQUEST_FROM_DASHBOARD);
				// A missing parameter is stored as "0", so the stored value is never null.
				if (fromDashboard != null) {
					uh.setValue(REQUEST_FROM_DASHBOARD, fromDashboard);
				} else {
					uh.setValue(REQUEST_FROM_DASHBOARD, "0");
				}
				
				// Get the report link (a unique report name)
				String reportLink = getMandatoryInput(req, "/*/" + INPUT_REPORT_LINK);
				uh.setValue(INPUT_REPORT_LINK, reportLink);

				// Get details of the entity used to hold the report definition.
				String entityName = getMandatoryInput(req, "/*/" + INPUT_ENTITY_NAME);
				String sourceTopLevel = uh.getInput("/*/" + INPUT_SOURCE_TOP_LEVEL);
				String scopeType = uh.getInput("/*/" + INPUT_SCOPE_TYPE);
				String scope = uh.getInput("/*/" + INPUT_SCOPE);
				String method = uh.getInput("/*/" + INPUT_METHOD);
				String sortFlag = uh.getInput("/*/" + INPUT_SORT_FLAG);
				// Empty optional inputs fall back to defaults. The source top level becomes the
				// entity name, scope type "D", scope "phinza", method "select" and sortFlag "Y".
				if (sourceTopLevel.equals("")) {
					sourceTopLevel = entityName;
				}
				if (scopeType.equals("")) {
					scopeType = "D";
				}
				if (scope.equals("")) {
					scope = "phinza";
				}
				if (method.equals("")) {
					method = "select";
				}
				if (sortFlag.equals("")) {
					sortFlag = "Y";
				}

				// Our default heading comes from the entity heading.
				// This can be overwritten by the INPUT_HEADING field.
				String heading = "Report";
				// If the entity is not found, the heading stays "Report". The fixed-field XML and
				// the entity-based list definition are then skipped.
				DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
				if (entity != null) {
					heading = entity.getHeading();
				}
				String overrideText = uh.getInput("/*/" + INPUT_HEADING);
				if (overrideText == null || overrideText.equals("")) {
					// The inout heading has not been given
				} else {
					// An input value has been given
					heading = overrideText;
				}
				// Translation applies to whichever heading won, override or entity.
				heading = lang.getString(heading, null, this.getClass().getName());

				// Get the pageMode request parameter.
				String pageMode = uh.getRequestValue(REQUEST_PAGE_MODE);
				if (pageMode == null || pageMode.equals("")) {
					pageMode = "paginate";
				}
				String recordsPerPage = uh.getRequestValue(REQUEST_RECORDS_PER_PAGE);

				uh.setValue("pageMode", pageMode);


				// Build the XPC request that selects the report data.
				String entName = scope + "." + scopeType + "." + entityName;
				String xml = "<xpc>\n"
					+ "  <" + entName + " maxRecords='-1' method=\"" + method + "\">\n";
				
				// See if the report wants any fixed fields
				// that don't use a bean to contain the input.
				if (entity != null) {
					xml += GenericTableEditUIM.fixedFieldXmlForSearch(req, res, entity);
				}
				
				// The inputs should be fields for a search
				XNodes nodes = getInputData(req).getNodes("/*/filter/*");
				while (nodes.next()) {
					String op = ((Element)nodes.getCurrentNode()).getAttribute("op");
					String name = nodes.getCurrentNodeTag();
					// Where and order clauses are copied in as raw XML. Everything getXml returns
					// before the opening tag is dropped, so only the element itself is inserted.
					if (name.equals("whereClause")) {
						XData whereData = new XData(nodes.getCurrentNode());
						String whereClause = whereData.getXml();
						int startWhere = whereClause.indexOf("<whereClause>");
						xml += whereClause.substring(startWhere)  + "\n";
					} else if (name.equals("orderClause")) {
						// An explicit order clause sets the list's sortFlag to "N". This holds
						// even when the input supplied "Y".
						sortFlag = "N";
						XData orderData = new XData(nodes.getCurrentNode());
						String orderClause = orderData.getXml();
						int startOrder = orderClause.indexOf("<orderClause>");
						xml += orderClause.substring(startOrder)  + "\n";
					} else {
						String value = nodes.getText(".");
						// An empty filter value adds no criterion to the query.
						if (value.equals("")) {
							// No value is specified for this field
						} else if (value.startsWith("%%")) {
							// This value should be replaced with the
							// value of an entry in the session.
							value = value.trim();
							String sessionVar = value.substring(2);
							value = XpcSecurity.getString(req, res, "phinza", sessionVar);
							xml += "    <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
						} else {
							// Handle like literals, as we may not have entity details.
							value = value.trim();
							// The op attribute is written only when the filter element carries
							// one.
							if (op.equals("")) {
								xml += "    <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
							} else {
								xml += "    <" + name + " op='" + op + "'>" + XData.xmlFmt(value) + "</" + name + ">\n";
							}
						}
					}
				}
				xml += "  </" + entName + ">\n"
					+  "</xpc>";

				// The result is stored as "listData", the name the list definition uses in
				// tableData.
				xpc(req, res, new XData(xml), "select;notfound", "listData");
				uh.setValue("heading", heading);
				
				// Describe the page. 
				xml = "<multiPartScreen>" +
						"  <section>" +
						"    <mode>list</mode>" +
						"  </section>" +
						"</multiPartScreen>";
				uh.setXml("pageDefinition", new XData(xml));
				
				
				// Describe the fields that appear in the list
				XNodes columns = getInputData(req).getNodes("/*/column");
				// Entity columns are used only when no column elements were given and the entity
				// was found. Otherwise the explicit columns are used, and with neither, the table
				// has no columns.
				if (columns.getNumNodes() <= 0 && entity != null) {
					
					// Use fields as defined in the entity
					XData listDefinition = listFieldDefinition(req, res, entity, heading, "listData", null);
					uh.setXml("listDefinition", listDefinition);
					
				} else {
					// Each hiddenKey column is renamed in turn to paramKey_0, paramKey_1, and so
					// on. The total is stored as "parameterCount".
					int paramCount = 0;
					String def =
						  "<definition>\n"
						+ " <field>\n"
						+ "  <type>table</type>\n"
						+ "  <sortFlag>" + sortFlag + "</sortFlag>\n"
						+ "  <name>row</name>\n" 
						+ "  <name>attribute</name>\n"
						+ "  <tableData>listData</tableData>\n"
						+ "  <rowDescription>Attribute</rowDescription>\n"
						+ "  <rowData>/*/" + sourceTopLevel + "</rowData>\n"
						;
					
					// Check if the number of records per page was defined at
					// the Attribute.
					if (recordsPerPage != null && !recordsPerPage.equals("")) {
						String element = "numRecPerPage";
						def += "  <" + element + ">" + XData.xmlFmt(recordsPerPage) + "</" + element + ">\n";
					}
					
					// Add all the columns used to display the data (other than paramaeterKey)
					int i = 0;
					while (columns.next()) {
						String name = columns.getText("name");
						// Every column needs a name. The value defaults to the name and the type
						// to "label".
						if (name.equals("")) {
							throw new EvnoriaException("Column definition does not have a 'name' element");
						}
						
						String value = columns.getText("value");
						if (value.equals("")) {
							value = name;
						}
						String colHeading = name;
						String type = columns.getText("type");
						if (type.equals("")) {
							type = "label";
						}

						// For hidden keys, we use name=paramKey_0, etc. rather than the real name.
						// This allows us to pass multiple values.
						if (type.equals("hiddenKey")) {
							name = "paramKey_" + paramCount;
							++paramCount;
						}
						
						String linkEntityString = "";
						String linkEntity = columns.getText("linkEntity");
						if (!linkEntity.equals("")) {
							linkEntityString = "<linkEntity>" + linkEntity + "</linkEntity>\n";
						}
						
						// If the column name exists in the standard entity, pick up it's column heading.
						DDAttribute attr = (entity == null ? null : entity.findAttribute(name));
						if (attr != null) {
							colHeading = attr.g_ColumnHeading();
						}
						
						String copyEntityName = columns.getText("entity");
						String copyAttribName = columns.getText("attribute");
						String maxlen = columns.getText("maxlen");
						// Copying happens only when an attribute is named. Without an entity name,
						// the attribute is looked up in the report's own entity.
						if (!copyAttribName.equals("")) {
							// Copy the details of a field from another entity.
							String copyScopeType = columns.getText("scopeType");
							if (copyScopeType.equals("")) {
								copyScopeType = "D";
							}
							String copyScope = columns.getText("scope");
							if (copyScope.equals("")) {
								copyScope = "phinza";
							}
							DDEntity copyEntity = entity;
							if (!copyEntityName.equals("")) {
								copyEntity = NorbeLio.findEntity(copyScopeType, copyScope, copyEntityName);
							}
							DDAttribute copyAttr = copyEntity.findAttribute(copyAttribName);
							colHeading = copyAttr.g_ColumnHeading();
						}
						// Heading precedence, from lowest to highest: column name, matching entity
						// attribute, copied attribute, explicit "heading" element.
						overrideText = columns.getText("heading");
						if (!overrideText.equals("")) {
							colHeading = overrideText;
						}
						overrideText = columns.getText("type");
						if (!overrideText.equals("")) {
							type = overrideText;
						}
						
						def += 
							  "    <column>\n"
							+ "      <name>" + name + "</name>\n"
							+ "      <heading>" + XData.xmlFmt(lang.getString(colHeading, null, "SimpleReportUIM")) + "</heading>\n"
							+ "      <type>" + XData.xmlFmt(type) + "</type>\n"
							+ "      <value>" + value + "</value>\n"
							+ 		linkEntityString
							;
						if (!maxlen.equals("")) {
							def += "      <maxlen>" + maxlen + "</maxlen>\n";
						}
						def += 
							  "    </column>\n"
							;
						++i;
					}
					uh.setValue("parameterCount", "" + paramCount);
					// See if we need to add a select button
					XNodes buttonColumn = getInputData(req).getNodes("/*/selectButton");
					// Only the presence of selectButton matters here. Its uim and inputData are
					// read on the select request.
					if (buttonColumn.next()) {
						def +=
							  "    <column>\n"
							+ "      <name>selectButton</name>\n"
							+ "      <type>button</type>\n"
							+ "      <label>selectButton</label>\n"
							+ "      <callback>selectItem</callback>\n"
							+ "    </column>\n"
							;
					}
					def +=
						  " </field>\n"
						+ "</definition>";
					uh.setXml("section0_list_fieldDefinition", new XData(def));
				}
			} else {
				
				String select = req.getParameter("select");
				if (select != null) {
					String parameters = req.getParameter("params");			
					// Keys are separated by semicolons, and StringTokenizer skips empty tokens. So
					// "A;;B" yields two keys, and "%2" then refers to "B".
					StringTokenizer st = new StringTokenizer(parameters, ";");
					String[] paramList  = new String[st.countTokens()];
					int cnt = 0;
					while (st.hasMoreTokens()) {
						String keyParam = st.nextToken();
						paramList[cnt] = keyParam;
						++cnt;
					}
					
					String reportLink = req.getParameter("reportLink");
					String detailsXml = "<xpc>\n"
						 +	"  <phinza.V.reportDtls method=\"fullDetails\">\n"
						 +	"    <sysReportLink>" + XData.xmlFmt(reportLink) + "</sysReportLink>\n"
						 +	"  </phinza.V.reportDtls>\n"
						 + "</xpc>";
					// The selectButton details are read from the stored report definition for
					// reportLink, not from this request's inputs.
					XData temp = xpc(req, res, new XData(detailsXml), "select;notfound", null);

					XData inputData = new XData(temp.getText("/*/sysReport/definition"));
					XNodes buttonColumn = inputData.getNodes("/*/selectButton");
					buttonColumn.next();
					String uim = buttonColumn.getText("uim");
					if (uim.equals("")) {
						
						// There is no jumpForward to do
						
					} else {
						StringBuffer xmlBuf = new StringBuffer();
						xmlBuf.append("  <inputData>\n");
		 				Node child = null;
						NodeList grandChildren = null;
						int nodeLength = 0;
						try {
							child = buttonColumn.getNode("inputData", 0);
				            grandChildren = child.getChildNodes();
				            nodeLength = grandChildren.getLength();
				        } catch (XDataException e) {
				        	nodeLength = 0;
				        }
						// For each criteria in "inputData"
			            for (int i = 0; i < nodeLength; i++) {
			                Node node = grandChildren.item(i);
			                if (node.getNodeType() == Node.ELEMENT_NODE) {
			                	Element criteria = (Element) node;
			                	String field = criteria.getNodeName();
			                	String fieldValue = XData.getText(criteria);
						 		xmlBuf.append("     <" + field + ">");
								if (fieldValue.startsWith("%")) {
									// "%n" refers to the n'th selected parameter (1-based)
									int index = NorbelioUtils.parseInt(fieldValue.substring(1));
									// The pre-decrement turns the 1-based "%n" into an array
									// index, so "%0" or any n above the number of keys leaves the
									// element empty. For example, params "A;B" with "%2" gives
									// "B", and with "%3" gives nothing.
									if (--index >= 0 && index < paramList.length) {
										xmlBuf.append(XData.xmlFmt(paramList[index]));
									}
								} else {
									xmlBuf.append(XData.xmlFmt(fieldValue));
								}
								xmlBuf.append("</" + field + ">\n");
					 		}
			            }
			            xmlBuf.append("  </inputData>");
			            
				 		XData inputForward = new XData(xmlBuf.toString());
				 		
				 		// Set the return application as the current dashboard,
				 		// so we return to same position when we have finished.
						XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
				 		// The dashboard's input data from the session is passed as the return
				 		// input, so finishing the target module goes back to the dashboard.
				 		XData returnInput = (XData) securityDetails.getValue("currentDashboardInputData");
						
						return jumpForwardToModule(req, res, uh, uim, inputForward, DashboardNewUIM.class.getName(), returnInput);
					}
				}				
			}
			
			// A "jspFile" input replaces the default page on every request that does not jump
			// forward.
			String nextPage = JSP_NAME;
			String tmp = uh.getInput(INPUT_JSP_FILE);
			if (!tmp.equals("")) {
				nextPage = tmp; 
			}
			
			return forward_internal(req, res, nextPage);
			
		} catch (Exception e) {
			handleException(req, res, e);
			return null;
		}
	}
	
	@Override
	public UiModuleApplicationUrls getApplicationUrls() {
		return new TtConfig();
	}
	
	@Override
	public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
		return getShortLabel(req, res, uh);
	}
	
	@Override
	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
		return "Dashboard";
	}

}

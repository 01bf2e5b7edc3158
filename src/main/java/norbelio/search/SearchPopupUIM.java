/*
 * Runs a record-choosing popup as a two-section AJAX screen. On first entry, init reads the
 * calling field's stored select request and parameters from session data, then builds a
 * search-field definition for section 0 and a results table for section 1, with a label column per
 * keyDesc, hidden key columns and a Select button. It saves the description info, main entity and
 * an unpaged copy of the request through uh. appServletCode runs init only on first entry; later
 * requests parse the section number and go to handler, which reads those saved values. So init
 * must have run first. In section 1, handler adds where conditions from the typed values to a
 * fresh copy of the request, runs it and shows the list panel.
 */
package norbelio.search;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataNotFoundException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import norbelio.codeStatus.TtTestStatus;
import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.ServletUiModule;
import norbelio.misc.NorbelioUtils;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

@TtTestStatus("Test_IncidentTopology")
public class SearchPopupUIM extends AjaxUIM
{
    private static final long serialVersionUID = 5302461458497253785L;
    /**
     * Declared before the RPanel fields below, so it already exists when their static initialisers
     * call register.panel; one register is shared by every instance.
     */
    static private UimRegister register = new UimRegister();
  
    /**
     * Return a list of the Modes and Panels used by this module.
     * 
	 * @return
     */
    @Override
    public UimRegister getRegisteredItems()
    {
    	// Holds both panels registered below, blank and list.
    	return register;
    }
    
	// Define the modes for this module
	private static final RPanel P_blank	= register.panel("blank");
	private static final RPanel P_list = register.panel("list");
	
	public SearchPopupUIM() throws UiModuleException {}

	
	/**
	 * Returns a description of a entity attribute, to use as a column
	 * heading for the search table.
	 * @param entity
	 * @param attributeName
	 * @param lang
	 * @return
	 */
	private String getHeading(DDEntity entity, String attributeName, AltLang lang)
  {
  	// Falls back in order: column heading, then heading, then the attribute name itself. A null
  	// entity, a missing attribute or a caught exception leaves the heading empty, so the attribute
  	// name is returned; for example an attribute with no column heading and heading "Description"
  	// gives "Description".
  	String heading = "";
  	
  	if(entity != null) {
            try {
                DDAttribute keyAttribute =entity.findAttribute(attributeName);
                if(keyAttribute != null) {
                  	heading = keyAttribute.g_ColumnHeading(lang);
                    if(heading.equals("")) {
                    	heading = keyAttribute.g_Heading(lang);
                    }
                }
            }
            catch(RepositoryException e) {
            }
	    catch(EvnoriaException de) {
	    }
  	}
    	
  	if(heading.equals("")) {
  		heading = attributeName;
  	}
	return heading;
  }

  /**
   * Defaults to VARCHAR when the entity is null, the attribute is not found or the lookup throws.
   * handler uses this type to choose a like match for VARCHAR or TEXT, an equality match for
   * INTEGER, and an exact value with wildcards removed for anything else.
   */
  private String getFieldType(DDEntity entity, String attributeName)
  {
  	String fieldType = "VARCHAR";
    	
  	if(entity != null) {
        try {
            DDAttribute keyAttribute = entity.findAttribute(attributeName);
            if(keyAttribute != null) {
              fieldType = keyAttribute.g_ColumnType();
            }
        } 
        catch(RepositoryException e) {
        }
  	}
	return fieldType;
  }

	/**
	 * Initialise the module.
	 * @param uh
	 * 
	 * @throws EvnoriaException
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		AltLang lang = new AltLang(req, res, "phinza");
		String module = this.getClass().getName();
	    String xml;
	    
	  	// Get this module's current company number
	  	XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
	  	String companyNo = xpcSec.getValue("companyNo").toString();
	  	
	  	
	  	String name = "phinza.D.coCompany";

	  	  // Selects the company by companyNo, escaped with XData.xmlFmt before being embedded; the
	  	  // "notfound" option is passed along with "select".
	  	  xml =
	  	    "<xpc>\n" +
	  	    "  <" + name + " method=\"select\">\n" +
	  	    "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
	  	    "  </" + name + ">\n" +
	  	    "</xpc>\n";
	  	XData company = xpc(req, res, new XData(xml), "select;notfound", "company");
	  	
	  	// An empty dfltLanguage in the returned company data falls back to en_EN.
	  	String dfltLanguage = company.getText("/*/*/dfltLanguage");
	  	if (dfltLanguage.equals(""))
	  	  dfltLanguage = "en_EN";
	  	
		
		/*
		 * Set up the multiPart definition
		 */
	    StringBuffer initFunction = new StringBuffer();
	    // The page's init function calls searchButtonPressed, so a search is run as soon as the
	    // popup opens.
	    initFunction.append(""); 
	    initFunction.append("function initialisePage()\n");
	    initFunction.append("{\n");
	    initFunction.append(" searchButtonPressed();\n");
	    initFunction.append("}\n");

	    
	    
		// Section 0 starts in search mode and section 1 holds the list and blank modes; neither
		// section declares a preload element.
		xml = 
			  "<multiPartScreen>\n" +
			  "  <section>\n" +
			  "\t   <mode>search</mode>\n" +
			  "    <mode>blank</mode>\n" +
			  "    <initialMode>search</initialMode>\n" +
			  "  </section>\n" +
			  "  <section>\n" +
			  "    <mode>list</mode>\n" +
			  "    <mode>blank</mode>\n" +
			  "  </section>\n" +
			  "  <initFunction>\n" +
			  "    <name>initialisePage</name>\n" +
			  "    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n" +
			  "  </initFunction>\n" +
			  "</multiPartScreen>\n";
		uh.setXml("pageDefinition", new XData(xml));
	    
	    // Get the session
	    HttpSession session = req.getSession();
	    
	    // Get information about this SearchPopup
	    String className;
	    // The module whose session data describes the calling field comes from the request, or
	    // from the session attribute "module" when the parameter is absent or empty.
	    className = req.getParameter("module");
	    if(className == null || className.equals("")) {
		  	// Now try the session before giving up
		  	className = (String)session.getAttribute("module");
	    }
	    UimDataStoredInSession dataStoredInSession;
	    dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0L);
	    
	    
	    String fieldName = "";
	    XData input = null;
	    XData otherParam = null;
	    String topLevel = "";
	    String keyField = "";
	    
	    XmlSectionDefinition fdList = new XmlSectionDefinition();
	    // Adds an extra mode named EmployeeMode to the section 1 list definition.
	    String addToDefn = "<mode>\n<name>EmployeeMode</name>\n<description>Display list of records</description>\n</mode>\n";
	    fdList.appendSectionXml(addToDefn);
	    
	    
       /*
        * Check we were handed the correct information
        */
	    
	    fieldName = getMandatoryInput(req, "//fieldName");
	    uh.setValue("fieldName", fieldName);
	    
	    // Get the original select request
        XData sourceInput = dataStoredInSession.getXml(fieldName + "_xpcinput", 2);
        
        // Create information about source entity
        Node entityNode = sourceInput.getNode("/*/*", 0);
        String nodeName = entityNode.getNodeName();
        
        // Break entity name into 'scope', 'entityType', and 'entity name'
        StringTokenizer st = new StringTokenizer(nodeName, ".");
        Vector<String> entityInfo = new Vector<String>();
        while (st.hasMoreTokens()) entityInfo.addElement(st.nextToken());
        // For example "phinza.D.skSerialScheme" gives scope "phinza", type "D" and entity
        // "skSerialScheme"; two or four parts throw here.
        if (entityInfo.size() != 3) {
        	throw new ServletException(module + ": entity definition not valid");
        }
        uh.setValue("entityInfo", entityInfo);
        String scope = entityInfo.elementAt(0);
        String scopeType = entityInfo.elementAt(1);
        String entityName = entityInfo.elementAt(2);
        
        // Create entity object
        DDEntity entity = null;
        // A failed lookup leaves entity null, so getHeading and getFieldType fall back to the
        // attribute name and VARCHAR.
        try {
        	entity = NorbeLio.findEntity(scopeType, scope, entityName);
        } catch (RepositoryException e) {
        	
        }
        
        // Get xpc input
        input = new XData(sourceInput.getXml());  
        
        // Get the other parameters
        otherParam = dataStoredInSession.getXml(fieldName + "_selectparams", 2);
        
        // Get the xpathExpr to get the value for the hiddenKey field
        topLevel = otherParam.getText("/parameters/topLevel");
        keyField = otherParam.getText("/parameters/keyField");
        
        /*
         * Get information about the fields to be included in the table
         */
        String fieldType = "";
        // tableData searchpopup_data matches the result name handler gives the search, so the
        // table shows those rows, 15 per page.
        addToDefn =
		        "<field>\n" +
		        "\t<type>table</type>\n" +
		        "\t<name>row</name>\n" +
		        "\t<name>attribute</name>\n" +
		        "\t<tableData>searchpopup_data</tableData>\n" +
		        "\t<rowDescription>Attribute</rowDescription>\n" +
		        "\t<rowData>/*/" + topLevel + "</rowData>\n" +
		        "\t<numRecPerPage>15</numRecPerPage>\n" +
		        "\t<column>\n" +
		        "\t\t<name>hiddenKey_key</name>\n" +
		        "\t\t<type>hiddenKey</type>\n" +
		        "\t\t<value>" + keyField + "</value>\n" +
		        "\t</column>\n";
        

        XNodes descNodes = otherParam.getNodes("/parameters/keyDesc");
        int descCount = 0;
        XmlSectionDefinition fdSearch = new XmlSectionDefinition();
        DDEntity mainEntity = null;
 
        Vector<Vector<String>> descList = new Vector<Vector<String>>();
        // Columns and search fields are numbered from 1 (description1, description2, ...). The
        // heading comes first from an explicit heading, then from sourceAttribute on the
        // sourceEntity table, then from the attribute named by name.
        while (descNodes.next()) {
       	
	     	String descName = "description" + (descCount + 1);
	     	Vector<String> descInfo = new Vector<String>();	
	     	
	     	
	     	String desc = descNodes.getText("name");
	     	String sourceEntity = descNodes.getText("sourceEntity");
	     	String sourceAttribute = descNodes.getText("sourceAttribute");
	     	String heading = descNodes.getText("heading");
	     	
    		String returnDesc = descNodes.getText("returnDesc");
    		String descHeading = "";
    		
    		if (!heading.equals("")) {
	     		descHeading = heading;
	     	} 
    		else if (!sourceEntity.equals("") && !sourceAttribute.equals("")) {
	     		DDEntity sourceDDEntity = NorbeLio.findEntity("phinza", EntityType.TABLE, sourceEntity);
	     		if(sourceDDEntity != null) {
	     			descHeading = getHeading(sourceDDEntity, sourceAttribute, lang);
	     			// mainEntity is set only when no explicit heading is given, so after the loop
	     			// it holds the entity from the last such keyDesc, or null if there was none.
	     			mainEntity = sourceDDEntity;
	     		}
	     		else {
	     			descHeading = getHeading(entity, desc, lang);
	     			mainEntity = entity;
	     		}
	     	}
	     	else {
	     		descHeading = getHeading(entity, desc, lang);
	     		mainEntity = entity;
	     	}
	     	// The type always comes from the request's own entity using the desc name, even when
	     	// the heading came from sourceEntity.
	     	fieldType = getFieldType(entity, desc);
	     	
	     	// Save attribute details for use later as queries are run
	     	descInfo.addElement(desc);
	     	descInfo.addElement(descHeading);
	     	descInfo.addElement(fieldType);
	     		
		    addToDefn = addToDefn +
		          "\t<column>\n" +
		          "\t\t<name>" + descName + "</name>\n" +
		          "\t\t<heading>" + XData.xmlFmt(descHeading) + "</heading>\n" +
		          "\t\t<type>label</type>\n" +
		          "\t\t<value>" + desc + "</value>\n" +
		          "\t</column>\n";
		    
		    // An empty or any non-N returnDesc (case-insensitive) adds a hidden key column, so the
		    // description value is returned along with the key.
		    if(!returnDesc.equalsIgnoreCase("N")) {
		    	addToDefn = addToDefn +
		          "\t<column>\n" +
		          "\t\t<name>hiddenKey_" + descName + "</name>\n" +
		          "\t\t<type>hiddenKey</type>\n" +
			      "\t\t<value>" + desc + "</value>\n" +
			      "\t</column>\n";	    	
		    }
		    
		    // Create XML to display these attributes as input field
		    String descFieldName = "description" + (descCount + 1);
		    // One input field per description, saved under the same name that handler later reads
		    // with getRequestValue.
		    fdSearch.startField(descFieldName, 3);
		    fdSearch.saveAs("description" + (descCount + 1));
		    descList.addElement(descInfo);
		    
		    descCount++;
        }
        
        // descriptionCount is stored as a string.
        uh.setValue("mainEntity", mainEntity);
        uh.setValue("descriptionInfo", descList);
        uh.setValue("descriptionCount", "" + descCount);
        
        // Add the search button
        fdSearch.startField("searchButton", 1);
        // The button calls the searchForItem function.
        fdSearch.addFunction("searchForItem", 101, 1, null);

        uh.setXml("section0_search_fieldDefinition", fdSearch.getDefinition());
        
		// The Select column's callback selectItem returns the chosen row; this text also closes
		// the table's field element.
		addToDefn = addToDefn +
			" \t<column>\n" +
			" \t    <name>selectButton</name>\n" +
			" \t    <heading>Select</heading>\n" +
			" \t    <type>button</type>\n" +
			" \t    <label>selectButton</label>\n" +
			" \t    <callback>selectItem</callback>\n" +
			" \t</column>\n" +
			"</field>\n";
		
	    
		fdList.appendSectionXml(addToDefn);	    
	    uh.setXml("section1_list_fieldDefinition", fdList.getDefinition());
    	        	    
	    // Update the xpc element to allow a "select" of all records
	    Element elem = (Element)input.getNode("/xpc/*", 0);
	    elem.setAttribute("maxRecords", "-1");
	    elem.setAttribute("firstRecord", "0");
	    input.notifyDocumentChanged();
	    
	    uh.setXml("sourceInput", input);
	    uh.setXml("otherParam", otherParam);
	    
	    return true;	
	}
	
	
	/**
	 * Handle most AJAX requests for this module.
	 *
	 * @param uh
	 * @param sectionNo
	 * @param loadingInitialData
	 * @return
	 * @throws EvnoriaException
	 * @throws ServletException
	 * @throws IOException
	 */
    @Override
    public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
            throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		AltLang lang = new AltLang(req, res, "phinza");
		
		// The op parameter is expected on every request; if it is null, equals throws, and
		// appServletCode passes the exception to handleException.
		if (sectionNo == 0) {
			String operation = req.getParameter("op");
			if (operation.equals("select")) {	
				
				// Get the key from hidden key field and save it for return parameter
				String skSerialSchemeLink = req.getParameter("skSerialSchemeLink");
				// A select in section 0 requires skSerialSchemeLink and throws EvnoriaException
				// without it.
				if (skSerialSchemeLink == null) {
					throw new EvnoriaException("Expected parameter 'skSerialSchemeLink'");
				}

				// Select the skSerialScheme record
				String name = "phinza.D.skSerialScheme";
				String xml =
					"<xpc>\n" +
					"  <" + name + " method=\"select\">\n" +
					"    <skSerialSchemeLink>" + XData.xmlFmt(skSerialSchemeLink) + "</skSerialSchemeLink>\n" +
					"  </" + name + ">\n" +
					"</xpc>";
				// The record is fetched by link under the name skSerialScheme_data before section
				// 0 is forwarded to edit mode.
				xpc(req, res, new XData(xml), "select;notfound", "skSerialScheme_data");
				
				// Save the selected key
				uh.setValue("skSerialSchemeLink", skSerialSchemeLink);
				
				// Show the selected record
				return forwardToSection(req, res, 0, "edit");			
			}
			
			// Default sections is to go to the search panel
			return forwardToSection(req, res, 0, "search");	
		}
		else {
	    	// Only op "search" runs a query; any other op shows the blank panel.
	    	String operation = req.getParameter("op");

			if (operation.equals("search")) {
				// Call to search functionality
				XData sourceInput = uh.getXml("sourceInput", 2);
				// Copied from the stored request each time, so conditions from an earlier search
				// are not added to the stored one.
				XData input = new XData(sourceInput.getXml());
	     	
				// Now add in fields for search of attributes
				Node entityNode = input.getNode("/*/*", 0);	
				Vector<Vector<String>> descList = (Vector<Vector<String>>)uh.getValue("descriptionInfo");
				DDEntity mainEntity = (DDEntity)uh.getValue("mainEntity");
				Enumeration<Vector<String>> enumx = descList.elements();
				while (enumx.hasMoreElements()) {
					Vector<String> descInfo = enumx.nextElement();
					String descField = descInfo.elementAt(0);
					String descFieldType = descInfo.elementAt(2);
					String descValue = uh.getRequestValue(descField);
					// Descriptions with no value, or an empty one, add no condition.
					if (descValue != null && !descValue.equals("")) {
						String setWildCard = "%";
						boolean wildcardFound = false;
						
						// A % anywhere, or a ? after the first character, means the value is used
						// as typed; otherwise it is wrapped in %. For example "abc" becomes
						// "%abc%", "ab%" stays "ab%", and "?ab" becomes "%?ab%".
						int percentIndex = descValue.indexOf("%");
						int questionIndex = descValue.indexOf("?");
						
						if (percentIndex >= 0 || questionIndex > 0) {
							setWildCard = ""; // Leave in any wildcards entered
							wildcardFound = true;
						}  
						
						if (descFieldType.equals("VARCHAR") || descFieldType.equals("TEXT")) {
							// Get the descField attribute
							DDAttribute attribute = null;
							if (mainEntity != null) {
								attribute = mainEntity.findAttribute(descField);
							}

		
							// Multi-language text fields replace any plain element for the field
							// with a whereClause. It matches the primary column with like, or,
							// when the primary column is null or empty, matches the secondary
							// column instead.
							if (attribute != null && attribute.g_MultiLanguage()) {	
								// Create where xml to perform all of the alternate language field checking
								Node node = null;
								// If the element is not found, node stays null and the condition
								// goes directly under the entity node.
								try {
									node = input.getNode("/*/*/" + descField, 0);
								} catch (XDataNotFoundException e) {}
								Node parentNode = null;
								if (node != null) {
									parentNode = node.getParentNode();
									parentNode.removeChild(node);
								} else {
									parentNode = input.getNode("/*/*", 0);
								}
								
								String attrib1 = descField;
								String attrib2 = descField + "AltLang";
								// The alternate-language column becomes primary when lang asks for
								// it. For example, for field "name" the condition is nameAltLang
								// like "%x%", or nameAltLang null or empty and name like "%x%".
								if (lang.useAlternateLanguage()) {
									attrib1 = descField + "AltLang";
									attrib2 = descField;
								}
			
								String xml = "<whereClause>\n" +
										   "   <expr op='or'>\n" +
										   "      <expr op='like' returnType='char'>\n" +
										   "         <operand>" + attrib1 + "</operand>\n" +
										   "         <operand type='literal'>" + setWildCard + XData.xmlFmt(descValue) + setWildCard + "</operand>\n" +
										   "      </expr>\n" +
										   "      <expr op='and'>\n" +
										   "         <expr op='or'>\n" +
										   "            <expr op='isnull'>\n" +
										   "               <operand>" + attrib1 + "</operand>\n" +
										   "            </expr>\n" +
										   "            <expr op='eq' returnType='char'>\n" +
										   "               <operand>" + attrib1 + "</operand>\n" +
										   "               <operand type='literal'></operand>\n" +
										   "            </expr>\n" +
										   "         </expr>\n" +
										   "         <expr op='like' returnType='char'>\n" +
										   "            <operand>" + attrib2 + "</operand>\n" +
										   "            <operand type='literal'>" + setWildCard + XData.xmlFmt(descValue) + setWildCard + "</operand>\n" +
										   "         </expr>\n" +
										   "      </expr>\n" +
										   "   </expr>\n" +
										   "</whereClause>";
								XData whereData = new XData(xml);
								XData.createChild((Element)parentNode, whereData.getRootElement());			  	
							} else {
								// Replace with a simple where clause
								input.replace(entityNode, descField, setWildCard + descValue + setWildCard);	 
								Element elem = (Element)input.getNode("/*/*/" + descField, 0);
								elem.setAttribute("op", "like");
							}
					    } else if (descFieldType.equals("INTEGER")) {
					    	// For an INTEGER, if replace or the element lookup throws, the value
					    	// becomes "0" and the equality condition is set again.
					    	try {
					    		input.replace(entityNode, descField, descValue);
								Element elem = (Element)input.getNode("/*/*/" + descField, 0);
								elem.setAttribute("op", "=");
					    	} catch (Exception ex) {
					    		descValue = "0";
					    		input.replace(entityNode, descField, descValue);
								Element elem = (Element)input.getNode("/*/*/" + descField, 0);
								elem.setAttribute("op", "=");
					    	}
		
					    } else { 	
						    // Other types are matched exactly, with % and ? removed; "12%3"
						    // becomes "123".
						    if (wildcardFound) {
						    	descValue = NorbelioUtils.replaceStr(descValue, "%", "");
						    	descValue = NorbelioUtils.replaceStr(descValue, "?", "");
						    }
						    input.replace(entityNode, descField, descValue);
					    }
					}	   
				}  
		        
				// Include in where that PseudoDelete is not set
				String pseudoDelete = "<whereClause>\n" +
			      "      <expr op='or'>\n" +
			      "           <expr op='isnull'>\n" +
			      "\t             <operand>ttPseudoDelete</operand>\n" +
			      "           </expr>\n" +
			      "           <expr op='eq' returnType='char'>\n" +
			      "\t\t         <operand>ttPseudoDelete</operand>\n" +
			      "\t\t      -   <operand type='literal'>N</operand>\n" +
			      "           </expr>\n" +
			      "      </expr>\n" +
			      "  </whereClause>\n";   	
				XData data = new XData(pseudoDelete);
				Node parentNode = input.getNode("/*/*", 0);
				XData.createChild((Element)parentNode, data.getRootElement());    
	
				// Notifies XData of the DOM changes made above before the request is run.
				input.notifyDocumentChanged();

				// Execute the search
				xpc(req, res, input,
					"select;notfound", "searchpopup_data");
						
				// Forward to results
				return uh.forwardToPanel(1, P_list);	
			}	
			
			// Sections other than 0, including -1 when no section is sent, show the blank panel
			// unless the op is search.
			return uh.forwardToPanel(1, P_blank);	
		}
	}

	
	/**
     * This method is called on the first visit to this application (i.e. this
     * module), when we redirect the user to the HTML page.
     * 
     * @param uh
     * @return
     * @throws ServletException
     * @throws IOException
     * @throws EvnoriaException 
     */
    @Override
    public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException
	{    	
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		// Sends the browser to the page after first-entry setup.
		return forwardToPage(req, res, "page");
	}
    
    
    /**
     * Process a browser request.
     * 
     * @param req
     * @param res
     * @param uh
     * @return
     * @throws ServletException
     * @throws IOException
     */
	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res,  UimHelper uh)
	    throws ServletException, IOException
	{
	   try {
			HttpSession session = req.getSession();
			// Recorded on every request under "search_module", which is not the "module" key init
			// falls back to.
			session.setAttribute("search_module", this.getClass().getName());

			// Is this the initial invocation of this module?
			if (uh.justEntered()) {
			    // This is the first time this module has been called.
			    if(!init(uh))
			    	return null;
			    uh.setValue("contextRoot", contextRoot(req, res));
			    uh.setValue("serverUrl", ServletUiModule.serverUrl(req, res));
			    uh.setValue("servletUrl", servletUrl(req, res));
	        
			    // Check whether wants debug.
		        String debugLevel = uh.getInput("debugLevel");
		        if (debugLevel != null && !debugLevel.equals("")) {
		        	try {
		        		// A non-numeric debugLevel becomes an EvnoriaException, handled by the
		        		// catch below.
		        		setDebugLevel(Integer.parseInt(debugLevel));
		        		String clientDebugLevel = "" + getClientDebugLevel();
		        		uh.setValue("debugLevel", clientDebugLevel);
		        	} catch (NumberFormatException e) {
		        		throw new EvnoriaException("Invalid value for input parameter 'debugLevel' (" + debugLevel + ")");
		        	}
		        }
	        
			    // Load the data and field definitions for any mode which should be preloaded.
			    XData pageDef = uh.getXml("pageDefinition", 2);
			    // sectionNo counts section elements from 0, and handler runs with
			    // loadingInitialData true only where preload starts with Y in either case.
			    XNodes sections = pageDef.getNodes("/*/section");
			    int sectionNo = 0;
			    while (sections.next()) {
			    	// See if this section should be preloaded.
			    	String preload = sections.getText("preload");
			    	if (preload.toUpperCase().startsWith("Y")) {
			    		handler(uh, sectionNo, true);
			    	}
			    	++sectionNo;
			    }

			    // Now forward to the first screen.
			    return firstTimeHandler(uh);
			} 
			
			String cancel = uh.getRequestParameter("cancel");
			// Only an empty cancel value or "Button" clears stored values and jumps back; other
			// values carry on to section handling.
			if (cancel != null && (cancel.equals("") || cancel.equals("Button") )) {
				// Clear values from the session, then jump back to the item where we started.
				uh.clearValuesAndXmls();
				return jumpBack(req, res);
			}
				
	        
			// See what section is being addressed.
			String section = req.getParameter("section");
			// "section3" and "3" both give 3, and no parameter gives -1. Text such as "sectionX"
			// throws EvnoriaException.
			int sectionNo = -1;
			if (section != null) {
			   try {
			        String numStr = section;
			        if (section.startsWith("section")) {
			        	// See if we have been given "section3".
			            numStr = section.substring(7);
			        }
			        sectionNo = Integer.parseInt(numStr);
			    } catch (NumberFormatException e) {
			    	throw new EvnoriaException("Invalid value for section parameter (" + section + ")");
			    }
			}
	        
			// Store the URL of this request
			String url = servletUrl(req, res)
			         + "?"
			         + req.getQueryString();
			// Stored per section, for example "section1_url", along with the current section name.
			uh.setValue("section" + sectionNo + "_url", url);
			uh.setValue("section", "section" + sectionNo);
			uh.setValue("currentMode", "--mode not set--");
			return handler(uh, sectionNo, false);
        }
        catch (EvnoriaException e) {
        	// Both catches report through handleException and return null, so no exception leaves
        	// this method.
        	handleException(req, res, e);
        	return null;
        }
        catch (Exception e) {
        	handleException(req, res, e);
        	return null;
        }
	}
}

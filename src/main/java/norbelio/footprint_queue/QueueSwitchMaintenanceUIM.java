package norbelio.footprint_queue;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.TabHelper;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;
import norbelio.workflow.WfInstance;

/**
 * AJAX maintenance module for queue switches. Section 0 holds search, add and the configured tabs;
 * section 1 holds the result list and the switch-mode editor.
 */
public class QueueSwitchMaintenanceUIM extends AjaxUIM
{
    private static final long serialVersionUID = 1135681819992410329L;
	/**
	 * The static register is shared by every instance, so the panels below are registered once per
	 * class load, not per page.
	 */
	private static UimRegister register = new UimRegister();
    @Override
    public UimRegister getRegisteredItems() { return register; }

    
    // Define the different panels used by this module.
    private static final RPanel P_list= register.panel("list");
    private static final RPanel P_switchModes= register.panel("switchModes");
    private static final RPanel P_blank1= register.panel("blank1");
    private static final RPanel P_search= register.panel("search");
    private static final RPanel P_blank0= register.panel("blank0");
    private static final RPanel P_add0= register.panel("add0");
    
   
    
    
  // Constants for configuration information on tabs for this UIM
    private static final String CONFIG_DIRECTORY = "conf";
    private static final String CONFIG_FILENAME = "queueSwitch.conf";
    public static final String TAB_CONFIG_NAME = "queueSwitchTabConfig";
    
	
    /**
     * Default constructor. Typically does nothing in AJAX classes.
     * Use init(uh) to initialise the page, instead.
     * 
     * @throws UiModuleException
     */
    public QueueSwitchMaintenanceUIM() throws UiModuleException
    {
    }
    
    
    /**
     * Initialize the page.
     * 
     * Note that is all information is stored in XML data.
     * 
     * @return true
     * @throws ServletException
     * @throws IOException 
     * @throws EvnoriaException 
     */
    @Override
    public boolean init(UimHelper uh)  throws EvnoriaException, ServletException, IOException
    {
      	// Load the configuration for the tabs
      	String fileName = uh.cfgFilename(CONFIG_DIRECTORY, CONFIG_FILENAME);
      	// The whole page depends on this file; if it is missing, init fails with an IOException
      	// before any page state is set.
      	FileInputStream is = new FileInputStream(fileName);
      	XData config = new XData(is);
      	is.close();
      	// Called only for its effect of getting the document from the config; the result is not
      	// used.
      	config.getDocument();
      	uh.setXml(TAB_CONFIG_NAME, config);
      	// Reads the config back by name, so the tab handling below and in handler() works on the
      	// copy stored in uh.
      	XData conf = uh.getXml(TAB_CONFIG_NAME, 2);
 		XNodes tabs = conf.getNodes("./tab");
 		Hashtable<String,String> tabNames = new Hashtable<String,String> ();
 		tabs.first();
 		// Rows named "newline" only mark layout, so they are skipped. A tab without a name throws
 		// here, because equals is called on the result of getText.
 		while (tabs.next()) {
 			String name = tabs.getText("name");
 			if (name.equals("newline")) {
 				continue;
 			}
 			String pluggin = tabs.getText("pluggin");
 			// A duplicate tab name replaces the earlier plugin. The map is built but not read
 			// again in this method.
 			tabNames.put(name, pluggin);
 		}
      
      	// Sort out what mode the page should be displayed in initially, based on the calling parameters.
      	// This determines the initial mode and the initial function to set the mode.
       	String queueSwitchName = "";
      	String initialPageMode;
      	// A null key means no document link was given, so the request input decides. An empty key
      	// means a new record. Any other key is the name of the switch to edit.
      	String key = WfInstance.documentLink_getKey(uh, "wfQSwitch");
      	if (key == null) {
      		queueSwitchName = uh.getInput("//queueSwitchName");
      		// An empty name from the request falls through to search mode, the same as when the
      		// name is absent.
      		if (!queueSwitchName.equals("")) {
          		initialPageMode = "edit";
      		} else {
      			initialPageMode = "search";
      		}
      	} else if (key.equals("")) {
      		initialPageMode = "add";
      	} else {
      		queueSwitchName = key;
      		initialPageMode = "edit";
      	}
      
      	// The page wil display a particular mode initially, based on initialPageMode.
		// Create a JavaScript function to display that particular mode.
		StringBuffer initFunction = new StringBuffer();
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		initFunction.append(" appSetCallbacks(0);\n");
		if (initialPageMode.equals("edit")) {
			// Escape the name so it stays inside the JavaScript string literal
			String jsName = queueSwitchName.replace("\\", "\\\\").replace("'", "\\'");
			// Backslashes are escaped before quotes. Doing it the other way round would double the
			// backslash added in front of each quote and end the string literal early.
			initFunction.append(" selectQSwitchOnLoad('" + jsName + "');\n");
		} else if (initialPageMode.equals("add")) {
			initFunction.append(" addButtonPressed();\n");
		} else {
			initFunction.append(" initialSearch();\n");
		}
		initFunction.append("}\n");

		
		// Create the XML defining the section, with the javascript function for the initial mode.
    	String xml = ""
			+  "<multiPartScreen>\n"
			+  "  <section>\n"
			+  "	   <mode>search</mode>\n"
			+  "    <mode>add0</mode>\n"
			+  "    <mode>general</mode>\n"
			+  "    <mode>switchModes</mode>\n"
			+  "    <mode>blank0</mode>\n"
			+  "    <initialMode>search</initialMode>\n"
			+  "  </section>\n"
			+  "  <section>\n"
			+  "    <mode>list</mode>\n"
			+  "    <mode>switchModes</mode>\n"
			+  "    <mode>blank1</mode>\n"
			+  "  </section>\n"
			+  "  <initFunction>\n"
			+  "    <name>initialisePage</name>\n"
			+  "    <javascript>"+ XData.xmlFmt(initFunction.toString()) + "</javascript>\n"
			+  "  </initFunction>\n"
			+  "</multiPartScreen>\n";
		// The init function is XML-escaped before it is embedded. initialMode is always "search";
		// the init function then moves the page to edit or add when needed.
		uh.setXml("pageDefinition", new XData(xml));
		
    	
    	// Define the XML that defines the search/add pages.
    	XmlSectionDefinition fd = new XmlSectionDefinition(); 
	  	fd.startField("queueSwitchName", 3);
	  	fd.startField("description", 3);
	  	fd.startField("searchButton", 1);
	  	// The search button calls the searchForSwitch function, which sends op=search to section
	  	// 1.
	  	fd.addFunction("searchForSwitch", 101, 1, null);
	  	uh.setXml("section0_search_fieldDefinition", fd.getDefinition());
    	
	  	// Define the XML for creating a blank record
	  	fd = new XmlSectionDefinition();
        String addToDefn = "<field>\n"
            + "<type>section</type>\n"
            + "<label>Switch Master Record</label>\n"
            + "</field>\n";
        fd.appendSectionXml(addToDefn);
	  	fd.startField("queueSwitchName", 3);
	  	// saveAs names the reply fields that xmlUpdateFromReply reads when op=save inserts the
	  	// record.
	  	fd.saveAs("queueSwitchName");
	  	fd.startField("description", 3);
	  	fd.saveAs("description");
		uh.setXml("section0_add_fieldDefinition", fd.getDefinition());
		

    	// Define the XML used to display the list of records.
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQSwitch");
    	fd = new XmlSectionDefinition();
		// Add a section to the screen, with the heading
        addToDefn = "<mode>\n"
        	+ "<name>Switch Mode</name>\n"
        	+ "<description>Display list of records</description>\n"
        	+ "</mode>\n";
        fd.appendSectionXml(addToDefn);
        // Add a table
        addToDefn = ""
        	+ "<field>\n"
        	+ "	<type>table</type>\n"
        	+ "	<name>row</name>\n"
        	+ "	<name>attribute</name>\n"
        	+ "	<sortableColumns>Y</sortableColumns>\n"
        	+ "	<tableData>switchList_data</tableData>\n"
        	+ "	<rowDescription>Attribute</rowDescription>\n"
        	+ "	<rowData>/*/wfQSwitch</rowData>\n"
        	
        	+ "	<column>\n"
        	+ "		<name>queueSwitchName</name>\n"
        	+ "		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "queueSwitchName")) + "</heading>\n"
        	+ "		<type>label</type>\n"
        	+ "		<value>queueSwitchName</value>\n"
        	+ "	</column>\n"
        	
        	+ "	<column>\n"
        	+ "		<name>description</name>\n"
        	+ "		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "description")) + "</heading>\n"
        	+ "		<type>label</type>\n"
        	+ "		<value>description</value>\n"
        	+ "	</column>\n"
        	
        	+ " <column>\n"
        	+ "     <name>selectButton</name>\n"
        	+ "     <heading>" + XData.xmlFmt(uh.getString("Select", null)) + "</heading>\n"
        	+ "     <type>button</type>\n"
        	+ "	    <label>selectButton</label>\n"
        	+ "	    <callback>selectSwitch</callback>\n"
        	+ "	</column>\n"
        	
        	+ "	<column>\n"
        	+ "	        <name>hiddenKey_queueSwitchName</name>\n"
        	+ "	        <type>hiddenKey</type>\n"
        	+ "	        <value>queueSwitchName</value>\n"
        	+ "	</column>\n"
        	
        	+ "</field>\n";
        fd.appendSectionXml(addToDefn);
		uh.setXml("section1_list_fieldDefinition", fd.getDefinition());
      	
		// Define the XML used to display tabs,
		// with the correct field definitions for each tab. 
		TabHelper.initForAllTabs(this, uh, 0, conf);
		
		

    	// Define the XML used to display the edit switch modes screen.
    	fd = new XmlSectionDefinition();
        // The field names must match the wfQSwitchMode columns that saveSwitchMode puts.
        fd.startField("switchMode", 1);
        fd.saveAs("switchMode");
        
        fd.startField("description", 1);
        fd.saveAs("description");
        
		fd.startField("saveSwitchMode", 1);
		fd.addFunction("saveSwitchMode", 101, 1,  null);
        uh.setXml("section1_switchModes_fieldDefinition", fd.getDefinition());
		

    	// Initial state of the page.
        uh.setValue("section", "section0");
        uh.setValue("initialPageMode", initialPageMode);
        uh.setValue("currentMode", "search");
    	uh.setValue("queueSwitchName", "");
    	return true;
    }
	

	  
	  
    /**
     * Handles the requests for this module. This is called after init(), but will also get called
     * to handle any submit from the page.
     */
    @Override
    public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
        throws ServletException, IOException, EvnoriaException
    {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();

        // Handle
        if (sectionNo == 0) {
        	String operation = req.getParameter("op");
        	// A request with no "op" parameter throws a NullPointerException here, because the
        	// result is not checked for null.
        	if (operation.equals("select")) {
                String queueSwitchName = req.getParameter("queueSwitchName");
        		if (queueSwitchName == null) {
        			throw new EvnoriaException("Expected parameter 'queueSwitchName'");
        		}
        		uh.setValue("queueSwitchName", queueSwitchName);
        		// Section 0 is reset to a blank panel; the chosen name is kept in uh for the tab
        		// plugins that load next.
        		return uh.forwardToPanel(0, P_blank0);
        		
        		
    		} else if (operation.equals("add")) {
            	return uh.forwardToPanel(0, P_add0);
        	} else if (operation.equals("save")) {
                String queueSwitchName = req.getParameter("queueSwitchName");
        		if (queueSwitchName == null) {
        			throw new EvnoriaException("Expected parameter 'queueSwitchName'");
        		}
            	XData def = uh.getXml("section0_add_fieldDefinition", 2);
            	DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQSwitch");
            	if (entity == null) throw new UiModuleException("Unknown entity: wfQSwitch");
            	String name = "phinza.D.wfQSwitch";
            	// Only the fields listed in section0_add_fieldDefinition are taken from the reply,
            	// so the insert holds the name and the description.
            	String xml = "<xpc>\n"
        					+  "  <" + name + " method=\"insert\">\n"
        			        +  uh.xmlUpdateFromReply(entity, def)
        			        +  "  </" + name + ">\n"
        			        +  "</xpc>";
            	// "done;notfound" accepts both outcomes. The name is then stored even if no row
            	// was inserted.
            	xpc(req, res, new XData(xml), "done;notfound", null);
            	uh.setValue("queueSwitchName", queueSwitchName);
        		return uh.forwardToPanel(0, P_blank0);
    		} else if (operation.equals("searchMode")) {
            	return uh.forwardToPanel(0, P_search);
        	} 
        	
            // Otherwise let the tab plugins load and display the data for the selected tab.
            XData config = uh.getXml(TAB_CONFIG_NAME, 2);
     		XNodes tabs = config.getNodes("./tab");
     		// Any other op is passed to the tab plugins named in the stored config.
     		return TabHelper.loadDataForTabSection(req, res, uh, sectionNo, loadingInitialData, this, tabs);
        }
        
        // Non-tabbed sections do the searching themselves
        
        // Handle the request for section1
        String operation = req.getParameter("op");
    	// Section 1 also needs "op"; a missing op throws the same way as in section 0.
    	if (operation.equals("search")) {
			DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQSwitch");
        	XData definition = uh.getXml("section0_search_fieldDefinition", 2);
        	

	    	// Search the back-end repository for any records that match
			String name = "phinza.D.wfQSwitch";
			String xml = "<xpc>\n"
						+  "  <" + name + " method=\"select\" maxRecords='-1'>\n"
						+   uh.xmlSearchFromReply(entity, definition, 0)
						+  "  </" + name + ">\n"
						+  "</xpc>";
			xpc(req, res, new XData(xml), "select;notfound", "switchList_data");
			
			// sort table
		    uh.sortXmlTable(1, P_list, "row", "queueSwitchName");
		    
			// display the results
			return uh.forwardToPanel(1, P_list);
			
		} else if (operation.equals("searchResult")) {
			// display the results
			return uh.forwardToPanel(1, P_list);
			
		} else if (operation.equals("sortByColumn")) {
			// sort data, then display the results
	        try {
				String columnNoStr = uh.getRequestValue("columnNo");
				int columnNo = Integer.parseInt(columnNoStr);
	        	
	    		uh.sortXmlTable(1, P_list, "row", columnNo);
	        	
	        } catch(NumberFormatException e) {
	        }
	        
			// display the results
			return uh.forwardToPanel(1, P_list);
			
		} else if (operation.equals("selectSwitchMode")) {
			String mode = req.getParameter("switchMode");
	        String name = "phinza.D.wfQSwitchMode";
			String xml = "<xpc>\n"
						+  "  <" + name + " method=\"select\">\n"
						+  "    <queueSwitchName>" + XData.xmlFmt(uh.getString("queueSwitchName")) + "</queueSwitchName>\n"
						+  "    <switchMode>" + XData.xmlFmt(mode) + "</switchMode>\n"
						+  "  </" + name + ">\n"
						+  "</xpc>";
			xpc(req, res, new XData(xml), "select;notfound", "switchModes_data");
			// "T" tells the switchModes panel to show the selected mode for editing; "F" shows the
			// full list.
			uh.setValue("editRecord", "T");;
			return uh.forwardToPanel(1, P_switchModes);
			
		} else if (operation.equals("switchModes")) {
			// display the full results
			uh.setValue("editRecord", "F");
			return uh.forwardToPanel(1, P_switchModes);
			
		} else if (operation.equals("saveSwitchMode")) {
			String queueSwitchName = uh.getString("queueSwitchName");
	    	DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQSwitchMode");
	    	XData def = uh.getXml("section1_switchModes_fieldDefinition", 2);
	    	String name = "phinza.D.wfQSwitchMode";
	    	String xml = "<xpc>\n"
					+  "  <" + name + " method=\"put\">\n"
			        +	 "    <queueSwitchName>" + XData.xmlFmt(queueSwitchName) + "</queueSwitchName>\n"
			        +  uh.xmlUpdateFromReply(entity, def)
			        +  "  </" + name + ">\n"
			        +  "</xpc>";
	    	xpc(req, res, new XData(xml), "done;notfound", null);
			uh.setValue("editRecord", "F");
			
			// re-display the full results
			return uh.forwardToPanel(1, P_switchModes);
			
        } 
    	
        // If we don't recognise it, return a blank screen.
        return uh.forwardToPanel(1, P_blank1);
    }
    
	/**
	 * Called by the general tab when it saves. It updates the wfQSwitch row from the fields the
	 * general tab defined.
	 */
	public void saveSwitch(UimHelper uh) throws EvnoriaException, ServletException, IOException
    {
    	// Save changes to the database
 		XData def = uh.getXml("section0_general_fieldDefinition", 2);
    	DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQSwitch");
    	String name = "phinza.D.wfQSwitch";
    	String xml = "<xpc>\n"
			+  "  <" + name + " method=\"update\">\n"
	        +  uh.xmlUpdateFromReply(entity, def)
	        +  "  </" + name + ">\n"
	        +  "</xpc>";
    	uh.xpc(new XData(xml), "done;notfound", null);
     }
    

    /**
     *  This function is called to start the module, after it has been initialised.
     *  Typically this just forwards to the first panel to be displayed on the page.
     */
    @Override
    public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException
    {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        // Forwards to the page shell; the initialisePage script then issues the first AJAX
        // requests.
        return forwardToPage(req, res);
    }
}

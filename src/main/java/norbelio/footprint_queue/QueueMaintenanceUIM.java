package norbelio.footprint_queue;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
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
 * A user interaction module to maintain the workflow queues.
 *
 */
public class QueueMaintenanceUIM extends AjaxUIM {
	private static final long serialVersionUID = -975581771926770284L;

	/**
	 * Holds the panels registered for this module.
	 */
	private static UimRegister register = new UimRegister();
	
	public UimRegister getRegisteredItems() {
		return register;
	}

	
	private static final RPanel P_list = register.panel("list");
	private static final RPanel P_mapping = register.panel("mapping");
	private static final RPanel P_blank1 = register.panel("blank1");
	private static final RPanel P_search = register.panel("search");
	private static final RPanel P_blank0 = register.panel("blank0");
	private static final RPanel P_add = register.panel("add");

	
	public QueueMaintenanceUIM()
			throws UiModuleException
		{
	}


	/**
	 * Standard constants
	 */
	private static final String CONFIG_DIRECTORY = "conf";
	private static final String CONFIG_FILENAME = "queue.conf";
	public static final String TAB_CONFIG_NAME = "queueTabConfig";
	
	
	
	/*
	 * A user opens the workflow queue admin menu item,
	 * indicating that they want to edit a queue.
	 * This method is called to set up the details needed
	 * to open the page.
	 */
	public boolean init(UimHelper uh)
			throws EvnoriaException, ServletException, IOException
		{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		AltLang lang = new AltLang(req, res, "phinza");
		
		
		/*
		 * Load the tab definitions from the '.conf' file
		 */
		String fileName = uh.cfgFilename(CONFIG_DIRECTORY, CONFIG_FILENAME); // Name of XML config file
		// The stream is closed only after XData has parsed it. If parsing throws, close is never
		// reached.
		FileInputStream is = new FileInputStream(fileName);
		XData config = new XData(is);
		is.close();
		// The result is discarded, so this call has no effect on the stored configuration beyond
		// whatever work the call itself performs.
		config.getDocument();
		uh.setXml(TAB_CONFIG_NAME, config);
		
		
		/*
		 * Collect the plugins referenced in the tab configuration
		 */
		XData conf = uh.getXml(TAB_CONFIG_NAME, 2);
		XNodes tabs = conf.getNodes("./tab");
		Hashtable<String,String> tabNames = new Hashtable<String,String>();
		// Entries named "newline" are skipped because they carry no plugin. A repeated tab name
		// replaces the earlier plugin in the table.
		for (tabs.first(); tabs.next();) {
			String name = tabs.getText("name");
			if (name.equals("newline")) {
				continue;
			}
			
			String pluggin = tabs.getText("pluggin");
			tabNames.put(name, pluggin);
		}
		
		
		
		
		
		/*
		 * Check if a key has been passed to the page - if
		 * so we need to load a specific queue rather than
		 * start from search mode.
		 */
		String queueName = "";
		String key = WfInstance.documentLink_getKey(uh, "wfQueue");
		String initialPageMode;
		// Three cases come from the document link. A null key means no link, so fall back to the
		// 'queueName' input, and search mode if that is empty. An empty key means add a new queue.
		// Any other key is taken as the queue name to edit.
		if (key == null) {
			queueName = uh.getInput("//queueName");
			if (!queueName.equals("")) {
				initialPageMode = "edit";
			} else {
				initialPageMode = "search";
			}
		} else if (key.equals("")) {
			initialPageMode = "add";
		} else {
			queueName = key;
			initialPageMode = "edit";	
		}

		
		
		
		// Create an initialisePage javascript function to do any initialisation that is
		// required in the browser.
		StringBuffer initFunction = new StringBuffer();
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");

		// Clear out any old callbacks on this page
		initFunction.append(" appSetCallbacks(0);\n");
		
		if (initialPageMode.equals("edit")) {
			// Select the queue so we are ready to go
			initFunction.append(" selectQueueOnLoad('" + queueName.replace("\\", "\\\\").replace("'", "\\'") + "');\n");
		} else if (initialPageMode.equals("add")) {
			initFunction.append(" addButtonPressed();\n");
		} else {
			// Perform an initial search
			initFunction.append(" initialSearch();\n");
		}
			
		initFunction.append("}\n");
		
		
		// The first section's modes are search, add, general, mapping and blank0. The second
		// section's are list, mapping and blank1. The panel names passed to forwardToPanel for
		// each section number must appear among that section's modes.
		String xml = ""
			+ "<multiPartScreen>\n"
			+ "  <section>\n"
			+ "	   <mode>search</mode>\n"
			+ "    <mode>add</mode>\n"
			+ "    <mode>general</mode>\n"
			+ "    <mode>mapping</mode>\n"
			+ "    <mode>blank0</mode>\n"
			+ "    <initialMode>search</initialMode>\n"
			+ "  </section>\n"
			
			+ "  <section>\n"
			+ "    <mode>list</mode>\n"
			+ "    <mode>mapping</mode>\n"
			+ "    <mode>blank1</mode>\n"
			+ "  </section>\n"
			
			+ "  <initFunction>\n"
			+ "    <name>initialisePage</name>\n"
			+ "    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n"
			+ "  </initFunction>\n"
			+ "</multiPartScreen>\n"
			;
		uh.setXml("pageDefinition", new XData(xml));
		
		
		/*
		 * Section 0 (search mode) is special in this case
		 * and is hard-coded here.
		 */
		XmlSectionDefinition fd = new XmlSectionDefinition();
		fd.startField("queueName", 3);
		fd.startField("description", 3);
		fd.startField("queueSwitchName", 5);
		fd.startField("searchButton", 1);
		fd.addFunction("searchForQueue", 101, 1, null);
		uh.setXml("section0_search_fieldDefinition", fd.getDefinition());
		
		
		/*
		 * Section 0 (add mode) is special in this case
		 * and is hard-coded here and just indicates that you should
		 * enter the name of the new component.
		 */
		fd = new XmlSectionDefinition();
		{
			String addToDefn = "<field>\n<type>section</type>\n<label>Queue Master Record</label>\n</field>\n";
			fd.appendSectionXml(addToDefn);
		}
		fd.startField("queueName", 3);
		fd.saveAs("queueName");
		fd.startField("description", 3);
		fd.saveAs("description");
		fd.startField("queueSwitchName", 5);
		fd.saveAs("queueSwitchName");
		uh.setXml("section0_add_fieldDefinition", fd.getDefinition());
	
		
        // This entity supplies the localised column headings for the list table below.
        DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQueue");

		
		/*
		 * Section 1 (list mode) is special in this case
		 * and is hard-coded here.
		 * 
		 * A list of search results is displayed in the list mode.
		 */
		fd = new XmlSectionDefinition();
		{
        	StringBuilder addToDefn = new StringBuilder();
    		addToDefn.append("<mode>\n");
    		addToDefn.append("<name>Queue Mode</name>\n");
    		addToDefn.append("<description>Display list of records</description>\n");
        	addToDefn.append("</mode>\n");
    		fd.appendSectionXml(addToDefn.toString());
		}
		{
        	StringBuilder addToDefn = new StringBuilder();
    		addToDefn.append("<field>\n");
    		addToDefn.append("	<type>table</type>\n");
    		addToDefn.append("	<name>row</name>\n");
    		addToDefn.append("	<name>attribute</name>\n");
    		addToDefn.append("	<tableData>queueList_data</tableData>\n");
    		addToDefn.append("	<sortableColumns>Y</sortableColumns>\n");
    		addToDefn.append("	<rowDescription>Attribute</rowDescription>\n");
    		addToDefn.append("	<rowData>/*/wfQueue</rowData>\n");
			
    		// Queue Name column
			addToDefn.append("	<column>\n");
			addToDefn.append("		<name>queueName</name>\n");
			addToDefn.append("		<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entity, "queueName")) + "</heading>\n");
			addToDefn.append("		<type>label</type>\n");
			addToDefn.append("		<value>queueName</value>\n");
			addToDefn.append("	</column>\n");

    		// Description column
			addToDefn.append("	<column>\n");
			addToDefn.append("		<name>description</name>\n");
			addToDefn.append("		<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entity, "description")) + "</heading>\n");
			addToDefn.append("		<type>label</type>\n");
			addToDefn.append("		<value>description</value>\n");
    		addToDefn.append("	</column>\n");
	    		
    		// Queue Switch Name column
			addToDefn.append("	<column>\n");
			addToDefn.append("		<name>queueSwitchName</name>\n");
			addToDefn.append("		<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entity, "queueSwitchName")) + "</heading>\n");
			addToDefn.append("		<type>label</type>\n");
			addToDefn.append("		<value>queueSwitchName</value>\n");
			addToDefn.append("		<linkEntity>wfQSwitch</linkEntity>\n");
    		addToDefn.append("	</column>\n");

			
			addToDefn.append(" <column>\n");
			addToDefn.append("     <name>selectButton</name>\n");
			addToDefn.append("     <heading>" + XData.xmlFmt(lang.getString("Select", null, "QueueMaintenanceUIM")) + "</heading>\n");
			addToDefn.append("     <type>button</type>\n");
			addToDefn.append("	    <label>selectButton</label>\n");
			addToDefn.append("	    <callback>selectQueue</callback>\n");
			addToDefn.append("	</column>\n");
			addToDefn.append("	<column>\n");
			addToDefn.append("	        <name>hiddenKey_queueName</name>\n");
            addToDefn.append("	        <type>hiddenKey</type>\n");
            addToDefn.append("	        <value>queueName</value>\n");
			addToDefn.append("	</column>\n");
			addToDefn.append("</field>\n");
			fd.appendSectionXml(addToDefn.toString());
		}
	    uh.setXml("section1_list_fieldDefinition", fd.getDefinition());

		
		TabHelper.initForAllTabs(this, uh, 0, conf);
		
		

		/*
		 * Section 1 (mapping mode) - fields of a wfQueueMapping record.
		 */
		fd = new XmlSectionDefinition();
		
	    fd.startField("wfQueueMappingLink", 1);
	    fd.saveAs("wfQueueMappingLink");
	    fd.startField("switchMode", 1);
	    fd.saveAs("switchMode");
	    fd.startField("assigneeType", 1);
		fd.addFunction("changeMappingType", 103, 1, null);
	    fd.saveAs("assigneeType");
	    fd.startField("assigneeKey", 1);
	    fd.saveAs("assigneeKey");
	    fd.startField("enabled", 1);
	    fd.saveAs("enabled");
	    fd.startField("saveMapping", 1);
		fd.addFunction("saveMapping", 101, 1, null);
		
		uh.setXml("section1_mapping_fieldDefinition", fd.getDefinition());
	

		/*
		 * We are initialised and ready to start...
		 */
		uh.setValue("section", "section0");
		uh.setValue("initialPageMode", initialPageMode);
		// 'currentMode' stays "search" even when the page opens in add or edit mode. Only the
		// 'searchMode' operation sets it again later.
		uh.setValue("currentMode", "search"); // Indicates we are in search mode, even when doing an Add
		// 'queueName' starts empty. It is filled only by the 'select' and 'save' operations, and
		// 'saveMapping' reads it back, so a mapping saved before either has run is written with an
		// empty queue name.
		uh.setValue("queueName", "");
		
		return true;
	}




	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
			throws ServletException, IOException, EvnoriaException
		{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		if (sectionNo == 0) {
			// Every request to this section must carry 'op'. If it is missing, the equals call
			// throws a NullPointerException.
			String operation = req.getParameter("op");
			/*
			 * A component has been selected, so we can
			 * now show the Blank0 panel.
			 * The actual display happens in the JavaScript.
			 */
			if (operation.equals("select")) { // select record from search list
				String queueName = req.getParameter("queueName");
				if (queueName == null) {
					throw new EvnoriaException("Expected parameter 'queueName'");
				}
				uh.setValue("queueName", queueName);
				
				return uh.forwardToPanel(0, P_blank0);
			}
			
			
			/*
			 * The add mode will show a blank, so the user can enter
			 * the name of the new queue.
			 */
			else if (operation.equals("add")) {
				return uh.forwardToPanel(0, P_add);
			}
			
			/*
			 * When the Save button is pressed in Add Mode,
			 * we receive the new queue name in the 'queueName'
			 * of the new form and create the record from the
			 * add form definition.
			 */
			else if (operation.equals("save")) {
				String queueName = req.getParameter("queueName");
				if (queueName == null) {
					throw new EvnoriaException("Expected parameter 'queueName'");
				}
				// The insert is built from the add form's definition, so only queueName,
				// description and queueSwitchName are written. The 'queueName' parameter checked
				// above is only kept in 'queueName' for later steps.
				XData def = uh.getXml("section0_add_fieldDefinition", 2);
				
		        DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQueue");
				if (entity == null) {
					throw new UiModuleException("Unknown entity: " + "wfQueue");
				}
				String name = "phinza.D.wfQueue";
				String xml = ""
		    		+ "<xpc>\n"
		    		+ "  <" + name + " method=\"insert\">\n"
		    		+ uh.xmlUpdateFromReply(entity, def) 
		    		+ "  </" + name + ">\n"
		    		+ "</xpc>";
				
				// Do the update
				xpc(req, res, new XData(xml), "done;notfound", null);
				
				// Remember the queue we just created
				uh.setValue("queueName", queueName);
				return uh.forwardToPanel(0, P_blank0);
			}

			/*
			 * The Search Mode is loaded in this section too. So we
			 * can expect an 'op=searchMode' when the user closes
			 * the page and wants to search again.
			 */
			else if (operation.equals("searchMode")) {
				uh.setValue("currentMode", "search");
				return uh.forwardToPanel(0, P_search);
			}
			
			else {				
				// Handle tab callbacks
				XData config = uh.getXml(TAB_CONFIG_NAME, 2);
				XNodes tabs = config.getNodes("./tab");
				
				// Any operation not matched above is treated as a tab callback and is handed to
				// the tabs listed in the configuration loaded by init.
				return TabHelper.loadDataForTabSection(req, res, uh, sectionNo, loadingInitialData, this, tabs);
			}
		}
		else {
			String operation = req.getParameter("op");
			
			/*
			 * The first time this panel is displayed, the page will send a
			 * 'op=search' to do the initial search.
			 * 
			 * We obtain the current definition of the search section
			 * and search for matching queues.
			 */
			if (operation.equals("search")) {
                DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQueue");

				XData definition = uh.getXml("section0_search_fieldDefinition", 2);
				
				String name = "phinza.D.wfQueue";
				String xml = ""
			    		+ "<xpc>\n"
			    		+ "  <" + name + " method=\"select\" maxRecords='-1'>\n"
			    		+ uh.xmlSearchFromReply(entity, definition, 0) 
			    		+ "  </" + name + ">\n"
			    		+ "</xpc>";
				
				xpc(req, res, new XData(xml), "select;notfound", "queueList_data");

				
				// Show the results sorted by queue name
				uh.sortXmlTable(1, P_list, "row", "queueName");
				return uh.forwardToPanel(1, P_list);
			}

			
			/*
			 * Redisplay the search results.
			 */
			else if (operation.equals("searchResult")) {
				return uh.forwardToPanel(1, P_list);
			}

			
			/*
			 * The user may sort the query results by clicking on
			 * of the headings. This reloads the result page, with
			 * the record in sorted order.
			 */
			else if (operation.equals("sortByColumn")) {
				// A missing or non-numeric 'columnNo' is ignored, and the list is shown again in
				// its current order.
				try {
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable(1, P_list, "row", columnNo);
				} catch (NumberFormatException e) {
					// Ignore it
				}
				return uh.forwardToPanel(1, P_list);
			}
			
			else if (operation.equals("selectMapping")) {
				String wfQueueMappingLink = req.getParameter("wfQueueMappingLink");
				
				// Do a select for this record
				String name = "phinza.D.wfQueueMapping";
				String xml = ""
					+ "<xpc>\n"
					+ "  <" + name + " method=\"select\">\n"
		   		 	+ "    <wfQueueMappingLink>" + XData.xmlFmt(wfQueueMappingLink) + "</wfQueueMappingLink>\n"
		    		+ "  </" + name + ">\n"
		    		+ "</xpc>";
				
				xpc(req, res, new XData(xml), "select;notfound", "mapping_data");
				
				/*
				 * We are in EDIT mode.
				 */

				uh.setValue("editRecord", "T");
				return uh.forwardToPanel(1, P_mapping);
			}
			else if (operation.equals("mapping")) {
				uh.setValue("editRecord", "F");
				return uh.forwardToPanel(1, P_mapping);
			}
			
			
			/*
			 * The save button will be pressed after entering an
			 * assigneeType and assigneeKey, and we want to save
			 * a wfQueueMapping record.
			 * Note that we will also need the queueName to be
			 * associated with this record.
			 * 
			 *      <wfQueueMapping method="put">
             *         <queueName>the name of the queue</queueName>
             *		     <assigneeType>the type of assignee</assigneeType>
             *			 <assigneeKey>the selected user or group</assigneeKey>
             *		</wfQueueMapping>
			 */
			else if (operation.equals("saveMapping")) {
				String queueName = uh.getString("queueName");
				
		        DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQueueMapping");
				XData def = uh.getXml("section1_mapping_fieldDefinition", 2);

				String name = "phinza.D.wfQueueMapping";
				String xml = ""
		    		+ "<xpc>\n"
		    		+ "  <" + name + " method=\"put\">\n"
		    		+ "    <queueName>" + XData.xmlFmt(queueName) + "</queueName>\n"
		    		+ uh.xmlUpdateFromReply(entity, def) 
		    		+ "  </" + name + ">\n"
		    		+ "</xpc>";
				
				xpc(req, res, new XData(xml), "done;notfound", null);

				/*
				 * Stay on the mapping screen, without
				 * switching to 'edit' mode.
				 */
				uh.setValue("editRecord", "F");
				return uh.forwardToPanel(1, P_mapping);
			}
	
			// Unrecognised operations in this section fall through to the blank panel, without an
			// error.
			return uh.forwardToPanel(1, P_blank1);
		}
	}
	
	public void saveQueue(UimHelper uh)
			throws EvnoriaException, ServletException, IOException
		{
		// 'section0_general_fieldDefinition' is not stored by init. It is expected to be set
		// elsewhere, such as during the tab setup, before a save happens.
		XData def = uh.getXml("section0_general_fieldDefinition", 2);
		
        DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQueue");
		String name = "phinza.D.wfQueue";
		String xml = ""
    		+ "<xpc>\n"
    		+ "  <" + name + " method=\"update\">\n"
    		+ uh.xmlUpdateFromReply(entity, def) 
    		+ "  </" + name + ">\n"
    		+ "</xpc>";
		
		// Do the update
		uh.xpc(new XData(xml), "done;notfound", null);
	}
	
	
	
	/**
	 * Called when this module is first opened.
	 * 
	 * @return The result of forwarding to the page.
	 */
	public UimResult firstTimeHandler(UimHelper uh)
			throws ServletException, IOException, EvnoriaException
		{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		return forwardToPage(req, res);
	}
	
}

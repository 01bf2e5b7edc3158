package norbelio.footprint_queue;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;

import norbelio.misc.TabHelper;
import norbelio.misc.TabPluggin;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;

public class QueueSwitchTab_switchModes extends TabPluggin {
	
	
	/**
	 * Key under which the mode records are stored with uh.setXml and read back with uh.getXml;
	 * init names it as the table's tableData, so the table shows whatever is stored here.
	 */
	public static final String DATA_NAME = "generalTab_data";
	

	@Override
	public void init(final UimHelper uh, final XmlSectionDefinition fd)
			throws ServletException, EvnoriaException, IOException {

		// The entity is used only to look up column headings for the switchMode and description
		// columns.
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQSwitchMode");
		// Create the mode for this page
		String addToDefnAdd = "<mode>\n" + "<name>switchModes" + "</name>\n"
				+ "<description>Display list of records" + "</description>\n" + "</mode>\n";
		// The page mode is appended first and the table field after it, in the order the section
		// is built.
		fd.appendSectionXml(addToDefnAdd);

		// Display the list of switch modes
		addToDefnAdd = "<field>\n"
				+ "	<type>table</type>\n"
				+ "	<name>row</name>\n"
				+ "	<name>attribute</name>\n"
				+ "	<tableData>"
				+ DATA_NAME
				+ "</tableData>\n"
				+ "	<rowDescription>Attribute</rowDescription>\n"
				+ "	<rowData>/*/wfQSwitchMode</rowData>\n"
				+ "	<column>\n"
				+ "		<name>switchMode</name>\n"
				+ "		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "switchMode")) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>switchMode</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>description</name>\n"
				+ "		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "description")) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>description</value>\n" + "	</column>\n" +

				" <column>\n" +
				" 	    <name>selectButton</name>\n" +
				" 	    <heading>Edit</heading>\n" +
				" 	    <type>button</type>\n" +
				" 	    <label>selectButton</label>\n" +
				" 	    <callback>selectSwitchMode</callback>\n" +
				" </column>\n" +
				
				// BUTTON TO DELETE MODE
				" <column>\n" +
				" 	    <name>deleteSwitchMode</name>\n" +
				" 	    <heading>Delete</heading>\n" +
				" 	    <type>button</type>\n" +
				" 	    <label>selectButton</label>\n" +
				" 	    <callback>deleteSwitchMode</callback>\n" +
				" </column>\n" +
				
				// BUTTON TO SET CURRENT SESSION MODE
				" <column>\n" +
				" 	    <name>setCurrentMode</name>\n" +
				" 	    <heading>Set As Current</heading>\n" +
				" 	    <type>button</type>\n" +
				" 	    <label>setCurrentMode</label>\n" +
				" 	    <callback>setCurrentSwitchMode</callback>\n" +
				" </column>\n" +
				
				// Display tick if this is the current switch mode
				"	<column>\n"
				+ "		<name>currentSwitchMode</name>\n"
				+ "		<type>image</type>\n"
				+ "		<value>currentSwitchMode</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "	        <name>hiddenKey_switchMode</name>\n"
				+ "	        <type>hiddenKey</type>\n"
				+ "	        <value>switchMode</value>\n"
				+ "	</column>\n"	
				+ "</field>\n";
		// The hidden key column holds each row's switchMode value, and the image column shows
		// whatever path loadDataForSection writes into currentSwitchMode.
		fd.appendSectionXml(addToDefnAdd);

	}

	@Override
	public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String tabName)
			throws ServletException, EvnoriaException, IOException {
		
		// Get the queue switch name
		String queueSwitchName = uh.getString("queueSwitchName");
		// Every later request is keyed by queueSwitchName, so the method stops here rather than
		// running updates or selects with no key.
		if (queueSwitchName == null) {
			throw new EvnoriaException("Expected value 'queueSwitchName' in AjaxUIM");
		}
		
		// See what action is required, if any
		String operation = uh.getRequestValue("op");
		// "op" may be absent when the tab is loaded normally.
		if ("setCurrentSwitchMode".equals(operation)) 
		{
			// The mode whose button was pressed.
			String selectedMode = uh.getRequestValue("switchMode");

			//*********************************************************
			//* Update the current mode of the queue switch
			//*********************************************************
			String name = "phinza.D.wfQSwitch";
			// Update keyed by queueSwitchName that writes the chosen mode into the switch's
			// currentSwitchMode; values pass through XData.xmlFmt before they go into the XML.
			String xml = ""
				+ "<xpc>\n"
				+ "  <" + name + " method=\"update\">\n"
				+ "    <queueSwitchName>" + XData.xmlFmt(queueSwitchName) + "</queueSwitchName>\n"
				+ "    <currentSwitchMode>" + XData.xmlFmt(selectedMode) + "</currentSwitchMode>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
			// The XML string is wrapped as XData and sent with uh.xpc; the result is not used.
			XData x = new XData(xml);
			uh.xpc(x, "done;notfound", null);

			
			//*********************************************************
			//* Mark the selected mode in the already loaded records
			//*********************************************************
			XData data = uh.getXml(DATA_NAME, 2);
			// This branch reuses the records already loaded under DATA_NAME instead of selecting
			// them again, so only the tick column changes.
			XNodes record = data.getNodes("/*/wfQSwitchMode");
			// Each record first gets a blank image path, so the tick moves off the old current
			// mode. For example, with modes A, B and C and B selected, A and C get "" while B gets
			// the tick path, and B's position becomes focusOnRowPos.
			for (record.first(); record.next(); ) {
				String defaultValue = "";
				String mode = record.getText("switchMode");
				if (selectedMode.equals(mode)) {
					// This is the current mode
					defaultValue = "/ttsvr/images/a/icons/tick.gif";
					uh.setValue("focusOnRowPos", "" + record.getPos());
				} 
				
				// Show the tick only for the current mode
				data.replace(record.getCurrentNode(), "currentSwitchMode", defaultValue);
			}
			// The document is marked changed and stored again under the same key, so the table
			// shows the new ticks.
			data.notifyDocumentChanged();
			uh.setXml(DATA_NAME, data);
			// Saved so that later plain loads, which read currentSwitchMode, tick the new mode.
			uh.setValue("currentSwitchMode", selectedMode);
			
		}
		else
		{
			//*********************************************************
			//* Get display value for the current mode
			//*********************************************************
			String currentSwitchMode = uh.getString("currentSwitchMode");
			
			// A delete request removes one mode record, keyed by both the switch name and the
			// mode.
			if ("deleteSwitchMode".equals(operation)) 
			{
				// Delete the mode record
				String selectedMode = uh.getRequestValue("switchMode");
				String name = "phinza.D.wfQSwitchMode";
				String xml = ""
					+ "<xpc>\n"
					+ "  <" + name + " method=\"delete\">\n"
					+ "    <queueSwitchName>" + XData.xmlFmt(queueSwitchName) + "</queueSwitchName>\n"
					+ "    <switchMode>" + XData.xmlFmt(selectedMode) + "</switchMode>\n"
					+ "  </" + name + ">\n"
					+ "</xpc>";
				XData x = new XData(xml);
				uh.xpc(x, "done;notfound", null);

				// If this was the current mode, clear the current mode as well
				if (selectedMode.equals(currentSwitchMode)) {
					// Blanks the switch's current mode when the deleted mode was the current one.
					// The local currentSwitchMode is left unchanged, but no reloaded row can match
					// it any more because that record is gone.
					name = "phinza.D.wfQSwitch";
					xml = ""
						+ "<xpc>\n"
						+ "  <" + name + " method=\"update\">\n"
						+ "    <queueSwitchName>" + XData.xmlFmt(queueSwitchName) + "</queueSwitchName>\n"
						+ "    <currentSwitchMode></currentSwitchMode>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
					x = new XData(xml);
					uh.xpc(x, "done;notfound", null);
				}
			}

			
			//*********************************************************
			//* Load the mode records for this switch
			//*********************************************************
			
			// Get the records
			String name = "phinza.D.wfQSwitchMode";
			// Selects every mode record for this switch, both on a plain load and after a delete.
			String xml = ""
				+ "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "    <queueSwitchName>" + XData.xmlFmt(queueSwitchName) + "</queueSwitchName>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
			XData xml2 = new XData(xml);
			// The result document is kept and changed in place before it is stored under
			// DATA_NAME.
			XData data = uh.xpc(xml2, "select;notfound", null);
			
			// Look through the results, looking for the current mode
			XNodes record = data.getNodes("/*/wfQSwitchMode");
			for (record.first(); record.next(); ) {
				String defaultValue = "";
				String mode = record.getText("switchMode");
				// Only the row equal to the stored current mode gets the tick path and sets
				// focusOnRowPos; every other row gets "".
				if (currentSwitchMode.equals(mode)) {
					// This is the current mode
					defaultValue = "/ttsvr/images/a/icons/tick.gif";
					uh.setValue("focusOnRowPos", "" + record.getPos());
				} 
				
				// Show the tick only for the current mode
				data.replace(record.getCurrentNode(), "currentSwitchMode", defaultValue);
			}
			// The document is marked changed before it is stored for the table to display.
			data.notifyDocumentChanged();
			uh.setXml(DATA_NAME, data);

		}

		// Forward to the tabs JSP
		return TabHelper.forwardToTabJsp(uh, 0, "switchModes", "wf_queue/queueSwitchTab-switchModes.jsp");
	}

	/**
	 * cancel, saveAndExit and saveDataForSection do nothing, so leaving this tab saves nothing.
	 */
	@Override
	public void cancel(UimHelper uh, String tabName) throws ServletException, IOException, EvnoriaException {
	}

	@Override
	public void saveAndExit(UimHelper uh, String tabName)
			throws ServletException, IOException, EvnoriaException {
	}

	@Override
	public void saveDataForSection(UimHelper uh, int sectionNo, String tabName)
			throws ServletException, IOException, EvnoriaException {
	}



}

package norbelio.footprint_queue;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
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

public class QueueTab_mapping extends TabPluggin {
	
	/**
	 * Store key shared by init, which names it as the table's tableData, and loadDataForSection,
	 * which writes the selected mappings under it.
	 */
	public static final String DATA_NAME = "mappingTab_data";
	

	@Override
	public void init(final UimHelper uh, final XmlSectionDefinition fd)
			throws ServletException, EvnoriaException, IOException {

		// Looked up only so that column headings can come from the wfQueueMapping entity.
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfQueueMapping");
		// Create the mode for this page
		String addToDefnAdd = "<mode>\n" + "<name>queueModes" + "</name>\n"
				+ "<description>Display list of records" + "</description>\n" + "</mode>\n";
		// The page mode is appended before the table field.
		fd.appendSectionXml(addToDefnAdd);

		// Display the list of queue mappings
		addToDefnAdd = "<field>\n"
				+ "	<type>table</type>\n"
				+ "	<name>row</name>\n"
				+ "	<name>attribute</name>\n"
				+ "	<tableData>" + DATA_NAME + "</tableData>\n"
				+ "	<rowDescription>Attribute</rowDescription>\n"
				+ "	<rowData>/*/wfQueueMapping</rowData>\n"
				+ "	<column>\n"
				+ "		<name>switchMode</name>\n"
				+ "		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "switchMode")) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>switchMode</value>\n"
				+ "		<linkEntity>wfQSwitchMode</linkEntity>\n"
				+ "	</column>\n"				
				+ "	<column>\n"
				+ "		<name>assigneeType</name>\n"
				+ "		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "assigneeType")) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>assigneeType</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "		<name>assigneeKey</name>\n"
				+ "		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "assigneeKey")) + "</heading>\n"
				+ "		<type>label</type>\n"
				+ "		<value>assigneeKey</value>\n" + "	</column>\n" +
				

				" <column>\n" +
				" 	    <name>selectButton</name>\n" +
				" 	    <heading>Edit</heading>\n" +
				" 	    <type>button</type>\n" +
				" 	    <label>selectButton</label>\n" +
				" 	    <callback>selectMapping</callback>\n" +
				" </column>\n" +
				
				// BUTTON TO DELETE MAPPING
				" <column>\n" +
				" 	    <name>deleteQueueMapping</name>\n" +
				" 	    <heading>Delete</heading>\n" +
				" 	    <type>button</type>\n" +
				" 	    <label>selectButton</label>\n" +
				" 	    <callback>deleteQueueMapping</callback>\n" +
				" </column>\n" +

				
				"	<column>\n"
				+ "		<name>enabled</name>\n"
				+ "		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "enabled")) + "</heading>\n"
				+ "		<type>boolean</type>\n"
				+ "		<value>enabled</value>\n"
				+ "	</column>\n"
				+ "	<column>\n"
				+ "	        <name>hiddenKey_wfQueueMappingLink</name>\n"
				+ "	        <type>hiddenKey</type>\n"
				+ "	        <value>wfQueueMappingLink</value>\n"
				+ "	</column>\n"			
				+ "</field>\n";
		// The hidden key column carries each row's wfQueueMappingLink, the same name the delete
		// branch reads from the request. The switchMode column links to the wfQSwitchMode entity.
		fd.appendSectionXml(addToDefnAdd);

	}

	@Override
	public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String tabName)
			throws ServletException, EvnoriaException, IOException {
		
		// Get the queue name
		String queueName = uh.getString("queueName");
		// The select below is keyed by queueName, so the method stops before any delete or load
		// without it.
		if (queueName == null) {
			throw new EvnoriaException("Expected value 'queueName' in AjaxUIM");
		}
		
		// See what action is required, if any
		String operation = uh.getRequestValue("op");
		// "op" may be absent when the tab is loaded normally.
		if ("deleteQueueMapping".equals(operation)) 
		{
			// Delete the mapping;
			String wfQueueMappingLink = uh.getRequestValue("wfQueueMappingLink");
			// A delete is keyed only by the link value, not by queueName.
			String name = "phinza.D.wfQueueMapping";
			String xml = ""
				+ "<xpc>\n"
				+ "  <" + name + " method=\"delete\">\n"
				+ "    <wfQueueMappingLink>" + XData.xmlFmt(wfQueueMappingLink) + "</wfQueueMappingLink>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
			XData x = new XData(xml);
			uh.xpc(x, "done;notfound", null);
		}
		
		// Now get the mapping data
		String name = "phinza.D.wfQueueMapping";
		// This select runs on every load, so after a delete the stored data no longer holds the
		// removed row.
		String xml = ""
			+ "<xpc>\n"
			+ "  <" + name + " method=\"select\">\n"
			+ "    <queueName>" + XData.xmlFmt(queueName) + "</queueName>\n"
			+ "  </" + name + ">\n"
			+ "</xpc>";
		XData xml2 = new XData(xml);
		// The result is stored under DATA_NAME for the table rather than used here.
		uh.xpc(xml2, "select;notfound", DATA_NAME);

		// Forward to the tabs JSP
		return TabHelper.forwardToTabJsp(uh, 0, "mapping", "wf_queue/queueTab-mapping.jsp");
	}

	/**
	 * cancel, saveAndExit and saveDataForSection do nothing; changes happen only through the
	 * delete in loadDataForSection.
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

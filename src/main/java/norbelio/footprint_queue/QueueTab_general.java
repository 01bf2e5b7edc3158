/*
 * Shows and saves a queue master record. init builds the section: a header, queueName, description
 * and queueSwitchName fields, a saveGeneral button and two validation functions.
 * loadDataForSection selects the wfQueue record for the helper's queueName and stores it under
 * DATA_NAME. saveDataForSection hands the save to the owning QueueMaintenanceUIM.
 */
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

public class QueueTab_general extends TabPluggin {
	
	/**
	 * Key under which the selected wfQueue record is stored by uh.xpc.
	 */
	public final String DATA_NAME = "generalTab_data";
	

	@Override
	public void init(UimHelper uh, XmlSectionDefinition fd) throws ServletException, EvnoriaException, IOException {
		
		// Display the details of general tab
		String addToDefn = "<field>\n"
				+ "<type>section</type>\n"
				+ "<label>Master Record</label>\n"
				+ "</field>\n";
		fd.appendSectionXml(addToDefn);

		// queueName
		fd.startField("queueName", 1);
		// Each field is saved under the same name it is shown with, so the save and the load refer
		// to the same values.
		fd.saveAs("queueName");
		
		// description
		fd.startField("description", 3);
		fd.saveAs("description");

		// queueSwitchName
		fd.startField("queueSwitchName", 5);
		fd.saveAs("queueSwitchName");

		// Create a button
		fd.startField("saveGeneral", 1);
		fd.addFunction("saveGeneral", 101, 1, null);
				
		// Add the validation functions for this section
		addToDefn = "\n<validationFunction>"
				+ "  <name>ttValidateNotEmpty</name>"
				+ "  <type>S</type>"
				+ "  <useUrl>N</useUrl>"
				+ "</validationFunction>\n"
				+ "<validationFunction>"
				+ "  <name>ttValidateDate</name>"
				+ "  <type>S</type>"
				+ "  <useUrl>N</useUrl>"
				+ "</validationFunction>";
		// Appended after the fields and button, so the validation functions are declared at the
		// end of the section.
		fd.appendSectionXml(addToDefn);

	}

	@Override
	public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String tabName)
			throws ServletException, EvnoriaException, IOException {
		
		// Read the Queue master record from the database
			String queueName = uh.getString("queueName");
			String name = "phinza.D.wfQueue";
			String xml = ""
				+ "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "    <queueName>" + XData.xmlFmt(queueName) + "</queueName>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
			XData xml2 = new XData(xml);
			// Passing DATA_NAME stores the result under that key instead of the method using the
			// returned value.
			uh.xpc(xml2, "select;notfound", DATA_NAME);
			// Records "general" as the current mode for the page.
			uh.setValue("currentMode", "general");

		return TabHelper.forwardToTabJsp(uh, 0, "general", "wf_queue/queueTab-general.jsp");
		
	}

	@Override
	public void cancel(UimHelper uh, String tabName) throws ServletException, IOException, EvnoriaException {
		// No underlying data to cancel
		
	}

	@Override
	public void saveAndExit(UimHelper uh, String tabName)
			throws ServletException, IOException, EvnoriaException {
	}

	@Override
	public void saveDataForSection(UimHelper uh, int sectionNo, String tabName)
			throws ServletException, IOException, EvnoriaException {
		// The cast requires this tab to run under a QueueMaintenanceUIM; any other host fails here
		// with a ClassCastException.
		QueueMaintenanceUIM mod = (QueueMaintenanceUIM)uh.getUim();
		mod.saveQueue(uh);
	}

}

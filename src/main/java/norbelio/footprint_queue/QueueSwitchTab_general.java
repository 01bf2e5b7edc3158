package norbelio.footprint_queue;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;

import norbelio.misc.TabPluggin;
import norbelio.misc.XmlSectionDefinition;

/**
 * Handles the requests for the general tab of the queue switch maintenance screen.
 *
 */
public class QueueSwitchTab_general extends TabPluggin
{
	// Name under which the data for this tab is stored
    public final String DATA_NAME = "generalTab_data";
	
    /**
     * The user has clicked cancel, to abandon any changes.
     * 
     */
	@Override
	public void cancel(UimHelper uh, String tabName) throws ServletException, IOException, EvnoriaException {
	}

	
	/**
	 * Specify the definition of all the fields on this tab.
	 * These are usually defined just once in the whole process.
	 * 
     * @throws EvnoriaException 
     * @throws ServletException 
     * @throws IOException 
	 */
	@Override
	public void init(UimHelper uh, XmlSectionDefinition fd) throws ServletException, EvnoriaException, IOException {
        // The fields saved here must match the update in QueueSwitchMaintenanceUIM.saveSwitch,
        // which reads this tab's definition.
        String addToDefn = "<field>\n"
            + "<type>section</type>\n"
            + "<label>Master Record</label>\n"
            + "</field>\n";
        fd.appendSectionXml(addToDefn);
	  	// The name is defined with type 1, unlike type 3 on the add screen, and it is still saved
	  	// so the update can find its row.
	  	fd.startField("queueSwitchName", 1);
	  	fd.saveAs("queueSwitchName");
	  	fd.startField("description", 3);
	  	fd.saveAs("description");

		fd.startField("saveGeneral", 1);
		fd.addFunction("saveGeneral", 101, 1,  null);
        // Declares the client-side validators the page may call; both use a script, not a URL.
        addToDefn = 
    		"\n<validationFunction>" +
    		"  <name>ttValidateNotEmpty</name>" +
    		"  <type>S</type>" +
    		"  <useUrl>N</useUrl>" +
    		"</validationFunction>"
    		+ "\n<validationFunction>" +
    		"  <name>ttValidateDate</name>" +
    		"  <type>S</type>" +
    		"  <useUrl>N</useUrl>" +
    		"</validationFunction>";
        fd.appendSectionXml(addToDefn);
	}

	
	/**
	 * Load the data for this tab, preparing it for viewing/editing by the user.
	 * 
	 * We then pass the forwarding onto the supplied UIM.
	 * 
     * @throws EvnoriaException 
     * @throws ServletException 
     * @throws IOException 
	 */
	@Override
	public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String tabName)
				throws ServletException, EvnoriaException, IOException {
       	String queueSwitchName = uh.getString("queueSwitchName");
        
        // Get the "general" data for this queue switch.
        String name = "phinza.D.wfQSwitch";
    	String xml = "<xpc>\n"
    				+  "  <" + name + " method=\"select\">\n"
    				+  "    <queueSwitchName>" + XData.xmlFmt(queueSwitchName) + "</queueSwitchName>\n"
    				+  "  </" + name + ">\n"
    				+  "</xpc>";
    	// "notfound" is accepted, so an unknown or empty name still shows the tab, with no data.
    	XData output = uh.xpc(new XData(xml), "select;notfound", DATA_NAME);
    	
    	uh.setValue("currentMode", "general");
    	
    	// Sort out the current switch mode
    	String currentSwitchMode = "";
    	try {
    		// A missing currentSwitchMode node, or any failure reading it, leaves an empty string,
    		// so the page always gets a value.
    		currentSwitchMode = output.getText("//currentSwitchMode[1]");
    	} catch (Exception e) {
    		currentSwitchMode = "";
    	}
    	uh.setValue("currentSwitchMode", currentSwitchMode);

    	// The JSP is reached through the owning module, which takes the tab's data and mode from
    	// uh.
    	return uh.getUim().forward_internal(uh.getRequest(), uh.getResponse(), "wf_queue/queueSwitchTab-general.jsp");
	}

	
	@Override
	public void saveAndExit(UimHelper uh, String tabName) throws ServletException,
			IOException, EvnoriaException {
		
	}
		
    /**
     * Save the data for this section, by updating the queue switch record.
     * 
     * @param uh
     * @throws EvnoriaException 
     * @throws IOException 
     * @throws ServletException 
     */
    @Override
    public void saveDataForSection(UimHelper uh, int sectionNo, String tabName)  throws ServletException, IOException, EvnoriaException
	{
        // This tab works only inside QueueSwitchMaintenanceUIM; any other module fails this cast.
        QueueSwitchMaintenanceUIM mod = (QueueSwitchMaintenanceUIM) uh.getUim();
        mod.saveSwitch(uh);
    	return;
	}
    


}

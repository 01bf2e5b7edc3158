package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;

import norbelio.misc.TabPluggin;
import norbelio.misc.XmlSectionDefinition;

/**
 * Tab plugin whose fields are declared in init; its save, exit and cancel hooks do nothing.
 */
public class WorkflowTab_general extends TabPluggin {
	
    public final String DATA_NAME = "employeeTab_data";

    /*
     * We get called once for the UIM to tell us about the sections in this tab/pluggin. 
    */
    public void init(UimHelper uh, XmlSectionDefinition fd)
    		throws ServletException, EvnoriaException, IOException
    {
    	// Called before the fields are declared; they are all registered on the definition after
    	// this call.
    	fd.saveAs();
    	
    	// Details
    	fd.startField("employeeCategory", 1);
    	// Each field is placed in section 1, so the tab has a single section.
    	fd.startField("employeeStatus", 1);
    	fd.startField("employeePosition", 1);
    	fd.startField("employeeJobCode", 1);
    	fd.startField("employeeDepartment", 1);
    	fd.startField("employeeReportsTo", 1);
    	// The field name is spelt as it stands here; renaming it would change the field
    	// identifier.
    	fd.startField("employeeRestrinctions", 1);
    	
    }
    
    /*
     * UIM has called this method to display a section of this tab.
     */
    public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean firstTime, String tabName)
    	throws ServletException, EvnoriaException, IOException
    {
		// Every section and every call shows the same JSP.
		return uh.forward_internal("workflow/workflowTab-general.jsp");
    }
    
    /*
     * UIM has called this method to inform us the user wants
     * to save the data for a section, so we have the chance
     * to extract the data from the screen and save it before
     * the UIM changes to another section or tab.
     * 
     * We may call UIM methods to retrieve data we need for our processing,
     * or call UIM methods to force a transistion to another tab or screen, but
     * if we do not, the UIM will change to the next screen when we return.
     */
    public void saveDataForSection(UimHelper uh, int sectionNo, String tabName)
    	throws ServletException, IOException, EvnoriaException
    {
    }
    
    /*
     * UIM has called this method to inform us the user wants
     * to save the entire screen/wizard, so we have the chance
     * to extract the data from the screen and save it,
     * before we clean up any resources we may no longer need.
     * 
     * There are no UIM methods available to prevent the continuance of the wizard at this step.
     */
    public void saveAndExit(UimHelper uh, String tabName)
	throws ServletException, IOException, EvnoriaException 
    {
    }

    /*
     * UIM has called this method to inform us the user has
     * cancelled the wizard, so we have the chance to performing
     * cleanup that may be required.
     * 
     * There is no chance to perform UIM actions at this point.
     */
    public void cancel(UimHelper uh, String tabName)
    	throws ServletException, IOException, EvnoriaException
    {
    }
    
}

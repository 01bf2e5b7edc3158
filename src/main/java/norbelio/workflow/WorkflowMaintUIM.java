package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ButtonList;
import norbelio.misc.MultiPartScreenUIM;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;

/**
 * This module implements the update of the phinza database.
 */
public class WorkflowMaintUIM extends MultiPartScreenUIM
{
	private static final long serialVersionUID = -333504568135986500L;
    
    private static UimRegister register = new UimRegister();
    public UimRegister getRegisteredItems()
    {
    	return register;
    }

    /*
     * A panel to display the table with the search result.
     */
    private static final RPanel P_list = register.panel("list");

    /**
     * Each branch of loadDataForSection sets this and getSectionJsp reads it back, so it carries
     * per-instance state between those two calls. Branches that throw, and the fallback in section
     * 1, leave the previous value in place.
     */
    private String nextSectionPage = "workflow/multiPartSection.jsp";


    /**
     * CONSTRUCTOR
     */
    public WorkflowMaintUIM() throws UiModuleException
    {
		
    }


    @Override
    public String getPageJsp(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException,
            EvnoriaException
    {
        return "workflow/workflowMaint.jsp";
    }

    /**
     * Returns the page chosen by the most recent loadDataForSection; sectionNo is not consulted.
     */
    public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo) throws ServletException, IOException,
            EvnoriaException
    {
        // The page was chosen by the last call to loadDataForSection.
        return nextSectionPage;
    }

    /**
     * Initialise the 'phinza' page.
     */
    public void init(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException, ServletException, IOException
    {
		// Translated text is looked up for "phinza"; it is used below for the list heading.
		AltLang lang = new AltLang(req, res, "phinza");


        /*
         * Add the initFunction to the response definition.
         * This function is called by the browser when it has finished
         * loading the HTML elements.
         */
        String initFunction = "function initialisePage()\n{\n appSetCallbacks(0);\n}\n";

        // Section 0 switches between search and edit and starts in search. Section 1 holds list
        // and view. loadDataForSection relies on these section numbers.
        String xml = "" +
                "<multiPartScreen>\n" +
                "  <section>\n" +
                "	   <mode>search</mode>\n" +
                "    <mode>edit</mode>\n" +
                "    <initialMode>search</initialMode>\n" +
                "  </section>\n" +
                "  <section>\n" +
                "    <mode>list</mode>\n" +
                "    <mode>view</mode>\n" +
                "  </section>\n" +
                "  <initFunction>\n" +
                "    <name>initialisePage</name>\n" +
                "    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>\n" +
                "  </initFunction>\n" +
                "</multiPartScreen>\n";
        uh.setXml("pageDefinition", new XData(xml));



    	XmlSectionDefinition fd = new XmlSectionDefinition();

		/*
		 * Field definition for when we are searching for a phinza.
		 */
        fd.getClass(); // protect us when cut and pasting lines
		fd.startField("workflowId", 3);

        fd.getClass(); // protect us when cut and pasting lines
		fd.startField("type", 5);
	
        fd.getClass(); // protect us when cut and pasting lines
		fd.startField("description", 3);

        fd.getClass(); // protect us when cut and pasting lines
		fd.startField("searchButton", 1);
		
		// Add a handler to search for workflows.
		fd.getClass(); // protect us when cut and pasting lines
		fd.getClass(); // protect us when cut and pasting lines
		fd.addFunction("searchForWfs", 101, 1, null);
        // Saved under the name the section 1 "search" branch reads back to build its query from
        // the browser's reply.
        uh.setXml("section0_search_fieldDefinition", fd.getDefinition());


        /* 
         * Define the definition for when we're listing the contents of a table.
         */
        // Get the wf entity from the repository
        DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfWorkflow");

        // Create a field definition. We add a button to select a workflow from the table.
        ButtonList buttons = new ButtonList();
        buttons.add(ButtonList.BUTTON, "selectButton", "selectWf");

        String heading = lang.getString("Search Result", null, getClass().getName());
        // The list reads its rows from "wfList_data", the key under which the search branch stores
        // results.
        XData listDef = listFieldDefinition(req, res, entity, heading, "wfList_data", buttons, true);
        uh.setXml("section1_list_fieldDefinition", listDef);



        /*
		 * Field definition for when we are viewing/editing an existing phinza.
		 */
		fd = new XmlSectionDefinition();
        // The edit definition holds a heading plus workflowId and description. The save branch
        // builds its update from this stored definition, so fields added here affect what is
        // written.
        String addToDefn =
				"<field>\n" +
				"<type>section</type>\n" +
				"<label>Workflow Record</label>\n" +
				"</field>\n";
		fd.appendSectionXml(addToDefn);
        fd.getClass(); // protect us when cut and pasting lines
		fd.startField("workflowId", 1);
		fd.saveAs("workflowId");

        fd.getClass(); // protect us when cut and pasting lines
		fd.startField("description", 3);
		fd.saveAs("description");

		uh.setXml("section0_edit_fieldDefinition", fd.getDefinition());
    }

    /**
     * Loads data and picks the next section JSP for the requested op. Section 0 handles select,
     * save and searchMode; section 1 handles search, searchResult, sortByColumn and blank. A
     * missing workflowId in select or save raises EvnoriaException.
     */
    public void loadDataForSection(HttpServletRequest req, HttpServletResponse res, UimHelper uh, int sectionNo, boolean loadingInitialData)
            throws ServletException, IOException, EvnoriaException
    {
	
        if (sectionNo == 0)
        {
            /*
             * Search panel
             */

            /*
             * Get the operation that was requested.
             */
            String operation = req.getParameter("op");
            if (operation.equals("select"))
            {
                String key = req.getParameter("workflowId");
                if (key == null)
                    throw new EvnoriaException("Expected parameter 'workflowId'");
                String name = "phinza.D.wfWorkflow";

                // Read the one record
                String xml =
                        "<xpc>\n" +
                        "  <" + name + " method=\"select\">\n" +
                        "    <workflowId>" + XData.xmlFmt(key) + "</workflowId>\n" +
                        "  </" + name + ">\n" +
                        "</xpc>";
                // Both "select" and "notfound" replies are accepted, and the edit page is shown in
                // either case.
                xpc(req, res, new XData(xml), "select;notfound", "wf_data");

                uh.setValue("currentMode", "edit");
                nextSectionPage = "workflow/workflowMaint-s0-edit.jsp";
                return;
            }
            else if (operation.equals("save"))
            {
                DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfWorkflow");
                // Reads back the edit definition saved by init.
                XData def = uh.getXml("section0_edit_fieldDefinition", 2);
                if (entity == null)
                    throw new UiModuleException("Unknown entity: wfWorkflow");


               String key = req.getParameter("workflowId");
                if (key == null)
                    throw new EvnoriaException("Expected parameter 'workflowId'");
                String name = "phinza.D.wfWorkflow";

                // Update the database
                String xml = "<xpc>\n" +
                        "  <" + name + " method=\"put\">\n" +
                        uh.xmlUpdateFromReply(entity, def) + 
                        "  </" + name + ">\n" +
                        "</xpc>";
                // The put must answer "done". The record is then read again so the edit page shows
                // what was stored.
                xpc(req, res, new XData(xml), "done", null);

                // Now read the data
                xml =
                        "<xpc>\n" +
                        "  <" + name + " method=\"select\">\n" +
                        "    <workflowId>" + XData.xmlFmt(key) + "</workflowId>\n" +
                        "  </" + name + ">\n" +
                        "</xpc>";
                xpc(req, res, new XData(xml), "select;notfound", "wf_data");

                uh.setValue("currentMode", "edit");
                nextSectionPage = "workflow/workflowMaint-s0-edit.jsp";
                return;
            }
            else if (operation.equals("searchMode"))
            {
                uh.setValue("currentMode", "search");
                nextSectionPage = "workflow/workflowMaint-s0-search.jsp";
                return;
            }
            else
            {
                throw new ServletException("Unknown operation '" + operation + "'");
            }
        }
        else
        {
            /*
             * List/View panel
             */

            /*
             * Get the operation that was requested.
             */
            String operation = req.getParameter("op");
            if (operation.equals("search"))
            {
                /*
                 * Get the search definition.
                 */
                XData definition = uh.getXml("section0_search_fieldDefinition", 2);

                /*
                 * Search the database using the reply provided by the browser.
                 */
                // Get the wfWorkflow entity from the repository
                DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfWorkflow");

                String name = "phinza.D.wfWorkflow";

                // Execute the search
                String xml = "<xpc>\n" +
                        "  <" + name + " method=\"select\" maxRecords='-1'>\n" +
                        uh.xmlSearchFromReply(entity, definition, 0) + 
                        "  </" + name + ">\n" +
                        "</xpc>";
                // When nothing matches, the no-data page is shown in list mode and the earlier
                // wfList_data is left as it was.
                XData output = xpc(req, res, new XData(xml), "select;notfound", null);
                if (output.getRootType().equals("notfound"))
                {
                    uh.setValue("currentMode", "list");
                    nextSectionPage = "misc/noDataFound.jsp";
                }
                else
                {
                    // Save the result from the database in the UIM.
                    uh.setXml("wfList_data", output);
                    uh.setValue("currentMode", "list");
                    uh.sortXmlTable(1, P_list, "row", "workflowId");
                    nextSectionPage = "workflow/workflowMaint-s1-list.jsp";
                }
            }
            else if (operation.equals("searchResult"))
            {
                /*
                 * Show the search result again.
                 */
                uh.setValue("currentMode", "list");
                // Redisplays the stored wfList_data without querying again.
                nextSectionPage = "workflow/workflowMaint-s1-list.jsp";
            }

            else if (operation.equals("sortByColumn"))
            {
                /*
                 * Re-sort the search result.
                 */
                try {
                    String columnNoStr = uh.getRequestValue("columnNo");
                    // A non-numeric columnNo is ignored, and the list keeps its current order.
                    int columnNo = Integer.parseInt(columnNoStr);
                    uh.sortXmlTable(1, P_list, "row", columnNo);
                } catch (NumberFormatException e) { }

                uh.setValue("currentMode", "list");
                nextSectionPage = "workflow/workflowMaint-s1-list.jsp";
            }

            else if (operation.equals("blank"))
            {
                uh.setValue("currentMode", "view");
                nextSectionPage = "norbelio/generic/blankSection.jsp";
            }

            else
            {
                // An unknown op in section 1 stores a notfound placeholder under "section<n>_data"
                // instead of throwing. nextSectionPage keeps the page chosen by the previous call.
                uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
            }
        }
    }
}

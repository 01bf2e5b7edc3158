/*
 * Builds and serves a page listing the workflows returned for the signed-in user's name, with
 * sorting and a jump to a single workflow. init stores a two-section page definition and a table
 * field definition in the helper, and its browser-side initialisePage calls initialSearch once the
 * page loads. handler first checks for a show request and hands off to WorkflowTabUIM. Otherwise
 * it dispatches on the op parameter for the given section. A search stores its result under
 * workflowList, which the table definition reads through tableData, and each branch sets
 * currentMode before forwarding to a registered panel.
 */
package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.codeStatus.TtTestStatus;
import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;

/**
 * This module implements the view of all Tasks assigned to the given user.
 */
@TtTestStatus("Test_MyTasks")
public class WorkflowListUIM extends AjaxUIM {

    private static final long serialVersionUID = -1505750062438142564L;

    static Logger logger = LoggerFactory.getLogger(WorkflowListUIM.class);

    /**
     * Must stay declared above P_list and P_blank, because static fields initialise in textual
     * order and their register.panel calls would otherwise run against a null register.
     */
    private static UimRegister register = new UimRegister();
	public UimRegister getRegisteredItems()
	{
		return register;
	}

	/**
	 * Table panel in section 0, shown after a successful search and after every re-sort.
	 */
	private  static final RPanel P_list = register.panel("list");

	/**
	 * Shown in section 0 when the search finds nothing, and in section 1 for the blank operation.
	 */
	private  static final RPanel P_blank = register.panel("blank");


    /**
     * CONSTRUCTOR
     */
    public WorkflowListUIM() throws UiModuleException
    {
    }

    /**
     * Initialise the page.
     */
    public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException
    {
        /*
         * Add the initFunction to the response definition.
         * This function is called by the browser when it has finished
         * loading the HTML elements.
         */
        StringBuffer initFunction = new StringBuffer();
        // The script text is later passed through XData.xmlFmt so it can sit inside the javascript
        // element without breaking the XML.
        initFunction.append("function initialisePage()\n");
        initFunction.append("{\n");
        initFunction.append(" appSetCallbacks(0);\n");
        initFunction.append(" initialSearch();\n");
        initFunction.append("}\n");

        // Section order matters: handler's sectionNo 0 is the search/list section and 1 is the
        // blank section, matching the order of the section elements here.
        String xml = "" +
                "<multiPartScreen>\n" +
                "  <section>\n" +
                "    <mode>search</mode>\n" +
                "    <mode>list</mode>\n" +
                "  </section>\n" +
                "  <section>\n" +
                "    <mode>blank</mode>\n" +
                "  </section>\n" +
                "  <initFunction>\n" +
                "    <name>initialisePage</name>\n" +
                "    <javascript>" +
                XData.xmlFmt(initFunction.toString()) + "</javascript>\n" +
                "  </initFunction>\n" +
                "</multiPartScreen>\n";
        // Stored under pageDefinition so the multi-part screen can read the sections and the init
        // function.
        uh.setXml("pageDefinition", new XData(xml));


        /*
         * Prepare the responses for when user clicks various
         * buttons.
         */
        XmlSectionDefinition fd = new XmlSectionDefinition();


        // The definition accumulates XML in the order of appendSectionXml calls, so this mode
        // entry precedes the table field.
        String addToDefn =
                "<mode>\n" +
                "<name>listMode</name>\n" +
                "<description>Display list of records</description>\n" +
                "</mode>\n";
        fd.appendSectionXml(addToDefn);

         // The table takes its data from workflowList (set by a search) and one row per wfWorkflow
         // element under the root. Option lists map stored codes to text, e.g. an active value of
         // C is shown as Complete and an editMode of H as Hidden. The hiddenKey column carries
         // each row's workflowId, and the button column calls back selectWorkflow.
         addToDefn =
                 "<field>\n" +
                 "\t<type>table</type>\n" +
                 "\t<name>row</name>\n" +
                 "\t<name>attribute</name>\n" +
                 "\t<sortableColumns>Y</sortableColumns>\n" +
                 "\t<tableData>workflowList</tableData>\n" +
                 "\t<rowDescription>Attribute</rowDescription>\n" +
                 "\t<rowData>/*/wfWorkflow</rowData>\n" +
                 " 	<column>" +
                 " 		<name>workflowId</name>" +
                 " 		<heading>ID</heading>" +
                 " 		<type>label</type>" +
                 " 		<value>workflowId</value>" +
                 " 	</column>" +
                 " 	<column>" +
                 " 		<name>description</name>" +
                 " 		<heading>Description</heading>" +
                 " 		<type>label</type>" +
                 " 		<value>description</value>" +
                 " 	</column>" +
                 " 	<column>" +
                 " 		<name>type</name>" +
                 " 		<heading>Type</heading>" +
                 " 		<type>label</type>" +
                 " 		<value>type</value>" +
                 "			<linkEntity>wfType</linkEntity>" +
                 " 	</column>" +
                 " 	<column>" +
                 " 		<name>value</name>" +
                 " 		<heading>Value</heading>" +
                 " 		<type>label</type>" +
                 " 		<value>value</value>" +
                 " 	</column>" +
                 " 	<column>" +
                 " 		<name>active</name>" +
                 " 		<heading>Status</heading>" +
                 " 		<type>label</type>" +
                 " 		<value>active</value>" +
                 " 		<option>" +
                 " 		  <value>" + XData.xmlFmt("A") + "</value>" +
                 " 		  <description>Active</description>" +
                 " 		</option>" +
                 " 		<option>" +
                 " 		  <value>" + XData.xmlFmt("B") + "</value>" +
                 " 		  <description>Aborted</description>" +
                 " 		</option>" +
                 " 		<option>" +
                 " 		  <value>" + XData.xmlFmt("C") + "</value>" +
                 " 		  <description>Complete</description>" +
                 " 		</option>" +
                 " 		<option>" +
                 " 		  <value>" + XData.xmlFmt("D") + "</value>" +
                 " 		  <description>Deleted</description>" +
                 " 		</option>" +
                 " 		<option>" +
                 " 		  <value>" + XData.xmlFmt("I") + "</value>" +
                 " 		  <description>Inactive</description>" +
                 " 		</option>" +
                 " 		<option>" +
                 " 		  <value>" + XData.xmlFmt("N") + "</value>" +
                 " 		  <description>New</description>" +
                 " 		</option>" +
                 " 	</column>" +
                 " 	<column>" +
                 " 		<name>role</name>" +
                 " 		<heading>Role</heading>" +
                 " 		<type>label</type>" +
                 " 		<value>role</value>" +
                 " 	</column>" +
                 " 	<column>" +
                 " 		<name>editMode</name>" +
                 " 		<heading>Edit permission</heading>" +
                 " 		<type>label</type>" +
                 " 		<value>editMode</value>" +
                 " 		<option>" +
                 " 		  <value>" + XData.xmlFmt("A") + "</value>" +
                 " 		  <description>Action Req'd</description>" +
                 " 		</option>" +
                 " 		<option>" +
                 " 		  <value>" + XData.xmlFmt("D") + "</value>" +
                 " 		  <description>Display only</description>" +
                 " 		</option>" +
                 " 		<option>" +
                 " 		  <value>" + XData.xmlFmt("E") + "</value>" +
                 " 		  <description>Editable</description>" +
                 " 		</option>" +
                 " 		<option>" +
                 " 		  <value>" + XData.xmlFmt("H") + "</value>" +
                 " 		  <description>Hidden</description>" +
                 " 		</option>" +
                 " 		<option>" +
                 " 		  <value>" + XData.xmlFmt("O") + "</value>" +
                 " 		  <description>May override</description>" +
                 " 		</option>" +
                 " 	</column>" +
                 " 	<column>" +
                 " 		<name>assigneeDescription</name>" +
                 " 		<heading>Assigned to</heading>" +
                 " 		<type>label</type>" +
                 " 		<value>assigneeDescription</value>" +
                 " 	</column>" +

                 "	<column>\n" +
                 "		<name>hiddenKey_workflowId</name>\n" +
                 "		<type>hiddenKey</type>\n" +
                 "		<value>workflowId</value>\n" +
                 "	</column>\n" +

                 "	<column>\n" +
                 "		<name>selectButton</name>\n" +
                 "		<heading></heading>\n" +
                 "		<type>button</type>\n" +
                 "		<label>selectButton</label>\n" +
                 "		<callback>selectWorkflow</callback>\n" +
                 "	</column>\n" +
                 "</field>\n";
        // The full mode and table XML becomes the field definition that the P_list panel uses for
        // section 0.
        fd.appendSectionXml(addToDefn);

        /* Save the definition */
        uh.setXml("section0_list_fieldDefinition", fd.getDefinition());

        // The page opens in search mode until a search succeeds and switches it to list.
        uh.setValue("currentMode", "search");
        return true;
    }


	/**
	 * Called per request for a section; returns the result of forwarding to a panel or jumping to
	 * another module.
	 */
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException 
	{
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
		// A show request takes priority over section and op dispatch; when workflowId is absent or
		// empty it falls through to the normal handling below.
		String show = req.getParameter("show");
		if(show != null) {
			String workflowId = req.getParameter("workflowId");
			if(workflowId != null && !workflowId.equals("")) {
				// The id is escaped with xmlFmt so characters such as < or & cannot break the
				// input document.
				XData input = new XData("" +
				        "  <inputData>" + 
						"  <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>" +
						"  </inputData>");
			// Hands control to WorkflowTabUIM with an inputData element holding just the
			// workflowId.
			return jumpForwardToModule(req, res, uh, WorkflowTabUIM.class.getName(), input, null);
			}
		}
		
        // Section 0 serves search and sortByColumn; any other section number is handled by the
        // blank-only branch.
        if (sectionNo == 0)
        {
        	
            /*
             * Get the operation that was requested.
             */
            String operation = req.getParameter("op");
            // The op value picks the action; anything other than search or sortByColumn ends in a
            // ServletException.
            if (operation.equals("search"))
            {
                /*
                 * Search for tasks for the given user
                 */
                XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
                // The query is keyed on this user name, taken from the session's security object.
                String userName = security.getUserName();

                // editModes becomes an optional filter in the query, while a non-empty heading
                // replaces listHeading and an empty one leaves it unchanged.
                String editModes = uh.getInput("//editModes");
                String heading = uh.getInput("//heading");
                if (!heading.equals(""))
                {
                    uh.setValue("listHeading", heading);
                }

                // The editModes element is only emitted when editModes is non-null, so the select
                // then runs on the user name alone.
                String xml =
                        "<xpc>\n" +
                        "  <norbelio.V.jobList method=\"select\">\n" +
                        "    <userName>" + XData.xmlFmt(userName) + "</userName>\n" +
                        (editModes != null ? "    <editModes>" + XData.xmlFmt(editModes) + "</editModes>\n" : "") +
                        "  </norbelio.V.jobList >\n" +
                        "</xpc>\n";
                // Passing select;notfound names the reply types expected back; the root type of
                // the result tells which one arrived.
                XData output = xpc(req, res, new XData(xml), "select;notfound", null);
                // With no rows the blank panel is shown and the mode stays search, so workflowList
                // keeps whatever it held before.
                if (output.getRootType().equals("notfound"))
                {
                    uh.setValue("currentMode", "search");
                    return uh.forwardToPanel(0, P_blank);
                }
                // Stored under the name the table definition's tableData points at, so the list
                // panel renders these rows.
                uh.setXml("workflowList", output);
                uh.setValue("currentMode", "list");
                // Records #workflowId as the current sort key before sorting, so the first display
                // is ordered by workflow ID.
                uh.setValue("section0_list_fieldDefinition_sortValue", "#workflowId");
                uh.sortXmlTable(0, P_list, "row", "#workflowId");
                return uh.forwardToPanel(0, P_list);
            }
            else if (operation.equals("sortByColumn"))
            {
                /* Re-sort the workflow list */
                try {
                    // Column 0 sorts by #workflowId, the same key as the initial search, while any
                    // other number sorts by that column position, e.g. "3" sorts on column 3. A
                    // non-numeric value throws NumberFormatException, which is swallowed, so the
                    // list is shown again in its existing order.
                    String columnNoStr = uh.getRequestValue("columnNo");
                    int columnNo = Integer.parseInt(columnNoStr);
                    if (columnNo == 0)
                        uh.sortXmlTable(0, P_list, "row", "#workflowId");
                    else
                        uh.sortXmlTable(0, P_list, "row", columnNo);
                } catch (NumberFormatException e) { }
                uh.setValue("currentMode", "list");
                return uh.forwardToPanel(0, P_list);
            }
            else
            {
                // The op text is echoed in the message to help identify the unexpected request.
                throw new ServletException("Unknown operation '" + operation + "'");
            }


        }
        else
        {
            /*
             * Get the operation that was requested.
             */
            String operation = req.getParameter("op");
            // Section 1 only supports blank; it records the mode and shows the blank panel in
            // section 1.
            if (operation.equals("blank"))
            {
                uh.setValue("currentMode", "blank");
                return uh.forwardToPanel(1, P_blank);
            }

            else
            {
                throw new ServletException("Unknown operation '" + operation + "'");
            }
        }
    }



	/**
	 * On first entry this only forwards to the page; init and handler then drive the later
	 * requests.
	 */
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException 
    {
       HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
         return forwardToPage(req, res);
    }
}

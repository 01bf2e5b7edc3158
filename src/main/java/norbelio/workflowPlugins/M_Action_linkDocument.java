package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfError;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * WfAction: Link Document
 * ---------------------------------------
 * Open a specifed document.
*/
public class M_Action_linkDocument extends WfAction {
    /**
     * Set at load from the <uim> and <menuOption> given, and from the edit form's jumpType; it
     * decides whether config_save writes <uim> or <menuOption>.
     */
    private boolean useUimForJump = false;
    /**
     * Holds the <inputData> element, parsed at load time or from the edit form; stays null if
     * neither supplied it.
     */
    private XData inputData = null;

    public M_Action_linkDocument(WfDefinition workflowDefinition, WfNode parent) {
        super(workflowDefinition, parent);

        // documentType is mandatory; it can also be taken from the control when the action leaves
        // it empty.
        element_register("documentType",    "Type of Linked Document",      "-mandatory");
        element_register("keyName",         "Document Key",                 "-recommended");
        element_register("menuOption",      "Menu Option",                  "-hcDisplay-noWrite");
        element_register("uim",             "UIM",                          "-hcDisplay-noWrite");

        element_register("wfLinkType",      "Workflow Link Type",           null);
        element_register("refDocumentType", "Reference Linked Document",    null);
        
        element_register("inputData", "Input Data", "-hcDisplay-noWrite");

    }

    /**
	* Overridden to handle the <inputData> parameter.
     * @throws EvnoriaException
	*/
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();
		
		if (tagName.equals("inputData")) {
			// Keeps its own copy of the <inputData> node, then still passes the node to the
			// generic parser below.
			inputData = new XData(node);
		} else if (tagName.equals("uim") && !node.getTextContent().trim().equals("")) {
			// A loaded <uim> destination selects the UIM jump, as the edit form would, unless a
			// <menuOption> is set: the jump takes the menu option first.
			useUimForJump = getValue("menuOption").equals("");
		} else if (tagName.equals("menuOption") && !node.getTextContent().trim().equals("")) {
			useUimForJump = false;
		}
	
		super.load_parseElement(wfDef, def, node);
	}

    /**
	* Called when the UIM is defined by the definition, without XML elements.
	* 		<self>action1</self>
	*/
	public void load_parseNoElements(WfDefinition editor, String value)
	throws EvnoriaException
	{
		// With no child elements, only the type is recorded.
		setValue("type", "linkDocument");
	}

    /**
     * Return the JSP file to display on the workflow editor tree.
     *
     * @return            The JSP file
     */
    public String edit_treeJsp() {
        return("/norbelio/workflow/tree-action.jsp");
    }

    /**
     * Return the JSP file the workflow editor uses to display the
     * edit dialog for this object.
     *
     * @return            The JSP file
     */
    public String edit_editJsp() {
        return("/norbelio/workflow/edit-action-linkDocument.jsp");
    }

    public boolean useUimForJump() {
        return useUimForJump;
    }

    public XData getInputData() {
        return inputData;
    }

    public String getName() {
        return(getValue("name"));
    }

    public String getType() {
        return(getValue("type"));
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException{}

    /**
     * Return a string to be used when sorting this list of these objects.
     * This is only used to sort a list of these, eg as returned from WfDefinition.pluginList_get(className)
     *
     * @return A string to be used for sorting.
    */
    public String getSortString()
    {
        return("action" + "-" + getName() + "-" + getNodeId());
    }

    /**
    * Parse the filds on the jsp edit form, and update XData with the results.
    * This is only called by the Norbelio Workflow Editor.
    *
    * We handle the jump button.
    *
    */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{

		// Handle button
		String val = req.getParameter(fldName("menuOption"));
		if (val != null)
			setValue("menuOption", val);
		val = req.getParameter(fldName("jumpType"));
		// Anything other than "uimJump", including a missing parameter, selects the menu option.
		useUimForJump = (val != null && val.equals("uimJump"));
		val = req.getParameter(fldName("uim"));
		if (val != null)
			setValue("uim", val);
		
		
        // Handle the <inputData> parameter.
		val = req.getParameter(fldName("inputData"));
		// An empty or blank value leaves any earlier inputData unchanged.
		if (val != null && !val.trim().equals("")) {
			// The text is cut to start at "<inputData>"; if that tag is absent, indexOf returns -1
			// and substring throws.
			val = val.substring(val.indexOf("<inputData>"),val.length());
			inputData = new XData(val.trim());
		}
		
		element_setValueFromRequest(req, "documentType");
        element_setValueFromRequest(req, "keyName");
        element_setValueFromRequest(req, "wfLinkType");
        element_setValueFromRequest(req, "refDocumentType");

		// Let the generic handler save the remaining values
		super.edit_saveValues(req, res);
	}


    /**
     * Decide whether this node should be expandable in the workflow editor.
     *
     * @return		TRUE if it's possible, FALSE otherwise.
     */
    public boolean edit_getExpandable()
    {
		Enumeration<WfNode> enumeration = getChildren();
		while (enumeration.hasMoreElements()) {
			Object object = enumeration.nextElement();
			// Expandable only if at least one child is a WfEnabled or WfError node.
			if (object instanceof WfEnabled || object instanceof WfError)
				return true;
		}
		return false;
    }

    /**
     * Perform this action, and return status.
     *
     * Opens the linked document, optionally as a reference to a master document.
     *
     *
     * @param uh
     * @param workflow
     * @param step		The step performing this action.
     * @param control
     * @param actionType
     * @param value
     * @return TRUE if an option has been selected and further processing of this action should not occur,
     * FALSE to ignore the status returned by the action (eg to perform this action again).
     * @throws ServletException
     * @throws EvnoriaException
     * @throws IOException
     */
	public boolean performAction(
				UimHelper uh, WfInstance workflow, WfStep step, WfControl control,
				String actionType, String value)
			throws EvnoriaException, ServletException, IOException
	{
		// Make sure the <documentType> is specified
		String documentType = this.getValue("documentType");
		// The action's value wins; the control's value is used only when the action's is empty.
		if (documentType.equals("")) {
			documentType = control.getValue("documentType");
		}
		if (documentType.equals("")) {
			throw new WfException("Step " + step.getInternalName() + " uses action <linkDocument>"
					+ " but does not define <documentType>.");
		}

		// Get the workflow where this event will take place
		String wfLinkType = this.getValue("wfLinkType");
		if (wfLinkType.equals("")) {
			wfLinkType = control.getValue("wfLinkType");
		}
		XpcSecurity security = uh.getCredentials();
		long workflowId = workflow.getId();
		// "P" uses the parent workflow and "R" the root; any other value, including empty, keeps
		// this workflow's id.
		if (wfLinkType.equals("P"))
			workflowId = workflow.getParentWorkflowId();
		else if (wfLinkType.equals("R"))
			workflowId = WfInstance.getRootWorkflowId(security, workflow.getId());
		
		// If a reference document type is specified, we find the master document
		// with that key and open the input document as a reference document
		String refDocumentType = this.getValue("refDocumentType");
		if (refDocumentType.equals("")) {
			refDocumentType = control.getValue("refDocumentType");
		}

		String uim = getValue("uim");
		String menuOption = getValue("menuOption");
		// Without a reference type the document is opened directly; otherwise it is opened as a
		// reference from the master document of refDocumentType.
		if (refDocumentType.equals(""))
			WfInstance.documentLink_jumpToDocument(uh,
					workflowId, documentType, inputData, menuOption, uim);
		else
			WfInstance.documentLink_jumpToDocument(uh,
					workflowId, refDocumentType, documentType, inputData, menuOption, uim);

		// Always returns true, since documentLink_jumpToDocument handles the navigation.
		return true;
	}
	
	
    /**
     * Output the XML for this plugin in the technology definition configuration file.
     */
	public void config_save(String indent, PrintWriter out) throws WfException, EvnoriaException {

		// Only one of <uim> or <menuOption> is written, chosen by the flag set at load or when the
		// edit form was saved.
		if (useUimForJump) {
			String uim = getValue("uim");
			config_writeValue(indent, out, "uim", uim);
		} else {

			String menuOption = getValue("menuOption");	
			config_writeValue(indent, out, "menuOption", menuOption);			
		}
		
		if (inputData != null) {
			String xml = inputData.toString();
			if (!xml.trim().equals("")) {
				// Drops anything before "<inputData>" in the serialised XML; like the edit form,
				// this relies on the tag being present.
				xml = xml.substring(xml.indexOf("<inputData>"), xml.length());
			}
			out.println(indent + xml);
		}
		
		super.config_save(indent, out);
	}
	
}

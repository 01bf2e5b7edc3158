package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Node;

/**
 * A wfControl represents a control or field on the canvas (e.g. a button or an entry field).
 *
 */
public abstract class WfControl extends WfNode
{
	/**
	 * The HTML element that controls are positioned relative to when neither
	 * the control nor its step defines a <reference>.
	 */
	public static final String DEFAULT_REFERENCE = "workflowOrigin";

	/**
	 * The raw data from the optional <inputData> section.
	 */
	private XData inputData = null;

	/**
	 * Starts as NOT_DEFINED and is only set while load_calculateValues() runs or when a setter for
	 * position or size is called.
	 */
	private WfDefinition.Placement placement = WfDefinition.Placement.NOT_DEFINED;
	private int left = 0;
	private int top = 0;
	private int width = 0;
	private int height = 0;
	/**
	 * Stays empty until load_calculateValues() runs for a control whose placement is neither
	 * "html" nor "hidden".
	 */
	private String reference = "";

	/**
	 * The workflow definition this control was loaded from.
	 */
	private WfDefinition wfDef;

	/**
	 * A menu option to add to the menu-bar at the top of a control.
	 */
	private String menuOption = "";
	
	private String uim = "";

	private String linkFile = "";
	
	/**
	 * Constructor.
	 */
	public WfControl(WfDefinition workflowDefinition, WfNode parent)
	{
		// The options string is checked with indexOf, so "-readOnly-mandatory" sets both the
		// read-only and the mandatory flag.
		super(workflowDefinition, parent);
		element_register("name",	"Name", null);
		element_register("type",	"Type", "-readOnly-mandatory");
		element_register("label",	"Label", null);
		element_register("labelAltLang",	"Alt. Label", null);
		
		// Position and size elements are registered with the hard-coded display option rather than
		// shown as plain text fields.
		element_register("left",	"Left", WfElement.OPTION_HARD_CODED_DISPLAY);
		element_register("top",	"Top", WfElement.OPTION_HARD_CODED_DISPLAY);
		element_register("width",	"Width", WfElement.OPTION_HARD_CODED_DISPLAY);
		element_register("height",	"Height", WfElement.OPTION_HARD_CODED_DISPLAY);
		element_register("placement",	"Placement type", WfElement.OPTION_HARD_CODED_DISPLAY);
		element_register("reference",	"Reference HTML element", WfElement.OPTION_HARD_CODED_DISPLAY);
		element_register("status",	"Step status", null);
		element_register("step",	"Step value", null);
		// Nested elements become child nodes, and these are what isEnabled() and performAction()
		// go through.
		element_register("enabled", null, WfElement.OPTION_NESTED_ELEMENT);
		element_register("action", null, WfElement.OPTION_NESTED_ELEMENT);
	}

	@Override
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		// Keeps the definition so that getLabel() can find the source file later; this is only set
		// once an element has been parsed.
		this.wfDef = wfDef;
		String tagName = node.getNodeName();		// Node name equivelent to the XML tag

		// The <inputData> section is kept whole as XData and is never handed to the base class
		// parser.
		if (tagName.equals("inputData")) {
			inputData = new XData(node);
			return;
		}

		// By default use the base class to parse the element
		super.load_parseElement(wfDef, def, node);
	}
	
	/**
	 * A <control> with no child elements has its text taken as the type, so <control>xyz</control>
	 * gives a type of "xyz".
	 */
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		// rawData is the <control> element, containing the type.
		setValue("type", value);
	}

	/**
	 * Calculate values once all elements in the file have been loaded.
	 */
	@Override
	public boolean load_calculateValues() throws EvnoriaException
	{
		// Becomes true if any derived value changes, so the caller can see that recalculation made
		// progress.
		boolean changed = false;
		WfDefinition workflow = getDefinition();
		WfStep step = getStep();
		
		// See if the location calculation is needed
		String text = getValue("placement");
		// The placement text is case sensitive; any value other than "html" or "hidden", including
		// empty, falls through to coordinate placement.
		if (text.equals("html")) {
			// Just use the <reference> element as defined. We'll calculate when it's needed
			if (placement != WfDefinition.Placement.HTML) {
				placement = WfDefinition.Placement.HTML;
				changed = true;
			}
		} else if (text.equals("hidden")) {
			// Hidden controls don't get displayed, so no HTML element is allocated.
			if (placement != WfDefinition.Placement.HIDDEN) {
				placement = WfDefinition.Placement.HIDDEN;
				changed = true;
			}
		} else {
			

			// Try to determine the HTML element that we're
			// positioned relative to, essentially allocating the control.
			text = getValue("reference");
			// The reference is resolved in order: the control's own reference, then the step's,
			// then DEFAULT_REFERENCE.
			if (text.equals("")) {
				text = step.getValue("reference");
			}
			
			// If the reference is not given, just use this as the origin
			if (text.equals("")) {
				text = DEFAULT_REFERENCE;
			}
			// This compares object identity, not string contents, so an equal but distinct string
			// still counts as a change.
			if (reference != text) {
				reference = text;
				changed = true;
			}
			
			// Set the position of the control
			try {
				// Only values that are present and not blank are applied, so an empty element
				// keeps the current field value. Any one of these setters also switches placement
				// to COORDINATES.
				text = getValue("left").trim();
				if (!text.equals("")) {
					changed |= setLeft(workflow.convertInteger(text));
				}
			} catch(Exception e) {
				// A bad value marks this node with an error but does not stop the remaining
				// dimensions from being parsed.
				setError(ERROR_LEVEL_ERROR, "Invalid value for left: " + e.getMessage());
			}
			
			try {
				text = getValue("top").trim();
				if (!text.equals("")) {
					changed |= setTop(workflow.convertInteger(text));
				}
			} catch(Exception e) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for top: " + e.getMessage());
			}
			
			try {
				text = getValue("width").trim();
				if (!text.equals("")) {
					changed |= setWidth(workflow.convertInteger(text));
				}
			} catch(Exception e) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for width: " + e.getMessage());
			}
			
			try {
				text = getValue("height").trim();
				if (!text.equals("")) {
					changed |= setHeight(workflow.convertInteger(text));
				}
			} catch(Exception e) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for height: " + e.getMessage());
			}
		}
		
		
		// While editing, no implicit action is added, so the tree shows only the children that
		// were actually defined.
		if (!workflow.isEditing()) {
			// At run time, make sure there is an attached action.
			Enumeration<WfNode> enumeration = getChildren();
			boolean haveAction = false;
			while (enumeration.hasMoreElements()) {
				Object object = enumeration.nextElement();
				if (object instanceof WfAction) {
					haveAction = true;
					break;
				}
			}
			if (!haveAction) {
				String type = getValue("type");
				// A control with no <action> child gets one built from its own type, but only when
				// the workflow accepts that type as an action.
				if (type != null && workflow.isValidAction(type)) {
					String xml = "<action>" + type + "</action>";
					WfNode action = workflow.getNodeDependingUponType(this, new XData(xml), "action");
					// Adding the child counts as a change, so a second pass finds haveAction true
					// and does not add another.
					load_addChild(action, false);
					changed = true;
				}
			}
		}
		
		// The base class calculation runs last and its change flag is merged in.
		changed |= super.load_calculateValues();
		return changed;
	}
	
    /**
     * Get the step to which this control belongs.
     * 
     * @return
     */
	public WfStep getStep()
	{
		// Walks up through the ancestors, so a control nested more deeply still finds its step.
		// The result is null if there is no step ancestor, and many methods below use it without
		// checking.
		WfNode node = getParent();
		while (node != null) {
			if (node instanceof WfStep) {
				return (WfStep)node;
			}
			node = node.getParent();
		}
		return null;
	}
	
	/******************************************************************
	 ** edit functions
	 ******************************************************************/	
	
	@SuppressWarnings("null")
	@Override
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-control.jsp";
	}
	
	@SuppressWarnings("null")
	@Override
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-control.jsp";
	}
	
    @SuppressWarnings("null")
	@Override
   	public void doPost(HttpServletRequest req, HttpServletResponse res)
   		throws ServletException, IOException
   	{
   		// This node does not handle posted requests.
   		return;
    }
	
	/**
	 * Including the node ID keeps sort keys distinct when two controls share a name.
	 */
	@Override
	public final String getSortString()
	{
		// Sort controls by name then ID.
		return "control-" + getValue("name") + "-" + getNodeId();
	}
	@SuppressWarnings("null")
	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
		throws EvnoriaException
	{
		element_setValueFromRequest(req, "name");
		element_setValueFromRequest(req, "type");
		element_setValueFromRequest(req, "label");
		element_setValueFromRequest(req, "labelAltLang");

		element_setValueFromRequest(req, "left");
		element_setValueFromRequest(req, "top");
		element_setValueFromRequest(req, "width");
		element_setValueFromRequest(req, "height");
		element_setValueFromRequest(req, "placement");
		element_setValueFromRequest(req, "reference");

		element_setValueFromRequest(req, "status");
		element_setValueFromRequest(req, "step");

		// If the checkbox is present, its only effect is to toggle position display for the whole
		// definition, not to store a value.
		String val = req.getParameter(fldName("togglePosition"));
		if (val != null) {
			getStep().getDefinition().toggleShowPosition();
		}
		

		// Get the 'extra XML'
		String extraXML = req.getParameter(fldName("extraXML"));
		setExtraXml(extraXML);
	}
	
	/**
	 * Return true if this node can be expanded, i.e. if it has children.
	 */
	@Override
	public final boolean edit_getExpandable()
	{
		// Only children that are visible in the editor and are actions, enabled conditions or
		// errors make this node expandable.
		Enumeration<WfNode> enumeration = getChildren();
		while (enumeration.hasMoreElements()) {
			WfNode node = enumeration.nextElement();
			if (!node.edit_showInEditor()) {
				continue;
			}
			if ((node instanceof WfAction)
					|| (node instanceof WfEnabled)
					|| (node instanceof WfError)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the description for the tree that is displayed on the left.
	 * @return
	 */
	@Override
	public final String getDescription() throws EvnoriaException
	{
		String controlType = getValue("type");
		return getDefinition().getControlDescription(controlType);
	}
	
	
	
	/* **************************************************************
	 * Specific methods for this class
	 * **************************************************************/
	public String getType()
	{
		return getValue("type");
	}
	
    /**
     * Return a unique name for the field that can be used in an HTML page.
     * 
     * @return
     */
	public String getHtmlName()
	{
		// Made unique by joining the step name and the control name, for example "control_s1_ok".
		String htmlName = "control_" +  getStep().getInternalName() + "_" + getInternalName();
		
		// Return the field name
		return htmlName;
	}
	
	public String O_getHtmlName()
	{
		return getHtmlName();
	}

	/**
	 * Get the top of this control relative to the canvas.
	 * 
	 * @return
	 * @throws EvnoriaException
	 */
	public int getAbsoluteTop() throws EvnoriaException
	{
		// Adds the step's offset to the control's offset within the step; for example, a top of 10
		// in a step at 100 gives 110.
		return top + getStep().getTop();
	}

	/**
	 * Get the left of this control relative to the canvas.
	 * 
	 * @return
	 * @throws EvnoriaException
	 */
	public int getAbsoluteLeft() throws EvnoriaException
	{
		return left + getStep().getLeft();
	}
	
	/**
	 * Get the top of the control in the step.
	 * 
	 * For the position of the control relative to the canvas, see getAbsoluteTop().
	 */
	public int getTop() {
		return top;
	}
	
	public int getLeft() {
		return left;
	}
	
	/**
	 * Setting any coordinate or size forces placement to COORDINATES, even when the value itself
	 * is unchanged.
	 */
	public boolean setTop(int val) {
		boolean changed = false;
		if (top != val) {
			top = val;
			changed = true;
		}
		if (placement != WfDefinition.Placement.COORDINATES) {
			placement = WfDefinition.Placement.COORDINATES;
			changed = true;
		}
		return changed;	
	}
	
	public boolean setLeft(int val) {
		boolean changed = false;
		if (left != val) {
			left = val;
			changed = true;
		}
		if (placement != WfDefinition.Placement.COORDINATES) {
			placement = WfDefinition.Placement.COORDINATES;
			changed = true;
		}
		return changed;	
	}
	
	public boolean setWidth(int val) {
		boolean changed = false;
		if (width != val) {
			width = val;
			changed = true;
		}
		if (placement != WfDefinition.Placement.COORDINATES) {
			placement = WfDefinition.Placement.COORDINATES;
			changed = true;
		}
		return changed;	
	}

	public boolean setHeight(int val) {
		boolean changed = false;
		if (height != val) {
			height = val;
			changed = true;
		}
		if (placement != WfDefinition.Placement.COORDINATES) {
			placement = WfDefinition.Placement.COORDINATES;
			changed = true;
		}
		return changed;	
	}
	
	/**
	 * Get the height of the control. A height of less than zero
	 * means to use the default height.
	 */
	public int getHeight() {
		// A negative height stands for the default of 64; zero is returned as it is.
		if (height < 0) {
			return 64;	// TODO retrieve from config
		}
		return height;
	}
	
	public int getWidth() {
		if (width < 0) {
			return 64;	// TODO retrieve from config
		}
		return width;	
	}
	
	public String getReference() {
		return reference;
	}
	
	public String getMenuOption() {
		return menuOption;
	}
	
	public boolean setMenuOption(String val) {
		boolean changed = false;
		if (!menuOption.equals(val)) {
			menuOption = val;
			changed = true;
		}
		return changed;	
	}

	public String getUim() {
		return uim;
	}
	
	public boolean setUim(String val) {
		boolean changed = false;
		if (!uim.equals(val)) {
			uim = val;
			changed = true;
		}
		return changed;	
	}

	public String getLinkFile() {
		return linkFile;
	}
	
	public boolean setLinkFile(String val) {
		boolean changed = false;
		if (!linkFile.equals(val)) {
			linkFile = val;
			changed = true;
		}
		return changed;	
	}
	
	
	/**
	 * Return how this control is placed.
	 */
	public WfDefinition.Placement getPlacement() {
		// Returns NOT_DEFINED until values have been calculated.
		return placement;
	}

	/**
	 * Draws the control itself. This is called only after the enabled check below has passed.
	 */
	public abstract void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
		throws ServletException;

	/**
	 * Draw the control as part of the jsp web page. The actual display of the
	 * control is done by the plug-in itself.
	 * @param out
	 * @throws ServletException 
	 */

	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow)
		throws ServletException
	{

		try {
			// Get the security info from the user's session.
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			// Security is looked up from the session under the given name before the enabled check
			// is made.
			XpcSecurity security = XpcSecurity.getSecurityFromSession(request, response, "phinza");

			// Ask if the plugin should be enabled for the current values.
			if (!isEnabled(security, workflow)) {
				// A disabled control produces no output at all.
				return;
			}

			jspDrawControl(pageContext, out, workflow, getStep(), this);
		} catch(EvnoriaException e) {
			// EvnoriaException is wrapped so that callers only need to handle ServletException.
			throw new ServletException(e.toString());
		}
	}
	
	public void O_jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow)
		throws ServletException
	{
		jspDrawControl(pageContext, out, workflow);
	}

	/**
	 * Return true if this control is enabled for the current values.
	 * 
	 * @param sec
	 * @param workflow
	 * @return
	 */
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow) throws EvnoriaException
	{
		// If we're in design mode, assume everything is enabled.
		if (workflow.isDesignMode()) {
			return true;
		}
		
		// Check the status
		String requiredStatus = getValue("status").trim();
		if (requiredStatus != null && !requiredStatus.equals("")) {
			String currentStatus = workflow.getStatus();
			// If a status is required, the workflow's status must equal it exactly; an empty
			// requirement skips this check.
			if (!currentStatus.equals(requiredStatus)) {
				return false;
			}
		}
		
		// Execute each of the 'enabled' sections attached to this
		// control. If any are false, return false.
		Enumeration<WfNode> enumeration = getChildren();
		boolean haveEnabled = false;
		while (enumeration.hasMoreElements()) {

			
			Object object = enumeration.nextElement();
			if (object instanceof WfEnabled) {

				// All enabled children must pass, with each result inverted if its type starts
				// with '!'.
				haveEnabled = true;
				WfEnabled enabled = (WfEnabled)object;
				boolean result = enabled.isEnabled(sec, workflow, getStep(), this, null);
				if (enabled.negateResult()) {
					result = !result;
				}
				if (!result) {
					return false;
				}
			}
		}
		
		// If there were no 'enabled' sub-sections, they inherit the 'enabled' status
		// of the parent step.
		if (!haveEnabled) {
			// Only when there are no enabled children does the step's own enabled state decide.
			return getStep().isEnabled(sec, workflow);
		}
		
		// The control is enabled.
		return true;
	}
    
    public String O_getLabel(AltLang lang)
    {
    	return getLabel(lang);
    }

    /**
     * Get the text that is to be displayed as a label on the edit page.
     * 
     * @param lang The alternate language settings to get the text in.
     * @return The label, in the appropriate language.
     */
    public String getLabel(AltLang lang)
    {
		String label = null;
		try {
			// If the label is empty, the internal name is used, and the alternative label is not
			// consulted.
			label = load_getXmlDefinition().getText("/*/label");
			if (label.equals("")) {
				return getInternalName();
			} else {
				
				if (lang.useAlternateLanguage()) {
					String labelAltLang = load_getXmlDefinition().getText("labelAltLang");
					if (!labelAltLang.equals("")) {
						return labelAltLang;
					} else {						
						// If there is no alternative label, the main label is translated through
						// AltLang instead.
						label = lang.getString(label, null, wfDef.getSourceFile());
					}
				}

			}
		} catch(EvnoriaException e) {
			// Do nothing
		}
		
		// A failed lookup leaves label null, so the internal name is used.
		if (label == null) {
			label = getInternalName();
		}
		
		return label;
    }
    


	/**
	 * Returns true if any action child returns true; every action runs in turn and none stops the
	 * others.
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, String value)
			throws EvnoriaException, ServletException, IOException
	{
		boolean returnVal = false;
		
		// Call the plugin actions
		Enumeration<WfNode> enumeration = getChildren();
		while (enumeration.hasMoreElements()) {
			Object object = enumeration.nextElement();
			if (object instanceof WfAction) {
				WfAction action = (WfAction)object;
				returnVal |= action.performAction(uh, workflow, getStep(), this, getType(), value);
			}
		}

		// Try running through the monitors, in case their conditions are now true
		workflow.getWorkflow().checkMonitors(uh, workflow);
		
		return returnVal;
	}

	/**
	 * Return the raw input data.
	 * @return
	 */
	public XData getInputData()
	{
		return inputData;
	}
	
	@Override
	public String toString()
	{
		// Calls getStep(), so this throws if the control has no step ancestor.
		return getStep().getInternalName() + ":" + getInternalName() + "(" + getType() + ")";
	}

	@Override
	public String config_elementName() throws WfException
	{
		return "control";
	}
}

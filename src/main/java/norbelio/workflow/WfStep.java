package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class WfStep extends WfNode
{


	/**
	 * A vector containing the names of the steps that this
	 * one depends on.
	 */
	private Vector<String> dependencies = new Vector<String>();
	private boolean showDependencies = false;
	static Logger O_logger = LoggerFactory.getLogger(WfStep.class);
	
	private Vector<WfStep> beforeThisStep = null;	// Steps that must run before this one (ie. this step depends on them).
	private Vector<WfStep> afterThisStep = null;	// Steps that must run after this one (ie. they depend on this step).

	/*
	 * Attributes calculated from the values when the workflow definition is loaded.
	 */
	private WfDefinition.Placement placement = WfDefinition.Placement.NOT_DEFINED;
	private int left = -1;
	private int top = -1;
	private int width = -1;
	private int height = -1;

	/*
	 * These attributes are used while calculating the grid position of each step
	 * of the graph. (Well, what appears to be a regular grid).
	 */
	public boolean O_gridChecking = false;
	public boolean O_gridChecked = false;
	public int O_gridX = -1;					// Grid position in the flow chart
	public int O_gridY = -1;
	public boolean O_gridHaveX = false;
	
	
	
	
	/**
	 * Creates a step for the workflow
	 * 
	 * @param editor
	 * @param parent
	 */
	public WfStep(WfDefinition editor, WfNode parent)
	{
		super(editor, parent);
		element_register("name", "Name", "-recommended");
		element_register("description", "Description", null);
		element_register("descriptionAltLang", "Alt. Description", null);
		element_register("status", "Status", null);
		element_register("label", "Label", null);
		element_register("labelAltLang", "Alt. Label", null);
		element_register("auto", "Auto", "-booleanYes");
		element_register("left", "Left", "-hcDisplay");
		element_register("top", "Top", "-hcDisplay");
		element_register("height", "Height", "-hcDisplay");
		element_register("width", "Width", "-hcDisplay");
		element_register("reference", "Reference HTML element", "-hidden");
		element_register("placement", "Placement", "-hidden");
		element_register("dependency", "Dependency", "-hcDisplay");
		element_register("extraXML", "Extra XML", "-hcDisplay");
		element_register("control", null, "-nested");
		element_register("monitor", null, "-nested");
		element_register("enabled", null, "-nested");
	}
	
	
	
	
	
	
	
	/**
	 * This method is called when loading the workflow definition. It gives the
	 * step a chance to parse extra XML elements that it requires.
	 * 
	 * @param wfEditor
	 * @param parent
	 * @param node
	 * @throws EvnoriaException
	 */
	public void load_parseElement(WfDefinition wfEditor, XData parent, Node node) throws EvnoriaException
	{
		String tagName = node.getNodeName();
		
		// Each dependency element adds one name, in document order. Every other element goes to
		// the parent class.
		if (tagName.equals("dependency")) {
			XData xml = new XData(node);
			String val = xml.getText(".");
			dependencies.add(val);
			return;
		}
		
		super.load_parseElement(wfEditor, parent, node);
	}
	
	/**
	 * Given that the XML definition of this element has been loaded, calculate the values of the attributes.
	 * @throws EvnoriaException 
	 */
	public boolean load_calculateValues() throws EvnoriaException
	{
		boolean changed = false;
		
		/*
		 * name attribute
		 */
		String value = getValue("name");
		if (!getDefinedName().equals(value)) {
			setValue("name", value);
			changed = true;
		}
		
		/*
		 * Placement attribute
		 */
		value = getValue("placement");
		// Steps placed by "html" or "hidden" skip the coordinate parsing, so their left, top,
		// width and height keep their earlier values.
		if (value.equals("html")) {
			if (placement != WfDefinition.Placement.HTML) {
				placement = WfDefinition.Placement.HTML;
				changed = true;
			}
		} else if (value.equals("hidden")) {
			if (placement != WfDefinition.Placement.HIDDEN) {
				placement = WfDefinition.Placement.HIDDEN;
				changed = true;
			}
		} else {
			/*
			 * Coordinates of the step in the workflow designer
			 */
			try {
				value = getValue("left");
				if (!value.equals("")) {
					int num = this.getDefinition().convertInteger(value);
					if (left != num) {
						left = num;
						changed = true;
					}
				}
			} catch (Exception e) {
				// A bad number records an error and keeps the previous value; the remaining
				// attributes are still processed.
				setError(ERROR_LEVEL_ERROR, "Invalid value for left: " + e.getMessage());
			}
			try {
				value = getValue("top").trim();
				if (!value.equals("")) {
					int num = this.getDefinition().convertInteger(value);
					if (top != num) {
						top = num;
						changed = true;
					}
				}
			} catch (Exception e) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for top: " + e.getMessage());
			}
			
			// Width and height
			try {
				value = getValue("width").trim();
				if (!value.equals("")) {
					int num = this.getDefinition().convertInteger(value);
					if (width != num) {
						width = num;
						changed = true;
					}
				}
			} catch (Exception e) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for width: " + e.getMessage());
			}
			try {
				value = getValue("height").trim();
				if (!value.equals("")) {
					int num = this.getDefinition().convertInteger(value);
					if (height != num) {
						height = num;
						changed = true;
					}
				}
			} catch (Exception e) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for height: " + e.getMessage());
			}
			
			/*
			 * Placement
			 */
			if (left >= 0 && top >= 0) {
				if (placement != WfDefinition.Placement.COORDINATES) {
					placement = WfDefinition.Placement.COORDINATES;
					changed = true;
				}
			}
		}

		/*
		 * Pass this on to super's method
		 */
		changed |= super.load_calculateValues();
		
		return changed;
	}

	/**
	 * Rebuilds both link lists on every step from the names in dependencies. Names that match no
	 * step are skipped, and a repeated name adds the link twice.
	 */
	public static void checkDependencies(WfDefinition wf) throws EvnoriaException
	{
		/*
		 * Setup the arrays.
		 */
		Enumeration<WfStep> steps = wf.getSteps();
		// Every step needs fresh empty lists before any links are added, because a link also
		// writes into the other step's afterThisStep.
		while (steps.hasMoreElements()) {
			WfStep step = steps.nextElement();
			step.beforeThisStep = new Vector<WfStep>();
			step.afterThisStep = new Vector<WfStep>();
		}
		
		/*
		 * Set up the dependency arrays.
		 */
		steps = wf.getSteps();
		while (steps.hasMoreElements()) {
			WfStep step = steps.nextElement();
			
			// Look for dependency entries for this step (unknown steps are ignored)
			Enumeration<String> e = step.dependencies.elements();
			while (e.hasMoreElements()) {
				String stepName = e.nextElement();
				WfStep from = wf.findStep(stepName);
				if (from != null) {
					step.beforeThisStep.add(from);
					from.afterThisStep.add(step);
				}
			}
		}
	}
	
	/**
	 * Unlike checkDependencies, this reads the dependency names from the loaded XML and throws on
	 * an unknown step name.
	 */
	public static void checkDependenciesZZ(WfDefinition wf) throws EvnoriaException
	{
		/*
		 * Setup the arrays.
		 */
		Enumeration<WfStep> steps = wf.getSteps();
		while (steps.hasMoreElements()) {
			WfStep step = steps.nextElement();
			step.beforeThisStep = new Vector<WfStep>();
			step.afterThisStep = new Vector<WfStep>();
		}
		
		/*
		 * Set up the dependency arrays.
		 */
		steps = wf.getSteps();
		while (steps.hasMoreElements()) {
			WfStep step = steps.nextElement();
			
			// Look for dependency entries for this step
			XData nodeXML = step.load_getXmlDefinition();
			XNodes dependencies = nodeXML.getNodes("/*/dependency");
			while (dependencies.next()) {
				String stepName = dependencies.getText(".");

				WfStep from = wf.findStep(stepName);
				if (from == null) {
					throw new EvnoriaException("Step '"  + step.getInternalName() + "' has a depency on unknown step '" + stepName + "'");
				}
				step.beforeThisStep.add(from);
				from.afterThisStep.add(step);
			}
		}
	}
	

	@Override
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-step.jsp";
	}

	@Override
	public String edit_editJsp()
	{
		String jsp = "/norbelio/workflow/edit-step.jsp";
		WfNode parent = this.getParent();
		// Steps under a checklist workflow use a separate edit page.
		if (parent.getValue("jsp").equals("workflow/workflowChecklist.jsp")) {
			jsp = "/norbelio/workflow/edit-step-checkList.jsp";
		}
		return jsp;
	}

	public String toString()
	{
		return "Step{" + getValue("name") + "}";
	}

	public String getSortString()
	{
		// The node id keeps the sort key unique when steps share a name.
		return "step-" + getValue("name") + "-" + getNodeId();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException { }

	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		String val;
		
		// name
		val = req.getParameter(fldName("name"));
		if (val!= null && !val.equals(this.getInternalName())) {
			String oldName = this.getInternalName();
			rename(val);
			getDefinition().updateStepTable(this,  oldName);
		}

		// Status
		val = req.getParameter(fldName("status"));
		if (val != null) setValue("status", val);
		
		// description
		val = req.getParameter(fldName("description"));
		if (val != null) setValue("description", val);
		val = req.getParameter(fldName("descriptionAltLang"));
		if (val != null) setValue("descriptionAltLang", val);
		
		// label
		val = req.getParameter(fldName("label"));
		if (val != null) setValue("label", val);
		val = req.getParameter(fldName("labelAltLang"));
		if (val != null) setValue("labelAltLang", val);
		
		// left and top
		val = req.getParameter(fldName("left"));		
		if (val != null) setValue("left", val);
		val = req.getParameter(fldName("top")); 
		if (val != null) setValue("top", val);
		
		// height and width
		val = req.getParameter(fldName("height"));		
		if (val != null) setValue("height", val);
		val = req.getParameter(fldName("width")); 
		if (val != null) setValue("width", val);
		
		// dependencies
		if (showDependencies) {
			// Note: The dependencies for a step are identified by parameters named
			//   dependency_XXXXXX
			// where XXXXXX is the step name
			String prefix = fldName("dependency_");
			Enumeration<String> names = req.getParameterNames();
			dependencies = new Vector<String>();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				if (name.startsWith(prefix)) {
					String depStep = name.substring(prefix.length());
					dependencies.add(depStep);
				}
			}
		}
		
		/*
		 * Calculate the dependency links.
		 */
		checkDependencies(getDefinition());
		
		// name
		val = req.getParameter(fldName("name"));
		if (val != null) rename(val);
		
		// togglePosition
		val = req.getParameter(fldName("togglePosition"));
		if (val != null) getDefinition().toggleShowPosition();
		
		// toggleDependencies
		val = req.getParameter(fldName("toggleDependencies"));
		// Toggled after the dependencies are read, so the new setting only affects the next save.
		if (val != null) showDependencies = !showDependencies;
				
		// extraXML
		String extraXML = req.getParameter(fldName("extraXML"));
		setExtraXml(extraXML);
	}
	
	/**
	 * Rename a step to the new name. This requires updating all the
	 * dependencies of the other steps.
	 * 
	 * @param newName
	 * @throws EvnoriaException
	 */
	public void rename(String newName) throws EvnoriaException {
		String oldName = getValue("name");
		setValue("name", newName);
		
		/*
		 * Update the dependencies for all of the other steps
		 * to use the new name.
		 */
		Enumeration<WfStep> steps = getDefinition().getSteps();
		while (steps.hasMoreElements()) {
			WfStep step = steps.nextElement();
			// Only the first matching entry on each step is replaced. It moves to the end of that
			// step's list, which changes the order of its dependencies.
			for (int i = 0; i < step.dependencies.size(); i++) {
				String dep = step.dependencies.elementAt(i);
				if (dep.equals(oldName)) {
					step.dependencies.remove(dep);
					step.dependencies.add(newName);
					break;
				}
			}
		}
		// Rebuilt so that the links match the new names.
		checkDependencies(getDefinition());
	}

	public boolean dependsOnStep(String stepName)
	{
		// A step can't depend upon itself.
		String thisStepName = getValue("name");
		// The step's own name is never reported as a dependency, even if it appears in the list.
		if (stepName.equals(thisStepName)) {
			return false;
		}
		Enumeration<String> enum1 = dependencies.elements();
		while (enum1.hasMoreElements()) {
			String name = enum1.nextElement();
			if (name.equals(stepName))
						return true;
		}
		return false;
	}
	
	/**
	 * Get the steps that are dependant on this one.
	 * 
	 * @return
	 * @throws EvnoriaException 
	 */
	public Enumeration<String> getDependantSteps() throws EvnoriaException {
		String thisStepName = getValue("name");
		Vector<String> list = new Vector<String>();
		Enumeration<WfStep> steps = getDefinition().getSteps();
		while (steps.hasMoreElements()) {
			WfStep step = steps.nextElement();
			if (step.dependsOnStep(thisStepName)) {
				list.add(step.getValue("name"));
			}
		}
		return list.elements();
	}
	
	
	public boolean edit_getExpandable() {
		Enumeration<WfNode> enum1 = getChildren();
		while (enum1.hasMoreElements()) {
			Object o = enum1.nextElement();
			if (o instanceof WfControl || o instanceof WfEnabled ||  o instanceof WfError)
				return true;
		}
		return false;
	}

	public String getDescription()
	{
		return "This node is a step";
	}


	public boolean showDependencies()
	{
		return showDependencies;
	}

	/**
	 * A step with no child elements cannot be loaded.
	 */
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		throw new EvnoriaException("Incomplete step definition");
	}

	public String getHtmlName()
	{
		return "step_" + getInternalName();
	}




	public String config_elementName() throws WfException
	{
		return "step";
	}



	public void removeDependency(String stepName)
	{
		// Removes only the first occurrence of the name.
		for (int i = 0; i < dependencies.size(); i++) {
			String dep = dependencies.elementAt(i);
			if (dep.equals(stepName)) {
				dependencies.remove(dep);
				break;
			}
		}
	}

	public String getLabel(AltLang lang) throws EvnoriaException
	{
		String label = getValue("label");
		String labelAltLang = getValue("labelAltLang");
		// An empty label falls back to "Workflow". That value is also the key for the
		// alternate-language lookup.
		if (label.equals("")) {
			label = "Workflow";
		}
		if (lang.useAlternateLanguage()) {
			if (!labelAltLang.equals("")) {
				return labelAltLang;
			}
			// With no explicit alternate label, the text comes from the language lookup, keyed by
			// the label.
			return lang.getString(label, null, this.getDefinition().getSourceFile());
		}
		return label;
	}

	public String getDescription(AltLang lang)
	{
		String description = getValue("description");
		if (lang.useAlternateLanguage()) {
			String descAltLang = getValue("descriptionAltLang");
			if (descAltLang.equals("")) {
				try {
					// A failed lookup leaves the description in the primary language.
					description = lang.getString(description, null, this.getDefinition().getSourceFile());
				} catch (EvnoriaException e) {
				}
			} else {
				description = descAltLang;
			}
		}
		return description;
	}

	public WfControl findControl(String internalName)
	{
		Enumeration<WfNode> enum1 = getChildren();
		while (enum1.hasMoreElements()) {
			Object o = enum1.nextElement();
			if (o instanceof WfControl) {
				WfControl control = (WfControl)o;
				if (control.getInternalName().equals(internalName)) {
					return control;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike findControl, which returns null, a missing monitor throws.
	 */
	WfMonitor findMonitor(String internalName) throws WorkflowNotFoundException
	{
		Enumeration<WfNode> enum1 = getChildren();
		while (enum1.hasMoreElements()) {
			Object o = enum1.nextElement();
			if (o instanceof WfMonitor) {
				WfMonitor monitor = (WfMonitor)o;
				if (monitor.getInternalName().equals(internalName)) {
					return monitor;
				}
			}
		}
		throw new WorkflowNotFoundException("Unknown monitor '" + this.getInternalName() + "." + internalName + "'");
	}

	public WfStep getDependency(int index) throws EvnoriaException
	{
		// The lists stay null until checkDependencies has run, so every accessor builds them on
		// first use.
		if (beforeThisStep == null) {
			checkDependencies(getDefinition());
		}
		return beforeThisStep.elementAt(index);
	}

	public WfStep getDependent(int index) throws EvnoriaException
	{
		if (afterThisStep == null) {
			checkDependencies(getDefinition());
		}
		return afterThisStep.elementAt(index);
	}
	
	public int numDependencies() throws EvnoriaException
	{
		if (beforeThisStep == null) {
			checkDependencies(getDefinition());
		}
		return beforeThisStep.size();
	}
	
	public int numDependents() throws EvnoriaException
	{
		if (afterThisStep == null) {
			checkDependencies(getDefinition());
		}
		return afterThisStep.size();
	}
	
	public Enumeration<WfStep> getDependencies() throws EvnoriaException {
		if (beforeThisStep == null) {
			checkDependencies(getDefinition());
		}
		return beforeThisStep.elements();
	}
	
	public Enumeration<WfStep> getDependents() throws EvnoriaException {
		if (afterThisStep == null) {
			checkDependencies(getDefinition());
		}
		return afterThisStep.elements();
	}

	/**
	 * Return the vector containing the dependents for this step.
	 * Callers may wish to move the elements of the vector around
	 * (for example to tweak the layout of a graph), but should not
	 * alter the size of the vector or modify dependencies in any way.
	 * 
	 * @return
	 * @throws EvnoriaException
	 */
	public Vector<WfStep> getDependentsVector() throws EvnoriaException {
		if (afterThisStep == null) {
			checkDependencies(getDefinition());
		}
		// Returns the live vector, not a copy. Reordering it changes the order later used by the
		// grid layout.
		return afterThisStep;
	}
	
	/**
	 * Determine whether this step is currently enabled
	 * for the current workflow instance.
	 * 
	 * @param sec
	 * @param workflow
	 * @return
	 * @throws EvnoriaException
	 */
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow) throws EvnoriaException {
		/*
		 * If we're in design mode, always enable the step.
		 */
		if (workflow.isDesignMode()) {
			return true;
		}
		    
		/*
		 * If the 'status' attribute is set, we can do a quick enabled test,
		 * to see if it matches the workflow's current status.
		 */
		String requiredStatus = getValue("status").trim();
		// An empty status means the step is not tied to a workflow status.
		if (requiredStatus != null && !requiredStatus.equals("")) {
			String currentStatus = workflow.getStatus();
			if (!currentStatus.equals(requiredStatus)) {
				return false;
			}
		}
		
		
		/*
		 * Check any enabled elements that are children of this step.
		 */
		Enumeration<WfNode> enum1 = getChildren();
		while (enum1.hasMoreElements()) {
			Object o = enum1.nextElement();
			if (!(o instanceof WfEnabled))
				continue;
			WfEnabled enabled = (WfEnabled)o;

			boolean result = enabled.isEnabled(sec, workflow, this, null, null);
			if (enabled.negateResult())
				result = !result;
			if (!result)
				return false;
		}
		
		/*
		 * Done. All tests are satisfied.
		 */
        return true;
	}
	
	

	/**
	 * Called by JSPs to display the current controls of the step.
	 * 
	 * @param pageContext
	 * @param out
	 * @param task
	 * @throws ServletException
	 */
	public void jspDrawAllControls(PageContext pageContext, JspWriter out, WfInstance task) throws ServletException
	{
		Enumeration<WfNode> enum1 = getChildren();
		while (enum1.hasMoreElements()) {
			WfNode node = enum1.nextElement();
			if (node instanceof WfControl) {
				WfControl control = (WfControl)node;
				control.O_jspDrawControl(pageContext, out, task);
			}
		}
	}

	public int getTop() {
		return top;
	}

	public int getLeft() {
		return left;
	}

	// Defaults to 64 if not set
	public int getHeight() {
		// A negative value means the size was never set, because the fields start at -1.
		if (height < 0)
			return 64;
		return height;
	}

	// Defaults to 64 if not set
	public int getWidth() {
		if(width < 0) {
			return 64;
		}
		return width;
	}

	public WfDefinition.Placement getPlacement() {
		return placement;
	}


	/**
	 * Check all the monitors of this step.
	 * 
	 * @param uh
	 * @param workflow
	 * @return true if any monitor reported true
	 * @throws EvnoriaException 
	 */
	public boolean checkMonitors(UimHelper uh, WfInstance workflow) throws EvnoriaException
	{
		boolean foundOne = false;

		/*
		 * Traverse the children of the step, looking for monitors.
		 */
		Enumeration<WfNode> enum1 = getChildren();
		while (enum1.hasMoreElements()) {
			Object o = enum1.nextElement();
			if (o instanceof WfMonitor) {
				WfMonitor monitor = (WfMonitor)o;
				// Using |= instead of || makes every monitor run, even after one has already
				// reported true.
				foundOne |= monitor.checkMonitor(uh, workflow);
			}
		}
		
		return foundOne;
	}


	/**
	 * Calculate the grid row of this step and its dependents.
	 * 
	 * @param y
	 * @return the maximum row used, or -1 on failure
	 */
	public int O_calculateGridY(int y)
	{
		// Already checking means the walk has come back round a cycle, and already checked means a
		// second path has reached this step. Both fail the whole pass. Reset both flags on every
		// step before starting a new layout.
		if (O_gridChecking || O_gridChecked) {
			return -1;
		}
		O_gridChecking = true;
		O_gridY = y;
		int maxY = y;

		// Run this function for the dependants
		Enumeration<WfStep> e = afterThisStep.elements();
		int numChildren = afterThisStep.size();
		int i = 0;
		while (e.hasMoreElements()) {
			WfStep step = e.nextElement();
			int newY = y;
			// Only the second of exactly two dependents stays on this row; every other dependent
			// goes one row down. For example, with y=3 and two dependents they get rows 4 and 3,
			// and with three dependents all get row 4.
			if (i > 0 && numChildren <= 2 && i == numChildren - 1)
				;
			else
				newY++;
			int returnY = step.O_calculateGridY(newY); 

			// A failure returns straight away, so O_gridChecking stays true on this step and on
			// every ancestor in the chain.
			if (returnY < 0) {
				return -1;	// Fails here
			}
			if (returnY > maxY)
				maxY = returnY;
			i++;
		}

		O_gridChecking = false;
		O_gridChecked = true;
		return maxY;
	}

	/**
	 * Calculate the grid column of this step and its dependents.
	 * 
	 * @param root
	 * @param x
	 * @param isTopOfBranch
	 * @return true if the position clashes
	 */
	public boolean O_calculateGridX(WfStep root, int x, boolean isTopOfBranch)
	{
		// A new branch keeps moving right until neither this step nor its chain of first
		// dependents clashes with a step already placed.
		if (isTopOfBranch) {
			/*
			 * This is the top of a branch, so bump up our width against
			 * the greater of our left child's width thingy (or 0, if we don't have one).
			 */
			while (true) {
				if (!root.O_checkForClash(x, O_gridY, false)) {
					if (this.afterThisStep.isEmpty()) {
						break;
					}

					WfStep leftBranch = this.afterThisStep.elementAt(0);
					// When called with false, this returns true on a clash, and that pushes this
					// branch one column further right.
					if (!leftBranch.O_calculateGridX(root, x, false)) {
						break;
					}
				}
				x++;
			}
		} else {
			if (root.O_checkForClash(x, O_gridY, false)) {
				return true;
			}
			
			// Work down our first tree branch
			if (!this.afterThisStep.isEmpty()) {
				WfStep leftBranch = afterThisStep.elementAt(0);
				if (leftBranch.O_calculateGridX(root, x, false)) {
					return true;
				}
			}
		}
		
		// We have a valid position
		O_gridX = x;
		O_gridHaveX = true;
		x++;
		
		// Now process the remaining branches.
		for (int i  = 1; i < afterThisStep.size(); i++) {
			WfStep step = afterThisStep.elementAt(i);
			
			step.O_calculateGridX(root, x, true);
			x = step.O_gridX + 1;
		}
		
		return false;
	}

	private boolean O_checkForClash(int x, int y, boolean foundStepWithXAlready)
	{		
		// Until a step that already has a column is found, only the first dependent of each step
		// is followed.
		if (!foundStepWithXAlready) {
			// Until we find a step that has an x, we'll simply adhere to the
			// first branch of the tree.
			if (O_gridHaveX) {
				return this.O_checkForClash(x, y, true);
			}
			// We haven't found a step with an x. Follow the first
			// branch down to find a step that has, hopefully.
			if (afterThisStep.isEmpty()) {
				return false;
			}
			WfStep leftChild = afterThisStep.elementAt(0);
			return leftChild.O_checkForClash(x, y, false);
		}
		
		// A step below row y ends the search down this path.
		if (O_gridY > y) {
			return false;
		}
		
		// We have found a step with an x, so we'll crawl down the web to
		// work out whether we are valid.
		if (O_gridX >= x && O_gridY == y) {
			return true;
		}
		
	
		// Look at our dependents
		for (int i = 0; i < afterThisStep.size(); i++) {
			WfStep child = afterThisStep.elementAt(i);
			// The search stops at the first dependent that has no column yet.
			if (!child.O_gridHaveX) {
				return false;		// We hit a step without a position
			}
			if (child.O_checkForClash(x, y, true)) {
				return true;
			}
		}
		
		return false;
	}
	
	public void O_gridReport()
	{
		O_logger.debug("Step " + getInternalName() + ": " + O_gridX + ", " + O_gridY);
	}
	
	public int O_getGridX()
	{
		return O_gridX;
	}
	public int O_getGridY()
	{
		return O_gridY;
	}

}

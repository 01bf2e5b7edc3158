package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;

import org.w3c.dom.Node;

/**
 * A step child that runs its actions when its enable rules pass and check() returns true.
 */
public abstract class WfMonitor extends WfNode {

	private XData inputData = null;
	
	/** Subtypes to this class must call this constructor. */
	public WfMonitor(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("name", "Name", null);
		element_register("type", "Type", "-readOnly-mandatory");
		element_register("label", "Label", null);
		element_register("labelAltLang", "Alt. Label", null);
		element_register("status", "Step status", null);	// If null, step should be active
		
		// Allow for multiple enable criteria, and multiple actions
		element_register("enabled", null, "-nested");
		element_register("action", null, "-nested");
	}


	@Override
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();
    	// <inputData> is kept as raw XData and not registered as a value; every other element uses
    	// the normal parsing.
    	if (tagName.equals("inputData")) {
    		inputData = new XData(node);
    	} else {
    		super.load_parseElement(wfDef, def, node);
    	}
	}


	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		setValue("type", value);
	}


	@Override
	/**
	 * For convenience, if an action is not given, add one with the same
	 * oparationName as the type of the monitor.
	 */
	public boolean load_calculateValues() throws EvnoriaException {
		boolean changed = false;

		// Get the workflow definition, which has defined the actions we can use
		WfDefinition workflow = getDefinition();

		// If the values needed to specify an action are not there, add them.
		Enumeration<WfNode> enumeration = getChildren();
		boolean haveAction = false;
    	while (enumeration.hasMoreElements()) {
    		Object object = enumeration.nextElement();
    		if (object instanceof WfAction) {
    			haveAction = true;
    			break;
    		}
    	}
    	// If there are no child actions yet to convert to text form, do this now.
    	if (!haveAction) {
    		// Do we have an action? If it has the same type as the monitor type, use it
    		String type = getValue("type");
    		// The monitor type is used as the action name only if the definition knows that
    		// action.
    		if (type != null  &&  workflow.isValidAction(type)) {
    			// We have an action with the same name
    			String xml = "<action>" + type + "</action>";
    			WfNode action = workflow.getNodeDependingUponType(this, new XData(xml), "action");
    			load_addChild(action, false);
    		}
			// Reports a change even when no action was added, because there were no actions to
			// start with.
			changed = true;
    	}
    	
    	// Do the general processing
    	changed |= super.load_calculateValues();
		return changed;
    }


	public String getLabel() {
		String label = null;
		try {
			// Falls back to the internal name when there is no label element.
			label = load_getXmlDefinition().getText("/*/label");
		} catch (XDataException e) {
			// This is normal. There was no label
		}
		if (label == null) {
			label = getInternalName();
		}
		return label;
	}

	

	public abstract boolean check(WfInstance instance,WfStep step) throws EvnoriaException;
	
	/**
	 * Returns true if any action reported true; every action runs, since | does not stop early.
	 */
	public final boolean checkMonitor(UimHelper uh, WfInstance workflow) throws EvnoriaException
	{
		XpcSecurity sec = uh.getCredentials();
		boolean returnVal = false;
		
		if (!isEnabled(sec, workflow)) {
			return returnVal;
		}
		
		// check() runs only after the enable test, so it is never called for a disabled monitor.
		if (!check(workflow,getStep())) {
			return false;
		}
		
		Enumeration<WfNode> enumeration = getChildren();
    	while (enumeration.hasMoreElements()) {
    		Object object = enumeration.nextElement();
    		if (object instanceof WfAction) {
    			WfAction action = (WfAction)object;
    			try {
					returnVal = returnVal | action.performAction(uh, workflow, getStep(), null, getType(), null);
				} catch (ServletException e) {
					throw new EvnoriaException("Action pluggin failed: " + action + ", called from " + this + ":" + e);
				} catch (IOException e) {
					throw new EvnoriaException("Action pluggin failed: " + action + ", called from " + this + ":" + e);
				}
    		}
    	}
    	
    	return returnVal;
	}
	
	
	@Override
	public String toString() {
		WfStep step = getStep();
		String name = getValue("name");
		String type = getValue("type");
		// Throws NullPointerException if the monitor has no WfStep ancestor.
		return step.getInternalName() + ":monitor:" + name + "(" + type + ")";
	}
	

	public boolean isEnabled(XpcSecurity sec, WfInstance workflow)
		throws EvnoriaException
	{
		// In design mode, assume it's always enabled
		if (workflow.isDesignMode()) {
			// Design mode skips the status, criteria and step checks.
			return true;
		}
		
		// Check the status of the step that contains this Monitor
		String requiredStatus = getValue("status").trim();
		if (requiredStatus != null  &&  ! requiredStatus.equals("")) {
			String currentStatus = workflow.getStatus();
			if (!currentStatus.equals(requiredStatus)) {
				// If the step is not in the correct state, this monitor is disabled.
				return false;
			}
		}
		
		boolean haveEnabled = false;
		Enumeration<WfNode> enumeration = getChildren();
    	while (enumeration.hasMoreElements()) {
    		Object object = enumeration.nextElement();
    		// All enabled criteria must pass (AND); the first failure returns false.
    		if (object instanceof WfEnabled) {
    			haveEnabled = true;
    			WfEnabled enabled = (WfEnabled)object;
   				boolean result = enabled.isEnabled(sec, workflow, getStep(), null, this);
    			
    			// There is an 'invert' attribute that can be added to an enabled
    			// criterion. If it's added, the result will be inverted.
    			if (enabled.negateResult()) {
    				result = !result;
    			}
    			if (!result) {
    				return false;
    			}
    		}
    	}
    	
    	// If there were no enable criteria for this monitor,
    	// defer to the owning step.
    	if (!haveEnabled) {
    		// Only with no criteria does the step's own rule apply; when criteria exist the step
    		// is not asked.
    		return getStep().isEnabled(sec, workflow);
    	}

    	// This node should be enabled
		return true;
	}

	/**
	 * Returns the nearest WfStep ancestor, or null when there is none.
	 */
	public WfStep getStep() {
		WfNode node = getParent();
		while (node != null) {
			if (node instanceof WfStep) {
				return (WfStep)node;
			}
			node = node.getParent();
		}
		
		// Not found?
		return null;
	}

	
	public String getType() {
		return getValue("type");
	}

	public XData getInputData()
	{
		return inputData;
	}


	@Override
	public String config_elementName() throws WfException
	{
		return "monitor";
	}
}

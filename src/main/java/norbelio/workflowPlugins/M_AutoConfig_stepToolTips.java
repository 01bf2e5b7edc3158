/*
 * Adds a toolTip control, enabled always and placed at top 0 and left 0, to each step whose "auto"
 * value does not start with N. The framework entry point delegates to an overload taking a debug
 * flag, so a caller can ask for an extra debug element in each generated control.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;
import java.util.Vector;

import norbelio.workflow.WfAutoConfig;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_AutoConfig_stepToolTips extends WfAutoConfig
{
	/**
	 * Constructor
	 */
	public M_AutoConfig_stepToolTips(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}

	/**
	 * Main execution
	 */
	@Override
	public boolean autoConfig(XpcSecurity security, WfInstance workflow)
			throws EvnoriaException
	{
		// The security argument is not passed on, and the overload runs with debug off.
		return autoConfig(workflow, false);
	}

	public boolean autoConfig(WfInstance workflow, boolean debug)
			throws EvnoriaException
	{

		WfDefinition wfDefinition = getDefinition();

		/*
		 * Walk through all the steps
		 */
		Enumeration<WfStep> steps = wfDefinition.getSteps();
		Vector<String> namesToMonitor = new Vector<String>();
		while (steps.hasMoreElements())
		{
			WfStep step = steps.nextElement();

			/*
			 * If the step has autoExecute turned off,
			 * we don't want a tooltip on it.
			 */
			String autoExecute = step.getValue("auto");
			// Only the first letter counts, in either case: "No" or "n" skips the step, while an
			// empty value or "Y" gets a tooltip.
			if (!autoExecute.toUpperCase().startsWith("N"))
			{
				/*
				 * Now we can add the tooltip control to the step.
				 */
				String xml =
					"<control>\n"+
					" <type>toolTip</type>\n"+
					" <enabled>always</enabled>\n"+
					" <top>0</top>\n"+
					" <left>0</left>\n"+
					(debug ? " <debug>Y</debug>\n" : "") +
					"</control>\n";

				// The XML is turned into a control node for this step, then attached as a child of
				// the step.
				WfNode newNode = wfDefinition.getNodeDependingUponType(step, new XData(xml), "control");
				step.load_addChild(newNode, true);
				namesToMonitor.add(step.getInternalName());
			}
		}
		return false;
	}
}

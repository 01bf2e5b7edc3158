package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import norbelio.workflow.WfAutoConfig;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Adds a tick control to every step with "auto" on, placed by the "!tickLeft" and "!tickTop"
 * layout values.
 */
public class M_AutoConfig_tick extends WfAutoConfig
{
	/**
	 * Constructor
	 */
	public M_AutoConfig_tick(WfDefinition workflowDefinition, WfNode parent)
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

		WfDefinition wfDefinition = getDefinition();

		/*
		 * Walk through all the steps
		 */
		Enumeration<WfStep> steps = wfDefinition.getSteps();
		while (steps.hasMoreElements())
		{
			WfStep step = steps.nextElement();

			/*
			 * If the step has autoExecute turned off,
			 * we don't want a tick on it.
			 */
			String autoExecute = step.getValue("auto");
			// Steps whose "auto" value starts with N or n get no tick, matching the checklist and
			// tooltip plugins.
			if (!autoExecute.toUpperCase().startsWith("N"))
			{
				/*
				 * Now we can add the new node, indicating that the
				 * step is done.
				 */
				String xml =
					"<control>\n"+
					" <type>tick</type>\n"+
					" <enabled>always</enabled>\n"+
					" <left>!tickLeft</left>\n"+
					" <top>!tickTop</top>\n"+
					"</control>\n";

				WfNode newNode = wfDefinition.getNodeDependingUponType(step, new XData(xml), "control");
				step.load_addChild(newNode, true);
			}
		}
		// This plugin always returns false.
		return false;
	}
}

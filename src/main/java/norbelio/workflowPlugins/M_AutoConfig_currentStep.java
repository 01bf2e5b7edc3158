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
 * Adds an image control to every step with "auto" on; values starting with "!" are passed through
 * unchanged to be resolved elsewhere.
 */
public class M_AutoConfig_currentStep extends WfAutoConfig
{
	/**
	 * Constructor
	 */
	public M_AutoConfig_currentStep(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}

	/**
	 * Add a current step image control to every step.
	 */
	@Override
	public boolean autoConfig(XpcSecurity security, WfInstance workflowInstance) throws EvnoriaException
	{

		/*
		 * Walk through all the steps
		 */
		WfDefinition wfdef = getDefinition();
		WfDefinition.debug(this, "autoConfig", "creating control for current step");
		Enumeration<WfStep> theSteps = wfdef.getSteps();
		while (theSteps.hasMoreElements())
		{
			WfStep step = theSteps.nextElement();
			
			/*
			 * If 'auto' is turned off, don't bother with the step.
			 * Normally a checklist will have this.
			 */
			String autoExecute = step.getValue("auto");
			// Steps whose "auto" value starts with N or n, as on a checklist, get no control.
			if (autoExecute.toUpperCase().startsWith("N"))
				continue;
			
			/*
			 * We need to know if the step has a placement control. If not, we are
			 * going to put a reference, so we can point to the step.
			 */
			WfDefinition.Placement placement = step.getPlacement();
			// A step with no placement gets a reference to its own HTML name, so the image can
			// still be positioned against it.
			boolean generateReference = (placement == WfDefinition.Placement.NOT_DEFINED);
			
			/*
			 * Add a control
			 */
			String xml =
				"<control>\n"+
				" <type>image</type>\n"+
				" <image>!currentStepImage</image>\n"+
				(generateReference ? " <reference>"+step.getHtmlName()+"</reference>\n" : "")+
				" <left>!currentStepLeft</left>\n"+
				" <top>!currentStepTop</top>\n"+
				"</control>\n";
			WfNode newNode = wfdef.getNodeDependingUponType(step, new XData(xml), "control");
			step.load_addChild(newNode, true);
			WfDefinition.debug(this, "autoConfig", "- step " + step.getInternalName() );
		}
		// This plugin always returns false.
		return false;


	}

}

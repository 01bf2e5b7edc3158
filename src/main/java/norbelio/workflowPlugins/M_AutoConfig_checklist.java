package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;
import java.util.Vector;

import norbelio.workflow.WfAutoConfig;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Adds a checkbox to every auto step and a final "complete" step whose monitors mark it done once
 * all those steps are done, and mark it "-" otherwise.
 */
public class M_AutoConfig_checklist extends WfAutoConfig
{

	/**
	 * Constructor
	 */
	public M_AutoConfig_checklist(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);

		element_register("stampImage", "Image file for stamp", null);
	}

	@Override
	public boolean autoConfig(XpcSecurity security, WfInstance workflow)
			throws EvnoriaException
	{
		/*
		 * Some initialization
		 */
		String stampImage = getValue("stampImage");
		// An empty stampImage value falls back to the example stamp image.
		if (stampImage.equals(""))
			stampImage = "/ttsvr/images/workflow/examples/completeStamp.gif";

		/*
		 * Make sure the definition has a layout helper.
		 */
		WfDefinition workflowDef = getDefinition();
		// A layout helper is added only when the definition has none, so a helper set up by the
		// author is kept.
		if (workflowDef.numChildren(WfLayoutHelper.class) == 0)
		{
			String xml = "<layoutHelper>checkbox1</layoutHelper>";
			WfNode layoutHelper = workflowDef.getNodeDependingUponType(workflowDef, new XData(xml), "layoutHelper");
			workflowDef.load_addChild(layoutHelper, false);
		}
		
		/*
		 * Add a checkbox control for every step
		 */
		Enumeration<WfStep> theSteps = workflowDef.getSteps();
		// This flag is set by any WfMonitor child of a step, not just a multipleDependency one,
		// and it stops the whole scan.
		boolean foundMultipleDependencyMonitor = false;
		Vector<String> namesToMonitor = new Vector<String>();
		while (theSteps.hasMoreElements())
		{
			/*
			 * Before we set up a monitor on this checklist we need to make
			 * sure we don't have an 'existing' multipleDependency monitor on
			 * it. If it is there, we know everything is fine and we can just
			 * exit.
			 */
			WfStep step = theSteps.nextElement();
			Enumeration<WfNode> theChildren = step.getChildren();
			while (theChildren.hasMoreElements())
			{
				WfNode child = theChildren.nextElement();
				if (child instanceof WfMonitor)
				{
					// A monitor here means an earlier run already added the "complete" step, so no
					// checkboxes or second "complete" step are added.
					foundMultipleDependencyMonitor = true;
					break;
				}
			}
			if (foundMultipleDependencyMonitor)
				break;

			/*
			 * This must be a checklist. If it has autoExecute turned off,
			 * we don't want a checkbox to check it.
			 */
			String autoExecute = step.getValue("auto");
			// Any "auto" value starting with N or n, such as "No", skips the step; every other
			// value, including empty, gets a checkbox.
			if (!autoExecute.toUpperCase().startsWith("N"))
			{
				/*
				 * We need the allocation for the tick
				 */
				String left = workflowDef.getLayoutTip("checkboxLeft");
				// Every checkbox uses the same layout tips, so positions are relative to each step
				// rather than absolute.
				String top = workflowDef.getLayoutTip("checkboxTop");
				
				/*
				 * Now we can add the new node, indicating that the
				 * step is done.
				 */
				String xml =
					"<control>\n"+
					" <type>checkbox</type>\n"+
					" <reference>hidden_" + step.getHtmlName() + "</reference>\n"+
					" <left>"+left+"</left>\n"+
					" <top>"+top+"</top>\n"+
					"</control>\n";
				WfNode newNode = workflowDef.getNodeDependingUponType(step, new XData(xml), "control");
				step.load_addChild(newNode, true);

				/*
				 * Add this step to the list of checkboxes
				 */
				namesToMonitor.add(step.getInternalName());
			}
		}

		/*
		 * If we haven't found an existing monitor of type multipleDependency
		 * then we need to add a special step "complete" to indicate the checklist
		 * is finished.
		 */
		if (!foundMultipleDependencyMonitor)
		{
			// Each name in namesToMonitor becomes a dependency, so the "all" monitor fires only
			// once every checkbox step is done.
			String xml =
				"<step>"+
				"	<name>complete</name>";
			
			/*
			 * Add all the dependencies
			 */
			Enumeration<String> e = namesToMonitor.elements();
			while (e.hasMoreElements())
			{
				String name = e.nextElement();
				xml = xml + "	<dependency>"+name+"</dependency>\n";
			}
			xml = xml +
				"	<control>\n"+
				"		<type>image</type>\n"+
				"		<enabled>always</enabled>\n"+
				"		<option>\n"+
				"			<value>done</value>\n"+
				"			<image>"+stampImage+"</image>\n"+
				"		</option>\n"+
				"		<left>130</left>\n"+
				"		<top>160</top>\n"+
				"	</control>\n"+
				
				"	<monitor>\n"+
				"		<type>multipleDependency</type>\n"+
				"		<mode>all</mode>\n"+
				"		<action>\n"+
				"			<type>setStepValue</type>\n"+
				"			<value>done</value>\n"+
				"		</action>\n"+
				"		<action>\n"+
				"			<type>setValue</type>\n"+
				"			<value>done</value>\n"+
				"		</action>\n"+
				"	</monitor>\n"+
				
				
				"	<monitor>\n"+
				"		<type>multipleDependency</type>\n"+
				"		<mode>notAll</mode>\n"+
				"		<action>\n"+
				"			<type>setStepValue</type>\n"+
				"			<value>-</value>\n"+
				"		</action>\n"+
				"		<action>\n"+
				"			<type>setValue</type>\n"+
				"			<value>-</value>\n"+
				"		</action>\n"+
				"	</monitor>\n"+
				
				"</step>\n";						
	
			/*
			 * Now add the step to the workflow definition
			 */
			WfDefinition def = getDefinition();
			// The new step is added after the loop, so the step enumeration never sees it.
			WfStep step = new WfStep(def,def);
			step.load_parseDefinition(workflowDef, workflow.getWorkflow(), new XData(xml));
			workflowDef.load_addStep(step);		
		}
		
		// This plugin always returns false.
		return false;
	}

}

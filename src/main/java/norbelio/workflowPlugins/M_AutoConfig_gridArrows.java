package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import norbelio.workflow.WfAutoConfig;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Adds back and next arrow controls to each step linked to other steps, placed using grid
 * positions and layout tips.
 */
public class M_AutoConfig_gridArrows extends WfAutoConfig
{

	/**
	 * Constructor
	 */
	public M_AutoConfig_gridArrows(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}

	@Override
	public boolean autoConfig(XpcSecurity security, WfInstance workflow)
			throws EvnoriaException
	{

		/*
		 * Add controls for the back and next arrow
		 */
		WfDefinition workflowDef = getDefinition();
		// A grid layout helper is added only when none exists, because the grid calculation
		// depends on one.
		if (workflowDef.numChildren(WfLayoutHelper.class) == 0)
		{
			String xml = "<layoutHelper>grid1</layoutHelper>";
			WfNode layoutHelper = workflowDef.getNodeDependingUponType(workflowDef, new XData(xml), "layoutHelper");
			workflowDef.load_addChild(layoutHelper, false);
		}
		// This must run before the loop, because the back arrows compare grid rows from this
		// calculation.
		workflowDef.grid_calculate();

		/*
		 * Walk through all the steps
		 */
		Enumeration<WfStep> theSteps = workflowDef.getSteps();
		while (theSteps.hasMoreElements())
		{
			WfStep step = theSteps.nextElement();
			
			/*
			 * If no dependencies leading to this step then there are no arrows pointing to it, so
			 * don't add back and next arrows to it.
			 */
			if (step.numDependencies() != 0 || step.numDependents() != 0)
			{
				/*
				 * Add back and next arrows
				 */
				if (step.findControl("back") == null)
				{
					/*
					 * Add all 'back' control. There may be more than one, as a step
					 * may have more than one dependency.
					 */
					Enumeration<WfStep> dependencies = step.getDependencies();
					while (dependencies.hasMoreElements())
					{
						/*
						 * Create a 'back' control for each previous step we depend on
						 */
						WfStep previousStep = dependencies.nextElement();
	
						/*
						 * Get the placement details appropriate to the relative placement of
						 * the two steps.
						 */
						String image;
						String top;
						String left;
						// A previous step in the same grid row gets the side-arrow tips, otherwise
						// the ordinary back tips.
						if (previousStep.O_getGridY() == step.O_getGridY()) {
							image = workflowDef.getLayoutTip("backSideImage");
							top = workflowDef.getLayoutTip("backSideTop");
							left = workflowDef.getLayoutTip("backSideLeft");
						} else {
							image = workflowDef.getLayoutTip("backImage");
							top = workflowDef.getLayoutTip("backTop");
							left = workflowDef.getLayoutTip("backLeft");
						}
					
						/*
						 * Create a 'back' control on this step, that goes backwards
						 * to the previous step on which we depend.
						 */
						String xml =
							"<control>\n"+
							" <name>back</name>\n"+
							" <type>back</type>\n"+
							" <reference>" + previousStep.getHtmlName() + "</reference>\n"+
							" <image>" + image + "</image>\n"+
							" <left>"+left+"</left>\n"+
							" <top>"+top+"</top>\n"+
							"</control>\n";
						WfNode newNode = workflowDef.getNodeDependingUponType(step, new XData(xml), "control");
						step.load_addChild(newNode, true);
					}
				}
				// One "next" control is added per dependent step, all sharing the same image and
				// position tips.
				if (step.findControl("next") == null) {
					
					/*
					 * Create a next arrow for all forward steps that depend on this one. 
					 */
					String image = workflowDef.getLayoutTip("nextImage");
					String top = workflowDef.getLayoutTip("nextTop");
					String left = workflowDef.getLayoutTip("nextLeft");
					Enumeration<WfStep> dependents = step.getDependents();
					while (dependents.hasMoreElements())
					{
						/*
						 * Create a 'forward' control for each following step that
						 * depends on this one.
						 */
						WfStep nextStep = dependents.nextElement();
						
						/*
						 * Create a 'forward' control on this step, that goes to the
						 * dependent following step.
						 */
						String xml =
							"<control>\n"+
							" <name>next</name>\n"+
							" <type>next</type>\n"+
							" <reference>"+ nextStep.getHtmlName() +"</reference>\n"+
							" <image>" + image + "</image>\n"+
							" <left>"+left+"</left>\n"+
							" <top>"+top+"</top>\n"+
							"</control>\n";
						WfNode newNode = workflowDef.getNodeDependingUponType(step, new XData(xml), "control");
						step.load_addChild(newNode, true);
					}
				}
			}
		}
		// This plugin always returns false.
		return false;
	}

}

/*
 * Fills in screen positions for arrow controls that have no placement of their own. autoConfig
 * walks every step of the definition from getDefinition and looks at each child that is a
 * WfControl. For arrow types whose placement is NOT_DEFINED, it sets top and left from the
 * definition's integer layout tips. It changes the definition's controls, does not use its
 * security or workflow arguments, and always returns false.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import norbelio.workflow.WfAutoConfig;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_AutoConfig_arrowPositions extends WfAutoConfig
{

	
	public M_AutoConfig_arrowPositions(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition,parent);
	}


	// ---------------------------------------------------------------------
	// * Autoconfiguration
	// ---------------------------------------------------------------------
	
	/**
	 * Give arrow controls without a defined placement the default position
	 * from the definition's layout tips.
	 * 
	 * @param security
	 * @param workflow
	 * @throws EvnoriaException
	 */
	public boolean autoConfig(XpcSecurity security, WfInstance workflow) throws EvnoriaException
	{
		// Get the definition, and check all the arrow controls
		WfDefinition wfDef = getDefinition();
		Enumeration<WfStep> steps = wfDef.getSteps();
		while (steps.hasMoreElements()) {
			WfStep step = steps.nextElement();
			Enumeration<WfNode> children = step.getChildren();
			while (children.hasMoreElements()) {
				Object o = children.nextElement();
				if (! (o instanceof WfControl))
					continue;
				
				
				WfControl control = (WfControl) o;
				WfDefinition.Placement placement = control.getPlacement();
				// Controls with any defined placement keep it; only NOT_DEFINED ones receive
				// defaults.
				if (placement != WfDefinition.Placement.NOT_DEFINED)
					continue;
				
				String type = control.getType();
				String key;
				// The three variants of each direction share one key, so type arrowLeftBack gives
				// key arrowLeft and reads the tips arrowLeft-top and arrowLeft-left. Matching is
				// case-sensitive, and any type outside the twelve listed is left unchanged.
				if (type.equals("arrowLeft")
						|| type.equals("arrowLeftBack")
						|| type.equals("arrowLeftNext")) {
					key = "arrowLeft";
					control.setTop(wfDef.getLayoutTipInteger(key+"-top"));
					control.setLeft(wfDef.getLayoutTipInteger(key+"-left"));
				}
				else if (type.equals("arrowRight")
						|| type.equals("arrowRightBack")
						|| type.equals("arrowRightNext")) {
					key = "arrowRight";
					control.setTop(wfDef.getLayoutTipInteger(key+"-top"));
					control.setLeft(wfDef.getLayoutTipInteger(key+"-left"));
				}		
				else if (type.equals("arrowUp")
						|| type.equals("arrowUpBack")
						|| type.equals("arrowUpNext")) {
					key = "arrowUp";
					control.setTop(wfDef.getLayoutTipInteger(key+"-top"));
					control.setLeft(wfDef.getLayoutTipInteger(key+"-left"));
				}		
				else if (type.equals("arrowDown")
						|| type.equals("arrowDownBack")
						|| type.equals("arrowDownNext")) {
					key = "arrowDown";
					control.setTop(wfDef.getLayoutTipInteger(key+"-top"));
					control.setLeft(wfDef.getLayoutTipInteger(key+"-left"));
				}		
			}
				
		}

		// No further action needed
		return false;
	}
}

/*
 * Registers default layout tips for a checkbox-style layout: the checkbox offset and size, the
 * description width and the spacing, each stored as a string.
 */
package norbelio.workflowPlugins;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfNode;

public class LayoutHelper_checkbox1 extends WfLayoutHelper {
	

	/*
	 *	Constructor
	 */
	public LayoutHelper_checkbox1(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

	
	/*
	 *	These are default layout values for this layout.
	 */
	@Override
	public void setup() {
		setLayoutTip("checkboxLeft",		"0"); 
		setLayoutTip("checkboxTop",			"-5");
		// Width and height are equal, giving a square checkbox area.
		setLayoutTip("checkboxWidth",		"45");
		setLayoutTip("checkboxHeight",		"45");
		setLayoutTip("descriptionWidth",	"500");
		setLayoutTip("spacing",				"20");
	}


}

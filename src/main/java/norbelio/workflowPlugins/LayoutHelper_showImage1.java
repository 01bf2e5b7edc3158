/*
 * Registers a fixed set of layout tips for a workflow layout helper. The constructor passes the
 * definition and parent node to WfLayoutHelper, and setup stores each named tip through
 * setLayoutTip as a string, either an image path or a whole number that may be negative.
 */
package norbelio.workflowPlugins;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfNode;

public class LayoutHelper_showImage1 extends WfLayoutHelper {



	public LayoutHelper_showImage1(WfDefinition workflowDefinition, WfNode parent){
		super(workflowDefinition, parent);
	}


	public void setup() {
		// Setup the navigation map
		setLayoutTip("boxImage",			"/ttsvr/images/workflow/workFlowGrid-box.gif");
		setLayoutTip("boxWidth",			"150");
		setLayoutTip("boxHeight",			"95");
		setLayoutTip("offsetLeft",			"0");
		setLayoutTip("offsetTop",			"0");

		// boxWidth is passed a second time here, with 121 after the 150 given above.
		setLayoutTip("boxWidth",			"121");
		setLayoutTip("currentStepImage",	"/ttsvr/images/workflow/selectedBox.gif");
		setLayoutTip("currentStepLeft",		"-4");
		setLayoutTip("currentStepTop",		"-4");
		setLayoutTip("tickLeft",			"100");
		setLayoutTip("tickTop",				"-10");

		// The four direction arrows use images from the same folder as the box and highlight
		// images.
		setLayoutTip("arrowUp-image",		"/ttsvr/images/workflow/Arrow-up.gif");
		setLayoutTip("arrowUp-left",		"30");
		setLayoutTip("arrowUp-top",			"-30");
		setLayoutTip("arrowDown-image",		"/ttsvr/images/workflow/Arrow-down.gif");
		setLayoutTip("arrowDown-left",		"30");
		setLayoutTip("arrowDown-top",		"66");
		setLayoutTip("arrowLeft-image",		"/ttsvr/images/workflow/Arrow-left.gif");
		setLayoutTip("arrowLeft-left",		"-30");
		setLayoutTip("arrowLeft-top",		"0");
		setLayoutTip("arrowRight-image",	"/ttsvr/images/workflow/Arrow-right.gif");
		setLayoutTip("arrowRight-left",		"127");
		setLayoutTip("arrowRight-top",		"0");
		setLayoutTip("stepButton-left",		"90");
		setLayoutTip("stepButton-top",		"40");

	}
}

/*
 * Gives a workflow layout helper its layout tips. After the constructor passes the definition and
 * parent node to WfLayoutHelper, setup stores each named tip through setLayoutTip as a string that
 * holds an image path or a whole number.
 */
package norbelio.workflowPlugins;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfNode;

public class LayoutHelper_showImage2 extends WfLayoutHelper {



	public LayoutHelper_showImage2(WfDefinition workflowDefinition, WfNode parent){
		super(workflowDefinition, parent);
	}


	public void setup() {
		// Setup the navigation map
		setLayoutTip("boxImage",			"/ttsvr/images/workflow/workFlowGrid-box.gif");
		setLayoutTip("boxWidth",			"121");
		setLayoutTip("boxHeight",			"61");
		setLayoutTip("offsetLeft",			"0");
		setLayoutTip("offsetTop",			"0");

		setLayoutTip("currentStepImage",	"/ttsvr/images/workflow/selectedBox.gif");
		// Negative offsets are written as strings, here "-4" for both currentStepLeft and
		// currentStepTop.
		setLayoutTip("currentStepLeft",		"-4");
		setLayoutTip("currentStepTop",		"-4");
		setLayoutTip("tickLeft",			"100");
		setLayoutTip("tickTop",				"-10");

		// Each arrow is set by three tips that share a prefix: the image path, a left value and a
		// top value.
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

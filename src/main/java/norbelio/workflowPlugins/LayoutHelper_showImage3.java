/*
 * Gives a workflow layout helper its layout tips. After the constructor passes the definition and
 * parent node to WfLayoutHelper, setup stores each named tip through setLayoutTip as a string that
 * holds an image path or a whole number.
 */
package norbelio.workflowPlugins;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfNode;

public class LayoutHelper_showImage3 extends WfLayoutHelper {



	public LayoutHelper_showImage3(WfDefinition workflowDefinition, WfNode parent){
		super(workflowDefinition, parent);
	}


	public void setup() {
		// Setup the navigation map
		setLayoutTip("boxImage",			"/ttsvr/images/workflow/workFlowGrid-box_blue.gif");
		setLayoutTip("boxWidth",			"95");
		setLayoutTip("boxHeight",			"35");
		setLayoutTip("offsetLeft",			"0");
		setLayoutTip("offsetTop",			"0");

		// currentStepImage uses the same blue box image as boxImage.
		setLayoutTip("currentStepImage",	"/ttsvr/images/workflow/workFlowGrid-box_blue.gif");
		setLayoutTip("currentStepLeft",		"-4");
		setLayoutTip("currentStepTop",		"-4");
		setLayoutTip("tickLeft",			"100");
		setLayoutTip("tickTop",				"-10");

		// Each of the four arrows takes three tips under one prefix: an image path plus left and
		// top values, which here range from -40 to 117.
		setLayoutTip("arrowUp-image",		"/ttsvr/images/workflow/Arrow-up.gif");
		setLayoutTip("arrowUp-left",		"25");
		setLayoutTip("arrowUp-top",			"-35");
		setLayoutTip("arrowDown-image",		"/ttsvr/images/workflow/Arrow-down.gif");
		setLayoutTip("arrowDown-left",		"25");
		setLayoutTip("arrowDown-top",		"117");
		setLayoutTip("arrowLeft-image",		"/ttsvr/images/workflow/Arrow-left.gif");
		setLayoutTip("arrowLeft-left",		"-40");
		setLayoutTip("arrowLeft-top",		"25");
		setLayoutTip("arrowRight-image",	"/ttsvr/images/workflow/Arrow-right.gif");
		setLayoutTip("arrowRight-left",		"115");
		setLayoutTip("arrowRight-top",		"25");
		setLayoutTip("stepButton-left",		"90");
		setLayoutTip("stepButton-top",		"40");
	}
}

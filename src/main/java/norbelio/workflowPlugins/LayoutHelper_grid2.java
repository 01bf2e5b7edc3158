/*
 * Supplies a fixed set of named layout tips to a workflow layout helper. The constructor only
 * hands the definition and parent node to WfLayoutHelper. setup stores each tip through
 * setLayoutTip as a string that holds either an image path or a whole number, some of them
 * negative. The tips cover the box and the current step, the next and back arrows, the connecting
 * line images and four direction arrows.
 */
package norbelio.workflowPlugins;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfNode;

public class LayoutHelper_grid2 extends WfLayoutHelper {



	public LayoutHelper_grid2(WfDefinition workflowDefinition, WfNode parent){
		super(workflowDefinition, parent);
	}


	/**
	 * Values are passed as text, so a numeric tip is written like "-10", and nothing here checks
	 * that a key is spelled the way its reader expects.
	 */
	public void setup() {
		// Setup the navigation map
		setLayoutTip("boxImage",			"/ttsvr/images/workflow/grid2/gridBox.gif");
		setLayoutTip("boxWidth",			"150");
		setLayoutTip("boxHeight",			"95");
		setLayoutTip("boxRight",			"170");
		setLayoutTip("boxBelow",			"102");
		setLayoutTip("boxMiddle",			"85");
		setLayoutTip("stepButton-left",		"125");
		setLayoutTip("stepButton-top",		"55");
		setLayoutTip("currentStepImage",	"/ttsvr/images/workflow/grid2/gridHighlight.gif");
		setLayoutTip("currentStepLeft",		"1");
		setLayoutTip("currentStepTop",		"1");
		setLayoutTip("statusLeft",			"130");
		setLayoutTip("statusTop",			"-10");

		setLayoutTip("nextImage",			"/ttsvr/images/workflow/grid2/Arrow-down.gif");
		setLayoutTip("nextLeft",			"85");
		setLayoutTip("nextTop",				"-40");
		setLayoutTip("backImage",			"/ttsvr/images/workflow/grid2/Arrow-up.gif");
		setLayoutTip("backLeft",			"85");
		setLayoutTip("backTop",				"131");
		setLayoutTip("backSideImage",		"/ttsvr/images/workflow/grid2/Arrow-left.gif");
		setLayoutTip("backSideLeft",		"205");
		setLayoutTip("backSideTop",			"20");

		// line_ld and line_ud are given the same image path, line-ud.gif.
		setLayoutTip("line_ld",					"/ttsvr/images/workflow/grid2/line-ud.gif");
		setLayoutTip("line_lr",					"/ttsvr/images/workflow/grid2/line-lr.gif");
		setLayoutTip("line_lr2",				"/ttsvr/images/workflow/grid2/line-lr2.gif");
		setLayoutTip("line_lrd",				"/ttsvr/images/workflow/grid2/line-lrd.gif");
		setLayoutTip("line_ud",					"/ttsvr/images/workflow/grid2/line-ud.gif");
		setLayoutTip("line_udr",				"/ttsvr/images/workflow/grid2/line-udr.gif");


		// These four direction arrows take their images from the shared workflow folder, while the
		// next and back arrows above use the grid2 folder.
		setLayoutTip("arrowUp-image",		"/ttsvr/images/workflow/Arrow-up.gif");
		setLayoutTip("arrowUp-left",		"85");
		setLayoutTip("arrowUp-top",			"-30");
		setLayoutTip("arrowDown-image",		"/ttsvr/images/workflow/Arrow-down.gif");
		setLayoutTip("arrowDown-left",		"85");
		setLayoutTip("arrowDown-top",		"110");
		setLayoutTip("arrowLeft-image",		"/ttsvr/images/workflow/Arrow-left.gif");
		setLayoutTip("arrowLeft-left",		"-30");
		setLayoutTip("arrowLeft-top",		"20");
		setLayoutTip("arrowRight-image",	"/ttsvr/images/workflow/Arrow-right.gif");
		setLayoutTip("arrowRight-left",		"155");
		setLayoutTip("arrowRight-top",		"20");
	}
}

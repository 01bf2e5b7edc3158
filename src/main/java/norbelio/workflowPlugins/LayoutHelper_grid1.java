package norbelio.workflowPlugins;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfNode;

/**
 * Layout helper for the 'grid1' workflow layout.
 */
public class LayoutHelper_grid1 extends WfLayoutHelper {
	
	/**
	 * Tips are set later in setup(), not here.
	 */
	public LayoutHelper_grid1(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}
	
	/*
	 *	Set up the tips for this layout.
	 */
	@Override
	public void setup() {

		/*
		 *	Define the default box IMAGE and the size of the box in pixels. 
		 */
		setLayoutTip("boxImage", "/ttsvr/images/workflow/grid1/box-small-normal.gif");
		// Box size 193 by 109 pixels.
		setLayoutTip("boxWidth", "193");	// Width of the box
		setLayoutTip("boxHeight", "109");	// Height of the box
		
		// boxRight 200 leaves a 7 pixel gap after a 193 pixel box.
		setLayoutTip("boxRight",	"200");		// Position of right edge of box.
		// boxBelow 118 leaves 9 pixels between rows of 109 pixel boxes.
		setLayoutTip("boxBelow",	"118");		// Where to position the box below this one.
		setLayoutTip("boxMiddle",	"110");		// The midpoint between separate curves.

		// These position the "step button"
		setLayoutTip("stepButton-left",		"125");		// Left position for the step button
		setLayoutTip("stepButton-top",		"55");		// Top position for the step button (relative to the box)
		
		// The image used to display the current step
		setLayoutTip("currentStepImage",  "/ttsvr/images/workflow/grid1/box-small-highlight.gif");
		// Offsets of -5 center the highlight image around the normal box.
		setLayoutTip("currentStepLeft",  "-5");	// Left of the box
		setLayoutTip("currentStepTop",  "-5");	// Top to draw box, relative to the boxTop position

		// Position of status images.
		setLayoutTip("statusLeft",	"170");		// Left position for the status images/buttons
		setLayoutTip("statusTop",	"-10");		// Top position for the status images/buttons (relative to the box)
		

		// The image used to display the forward arrow
		setLayoutTip("nextImage",  "/ttsvr/images/workflow/grid1/Arrow-down.gif");
		// nextLeft 104 puts the arrow near the middle of the 193 pixel box.
		setLayoutTip("nextLeft",  "104");	// Left of the arrow
		setLayoutTip("nextTop",  "-30");	// Top to draw arrow, relative to the boxTop position
		
		// The image used to display the back arrow coming in from the right
		setLayoutTip("backSideImage",  "/ttsvr/images/workflow/grid1/Arrow-left.gif");
		// backSideLeft 210 puts the arrow just beyond the right edge at boxRight 200.
		setLayoutTip("backSideLeft",  "210");	// Left of the arrow
		setLayoutTip("backSideTop",  "25");	// Top to draw arrow, relative to the boxTop position
		
		// The image used to display the back arrow
		setLayoutTip("backImage",  "/ttsvr/images/workflow/grid1/Arrow-up.gif");
		setLayoutTip("backLeft",  "104");	// Left of the arrow
		setLayoutTip("backTop",  "115");	// Top to draw arrow, relative to the boxTop position

		
		/*
		 *	Specify the images used for drawing various lines.
		 */
		setLayoutTip("line_ld", "/ttsvr/images/workflow/grid1/line-ld.gif");
		setLayoutTip("line_lr", "/ttsvr/images/workflow/grid1/line-lr.gif");
		setLayoutTip("line_lr2", "/ttsvr/images/workflow/grid1/line-lr2.gif");
		setLayoutTip("line_lrd", "/ttsvr/images/workflow/grid1/line-lrd.gif");
		setLayoutTip("line_ud", "/ttsvr/images/workflow/grid1/line-ud.gif");
		setLayoutTip("line_udr", "/ttsvr/images/workflow/grid1/line-udr.gif");
	}
}

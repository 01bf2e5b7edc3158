package norbelio.workflowPlugins;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfNode;

/**
 * Default layout tips for the approval workflow layout, giving images and pixel offsets for
 * drawing its steps.
 */
public class LayoutHelper_approval extends WfLayoutHelper {
	

	/*
	 *	Constructor
	 */
	public LayoutHelper_approval(WfDefinition workflowDefinition, WfNode parent) {
		// Tips are set later in setup(), not here.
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
		setLayoutTip("boxImage", "/ttsvr/images/workflow/approval/approval-box.gif");
		// Box size 150 by 76 pixels.
		setLayoutTip("boxWidth", "150");	// Width of the box
		setLayoutTip("boxHeight", "76");	// Height of the box
		

		/*
		 *	Position and spacing of the step boxes.
		 */
		setLayoutTip("boxRight",	"160");		// Position of right edge of box.
		// boxBelow 102 leaves 26 pixels under a 76 pixel box, enough room for the down arrow drawn
		// at nextTop -32.
		setLayoutTip("boxBelow",	"102");		// Where to position the box below this one.
		setLayoutTip("boxMiddle",	"85");		// The midpoint between separate curves.
		// These position the "step button"
		setLayoutTip("stepButton-left",		"125");		// Left position for the step button
		setLayoutTip("stepButton-top",		"55");		// Top position for the step button (relative to the box)
		// Specify where to put the tick image (shows the step was completed)
		setLayoutTip("tick-left", "125");		// Left position for the small tick image
		// Tick, approved and rejected images share the same position, so only one of them is
		// expected to appear at a time.
		setLayoutTip("tick-top", "-5");		// Top position for the small tick image
		
		// Specify where to put the "Approved" image
		setLayoutTip("approved-image", "/ttsvr/images/workflow/approval/approved.gif");
		setLayoutTip("approved-left", "125");		// Left position for the approved image
		setLayoutTip("approved-top", "-5");		// Top position for the approved image
		// Specify where to put the "Rejected" image
		setLayoutTip("rejected-image", "/ttsvr/images/workflow/approval/rejected.gif");
		setLayoutTip("rejected-left", "125");		// Left position for the rejected image
		setLayoutTip("rejected-top", "-5");		// Top position for the rejected image
		// The image used to display the current step
		setLayoutTip("currentStepImage",  "/ttsvr/images/workflow/workFlowGrid-box.gif");
		// Offsets of -2 make the current-step image stick out past the box edges.
		setLayoutTip("currentStepLeft",  "-2");	// Left of the box
		setLayoutTip("currentStepTop",  "-2");	// Top to draw box, relative to the boxTop position
		// Position of status images.
		setLayoutTip("statusLeft",	"130");		// Left position for the status images/buttons
		setLayoutTip("statusTop",	"-10");		// Top position for the status images/buttons (relative to the box)
		// The image used to display the forward arrow
		setLayoutTip("nextImage",  "/ttsvr/images/workflow/approval/Arrow-down.gif");
		setLayoutTip("nextLeft",  "80");	// Left of the arrow
		setLayoutTip("nextTop",  "-32");	// Top to draw arrow, relative to the boxTop position
		// The image used to display the back arrow
		setLayoutTip("backImage",  "/ttsvr/images/workflow/approval/Arrow-up.gif");
		setLayoutTip("backLeft",  "80");	// Left of the arrow
		// backTop 104 puts the up arrow below the box, near the next box position at boxBelow 102.
		setLayoutTip("backTop",  "104");	// Top to draw arrow, relative to the boxTop position
		// The image used to display the back arrow from a side step
		setLayoutTip("backSideImage",  "/ttsvr/images/workflow/approval/Arrow-left.gif");
		// backSideLeft 155 is just past the box's right edge at 150, where an arrow coming from a
		// side step enters.
		setLayoutTip("backSideLeft",  "155");	// Left of the arrow
		setLayoutTip("backSideTop",  "20");	// Top to draw arrow, relative to the boxTop position

		
		
		/*
		 *	Specify the images used for drawing various lines.
		 */
		setLayoutTip("line_lr", "/ttsvr/images/workflow/approval/line-lr.gif");
		// Line image keys name the directions each segment joins: l, r, u and d.
		setLayoutTip("line_lrd", "/ttsvr/images/workflow/approval/line-lrd.gif");
		setLayoutTip("line_ud", "/ttsvr/images/workflow/approval/line-ud.gif");
		setLayoutTip("line_udr", "/ttsvr/images/workflow/approval/line-udr.gif");
		setLayoutTip("line_lu", "/ttsvr/images/workflow/approval/line-lu.gif");
		setLayoutTip("line_lud", "/ttsvr/images/workflow/approval/line-lud.gif");
		setLayoutTip("line_ur", "/ttsvr/images/workflow/approval/line-ur.gif");
	}
}

package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.messaging.Bluetooth;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStatusChecker;

/**
 *
 * Send a Bluetooth message when the workflow status changes.
 *
 */



public class M_StatusChecker_bluetoothMessage extends WfStatusChecker
{

	///////////////////////////////////////////////////////////////////////////////
	//	C o n s t r u c t o r								//
	///////////////////////////////////////////////////////////////////////////////

	protected M_StatusChecker_bluetoothMessage(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}


	///////////////////////////////////////////////////////////////////////////////
	//	s t a t u s C h e c k e r								//
	///////////////////////////////////////////////////////////////////////////////

	/*
	 *  Check if we are allowed to change status.
	 *
	 *  @param sec		The users security context.
	 *  @param workflow	The workflow being changed.
	 *  @param oldStatus	The current status of the workflow.
	 *  @param newStatus	The proposed new status of the workflow.
	 *  @returns		True if the status change is allowed.
	 */
	public boolean okToChange(XpcSecurity sec, WfInstance workflow, String oldStatus, String newStatus)
	throws EvnoriaException
	{
		// We don't care if they want to make the change or not.
		return true;
	}


	/*
	 *  Send a message via Bluetooth.
	 *
	 *  @param sec		The users security context.
	 *  @param workflow	The workflow being changed.
	 *  @param oldStatus	The current status of the workflow.
	 *  @param newStatus	The proposed new status of the workflow.
	 *  @returns		True if the status change was handled.
	 */
	public boolean changeStatus(XpcSecurity sec, WfInstance workflow, String oldStatus, String newStatus)
	throws EvnoriaException
	{
		// Get the message and recipient from the XML
		String message = load_getXmlDefinition().getText("message");
		// The message and recipient are read from this checker's XML on every status change.
		String recipient = load_getXmlDefinition().getText("recipient");
		// This fixed suffix is passed to every send.
		String fileSuffix = ".txt";			// Default
		
		// Replace each %W% with the workflow ID
		boolean foundAMatch = true;
		// Each pass replaces the first %W% and searches again from the start until none is left.
		// For example, "Job %W% of %W%" with ID 42 becomes "Job 42 of 42". The numeric ID contains
		// no %W%, so the loop always ends.
		while (foundAMatch) {
			foundAMatch = false;
			int pos = message.indexOf("%W%");
			if (pos >= 0) {
				foundAMatch = true;
				message = message.substring(0, pos) + workflow.getId() + message.substring(pos+3);
			}
		}
		
		// Send the message via Bluetooth
		new Bluetooth().sendMessage(recipient, message, fileSuffix);
		
		// All OK
		return true;
	}

}

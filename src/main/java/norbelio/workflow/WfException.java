/*
 * Workflow exception extending EvnoriaException, created either bare or with a message string.
 */
package norbelio.workflow;

import com.evnoria.EvnoriaException;

public class WfException extends EvnoriaException
{
	private static final long serialVersionUID = -482396027410724435L;

	public WfException() {
		super();
	}
	
	public WfException(String message) {
		super(message);
	}
}

/*
 * Signals a workflow definition problem as an EvnoriaException, either bare or carrying a message.
 */
package norbelio.workflow;

import com.evnoria.EvnoriaException;

public class WfDefinitionException extends EvnoriaException
{
	private static final long serialVersionUID = -482396027410724435L;

	public WfDefinitionException() {
		super();
	}
	
	public WfDefinitionException(String message) {
		super(message);
	}
}

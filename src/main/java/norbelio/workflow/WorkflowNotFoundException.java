/*
 * Checked exception type with an optional message; both constructors simply pass through to
 * Exception.
 */
package norbelio.workflow;

public class WorkflowNotFoundException extends Exception
{

    private static final long serialVersionUID = 8689838839192489105L;
    
    public WorkflowNotFoundException()
    {
    	super();
    }

    public WorkflowNotFoundException(String s)
    {
      super(s);
    }
}

/*
 * Servlet that sends both GET and POST requests into a newly created WorkflowTabUIM, entering it
 * with an empty in element as input.
 */
package norbelio.workflow;

import com.evnoria.data.XData;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that enters the WorkflowTabUIM module for both GET and POST requests.
 */
public class WorkflowTabServlet extends HttpServlet
{
	private static final long serialVersionUID = -8891970373841961775L;

 
    public WorkflowTabServlet() { } 

    
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
    {
        // GET delegates to doPost, so both request methods behave the same way.
        doPost(req, res);
    }

    /**
     * Run the workflow module
     * 
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        String xml = "<in></in>";
        XData input = new XData(xml);

        try {
            // A new module is created for every request, and a UiModuleException from creating or
            // entering it is rethrown as a ServletException that includes its text.
            UiModule module = new WorkflowTabUIM();
            module.enterModule(this, req, res, "test", input, (String) null);
        } catch (UiModuleException e) {
            throw new ServletException("Error creating WorkflowTabUIM: " + e);
        }
    }

}

/*
 * Runs the XPC request for the Flex generator tab and keeps what a Flex shell needs. A "runTest"
 * request saves the submitted XML in the tab and runs it under a fixed admin login. It then stores
 * the output, the first object tag under /xpc, its method, and the entity and distinct field names
 * from the output. newTab creates a tab seeded with template XML, and setDetails keeps the tab's
 * input and recreate parameters the same. Requests that find a tab and don't close it end by
 * showing xpcFlex.jsp again, and any Throwable goes to FsaTab.handleException.
 */
package norbelio.workbench;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import norbelio.repository.NorbeLio;

/**
 * Runs an XPC request and collects the details needed to generate a Flex shell.
 */
public class XpcFlexServlet extends HttpServlet
{
	private static final long serialVersionUID = 4116032184112836663L;
 
	private static final String CONTENT_JSP = "xpcFlex.jsp";
	private static final boolean SHOW_FILTER = false;
	private static final String VARIABLE_INPUT = "xpcInput";
		

	/**
	 * GET and POST take the same path, so a plain link can start a test run.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doPost(req, res);
	}



	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {
			/*
			 * Get a tab to work with
			 */
	    	FsaTab tab = FsaTab.getTabForServlet(req, res);	// returns null if there is no tab to use
	    	if(tab == null){
	    		return;
	    	}
	    	
		    // Check if the tab should be closed
	    	if(UimHelper.getRequestValue(req, "closeTab") != null){
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
	
			/*
			 * Standard processing for a tab
			 */
			FsaTab.checkForChangeOfProject(req, res);
	
	    	
	    	
	    	// Check for clicking of the "Test" button
	    	if(UimHelper.getRequestValue(req, "runTest") != null){
				
	    		// Logging is on only when the development mode string equals "production".
	    		boolean logXpc = NorbeLio.getDevelopmentMode().equals("production")?true:false;
	    		String logfile = null;
				try {
	    			String xml = UimHelper.getRequestValue(req, "xml");
	    			// Saved before the run so the submitted XML stays in the tab even when parsing
	    			// or the call fails.
	    			setDetails(tab, xml);
	    			
	    			// Run the test,
	    			XData input = new XData(xml);
	                XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", "administrator", "administrator");
	                securityDetails.setSessionTimeZoneFromRequestParameter(req);
	    			Xpc xpc = new Xpc(securityDetails);
	    			// logfile is set only here, so a failure before this line leaves it null and
	    			// the catch block skips the log call.
	    			if(logXpc)	logfile = Xpc.LogXpcInput(input, "fsa");
	    			
	    			// Do the test
	    			XData output = xpc.op(input);
	    			if(logXpc)	Xpc.LogXpcResult(logfile, "Completed");
	    			tab.setValue("xpcOutput", output.getXml());
	    			
	    			
	    			// Get the details to create a flex shell
	    			String xpcObject = "unknownXpcObject";
	    			String xpcMethod = "select";
	    			// These defaults stay when /xpc has no child or the child has no non-empty
	    			// method attribute. For example, <xpc><foo.Bar/></xpc> gives object foo.Bar
	    			// and method select.
	    			XNodes inputRoot = input.getNodes("/xpc/*");
	    			if(inputRoot.next()){
	    				xpcObject = inputRoot.getCurrentTagName();
	    				Node currentNode = inputRoot.getCurrentNode();
	    				NamedNodeMap attributes = currentNode.getAttributes();
	    				Node methodNode = attributes.getNamedItem("method");
	    				String methodValue = (methodNode == null) ? null : methodNode.getTextContent();
	    				if(methodValue != null && !methodValue.equals("")){
	    					xpcMethod = methodValue;
	    				}
	    			}
	    			
	    			String entityName = "";
	    			HashSet<String> uniqueNames = new HashSet<String>();
	    			Vector<String> names = new Vector<String>();
	    			// Only the first element two levels down in the output is read; its tag
	    			// becomes the entity and its children give the field names.
	    			XNodes nodes = output.getNodes("/*/*");
	    			if(nodes.next()){
	    				entityName = nodes.getCurrentTagName();
		    			XNodes fieldNodes = nodes.getNodes("./*");
		    			while(fieldNodes.next()){
		    				String attribName = fieldNodes.getCurrentTagName();
		    				// The set drops repeats while the Vector keeps first-seen order, so
		    				// children a, b, a give [a, b].
		    				if(uniqueNames.contains(attribName)){
		    					continue;
		    				}
		    				uniqueNames.add(attribName);
		    				names.add(attribName);
		    			}
	    			}
	    			tab.setValue("xpcObject", xpcObject);
	    			tab.setValue("xpcMethod", xpcMethod);
	    			tab.setValue("entityName", entityName);
	    			tab.setValue("fieldNames", names);

	    			} catch(Exception e){
	    				if(logXpc && logfile != null){
	    					Xpc.LogXpcResult(logfile, "Error: "+e);
	    				}
	    				// Only the output is replaced on error; xpcObject, xpcMethod, entityName
	    				// and fieldNames keep any values from an earlier run.
	    				String msg = "Error:" + e.toString();
	    				tab.setValue("xpcOutput", msg);
	    			}
			}
	    	
	    	
	    	// Display the content page again
			tab.jumpToContentPage(req, res, CONTENT_JSP, XpcListServlet.MAIN_MENU, 
										XpcListServlet.SUB_MENU_LIST, XpcListServlet.SUB_MENU_TEST, SHOW_FILTER, true);
		}
		catch(Throwable t){
			FsaTab.handleException(req, res, t);
		}
	}

	
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
							throws ServletException, IOException
	{
		// Nothing to do; this tab is not recreated.
	}
	
	
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String entity, String method, String input, boolean showPage)
							throws ServletException, IOException
	{
		// Create a tab
		String label = getLabel();
    	FsaTab tab = new FsaTab(req, res, XpcFlexServlet.class.getName(), label,
    							"workbench2/xpc_def1.gif", "workbench2/xpc_def2.gif");
		// The new tab is made current before its values are set.
		FsaTab.setCurrentTab(req, res, tab.getId());

		// Set the variables for the new tab
		if(entity != null && method != null){
			// With both entity and method given, this template replaces any input passed in. For
			// example, entity X and method select give an X element with method="select" holding
			// one ATTRIB placeholder.
			input = "<xpc>\n" +
					"\t<"+entity+" method=\""+method+"\">\n" +
					"\t\t<ATTRIB>XXXXX</ATTRIB>\n" +
					"\t</"+entity+">\n" +
					"</xpc>\n";
		} else if(input == null){
			// Used only when there is no entity/method pair and no input.
			input = "<!-- Default database access (replace ENTITY and ATTRIB)-->\n<xpc>\n\t<phinza.D.ENTITY method=\"select\">\n" +
			"\t\t<ATTRIB>XXXXX</ATTRIB>\n" +
			"\t</phinza.D.ENTITY>\n</xpc>\n";
		}
		setDetails(tab, input);

		if(showPage){
			// If the user is signed in, they see the requested content immediately 
			if(FsaTab.checkSignedin(req, res, tab.getId())){
				// A true result means the response was already sent to the sign-in page, so
				// nothing more may be written.
				return;	// Jump to sign in page done
			}
			// Jump to XML input page
			tab.jumpToContentPage(req, res, CONTENT_JSP, XpcListServlet.MAIN_MENU, 
											XpcListServlet.SUB_MENU_LIST, XpcListServlet.SUB_MENU_FLEX, SHOW_FILTER, true);
		}
	}

	private static void setDetails(FsaTab tab, String input)
	{
		// Set the values on that page
		tab.setValue(VARIABLE_INPUT, input);
		// The raw input XML is also the recreate parameter.
		tab.setRecreateParameters(input);
	}
	
	
	private static String getLabel()
	{
		return "Flex generator";
	}


}

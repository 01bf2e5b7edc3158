package norbelio.workflowPlugins;

import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;
import norbelio.workflow.WfInstance;

/**
 * Asks for a document reference, links it to the calling workflow, and then jumps back.
 */
public class AssignDocumentUIM extends ServletUiModule {   

	// Version number to keep Java quiet
	private static final long serialVersionUID = -4673547759708090394L;
	
	// The name of the default JSP file to display the first page.
	private final String JSP_NAME = "workflow/assignDocument.jsp";
	    
	// The variable name for the error message
	public final static String VARIABLE_ERROR_MESSAGE = "error";
	// The parameter name for the document key (id or reference number)
	public final static String REQUEST_PARAMETER = "documentKey";

	
    
    /**
     * Constructor
     */
    public AssignDocumentUIM()
    	throws UiModuleException
    {   	
    }

    /**
     * Application URLs come from a new TtConfig on each call.
     */
    @Override
    public UiModuleApplicationUrls getApplicationUrls() {
    	return new TtConfig();
    }

    /**
     * Links a document key of the requested document type to the current
     * workflow, then jumps back to the calling module.
     *
	 * @param req
	 * @param res
	 * @param uh
	 * @throws ServletException
	 * @throws IOException
	 * @throws UiModuleException
	 */
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
		throws ServletException, IOException, UiModuleException
	{		
		// Any exception goes to handleException, which is expected to draw the response itself.
		try {
			// The user can jump away from the employee UIM to one of
			// the component UIMs. If so, we don't do anything here.
			if (checkIfLinkSelected(req, res)) {
				return null;
			}
					
			// Check if this is the first request
			if (uh.justEntered()) {
				// Clears any old error so that the first view shows none.
				uh.setValue(VARIABLE_ERROR_MESSAGE, "");
				return uh.forward_internal(JSP_NAME);
			}
			
			// Check if the cancel button was pressed.
			String cancel = uh.getRequestParameter("cancelButton");
			if (cancel != null) {
				// Jump back to the calling UIM
				return jumpBack(req, res);
			}
			
			// The document type is required. This should be passed to the UIM
			// when it is called.
			String documentType = getMandatoryInput(req, "//documentType");
			
			// Check if there is an existing document (of this type) linked to this workflow.
			String documentKey = null;
			// A null key skips linking and only redisplays; "" means nothing is linked yet; any
			// other value is an existing link.
			documentKey = WfInstance.documentLink_getKey(uh, documentType);
	
			// Did we retrieve a document key?
			if (documentKey != null) {
				// Yes
				if (documentKey.equals("")) {
					// No document key was linked to this workflow.
	
					// Was a document key entered?
					documentKey = uh.getRequestValue(REQUEST_PARAMETER);
					// An empty entry redisplays with a translated prompt instead of creating a
					// link.
					if (documentKey.equals("")) {
						// We have not as yet been parsed a reference - This JSP will be
						// redisplayed.
						AltLang lang = new AltLang(req, res, "phinza");
						String str = lang.getString("Please Enter Reference Number", null, this.getClass().getName());
						uh.setValue(VARIABLE_ERROR_MESSAGE, str);
						return uh.forward_internal(JSP_NAME);
					}
	
					// If we came from a workflow, link the incoming key to it.
					if (WfInstance.documentLink_jumpedToThisModuleFromWorkflow(uh)) {
						// The entered key is passed for both key arguments.
						WfInstance.documentLink_createLinkIfRequired(uh, documentType, documentKey, documentKey);
					}
					
					// Jump back to the calling module.
					return jumpBack(req, res);
				} else {
					// Display the document key and stay on this screen,
					// just in case the user wants to unlink this document.
					uh.setValue(REQUEST_PARAMETER, documentKey);
				}
			}
			
			// Display the screen.
			return uh.forward_internal(JSP_NAME);
		} catch (Exception e) {
			// The error page is produced here, so null stops any further forwarding.
			handleException(req, res, e);

			// Just return null, since if we get here, the screen will not have been redisplayed.
			return null;
		}
	}

	
}

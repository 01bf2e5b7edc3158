/*
 * Drives the install-module form page. On first entry it stores the moduleName input as a value,
 * defaulting it to "Util 7" when the input is missing or empty. On later submissions it jumps back
 * if the Cancel button was sent. In all other cases it forwards to the JSP.
 */
package norbelio.misc;

import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InstallModuleUIM extends ServletUiModule {

	private static final long serialVersionUID = 1063227888562533504L;
	
	private final String JSP_NAME = "misc/installModule.jsp";

	public InstallModuleUIM() throws UiModuleException
	{
		super();
	}

	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws ServletException, IOException, UiModuleException {

		try {
			if(uh.justEntered()) {
				String moduleName = uh.getInput("moduleName");
				if(moduleName == null || moduleName.equals(""))
				{
					moduleName = "Util 7";
				}
				uh.setValue("moduleName", moduleName);
			
			} else {
				
				// Check if they hit the Cancel button.
				String cancel = uh.getRequestParameter("cancelButton");
				if (cancel != null) {
					return jumpBack(req, res);
				}
			}

			return forward_internal(req, res, JSP_NAME);

		} catch (Exception e) { handleException(req, res, e);  }
		// Reached only after an exception has been passed to handleException.
		return null;
	}
	
	@Override
	public UiModuleApplicationUrls getApplicationUrls() {
		return new TtConfig();
	}

}

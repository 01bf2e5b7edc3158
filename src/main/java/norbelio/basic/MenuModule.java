package norbelio.basic;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.ConnectorModule;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import norbelio.misc.GenericTableEditUIM;
import norbelio.misc.TtConfig;
import norbelio.repository.DDMenuOption;
import norbelio.repository.NorbeLio;

public class MenuModule extends ConnectorModule {

	private static final long serialVersionUID = -4453214074543464094L;


	public MenuModule() throws UiModuleException {
		
	}


	@Override
	public void appEnterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res,
		String inputName, XData inputXml)
		throws ServletException, IOException, EvnoriaException
	{
		// The page asked for by MenuStartServlet's jumpTo (a menu option) opens on the main menu's first entry,
		// with the start request's other input (such as serviceCallEdit's serviceNumber) as its input data
		String jump = inputXml.getText("/*/jump");
		if (NorbeLio.findMenuOption(jump) != null) {
			String inputData = "";
			XNodes extra = inputXml.getNodes("/*/*[not(self::jump)]");
			while (extra.next()) {
				String name = extra.getCurrentNodeTag();
				inputData += "<" + name + ">" + XData.xmlFmt(extra.getText()) + "</" + name + ">";
			}
			req.getSession().setAttribute("PHINZA_STARTUP_OPTIONS", new XData("<startup><menuOption>" + XData.xmlFmt(jump) + "</menuOption>"
				+ "<inputData>" + XData.xmlFmt(inputData) + "</inputData></startup>"));
		} else {
			req.getSession().removeAttribute("PHINZA_STARTUP_OPTIONS");
		}
		UiModule module = new MainMenuUIM();
		module.enterModule(fromServlet, req, res, "test", new XData("<input/>"), this);
	}

	/**
	 * Enters the main menu module with a jump to the 'coAreaMaster' entity.
	 */
	public void appEnterModule(HttpServletRequest req, HttpServletResponse res,
		String inputName, XData inputXml)
		throws ServletException, IOException, EvnoriaException
	{
		String entityName = "coAreaMaster";
		String xml =
			"<jump>" +
			"  <entityName>" + XData.xmlFmt(entityName) + "</entityName>" +
			"</jump>";
			
		UiModule module = new MainMenuUIM();
		module.enterModule(
			this,		// From servlet
			req,
			res,
			"test",	// inputType
			new XData(xml),
			this
		);
	}
	
	
	/************************************************************************************
	 * This method is invoked when a child module returns.
	 * 
	 * - jump: run the requested menuOption or uim, or return to the main menu
	 *   if neither is specified.
	 * - any other exit: start the generic table edit module.
	 ************************************************************************************/
	@Override
	public void appExitChildModule(HttpServlet currentServlet, HttpServletRequest req, HttpServletResponse res,
		UiModule childModule, String childExit, XData childOutput)
			throws EvnoriaException, ServletException, IOException
	{ 
		/*
		 * Get the temporary login, which is set if this is just a temporary login.
		 * A temporary login is created if someone accesses the application
		 * before logging in.
		 */
		String temporaryLogin = XpcSecurity.getString(req, res, "phinza", "temporaryLogin");
		if (temporaryLogin != null && !temporaryLogin.equals("")) {
			/*
			 * Another UIM initiated a login using a temporary customer login.
			 */
			UiModule module = new LogoutUIM();
			module.enterModule(
				currentServlet,
				req,
				res,
				"in",	// inputType
				new XData("<in/>"),
				this
			);
			return;
		}

		/***********************************************************************************
		 * CHILD JUMPS.
		 * If the child module wants to run another menu option or module, then the child
		 * jumps, and we run the specified menuOption or module here.
		 ***********************************************************************************/
		if (childExit.equals("jump")) {
			String moduleClass;
			String inputType;
			XData input;

			// Build up all data that will be needed to call the next module.
			String menuOption = childOutput.getText("/*/menuOption");
			String uim = childOutput.getText("/*/uim");
			if (uim.equals("")) {
				uim = childOutput.getText("/*/UIM");
			}

			if (menuOption.equals("") && uim.equals("")) {
				// Go back to the start of the menu
				UiModule module = null;
				module = new MainMenuUIM();
				module.enterModule(currentServlet, req, res, "ok", childOutput, this);
				return;
			}

			
			
			if (!menuOption.equals("")) {

				DDMenuOption mo = NorbeLio.findMenuOption(menuOption);
				if (mo == null) {
					throw new ServletException("Unknown menuOption: " + menuOption);
				}

				/*
				 * Determine which UIM to call, and with what input data.
				 */
				moduleClass = mo.getUiModule();
				inputType = mo.getModuleInput();
				String xml = mo.getModuleData();
				if (xml.trim().equals("")) {
					xml = "<in/>";
				}
				input = new XData(xml);

			} else {
				moduleClass = uim;
				/*
				 * The exiting module may request a particular input type
				 */
				inputType = childOutput.getText("/*/inputType");
				if (inputType.equals("")) {
					// If not specified, flag it as a fresh menu entry
					inputType = "in";
				}

				input = new XData("<in/>");
			}

			/*
			 * Now transfer any extra input data.
			 * This data has been provided by the exiting module.
			 */
			input.useDOM();
			Element root	= input.getRootElement();
			childOutput.useDOM();
			XNodes extraInput = childOutput.getNodes("/*/inputData/*");
			while (extraInput.next()) {
				Node node = extraInput.getCurrentNode();
				if (node != null) {
					XData.createChild(root, node);
					input.notifyDocumentChanged();
				}
			}

			/*
			 * Create an instance of the requested UIM and launch it.
			 */
			try {
				Class<?> cls = Class.forName(moduleClass);
				Object object = cls.newInstance();
				if (!(object instanceof UiModule)) {
					throw new ServletException("Class '" + moduleClass + "' is not a UiModule");
				}
				UiModule module = (UiModule)object;
				module.enterModule(
					currentServlet,
					req,
					res,
					inputType,
					input,
					this
				);
				return;
			} catch (ClassNotFoundException e) {
				throw new ServletException("Class '" + moduleClass + "' could not be found");
			} catch (InstantiationException e) {
				throw new ServletException("Class '" + moduleClass + "' could not be instantiated: " + e);
			} catch (IllegalAccessException e) {
				throw new ServletException("Class '" + moduleClass +
						"' illegal access (check constructor is public): " + e);
			}
		}

		/***********************************************************************************
		 * CHILD COMPLETES.
		 * The child module has completed its work, and has returned control to
		 * this module. Start the generic table edit module.
		 ***********************************************************************************/
		
		UiModule module = new GenericTableEditUIM();
		module.enterModule(currentServlet, req, res, "ok", new XData("<in/>"), this);
	}


	
	@Override
	public UiModuleApplicationUrls getApplicationUrls()
	{
		return new TtConfig();
	}

}

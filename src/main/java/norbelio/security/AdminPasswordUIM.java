/*
 * Serves a page on which a password is set for a user code. init describes a two-section screen
 * and the fields of each panel, firstTimeHandler forwards to the whole page, and handler answers
 * section 0 requests by their op parameter. A select request reads the logged-in user's
 * sysUserMaster record and shows the entry panel or a not-found page. A save request checks the
 * two entries, encrypts the password when configured to, writes it with a put and returns to the
 * entry panel with a message.
 */
package norbelio.security;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.basic.AuthConfigSingleton;
import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.StringEncrypter;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;

/** 
 * Set the password for a user.
 */
public class AdminPasswordUIM extends AjaxUIM {

	private static final long serialVersionUID = -3989696763944889914L;

	static Logger logger = LoggerFactory.getLogger(ChangePasswordUIM.class);
	/**
	 * The register is static, so every instance shares the same named panels.
	 */
	private static UimRegister register = new UimRegister();
	public UimRegister getRegisteredItems() { return register; } 

	// Panels for the message section and the password entry section.
	private static final RPanel P_showMessage = register.panel("showMessage");
	private static final RPanel P_select = register.panel("select");
	
	
	// JSP file to display if the user record is not found.
	private static final String NOTFOUND_JSP = "misc/noDataFound.jsp";
	/**
	 * Set to "Y" only when a save request carries a non-empty reloadPage value, and removed
	 * otherwise so an earlier flag does not linger.
	 */
	public static final String VALUE_PAGE_RELOADED = "pageReloaded";
	
	
		
	public static final String VALUE_SYS_USER_MASTER = "userMaster_data";
	

	public static final String REQUEST_RELOAD_PAGE = "reloadPage";

		public AdminPasswordUIM() throws UiModuleException { }
		
		public boolean init(UimHelper uh)
		throws EvnoriaException, ServletException, IOException {
		
		// JavaScript run when the page is initialised
		String initFunction = 
			"function initialisePage()\n" +
			"{\n" +
			" initialLoad();\n" +
			" appSetCallbacks(0);\n" +
			"}\n";
		
		// Create the page definition XML.
		String xml = 
			"<multiPartScreen>\n" +
			"  <section>\n" +
			"    <mode>select</mode>\n" +
			"    <mode>save</mode>\n" +
			"    <initialMode>select</initialMode>\n" +
			"  </section>\n" +
			"  <section>\n" +
			"    <mode>showMessage</mode>\n" + 
			"    <mode>blank</mode>\n" +
			"    <initialMode>blank</initialMode>\n" +
			"  </section>\n" +
			"  <initFunction>\n" +
			"    <name>initialisePage</name>\n" +
			"    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>\n" +
			"  </initFunction>\n" +
			"</multiPartScreen>\n";
		uh.setXml("pageDefinition", new XData(xml));

		// Record field definitions for the select panel.
		XmlSectionDefinition fd = new XmlSectionDefinition();
		fd.startField("userCode", 1);
		fd.startField("newPassword1", 1);
		fd.startField("newPassword2", 1);
		fd.startField("saveButton", 1);
		fd.addFunction("savePassword", 101, 1, null);
		// Definition keys follow section, mode and fieldDefinition, matching the modes declared in
		// the page definition above.
		uh.setXml("section0_select_fieldDefinition", fd.getDefinition());
		
		
		fd = new XmlSectionDefinition();       
		fd.startField("message", 1);
		uh.setXml("section1_showMessage_fieldDefinition", fd.getDefinition());			
				
				
		return true;
	}
	
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
			throws ServletException,
	IOException, EvnoriaException {
		
		   
		            HttpServletRequest req = uh.getRequest();
					HttpServletResponse res = uh.getResponse();
					XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
					// The record shown on select is picked by this session user name, not by any
					// request value.
					String userName = (String)sec.getValue("userName");

					// Only section 0 has operations; any other section number falls through to the
					// message panel at the end.
					if (sectionNo == 0) {
						String operation = req.getParameter("op");
						
						if (operation.equals("select")) {
							
							XData output =loadSysUserMaster(req,res,userName);
	
							logger.debug("Select DATA: " + output.getXml());
							
							uh.setValue("message", "");
							
							// A "notfound" root sends the not-found page; otherwise the user code
							// field is prefilled with the logged-in name.
							if(output.getRootType().equals("notfound")){
									return uh.forward_internal(NOTFOUND_JSP);
								}else{
									uh.setValue("userCode", userName);
								return uh.forwardToPanel(0, P_select);
						
								}
						}else if (operation.equals("save")) {
							
								String newPassword1 = uh.getRequestValue("newPassword1");
								String newPassword2 = uh.getRequestValue("newPassword2");
								String userCode = uh.getRequestValue("userCode");
								String noPass = "";
								boolean haveProblem = false;
								// Mismatch is checked before emptiness: "abc" and "abd" gives the
								// mismatch message.
								if(!newPassword1.equals(newPassword2))
								{
									haveProblem = true;
									uh.setValue("message", "New Passwords don't match. Please try again.");
									
								}else if(newPassword1.equals(noPass)){
									haveProblem = true;
									uh.setValue("message", "Password cannot be empty.");
								}else if(newPassword2.equals(noPass) ){
									haveProblem = true;
									uh.setValue("message", "Password cannot be empty.");
								}
								
								if(haveProblem ==false){
									
									// When encryption is enabled, the encrypted text replaces
									// newPassword1, which the put writes. An encryption failure
									// aborts the request instead of storing the entered value.
									AuthConfigSingleton authconf = AuthConfigSingleton.getInstance();
								if(authconf.isEncryptPasswordsFlag()){
									try{
										StringEncrypter se = new StringEncrypter();
										newPassword1 = se.encrypt(newPassword2);
									}catch(Exception ee){
										logger.error("Could not encrypt password",ee);
										throw new ServletException("Could not encrypt password", ee);
									}
								}								
								
									// The put identifies the record by the userCode form field, so
									// it updates the user named there.
									String name = "phinza.D.sysUserMaster";
									String xml =
										"<xpc>\n" +
										"  <" + name + " method=\"put\">\n" +
										"<userCode>" +XData.xmlFmt(userCode)+ "</userCode>";
										xml += "<password>"+ XData.xmlFmt(newPassword1) +"</password>";
										xml += "  </" + name + ">\n" +
										"</xpc>";
								xpc(req, res, new XData(xml), "done;notfound", null);
					
							// Re-reads the logged-in user's record; the returned data is not used
							// here.
							loadSysUserMaster(req,res,userName);
							uh.setValue("message", "Updated password");
						
								}
								
								// Whether the save happened or validation failed, the screen
								// returns to select mode, so the message shows beside the entry
								// panel.
								uh.setValue("currentMode", "select");
							
								String reloadPage = uh.getRequestValue(REQUEST_RELOAD_PAGE);
								// A non-empty reloadPage forwards to the whole page instead of
								// only the select panel.
								if (reloadPage != null && !reloadPage.equals("")) {
									uh.setValue(VALUE_PAGE_RELOADED, "Y");
									return forwardToPage(req, res, "page");
								}
								uh.removeValue(VALUE_PAGE_RELOADED);
								return uh.forwardToPanel(0, P_select);
							
						}else{
							throw new ServletException("Unknown operation '" + operation + "'");
						}
					}
					return uh.forwardToPanel(1, P_showMessage);					
	}
	
		@Override
		public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException,
				EvnoriaException {
			
			HttpServletRequest req = uh.getRequest();
			HttpServletResponse res = uh.getResponse();
			 
			// The first visit always renders the whole page.
			return forwardToPage(req, res, "page");
		}
		
	/**
	 * Read the sysUserMaster record of the user, stored under VALUE_SYS_USER_MASTER.
	 * @param userName The user code to look up.
	 */
	public XData loadSysUserMaster(HttpServletRequest req, HttpServletResponse res,String userName)
			throws ServletException,
	IOException, EvnoriaException {
		
		String name = "phinza.D.sysUserMaster";
		String xml =
			"<xpc>\n" +
			"  <" + name + " method=\"select\">\n" +
			"    <userCode>" +XData.xmlFmt(userName)+ "</userCode>" +
			"  </" + name + ">\n" +
			"</xpc>";
				
		// handler checks the root type of the returned data against "notfound" to choose its page.
		return xpc(req, res, new XData(xml), "select;notfound", VALUE_SYS_USER_MASTER);

	}
	
		public String getLabel(HttpServletRequest req, HttpServletResponse res,
				UimHelper uh) throws EvnoriaException {
		
			AltLang lang = new AltLang(req, res, "phinza");
		    // The label comes from AltLang for the phinza application, keyed by the English phrase
		    // and this class name; getShortLabel reuses it.
		    return lang.getString("Administer Passwords", null, "AdminPasswordUIM");
		}

		public String getShortLabel(HttpServletRequest req, HttpServletResponse res,
				UimHelper uh) throws EvnoriaException {
			return getLabel(req, res, uh);
		}


}

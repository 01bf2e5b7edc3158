/*
 * Lets the signed-in user change their password and save language, appearance, line speed and
 * initial menu preferences on a two-section screen. init lays out the page and its field
 * definitions. firstTimeHandler reads the user's sysUserMaster record into the helper under
 * userMaster_data before the first page is sent. handler serves each later request: in section 0,
 * select reloads that record and save checks and writes the changes, while section 1 only shows
 * the message panel. The save path reads the stored password back from that loaded record, so a
 * record must have been loaded in this session before a save that changes the password.
 */
package norbelio.security;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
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
 * Screen for changing the current user's password and preferences.
 */
public class ChangePasswordUIM extends AjaxUIM
{
	private static final long serialVersionUID = 6394524892391692499L;
	static Logger logger = LoggerFactory.getLogger(ChangePasswordUIM.class);

    public ChangePasswordUIM() throws UiModuleException 
    {
    }

    /**
     * Shared by every instance. The panel constants below register their names in it during class
     * initialisation, so it has to be declared above them, because static fields initialise in
     * textual order.
     */
    private static UimRegister register = new UimRegister();
    
    @Override
    public UimRegister getRegisteredItems() {
    	return register;
    }
    
    private static final RPanel P_noData = register.panel("noData");
    private static final RPanel P_select = register.panel("select");
    private static final RPanel P_showMessage = register.panel("showMessage");
    
    /**
     * Set to Y only when a save forwards to the full page, and removed on every other save.
     */
    public static final String VALUE_PAGE_RELOADED = "pageReloaded";
    
    /**
     * Helper key under which loadSysUserMaster stores its reply; the save path reads the same key
     * back, written out as its literal text.
     */
    public static final String VALUE_SYS_USER_MASTER = "userMaster_data";
    public static final String REQUEST_RELOAD_PAGE = "reloadPage";	// If present, reload the page.

    /*
     * 	Initialise page detail and layout.
     */
    @Override
    public boolean init(UimHelper uh)
    throws EvnoriaException, ServletException, IOException
    {
        String xml;
        
        /*
         * Layout of screen
         */
        String initFunction = "function initialisePage()\n{\n"
            + " initialLoad();\n"
            + " appSetCallbacks(0);\n"
            + "}\n";
        // Section 0 switches between select and save and starts in select; section 1 holds the
        // message and starts blank. The init script is escaped with xmlFmt so its text can sit
        // inside the javascript element.
        xml = "<multiPartScreen>\n"
            + "  <section>\n"
            + "    <mode>select</mode>\n"
            + "    <mode>save</mode>\n"
            + "    <initialMode>select</initialMode>\n"
            + "  </section>\n"
            + "  <section>\n"
            + "    <mode>showMessage</mode>\n"
            + "    <mode>blank</mode>\n"
            + "    <initialMode>blank</initialMode>\n"
            + "  </section>\n"

            + "  <initFunction>\n"
            + "    <name>initialisePage</name>\n"
            + "    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>\n"
            + "  </initFunction>\n"

            + "</multiPartScreen>\n";
        
        uh.setXml("pageDefinition", new XData(xml));
        
        /*
         *  Set up the fields in section 0.
         */
        {
            // Section 0 fields in display order, with savePassword added as a function of this
            // section.
            XmlSectionDefinition fd = new XmlSectionDefinition();
            fd.startField("userCode", 1);
            fd.startField("fullname", 1);       
            fd.startField("oldPassword", 1);       
            fd.startField("newPassword1", 1);       
            fd.startField("newPassword2", 1);       
            fd.startField("saveButton", 1);
            fd.addFunction("savePassword", 101, 1, null);
            uh.setXml("section0_select_fieldDefinition", fd.getDefinition());
        }
        
        /*
         * Set up the fields in section 1
         */
        {
            // Section 1 carries only the message field, which handler fills on select and save.
            XmlSectionDefinition fd = new XmlSectionDefinition();
            fd.startField("message", 1);       
            uh.setXml("section1_showMessage_fieldDefinition", fd.getDefinition());
        }
        
        return true;
    }
    
    /*
     * 	Process each request after the page has been initialised. We prepare
     *  the data to be displayed.
     */
    @Override
    public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
    throws ServletException, IOException, EvnoriaException            
    {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        XData x;
        
        /*
         * Load the data for the section
         */
        XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
        // The user name comes from the session security object, and both the select and the put
        // below use it rather than any request value.
        String userName = (String)sec.getValue("userName");

        if(sectionNo == 0) {
        	String operation = req.getParameter("op");
        	if(operation.equals("select")) {
	            // Reloading here refreshes userMaster_data so a later save compares against
	            // current data, and the message is cleared so an earlier result is not shown
	            // again.
	            x = loadSysUserMaster(req, res, userName);
	            logger.debug("Select DATA: " + x.getRootType());
	            uh.setValue("message", "");

	            // A notfound root means there is no sysUserMaster row for this user, and the
	            // noData panel is shown instead of the form.
	            if(x.getRootType().equals("notfound")) {
	                return uh.forwardToPanel(0, P_noData);
	            } else {
	            	// userCode is shown from the session name, not taken from the loaded record.
	            	uh.setValue("userCode", userName);
		            return uh.forwardToPanel(0, P_select);
	            }
	            
        	} else if(operation.equals("save")) {
	            String oldPassword = uh.getRequestValue("oldPassword");
	            String newPassword1 = uh.getRequestValue("newPassword1");
	            String newPassword2 = uh.getRequestValue("newPassword2");
	            String language = uh.getRequestValue("language");
	            String appearance = uh.getRequestValue("appearance");
	            String lineSpeed = uh.getRequestValue("lineSpeed");
	            String initialMenuOption = uh.getRequestValue("initialMenuOption");
	            
	            // A password change is attempted when any of the three fields is non-empty. For
	            // example, old='abc' with both new fields blank still counts; it then fails either
	            // the current-password check or the blank-password check. With all three empty,
	            // only the preferences are written.
	            boolean changingPassword = oldPassword!=null && !oldPassword.equals("")
	            						|| newPassword1!=null && !newPassword1.equals("")
	            						|| newPassword2!=null && !newPassword2.equals(""); 

	        	boolean haveProblem = false;
	        	// The record stored by the last loadSysUserMaster call; its password element is
	        	// the value the entered old password is compared with.
	        	XData record = uh.getXml("userMaster_data", 2);
            	
	            /*
	             * If we have to check the password...
	             */
            	AuthConfigSingleton authconf = AuthConfigSingleton.getInstance();
            	
	            // Checks run in a fixed order and only the first failing one sets the message:
	            // first a mismatch of the two new entries, then a wrong current password, then a
	            // blank new one.
	            if(changingPassword) {

	            	/*
	            	 * Check the current password
	            	 */
		            String currentPassword = record.getText("/*/*/password");
		            // Stored passwords may be encrypted. If decryption throws, the error is only
		            // logged and the stored text is compared as it is.
		            if(authconf.isEncryptPasswordsFlag()) {
		                try {
		                    StringEncrypter se = new StringEncrypter();
		                    currentPassword = se.decrypt(currentPassword);
		                } catch(Exception e) {
		                    logger.debug("Exception", e);
		                }
		            }
	            
		            /*
		             * Make sure the new passwords match
		             */
		            if(!newPassword1.equals(newPassword2)) {
		                haveProblem = true;
		            	uh.setValue("message", "New Passwords don't match. Please try again.");
		            	
		            } else if(!oldPassword.equals(currentPassword)) {
		            	/*
		            	 * Current password entered was wrong
		            	 */
		                haveProblem = true;
		            	uh.setValue("message", "Current Password incorrect. Please try again.");
		            	
		            } else if(newPassword1.equals("")) {
		                haveProblem = true;
		            	uh.setValue("message", "New Password cannot be blank. Please try again.");
		            }
	            }
	            
	            // The preferences are saved only when no password check failed, so a failed check
	            // also leaves the language and other preferences unwritten.
	            if(!haveProblem) {
	            	/*
	            	 * Encrypt the new password (if changing the password)
	            	 */
		            if(changingPassword && authconf.isEncryptPasswordsFlag()) {
		                try {
		                    StringEncrypter se = new StringEncrypter();
		                    // Both new entries are equal at this point, so encrypting newPassword2
		                    // gives the value to store. An encryption failure throws before any
		                    // cookie or database write happens.
		                    newPassword1 = se.encrypt(newPassword2);
		                } catch(Exception e) {
		                    logger.debug("Exception", e);
		                    throw new ServletException("Unable to encrypt password", e);
		                }
		            }
		
		            /*
		             *  Update the cookies so they will be remembered on the next screen
		             */
		            Cookie c1 = new Cookie("NORBELIO-LANG", language);
		            // The language and appearance cookies are set from the submitted values
		            // whether or not the password changed.
		            Cookie c2 = new Cookie("NORBELIO-SKIN", appearance);
		            // 10 * 365 * 24 * 60 * 60 = 315,360,000 seconds, well inside int range, so the
		            // product does not overflow.
		            c1.setMaxAge(10 * 365 * 24 * 60 * 60); 	// 10 years
		            c2.setMaxAge(10 * 365 * 24 * 60 * 60); 	// 10 years
		            res.addCookie(c1);
		            res.addCookie(c2);
		            
		            /*
		             * Save the changes to the database
		             */
		    		String name = "phinza.D.sysUserMaster";
		    		// The put names the user by the session name. The password element is included
		    		// only when changingPassword is true, and it holds the encrypted text when
		    		// encryption is on.
		    		String xml = "<xpc>\n"
		                + "  <" + name + " method=\"put\">\n"
		                + "<userCode>" + XData.xmlFmt(userName) +"</userCode>";
		            if(changingPassword) {
		            	xml += "<password>" + XData.xmlFmt(newPassword1) + "</password>";
		            }
		            xml += "    <language>" + XData.xmlFmt(language) + "</language>"
		                + "    <appearance>" + XData.xmlFmt(appearance) + "</appearance>"
		                + "    <lineSpeed>" + XData.xmlFmt(lineSpeed) + "</lineSpeed>"
		                + "    <initialMenuOption>" + XData.xmlFmt(initialMenuOption) + "</initialMenuOption>"
		                + "  </" + name + ">\n"
		    			+ "</xpc>";
		    		xpc(req, res, new XData(xml), "done;notfound", null);
		    		
		            /*
		             * Update the security xobj object
		             */
		            sec.setUserPreference("language", language);
		            // The session security object is updated to match what was just written.
		            // Appearance is kept only in the cookie and the database.
		            sec.setUserPreference("lineSpeed", lineSpeed);
		            sec.setValue("initialMenuOption", initialMenuOption);
		            
		            /*
		             * Update the screen
		             */
		            loadSysUserMaster(req, res, userName);
		            // The reload just before this refreshed userMaster_data, so the next password
		            // change is checked against the value just saved.
		            uh.setValue("message", "Updated preferences");
	            }
	            // currentMode goes back to select whether or not the save succeeded.
	            uh.setValue("currentMode", "select");
	            
	            // A non-empty reloadPage value forwards to the whole page with pageReloaded set to
	            // Y. Otherwise the flag is removed and only section 0 is redrawn.
	            String reloadPage = uh.getRequestValue("reloadPage");
	            if(reloadPage != null && !reloadPage.equals("")) {
	            	uh.setValue(VALUE_PAGE_RELOADED, "Y");
	            	return forwardToPage(req, res);
	            }
	            uh.removeValue(VALUE_PAGE_RELOADED);
	            return uh.forwardToPanel(0, P_select);
	    		
        	} else throw new ServletException("Unknown operation '" + operation +"'");
        	
        } else {
        	// Any section other than 0 shows the message panel, whatever the operation.
        	return uh.forwardToPanel(1, P_showMessage);
        }
    }

    @Override
    public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException {
    	
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        
        /*
         * Read the current sysUserMaster details from the database.
         */
        String userName = XpcSecurity.getString(req, res, "phinza", "userName");
        // Reads the record before the first page is sent, so it is already in the helper if the
        // user's first action is a save.
        loadSysUserMaster(req, res, userName);
        
    	return forwardToPage(req, res);
    }
    
    /**
     * Read the current user's details.
     */
    public XData loadSysUserMaster(HttpServletRequest req, HttpServletResponse res, String userName) throws ServletException, IOException, EvnoriaException
    {
		// Selects the user's sysUserMaster row by userCode and stores the reply under
		// VALUE_SYS_USER_MASTER. Callers detect a missing user by a notfound root type on the
		// returned value.
		String name = "phinza.D.sysUserMaster";
		String xml = "<xpc>\n"
			    + "  <" + name + " method=\"select\">\n"
	                + "    <userCode>" + XData.xmlFmt(userName) + "</userCode>"
			    + "  </" + name + ">\n"
				+ "</xpc>";
		return xpc(req, res, new XData(xml), "select;notfound", VALUE_SYS_USER_MASTER);
    }

}

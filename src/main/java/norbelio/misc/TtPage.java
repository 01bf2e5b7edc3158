package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import javax.servlet.http.HttpServletRequest;

/**
 * A page module whose sections are tabs (see TtTabHelper and TtTab).
 */
public abstract class TtPage extends ServletUiModule {
	private static final long serialVersionUID = -5150863462617320944L;

	/**
	 * For a JSP: the URL of the servlet of the module that forwarded to it, ready to have
	 * ?param= appended.
	 */
	public static String jspServletUrl(HttpServletRequest req) {
		// Gives context path + "/servlet/" + the module class name, for example "/app/servlet/"
		// followed by that name.
		return req.getContextPath() + "/servlet/" + jspUimClassname(req);
	}

	/**
	 * Record the mode (tab) shown in a section, for the section's JSP.
	 */
	public void setSectionMode(HttpServletRequest req, String section, String mode) {
		// Stored through AjaxUIM, keyed by section.
		AjaxUIM.setSectionMode(req, section, mode);
	}

	/**
	 * Store XML in this module's data, outside of a UimHelper.
	 */
	public void setXml_internal(HttpServletRequest req, String name, XData xml) throws EvnoriaException {
		// Writes straight to the module's session-stored data, without going through a UimHelper.
		getDataStoredInSession(req).setXml(name, xml);
	}

	/**
	 * Store the field definition for a mode of a section ("sectionN_mode_fieldDefinition").
	 */
	public void setSectionDefinition(UimHelper uh, String section, String mode, XmlSectionDefinition fd) throws EvnoriaException {
		// Kept per section and mode, so each tab of a section has its own definition.
		uh.setSectionDefinition(section, mode, fd);
	}
}

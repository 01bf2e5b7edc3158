package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDPermissionPlugin;
import norbelio.repository.NorbeLio;

/**
 * Per-page JSP helper. The section number becomes the "sectionN" name used when fields are output.
 */
public class TTJSP {
	
	// List modes
	public static final FieldMode SEARCH = FieldMode.SEARCH;
	public static final FieldMode LIST = FieldMode.LIST;
	public static final FieldMode EDIT = FieldMode.EDIT;
	public static final FieldMode ADD = FieldMode.ADD;
	public static final FieldMode FIELD = FieldMode.FIELD;
	public static final FieldMode DISPLAY = FieldMode.DISPLAY;
	
	private PageContext pageContext;
	private JspWriter out;
	private int section = 0;
	private HttpServletRequest req;
	private HttpServletResponse res;
	
	public TTJSP(PageContext pageContext, JspWriter out, int section) {
		this.pageContext = pageContext;
		this.out = out;
		this.section = section;
		this.req = (HttpServletRequest) pageContext.getRequest();
		this.res = (HttpServletResponse) pageContext.getResponse();
	}
	
	public TTJSP(PageContext pageContext, JspWriter out, String section) {
		this.pageContext = pageContext;
		this.out = out;
		// A non-numeric section string leaves the section at 0.
		try {
			this.section = Integer.parseInt(section);
		} catch(NumberFormatException e) {			
		}
		this.req = (HttpServletRequest) pageContext.getRequest();
		this.res = (HttpServletResponse) pageContext.getResponse();
	}
	
	public JspWriter getOut() {
		return out;
	}
	
	public PageContext getPageContext() {
		return pageContext;
	}
	
	public HttpServletRequest getReq() {
		return req;
	}
	
	public HttpServletResponse getRes() {
		return res;
	}
	
	
	public int getSection() {
		return section;
	}
	
	/**
	 * put html that can be used by jsp files to display selection item
	 * @param regent
	 * @param fieldName
	 * @param currentValue
	 * @param fieldMode
	 * @param extra
	 * @throws ServletException
	 */
	public void entityKeySelect(REntity regent, String fieldName, String currentValue, FieldMode fieldMode, XData extra)
	throws ServletException {
		
		// Create the select field and output its html
		TtField_Select select = new TtField_Select();
		select.html(this, regent, fieldName, currentValue, fieldMode, extra);
	}
	
	
	/**
	 * Output the heading of a field, if the user may see it.
	 * @param rattrib
	 * @param extra
	 */
	public void heading(RAttrib rattrib, XData extra) throws ServletException, IOException, EvnoriaException {
		
		// Set up language helper
		AltLang lang = new AltLang(req, res, "phinza");
		
		// Find out the security settings for the user
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		
		// State information 
		String op;
		
		// See if this field is suppressed
		DDAttribute attribute = rattrib.getAttribute();
		if (attribute == null) {
			throw new EvnoriaException("JagField.jspHeading() - unknown attribute '" + rattrib.getId() + "'");
		}
		
		// If the field is suppressed or invisible, leave now
		String initialVisibility = attribute.g_InitialVisibility();
		// Initial visibility "I" or "N" prints no heading.
		if (initialVisibility.equals("I")
		||  initialVisibility.equals("N")) {
			// No heading required
			return;
		}
		
		// Determine the operation required
		op = DDPermissionPlugin.PERMISSION_DISPLAY;
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		// Without a privilege mode the heading is always shown. With one, the plugin must exist
		// and must return display.
		if (privilegeMode != null && !privilegeMode.equals("")) {
			// A permission plugin has been specified
			DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
			if(plugin == null) {
				throw new ServletException(
					"No Permission Plugin found for privilege mode = " + privilegeMode);
			}
			op = plugin.permittedOperation(sec, privilegeName, op);
		}
		
		// Output the heading, unless the user does not have permission
		// (Only display is options are discard or read)
		if (!op.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
			return;
		}
		
		String heading = attribute.g_Heading(lang); 
		if (heading == null) {
			heading = "";
		}
		out.print(heading);
		// A colon follows only when extra has a "colon" element, at any depth, whose text starts
		// with Y or y.
		if (extra != null &&  extra.getText("//colon").trim().toUpperCase().startsWith("Y")) {
			out.print(":");
		}
	}
	
	/**
	 * Output the field to the JSP output stream.
	 * @param module
	 * @param rattrib
	 * @param fieldName
	 * @param fd
	 * @param value
	 * @param mode
	 * @throws IOException
	 */
	public void field(String module, RAttrib rattrib, String fieldName,
			XmlSectionDefinition fd, String value, FieldMode mode) throws ServletException, IOException, EvnoriaException {
		
		DDAttribute attribute = rattrib.getAttribute();
		
		// Convert the field mode to the old internal value.
		int oldMode = mode.getOldMode();

		
		// ---------------------------------------------------------------
		// Permission plugin.
		// Only continue if we have access to the field with the required
		// permission.
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		// ADD and EDIT ask for edit permission. Every other mode asks for display.
		String operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		if (mode == ADD || mode == EDIT) {
			operationReq = DDPermissionPlugin.PERMISSION_EDIT;
		} else if (mode == DISPLAY) {
			operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		}
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
		
		String operation = plugin.permittedOperation(sec, privilegeName, operationReq);
		// Any result other than edit or display omits the field. Display-only access in ADD or
		// EDIT mode renders it read-only.
		if (!operation.equals(DDPermissionPlugin.PERMISSION_EDIT)) {
			if (!operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
				// Must be DISCARD and we can't see discarded items.
				return;
			}
			if (mode == ADD || mode == EDIT) {
				// The field may only be displayed
				oldMode = 905;
			}
		}

		//---------------------------------------------------------------
		
		// Set up language helper
		DDEntity entity = attribute.getEntity();
		AltLang lang = new AltLang(req, res, "phinza");
		// 501 = default language only, 502 = current language preferred
		int languageMode = 501;
		// The alternate language is used only when the user has one and the attribute is
		// multi-language.
		if (lang.useAlternateLanguage() && attribute.g_MultiLanguage()) {
			languageMode = 502;
		}
		
		// Create a fd if one was not passed
		if (fd == null) {
			// Create field definition for the new field
			fd = new XmlSectionDefinition();
		}
		// The caller's fd is changed in place. Only its functions survive, so the definition built
		// below holds just this field.
		fd.stripEverythingExceptFunctions();
		
		// Generate the definition for this field
		ServletUiModule.fieldDefinition(req, res, fieldName, entity, attribute, fd,
				oldMode, null, 3, null, languageMode);
		XData def = fd.getDefinition();



		try {
			
			// Get the definition for the field.
			XNodes fields = def.getNodes("/*/field");
			// Only the first field is output. No field means the attribute is not used in this
			// mode.
			if (!fields.next()) {
				throw new EvnoriaException(
					"JagField.fieldDefinition: field not used in "
					+ ServletUiModule.getFieldModeDescription(oldMode)
					+ " mode");
			}
			
			// Output the field within this section
			String sectionName = "section" + section;
			JspField.jspField(pageContext, out, module, fields, sectionName, value);
			
		} catch(XDataException e) {
			// The XDataException is replaced by a fixed message, and its own text is not kept.
			throw new EvnoriaException(
				"Internal Error: JagField.fieldDefinition: assertion failed (-21)");
		}
	}
}

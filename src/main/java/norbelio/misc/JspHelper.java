package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimData;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.xpc.ICredentials;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import norbelio.repository.DDAllowableValue;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDPermissionPlugin;
import norbelio.repository.DescriptionPair;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

public class JspHelper extends UimData implements ICredentials {
	static Logger logger = LoggerFactory.getLogger(JspHelper.class);

	// Minimum displayed size of a field (in chars)
	private static final int MIN_FIELD_LENGTH = 20;

	// Maximum displayed size of a field (in chars)
	private static final int MAX_FIELD_LENGTH = 80;

	private PageContext pageContext;
	private String section; // The current section prefix
	private HttpServletRequest request; // Access to needed variables
	private HttpServletResponse response;
	private String servletUrl;
	private AltLang lang;
	private String uimClassName;
	private String currentMode;
	private JspWriter out;
	private String jspName;

	private JspHelper(PageContext pageContext, UimDataStoredInSession uimData, XpcSecurity credentials, String uimClassName, String jspName) throws EvnoriaException,
			ServletException, IOException {
		super(uimData, credentials);
		this.jspName = jspName;
		this.pageContext = pageContext;
		this.out = pageContext.getOut();
		this.request = (HttpServletRequest) pageContext.getRequest();
		this.response = (HttpServletResponse) pageContext.getResponse();
		this.uimClassName = uimClassName;
		// The section prefix and mode are read from the request once, and every field name
		// produced later uses them.
		this.section = AjaxUIM.jspSection(request);
		this.currentMode = AjaxUIM.jspMode(request);

		lang = new AltLang(credentials);

		// A URL that refers to the servlet, ready to have ?param= appended to it
		// to give the full URL for the servlet.
		this.servletUrl = TtPage.jspServletUrl(request);
	}

	public static JspHelper getJspHelper(PageContext pageContext, String jspName) throws EvnoriaException, ServletException, IOException {
		// A null class name makes the request attribute decide the UIM.
		return getJspHelper(pageContext, (String) null, jspName);
	}

	public static JspHelper getJspHelper(PageContext pageContext, String uimClassName, String jspName) throws EvnoriaException, ServletException, IOException {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();

		// Get the UIM class name (if not specified)
		if (uimClassName == null || uimClassName.equals("")) {
			// The UIM that is currently being used
			uimClassName = (String) req.getAttribute("AjaxUIM.uimClass");
		}
		long uimId = 0;
		uimId = ServletUiModule.getUimidFromRequestAttribute(req, uimClassName);

		// Get the credentials
		HttpSession session = req.getSession(false);
		logger.debug("%%%%%%% JspHelper using uimId " + uimId);
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, uimClassName, uimId);
		// Without stored UIM data for this class and id there are no credentials, so no helper is
		// built.
		if (dataStoredInSession == null)
			throw new ServletException("No credentials are available for this uiModule");
		XpcSecurity credentials = dataStoredInSession.getCredentials();

		// Make a JspHelper
		return new JspHelper(pageContext, dataStoredInSession, credentials, uimClassName, jspName);
	}

	public static JspHelper getJspHelper(PageContext pageContext, Class<?> uimClass, String jspName) throws EvnoriaException, ServletException, IOException {
		return getJspHelper(pageContext, uimClass.getName(), jspName);
	}

	/**
	 * @return the pageContext
	 */
	public PageContext getPageContext() {
		return pageContext;
	}

	/**
	 * @return the out
	 */
	public JspWriter getOut() {
		return out;
	}

	/**
	 * @return the altLang
	 */
	@Override
	public AltLang getLang() {
		return lang;
	}

	/**
	 * @return the request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @return the response
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * @return the section
	 */
	public String getSection() {
		return section;
	}

	/**
	 * @return the currentMode
	 */
	public String getCurrentMode() {
		return currentMode;
	}

	/**
	 * Get an XNodes object to read one of the prepopulated XML fragments.
	 * 
	 * If 'actionIfNotFound' is '-1' for none, '0' to cause an exception,
	 * or greater than 0 to have them all loaded (an error will occur
	 * after actionIfNotFound seconds, if they are still not loaded).
	 * 
	 * The 'xpath' allows the search to be filtered.
	 * Use "//*" to find all elements that match 'xmlName'.
	 * Use "/*&#47;tree&#47;newNode" to restrict the search into the named XML tree.
	 * 
	 * @param xmlName			Name of previously loaded XML
	 * @param actionIfNotFound	-1 for none, 0 for fail fast, or greater than 0 to have them all loaded
	 * @param xpath				XPath filtering expression.
	 * @return XNodes
	 */
	public XNodes jspGetXNodes(String xmlName, int actionIfNotFound, String xpath) throws ServletException, IOException {
		// Any failure while loading or querying the XML surfaces as a ServletException that names
		// this JSP.
		try {
			XData xmlData = getXml(xmlName, actionIfNotFound);
			return xmlData.getNodes(xpath);

		} catch (Exception e) {
			ServletException exception = new ServletException("Error in JspHelper.jspGetXNodes() in " + jspName + ":"
					+ e.toString());
			// The original exception's stack trace is copied onto the wrapper, and its text is
			// included in the message, so the first failure point is kept.
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}

	/**
	 * Return the HTML to start a section.
	 *
	 * @return String of HTML
	 */
	public String jspSectionStart() {
		return AjaxUIM.jspSectionStart(request);
	}

	/**
	 * Return the HTML to end a section.
	 * 
	 * @return String of HTML
	 */
	public String jspSectionEnd() {
		return AjaxUIM.jspSectionEnd(request);
	}

	/**
	 * Produce the heading name based on an attribute from the data dictionary.
	 *
	 * @param scope
	 * @param type
	 * @param entityName
	 * @param attributeName
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void jspHeading(String scope, EntityType type, String entityName, String attributeName) throws ServletException, IOException, EvnoriaException {
		jspHeading(scope, type, entityName, attributeName, "linear");
	}


	/**
	 * Produce the heading name based on an attribute from the data dictionary.
	 * 
	 * @param scope
	 * @param type
	 * @param entityName
	 * @param attributeName
	 * @param headingType Can be 'linear' or 'column' (i.e. with or without a colon)
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void jspHeading(String scope, EntityType type, String entityName, String attributeName, String headingType) throws ServletException, IOException,
			EvnoriaException {
		DDEntity entity = findEntity(scope, type, entityName);
		if (entity == null)
			throw new EvnoriaException("JspHelper.jspHeading() - unknown entity " + "'"
					+ DDEntity.getId(scope, type, entityName) + "'");
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null)
			throw new EvnoriaException("JspHelper.jspHeading() - unknown attribute " + "'"
					+ DDAttribute.getId(scope, type, entityName, attributeName) + "'");

		// Ignore this field if the visibility is set to invisible or no field.
		String initialVisibility = attribute.g_InitialVisibility();
		// Attributes with visibility "I" or "N" get no heading, which matches the hidden fields
		// written for them.
		if (initialVisibility.equals("I")
				|| initialVisibility.equals("N"))
			return;

		jspHeading(attribute, headingType);
	}

	/**
	 * Produce the heading name based on an attribute, as a linear heading.
	 * 
	 * @param attribute
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void jspHeading(DDAttribute attribute) throws ServletException, IOException, EvnoriaException {
		jspHeading(attribute, "linear");
	}

	/**
	 * Produce the heading name based on an attribute from the data dictionary.
	 * 
	 * @param attribute
	 * @param headingType Can be 'linear' or 'column' (i.e. with or without a colon)
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void jspHeading(DDAttribute attribute, String headingType) throws ServletException, IOException,
			EvnoriaException {
		// Check if we are allowed display the data.
		String operation = DDPermissionPlugin.PERMISSION_DISPLAY;
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		// An attribute with no privilege mode may always be displayed. A privilege mode with no
		// registered plugin throws instead of hiding the heading.
		if (privilegeMode != null && !privilegeMode.equals("")) {
			DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
			if (plugin == null)
				throw new ServletException("No Permission Plugin found for privilege mode = "
						+ privilegeMode);
			operation = plugin.permittedOperation(getCredentials(), privilegeName, operation);
		}
		if (!operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY))
			return;

		// Print the field.
		String heading = attribute.g_Heading(lang);
		if (heading == null)
			heading = "";
		out.print(heading);
		// Only "linear" adds the colon. "column", or any other value, prints the heading alone.
		if (headingType.equals("linear"))
			out.print(":");
	}

	/**
	 * Produce the HTML to display a complete fully formed field
	 * (e.g. input edit field, or display field).
	 *
	 * @param attribute
	 * @param mode
	 * @param fieldName
	 * @param value
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void jspField(DDAttribute attribute, FieldMode mode, String fieldName, String value) throws ServletException,
			IOException, EvnoriaException {
		// An unrecognised type prints a bold message into the page instead of throwing.
		String type = getType(attribute, mode);
		if (type.equals("text"))
			textField(attribute, mode, fieldName, value);
		else if (type.equals("textarea"))
			textareaField(attribute, mode, fieldName, value);
		else if (type.equals("checkbox"))
			checkboxField(attribute, mode, fieldName, value);
		else if (type.equals("select"))
			selectField(attribute, mode, fieldName, value);
		else if (type.equals("fixed"))
			fixedField(attribute, mode, fieldName, value);
		else if (type.equals("hidden"))
			hiddenField(attribute, mode, fieldName, value);
		else if (type.equals("linkEntity"))
			linkEntityField(attribute, mode, fieldName, value);
		else if (type.equals("image"))
			imageField(attribute, mode, fieldName, value);
		else if (type.equals("custom"))
			customField(attribute, mode, fieldName, value);
		else
			out.print("<B>Unknown field type '" + type + "'.</B>");
	}

	/**
	 * Produce the HTML to display a complete fully formed field
	 * (e.g. input edit field, or display field).
	 * 
	 * @param scope
	 * @param type
	 * @param entityName
	 * @param attributeName
	 * @param fieldName
	 * @param fd
	 * @param value
	 * @param mode
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void jspField(String scope, EntityType type, String entityName, String attributeName, String fieldName, XmlSectionDefinition fd, String value, FieldMode mode)
			throws ServletException, IOException, EvnoriaException {
		DDEntity entity = NorbeLio.findEntity(scope, type, entityName);
		if (entity == null)
			throw new EvnoriaException("JspHelper.jspField() - unknown entity " + "'"
					+ DDEntity.getId(scope, type, entityName) + "'");
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null)
			throw new EvnoriaException("JspHelper.jspField() - unknown attribute " + "'"
					+ DDAttribute.getId(scope, type, entityName, attributeName) + "'");

		// Set the requested operation to match the mode.
		String operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		// Modes other than ADD, EDIT and DISPLAY ask only for display permission.
		if (mode == FieldMode.ADD || mode == FieldMode.EDIT)
			operationReq = DDPermissionPlugin.PERMISSION_EDIT;
		else if (mode == FieldMode.DISPLAY)
			operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;

		// Check if we are allowed display the data.
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
		String operation = plugin.permittedOperation(getCredentials(), privilegeName, operationReq);
		// The plugin may grant less than was asked for. A downgrade to display turns ADD or EDIT
		// into DISPLAY, and any other answer prints nothing at all.
		if (!operation.equals(DDPermissionPlugin.PERMISSION_EDIT)) {
			if (!operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY))
				return;
			if (mode == FieldMode.ADD || mode == FieldMode.EDIT)
				mode = FieldMode.DISPLAY;
		}

		// Print the field.
		jspField(attribute, mode, fieldName, value);
	}

	/**
	 * A second version that does not get the atribute from the data dictionary,
	 * but instead directly gets the parameters from the caller.
	 *
	 * @param scope
	 * @param entityType
	 * @param entityName
	 * @param attributeName
	 * @param fieldName
	 * @param fd
	 * @param value The parameter information
	 * @param fieldType The type of data item
	 * @param row Used when fieldType is TEXTAREA
	 * @param col Used when fieldType is TEXTAREA or TEXTFIELD
	 * @param filterData Values for filtering the list of possible entries.
	 * @param mode
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void jspField(String scope, EntityType entityType, String entityName, String attributeName, String fieldName, XmlSectionDefinition fd, String value,
			String fieldType, int row, int col, XData filterData, FieldMode mode) throws ServletException, IOException, EvnoriaException {
		if (fieldType == null)
			fieldType = "";

		DDEntity entity = null;
		DDAttribute attribute = null;

		// If an entity and attribute name were supplied, ensure that this field
		// is visible in the current mode.
		if (entityType == EntityType.TABLE) {
			entity = NorbeLio.findEntity(scope, entityType, entityName);
			if (entity == null)
				throw new EvnoriaException("JspHelper.jspField() - unknown entity " + "'"
						+ DDEntity.getId(scope, entityType, entityName) + "'");
			attribute = entity.findAttribute(attributeName);
			if (attribute == null)
				throw new EvnoriaException("JspHelper.jspField() - unknown attribute " + "'"
						+ DDAttribute.getId(scope, entityType, entityName, attributeName) + "'");

			// If this attribute is hidden, just pass a hidden form field in order to
			// pass the same information back to the next screen.
			// ***** Check permissions ??
			String initialVisibility = attribute.g_InitialVisibility();
			// An invisible field is still written as a hidden input, so its value is carried to
			// the next request.
			if (initialVisibility.equals("I")
					|| initialVisibility.equals("N")) {
				fieldName = jspGetFieldName(scope, entityType, entityName, attributeName, fieldName);
				out.print("<INPUT type='hidden' name='" + fieldName + "' id='" + fieldName + "' value=\""
						+ XData.quotedString(value) + "\">\n");
				return;
			}
		}

		// *** need to know if a field is multiple or not
		// then needs to name the fields fieldName + _i
		// and Jag needs to know the ordering
		String classStyle = "textField";
		if (attribute != null && (mode == FieldMode.ADD || mode == FieldMode.EDIT)) {
			boolean required = attribute.g_Required();
			if (required)
				classStyle = "textFieldHighlight";
		}

		// fieldType is matched without regard to case. An empty or unrecognised type falls through
		// to the dictionary-driven overload.
		if (fieldType.equalsIgnoreCase("textarea")) {
			String columnString = "";
			String rowString = "";
			if (col > 0)
				columnString = " cols='" + col + "'";
			if (row > 0)
				rowString = " rows='" + row + "'";
			String textMode = "";
			if (mode == FieldMode.DISPLAY) {
				textMode = " readonly";
				classStyle = "textFieldDisplay";
			}
			fieldName = jspGetFieldName(scope, entityType, entityName, attributeName, fieldName);
			out.print("<TEXTAREA class='" + classStyle + "'" + rowString + columnString + " name='" + fieldName
					+ "' " + textMode + ">"
					+ XData.textareaString(value) + "</TEXTAREA>\n");

		} else if (fieldType.equalsIgnoreCase("textfield")) {
			String columnString = "";
			if (col > 0)
				columnString = " size='" + col + "'";
			String textMode = "";
			if (mode == FieldMode.DISPLAY) {
				textMode = "readonly";
			}
			fieldName = jspGetFieldName(scope, entityType, entityName, attributeName, fieldName);
			out.print("<INPUT type='text' name='" + fieldName + "' id='" + fieldName + "' " + columnString
					+ " value=\"" + XData.quotedString(value) + "\" class='" + classStyle + "' "
					+ textMode + ">\n");

		} else if (fieldType.equalsIgnoreCase("checkbox")) {
			boolean checked = false;
			fieldName = jspGetFieldName(scope, entityType, entityName, attributeName, fieldName);
			String disabled = "";
			if (mode == FieldMode.DISPLAY)
				disabled = "disabled='true'";
			// This path checks "Y" or "T", while checkboxField checks "Y", "YES" or "true".
			if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("T"))
				checked = true;
			if (checked)
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='true' checked "
						+ disabled + ">");
			else
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='true' " + disabled + ">");

		} else if (fieldType.equalsIgnoreCase("datefield")) {
			// It is a date field. A text box with a clickable calendar image.
			String textMode = "";
			if (mode == FieldMode.DISPLAY) {
				textMode = "readonly";
			}
			fieldName = jspGetFieldName(scope, entityType, entityName, attributeName, fieldName);
			// The date box is 10 characters wide when empty, or one more than the value's length.
			// For example, an 8-character value gives size 9.
			int fieldlength = 10;
			if (value != null && !value.equals("")) {
				fieldlength = value.length() + 1;
			}
			out.print("<INPUT type='text' name='" + fieldName + "' id='" + fieldName + "' value=\""
					+ XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "' "
					+ textMode + ">");

			if (mode != FieldMode.DISPLAY) {
				DateUtilsSession dt = new DateUtilsSession(request, response);
				String format = dt.getJSDateFormat();

				out
						.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' id='"
								+ fieldName + "_trigger' style='cursor: pointer;' title='Date selector' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"showCalendar('"
								+ fieldName
								+ "', '"
								+ format
								+ "', false);\" />");
			}

		} else if (fieldType.equalsIgnoreCase("select")) {
			// keyField and keyDesc are passed as null so the filter XML can supply them. The
			// unprefixed fieldName is passed because jspSelect adds the section prefix itself.
			jspSelect(scope, entityType, entityName, null, null, fieldName, value, filterData);

		} else {
			jspField(scope, entityType, entityName, attributeName, fieldName, fd, value, mode);
		}
	}

	/**
	 * Based on the section and field names, return the field name.
	 *
	 * @param scope
	 * @param entityType
	 * @param entityName
	 * @param attributeName
	 * @param fieldName
	 * @return the field name, prefixed with the section
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public String jspGetFieldName(String scope, EntityType entityType, String entityName, String attributeName,
			String fieldName) throws ServletException, IOException, EvnoriaException {
		// Unknown entities and attributes throw, even though only the attribute's multi-language
		// flag is used.
		DDEntity entity = NorbeLio.findEntity(scope, entityType, entityName);
		if (entity == null)
			throw new EvnoriaException("JspHelper.jspGetFieldName() - unknown entity " + "'"
					+ DDEntity.getId(scope, entityType, entityName) + "'");
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null)
			throw new EvnoriaException("JspHelper.jspGetFieldName() - unknown attribute " + "'"
					+ DDAttribute.getId(scope, entityType, entityName, attributeName) + "'");

		// Prefix the field name with the section name.
		String prefix = "";
		// For example, section "s1" and field "name" give "s1_name". A multi-language attribute in
		// the alternate language gives "s1_nameAltLang". With no section there is no prefix.
		if (section != null && !section.equals(""))
			prefix = section + "_";

		if (lang == null) {
			// **** Need to do something about language and AltLang !!!
			lang = new AltLang(request, response, "phinza");
		}
		String name = prefix + fieldName;
		if (lang.useAlternateLanguage() && attribute.g_MultiLanguage())
			name += "AltLang";
		return name;
	}

	/**
	 * Get the sanitised definition of the type of field. Based on this the field will be displayed
	 * appropriately.
	 *
	 * @param attribute
	 * @param mode
	 * @return the field type tag
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */

	private String getType(DDAttribute attribute, FieldMode mode) throws ServletException, IOException, EvnoriaException {
		// The base tag comes from the preload type first, then the column type. The rules after it
		// can override that tag: visibility, identity and key settings, and display mode.
		DDEntity linkEntity = attribute.findLinkedEntity(true);
		String fieldType = attribute.g_ColumnType();
		String preloadType = attribute.g_PreloadType();
		String initialVisibility = attribute.g_InitialVisibility();

		String typeTag = "text";
		// Preload "D" becomes a select only when a linked entity exists, while "L" and "A" always
		// do. Lowercase "l" with a linked entity becomes a linkEntity field, so the case of the
		// letter matters.
		if ((preloadType.equals("D") && linkEntity != null) || preloadType.equals("L")
				|| preloadType.equals("A")) {
			typeTag = "select";
		}
		else if (preloadType.equals("l") && linkEntity != null) {
			typeTag = "linkEntity";
		}
		else if (fieldType.equalsIgnoreCase("BOOLEAN")) {
			// ****** Why not allow the UI designer to select a checkbox ?
			// ********* Why not allow the UI designer to set the HTML form field to use?
			typeTag = "checkbox";
		}
		else if (fieldType.equalsIgnoreCase("TEXT") || fieldType.equalsIgnoreCase("LONGTEXT")) {
			typeTag = "textarea";
		}

		// An IDENTITY column is hidden in EDIT mode, and in DISPLAY mode when its visibility is
		// "I". In any other case it keeps its base tag.
		if (attribute.g_ColumnType().equals("IDENTITY")) {
			if (mode == FieldMode.EDIT
					|| (mode == FieldMode.DISPLAY && attribute.g_InitialVisibility().equals("I"))) {
				// The identity field is needed for editing or viewing, but we don't show it to the user.
				typeTag = "hidden";
			}
		}
		else if (attribute.g_PrimaryKey() || attribute.g_UniqueKey()) {
			// We don't let a user edit a primary key once an entry is added.
			if (mode == FieldMode.EDIT || mode == FieldMode.DISPLAY)
				typeTag = "fixed";
			// This check comes after the fixed rule, so an invisible key is always hidden rather
			// than fixed.
			if (initialVisibility.equals("I")
					|| initialVisibility.equals("N"))
				// Primary key, but not shown. Important for Master-Detail linking.
				typeTag = "hidden";
		}
		else if (initialVisibility.equals("I")
				|| initialVisibility.equals("N"))
			// Not necessary a primary key, but should be passed along hidden
			// ********** Wrong - should not supply hidden field if this one is just linking to a next page, and it's column value is 'N'
			typeTag = "hidden";
		else if (mode == FieldMode.DISPLAY) {
			typeTag = "fixed";
		}

		return typeTag;
	}

	private String getMode(FieldMode mode) {
		if (mode == FieldMode.ADD)
			return "add";
		else if (mode == FieldMode.DISPLAY)
			return "display";
		else if (mode == FieldMode.EDIT)
			return "edit";
		else if (mode == FieldMode.FIELD)
			return "field";
		else if (mode == FieldMode.LIST)
			return "list";
		else if (mode == FieldMode.SEARCH)
			return "search";
		else
			return "other";
	}

	/**
	 * Generate the HTML for a text field.
	 */
	public void textField(DDAttribute attribute, FieldMode mode, String fieldName, String value)
			throws EvnoriaException, IOException, ServletException {

		// Prefix the field name with the section name.
		String prefix = "";
		if (section != null && !section.equals(""))
			prefix = section + "_";

		// Size and maxlength are worked out separately. The size is the field length, or else the
		// column length, kept between 20 and 80. maxlength is the raw column length and is left
		// out when it is 0 or less. For example, column 200 with field length 0 gives size 80 and
		// maxlength 200, while column 0 gives size 20 and no maxlength.
		long columns = attribute.g_ColumnLength();
		long fieldlength = attribute.g_FieldLength();
		long maxlength = columns;
		if (fieldlength <= 0)
			fieldlength = columns;
		if (fieldlength <= 0)
			fieldlength = MIN_FIELD_LENGTH;
		else if (fieldlength > MAX_FIELD_LENGTH)
			fieldlength = MAX_FIELD_LENGTH;

		String classStyle = "textField";

		String required = Boolean.toString(attribute.g_Required());

		String modeType = getMode(mode);
		if (NorbelioUtils.evaluateBooleanString(required)
				&& (modeType.equals("add") || modeType.equals("edit")))
			classStyle = "textFieldHighlight";

		String fieldType = attribute.g_ColumnType();
		// Date, datetime and time boxes are sized to the value length plus one when a value
		// exists, bypassing the 20 to 80 limits. They never get a maxlength.
		if (fieldType.equalsIgnoreCase("DATE")) {
			// It is a date field. A text box with a clickable calendar image.
			if (value != null && !value.equals(""))
				fieldlength = value.length() + 1;
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' id='" + prefix + fieldName
					+ "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
			DateUtilsSession dt = new DateUtilsSession(request, response);
			String format = dt.getJSDateFormat();
			out.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' id='" + fieldName
					+ "_trigger' style='cursor: pointer;' title='Date selector' "
					+ "onmouseover=\"this.style.background='gray';\" "
					+ "onmouseout=\"this.style.background=''\" "
					+ "onclick=\"showCalendar('" + prefix + fieldName + "', '" + format + "', false);\" />");

		}
		else if (fieldType.equalsIgnoreCase("DATETIME")) {
			// It is a date with time field. A text box with a clickable calendar image.
			if (value != null && !value.equals(""))
				fieldlength = value.length() + 1;
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' id='" + prefix + fieldName
					+ "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
			DateUtilsSession dt = new DateUtilsSession(request, response);
			String format = dt.getJSDateTimeFormat();
			out.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' id='"
					+ fieldName + "_trigger' style='cursor: pointer;' title='Date & time selector' "
					+ "onmouseover=\"this.style.background='gray';\" "
					+ "onmouseout=\"this.style.background=''\" "
					+ "onclick=\"showCalendar('" + prefix + fieldName + "', '" + format + "', false);\" />");

		}
		else if (fieldType.equalsIgnoreCase("TIME")) {
			// It is a time only field. A text box with a clickable clock image.
			if (value != null && !value.equals(""))
				fieldlength = value.length() + 1;
			DateUtilsSession dt = new DateUtilsSession(request, response); // get user's prefered date &
																			// time format
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' id='" + prefix + fieldName
					+ "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
			String format = dt.getJSTimeFormat();
			out.print("<img width='16' height='16' src='/ttsvr/images/calendar/clock.gif' id='"
					+ fieldName + "_trigger' style='cursor: pointer;' title='Time selector' "
					+ "onmouseover=\"this.style.background='gray';\" "
					+ "onmouseout=\"this.style.background=''\" "
					+ "onclick=\"showCalendar('" + prefix + fieldName + "', '" + format + "', true);\" />");

		}
		else if (maxlength > 0) {
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' id='" + prefix + fieldName
					+ "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' maxlength='" + maxlength
					+ "' class='" + classStyle + "'>");
		}
		else {
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' id='" + prefix + fieldName
					+ "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
		}
	}

	/**
	 * Generate the HTML for a text area field.
	 */
	public void textareaField(DDAttribute attribute, FieldMode mode, String fieldName, String value)
			throws EvnoriaException, IOException, ServletException {
		// Prefix the field name with the section name.
		String prefix = "";
		if (section != null && !section.equals(""))
			prefix = section + "_";

		// A column length of 0 or less counts as 40, so a textarea with no lengths set is 40
		// columns wide. Field lengths over 80 are capped, so 120 gives 80.
		long columns = attribute.g_ColumnLength();
		if (columns <= 0)
			columns = 40;
		long fieldlength = attribute.g_FieldLength();
		if (fieldlength <= 0)
			fieldlength = columns;
		if (fieldlength <= 0)
			fieldlength = MIN_FIELD_LENGTH;
		else if (fieldlength > MAX_FIELD_LENGTH)
			fieldlength = MAX_FIELD_LENGTH;
		String rows = "";
		if (rows.equals(""))
			rows = "2";

		String classStyle = "textField";

		String required = Boolean.toString(attribute.g_Required());

		String modeDesc = getMode(mode);
		if (NorbelioUtils.evaluateBooleanString(required)
				&& (modeDesc.equals("add") || modeDesc.equals("edit")))
			classStyle = "textFieldHighlight";

		String textAreaHTML = "<TEXTAREA rows=" + rows + " cols=" + fieldlength + " name=" + (prefix + fieldName)
				+ " class=\"" + classStyle + "\">"
				+ ServletUiModule.textareaString(value) + "</TEXTAREA>";
		out.print(textAreaHTML);
	}

	/**
	 * Generate the HTML for a checkbox field.
	 */
	public void checkboxField(DDAttribute attribute, FieldMode mode, String fieldName, String value)
			throws EvnoriaException, IOException, ServletException {
		// Prefix the field name with the section name.
		String prefix = "";
		if (!section.equals(""))
			prefix = section + "_";

		String checked = "";
		// "Y", "YES" and "true" in any case check the box. No value attribute is written.
		if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES")
				|| value.equalsIgnoreCase("true"))
			checked = "checked";
		out.print("<INPUT type='checkbox' name='" + prefix + fieldName + "' " + checked + ">");
	}

	public void selectField(DDAttribute attribute, FieldMode mode, String fieldName, String value)
			throws EvnoriaException, IOException, ServletException {
		final int defaultDescLen = 100;
		try {
			// Prefix the field name with the section name.
			String prefix = "";
			if (section != null && !section.equals(""))
				prefix = section + "_";

			String classStyle = "textField";

			String required = Boolean.toString(attribute.g_Required());

			String modeDesc = getMode(mode);

			// Two lengths are kept. fieldLength (default 100) cuts allowable-value descriptions,
			// and fieldlength (20 to 80) cuts linked-entity descriptions. For example, field
			// length 0 gives 100 and 20, and 150 gives 150 and 80.
			long fieldLength = attribute.g_FieldLength();
			if (fieldLength <= 0)
				fieldLength = defaultDescLen;

			boolean fieldMandatory = false;
			if (NorbelioUtils.evaluateBooleanString(required)
					&& (modeDesc.equals("add") || modeDesc.equals("edit"))) {
				classStyle = "textFieldHighlight";
				fieldMandatory = true;
			}

			long fieldlength = attribute.g_FieldLength();
			if (fieldlength <= 0)
				fieldlength = MIN_FIELD_LENGTH;
			else if (fieldlength > MAX_FIELD_LENGTH)
				fieldlength = MAX_FIELD_LENGTH;
			String linkEntity = "";
			DDEntity entityLink = attribute.findLinkedEntity(true);
			if (entityLink == null)
				linkEntity = "";
			else
				linkEntity = entityLink.getName();

			if (linkEntity.equals("")) { // **** if there is no link entity
				// In display mode, a value matching an allowable value prints its description plus
				// a hidden input holding the value. A value with no match prints nothing.
				if (modeDesc.equals("display")) {
					Enumeration<DDAllowableValue> enumx = attribute.getAllowableValues(false);
					while (enumx.hasMoreElements()) {
						DDAllowableValue av = enumx.nextElement();
						String description = av.getDescription();
						if (av.getValue().equals(value)) {
							out.print("<A class='fixedField'>" + XData.quotedString(description) + "<INPUT type='hidden' name='". 
									concat(prefix).concat(fieldName).concat("' value=\"". concat(XData.quotedString(value)).concat("\" >") + "</A>"));
							break;
						}
					}
					return;
				}

				String html;
				html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "'>\n";
				// (none) is added only when the allowed values do not already include a blank one,
				// so the list never shows two blank choices.
				if (attribute.getAllowableValue("") == null) // if there is no blank allowable value
					html += "  <OPTION value=''>(none)</OPTION>\n";

				Enumeration<DDAllowableValue> enumx = attribute.getAllowableValues(false);
				while (enumx.hasMoreElements()) {
					DDAllowableValue av = enumx.nextElement();

					String description = av.getDescription();
					String selected;
					if (av.getValue().equals(value))
						selected = "selected";
					else
						selected = "";
					if (description.length() > fieldLength)
						description = description.substring(0, (int)fieldLength) + "...";
					html += "  <OPTION value=\"" + ServletUiModule.quotedString(av.getValue()) + "\" " +
							selected + ">" +
							ServletUiModule.htmlString(description) + "</OPTION>\n";
				}
				html += "</SELECT>\n";
				out.print(html);
				// The search icon is written with the hidden style, so every field has one even
				// when it is not shown.
				out.print(ServletUiModule.jspImage(request, response, "icons/smallSearch", 101, prefix + fieldName + "_popupsearch", 12, 12, ServletUiModule.hiddenStyle() + ";cursor:hand", null));
				return;
			}

			DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
			if (entity == null)
				throw new EvnoriaException("Unknown linkEntity for select field: '" + linkEntity + "'");

			XData entityData = entity.getDescriptionData(request, response);
			// A "truncated" description set switches to a filtered jspSelect instead of building
			// the full list here.
			if (!entityData.getRootElement().getAttribute("status").equals("truncated")) {
				// It fits in memory, just generate a SELECT field
				String html;
				html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "'>\n";
				String selected = "";
				if (value.equals(""))
					selected = " selected";
				html += "  <OPTION value='' " + selected + ">(none)</OPTION>\n";

				// Get a vector of sorted key / value pairs.
				Vector<DescriptionPair> desc = entity.getSortedDescriptions(request, response, true, value);
				Enumeration<DescriptionPair> enumx = desc.elements();
				while (enumx.hasMoreElements()) {
					DescriptionPair pair = enumx.nextElement();
					String key = pair.getValue();
					String description = pair.getDescription();
					if (description.length() > fieldlength)
						description = description.substring(0, (int)fieldlength) + "...";
					selected = "";
					if (key.equals(value))
						selected = " selected";
					html += "  <OPTION value=\"" + ServletUiModule.quotedString(key) + "\"" + selected + ">"
							+ ServletUiModule.htmlString(description) + "</OPTION>\n";
				}

				html += "</SELECT>\n";
				out.print(html);
				out.print(ServletUiModule.jspImage(request, response, "icons/smallSearch", 101, prefix + fieldName + "_popupsearch", 12, 12, ServletUiModule.hiddenStyle() + ";cursor:hand", null));

			}
			else {
				// Too many options to keep them all in memory. Show a 'search' field instead
				// We do that by using what we use when we are actually entering the field.
				String xml = "<condition>\n" +
						"  <filter>\n";

				Enumeration<DDAttribute> attribs = entity.getAttributes();
				while (attribs.hasMoreElements()) {
					DDAttribute attrib = attribs.nextElement();
					// Attributes with set-value mode "E" have their environment value added to the
					// filter, which limits the options to entries for the current environment.
					if (attrib.g_SetValueMode().equals("E")) {
						// This attribute is linked to the environment, so add it
						// to the filter for finding all the current entries.
						String envName = attrib.g_EnvironmentName();
						String envValue = XpcSecurity.getString(request, response, "phinza", envName);
						xml += "    <" + envName + ">" + XData.xmlFmt(envValue)
								+ "</" + envName + ">\n";
					}
				}
				xml += "  </filter>\n" + "</condition>";
				new AltLang(request, response, "phinza");

				// The description attribute names are joined with ";", the separator jspSelect
				// splits keyDesc on.
				String keyField = entity.findUniqueKey().getName();
				StringBuffer keyDesc = new StringBuffer();
				Enumeration<DDAttribute> enumx = entity.getDescriptionAttributes();
				String sep = "";
				while (enumx.hasMoreElements()) {
					DDAttribute attrib = enumx.nextElement();
					keyDesc.append(sep);
					keyDesc.append(attrib.getName());
					sep = ";";
				}
				EntityType scopeType = EntityType.getType(entity.getScopeType());

				// A mandatory field passes 902, which gives the highlighted style in jspSelect.
				// Otherwise the overload's default mode is used.
				if (fieldMandatory)
					jspSelect("phinza", scopeType, entity.getName(), keyField, keyDesc.toString(), fieldName, value, new XData(xml),
							902);
				else
					jspSelect("phinza", scopeType, entity.getName(), keyField, keyDesc.toString(), fieldName, value, new XData(xml));
			}

		} catch (XDataException e) {
			out.print("JagField.selectField: Error accessing options for select field: " + e);
		}
	}

	public void fixedField(DDAttribute attribute, FieldMode mode, String fieldName, String value)
			throws EvnoriaException, IOException, ServletException {

		final int defaultDescLen = 100;
		try {
			// Prefix the field name with the section name.
			String prefix = "";
			if (section != null && !section.equals(""))
				prefix = section + "_";

			// The raw value is the fallback description. It is replaced by a matching allowable
			// value's description, or by the linked entity's description when that is not empty.
			String description = value;
			DDEntity entityLink = attribute.findLinkedEntity(true);
			long fieldLength = attribute.g_FieldLength();
			if (fieldLength <= 0)
				fieldLength = defaultDescLen;

			long fieldlength = attribute.g_FieldLength();
			if (fieldlength <= 0)
				fieldlength = MIN_FIELD_LENGTH;
			else if (fieldlength > MAX_FIELD_LENGTH)
				fieldlength = MAX_FIELD_LENGTH;

			String linkEntity = "";
			if (entityLink == null)
				linkEntity = "";
			else
				linkEntity = entityLink.getName();

			if (linkEntity.equals("")) {// **** if there is no link entity
				// ******** this stuff should be done once.
				Enumeration<DDAllowableValue> enumx = attribute.getAllowableValues(false);
				while (enumx.hasMoreElements()) {
					DDAllowableValue av = enumx.nextElement();

					if (value.equals(av.getValue())) {
						description = av.getDescription();
						if (description.length() > fieldLength)
							description = description.substring(0, (int)fieldLength) + "...";

						break;
					}
				}
			}
			else {
				// We need to look up the description from the key
				// ******** Need to handle common tables here.
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				if (entity == null)
					throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");

				String entityDesc = entity.getDescription(request, response, value);
				if (!entityDesc.equals(""))
					description = entityDesc;
			}
			// The value is quoted only after the lookups, so they see the raw value.
			value = ServletUiModule.quotedString(value);
			out.print("<A class=fixedField>" + ServletUiModule.htmlString(description) + "<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + value + "\" >" + "</A>");

		} catch (EvnoriaException e) {
			out.print("JspFsa.fixedField: Error accessing options for field: " + e);
		}
	}

	/**
	 * Generate the HTML for a hidden field.
	 */
	public void hiddenField(DDAttribute attribute, FieldMode mode, String fieldName, String value)
			throws EvnoriaException, IOException, ServletException {
		// Prefix the field name with the section name.
		String prefix = "";
		if (section != null && !section.equals(""))
			prefix = section + "_";

		out.print("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\""
				+ ServletUiModule.quotedString(value) + "\" >");
	}

	/**
	 * Generate the HTML for a linkEntity field.
	 */
	public void linkEntityField(DDAttribute attribute, FieldMode mode, String fieldName, String value)
			throws EvnoriaException, IOException, ServletException {
		// Prefix the field name with the section name.
		String prefix = "";
		if (section != null && !section.equals(""))
			prefix = section + "_";

		if (fieldName == null)
			fieldName = "NoName";

		// To handle the 'select and add' function, we actually have two fields for every linkEntity field.
		// The name of the second field is...
		String descriptionName = fieldName + "_searchDescription";

		String description = "";
		String entityName;
		DDEntity entityLink = attribute.findLinkedEntity(true);
		entityName = entityLink.getName();
		if (entityName.equals("")) {
			// We need the name of the linked entity
			out.println("<I><FONT color='#ff0000' size='3' face='Arial'>ERROR: linkEntity field '"
					+ fieldName + "' does not define an entity.</FONT></I>");
			return;
		}
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, entityName);
		if (entity == null) {
			// The linked entity must exist
			out.println("<I><FONT color='#ff0000' size='3' face='Arial'>ERROR: linkEntity field '"
					+ fieldName + "' refers to unknown entity '" + entityName + "'.</FONT></I>");
			return;
		}
		// We need to look up the description from the key
		long columns = attribute.g_ColumnLength();
		long fieldlength = attribute.g_FieldLength();
		// The size falls back to the column length and then to 20. Unlike textField, there is no
		// upper limit of 80 here.
		if (fieldlength <= 0)
			fieldlength = columns;
		if (fieldlength <= 0)
			fieldlength = MIN_FIELD_LENGTH;
		description = entity.getDescription(request, response, value);

		// Build XPC request
		String xpcName = entity.getScope() + "." + entity.getScopeType() + "." + entity.getName();
		String xml = "<xpc>\n  <" + xpcName + " method='select' maxRecords='" + (-2L) + "'>\n";
		xml += ModuleHelper.fixedFieldXmlForSearch(getRequest(), response, null, entity);
		xml += "  </" + xpcName + ">\n" + "</xpc>";

		// Determine key field
		Vector<String> descriptionList = new Vector<String>();

		DDAttribute keyAttribute = entity.findUniqueKey();
		if (keyAttribute == null) {
			throw new EvnoriaException(JspFsa.class.getName() + ": No unique key defined for entity - "
					+ entity.getName());
		}
		String keyField = keyAttribute.getName();

		// Determine descriptionfields
		int descLen = 0;
		// As in jspSelect, maxlength is at least 30 and grows to the sum of the description
		// fields' dictionary lengths.
		int maxLength = 30;

		Enumeration<DDAttribute> attribs = entity.getDescriptionAttributes();
		while (attribs.hasMoreElements()) {
			DDAttribute attr = attribs.nextElement();
			long fldLen = attr.g_FieldLength();
			if (fldLen > 0) {
				// use DD field length
				descLen += fldLen;
			}
			descriptionList.addElement(attr.getName());
		}
		if (descLen > maxLength)
			maxLength = descLen;

		XData input = new XData(xml); // Create xml object

		pageContext.getSession();

		// These session entries use the same suffixes as jspSelect. Here topLevel is the linked
		// entity's name.
		setXml(prefix + fieldName + "_xpcinput", input); // Store parameters in session

		XData otherParam = new XData("<parameters/>");
		Document doc = otherParam.getDocument();

		XData.createChild(otherParam.getRootElement(), "keyField", keyField); // Store other
																				// parameters
		XData.createChild(otherParam.getRootElement(), "topLevel", entityName);
		for (int cnt = 0; cnt < descriptionList.size(); cnt++) {
			Element element = doc.createElement("keyDesc"); // Store each element of
															// descriptionList()
			String descElem = descriptionList.elementAt(cnt);
			XData.createChild(element, "name", descElem);
			otherParam.getRootElement().appendChild(element);

		}
		otherParam.notifyDocumentChanged();

		setXml(prefix + fieldName + "_selectparams", otherParam);

		// To handle the 'select and add' function, we actually have two fields for every linkEntity field.
		// The first one is the one which must be filled by the linkEntity. This is hidden.
		// The second one is the one showing the description of the linkeEntity value.
		out.println("<INPUT type='text' name='" + prefix + descriptionName
				+ "' value=\"" + ServletUiModule.quotedString(description) + "\" size='" + fieldlength + "' maxlength='"
				+ maxLength + "' READONLY class='textField'>");
		out.println("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\""
				+ ServletUiModule.quotedString(value) + "\">");
		out
				.print(ServletUiModule.jspImage(request, response, "icons/smallSearch", 101, prefix
						+ fieldName + "_popupsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand",
						"onclick=\"jspPopupSearch('" + section + "_" + fieldName + "'); return false\""));
		out.print(" ");
		out.print(ServletUiModule.jspImage(request, response, "icons/smallBack", 101, prefix + fieldName
				+ "_clearsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand", "onclick=\"clearSearch('"
				+ section + "_" + fieldName + "'); return false\""));
	}

	/**
	 * Generate the HTML for an image field.
	 */
	public void imageField(DDAttribute attribute, FieldMode mode, String fieldName, String value)
			throws EvnoriaException, IOException, ServletException {

		try {

			// No need to get in a mess over needing actual digital images.
			// It is sufficient to write the HTML <IMG...> code in the table.
			// If, however we don't have a value, don't write anything out.
			if (value == null || value.equals("") || value.equals("0") || value.equals("null"))
				value = "";
			out.print("<img " + value + ">");

		} catch (Exception e) {
			out.print("JspFsa.imageField: Error accessing options for field: " + e);
		}
	}

	/**
	 * Generate the HTML for a custom field.
	 */
	public void customField(DDAttribute attribute, FieldMode mode, String fieldName, String value)
			throws EvnoriaException, IOException, ServletException {

		try {

			// The value is written out as-is.
			// If, however we don't have a value, don't write anything out.
			if (value == null || value.equals("") || value.equals("0") || value.equals("null"))
				value = "";
			out.print(value);

		} catch (Exception e) {
			out.print("JspFsa.customField: Error accessing options for field: " + e);
		}
	}

	public void jspSelect(String scope, EntityType entityType, String entityName, String keyField,
			String keyDesc, String fieldName, String value, XData filterData) throws ServletException, IOException,
			EvnoriaException {
		jspSelect(scope, entityType, entityName, keyField, keyDesc, fieldName, value, filterData,
				905);
	}

	public void jspSelect(String scope, EntityType entityType, String entityName, String keyField,
			String keyDesc, String fieldName, String value, XData filterData, int mode) throws ServletException,
			IOException, EvnoriaException {
		jspSelect(scope, entityType, entityName, keyField, keyDesc, fieldName, value, filterData, mode,
				null);
	}

	public void jspSelect(String scope, EntityType entityType, String entityName, String keyField,
			String keyDesc, String fieldName, String value, XData filterData, int mode,
			String extraFieldParameters) throws ServletException, IOException, EvnoriaException {
		// Set defaults
		int maxLength = 30;
		int descLen = 0;
		String fieldType = "SELECT";

		// A null filter becomes an empty condition, so the "/condition" and "/condition/filter"
		// lookups below still find their elements.
		if (filterData == null)
			filterData = new XData("<condition><filter/></condition>");
		XNodes record = filterData.getNodes("/condition");
		record.next();

		// Get method
		String method = record.getText("method");

		// Get topLevel from filter xml if not supplied as parameter
		String topLevel = record.getText("topLevel");

		// Override keyField
		if (keyField == null)
			keyField = record.getText("keyField");

		// Override keyDesc
		if (keyDesc == null)
			keyDesc = record.getText("keyDesc");

		// Read descDetails from filter xml into hashtable
		XNodes descDetails = record.getNodes("descDetail");

		Hashtable<String, Vector<String>> htDescInfo = new Hashtable<String, Vector<String>>();
		while (descDetails.next()) {
			Vector<String> v = new Vector<String>();
			String name = descDetails.getText("name");
			String sourceEntity = descDetails.getText("entity");
			String sourceAttribute = descDetails.getText("attribute");
			String heading = descDetails.getText("heading");
			if (!heading.equals(""))
				heading = lang.getString(heading, null, JspFsa.class.getName());
			String returnDesc = descDetails.getText("returnDesc");
			v.add(sourceEntity);
			v.add(sourceAttribute);
			v.add(heading);
			v.add(returnDesc);
			htDescInfo.put(name, v);
		}

		if (topLevel.equals(""))
			topLevel = entityName;
		// An empty method, topLevel, keyField or keyDesc is treated as absent: method falls back
		// to select and topLevel to the entity name.
		if (method.equals(""))
			method = "select";

		if (entityName.equals("") || scope.equals(""))
			throw new EvnoriaException("Internal Error: No entity defined");

		// Find the filter element
		Node child = filterData.getNode("/condition/filter", 0);
		if (child.getNodeType() == Node.ELEMENT_NODE) {

			// The request element is named scope.typeCode.entityName, the same form
			// linkEntityField uses.
			String name = scope + "." + entityType.getCode() + "." + entityName;

			// Build xpc from filterData xml
			String xml = "<xpc>\n" +
					"  <" + name + " method='" + method + "' maxRecords='"
					+ (-2L) + "'>\n";

			// Add any <fixedField> (ie hidden) parameters from the filterData
			// (if a value starts with %% it is taken from the session)
			NodeList grandChildren = child.getChildNodes();
			for (int i = 0; i < grandChildren.getLength(); i++) {
				Node node = grandChildren.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element criteria = (Element)node;
					String field = criteria.getNodeName();
					// A whereClause element is copied as XML from its opening tag onward. Every
					// other child becomes a filter element whose value is escaped, with an op
					// attribute only when one was given.
					if (field.equals("whereClause")) {
						XData whereData = new XData(node);
						String whereClause = whereData.getXml();
						int startWhere = whereClause.indexOf("<whereClause>");
						xml += whereClause.substring(startWhere) + "\n";
					}
					else {
						String fieldValue = XData.getText(criteria);
						// For example, a value of "%%userId" is replaced by the "userId" value
						// from the phinza security strings.
						if (fieldValue.startsWith("%%")) {
							String sessionVar = fieldValue.substring(2);
							fieldValue = XpcSecurity.getString(request, response, "phinza", sessionVar);
						}
						String op = criteria.getAttribute("op");
						if (op.equals(""))
							xml += "    <" + field + ">" + XData.xmlFmt(fieldValue)
									+ "</" + field + ">\n";
						else
							xml += "    <" + field + " op='" + op + "'>" + XData.xmlFmt(fieldValue)
									+ "</" + field + ">\n";

					}
				}
			}
			xml += "  </" + name + ">\n" + "</xpc>";

			// entity might be used later to get keyField and descriptionFields
			DDEntity entity = null;
			try {
				String baseEntity = record.getText("baseEntity");
				if (!baseEntity.equals("")) {
					entity = NorbeLio.findEntity("phinza", EntityType.TABLE, baseEntity);
				}
				else {
					entity = NorbeLio.findEntity(scope, entityType, entityName);
				}
			} catch (RepositoryException e) {

			}

			// Determine key field
			DDAttribute keyAttribute = null;
			// An empty key field is taken from the entity's unique key, so an entity must have
			// been found. Both a missing entity and a missing unique key throw.
			if (keyField.equals("")) {
				if (entity == null)
					throw new EvnoriaException(JspFsa.class.getName() + ": No entity defined");
				keyAttribute = entity.findUniqueKey();
				if (keyAttribute == null) {
					throw new EvnoriaException(JspFsa.class.getName()
							+ ": No unique key defined for entity - " + entity.getName());
				}
				keyField = keyAttribute.getName();
			}
			else {
				if (entity != null)
					keyAttribute = entity.findAttribute(keyField);
			}
			if (keyAttribute != null) {
				String preloadType = keyAttribute.g_PreloadType();
				// A lowercase "d" preload type on the key attribute turns the list into a
				// read-only description box plus a search popup. In that case no option query is
				// run.
				if (preloadType.equals("d")) {
					fieldType = "SEARCHPOPUP";
				}
			}

			// fieldLength stays 0 when there is no key attribute, and that 0 is written as the
			// size of the description box.
			int fieldLength = 0;
			try {
				fieldLength = (int)keyAttribute.g_FieldLength();
			} catch (NullPointerException e) {
			}

			// Determine descriptionfields
			Vector<String> descriptionList = new Vector<String>();
			if (keyDesc.equals("")) {
				if (entity == null)
					throw new EvnoriaException(JspFsa.class.getName() + ": No entity defined");
				Enumeration<DDAttribute> attribs = entity.getDescriptionAttributes();
				while (attribs.hasMoreElements()) {
					DDAttribute attr = attribs.nextElement();
					long fldLen = attr.g_FieldLength();
					if (fldLen > 0) {
						// use DD field length
						descLen += fldLen;
					}
					descriptionList.addElement(attr.getName());
				}
				// The display length starts at 30 and grows to the sum of the description fields'
				// dictionary lengths. Lengths of 0 or less add nothing. For example, fields of 20
				// and 25 give 45, while two fields of 10 keep 30.
				if (descLen > maxLength)
					maxLength = descLen;
			}
			else {
				// keyDesc is a ";"-separated list of attribute names, the same format selectField
				// builds. Names the entity does not know are still listed but add nothing to the
				// length.
				StringTokenizer st = new StringTokenizer(keyDesc, ";");
				while (st.hasMoreTokens()) {
					String attribName = st.nextToken();
					if (entity != null) {
						DDAttribute attr = entity.findAttribute(attribName);
						if (attr != null) {
							long fldLen = attr.g_FieldLength();
							if (fldLen > 0) {
								descLen += fldLen;
							}
						}
					}
					descriptionList.addElement(attribName);
				}
				if (descLen > maxLength)
					maxLength = descLen;
			}

			// Read value
			XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(request, response, "phinza");
			Xpc xpc = new Xpc(securityDetails);
			XData input = new XData(xml);
			Vector<String> currentOption = null;

			// The current value is looked up on a copy of the request, with the key appended as an
			// extra filter and maxRecords set to 1. The copy keeps `input` free of that filter,
			// because `input` is both stored in the session and used for the full list below.
			if (!value.equals("")) {

				// Look up the current value, so it can be shown even if not in the list.
				XData newInput = new XData(input.getXml());
				Element elem = (Element)newInput.getNode("/xpc/*", 0);
				Document doc = elem.getOwnerDocument();
				Element newElem = doc.createElement(keyField);
				elem.appendChild(newElem);
				Text text = doc.createTextNode(value);
				newElem.appendChild(text);
				elem.appendChild(doc.createTextNode("\n"));
				elem.setAttribute("maxRecords", "1");
				newInput.notifyDocumentChanged();
				XData newOutput = xpc.op(newInput);
				XNodes newRecord = newOutput.getNodes("/*/" + topLevel);

				if (newOutput.getRootType().equalsIgnoreCase("select")) {
					if (newRecord.next()) {
						newRecord.getText(keyField);

						StringBuffer desc = new StringBuffer();
						String sep = "";
						for (int i = 0; i < descriptionList.size(); i++) {
							String szDescField = descriptionList.elementAt(i);
							Vector<String> v = htDescInfo.get(szDescField);
							String szReturnDesc;
							// Index 3 of each descDetail vector is returnDesc (see the order of
							// the adds when the table is filled). A field whose returnDesc is "N"
							// is left out of the option text, and no " - " separator is written
							// for it.
							if (v != null && (szReturnDesc = v.elementAt(3)) != null && szReturnDesc.equalsIgnoreCase("N"))
								continue;

							desc.append(sep);
							String szDesc = newRecord.getText(szDescField);
							String szDescAltLang = newRecord.getText(szDescField + "AltLang");
							// In the alternate language the AltLang column is preferred and the
							// plain column is used when it is empty. Otherwise the order is
							// reversed, so a description is blank only when both columns are
							// blank.
							if (lang.useAlternateLanguage()) {
								if (!szDescAltLang.equals(""))
									desc.append(szDescAltLang);
								else
									desc.append(szDesc);
							}
							else {
								if (!szDesc.equals(""))
									desc.append(szDesc);
								else
									desc.append(szDescAltLang);
							}
							sep = " - ";
						}
						currentOption = new Vector<String>();
						currentOption.addElement(value);
						currentOption.addElement(desc.toString());
					}
				}
			}

			String prefix = "";
			if (section != null && !section.equals(""))
				prefix = section + "_";

			String classStyle;
			classStyle = "textField";
			// Modes 902 and 903 give the highlighted style. The shorter overload passes 905, and
			// selectField passes 902 for a mandatory field.
			if (mode == 903 || mode == 902) {
				classStyle = "textFieldHighlight";
			}

			if (extraFieldParameters == null)
				extraFieldParameters = "";

			// Put the parameters in the session.
			HttpSession session = pageContext.getSession();
			String className = (String) session.getAttribute("module");
			UimDataStoredInSession.findUimDataStoredInSession(session, className, 0L);

			// Both session entries are keyed by the prefixed field name with the suffixes
			// _xpcinput and _selectparams. They are stored before any HTML is written, on both the
			// popup path and the list path.
			setXml(prefix + fieldName + "_xpcinput", input); // Store parameters in session

			XData otherParam = new XData("<parameters/>");
			Document doc = otherParam.getDocument();

			XData.createChild(otherParam.getRootElement(), "keyField", keyField); // Store other
																					// parameters
			XData.createChild(otherParam.getRootElement(), "topLevel", topLevel);
			for (int cnt = 0; cnt < descriptionList.size(); cnt++) {
				Element element = doc.createElement("keyDesc"); // Store each element of
																// descriptionList()
				String descElem = descriptionList.elementAt(cnt);
				XData.createChild(element, "name", descElem);

				Vector<String> v = htDescInfo.get(descElem);
				if (v != null) {
					XData.createChild(element, "sourceEntity", v.elementAt(0));
					XData.createChild(element, "sourceAttribute", v.elementAt(1));
					XData.createChild(element, "heading", v.elementAt(2));
					XData.createChild(element, "returnDesc", v.elementAt(3));
				}

				otherParam.getRootElement().appendChild(element);

			}
			otherParam.notifyDocumentChanged();

			setXml(prefix + fieldName + "_selectparams", otherParam);

			if (fieldType.equals("SEARCHPOPUP")) {
				// It is too long to build a select list

				String selValue = "";
				String selDesc = "";
				if (currentOption != null) {
					selValue = currentOption.elementAt(0);
					selDesc = currentOption.elementAt(1);
				}

				// To handle the 'select and add' function, we actually have two fields for every linkEntity field.
				// The name of the second field is...
				String descriptionName = fieldName + "_searchDescription";
				out.println("<INPUT type='text' name='" + prefix + descriptionName
						+ "' value=\"" + ServletUiModule.quotedString(selDesc) + "\" size='" + fieldLength + "' maxlength='"
						+ maxLength + "' READONLY class='textField'>");
				out.println("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\""
						+ ServletUiModule.quotedString(selValue) + "\">");

				out
						.print(ServletUiModule.jspImage(request, response, "icons/smallSearch", 101, prefix
								+ fieldName + "_popupsearch", 14, 14, ServletUiModule.visibleStyle()
								+ ";cursor:hand",
								"onclick=\"jspPopupSearch('" + section + "_" + fieldName + "'); return false\""));
				out.print(" ");
				out.print(ServletUiModule.jspImage(request, response, "icons/smallBack", 101, prefix
						+ fieldName + "_clearsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand",
						"onclick=\"clearSearch('" + section + "_" + fieldName + "'); return false\""));

			}
			else {

				XData output = xpc.op(input);
				String dataStatus =
						output.getRootElement().getAttribute("status");
				// A "truncated" status on the result is the only thing that makes the search icon
				// visible; otherwise it is written hidden.
				boolean pageEnabled = dataStatus.equals("truncated");

				// Cannot assume recorded order so sort by each key description
				for (int cnt = descriptionList.size() - 1; cnt >= 0; cnt--) {
					output.sortElements("/*/" + topLevel, descriptionList.elementAt(cnt),
							true);
				}

				// Get lines to display
				record = output.getNodes("/*/" + topLevel);

				String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle
						+ "' " + extraFieldParameters + ">\n";

				// When the current value was found, it goes first and selected, followed by an
				// unselected (none) entry. Otherwise (none) is the selected option.
				if (currentOption != null) {
					// Ensure the current option is at the top of the list
					String selValue = currentOption.elementAt(0);
					String selDesc = currentOption.elementAt(1);
					html += "  <OPTION value='" +
							ServletUiModule.htmlString(selValue) + "' selected>" +
							ServletUiModule.htmlString(selDesc) +
							"</OPTION>\n";
					html += "  <OPTION value=''>(none)</OPTION>\n";
				}
				else {
					// Normal behaviour
					html += "  <OPTION value='' selected>(none)</OPTION>\n";
				}

				out.print(html);

				record.first();
				while (record.next()) {
					String key = record.getText(keyField);
					// The current value was already written as the first, selected option, so it
					// is skipped here to avoid listing it twice.
					if (!value.equals("") && value.equals(key))
						continue;
					// Build description string
					StringBuffer desc = new StringBuffer();
					String sep = "";
					for (int cnt = 0; cnt < descriptionList.size(); cnt++) {
						String szDescField = descriptionList.elementAt(cnt);
						Vector<String> v = htDescInfo.get(szDescField);
						String szReturnDesc;
						if (v != null && (szReturnDesc = v.elementAt(3)) != null && szReturnDesc.equalsIgnoreCase("N"))
							continue;

						desc.append(sep);
						String szDesc = record.getText(szDescField);
						String szDescAltLang = record.getText(szDescField + "AltLang");
						if (lang.useAlternateLanguage()) {
							if (!szDescAltLang.equals(""))
								desc.append(szDescAltLang);
							else
								desc.append(szDesc);
						}
						else {
							if (!szDesc.equals(""))
								desc.append(szDesc);
							else
								desc.append(szDescAltLang);
						}
						sep = " - ";
					}
					String description = desc.toString();

					// Option text longer than maxLength is cut and "..." is appended. With
					// maxLength 30, a 35-character description becomes its first 30 characters
					// plus "...", 33 characters in all.
					if (description.length() > maxLength)
						description = description.substring(0, maxLength) + "...";

					html = "  <OPTION value=\"" + ServletUiModule.quotedString(key) + "\">" + ServletUiModule.htmlString(description) +
							"</OPTION>\n";
					out.print(html);
				}
				html = "</SELECT>\n";
				out.print(html);

				String url = ServletUiModule.serverUrl(request, response);
				url += "/ttsvr/servlet/norbelio.misc.JspSelectPageOptionsServlet";

				// Only show the search icon when the list of options was truncated.
				if (pageEnabled) {
					out
							.print(ServletUiModule.jspImage(
									request,
									response,
									"icons/smallSearch",
									101,
									prefix + fieldName + "_popupsearch",
									12,
									12,
									ServletUiModule.visibleStyle()+"cursor:hand",
									"onclick=\"jspPopupSearch('" + section + "_" + fieldName
											+ "'); return false\""));
				}
				else {
					out.print(ServletUiModule.jspImage(request, response, "icons/smallSearch", 101,
							prefix + fieldName + "_popupsearch", 12, 12, ServletUiModule.hiddenStyle() +
									";cursor:hand", null));
				}

			}

		}
		else {
			throw new EvnoriaException("Internal Error: No <filter> element defined");
		}

	}

	/**
	 * Display a column heading name based on an attribute from the data dictionary.
	 *
	 * @param scope
	 * @param entityType
	 * @param entityName
	 * @param attributeName
	 * @throws EvnoriaException
	 * @throws IOException
	 */
	public void jspColumnHeading(String scope, EntityType entityType, String entityName, String attributeName)
			throws ServletException, IOException, EvnoriaException {
		jspHeading(scope, entityType, entityName, attributeName, "column");
	}

	/**
	 * Text lookups here are keyed by this page's jspName.
	 */
	public String getString(String string, Object[] params) throws EvnoriaException {
		return getLang().getString(string, params, jspName);
	}

	public String getCredentialString(String name) {
		return getCredentials().getString(name);
	}

	/**
	 * @return the jspName
	 */
	public String getJspName() {
		return jspName;
	}

	/**
	 * @return the servletUrl
	 */
	public String getServletUrl() {
		return servletUrl;
	}

	/**
	 * Return "http[s]://<server.name>[:<port>]"
	 *
	 * @return the server URL
	 */
	public String getServerUrl() {
		String prefix = "http://";
		if (request.isSecure())
			prefix = "https://";

		if (request.getServerPort() == 80)
			return prefix + request.getServerName();

		if (request.getServerPort() == 443)
			return prefix + request.getServerName();

		return prefix + request.getServerName()
				+ ":" + request.getServerPort();
	}
	
	public String sectionDefinitionName() {
		return UimData.sectionDefinitionName(section, currentMode);
	}
}

/*
 * Renders data-dictionary attributes as HTML form headings and input widgets for JSP pages,
 * printing straight to the page's JspWriter. Entry points that take a scope, entity and attribute
 * name resolve the attribute through NorbeLio, check display or edit permission with the
 * attribute's permission plugin, and then the dispatcher picks a widget with getType and hands off
 * to one of the per-type writers such as textField, selectField, fixedField or linkEntityField.
 * Integer mode codes from 900 to 905, named by getMode, drive highlighting, read-only output and
 * the widget choice. Select and link-entity widgets build an Xpc query, run it with the session's
 * security details, and store the query and its description parameters in UimDataStoredInSession
 * under the field name plus "_xpcinput" and "_selectparams" so the popup search can run it again.
 * Helpers driven by XNodes field definitions print labels, comments and values, and a recursive
 * evaluator computes arithmetic over nested expr elements.
 */
package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XDataNotFoundException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcException;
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

public class JspFsa {
	/**
	 * Used only by xpc, to log a debug message when the session has no security details.
	 */
	static Logger logger = LoggerFactory.getLogger(JspFsa.class);
	/**
	 * Width in characters used when neither the field length nor the column length is positive.
	 */
	private static final int MIN_FIELD_LENGTH = 20;
	/**
	 * Upper bound on the visible size of text inputs and textareas; for text inputs maxlength
	 * still follows the column length, so a 255-column attribute shows at width 80 but accepts 255
	 * characters.
	 */
	private static final int MAX_FIELD_LENGTH = 80;


	/**
	 * Equivalent to the headingType overload with "linear", so the heading is followed by a colon.
	 */
	@Deprecated
	public static void jspHeading(
	        PageContext pageContext,
	        JspWriter out,
	        String module,
	        AltLang lang,
	        String scopeType, String scope, String entityName, String attributeName) throws ServletException, IOException, EvnoriaException
	{
		jh_jspHeading(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, "linear");
	}
	
	/**
	 * Forwards every argument unchanged to jh_jspHeading, which does the lookup and visibility
	 * check.
	 */
	public static void jspHeading(
			PageContext pageContext,
			JspWriter out,
			String module,
			AltLang lang,
			String scopeType, String scope, String entityName, String attributeName, String headingType) throws ServletException, IOException, EvnoriaException
	{
		jh_jspHeading(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, headingType);
	}

	/**
	 * Resolves the attribute by name and prints its heading unless its initial visibility hides
	 * it; an unknown entity or attribute throws EvnoriaException carrying the composite id built
	 * by DDEntity.getId or DDAttribute.getId.
	 */
	public static void jh_jspHeading(
			PageContext pageContext,
			JspWriter out,
			String module,
			AltLang lang,
			String scopeType, String scope, String entityName, String attributeName, String headingType) throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		// A null lang is replaced by one built from the current request and response, so callers
		// may pass null.
		if (lang == null)
			lang = new AltLang(req, res, "phinza");
		
		// Find the entity
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		if (entity == null)
			throw new EvnoriaException("JagField.jspHeading() - unknown entity '" + DDEntity.getId(scopeType,scope,entityName) + "'");

		// Find the attribute
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null)
			throw new EvnoriaException("JagField.jspHeading() - unknown attribute '" + DDAttribute.getId(scopeType,scope,entityName,attributeName) + "'");

		String initialVisibility = attribute.g_InitialVisibility();
		// Visibility "I" or "N" prints no heading at all, which lines up with the field overload
		// that writes such attributes as hidden inputs.
		if (initialVisibility.equals("I") || initialVisibility.equals("N"))
			return;
		
		// The DDAttribute overload still applies the permission check before anything is printed.
		jspHeading(pageContext, out, module, lang, attribute, headingType);
	}

	/**
	 * Column variant of the heading: same lookup and visibility rule, but the heading is printed
	 * without the trailing colon.
	 */
	@Deprecated
	public static void jspColumnHeading(
			PageContext pageContext,
			JspWriter out,
			String module,
			AltLang lang,
			String scopeType, String scope, String entityName, String attributeName) throws ServletException, IOException, EvnoriaException
	{
		jh_jspHeading(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, "column");
	}


	/**
	 * Defaults headingType to "linear", so a colon follows the heading.
	 */
	@Deprecated
	public static void jspHeading(
			PageContext pageContext,
			JspWriter out,
			String module,
			AltLang lang,
			DDAttribute attribute) throws ServletException, IOException, EvnoriaException
	{
		jspHeading(pageContext, out, module, lang, attribute, "linear");
	}

	/**
	 * Displays the heading of an attribute, if the user may see it.
	 *
	 * @param headingType - "linear" or "column"
	 */
	@Deprecated
	public static void jspHeading(
			PageContext pageContext,
			JspWriter out,
			String module,
			AltLang lang,
			DDAttribute attribute,
			String headingType) throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		// Security details come from the session and are only consulted when the attribute names a
		// permission plugin.
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");

		if (lang == null)
			lang = new AltLang(req, res, "phinza");
		
		// Check permissions
		String operation = DDPermissionPlugin.PERMISSION_DISPLAY;
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		// The operation starts as display and is only narrowed when the privilege mode is
		// non-empty; a null or empty mode asks no plugin and the heading is shown.
		if (privilegeMode != null && ! privilegeMode.equals("")) {
			DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
			// A privilege mode with no registered plugin aborts the page with ServletException
			// instead of hiding the heading.
			if (plugin == null)
				throw new ServletException("No Permission Plugin found for privilege mode = " + privilegeMode);

			// The plugin answers with the operation the user is actually allowed for the privilege
			// name, starting from a display request.
			operation = plugin.permittedOperation(sec, privilegeName, operation);
		}
		// Printing continues only when the answer is exactly PERMISSION_DISPLAY; any other
		// operation ends the method with nothing written.
		if (!operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY))
			return;

		// Display heading
		String heading = attribute.g_Heading(lang);
		// A null heading is printed as empty, so a linear heading still prints the colon on its
		// own.
		if (heading == null)
			heading = "";
		out.print(heading);
		// Only "linear" gets the colon; any other headingType, such as "column", prints the bare
		// heading.
		if (headingType.equals("linear"))
			out.print(":");
	}


	@Deprecated
	public static void jspField(
			PageContext pageContext,
            JspWriter out,
			String module,
			AltLang lang,
			String scopeType, String scope, String entityName, String attributeName,
			String section, String fieldName, XmlSectionDefinition fd,
			String value,
			int mode) throws ServletException, IOException, EvnoriaException
	{
		// Find the entity
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		// Unknown entity or attribute names throw before any permission work, using the composite
		// id in the message.
		if (entity == null)
			throw new EvnoriaException("JagField.field() - unknown entity '" + DDEntity.getId(scopeType,scope,entityName) + "'");

		// Find the attribute
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null)
			throw new EvnoriaException("JagField.field() - unknown attribute '" + DDAttribute.getId(scopeType,scope,entityName,attributeName) + "'");


		// Make sure we have permission to use the field
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		// The security details here feed the permission plugin rather than the output.
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		// Modes 903 (add) and 902 (edit) ask for edit permission; every other mode, including 905
		// (display), asks for display permission.
		if (mode == 903 || mode == 902)
			operationReq = DDPermissionPlugin.PERMISSION_EDIT;
		else if (mode == 905)
			operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
		// The plugin's answer decides the rendering below: edit keeps the mode, display forces
		// read-only, and any other answer writes nothing for this field.
		String operation = plugin.permittedOperation(sec, privilegeName, operationReq);
		
		// Check permissions
		if (operation.equals(DDPermissionPlugin.PERMISSION_EDIT)) {
			// We are allowed to work with the field as specified
		} else if (operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
			// When only display is allowed, add or edit is lowered to 905; for a visible, non-key,
			// non-identity attribute getType then yields "fixed", so mode 902 with a display-only
			// answer prints a read-only label instead of an input.
			if (mode == 903 || mode == 902)
				mode = 905;
		} else {
			// Forget it! Don't display this field
			return;
		}
		
		// Hands the attribute and the possibly lowered mode to the dispatcher, which picks the
		// widget.
		jspField(pageContext, out, attribute, module, mode, section, fieldName, value);
	}


	@Deprecated
	public static void jspField(
			PageContext pageContext,
            JspWriter out,
			DDAttribute attribute,
			String module,
			int mode,
			String section, String fieldName,
			String value) throws ServletException, IOException, EvnoriaException
	{
		// getType combines preload type, column type, key flags, visibility and mode into a tag
		// string; the chain below maps each tag to its writer, and an unmatched tag prints a bold
		// message in place of a field.
		String type = getType(attribute, mode);
		
		if(type.equals("text"))
			textField(pageContext, out, attribute, module, mode, section, fieldName, value);
		else if(type.equals("textarea"))
			textareaField(pageContext, out, attribute, module, mode, section, fieldName, value);
		else if(type.equals("checkbox"))
			checkboxField(pageContext, out, attribute, module, mode, section, fieldName, value);
		else if(type.equals("select"))
			selectField(pageContext, out, attribute, module, mode, section, fieldName, value);
		else if(type.equals("fixed"))
			fixedField(pageContext, out, attribute, module, mode, section, fieldName, value);
		else if(type.equals("hidden"))
			hiddenField(pageContext, out, attribute, module, mode, section, fieldName, value);
		else if(type.equals("linkEntity"))
			linkEntityField(pageContext, out, attribute, module, mode, section, fieldName, value);
		else if(type.equals("image"))
			imageField(pageContext, out, attribute, module, mode, section, fieldName, value);
		else if(type.equals("custom"))
		    customField(pageContext, out, attribute, module, mode, section, fieldName, value);
		else
			out.print("<B>Unknown field type '" + type +"'.</B>");
		}

	/**
	 * Displays a field, optionally overriding its type with fieldType
	 * ("textarea", "textfield", "checkbox", "datefield" or "select").
	 */
	@Deprecated
	public static void jspField(
			PageContext pageContext,
            JspWriter out,
			String module,
			AltLang lang,
			String scopeType, String scope, String entityName, String attributeName,
			String section, String fieldName, XmlSectionDefinition fd,
			String value,
			String fieldType, int row, int col, XData filterData,
			int mode) throws ServletException, IOException, EvnoriaException
	{
		// A null fieldType is treated as empty, which falls through to the permission-checked
		// overload at the end.
		if (fieldType == null)
			fieldType = "";
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		if (lang == null)
			lang = new AltLang(req, res, "phinza");

		DDEntity entity = null;
		DDAttribute attribute = null;
		// The entity and attribute are resolved only for scope type "D"; for any other scope type
		// attribute stays null, so the visibility check and required highlighting below are
		// skipped.
		if (scopeType.equals("D")) {
			// Find the entity
			entity = NorbeLio.findEntity(scopeType, scope, entityName);
			if (entity == null)
				throw new EvnoriaException("JagField.jspHeading() - unknown entity '" + DDEntity.getId(scopeType,scope,entityName) + "'");

			// Find the attribute
			attribute = entity.findAttribute(attributeName);
			if (attribute == null)
				throw new EvnoriaException("JagField.jspHeading() - unknown attribute '" + DDAttribute.getId(scopeType,scope,entityName,attributeName) + "'");

			// Invisible fields are written as hidden fields
			String initialVisibility = attribute.g_InitialVisibility();
			if (initialVisibility.equals("I") || initialVisibility.equals("N")) {
				// The hidden input still goes through jspGetFieldName, so the section prefix and
				// AltLang suffix apply, and no permission or type handling follows.
				fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
				out.print("<INPUT type='hidden' name='" + fieldName + "' id='" + fieldName + "' value=\"" + XData.quotedString(value) + "\">\n");
				return;
			}
		}

		String classStyle = "textField";
		// Required attributes in add or edit mode get the highlight style; the textarea branch
		// replaces it with the display style in mode 905.
		if (attribute != null && (mode == 903 || mode == 902) && attribute.g_Required())
			classStyle = "textFieldHighlight";

		// fieldType is compared without regard to case; "select" ignores mode and passes
		// filterData through to jspSelect.
		if (fieldType.equalsIgnoreCase("textarea")) {
			String columnString = "";
			String rowString = "";
			// Rows and columns are written only when positive, leaving the browser default
			// otherwise.
			if (col > 0)
				columnString = " cols='" + col + "'";
			if (row > 0)
				rowString = " rows='" + row + "'";
			String textMode = "";
			// Display mode makes the textarea readonly and switches it to the display style.
			if (mode == 905) {
				textMode = " readonly";
				classStyle = "textFieldDisplay";
			}
			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			out.print("<TEXTAREA class='" + classStyle + "'" + rowString + columnString + "' name='" + fieldName + "' "
					+ textMode + ">" + XData.textareaString(value) + "</TEXTAREA>\n");
		} else if (fieldType.equalsIgnoreCase("textfield")) {
			String columnString = "";
			if (col > 0)
				columnString = " size='" + col + "'";
			String textMode = "";
			// Mode 905 adds the readonly attribute; the style stays the one chosen above.
			if (mode == 905)
				textMode = "readonly";
			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			out.print("<INPUT type='text' name='" + fieldName + "' id='" + fieldName + "' " + columnString
					+ " value=\"" + XData.quotedString(value) + "\" class='" + classStyle + "' " + textMode + ">\n");
		} else if (fieldType.equalsIgnoreCase("checkbox")) {
			boolean checked = false;
			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			String disabled = "";
			// Display mode disables the checkbox, so the browser will not submit it.
			if (mode == 905)
				disabled = "disabled='true'";
			// Only "Y" or "T", in either case, tick the box; value must be non-null here because
			// equalsIgnoreCase is called on it.
			if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("T"))
				checked = true;
			if (checked)
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='true' checked " + disabled + ">");
			else
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='true' " + disabled + ">");
		} else if (fieldType.equalsIgnoreCase("datefield")) {
			String textMode = "";
			if (mode == 905)
				textMode = "readonly";
			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			// Date inputs default to width 10 and otherwise fit the value plus one, e.g. a
			// 16-character value gives size 17.
			int fieldlength = 10;
			if (value != null && !value.equals(""))
				fieldlength = value.length() + 1;
			out.print("<INPUT type='text' name='" + fieldName + "' id='" + fieldName + "' "
					+ "value=\"" + XData.quotedString(value) + "\" "
					+ "size='" + fieldlength + "' class='" + classStyle + "' " + textMode + ">");
			// The calendar trigger image is left out in display mode, so no picker opens on a
			// readonly field.
			if (mode != 905) {
				DateUtilsSession dt = new DateUtilsSession(req, res);
				// The JavaScript date format comes from the session-aware date helper and is
				// passed to showCalendar.
				String format = dt.getJSDateFormat();
				out.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' "
						+ "id='" + fieldName + "_trigger' "
						+ "style='cursor: pointer;' "
						+ "title='Date selector' "
						+ "onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" "
						+ "onclick=\"showCalendar('" + fieldName + "', '" + format + "', false);\" />");
			}
		} else if (fieldType.equalsIgnoreCase("select")) {
			// keyField and keyDesc go as null so jspSelect reads them from filterData, and the
			// shorter overload supplies mode 905, so the select is never highlighted from here.
			jspSelect(pageContext, out, lang, scopeType, scope, entityName, null, null, section, fieldName, value, filterData);
		} else {
			// Any other or empty fieldType goes through the permission-checked overload, which
			// chooses the widget from the dictionary.
			jspField(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, section, fieldName, fd, value, mode);
		}
	}

	/**
	 * Returns the name of the input field for an attribute, allowing for
	 * the section prefix and the alternate language suffix.
	 */
	@Deprecated
	public static String jspGetFieldName(
			PageContext pageContext,
			AltLang lang,
			String scopeType, String scope, String entityName, String attributeName,
			String section, String fieldName
	) throws ServletException, IOException, EvnoriaException{
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		// Find the attribute
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		// The entity and attribute are looked up only to read the multi-language flag; unknown
		// names throw EvnoriaException.
		if (entity == null)
			throw new EvnoriaException("JagField.field() - unknown entity '" + DDEntity.getId(scopeType,scope,entityName) + "'");

		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null)
			throw new EvnoriaException("JagField.field() - unknown attribute '" + DDAttribute.getId(scopeType,scope,entityName,attributeName) + "'");
		
		String prefix = "";
		// A non-empty section becomes a prefix joined by "_", so section "hdr" and field "name"
		// give "hdr_name".
		if (section != null && !section.equals(""))
			prefix = section + "_";
		
		if(lang == null)
			lang = new AltLang(req, res, "phinza");
		
		String name = prefix + fieldName;
		// The "AltLang" suffix is added only when the session uses the alternate language and the
		// attribute is multi-language, e.g. "hdr_nameAltLang".
		if (lang.useAlternateLanguage() && attribute.g_MultiLanguage())
			name = name + "AltLang";
		
		return name;
	}

	/**
	 * Turns mode codes into the names the field writers compare against; any code outside 900 to
	 * 905 gives "other", which never triggers required highlighting.
	 */
	private static String getMode(int mode){
		String modeString = "";
		
		switch(mode){
		case 903:
			modeString = "add";
			break;
		case 905:
			modeString = "display";
			break;
		case 902:
			modeString = "edit";
			break;
		case 904:
			modeString = "field";
			break;
		case 901:
			modeString = "list";
			break;
		case 900:
			modeString = "search";
			break;
		default:
			modeString = "other";
			break;
		}
		
		return modeString;
	}
	
	/**
	 * Works in two passes: the first picks select, linkEntity, checkbox, textarea or text from the
	 * preload and column types, and the second lets identity, key and visibility rules replace
	 * that with hidden or fixed, so visibility wins over the first pass.
	 */
	private static String getType(DDAttribute attribute, int mode) throws ServletException, IOException, EvnoriaException{
		// The linked entity is fetched up front because the preload types "D" and "l" only count
		// when a link exists.
		DDEntity linkEntity = attribute.findLinkedEntity(true);
		String fieldType = attribute.g_ColumnType();
		String preloadType = attribute.g_PreloadType();
		String initialVisibility = attribute.g_InitialVisibility();
		String typeTag = "text";
		
		/*
		 *  - If the attribute links to an entity, display a selection
		 *    box containing the descriptions.
		 *     	
		 *  - If the attribute is a BOOLEAN field, use a checkbox.
		 *
		 *  - Otherwise, use a normal text Field
		 */
		if ((preloadType.equals("D") && linkEntity != null)
				|| (preloadType.equals("L"))
				|| (preloadType.equals("A"))) {
			// Preload "D" gives a select only when a linked entity exists, while "L" and "A" give
			// a select without one.
			typeTag = "select";
		} else if 
			(preloadType.equals("l") && linkEntity != null) {
			// Lowercase "l" with a linked entity gives the popup-search link field, which is
			// distinct from uppercase "L".
			typeTag = "linkEntity";
		} else if (fieldType.equalsIgnoreCase("BOOLEAN"))
			typeTag = "checkbox";
		else if (fieldType.equalsIgnoreCase("TEXT") || fieldType.equalsIgnoreCase("LONGTEXT"))
			typeTag = "textarea";
		
		// Identity columns become hidden in edit mode, and in display mode only with visibility
		// "I"; otherwise they keep their first-pass type, even in display mode.
		if (attribute.g_ColumnType().equals("IDENTITY")) {
			if (mode == 902
				|| (mode == 905 && attribute.g_InitialVisibility().equals("I")) ) {
				typeTag = "hidden";
			}
		} else if (attribute.g_PrimaryKey() || attribute.g_UniqueKey()) {
			// Key columns become fixed in edit or display so the key value cannot be changed, but
			// hidden visibility still wins; in add mode a visible key keeps its editable
			// first-pass type.
			if (mode == 902 || mode == 905)
				typeTag = "fixed";
			// For other attributes, visibility "I" or "N" hides the field in every mode, and any
			// remaining field in mode 905 is fixed.
			if (initialVisibility.equals("I") || initialVisibility.equals("N") )
				typeTag = "hidden";
		} else if (initialVisibility.equals("I") || initialVisibility.equals("N") )
			typeTag = "hidden";
		else if (mode == 905)
			typeTag = "fixed";
		
		return typeTag;
	}

	/**
	 * Displays a text field (with a calendar or clock selector for date and time columns).
	 */
	@Deprecated
	public static void textField(PageContext pageContext, 
	                             JspWriter out,
	                             DDAttribute attribute,
	                             String module,
	                             int mode,
	                             String section, String fieldName,
	                             String value) throws EvnoriaException, IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		// Prefix the field name with the section name (if it has one).
		String prefix = "";
		// Same prefix rule as jspGetFieldName, but no AltLang suffix is added here.
		if (section != null && !section.equals(""))
			prefix = section + "_";

		long columns = attribute.g_ColumnLength();
		long fieldlength = attribute.g_FieldLength();
		// maxlength follows the column length, while the visible size prefers the field length,
		// falls back to the column length and is then bounded by MIN and MAX; e.g. field length 0
		// and column length 120 give size 80 and maxlength 120.
		long maxlength=columns;
		if(fieldlength <= 0)
			fieldlength=columns;

		// If no length has been defined use the minimum length, and keep the screen manageable by limiting the length.
		if (fieldlength <= 0)
			fieldlength = MIN_FIELD_LENGTH;		
		else if(fieldlength > MAX_FIELD_LENGTH)
		    fieldlength = MAX_FIELD_LENGTH;			

		String classStyle = "textField";
		// Handle highlighting.
		String required = Boolean.toString(attribute.g_Required());
		String modeType = getMode(mode);

		if (NorbelioUtils.evaluateBooleanString(required) && (modeType.equals("add") || modeType.equals("edit"))){
			classStyle = "textFieldHighlight";
		}

		String fieldType = attribute.g_ColumnType();
		// DATE, DATETIME and TIME columns size the input to the value plus one, add a picker image
		// and write no maxlength.
		if (fieldType.equalsIgnoreCase("DATE")) {
			//just modify the field length
			if(value != null && !value.equals(""))
				fieldlength = value.length()+1;
			
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' " 
			          + "id='" + prefix + fieldName + "' "
					  + "value=\"" + XData.quotedString(value) + "\" "
					  + "size='" + fieldlength + "' class='" + classStyle + "'>");
			
			DateUtilsSession dt=new DateUtilsSession(req,res);
			// The date format comes from the session, so the picker writes dates in the user's
			// format.
			String format=dt.getJSDateFormat();
			out.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' " 
					  + "id='" + fieldName + "_trigger' " 
					  + "style='cursor: pointer;' " 
					  + "title='Date selector' " 
					  + "onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" "
					  + "onclick=\"showCalendar('" + prefix+fieldName + "', '" + format + "', false);\" />");
		} else if (fieldType.equalsIgnoreCase("DATETIME")) {
			//just modify the field length
			if(value != null && !value.equals(""))
				fieldlength = value.length()+1;
			
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' " 
					  + "id='" + prefix + fieldName + "' "
					  + "value=\"" + XData.quotedString(value) + "\" "
					  + "size='" + fieldlength + "' class='" + classStyle + "'>");
			
			DateUtilsSession dt = new DateUtilsSession(req,res);
			// DATETIME uses the date-and-time format but the same calendar image and the same
			// false flag as DATE.
			String format = dt.getJSDateTimeFormat();
			out.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' " 
					  + "id='" + fieldName + "_trigger' "
					  + "style='cursor: pointer;' "
					  + "title='Date & time selector' "
					  + "onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" "
					  + "onclick=\"showCalendar('" + prefix+fieldName + "', '" + format + "', false);\" />");
		} else if (fieldType.equalsIgnoreCase("TIME")) {
			//just modify the field length
			if(value != null && !value.equals(""))
				fieldlength = value.length()+1;

			DateUtilsSession dt=new DateUtilsSession(req,res);

			out.print("<INPUT type='text' name='" + prefix+fieldName + "' " 
					  + "id='" + prefix+fieldName + "' "
					  + "value=\"" + XData.quotedString(value) + "\" " 
					  + "size='" + fieldlength  + "' class='" + classStyle + "'>");
			
			String format=dt.getJSTimeFormat();
			// TIME uses the clock image and passes true as the third showCalendar argument, where
			// the date branches pass false.
			out.print("<img width='16' height='16' src='/ttsvr/images/calendar/clock.gif' " 
					  + "id='"+fieldName+"_trigger' " 
					  + "style='cursor: pointer;' " 
					  + "title='Time selector' " 
					  + "onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" "
					  + "onclick=\"showCalendar('" + prefix+fieldName + "', '" + format + "', true);\" />");
		} else if (maxlength > 0) {
			// Other column types set maxlength only when the column length is positive.
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' " 
			          + "id='" + prefix + fieldName + "' "
					  + "value=\"" + XData.quotedString(value) + "\" "
					  + "size='" + fieldlength + "' maxlength='" + maxlength + "' class='" + classStyle + "'>");
		} else {
			// With no positive column length the input has a size but no maxlength.
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' "
			          + "id='" + prefix + fieldName + "' "
					  + "value=\"" + XData.quotedString(value) + "\" "
					  + "size='" + fieldlength  + "' class='" + classStyle + "'>");
		}
	}
	
	@Deprecated
	public static void textareaField(PageContext pageContext, 
						         	 JspWriter out,
						         	 DDAttribute attribute,
						         	 String module, 
						         	 int mode,
						         	 String section, 
						         	 String fieldName, 
						         	 String value) throws EvnoriaException, IOException, ServletException {
		// Prefix the field name with the section name (if it has one).
		String prefix = "";
		if (section != null && !section.equals(""))
			prefix = section + "_";

		// Columns default to 40, and the cols attribute follows the field length, falling back to
		// the columns value and bounded by MIN and MAX; e.g. both lengths 0 give 40 columns, a
		// field length of 200 gives 80.
		long columns = attribute.g_ColumnLength();
		if(columns <= 0)
			columns = 40;
			
		long fieldlength = attribute.g_FieldLength();
		
		if(fieldlength <= 0)
			fieldlength = columns;

		if (fieldlength <= 0)
			fieldlength = MIN_FIELD_LENGTH;
		else if (fieldlength > MAX_FIELD_LENGTH)
			fieldlength = MAX_FIELD_LENGTH;
	
		String rows = "";
		// rows starts empty, so this test always passes and every textarea gets 2 rows.
		if (rows.equals("")) {
			rows = "2";		// We will default to at least 2 rows so that there is room to move.
		}

		String classStyle = "textField";
		// Handle highlighting.
		String required = Boolean.toString(attribute.g_Required());
		String modeDesc = getMode(mode);

		// Same highlighting rule as textField: required and in add or edit mode.
		if (NorbelioUtils.evaluateBooleanString(required) && (modeDesc.equals("add") || modeDesc.equals("edit"))){
			classStyle = "textFieldHighlight";
		}

		// The value is escaped for textarea content by ServletUiModule.textareaString before being
		// placed between the tags.
		String textAreaHTML = "<TEXTAREA rows=" + rows + " cols=" + fieldlength + " name=" + prefix+fieldName + " class=\"" + classStyle + "\">" + ServletUiModule.textareaString(value) + "</TEXTAREA>";

		out.print(textAreaHTML);
	}

	/**
	 * Renders a checkbox from an XNodes field definition, taking the field name from its "name"
	 * child.
	 */
	public static void checkboxField(PageContext pageContext,
									 JspWriter out,
									 String module,
									 XNodes fieldList,
			   						 String section,
			   						 String value) throws EvnoriaException, IOException, ServletException {

		// Prefix the field name with the section name (if it has one).
		String prefix = "";
		// section must be non-null here, because it is compared directly; an empty section gives
		// no prefix.
		if (! section.equals(""))
			prefix = section + "_";
		
		String name = fieldList.getText("name");
		String checked = "";
		// Ticked for "Y", "YES" or "true" in any case; the input has no value attribute, so a
		// browser submits "on" when it is ticked.
		if(value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true"))
			checked = "checked";
		
		out.print("<INPUT type='checkbox' name='" + prefix + name + "' " + checked + ">");			
	}

	@Deprecated
	public static void checkboxField(PageContext pageContext,
									 JspWriter out,
									 DDAttribute attribute,
									 String module,
									 int mode,
			   						 String section,
			   						 String fieldName,
			   						 String value) throws EvnoriaException, IOException, ServletException {
		// Prefix the field name with the section name (if it has one).
		String prefix = "";
		// Same checkbox rule as the definition-driven overload, with the name given directly;
		// section and value must be non-null.
		if (! section.equals(""))
			prefix = section + "_";
		
		String checked = "";
		if(value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true"))
			checked = "checked";

		out.print("<INPUT type='checkbox' name='" + prefix + fieldName + "' " + checked + ">");
	}
	
	@Deprecated
	public static void selectField(PageContext pageContext,
									JspWriter out,
									DDAttribute attribute,
									String module,
									int mode,
									String section, 
									String fieldName, 
									String value) throws EvnoriaException, IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		// Width used to cut allowable-value descriptions when the attribute has no positive field
		// length.
		int defaultDescLen = 100;

		try {				
			String prefix = "";
			if (section != null && !section.equals(""))
				prefix = section + "_";

			String classStyle = "textField";
			// Handle highlighting.
			String required = Boolean.toString(attribute.g_Required());
			String modeDesc = getMode(mode);

			long fieldLength = attribute.g_FieldLength();
			if (fieldLength <= 0)
				fieldLength = defaultDescLen;

			boolean fieldMandatory = false;
			// fieldMandatory is remembered so the popup path can ask jspSelect for highlighting
			// through mode 902.
			if (NorbelioUtils.evaluateBooleanString(required)
					&& (modeDesc.equals("add") || modeDesc.equals("edit"))) {
				classStyle = "textFieldHighlight";
				fieldMandatory = true;
			}
			
			// A second width, bounded by 20 and 80, cuts descriptions from a linked entity, while
			// the unbounded fieldLength above (default 100) cuts allowable-value descriptions.
			long fieldlength = attribute.g_FieldLength();				
			if(fieldlength <= 0)
				fieldlength = MIN_FIELD_LENGTH;
			else if(fieldlength > MAX_FIELD_LENGTH)
			    fieldlength = MAX_FIELD_LENGTH;			    

			String linkEntity = "";
			DDEntity entityLink = attribute.findLinkedEntity(true);
			if (entityLink == null) {
				linkEntity = "";
			} else {
				linkEntity = entityLink.getName();
			}

			// With no linked entity the options come from the attribute's allowable values.
			if (linkEntity.equals("")) {
				// This select field is not linked to an entity, so we display it as a dropdown list.
				// If we are in display mode, however, just display the current selected value.
				if (modeDesc.equals("display")) {
					// Display mode prints only the description of the matching allowable value
					// with a hidden input carrying the value; when nothing matches, nothing is
					// printed.
					Enumeration<DDAllowableValue> enumx = attribute.getAllowableValues(false);
					while (enumx.hasMoreElements()) {
						DDAllowableValue av = enumx.nextElement();
						String description = av.getDescription();
						if (av.getValue().equals(value)) {
							out.print("<A class='fixedField'>" + XData.quotedString(description)
									+ "<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + ServletUiModule.quotedString(value) + "\" ></A>");
							break;
						}
					}
					return;
				}
				
				
				String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "'>\n";
				DDAllowableValue av = null;
				// The "(none)" option is added only when the allowable values have no empty value,
				// so an empty entry is never listed twice.
				if (attribute.getAllowableValue("") == null) {
					html += "  <OPTION value=''>(none)</OPTION>\n";
				}
				Enumeration<DDAllowableValue> enumx = attribute.getAllowableValues(false);
				while (enumx.hasMoreElements()) {
					av = enumx.nextElement();
					String description = av.getDescription();
					String selected = (av.getValue().equals(value)) ? "selected" : "";
					// Long descriptions are cut to fieldLength and marked, e.g. fieldLength 10
					// turns "Outstanding items" into "Outstandin...".
					if (description.length() > fieldLength)
						description = description.substring(0, (int) fieldLength) + "...";
					html += "  <OPTION value=\"" + ServletUiModule.quotedString(av.getValue()) + "\" " + selected + ">" + ServletUiModule.htmlString(description) + "</OPTION>\n";
				}
				html += "</SELECT>\n";
				out.print(html);
				// The search icon is written with the hidden style, so it is in the page but not
				// shown.
				out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix
						+fieldName+"_popupsearch", 12, 12, ServletUiModule.hiddenStyle() + ";cursor:hand", null));
				return;
			}

			// The linked entity is looked up again by name as a table in scope "phinza"; an
			// unknown name throws.
			DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
			if (entity == null)
				throw new EvnoriaException("Unknown linkEntity for select field: '" + linkEntity + "'");
			XData entityData = entity.getDescriptionData(req, res);
			// The description data's root "status" attribute decides: anything other than
			// "truncated" lists every record in one dropdown.
			if (! entityData.getRootElement().getAttribute("status").equals("truncated")) {
				// There aren't too many records, so display them all as a dropdown list.
				String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "'>\n";
				// "(none)" is preselected when value is empty; value must be non-null here.
				String selected = (value.equals("")) ? " selected" : "";
				html += "  <OPTION value='' " + selected + ">(none)</OPTION>\n";
				// The current value is passed along with the sorted-description request.
				Vector<DescriptionPair> desc = entity.getSortedDescriptions(req, res, true, value);
				Enumeration<DescriptionPair> enumx = desc.elements();
				while (enumx.hasMoreElements()) {
					DescriptionPair pair = enumx.nextElement();
					String key = pair.getValue();
					String description = pair.getDescription();
					// Each description is cut at the bounded width, e.g. width 20 keeps 20
					// characters and appends "...".
					if (description.length() > fieldlength ) {
						description = description.substring(0, (int) fieldlength) + "...";
					}
					selected = (key.equals(value)) ? " selected" : "";
					html += "  <OPTION value=\"" + ServletUiModule.quotedString(key) + "\"" + selected + ">" + ServletUiModule.htmlString(description) + "</OPTION>\n";
				}
				html += "</SELECT>\n";
				out.print(html);
				out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix
						+fieldName+"_popupsearch", 12, 12, ServletUiModule.hiddenStyle() + ";cursor:hand", null));
				return;
			}

			// There are too many records to show them all, so show a popup box.
			String xml = "" +
				"<condition>\n" +
				"  <filter>\n";
			// For the truncated case the filter holds each attribute whose set-value mode is "E",
			// with its value read from the session under the attribute's environment name, so the
			// popup query is restricted to those exact values.
			Enumeration<DDAttribute> attribs = entity.getAttributes();
			while (attribs.hasMoreElements()) {
				DDAttribute attrib = attribs.nextElement();
				if (attrib.g_SetValueMode().equals("E")) {
					// This is one of the attribute fields, which you must search for
					// to get an exact match.
					String envName = attrib.g_EnvironmentName();
					String envValue = XpcSecurity.getString(req, res, "phinza", envName);
					xml += "    <" + envName + ">" + XData.xmlFmt(envValue) + "</" + envName + ">\n" ;
				}
			}
			xml += "  </filter>\n" +
				   "</condition>";
			AltLang lang = new AltLang(req, res, "phinza");
			// The unique key becomes keyField and the description attribute names joined with ";"
			// become keyDesc, the format jspSelect splits again.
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
			
			// Mandatory fields pass mode 902 so jspSelect highlights them; others use the shorter
			// overload, which passes 905.
			if (fieldMandatory) {
				jspSelect(pageContext,
						out,
						lang,
						entity.getScopeType(),
						"phinza",
						entity.getName(),
						keyField,
						keyDesc.toString(),
						section,
						fieldName,
						value,
						new XData(xml),
						902);
			}
			else {
				jspSelect(pageContext,
						out,
						lang,		
						entity.getScopeType(),
						"phinza",
						entity.getName(),
						keyField,
						keyDesc.toString(),
						section,
						fieldName,
						value,
						new XData(xml));
			}
			return;
			
		} catch(XDataException e){
			// XData errors are printed into the page instead of thrown, so the rest of the form
			// still renders.
			out.print("JagField.selectField: Error accessing options for select field: " + e);
			return;
		}
	}

	@Deprecated
	public static void jspSelect(PageContext pageContext,
			  JspWriter out,
			  AltLang lang,
			  String scopeType, 
			  String scope, 
			  String entityName,
			  String keyField, 
			  String keyDesc, 
			  String section,
			  String fieldName,
			  String value,
			  XData filterData) throws ServletException, IOException, EvnoriaException {
		// Defaults mode to 905, which leaves the select without the highlight style.
		jspSelect(pageContext, out, lang, scopeType, scope, entityName, keyField, keyDesc, section, fieldName, value, filterData, 905);
	}
	
	/**
	 * Displays a list of options for a field, taken from the records of an entity.
	 * A search popup is used instead if the key attribute requires it.
	 */
	@Deprecated
	public static void jspSelect(PageContext pageContext,
			  					 JspWriter out,
			  					 AltLang lang,
			  					 String scopeType, 
			  					 String scope, 
			  					 String entityName,
			  					 String keyField, 
			  					 String keyDesc, 
			  					 String section,
			  					 String fieldName,
			  					 String value,
			  					 XData filterData, 
			  					 int mode) throws ServletException, IOException, EvnoriaException {
		// Defaults extraFieldParameters to null, which the full overload turns into an empty
		// string.
		jspSelect(pageContext, out, lang, scopeType, scope, entityName, keyField, keyDesc, section, fieldName, value, filterData, mode, null);
	}
	
	@Deprecated
	public static void jspSelect(PageContext pageContext,
				  JspWriter out,
				  AltLang lang,
				  String scopeType, 
				  String scope, 
				  String entityName,
				  String keyField, 
				  String keyDesc, 
				  String section,
				  String fieldName,
				  String value,
				  XData filterData, 
				  int mode,
				  String extraFieldParameters) throws ServletException, IOException, EvnoriaException {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		// maxLength is the description cut-off width: 30 by default, raised to the sum of positive
		// description-attribute field lengths, e.g. lengths 20 and 15 give 35.
		int maxLength = 30;
		int descLen = 0;
		// Switched to "SEARCHPOPUP" below when the key attribute's preload type is "d"; any other
		// value renders a dropdown.
		String fieldType = "SELECT";

		if(lang == null)
		    lang = new AltLang(req, res, "phinza");
		
		// If no filterData was specified, default to a blank set of fields
		if(filterData == null)
			filterData = new XData("<condition><filter/></condition>");
				
		XNodes record = filterData.getNodes("/condition");
		// next() moves onto the /condition element so its children can be read.
		record.next();
		String method = record.getText("method");
		String topLevel = record.getText("topLevel");
		
		// keyField and keyDesc passed in by the caller win; only null values fall back to the
		// filter's settings.
		if (keyField == null)
			keyField = record.getText("keyField");
		if (keyDesc == null)
			keyDesc = record.getText("keyDesc");

		/** Get parameters for return values **/		
		XNodes descDetails = record.getNodes("descDetail");
		// Maps each descDetail name to a four-element vector in the order entity, attribute,
		// translated heading, returnDesc; later code reads these by position, with index 3 as
		// returnDesc.
		Hashtable<String,Vector<String>> htDescInfo = new Hashtable<String,Vector<String>>();
		
		while (descDetails.next()) {
			Vector<String> v = new Vector<String>
			();
			String name = descDetails.getText("name");
			String sourceEntity = descDetails.getText("entity");
			String sourceAttribute = descDetails.getText("attribute");
			String heading = descDetails.getText("heading");
			// Headings are translated through lang only when non-empty, using this class's name as
			// the lookup context.
			if (! heading.equals(""))
				heading = lang.getString(heading, null, JspFsa.class.getName());
			String returnDesc = descDetails.getText("returnDesc");
			
			v.add(sourceEntity);
			v.add(sourceAttribute);
			v.add(heading);
			v.add(returnDesc);
			htDescInfo.put(name, v);
		}

		// Set defaults for any missing values.
		if (topLevel.equals(""))
			topLevel = entityName;
		// Missing settings fall back to the entity name for topLevel and "select" for method.
		if (method.equals(""))
			method = "select";


		/** Setup input data **/
		if(! entityName.equals("") && ! scope.equals("") && ! scopeType.equals("")){
		    // Only the first node under /condition/filter is examined; it must be an element,
		    // otherwise an internal error is thrown.
		    Node child = filterData.getNode("/condition/filter", 0);
		    String xml;
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// The Xpc element is named scope.scopeType.entityName; maxRecords is set to -2
				// here and narrowed to 1 for the current-value lookup.
				String name = scope + "." + scopeType + "." + entityName;
			     
			    xml = "<xpc>\n" +
			    			 "  <" + name + " method='" + method + "' " + "maxRecords='-2'>\n";
									
			    // Construct the filter element from the xml file
			    NodeList grandChildren = child.getChildNodes();			    			    
			    for (int i = 0; i < grandChildren.getLength(); i++) {
			        Node node = grandChildren.item(i);
			        if (node.getNodeType() == Node.ELEMENT_NODE) {
			            Element criteria = (org.w3c.dom.Element) node;
		                String field = criteria.getNodeName();	
		                
		                // A whereClause child is copied from its opening tag onward, so nested XML
		                // in it reaches the query unchanged.
		                if (field.equals("whereClause")) {
		                	// The condition/filter/whereClause is in XML format.
		                	XData whereData = new XData(node);
		                	String whereClause = whereData.getXml();
		                	int startWhere = whereClause.indexOf("<whereClause>");
		                	xml += whereClause.substring(startWhere) + "\n";
		                	
		                } else {
		                	// The condition is simple name/value pairs.
			                String fieldValue = XData.getText(criteria);
			                // Check if we are using a parameter as search criteria
			                if (fieldValue.startsWith("%%")) {
			                	// Values starting with "%%" name a session variable, e.g.
			                	// "%%companyId" is replaced by that variable's value.
			                	String sessionVar = fieldValue.substring(2);
			                	fieldValue = XpcSecurity.getString(req, res, "phinza", sessionVar);
			                }
			                // A non-empty "op" attribute is copied onto the criterion; without it
			                // the element carries only the value.
			                String op = criteria.getAttribute("op");
			                if (op.equals(""))
			                	xml += "    <" + field + ">" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
			                else
			                	xml += "    <" + field + " op='" + op + "'>" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
		                }
					}	                
		        }
			   
				xml += "  </" + name + ">\n" +
					   "</xpc>";
			} else {
                throw new EvnoriaException("Internal Error: No <filter> element defined");
			}
			
			/** Calculate field widths **/
			DDEntity entity = null;
			// Description widths come from baseEntity, looked up as a table in scope "phinza",
			// when given, and otherwise from the queried entity; a RepositoryException leaves
			// entity null.
			try {		
				String baseEntity = record.getText("baseEntity");
				if (! baseEntity.equals("")) {
					entity = NorbeLio.findEntity("phinza", EntityType.TABLE, baseEntity);
				} else {
					entity = NorbeLio.findEntity(scopeType, scope, entityName);
				}
			} catch (RepositoryException e) {
			}
			
			DDAttribute keyAttribute = null;
			// An empty keyField falls back to the entity's unique key and then needs both an
			// entity and a key; a named keyField is looked up and may stay null.
			if (keyField.equals("")) {
			    if (entity == null)
			        throw new EvnoriaException(JspFsa.class.getName() + ": No entity defined");
			    keyAttribute = entity.findUniqueKey();
			    if (keyAttribute == null)
			        throw new EvnoriaException(JspFsa.class.getName() + ": No unique key defined for entity - " + entity.getName());
			    keyField = keyAttribute.getName();
			} else if (entity != null) {
			    keyAttribute = entity.findAttribute(keyField);
			}
			// Check if we should use a Search Popup, instead of a SELECT OPTION drop down.
			if (keyAttribute != null) {
			    String preloadType = keyAttribute.g_PreloadType();
			    if (preloadType.equals("d"))
    			    fieldType = "SEARCHPOPUP";
			}
			int fieldLength = 0;
			try {
			    // A null keyAttribute lands in the catch and leaves fieldLength at 0, which
			    // becomes the size of the popup description box.
			    fieldLength = (int) keyAttribute.g_FieldLength();
			} catch (NullPointerException ex) {
			    // Ignore
			}

			
			Vector<String> descriptionList = new Vector<String>();
			// An empty keyDesc uses every description attribute of the entity; otherwise keyDesc
			// is split on ";", and names that are not found stay in the list but add no width.
			if (keyDesc.equals("")) {
			    if (entity == null)
			        throw new EvnoriaException(JspFsa.class.getName() + ": No entity defined");
				Enumeration<DDAttribute> attribs = entity.getDescriptionAttributes();
				while (attribs.hasMoreElements()) {
				    DDAttribute attr = attribs.nextElement();
				    long fldLen = attr.g_FieldLength();
				    if (fldLen > 0)
				        descLen += fldLen;
					descriptionList.addElement(attr.getName());
				}
				if (descLen > maxLength)
				    maxLength = descLen;
			} else {
				// Use the specified fields
				StringTokenizer st = new StringTokenizer(keyDesc, ";");
				while (st.hasMoreTokens()) {
		        	String attribName = st.nextToken();
					if (entity != null) {
	                    DDAttribute attr = entity.findAttribute(attribName);
	                    if (attr != null) {
	                        long fldLen = attr.g_FieldLength();
	                        if (fldLen > 0)
	                            descLen += fldLen;
	                    }
					}
					descriptionList.addElement(attribName);
				}
                if (descLen > maxLength)
                    maxLength = descLen;
			}

			/** need to find the current data based on selectedValue **/
			// Run the query.
			XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			Xpc xpc = new Xpc(securityDetails);
			XData input = new XData(xml);
			Vector<String> currentOption = null;
			
			// When a value is given, a copy of the query gets the key as an extra criterion and
			// maxRecords 1, fetching just the current record so its description is known.
			if(!value.equals("")){
				XData newInput = new XData(input.getXml());
				Element elem = (Element) newInput.getNode("/xpc/*", 0);
				Document doc = elem.getOwnerDocument ();
				Element newElem = doc.createElement (keyField);
				elem.appendChild (newElem);
				Text text = doc.createTextNode(value);
				newElem.appendChild (text);
				elem.appendChild (doc.createTextNode ("\n"));
				elem.setAttribute ("maxRecords", "1");
				// notifyDocumentChanged follows the direct DOM edits so the XData wrapper works
				// from the changed document.
				newInput.notifyDocumentChanged ();
				
				XData newOutput = xpc.op (newInput);
				// Records are found as topLevel children of the output root.
				XNodes newRecord = newOutput.getNodes ("/*/" + topLevel);
				
			    // Process the results.
				if (newOutput.getRootType().equalsIgnoreCase("select") && newRecord.next ()) {
				    newRecord.getText (keyField);
				    StringBuffer desc = new StringBuffer ();
				    String sep = "";
				    for (int i = 0 ; i < descriptionList.size () ; i++) {
				    	String szDescField = descriptionList.elementAt(i);
				    	Vector<String> v = htDescInfo.get(szDescField);
						{
				    		String szReturnDesc = null;
				    		if (v != null)
					    		szReturnDesc = v.elementAt (3);
				    		// Description fields whose descDetail returnDesc is "N" are skipped;
				    		// fields with no descDetail entry are always included.
				    		if ((szReturnDesc == null) || (! szReturnDesc.equalsIgnoreCase ("N")))
				    		{
					    		desc.append(sep);
					    		String szDesc = newRecord.getText(szDescField);
					    		String szDescAltLang = newRecord.getText(szDescField+"AltLang");
								// With the alternate language the AltLang column is preferred and
								// the base column used when it is empty, the reverse otherwise;
								// parts are joined with " - ".
								if (lang.useAlternateLanguage()) {
									if (! szDescAltLang.equals(""))
										desc.append(szDescAltLang);
									else
										desc.append(szDesc);
								} else {
									if (! szDesc.equals(""))
										desc.append(szDesc);
									else
										desc.append(szDescAltLang);
								}
								sep = " - ";
				    		}
						}
				    }
				    	
				    // Add the record as an option.
				    currentOption = new Vector<String>();
				    currentOption.addElement(value);
				    currentOption.addElement(desc.toString());
				}
			}
			
			String prefix = "";
	    
			if(section != null && !section.equals("")) {
				prefix = section + "_";
			}

			
			String classStyle = "textField";
			// Add and edit modes get the highlight style; 905 and any other mode keep the plain
			// style.
			if(mode == 903 || mode == 902){
				classStyle = "textFieldHighlight";
			}
			
			if (extraFieldParameters == null)
				extraFieldParameters = "";

			
			// Store the XPC query so we can get it if the user requests to display all options.
			HttpSession session = pageContext.getSession();
			// The module name is taken from the session.
			String className = (String) session.getAttribute("module");
			UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0L);
			// The full query, without the current-value criterion, is stored under the prefixed
			// field name plus "_xpcinput" so a later request can run it again.
			dataStoredInSession.setXml(prefix + fieldName + "_xpcinput", input);
	
			// Store the keyField, keyDesc, and topLevel.
			// These are used to process the XPC response if the user presses 'view all' in the popup search window.
			XData otherParam = new XData("<parameters/>");
			Document doc = otherParam.getDocument();
			XData.createChild(otherParam.getRootElement(), "keyField", keyField);
			XData.createChild(otherParam.getRootElement(), "topLevel", topLevel);
			// One keyDesc element per description field, with the descDetail data when present, so
			// the later handler can build descriptions the same way.
			for (int cnt = 0 ; cnt < descriptionList.size () ; cnt++) {
			    Element element = doc.createElement("keyDesc");
				String descElem = descriptionList.elementAt (cnt);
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
			dataStoredInSession.setXml(prefix + fieldName + "_selectparams", otherParam);

			// The popup form shows the current description read-only, keeps the value in a hidden
			// input, and adds search and clear icons that call page scripts.
			if(fieldType.equals("SEARCHPOPUP")) {
				String selValue = "", selDesc = "";
				if(currentOption != null){
					selValue = currentOption.elementAt(0);
					selDesc = currentOption.elementAt(1);
				}
				
				String descriptionName = fieldName + "_searchDescription";

				// Field for displaying the search criteria
			out.println("<INPUT type='text' name='" + prefix + descriptionName + "' "
					+ "value=\"" + ServletUiModule.quotedString(selDesc) + "\" "
					+ "size='" + fieldLength + "' maxlength='" + maxLength + "' "
					+ "READONLY "
					+ "class='textField'>");

				// Hidden field for the actual values.
				out.println("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + ServletUiModule.quotedString(selValue) + "\">");

				// Icon button for the popup search window.
				out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix
					+fieldName+"_popupsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand",
					"onclick=\"jspPopupSearch('"+section+"_"+fieldName+"'); return false\""));
			
				out.print(" ");
			
				// Icon button for clearing the search criteria.
				out.print(ServletUiModule.jspImage(req, res, "icons/smallBack", 101, prefix
					+fieldName+"_clearsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand",
					"onclick=\"clearSearch('"+section+"_"+fieldName+"'); return false\""));
				
			} else {
				/* Execute the filter */
				XData output = xpc.op(input);
				// A root status of "truncated" means not every record came back; it decides below
				// whether the search icon is shown.
				String dataStatus = output.getRootElement().getAttribute("status");
				boolean pageEnabled = dataStatus.equals("truncated");
			    
				/** Display data: NB: sort desc in reverse **/
				int cnt;
				// Sorts once per description field from the last to the first, so the final pass
				// orders by the first field.
				for (cnt = descriptionList.size()-1; cnt >= 0; --cnt){
					output.sortElements("/*/" + topLevel, descriptionList.elementAt(cnt), true);
				}
			    
				record = output.getNodes ("/*/" + topLevel);
				String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "' " + extraFieldParameters + ">\n";
				String selValue = "", selDesc = "";
				if(currentOption != null){
					selValue = currentOption.elementAt(0);
					selDesc = currentOption.elementAt(1);
					// The current option comes first and selected, followed by "(none)"; without
					// one, "(none)" is the selected option.
					html += "  <OPTION value='" + ServletUiModule.htmlString(selValue) + "' selected>"+ServletUiModule.htmlString(selDesc)+"</OPTION>\n";
					html += "  <OPTION value=''>(none)</OPTION>\n";
				}
				else
					html += "  <OPTION value='' selected>(none)</OPTION>\n";
				out.print(html);

				record.first();
				while (record.next()) {
					String key = record.getText(keyField);
					
					// The current record was already written at the top, so it is skipped here
					// instead of appearing twice.
					if(!value.equals("") && value.equals(key))
					    continue;
					StringBuffer desc = new StringBuffer();
					String sep = "";
					for (cnt = 0 ; cnt < descriptionList.size () ; cnt++) {
					    String szDescField = descriptionList.elementAt(cnt);
				    	Vector<String> v = htDescInfo.get(szDescField);
						{
				    		String szReturnDesc = null;
				    		if (v != null)
					    		szReturnDesc = v.elementAt (3);
				    		if ((szReturnDesc == null) || (! szReturnDesc.equalsIgnoreCase ("N")))
				    		{
					    		desc.append(sep);
					    		String szDesc = record.getText(szDescField);
					    		String szDescAltLang = record.getText(szDescField+"AltLang");
								if (lang.useAlternateLanguage()) {
									if (! szDescAltLang.equals(""))
										desc.append(szDescAltLang);
									else
										desc.append(szDesc);
								} else {
									if (! szDesc.equals(""))
										desc.append(szDesc);
									else
										desc.append(szDescAltLang);
								}
								sep = " - ";
				    		}
						}
					}
					
					String description = desc.toString();
					
					// Descriptions longer than maxLength are cut and marked, e.g. 30 characters
					// plus "...".
					if(description.length() > maxLength)
						description = description.substring(0, maxLength) + "...";
					html = "  <OPTION value=\"" + ServletUiModule.quotedString(key) + "\">" + ServletUiModule.htmlString(description) + "</OPTION>\n";
					out.print(html);
				}
				html = "</SELECT>\n";
				out.print(html);
				
				// Check if we should add an icon to search for records not included in the combo box.
				String url = ServletUiModule.serverUrl (req, res);
				url += "/ttsvr/servlet/norbelio.misc.JspSelectPageOptionsServlet";
				if (pageEnabled) {
					// Results were truncated, so search the server for all matching records.
					out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, 
					        prefix
							+fieldName+"_popupsearch", 12, 12, ServletUiModule.visibleStyle() + "cursor:hand",
							"onclick=\"jspPopupSearch('"+section+"_"+fieldName+"'); return false\""));
				} else {
					// Don't enable the page, since we have included ALL records in the above SELECT.
					out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, 
					        prefix
							+fieldName+"_popupsearch", 12, 12, ServletUiModule.hiddenStyle() + ";cursor:hand", null));
				}
			}
		}else{
			// An empty entity name, scope or scope type throws instead of printing a field.
			throw new EvnoriaException("Internal Error: No entity defined");
		}
	}

    @Deprecated
    public static void hiddenField(PageContext pageContext,
            JspWriter out,
            DDAttribute attribute,
            String module,
            int mode,
            String section,
            String fieldName,
            String value) throws EvnoriaException, IOException, ServletException {
        // Prefix the field name with the section name (if it has one).
        String prefix = "";
        if (section != null && !section.equals(""))
            prefix = section + "_";
        
        // Only the section-prefixed name and the quoted value are written, so nothing is shown to
        // the user.
        out.print("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + ServletUiModule.quotedString(value) + "\" >");
    }

        @Deprecated
        public static void linkEntityField(PageContext pageContext,
                JspWriter out,
                DDAttribute attribute,
                String module,
                int mode,
                String section,
                String fieldName,
                String value) throws EvnoriaException, IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
    
            // Prefix the field name with the section name (if it has one).
            String prefix = "";
            if (section != null && ! section.equals(""))
                prefix = section + "_";
            
            // A null fieldName becomes "NoName" so the generated names and messages stay usable.
            if(fieldName == null)
            	fieldName = "NoName";
            	
            String descriptionName = fieldName + "_searchDescription";
            String description = "";
            // Find the entity being referenced.
            DDEntity entityLink = attribute.findLinkedEntity(true);
            String entityName = entityLink.getName();
            // The linked entity must be non-null here; an empty name prints a red error in the
            // page and returns.
            if (entityName.equals("")) {
                out.println("<I>" +
                             "<FONT color='#ff0000' size='3' face='Arial'>" +
                             "ERROR: linkEntity field '" + fieldName + "' does not define an entity." +
                			 "</FONT>" +
                             "</I>");
                return;
            }
            // The name is looked up as a table in scope "phinza"; an unknown entity prints an
            // error instead of throwing.
            DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, entityName);
            if (entity == null) {
                out.println(	    		     		
                        "<I>" +
                        "<FONT color='#ff0000' size='3' face='Arial'>" +
                        "ERROR: linkEntity field '" + fieldName + "' refers to unknown entity '" + entityName + "'." +
       					"</FONT>" +
                        "</I>");
                return;
            }
           
            // Calculate the field size.
            long columns = attribute.g_ColumnLength();
        	long fieldlength = attribute.g_FieldLength();
            // The size prefers the field length, then the column length, then MIN; unlike
            // textField no upper bound is applied, so a field length of 200 gives size 200.
            if(fieldlength <= 0)
                fieldlength=columns;
     
            if (fieldlength <= 0)
                fieldlength = MIN_FIELD_LENGTH;
            
    		// Look up the description for the supplied value.
            // This needs to be done even if the value is blank, so we pick up a description like "(none)".
            description = entity.getDescription(req, res, value);
    
            // Get XML input parameters for the search window.
            String xpcName = entity.getScope() + "." + entity.getScopeType() + "." + entity.getName();
            // The popup query uses the entity's own scope and type, with fixed search criteria
            // supplied by ModuleHelper and maxRecords -2.
            String xml = "<xpc>\n" +
                         "  <" + xpcName + " method='select' " + "maxRecords='-2'>\n" +
                         ModuleHelper.fixedFieldXmlForSearch(req, res, null, entity) +
                         "  </" + xpcName + ">\n" +
                         "</xpc>";
            
            Vector<String> descriptionList = new Vector<String>();
            DDAttribute keyAttribute = entity.findUniqueKey();
            // A missing unique key throws, since the popup search must return key values.
            if (keyAttribute == null)
                throw new EvnoriaException(JspFsa.class.getName() + ": No unique key defined for entity - " + entity.getName());
            	
            
            String keyField = keyAttribute.getName();
            int descLen = 0;
            // Same width rule as jspSelect: 30, or the sum of positive description field lengths
            // if larger.
            int maxLength = 30;
            Enumeration<DDAttribute> attribs = entity.getDescriptionAttributes();
            while (attribs.hasMoreElements()) {
                DDAttribute attr = attribs.nextElement();
                long fldLen = attr.g_FieldLength();
                if (fldLen > 0)
                    descLen += fldLen;
                descriptionList.addElement(attr.getName());
            }
            if (descLen > maxLength)
            	maxLength = descLen;
            
            // Store the XPC query, so we can get it if search button is clicked.
            XData input = new XData(xml);
            HttpSession session = pageContext.getSession();
            // The session store is keyed by the module argument here, and the query goes under the
            // prefixed field name plus "_xpcinput".
            UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, module, 0L);
            dataStoredInSession.setXml(prefix + fieldName + "_xpcinput", input);
            
            // Store the keyField, keyDesc, and topLevel.
            // These are used to process the XPC response if the user presses 'view all' in the popup search window.
            XData otherParam = new XData("<parameters/>");
    		Document doc = otherParam.getDocument();
    		XData.createChild(otherParam.getRootElement(), "keyField", keyField);
    		// topLevel is the entity name, matching how the popup reads records from the output.
    		XData.createChild(otherParam.getRootElement(), "topLevel", entityName);
            // Each keyDesc element carries only the attribute name, with no descDetail data.
            for (int cnt = 0 ; cnt < descriptionList.size () ; cnt++) {
                Element element = doc.createElement("keyDesc");
                String descElem = descriptionList.elementAt (cnt);
                XData.createChild(element, "name", descElem);
                otherParam.getRootElement().appendChild(element);
            }
            otherParam.notifyDocumentChanged();
            dataStoredInSession.setXml(prefix + fieldName + "_selectparams", otherParam);
                
            // Field for displaying the search criteria
            out.println("<INPUT type='text' name='" + prefix + descriptionName + "' "
                    + "value=\"" + ServletUiModule.quotedString(description) + "\" "
                    + "size='" + fieldlength + "' maxlength='" + maxLength + "' "
                    + "READONLY "
                    + "class='textField'>");
    
            // Hidden field for the actual values.
            out.println("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + ServletUiModule.quotedString(value) + "\">");
    	
            // Icon button for the popup search window.
            out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix
                    +fieldName+"_popupsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand",
                    "onclick=\"jspPopupSearch('"+section+"_"+fieldName+"'); return false\""));
    
            out.print(" ");
    	
            // Icon button for clearing the search criteria.
            out.print(ServletUiModule.jspImage(req, res, "icons/smallBack", 101, prefix
                    +fieldName+"_clearsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand",
                    "onclick=\"clearSearch('"+section+"_"+fieldName+"'); return false\""));
        }
        
    
        @Deprecated
        public static void imageField(PageContext pageContext,
                JspWriter out,
                DDAttribute attribute,
                String module,
                int mode,
                String section,
                String fieldName,
                String value) throws EvnoriaException, IOException, ServletException {
            try {
                // Empty, "0" and "null" values become empty, giving "<img >"; any other value is
                // written inside the tag as its attribute text, e.g. "src='a.png'" gives "<img
                // src='a.png'>".
                if(value == null || value.equals("")|| value.equals("0") || value.equals("null"))
                    value = "";
                
                out.print("<img "+value+">");			
            } catch(Exception e){
                // Any exception while writing is printed in the page instead of thrown.
                out.print("JspFsa.imageField: Error accessing options for field: " + e);
            }
        }

        @Deprecated
        public static void customField(PageContext pageContext,
                JspWriter out,
                DDAttribute attribute,
                String module,
                int mode,
                String section,
                String fieldName,
                String value) throws EvnoriaException, IOException, ServletException {
            try {
                // Same normalization as imageField; the remaining value is written to the page as
                // is.
                if(value == null || value.equals("")|| value.equals("0") || value.equals("null"))
                    value = "";
                
                out.print(value);			
            } catch(Exception e){
                out.print("JspFsa.customField: Error accessing options for field: " + e);
            }
        }

        /**
         * Evaluates the optional expression held in the first "value" element of cols against the
         * row in rows: type "expression" with return "double" uses the double evaluator, any other
         * return value the integer one, and the result comes back as a string such as "12.5" or
         * "12".
         */
        public static String checkExpression(
                XNodes rows,
                XNodes cols) throws XDataException, EvnoriaException, IOException, ServletException {

            Node child = null;
            try {
                // Any failure to find a "value" node means there is no expression and gives an
                // empty string.
                child = cols.getNode("value", 0);
            } catch(Exception e) {
                return "";
            }
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (org.w3c.dom.Element) child;
                String type = elem.getAttribute("type");
                if (type.equals("expression")) {
                    String returnValue = elem.getAttribute("return");
                    // The first value/expr element is the root of the expression tree.
                    child = cols.getNode("value/expr", 0);
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        elem = (org.w3c.dom.Element) child;
                        if (returnValue.equals("double")) {
                            double dResult = 0;
                            dResult = EvaluateExpressionDouble (rows, child);
                            // Concatenation uses Java's default double formatting, so 3 comes back
                            // as "3.0".
                            return "" + dResult;
                        } else {
                            int iResult = 0;
                            iResult = EvaluateExpressionInteger (rows, child);
                            return "" + iResult;
                        }
                    }
                }
            }
            return "";
        }
    
        /**
         * Folds the child elements of fd with its "op" attribute: nested expr children recurse,
         * and other children are operands whose text is a field name read from source when type is
         * empty or "entity", or a literal number for any other type.
         */
        public static double EvaluateExpressionDouble (XNodes source, Node fd) {
            // Loop through the criteria.
            Element elem = (Element) fd;
            String operator = elem.getAttribute ("op");
            double result = 0.0;
            // Multiplication and division start at 1, everything else at 0; an op other than "*",
            // "/" or "-" adds.
            if ((operator.equals("*")) || (operator.equals("/")))
                result = 1.0;
            
            NodeList grandChildren = fd.getChildNodes();
            boolean firstEntry = true;
            for (int i = 0; i < grandChildren.getLength(); i++) {
                Node node = grandChildren.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element criteria = (org.w3c.dom.Element) node;
                    String field = criteria.getNodeName();
                    if (field.equals("expr")) {
                        double retVal = 0.0;
                        if (operator.equals("*")) {
                            // Multiply by a subexpression.
                            result *= EvaluateExpressionDouble (source, node);
                        } else if (operator.equals("/")) {
                            retVal = EvaluateExpressionDouble (source, node);
                            // A zero subexpression result is skipped when dividing; the first
                            // operand otherwise becomes the dividend.
                            if (retVal != 0.0) {
                                if (firstEntry)
                                	result = retVal;
                                else
                                	result /= retVal;
                            }
                        } else if (operator.equals("-")) {
                            // Subtract a subexpression.
                        	if (firstEntry)
                        		result = EvaluateExpressionDouble (source, node);
                        	else
                        		result -= EvaluateExpressionDouble (source, node);
                        } else {
                            // Add a subexpression.
                            result += EvaluateExpressionDouble (source, node);
                        }
                    } else {
                        String fieldValue = XData.getText(criteria);
                        String type = criteria.getAttribute("type");
                        if (operator.equals("*")) {
                            if (type.equals("") || type.equals("entity")) {
                                double dPrice = NorbelioUtils.parseDouble (source.getText (fieldValue));
                                result *= dPrice;
                            } else {
                                result *= NorbelioUtils.parseDouble (fieldValue);
                            }
                        } else if (operator.equals("/")) {
                        	double divisor = 0.0;
                            if (type.equals("") || type.equals("entity")) {
                                divisor = NorbelioUtils.parseDouble (source.getText (fieldValue));
                            } else {
                                divisor = NorbelioUtils.parseDouble (fieldValue);
                            }
                            // The first operand becomes the dividend and later ones divide it,
                            // skipping zeros; e.g. operands 10, 0 and 2 give 10 / 2 = 5.
                            if (divisor != 0.0) {
                                if (firstEntry)
                                    result = divisor;
                                else
                                    result /= divisor;
                                firstEntry = false;
                            }
                        } else if (operator.equals("-")) {
                            // Subtraction also takes the first operand as the start value, so 10,
                            // 3 and 2 give 10 - 3 - 2 = 5.
                            if (!type.equals("") && !type.equals("entity")) {
                                if (firstEntry)
                                    result = NorbelioUtils.parseDouble (fieldValue);
                                else
                                    result -= NorbelioUtils.parseDouble (fieldValue);
                            } else {
                                if (firstEntry)
                                	result = NorbelioUtils.parseDouble (source.getText (fieldValue));
                                else
                                	result -= NorbelioUtils.parseDouble (source.getText (fieldValue));
                            }
                        } else {
                            if (!type.equals("") && !type.equals("entity")) {
                                double dPrice = NorbelioUtils.parseDouble (fieldValue);
                                result += dPrice;
                            } else {
                                double dPrice = NorbelioUtils.parseDouble (source.getText (fieldValue));
                                result += dPrice;
                            }
                        }
                    }
                    // firstEntry is cleared after every element child, including a skipped zero
                    // divisor.
                    firstEntry = false;
                }
            }
            return result;
        }

        /**
         * Same folding as the double version in int arithmetic: division truncates toward zero, so
         * 7 and 2 give 3, and products that exceed the int range wrap around.
         */
        public static int EvaluateExpressionInteger (XNodes source, Node fd) {
            // Loop through the criteria.
            Element elem = (Element) fd;
            String operator = elem.getAttribute ("op");
            // Starts at 1 for "*" and "/" and 0 otherwise, matching the double version.
            int result = 0;
            if ((operator.equals("*")) || (operator.equals("/")))
                result = 1;
            boolean firstEntry = true;
            
            NodeList grandChildren = fd.getChildNodes();
            for (int i = 0; i < grandChildren.getLength(); i++) {
                Node node = grandChildren.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element criteria = (org.w3c.dom.Element) node;
                    String field = criteria.getNodeName();
                    if (field.equals("expr")) {
                        int retVal = 0;
                        if (operator.equals("*")) {
                            // Multiply by a subexpression.
                            result *= EvaluateExpressionInteger (source, node);
                        } else if (operator.equals("/")) {
                            retVal = EvaluateExpressionInteger (source, node);
                            if (retVal != 0.0) {
                                if (firstEntry)
                                    result = retVal;
                                else
                                    result /= retVal;
                            }
                        } else if (operator.equals("-")) {
                            if (firstEntry)
                                result = EvaluateExpressionInteger (source, node);
                            else
                                result -= EvaluateExpressionInteger (source, node);
                        } else {
                            // Add a subexpression.
                            result += EvaluateExpressionInteger (source, node);
                        }
                    } else {
                        String fieldValue = XData.getText(criteria);
                        String type = criteria.getAttribute("type");
                        if (operator.equals("*")) {
                            if (type.equals("") || type.equals("entity")) {
                                int dPrice = NorbelioUtils.parseInt (source.getText (fieldValue));
                                result *= dPrice;
                            } else {
                                int dPrice = NorbelioUtils.parseInt (fieldValue);
                                result *= dPrice;
                            }
                        } else if (operator.equals("/")) {
                        	int divisor = 0;
                            if (type.equals("") || type.equals("entity")) {
                                divisor = NorbelioUtils.parseInt (source.getText (fieldValue));
                            } else {
                                divisor = NorbelioUtils.parseInt (fieldValue);
                            }
                            // A zero divisor is skipped, so 20, 0 and 4 give 20 / 4 = 5.
                            if (divisor != 0.0) {
                                if (firstEntry)
                                    result = divisor;
                                else
                                    result /= divisor;
                            }
                        } else if (operator.equals("-")) {
                            if (!type.equals("") && !type.equals("entity")) {
                                int dPrice = NorbelioUtils.parseInt (fieldValue);
                                if (firstEntry)
                                    result = dPrice;
                                else
                                    result -= dPrice;
                            } else {
                                int dPrice = NorbelioUtils.parseInt (source.getText (fieldValue));
                                if (firstEntry)
                                    result = dPrice;
                                else
                                    result -= dPrice;
                            }
                        } else {
                            if (!type.equals("") && !type.equals("entity")) {
                                int dPrice = NorbelioUtils.parseInt (fieldValue);
                                result += dPrice;
                            } else {
                                int dPrice = NorbelioUtils.parseInt (source.getText (fieldValue));
                                result += dPrice;
                            }
                        }
                    }
                    // firstEntry is cleared after every element child, as in the double version.
                    firstEntry = false;
                }
            }
            return result;
            }


    /**
     * Prints a field comment: the fixed text in "comment", or, when both "xdata" and
     * "commentXPath" are set, text read by XPath from the named XData; an option whose value
     * matches replaces it with that option's description.
     */
    public static void comment(
            PageContext pageContext,
            JspWriter out,
            String module,
            XNodes fields,
            String prefix,
            String suffix) throws ServletException, IOException {
		try {
			String comment = fields.getText("comment");
			String commentXpath = fields.getText("commentXPath");
			String xdata = fields.getText("xdata");
			
			// Nothing is printed when neither a fixed comment nor an XPath is defined.
			if (comment.equals("") && commentXpath.equals(""))
				return;
			
			boolean fromRecord = false;
			if (!xdata.equals("") && !commentXpath.equals("")) {
				XData fieldData = ServletUiModule.jspGetXData(pageContext, module, xdata, 1);
				// A missing XData prints nothing instead of falling back to the fixed comment.
				if (fieldData == null)
					return;
				comment = fieldData.getText(commentXpath);
				fromRecord = true;
			}
			// Check whether there is any description for this value
			XNodes options = fields.getNodes("./option");
			options.first();
			while (options.next()) {
				String optValue = options.getText("value");
				// The first option whose value equals the comment wins, and its description is
				// escaped here.
				if (optValue.equals(comment)) {
					// It's a fixed value, so look up the description
					String desc = options.getText("description");
					comment = XData.htmlString(desc);
					fromRecord = false;
					break;
				}
			}

			// Record text is escaped here; text taken straight from the "comment" element is
			// printed without escaping, so it may hold markup.
			if (fromRecord)
				comment = XData.htmlString(comment);

			// If there's any comment to display, apply the prefix and suffix
			if (! comment.equals(""))
				comment = prefix + comment + suffix;		
			
			// The prefix and suffix are applied only to a non-empty comment, so an empty comment
			// prints nothing extra.
			out.print(comment);		
		} catch(EvnoriaException e){
			// Errors are printed in the page so the form continues to render.
			out.print("JspFsa.comment: Error accessing comment for field: " + e);
		}
    }

    /**
     * A fixed field means that you cannot edit the field.
     */
    @Deprecated
    public static void fixedField(PageContext pageContext,
			                      JspWriter out,
			                      DDAttribute attribute,
			                      String module,
			                      int mode,
			                      String section, String fieldName,
			                      String value) throws EvnoriaException, IOException, ServletException {
    	HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
    	HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();    	
    	int defaultDescLen = 100;

    	try{
    		String prefix = "";
    		if(section != null && !section.equals(""))
    		{
    			prefix = section + "_";
    		}
    		
    		// The description defaults to the raw value, which is shown when no better description
    		// is found.
    		String description = value;
    		DDEntity entityLink = attribute.findLinkedEntity(true);
    		long fieldLength = attribute.g_FieldLength();
    		// Allowable-value descriptions are cut at the field length, 100 when none is set.
    		if (fieldLength <= 0)
    			fieldLength = defaultDescLen;
    		long fieldlength = attribute.g_FieldLength();				
    		if(fieldlength <= 0)
    			fieldlength = MIN_FIELD_LENGTH;
    		else if(fieldlength > MAX_FIELD_LENGTH)
    		    fieldlength = MAX_FIELD_LENGTH;			    

		String linkEntity = "";
		if (entityLink == null) {
			linkEntity = "";
		} else {
			linkEntity = entityLink.getName();
		}

		// Without a linked entity the first allowable value equal to value supplies the
		// description; value must be non-null.
		if (linkEntity.equals("")) {
			// Not linked to an entity, so look up the description among the allowable values.
			Enumeration<DDAllowableValue> enumx = attribute.getAllowableValues(false);
			while (enumx.hasMoreElements()) {
				DDAllowableValue av = enumx.nextElement();
				if (value.equals(av.getValue())) {
					description = av.getDescription();
					if (description.length() > fieldLength)
						description = description.substring(0, (int) fieldLength) + "...";
					break;
				}
			}
		} else {
			// The fixed field is linked to another entity, so find the value referenced.
			DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
			if (entity == null)
				throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
	
			// An entity description replaces the raw value only when non-empty, so an unknown key
			// still shows the key.
			String entityDesc = entity.getDescription(req, res, value);
			if (! entityDesc.equals(""))
				description = entityDesc;
		}
		
		// The value is quoted for the attribute and the description HTML-escaped; the hidden input
		// keeps submitting the value even though the field is read-only.
		value = ServletUiModule.quotedString(value);

		out.print("<A class=fixedField>" + ServletUiModule.htmlString(description) + "<INPUT type='hidden' name='" + prefix + fieldName + "' value=\""+value+"\" ></A>");

    	} catch(EvnoriaException e){
    		// Repository errors are printed in the page instead of thrown.
    		out.print("JspFsa.fixedField: Error accessing options for field: " + e);
    	}
    }
    
    /**
     * Returns the description of a value, taken from the field's options or
     * from its linked entity. If an error occurs the value itself is returned.
     */
    public static String getTableDisplay(
    		PageContext pageContext,
    		XNodes fieldList,
    		String value) throws EvnoriaException, IOException, ServletException {
    	HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
    	HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();    	

    	try{
    		// The value itself is the fallback description when nothing matches.
    		String description = value;
    		
    		//check if associated with entity
    		String linkEntity = fieldList.getText("./linkEntity");
    		
    		// Without a linkEntity the first option whose value matches gives the description.
    		if(linkEntity.equals("")){
    			XNodes options = fieldList.getNodes("./option");
    			options.first();
    			while(options.next()){
    				String optValue = options.getText("value");
    				if(optValue.equals(value)){
    					description = options.getText("description");
    					break;
    				}
    			}
    		}else{
    			DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
    			if (entity == null)
    				throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
    	
    			// With a linkEntity the entity's description is returned as is, even when empty.
    			description = entity.getDescription(req, res, value);	
    		}

			return description;
    	} catch(EvnoriaException e){
    		// Any EvnoriaException returns the raw value, so callers always get something to show.
    		return value;
    	}
    }

    public static String getValue(
            PageContext pageContext,
            JspWriter out,
    		String module,
    		XNodes fields) throws IOException, UiModuleException, ServletException, XDataException, XDataNotFoundException {
        // Returns the text of the first "value" child; when that lookup throws XDataException, the
        // value is read by XPath from the XData named in "xdata", and null comes back when either
        // setting is empty or the data is missing.
        try {
        	Node node = fields.getNode("value", 0);
            return XData.getText(node);
        } catch(XDataException e){
            String xdata = fields.getText("xdata");
            String xpath = fields.getText("xpath");
            if (xpath.equals("") || xdata.equals(""))
				return null;

            XData fieldData = ServletUiModule.jspGetXData(pageContext, module, xdata, 1);
			if (fieldData == null)
				return null;

            return fieldData.getText(xpath);
        }
    }
    
    /**
     * Returns the value of the named field, as a string.
     */
    public static String getValue(PageContext pageContext, 
                                  JspWriter out,
                                  String module,
                                  XNodes fields,
                                  String fieldName) throws UiModuleException, XDataException, XDataNotFoundException, IOException, ServletException {
        // Scans from the start of fields to the first entry whose "name" equals fieldName and
        // reads the value at that position; fieldName must be non-null, and no match gives null.
        fields.first();
        while(fields.next()) {
        	String name = fields.getText("name");
        	if (fieldName.equals(name))
        		return getValue(pageContext, out, module, fields);
        }
        
        return null;
    }
    
    public static void hiddenField(PageContext pageContext,
                                   JspWriter out,
                                   String module,
                                   XNodes fieldList,
                                   String section,
                                   String value) throws EvnoriaException, IOException, ServletException {
    	// Prefix the field name with the section name (if it has one).
    	String prefix = "";
    	if (section != null && !section.equals(""))
    		prefix = section + "_";

    	// The input name comes from the definition's "name" child with the section prefix.
    	String name = fieldList.getText("name");

    	out.print("<INPUT type='hidden' name='" + prefix + name + "' value=\"" + ServletUiModule.quotedString(value) + "\" >");
    }

    /**
     * Returns whether the field definition for the attribute allows a field to be displayed.
     */
    public static boolean jspFieldAllowed(
            PageContext pageContext,
            JspWriter out,
    		String module,
    		AltLang lang,
    		DDAttribute attribute,
    		String section, 
    		String fieldName, 
    		XmlSectionDefinition fd,
    		String value,
    		int mode
    ) throws ServletException, IOException, EvnoriaException
    {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
    	DDEntity entity = attribute.getEntity();
    	XData def;
    	
    	if(lang == null)
		    lang = new AltLang(req, res, "phinza");
    	
    	// Language mode: 502 for the alternate language, otherwise 501
		int languageMode = 501;
		// 502 selects the alternate language and needs both the session setting and a
		// multi-language attribute.
		if (lang.useAlternateLanguage() && attribute.g_MultiLanguage())
			languageMode = 502;    	
		
		if(fd == null)
		    fd = new XmlSectionDefinition ();
		// The caller's fd is changed here: it is stripped and then filled by fieldDefinition for
		// this attribute.
		fd.stripEverythingExceptFunctions();
		ServletUiModule.fieldDefinition(req, res, fieldName, entity, attribute, fd, mode, null, 3, null, languageMode);

		def = fd.getDefinition();
		XNodes fields;
	    try {
	        fields = def.getNodes("/*/field");
	        if(fields.next())
	            return true;
	        else
	            return false;
	    } catch(XDataException e) {
	    }
		return true;
    }
    
    public static void imageField(
            PageContext pageContext,
            JspWriter out,
            String module,
            XNodes fieldList,
            String section,
            String value) throws EvnoriaException, IOException, ServletException {
        // Same value normalization as the DDAttribute overload of imageField.
        try {
			if(value == null || value.equals("")|| value.equals("0") || value.equals("null"))
				value = "";

			out.print("<img "+value+">");			
        } catch(Exception e){
            out.print("JspFsa.imageField: Error accessing options for field: " + e);
        }
	}	

    public static String getValue(
            PageContext pageContext,
            String keyField,
            String linkEntity,
            String keyValue,
            AltLang lang,
            String fieldDesc
    ) throws XDataException, EvnoriaException{

        // Looks up the record of linkEntity in scope "phinza" with type "D" whose keyField equals
        // keyValue and returns its fieldDesc in lang, or "" when the root is "notfound"; roots
        // other than "select" and "notfound" make xpc throw.
        String value = "";
    	HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
    	HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();		
		String name = "phinza.D." + linkEntity;
			
		String xml = "<xpc>\n" +
	    			 "  <" + name + " method=\"select\">\n" +
			    	 "    <" + keyField + ">" + XData.xmlFmt(keyValue) + "</" + keyField + ">\n" +
			         "  </" + name + ">\n" +
					 "</xpc>";
		XData output = xpc(req, res, new XData(xml), "select;notfound");
		if(output.getRootType().equals("notfound"))
		    value = "";
		else {
		    //get description
		    value=output.getText(lang, "/*/*/"+fieldDesc);			
		}
		
		return value;
    }
    
    public static void labelField(
            PageContext pageContext,
            JspWriter out,
            String module,
            XNodes fieldList,
            String section,
            String value ) throws EvnoriaException, IOException, ServletException {
    	HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
    	HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();    	
    	// The language is always built from the session here, not passed in.
    	AltLang lang = new AltLang(req, res, "phinza");
    	// Width at which option descriptions are cut, and the fallback cut-off for entity
    	// descriptions.
    	int maxLength = 30;

    	try {
    		// Check if this select field linked to an entity or a fixed set of options.
    		String linkEntity = fieldList.getText("./linkEntity");
    		// Without a linkEntity the first option whose value matches supplies the description,
    		// cut to 30 characters; no match shows the raw value.
    		if (linkEntity.equals("")) {
    			// Not linked to an entity, so look for a matching option.
    			XNodes options = fieldList.getNodes("./option");
    			options.first();
    			while (options.next()) {
    				String optValue = options.getText("value");
    				if (optValue.equals(value)) {
    					value = options.getText("description");
    					if(value.length() > maxLength)
    						value = value.substring(0, maxLength) + "...";
    					break;
    				}
    			}
    		} else {
    			// Linked to an entity, so return the description.
                if(value != null && !value.equals("")&& !value.equals("0") && !value.equals("null"))
                {
    			    DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
    			    if (entity == null)
    				    throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
                    
                    String displayValue = "";
    
                    // Check if a specific list of fields was requested.
                    String displayField = fieldList.getText("displayField");
                    Vector<String> displayList = new Vector<String>();
                    StringTokenizer st = new StringTokenizer(displayField, ";");
                    while(st.hasMoreTokens()){
                        displayList.addElement(st.nextToken());
                    }
                    // A displayField list such as "code;name" runs a select by the unique key and
                    // joins those columns with " - ", preferring AltLang columns in the alternate
                    // language; with no list the entity's own description is used.
                    if (displayList.size() > 0) {
                        String keyName = entity.findUniqueKey().getName();
                        String entityName = "phinza." + entity.getScopeType() + "." + entity.getName();
                        String xml = "<xpc>\n" +
                                     "  <" + entityName + " method=\"select\">\n" +
                                     "    <" + keyName + ">" + XData.xmlFmt(value) + "</" + keyName + ">\n" +
                                     "  </" + entityName + ">\n" +
                                     "</xpc>";
                        // The select must come back as "select" or "notfound"; a "notfound" root
                        // yields empty parts.
                        XData output = xpc(req, res, new XData(xml), "select;notfound");
                       
                        String sep = "";
                        for (int cnt = 0 ; cnt < displayList.size() ; cnt++) {
                            displayValue += sep;
                            String szDescField = displayList.elementAt(cnt);
                            String szDesc = output.getText("/*/*/" + szDescField);
                            String szDescAltLang = output.getText("/*/*/" + szDescField + "AltLang");
                            if (lang.useAlternateLanguage()) {
                                if (! szDescAltLang.equals(""))
                                    displayValue += szDescAltLang;
                                else
                                    displayValue += szDesc;
                            } else {
                                if (! szDesc.equals(""))
                                    displayValue += szDesc;
                                else
                                    displayValue += szDescAltLang;
                            }
                            sep = " - ";
                        }
                    } else {
                        displayValue = entity.getDescription(req, res, value);
                    }
        			// An empty description leaves the raw key as the label.
        			if (displayValue != null && !displayValue.equals("")) {
        				value = displayValue;
                        // maxlen from the definition wins when positive; otherwise values over 30
                        // are cut at 30, e.g. maxlen 0 with a 40-character value gives 30
                        // characters plus "...", while maxlen 50 leaves it whole.
                        int fieldlen = NorbelioUtils.parseInt(fieldList.getText("./maxlen"));
                        if (fieldlen <= 0) {
                        	if (value.length() > maxLength)
                        		fieldlen = maxLength;
                        }

                        if (fieldlen > 0) {
                        	if (value.length() > fieldlen) {
                        		value = value.substring(0, fieldlen) + "...";
                        	}
                        }
        			}
                }else
                    value = "";
    		}
    		// The label is HTML-escaped and printed with the labelField class.
    		out.print("<A class=labelField>" + ServletUiModule.htmlString(value) + "</A>");		
    	} catch(EvnoriaException e){
    		// Errors are printed in the page instead of thrown.
    		out.print("JspFsa.labelField: Error accessing options for field: " + e);
    	}
    }
    
    public static boolean skipBecauseNull(XNodes fieldList, String value) {
    	// Returns true only for an empty value whose definition has skipIfNull starting with "Y"
    	// in any case, e.g. "yes"; value must be non-null.
    	if (value.equals("")) {
    		String skipIfNull = fieldList.getText("skipIfNull");
    		if (skipIfNull.toUpperCase().startsWith("Y"))
    			return true;
    	}
    	return false;
    }

    /**
     * Runs an Xpc operation using the security details in the session.
     * 
     * @param expectedRoot semicolon separated list of acceptable root types of the output, or null to accept any
     */
	public static XData xpc(
			HttpServletRequest req,
			HttpServletResponse res,
			XData input, String expectedRoot) throws EvnoriaException {
		// Security details are read straight from the session attribute, and a missing entry
		// throws, which the log message treats as a session timeout.
		XpcSecurity securityDetails = (XpcSecurity)req.getSession().getAttribute(XpcSecurity.securityDetailsSessionName("phinza"));
		if (securityDetails == null) {
			logger.debug("Session timeout - no security details (but the module seems to exist!)");
			throw new EvnoriaException("JagField - cannot perform Xpc - not logged in");
		}
		
		Xpc xpc = new Xpc(securityDetails);
		XData output = xpc.op(input);
		// expectedRoot is split on ";" and empty parts are skipped; e.g. "select;notfound" accepts
		// either root, while "" or ";;" accepts none and so always throws; null accepts any root.
		if (expectedRoot != null) {
			// Check that we got an expected result
			boolean matched = false;
			String rootType = output.getRootType();
			String newTypes = expectedRoot;
			while (!newTypes.equals("")) {
				String type;
				int index = newTypes.indexOf(";");
				if (index < 0) {
					type = newTypes;
					newTypes = "";
				} else {
					type = newTypes.substring(0, index);
					newTypes = newTypes.substring(index + 1);
				}
				if (type.equals(""))
					continue;
				if (rootType.equals(type)) {
					matched = true;
					break;
				}
			}
			if (! matched) {
				// An unexpected root type throws XpcException naming the root that came back.
				throw new XpcException("UiModule.xpc: operation returned unexpected root (" + rootType + ")");
			}
			return output;
		} else {
			return output;
		}
	}
	
}

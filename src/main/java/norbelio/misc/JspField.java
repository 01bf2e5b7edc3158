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

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDPermissionPlugin;
import norbelio.repository.DescriptionPair;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Writes HTML fields to a JSP page.
 * <p>
 * Each field is described by an XML definition, as in the following examples.
 * <pre> &nbsp;
 * &lt;fields xmlns:xi="http://www.w3.org/2001/XInclude"&gt;
 * &lt;!-- Add some details --&gt;
 *     &lt;section id="addSection"&gt;
 *             &lt;!-- Select from a list of options --&gt;
 *             &lt;field type="select" name="direction" label="Direction:"&gt;
 *                 &lt;option value="Inbound" description="Inbound"/&gt;
 *                 &lt;option value="Outbound" description="Outbound"/&gt;
 *                 &lt;option value="Local" description="Local"/&gt;             
 *                 &lt;option value="IntraOffice" description="Intra-Office"/&gt;            
 *             &lt;/field&gt;
 * &lt;!-- Select a company --&gt;
 *             &lt;field type="linkEntity" name="companyId" label="Company:" 
 *                 columns="32" fieldLength="30" entity="employee"/&gt;                 
 *          &lt;!-- Select a date --&gt;
 *         &lt;field type="text" name="eventDate" label="Event Date:" 
 *                 columns="16" fieldLength="16" fieldType="DATETIME" /&gt;
 *  &lt;!-- Enter some notes --&gt;
 *         &lt;field type="textarea" name="notes" label="Notes:" rows="3" columns="35"/&gt;
 *     &lt;/section&gt;
 * &lt;/fields&gt;
 * </pre>
 *
 */
public class JspField {

	static Logger logger = LoggerFactory.getLogger(JspField.class);

	/**
	 * This is a per-thread flag, set only while the deleted-aware jspField overload runs.
	 * labelField reads it to choose its style, so no extra parameter has to pass through the type
	 * dispatch. When it is unset, the field counts as not deleted.
	 */
	static private final ThreadLocal<Boolean> isDeleted = new ThreadLocal<Boolean>();

	/**
	 * The checkbox field requires the following fields:-
	 * <ul>
	 * <li><code>name</code> - field name (sent to server)
	 * </ul>
	 * The checkbox is checked if the value is "Y", "YES" or "true".
	 * <p>
	 * The XML document corresponding to this field is as follows:-
	 * <pre> &nbsp;
	 *         &lt;field type=&quot;checkbox&quot; name=&quot;deleteCheck&quot; label=&quot;Delete&quot;/&gt;
	 * </pre>
	 *
	 * @param pageContext  the JSP page context
	 * @param out   the output stream
	 * @param module  the module name
	 * @param fieldList  the set of field definitions
	 * @param section  the section name, used as a prefix for the field name
	 * @param value  the current value of the field
	 */
	public static void checkboxField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
	throws EvnoriaException, IOException, ServletException
	{
		// The section prefixes the field name with an underscore: section "addSection" and name
		// "direction" give "addSection_direction". A null or empty section adds no prefix.
		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}

		// Get the other parameters.
		String name = fieldList.getText("name");
		// value must not be null. The match ignores case, so "yes" and "TRUE" also check the box;
		// anything else, including "", leaves it unchecked.
		String checked = "";
		if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES")
				|| value.equalsIgnoreCase("true")){
			checked = "checked";
		}

		// Write out the data
		out.print("<INPUT type='checkbox' name='" + prefix + name + "' " + checked + ">");
	}


	/**
	 * Print out a 'comment' for a field
	 * <p>
	 * The comment is taken from the <code>comment</code> element, or from the
	 * {@link com.evnoria.data.XData XData} named by <code>xdata</code> using
	 * <code>commentXPath</code>. If it matches the value of an option, the
	 * option's description is used instead.
	 *
	 * @param pageContext  the JSP page context
	 * @param out   the output stream
	 * @param module  the module name
	 * @param fields  the set of field definitions
	 * @param prefix  text printed before a non-empty comment
	 * @param suffix  text printed after a non-empty comment
	 */
	public static void comment(PageContext pageContext, JspWriter out, String module, XNodes fields, String prefix, String suffix)
	throws ServletException, IOException
	{
		// Errors while reading the definition or record are printed inline rather than thrown, so
		// one field cannot abort the page.
		try {
			// Get the other parameters.
			String comment = fields.getText("comment");

			// Get the optional parameters
			String commentXPath = fields.getText("commentXPath");
			String xdata = fields.getText("xdata");

			// If no comment, no need to go any further
			if (comment.equals("") && commentXPath.equals("")) {
				// With neither a literal comment nor a commentXPath, nothing is printed, not even
				// prefix or suffix.
				return;
			}

			// If there is an XData item, we try to get a comment from it
			boolean fromRecord = false;
			// The record lookup needs both xdata and commentXPath. When it runs, its text replaces
			// any literal comment.
			if (!xdata.equals("") && !commentXPath.equals("")) {
				XData fieldData = ServletUiModule.jspGetXData(pageContext, module, xdata, 1);
				if (fieldData == null) {
					// If no record is available, nothing is printed; the literal comment is not
					// used as a fallback.
					return;
				}
				comment = fieldData.getText(commentXPath);
				fromRecord = true;
			}

			// Process the special case of 'option' subelements.
			XNodes options = fields.getNodes("./option");
			options.first();
			while (options.next()) {
				String optValue = options.getText("value");
				// Matching an option value shows its description instead of the stored code, and
				// the first match wins.
				if (optValue.equals(comment)) {
					String desc = options.getText("description");
					comment = XData.htmlString(desc);
					// The description is escaped here, so the record flag is cleared to avoid
					// escaping it twice.
					fromRecord = false;
					break;
				}
			}
			if (fromRecord) {
				// Only record text is escaped here; a literal comment from the definition is
				// printed as written.
				comment = XData.htmlString(comment);
			}

			// prefix and suffix wrap only a non-empty comment.
			if (!comment.equals("")) {
				comment = prefix + comment + suffix;
			}
			out.print(comment);
		}
		catch(EvnoriaException e) {
			out.print("JspField.comment: Error accessing comment for field: " + e);
		}
	}


	/**
	 * The fixed field requires the following fields:-
	 * <ul>
	 * <li><code>name</code> - field name (sent to server)
	 * </ul>
	 * The fixed field allows the following optional fields
	 * <ul>
	 * <li><code>option</code> - options providing a description for the value
	 * <li><code>linkEntity</code> - entity providing a description for the value
	 * </ul>
	 * The XML document corresponding to this field is as follows:-
	 * <pre> &nbsp;
	 *         &lt;field type=&quot;fixed&quot; name=&quot;deleteCheck&quot; label=&quot;Delete&quot; /&gt;
	 * </pre>
	 *
	 * @param pageContext  the JSP page context
	 * @param out   the output stream
	 * @param module  the module name
	 * @param fieldList  the set of field definitions
	 * @param section  the section name, used as a prefix for the field name
	 * @param value  the current value of the field
	 */
	public static void fixedField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
	throws EvnoriaException, IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		try {
			String prefix = "";
			if (section != null && !section.equals("")) {
				prefix = section + "_";
			}

			// When no description is found, the raw value is shown.
			String description = value;		// If we can't find a description, use the element

			// Process the special case of linkEntity and 'option' subelements.
			String linkEntity = fieldList.getText("./linkEntity");
			// Options are consulted only when there is no linkEntity; with a linkEntity they are
			// ignored.
			if (linkEntity.equals("")) {
				XNodes options = fieldList.getNodes("./option");
				options.first();
				while (options.next()) {
					String optValue = options.getText("value");
					if (optValue.equals(value)) {
						description = options.getText("description");
						break;
					}
				}

			} else {
				// We have a linkEntity, so the label is the description for this key value.
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				if (entity == null) {
					throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
				}
				String entityDesc = entity.getDescription(req, res, value);
				// An empty entity description keeps the raw value as the visible text.
				if (!entityDesc.equals("")) {
					description = entityDesc;

				}
			}

			// Get the other parameters.
			String name = fieldList.getText("name");

			// Write out the data
			value = ServletUiModule.quotedString(value);
			// The visible text is the description, while the hidden input posts the raw value. An
			// "IntraOffice" value with a matching option shows "Intra-Office" and posts
			// "IntraOffice".
			out.print("<A class=fixedField>" + ServletUiModule.htmlString(description) + "<INPUT" +
					" type='hidden' name='" + prefix + name + "' value=\"" + value + "\" ></A>");
		}
		catch(EvnoriaException e) {
			out.print("JspField.fixedField: Error accessing options for field: " + e);
		}
	}

	/**
	 * Gets the current value for the field.
	 * First check if there is an element in the field description named 'value.
	 * If this can't be found, check for xpath and xdata field elements and if
	 * found, get the value indicated by these. 
	 * 
	 * @param pageContext the JSP page context
	 * @param out the output stream
	 * @param module the module name
	 * @param fields the field description
	 * @return the value
	 */
	public static String getValue(PageContext pageContext, JspWriter out, String module, XNodes fields)
	throws IOException, UiModuleException, ServletException, XDataException, XDataNotFoundException {
		// If there is a 'value' element in the field definition, just return the value from that
		// (even if it is null).
		try {
			// An element named value, even an empty one, ends the lookup here, and the xdata path
			// below is not tried.
			Node node = fields.getNode("value", 1);
			return XData.getText(node);			// Found it - return

		} catch (XDataException e) {
			// Ignore the exception - there is no value element
		}

		// No 'value' element found.
		// See if there are xpath and xdata elements, using them to get the current value.
		String xdata = fields.getText("xdata");
		String xpath = fields.getText("xpath");

		// If no xpath or xdata field, just return null.
		if (xpath.equals("") || xdata.equals("")) {
			// Both xdata and xpath are needed. If either is missing the result is null, not "".
			return null;
		}

		// Try and get the value
		XData fieldData = ServletUiModule.jspGetXData(pageContext, module, xdata, 1);
		if (fieldData == null) {
			// If no record is available, the result is also null.
			return null;
		}
		return fieldData.getText(xpath);
	}


	/**
	 * Gets the current value for the field.
	 * First check if there is an element in the field description named 'value.
	 * If this can't be found, check for xpath and xdata field elements and if
	 * found, get the value indicated by these. 
	 * 
	 * @param pageContext the JSP page context
	 * @param out the output stream
	 * @param module the module name
	 * @param fields the field description
	 * @param fieldName the name of the field required
	 * @return the value
	 */
	public static String getValue(PageContext pageContext, JspWriter out, String module, XNodes fields, String fieldName)
	throws UiModuleException, XDataException, XDataNotFoundException, IOException, ServletException {

		// The scan starts from the first field and the first matching name wins. The cursor stays
		// on that field, so the single-field getValue reads its elements. fieldName must not be
		// null.
		fields.first();
		while (fields.next()) {
			String name = fields.getText("name");

			// Check if this is the name of the field we've been looking for.
			if (fieldName.equals(name)) {
				return getValue(pageContext, out, module, fields);
			}
		}

		// Didn't find that field in the set
		return null;
	}



	/**
	 * The hidden field has no display on the screen, but allows other variables to
	 * be sent to the server with the form.
	 * <p>
	 * The hidden field requires the following fields:-
	 * <ul>
	 * <li><code>name</code> - field name (sent to server)
	 * </ul>
	 * The XML document corresponding to this field is as follows:-
	 * <pre> &nbsp;
	 *         &lt;field type=&quot;hidden&quot; name=&quot;deleteCheck&quot;/&gt;
	 * </pre>
	 *
	 * @param pageContext  the JSP page context
	 * @param out   the output stream
	 * @param module  the module name
	 * @param fieldList  the set of field definitions
	 * @param section  the section name, used as a prefix for the field name
	 * @param value  the current value of the field
	 */
	public static void hiddenField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
	throws EvnoriaException, IOException, ServletException
	{
		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}

		// Get the optional parameters
		String name = fieldList.getText("name");

		// Write out the data
		out.print("<INPUT type='hidden' name='" + prefix + name + "' value=\"" +
				ServletUiModule.quotedString(value) + "\" >");
	}



	// Find a particular jspField in a list of fields and use it.
	// This is handy if you want to write the jsp screen in a different
	// order to the definition.
	public static void jspField(PageContext pageContext, JspWriter out, String module, XNodes fields, String fieldName, String section, String value)
	throws ServletException, IOException, EvnoriaException
	{
		// The scan starts from the first field, and the dispatcher reads the field the cursor is
		// left on. If no name matches, nothing is printed.
		fields.first();
		while (fields.next()) {
			String name = fields.getText("name");

			// Check if this is the name of the field we've been looking for.
			if (fieldName.equals(name)) {
				// Found that field.
				jspField(pageContext, out, module, fields, section, value);
				// Only the first field with that name is written, even if the name repeats.
				break;
			}
		}
	}


	//	Take the XNodes and call the appropriate field routine based
	//	on the first type name we find.
	public static void jspField(PageContext pageContext, JspWriter out, String module, XNodes fields, String section, String value)
	throws ServletException, IOException, EvnoriaException
	{
		// Type names match case-sensitively. An unknown or missing type prints a bold message
		// rather than throwing, so the rest of the page still renders.
		String type = fields.getText("type");
		if (type.equals("text")) {
			textField(pageContext, out, module, fields, section, value);
		} else if (type.equals("textarea")) {
			textareaField(pageContext, out, module, fields, section, value);
		} else if (type.equals("checkbox")) {
			checkboxField(pageContext, out, module, fields, section, value);
		} else if (type.equals("select")) {
			selectField(pageContext, out, module, fields, section, value);
		} else if (type.equals("label")) {
			labelField(pageContext, out, module, fields, section, value);
		} else if (type.equals("fixed")) {
			fixedField(pageContext, out, module, fields, section, value);
		} else if (type.equals("hidden")) {
			hiddenField(pageContext, out, module, fields, section, value);
		} else if (type.equals("linkEntity")) {
			linkEntityField(pageContext, out, module, fields, section, value);
		} else if (type.equals("image")) {
			imageField(pageContext, out, module, fields, section, value);;
		} else if (type.equals("custom")) {
			customField(pageContext, out, module, fields, section, value);
		} else {
			out.print("<B>Unknown field type '" + type + "'.</B>");
		}
	}

	//	As above, but also records whether the field belongs to a deleted record
	//	(used to style label fields).
	public static void jspField(PageContext pageContext, JspWriter out, String module, XNodes fields, String section, String value, boolean deleted)
	throws ServletException, IOException, EvnoriaException
	{
		// The flag is set only around this one call and removed in finally, so an exception cannot
		// leave it set for a later request on the same thread.
		isDeleted.set(deleted);
		try {
			jspField(pageContext, out, module, fields, section, value);
		} finally {
			isDeleted.remove();
		}
	}


	// Another jspField call that uses an entity and attribute definition.
	// e.g Use the attribute definition to provide a field description and print it.
	public static void jspField(PageContext pageContext, JspWriter out, String module, AltLang lang, String scopeType, String scope,
			String entityName, String attributeName, String section, String fieldName, XmlSectionDefinition fd, String value, int mode)
			throws ServletException, IOException, EvnoriaException
	{
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		if (entity == null) {
			throw new EvnoriaException("JagField.field() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
		}
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null) {
			throw new EvnoriaException("JagField.field() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
		}
		jspField(pageContext, out, module, lang, attribute, section, fieldName, fd, value, mode);
	}


	// The same as the method above, except that this one uses the attribute supplied.
	public static void jspField(PageContext pageContext, JspWriter out, String module, AltLang lang, DDAttribute attribute, String section, String fieldName,
			XmlSectionDefinition fd, String value, int mode)
			throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		// Check if the field will be allowed by the permission system
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");

		//
		// Work out the operation required for this mode.
		//
		String operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		// Modes 903 and 902 ask for EDIT permission. Every other mode asks only for DISPLAY.
		if (mode == 903 || mode == 902) {
			operationReq = DDPermissionPlugin.PERMISSION_EDIT;

		} else if (mode == 905) {
			operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		}

		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
		String operation = plugin.permittedOperation(sec, privilegeName, operationReq);
		// The plugin may grant less than was asked. EDIT keeps the mode, DISPLAY turns 903 or 902
		// into 905, and any other answer writes nothing at all.
		if (operation.equals(DDPermissionPlugin.PERMISSION_EDIT)) {
			// The action will be allowed as requested - fine.
			
		} else if (operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
			// We want an EDIT action, but the best we'll get is DISPLAY.
			if (mode == 903 || mode == 902) {
				mode = 905;
			}
				
		} else {
			// Nothing is allowed. Bail out
			return;
		}
		
		// Get the entity
		DDEntity entity = attribute.getEntity();

		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		//	Note: Although we're only using the alternate language field if the current
		//		  language is a user specified one, we need to check that the attribute
		//		  supports multiple languages, otherwise we may get some weird problems
		//		  with the field we are copying to not being a valid type.
		int langMode = (lang.useAlternateLanguage() && attribute.g_MultiLanguage())? 502 : 501;

		// Be sure to use the alternate language version of the attribute if appropriate.
		if (fd == null) {
			fd = new XmlSectionDefinition();
		}
		// This runs before fieldDefinition adds the field, so the definition read back holds this
		// field after the strip. A caller's fd is used directly, not copied.
		fd.stripEverythingExceptFunctions();

		// We want to get just the definition of one field, not the other fields with it,
		// so we have a bit of an effort to do that.
		// Use the field description builder, but then throw away all but the first 'field'.
		ServletUiModule.fieldDefinition(req, res, fieldName, entity, attribute, fd, mode, null, 3, null, langMode);

		// Get the definition
		XData def = fd.getDefinition();

		// Get the first field from it
		try {
			// Only the first field element is written. If next() is false, the builder produced no
			// field for this mode, and that is reported as an exception naming the mode.
			XNodes fields = def.getNodes("/*/field");
			if (fields.next() == false) {
				throw new EvnoriaException("JagField.fieldDefinition: field not used in " +
						ServletUiModule.getFieldModeDescription(mode) + " mode");
			}
			// fields is already positioned on the first field by the next() above.
			jspField(pageContext, out, module, fields, section, value);

		} catch(XDataException e) {
			// No field defined. This is weird, as ServletUiModule.fieldDefinition should be throwing
			// an exception if the field is not allowed in this mode.
			throw new EvnoriaException("Internal Error: JagField.fieldDefinition: assertion" + " failed (-21)");
		}
	}

	// Write out a select field in display mode.
	public static void jspSelect(PageContext pageContext, JspWriter out,
			AltLang lang, String scopeType, String scope,
			String entityName, String keyField, String keyDesc, String section, String fieldName, String value, XData filterData)
			throws ServletException, IOException, EvnoriaException
	{
		// This defaults to mode 905 with no extra field parameters.
		jspSelect(pageContext, out, lang, scopeType, scope, entityName, keyField, keyDesc, section, fieldName, value, filterData, 905);
	}

	// Write out a select field with no extra field parameters.
	public static void jspSelect(PageContext pageContext, JspWriter out,
			AltLang lang, String scopeType, String scope,
			String entityName, String keyField, String keyDesc, String section, String fieldName, String value, XData filterData, int mode)
			throws ServletException, IOException, EvnoriaException
	{
		jspSelect(pageContext, out, lang, scopeType, scope, entityName, keyField, keyDesc, section, fieldName, value, filterData, mode, null);
	}

	/**
	 * Write out a select field to the JSP page.
	 * <p>
	 * If the request has a 'menuOption' parameter, the length of the field in
	 * the entity it names is used as the maximum description length.
	 *
	 * @param pageContext  the JSP page context
	 * @param out  the output stream
	 * @param lang alternate language utilities
	 * @param scopeType the scope type for the table
	 * @param scope  the repository scope for the table
	 * @param entityName  the name of the table as provided by the caller
	 * @param keyField  the key field - often equal to the field name
	 * @param keyDesc  a semicolon separated list of field names for the description
	 * @param section  the section name, used as a prefix for the field name
	 * @param fieldName  the name to be used for the generated INPUT field
	 * @param value  the current value - the corresponding key field
	 * @param filterData  the filter to be applied to the generated select list
	 * @param mode  the field mode
	 * @param extraFieldParameters optional field parameters to be applied to the select field (e.g. "onChange='calculate()'")
	 */
	public static void jspSelect(PageContext pageContext, JspWriter out,
			AltLang lang, String scopeType, String scope,
			String entityName, String keyField, String keyDesc, String section, String fieldName, String value, XData filterData, int mode, String extraFieldParameters)
			throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		// This is the limit for description width. It starts at 30, may be replaced by the
		// menuOption attribute's length, and is raised to the summed description length when that
		// is larger.
		int maxLength = 30;


		// Determine the entity which contains the field
		String origEntity = req.getParameter("menuOption");
		if (origEntity != null) {
			// Only the text after the last '.' is kept. Without a dot, lastIndexOf gives -1 and
			// substring(0) keeps the whole value. For example, "orders.customer" gives "customer".
			origEntity = origEntity.substring(origEntity.lastIndexOf('.')+1);	// Remove existing entity suffix
			// Find the entity definition referred to by this entity
			DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, origEntity);
			if (entity != null) {
				DDAttribute attribute = entity.findAttribute(fieldName);
				if (attribute != null) {
					// A found attribute replaces the default of 30 outright, even with a smaller
					// length.
					maxLength = (int) attribute.g_FieldLength();
				}
			}
		}

		String fieldType = "SELECT";

		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}

		// With no filter, an empty condition is used, so the /condition and /condition/filter
		// lookups below still find their elements.
		if (filterData == null) {
			filterData = new XData("<condition><filter/></condition>");
		}
		// Split the filter data in the XML passed up

		XNodes record = filterData.getNodes("/condition");
		// Moves onto the single condition element, which the settings below are read from.
		record.next();
		String method = record.getText("method");
		String topLevel = record.getText("topLevel");
		// Explicit keyField and keyDesc arguments win, and null means read them from the
		// condition.
		if (keyField == null) {
			keyField = record.getText("keyField");
		}
		if (keyDesc == null) {
			keyDesc = record.getText("keyDesc");
		}

		// Collect the entity, attribute and heading of each description detail,
		// so they can be passed on with the select parameters.
		XNodes descDetails = record.getNodes("descDetail");
		// Entries are keyed by name, so a later descDetail with the same name replaces an earlier
		// one. Each vector holds entity, attribute and heading at indexes 0, 1 and 2, read back by
		// index when the parameters are written.
		Hashtable<String, Vector<String>> htDescInfo = new Hashtable<String, Vector<String>>();
		while (descDetails.next()) {
			Vector<String> v = new Vector<String>();
			String name = descDetails.getText("name");
			String sourceEntity = descDetails.getText("entity");
			String sourceAttribute = descDetails.getText("attribute");
			String heading = descDetails.getText("heading");
			if (!heading.equals("")) {
				heading = lang.getString(heading, null, JspField.class.getName());
			}
			v.add(sourceEntity);
			v.add(sourceAttribute);
			v.add(heading);
			htDescInfo.put(name, v);
		}



		// topLevel is the element name of each record in the reply and defaults to entityName.
		if (topLevel.equals("")) {
			topLevel = entityName;
		}
		if (method.equals("")) {
			method = "select";
		}

		// If entity name has not been set, nothing that we can do.
		if (entityName.equals("") || scope.equals("") || scopeType.equals("")) {
			throw new EvnoriaException("Internal Error: No entity defined");
		}

		// Now construct an input XPC object
		Node child = filterData.getNode("/condition/filter", 1);
		if (child.getNodeType() != Node.ELEMENT_NODE) {
			throw new EvnoriaException("Internal Error: No <filter> element defined");
		}
			// The request element is scope.scopeType.entityName, for example "phinza.D.customer"
			// when called from selectField.
			String name = scope + "." + scopeType + "." + entityName;
			String xml = "<xpc>\n" +
				"  <" + name + " method='" + method + "' maxRecords='-2'>\n";

			// Each element child of filter becomes one criterion, in document order. Non-element
			// children are skipped.
			NodeList grandChildren = child.getChildNodes();
			for (int i=0; i<grandChildren.getLength(); i++) {
				Node node = grandChildren.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element criteria = (Element)node;
					String field = criteria.getNodeName();

					// Support for whereClause elements.
					if (field.equals("whereClause")) {
						XData whereData = new XData(node);
						String whereClause = whereData.getXml();
						// strip off the parent, and keep all the subelements.
						int startWhere = whereClause.indexOf("<whereClause>");
						xml = xml + whereClause.substring(startWhere) + "\n";

					} else {
						String fieldValue = XData.getText(criteria);

						// If the value begins with "%%", it is a session variable.
						if (fieldValue.startsWith("%%")) {
							// A value such as "%%companyId" is replaced by the session variable
							// "companyId".
							String sessionVar = fieldValue.substring(2);
							fieldValue = XpcSecurity.getString(req, res, "phinza", sessionVar);
						}
						// An op attribute is copied onto the criterion, and criterion values are
						// escaped with xmlFmt.
						String op = criteria.getAttribute("op");
						if (op.equals("")) {
							xml += "    <" + field + ">" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
						} else {
							xml += "    <" + field + " op='" + op + "'>" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
						}
					}
				}
			}
			xml += "  </" + name + ">\n" +
			"</xpc>";

			// Get the entity detail for the select
			DDEntity entity = null;
			// A RepositoryException leaves entity null. Steps that need the entity throw their own
			// message later; the others carry on without it.
			try {
				// A baseEntity field overrides the entity name
				String baseEntity = record.getText("baseEntity");
				if (!baseEntity.equals("")) {
					entity = NorbeLio.findEntity("phinza", EntityType.TABLE, baseEntity);
				} else {
					entity = NorbeLio.findEntity(scopeType, scope, entityName);
				}
			} catch(RepositoryException e) {
			// Leave the entity as null.
		}
		DDAttribute keyAttribute = null;
		// With no keyField, the entity and its unique key are both required. With a keyField, the
		// attribute is optional and only decides whether the popup is used.
		if (keyField.equals("")) {
			// There wasn't a 'keyField', so see if we can find a unique key
			if (entity == null) {
				throw new EvnoriaException(JspField.class.getName() + ": No entity defined");
			}
			keyAttribute = entity.findUniqueKey();
			if (keyAttribute == null) {
				throw new EvnoriaException(JspField.class.getName() + ": No unique key defined for entity - " +
						entity.getName());
			}
			keyField = keyAttribute.getName();
		} else {
			// There was a 'keyField', so we'll find that attribute, but we're not stuffed if
			// we can't find it.
			if (entity != null) {
				keyAttribute = entity.findAttribute(keyField);
			}
		}

		if (keyAttribute != null) {
			// check if this key has split loading - if it does, use the popup search screen.
			String preloadType = keyAttribute.g_PreloadType();
			// Preload type "d" turns the list into a read-only search field with a popup instead
			// of listing every record.
			if (preloadType.equals("d")) {
				fieldType = "SEARCHPOPUP";
			}
		}

		// descLen sums the positive field lengths of the description attributes; zero or negative
		// lengths add nothing. Lengths 20 and 15 give 35, which raises a limit of 30 to 35.
		int descLen = 0;
		Vector<String> descriptionList = new Vector<String>();
		// Build up the description list
		if (keyDesc.equals("")) {
			// We need to find it in the attributes
			if (entity == null) {
				throw new EvnoriaException(JspField.class.getName() + ": No entity defined");
			}
			Enumeration<DDAttribute> attribs = entity.getDescriptionAttributes();
			while(attribs.hasMoreElements()) {
				DDAttribute attr = attribs.nextElement();

				long fldLen = attr.g_FieldLength();
				if (fldLen > 0) {
					descLen += fldLen;
				}

				descriptionList.addElement ( attr.getName() );
			}

			if (descLen > maxLength) {
				maxLength = descLen;
			}

		} else {
			// Get the fields from the 'keyDesc' list
			StringTokenizer st = new StringTokenizer(keyDesc, ";");
			while(st.hasMoreTokens()) {
				String attribName = st.nextToken();
				if (entity != null) {
					DDAttribute attribute = entity.findAttribute(attribName);
					if (attribute != null) {
						long fldLen = attribute.g_FieldLength();
						if (fldLen > 0) {
							descLen += fldLen;
						}
					}
				}
				descriptionList.addElement(attribName);
			}
			if (descLen > maxLength) {
				maxLength = descLen;
			}
		}

		// Send the input data
		XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		Xpc xpc = new Xpc(securityDetails);
		XData input = new XData(xml);

		// Currently selected option (a single record - in the form described below)
		Vector<String> currentOption = null;

		// Get the label to be displayed
		if (!value.equals("")) {
			// Select just the current record, carrying on if it is not found.
			XData newInput = new XData(input.getXml());
			// The current record is looked up with a second XData built from input's XML, narrowed
			// by keyField=value and maxRecords 1. input itself keeps no key criterion; that
			// unnarrowed form is what is stored in the session and run for the list.
			Element elem = (Element)newInput.getNode("/xpc/*", 1);
			Document doc = elem.getOwnerDocument();
			Element newElem = doc.createElement(keyField);
			elem.appendChild(newElem);
			Text text = doc.createTextNode(value);
			newElem.appendChild(text);
			elem.appendChild(doc.createTextNode("\n"));	// to look pretty!
			elem.setAttribute("maxRecords", "1");
			newInput.notifyDocumentChanged();
			XData newOutput = xpc.op(newInput);
			XNodes newRecord = newOutput.getNodes("/*/" + topLevel);

			// If the root is not "select" or no record comes back, currentOption stays null and
			// value is not shown as a selected option.
			if (newOutput.getRootType().equalsIgnoreCase("select") && newRecord.next()) {
				newRecord.getText(keyField);
				StringBuffer desc = new StringBuffer();
				String sep = "";
				// Description parts are joined with " - ". With an alternate language, the AltLang
				// column is preferred and the base column is the fallback; otherwise the order is
				// reversed. For example, name "Widget" and code "W1" give "Widget - W1".
				for (int i=0; i<descriptionList.size(); i++) {
					desc.append(sep);
					String szDescField = descriptionList.elementAt(i);
					String szDesc = newRecord.getText(szDescField);
					String szDescAltLang = newRecord.getText(szDescField + "AltLang");
					if (lang.useAlternateLanguage()) {
						// User is using their preferred language
						if (!szDescAltLang.equals("")) {
							desc.append(szDescAltLang);
						} else {
							desc.append(szDesc);
						}
					} else {
						// User is using the standard language
						if (!szDesc.equals("")) {
							desc.append(szDesc);
						} else {
							desc.append(szDescAltLang);
						}
					}
					sep = " - ";
				}
				currentOption = new Vector<String>();		// First entry is key ; second entry is description
				currentOption.addElement(value);
				currentOption.addElement(desc.toString());
			}
		}

		// Print the label
		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}

		// Write out the data, highlighted in the editing modes
		String classStyle = "textField";
		if (mode == 903 || mode == 902) {
			classStyle = "textFieldHighlight";
		}

		// Add any supplied field parameters
		if (extraFieldParameters == null) {
			extraFieldParameters = "";
		}

		//	Write the prepared select input to the session, under the module named in the session.
		HttpSession session = pageContext.getSession();
		String className = (String)session.getAttribute("module");
		UimDataStoredInSession uimDataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0L);
		// Stored keys are the full field name plus "_xpcinput" here and "_selectparams" below, for
		// example "addSection_companyId_xpcinput". The store is the one for the module named by
		// the session's "module" attribute.
		uimDataStoredInSession.setXml(prefix+fieldName+"_xpcinput", input);

		// And the key field, description field and top level in XML format
		XData otherParam = new XData("<parameters/>");
		Document doc = otherParam.getDocument();
		XData.createChild(otherParam.getRootElement(), "keyField", keyField);
		XData.createChild(otherParam.getRootElement(), "topLevel", topLevel);



		// keyDesc elements follow description order. Source entity, attribute and heading are
		// added only when a descDetail had the same name.
		for (int cnt=0; cnt< descriptionList.size(); cnt++) {
			Element e=doc.createElement("keyDesc");
			String descElem = descriptionList.elementAt(cnt);
			XData.createChild(e, "name", descElem);

			// Add the source details and heading for this description field, if supplied.
			Vector<String> v = htDescInfo.get(descElem);
			if (v != null) {
				XData.createChild(e, "sourceEntity", v.elementAt(0));
				XData.createChild(e, "sourceAttribute", v.elementAt(1));
				XData.createChild(e, "heading", v.elementAt(2));
			}
			otherParam.getRootElement().appendChild(e);
		}

		otherParam.notifyDocumentChanged();

		uimDataStoredInSession.setXml(prefix+fieldName+"_selectparams", otherParam);

		// The popup branch never runs the full select. Only the description of the current record
		// is shown.
		if (fieldType.equals("SEARCHPOPUP")) {
			String selValue = "";
			String selDesc = "";
			if (currentOption != null) {
				selValue = currentOption.elementAt(0);
				selDesc = currentOption.elementAt(1);
			}
			String descriptionName = fieldName + "_searchDescription";
			int fieldlength = maxLength;

			out.println("<INPUT type='text' name='" + prefix + descriptionName + "' value=\"" +
					ServletUiModule.quotedString(selDesc) +
					"\" size='" + fieldlength + "' maxlength='" + maxLength + "' READONLY class='textField'>");

			out.println("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" +
					ServletUiModule.quotedString(selValue) + "\">");

			out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101,
					prefix+fieldName + "_popupsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand",
			"onclick=\"jspPopupSearch('" + section + "_" + fieldName + "'); return false\""));

			out.print(" ");

			out.print(ServletUiModule.jspImage(req, res, "icons/smallBack", 101,
					prefix+fieldName + "_clearsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand",
			"onclick=\"clearSearch('" + section + "_" + fieldName + "'); return false\""));

		} else {

			XData output = xpc.op(input);

			String dataStatus = output.getRootElement().getAttribute("status");
			// When the status is "truncated", the search image is shown. Otherwise it is written
			// hidden.
			boolean pageEnabled = dataStatus.equals("truncated");

			// Sort the output on the description element by
			// calling sort for each element we want to sort the
			// effect is multiple sort  with the first sorting performed being
			// the lowest significance and so on
			for (int cnt=descriptionList.size()-1; cnt>=0; cnt--) {
				output.sortElements("/*/" + topLevel, descriptionList.elementAt(cnt), true);
			}
			record = output.getNodes("/*/" + topLevel);
			String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "' " +
			extraFieldParameters + ">\n";

			// The current option comes first and is selected, then "(none)". With no current
			// option, "(none)" is the selected entry.
			if (currentOption != null) {
				String selValue = currentOption.elementAt(0);
				String selDesc = currentOption.elementAt(1);
				html += "  <OPTION value='" + XData.quotedString(selValue) + "' selected>" + XData.htmlString(selDesc) + "</OPTION>\n";
				html += "  <OPTION value=''>(none)</OPTION>\n";
			} else {
				html += "  <OPTION value='' selected>(none)</OPTION>\n";
			}
			out.print(html);
			record.first();
			while (record.next()) {
				String key = record.getText(keyField);

				// Skip the current selection, which has already been listed above.
				if (value.equals("") || !value.equals(key) ) {
					StringBuffer desc = new StringBuffer();
					String sep = "";
					for (int cnt=0; cnt<descriptionList.size(); cnt++) {
						desc.append(sep);
						String szDescField = descriptionList.elementAt(cnt);
						String szDesc = record.getText(szDescField);
						String szDescAltLang = record.getText(szDescField + "AltLang");
						if (lang.useAlternateLanguage()) {
							// User is using their preferred language
							if (!szDescAltLang.equals("")) {
								desc.append(szDescAltLang);
							} else {
								desc.append(szDesc);
							}
						} else {
							// User is using the standard language
							if (!szDesc.equals("")) {
								desc.append(szDesc);
							} else {
								desc.append(szDescAltLang);
							}
						}
						sep = " - ";
					}
					String description = desc.toString();

					// Truncate the DESC string if it is too long

					if (description.length() > maxLength) {
						description = description.substring(0, maxLength) + "...";
					}
					html = "  <OPTION value=\"" + ServletUiModule.quotedString(key) + "\">" + XData.htmlString(description) + "</OPTION>\n";
					out.print(html);
				}
			}
			html = "</SELECT>\n";
			out.print(html);


			String url = ServletUiModule.serverUrl(req, res);
			url += "/ttsvr/servlet/norbelio.misc.JspSelectPageOptionsServlet";

			// Put up the search image, visible only if the list was truncated.
			if (pageEnabled) {

				out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101,
						prefix+fieldName + "_popupsearch", 12, 12, ServletUiModule.visibleStyle() + ";cursor:hand",
						"onclick=\"jspPopupSearch('" + section + "_" + fieldName + "'); return false\""));

			} else {

				out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101,
						prefix+fieldName + "_popupsearch", 12, 12, ServletUiModule.hiddenStyle() + ";cursor:hand", null));
			}
		}
	}


	// Print a heading followed by a colon.
	public static void jspHeading(PageContext pageContext, JspWriter out, String module,
			AltLang lang, String scopeType, String scope, String entityName, String attributeName)
			throws ServletException, IOException, EvnoriaException
	{
		// "linear" adds a colon after the heading, and "column" does not.
		jspHeading(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, "linear");
	}

	
	// Print a heading for use as a column heading.
	public static void jspColumnHeading(PageContext pageContext, JspWriter out, String module,
			AltLang lang, String scopeType, String scope, String entityName, String attributeName)
			throws ServletException, IOException, EvnoriaException
	{
		jspHeading(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, "column");
	}

	/**
	 * Print the heading of an attribute, unless the attribute is initially hidden.
	 *
	 * @param headingType  "linear" to follow the heading with a colon
	 */
	public static void jspHeading(PageContext pageContext, JspWriter out, String module,
			AltLang lang, String scopeType, String scope, String entityName, String attributeName, String headingType )
			throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}

		//
		//	Get the attribute
		//
			DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
			if (entity == null) {
				throw new EvnoriaException("JagField.jspHeading() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
			}
			DDAttribute attribute = entity.findAttribute(attributeName);
			if (attribute == null) {
				throw new EvnoriaException("JagField.jspHeading() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
			}

			// Hidden attributes get no heading
			String initialVisibility = attribute.g_InitialVisibility();
			// Visibility "I" or "N" prints no heading. The field writer writes such attributes as
			// hidden inputs.
			if (initialVisibility.equals("I") || initialVisibility.equals("N")) {
				return;
			}
			jspHeading(pageContext, out, module, lang, attribute, headingType);
	}

	// Print a heading followed by a colon.
	public static void jspHeading(PageContext pageContext, JspWriter out, String module, AltLang lang, DDAttribute attribute )
		throws ServletException, IOException, EvnoriaException
	{
		jspHeading(pageContext, out, module, lang, attribute, "linear");
	}

	/**
	 * Print the heading for an attribute, if the permission system allows it to be displayed.
	 * 
	 * @param headingType  "linear" to follow the heading with a colon
	 */
	public static void jspHeading(PageContext pageContext, JspWriter out, String module, AltLang lang, DDAttribute attribute, String headingType)
	throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");


		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}


		//
		//	We'll base this on the permissions
		//

		String operation = DDPermissionPlugin.PERMISSION_DISPLAY;
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		// A null or empty privilege mode skips the plugin and keeps DISPLAY. The heading is
		// printed only when the result equals DISPLAY.
		if (privilegeMode != null && !privilegeMode.equals("")) {
			DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
			if (plugin == null) {
				throw new ServletException("No Permission Plugin found for privilege mode = " + privilegeMode);
			}
			operation = plugin.permittedOperation(sec, privilegeName, operation);
		}

		if (!operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
			return;
		}


		// Heading
		String heading = attribute.g_Heading(lang);
		// A null heading prints as empty, but "linear" still adds the colon.
		if (heading == null) {
			heading = "";
		}
		out.print(heading);

		if (headingType.equals("linear")) {
			out.print(":");
		}

	}


	// Print the label of the current field.
	public static void label(PageContext pageContext, JspWriter out, String module, XNodes fieldList)
			throws IOException  {
		// The label is HTML-escaped.
		out.print( ServletUiModule.htmlString(fieldList.getText("label")) );
	}

	// find a particular field
	public static void label(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String fieldName)
			throws IOException {

		fieldList.first();
		while (fieldList.next()) {
			String name = fieldList.getText("name");

			// Check if this is the name of the field we've been looking for.
			if (fieldName.equals(name)) {
				// Found that field.
				out.print(fieldList.getText("label"));
				// Only the first field with a matching name is printed; with no match, nothing is
				// printed.
				break;
			}
		}
	}


	// Print the value as a label, using a description where one can be found.
	public static void labelField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		AltLang lang = new AltLang(req, res, "phinza");
		int maxLength = 30;

		try {

			// Process the special case of linkEntity and 'option' subelements.
			String linkEntity = fieldList.getText("./linkEntity");
			// There are three cases. Options are used when there is no linkEntity. An entity
			// lookup is used when the value is a real key. Otherwise the label is empty. The
			// values "", "0" and the text "null" count as no key.
			if (linkEntity.equals("")) {
				XNodes options = fieldList.getNodes("./option");
				options.first();
				while (options.next()) {
					String optValue = options.getText("value");
					if (optValue.equals(value)) {
						value = options.getText("description");
						if (value.length() > maxLength) {
							// For example, a 40-character description becomes 30 characters plus
							// "...". A value with no matching option is printed as it is.
							value = value.substring(0, maxLength) + "...";
						}
						break;
					}
				}
			} else if (value != null && !value.equals("") && !value.equals("0") && !value.equals("null")) {
				// We have a linkEntity, so the label is the description for this key value.
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				if (entity == null) {
					throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
				}

				// If the field definition lists display fields, select the record
				// and build the label from those fields.
				String displayValue = "";
				String displayField = fieldList.getText("displayField");

				Vector<String> displayList = new Vector<String>();
				StringTokenizer st = new StringTokenizer(displayField, ";");
				while(st.hasMoreTokens()) {
					displayList.addElement(st.nextToken());
				}
				// With displayField, the record is selected by the entity's unique key and the
				// listed fields are joined with " - ". Without it, the entity's own description is
				// used.
				if (displayList.size() > 0) {
					// The record is selected using the entity's unique key.
					String keyname = entity.findUniqueKey().getName();
					
					// Execute XPC
					String table = entity.getName();
					// The request element is phinza.<scopeType>.<table>, for example
					// "phinza.D.customer".
					String entityName = "phinza." + entity.getScopeType() + "." + table;

					String xml = "<xpc>\n" +
						"  <" + entityName + " method=\"select\">\n" +
						"    <" + keyname +">" + XData.xmlFmt(value) + "</" + keyname + ">\n" +
						"  </" + entityName + ">\n" +
						"</xpc>";
					// A notfound reply is accepted here rather than thrown. Any other unexpected
					// root throws and is printed by the catch below.
					XData output = xpc(req, res, new XData(xml), "select;notfound");

					// Deal with the reply
					String prefix = "/*/*/";

					// Fields are read from the record under the reply root. The AltLang preference
					// works as in jspSelect.
					String sep = "";
					for (int cnt=0; cnt<displayList.size(); cnt++) {
						displayValue = displayValue + sep;
						String szDescField = displayList.elementAt(cnt);
						String szDesc = output.getText(prefix + szDescField);
						String szDescAltLang = output.getText(prefix + szDescField + "AltLang");
						if (lang.useAlternateLanguage()) {
							// User is using their preferred language
							if (!szDescAltLang.equals("")) {
								displayValue = displayValue + szDescAltLang;
							} else {
								displayValue = displayValue + szDesc;
							}
						} else {
							// User is using the standard language
							if (!szDesc.equals("")) {
								displayValue = displayValue + szDesc;
							} else {
								displayValue = displayValue + szDescAltLang;
							}
						}

						sep = " - ";
					}
				} else {
					displayValue = entity.getDescription(req, res, value);
				}

				// A null or empty lookup result keeps the raw key as the label.
				if (displayValue != null && !displayValue.equals("")) {

					value = displayValue;


					// Truncate long fields.
					int fieldlen = NorbelioUtils.parseInt(fieldList.getText("./maxlen"));
					// A positive maxlen always applies. Without one, only values longer than 30
					// are cut to 30. With maxlen 10, "Northern Region" becomes "Northern R...".
					if (fieldlen <= 0 && value.length() > maxLength) {
						fieldlen = maxLength;
					}
					if (fieldlen > 0 && value.length() > fieldlen) {
						value = value.substring(0, fieldlen) + "...";
					}
				}



			} else {
				// No value to look up
				value="";
			}

			// Deleted records use their own style
			String labelClass = Boolean.TRUE.equals(isDeleted.get())? "listDeleted" : "labelField";
			// The style comes from the thread flag set by the deleted-aware jspField overload.
			out.print("<A class=" +labelClass + ">" + ServletUiModule.htmlString(value) + "</A>");
		}
		catch(EvnoriaException e) {
			out.print("JspField.labelField: Error accessing options for field: " + e);
		}
	}

	// A container for a linked entity - i.e. a simple search field
	public static void linkEntityField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}

		// Get the details from the field description
		String name = fieldList.getText("name");		// This is the name of the 'field' to keep
		// Only a null name is replaced; an empty name stays empty.
		if (name == null) {
			name = "NoName";
		}

		String descriptionName = name + "_searchDescription";		// The key field name is used for the [search description] field name

		String description = "";

		// Get the name of the entity required.
		String entityName = fieldList.getText("entity");
		if (entityName.equals("")) {
			out.println("<I><FONT color='#ff0000' size='3' face='Arial'>ERROR: linkEntity field '" + name + "' does not define an entity.</FONT></I>");
			return;
		}
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, entityName);
		if (entity == null) {
			out.println("<I><FONT color='#ff0000' size='3' face='Arial'>ERROR: linkEntity field '" + name +
					"' refers to unknown entity '" + entityName + "'.</FONT></I>");
			return;
		}

		// Get the length and the dimensions for the selected field
		int columns = NorbelioUtils.parseInt(fieldList.getText("columns"));
		int fieldlength = NorbelioUtils.parseInt(fieldList.getText("fieldLength"));
		// fieldLength falls back to columns, then to 20. Columns 32 with no fieldLength gives 32;
		// neither set gives 20.
		if (fieldlength <= 0) {
			fieldlength = columns;
		}
		if (fieldlength <= 0) {
			fieldlength = 20;
		}

		// Get the description for the specified key value.
		description = entity.getDescription(req, res, value);

		// Build the input xml for the XPC command
		String xpcName = entity.getScope() + "." + entity.getScopeType() + "." + entity.getName();
		String xml = "<xpc>\n" +
			"  <" + xpcName + " method='select' maxRecords='-2'>\n" +
			ModuleHelper.fixedFieldXmlForSearch(req, res, null, entity) +
			"  </" + xpcName + ">\n" +
			"</xpc>";

		// Also construct the list of description fields
		Vector<String> descriptionList = new Vector<String>();
		// Without a unique key the field cannot be built, so this throws rather than printing
		// inline.
		DDAttribute keyAttribute = entity.findUniqueKey();
		if (keyAttribute == null) {
			throw new EvnoriaException(JspField.class.getName() + ": No unique key defined for entity - " +
					entity.getName());
		}
		String keyField = keyAttribute.getName();

		int descLen = 0;
		int maxLength = 30;
		Enumeration<DDAttribute> attribs = entity.getDescriptionAttributes();
		while(attribs.hasMoreElements()) {
			DDAttribute attr = attribs.nextElement();
			long fldLen = attr.g_FieldLength();
			if (fldLen > 0) {
				descLen += fldLen;
			}
			descriptionList.addElement ( attr.getName() );
		}

		// Widen the field to hold the whole description
		if (descLen > maxLength) {
			maxLength = descLen;
		}


		//
		//	Write the prepared select object to the session
		// This is done when it is shown.  We will call jspPopupSearch to get it opened if needed
		//
		XData input = new XData(xml);
		HttpSession session = pageContext.getSession();
		// This store is found by the module argument, whereas jspSelect uses the session's
		// "module" attribute.
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, module, 0L);
		dataStoredInSession.setXml(prefix+name+"_xpcinput", input);

		// And the select parameters
		XData otherParam = new XData("<parameters/>");
		Document doc = otherParam.getDocument();
		XData.createChild(otherParam.getRootElement(), "keyField", keyField);
		// topLevel is the entity name as written in the field definition.
		XData.createChild(otherParam.getRootElement(), "topLevel", entityName);

		for (int cnt=0; cnt< descriptionList.size(); cnt++) {
			Element e=doc.createElement("keyDesc");
			String descElem = descriptionList.elementAt(cnt);
			XData.createChild(e, "name", descElem);


			otherParam.getRootElement().appendChild(e);
		}
		otherParam.notifyDocumentChanged();
		dataStoredInSession.setXml(prefix+name+"_selectparams", otherParam);



		out.println("<INPUT type='text' name='" + prefix + descriptionName + "' value=\"" + ServletUiModule.quotedString(description) +
				"\" size='" + fieldlength + "' maxlength='" + maxLength + "' READONLY class='textField'>");

		out.println("<INPUT type='hidden' name='" + prefix + name + "' value=\"" + ServletUiModule.quotedString(value) + "\">");


		// Put up the search image
		out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101,
				prefix+name + "_popupsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand",
			"onclick=\"jspPopupSearch('" + section + "_" + name + "'); return false\""));


		out.print(" ");
		out.print(ServletUiModule.jspImage(req, res, "icons/smallBack", 101,
				prefix+name + "_clearsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand",
			"onclick=\"clearSearch('" + section + "_" + name + "'); return false\""));
	}


	// Print a select box for the field
	public static void selectField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		int defaultDescLen = 100;

		try {
			String prefix = "";
			if (section != null && !section.equals("")) {
				prefix = section + "_";
			}

			// Format the text field, and see if it ought to be highlighted.
			String classStyle = "textField";
			String required = fieldList.getText("required");
			String mode = fieldList.getText("mode");				// This is used with 'required', and must be 'add' or 'edit'.
			int fieldLength = NorbelioUtils.parseInt(fieldList.getText("fieldLength"));
			if(fieldLength <= 0) {
				fieldLength = defaultDescLen;			// default for sizing select field
			}
			boolean fieldMandatory = false;

			// A field is mandatory only in add or edit mode. A mandatory linked select goes
			// through jspSelect in mode 902, which highlights it; the others use 905.
			if (NorbelioUtils.evaluateBooleanString(required) && (mode.equals("add") || mode.equals("edit"))) {
				classStyle = "textFieldHighlight";
				fieldMandatory = true;
			}

			// Get the other parameters.
			String name = fieldList.getText("name");

			// Process the special case of linkEntity and 'option' subelements.
			String linkEntity = fieldList.getText("./linkEntity");
			if (linkEntity.equals("")) {
				// No link entity, just match the options with the value provided.
				// Write out the Data
				String html = "<SELECT name='" + prefix + name + "' class='" + classStyle + "'>\n";

				// Add a list of options
				XNodes options = fieldList.getNodes("./option");
				options.first();
				while (options.next()) {
					String optValue = options.getText("value");
					// Selection compares the unconverted option value with value, before
					// textareaString is applied.
					String selected = optValue.equals(value) ? " selected" : "";
					String description = options.getText("description");
					optValue = XData.textareaString(optValue);
					description = XData.textareaString(description);
					if (description.length() > fieldLength) {
						description = description.substring(0, fieldLength) + "...";
					}
					html += "  <OPTION value=\"" + ServletUiModule.quotedString(optValue) + "\" " + selected + ">" + XData.htmlString(description) + "</OPTION>\n";
				}
				html += "</SELECT>\n";
				out.print(html);
				out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101,
						prefix+name + "_popupsearch", 12, 12, ServletUiModule.hiddenStyle() + ";cursor:hand", null));

			} else {
				// We have a linked entity, so the options are its records.
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				if (entity == null) {
					throw new EvnoriaException("Unknown linkEntity for select field: '" + linkEntity + "'");
				}

				// If the full list of descriptions is available, list it directly.
				XData entityData = entity.getDescriptionData(req, res);
				String dataStatus = entityData.getRootElement().getAttribute("status");
				// If the entity's description data is not "truncated", every record is listed
				// directly. Otherwise jspSelect builds the list from a filter.
				if (!dataStatus.equals("truncated")) {
					String html = "<SELECT name='" + prefix + name + "' class='" + classStyle + "'>\n";

					// Get the current option into the select list
					String selected = value.equals("") ? " selected" : "";
					html += "  <OPTION value='' " + selected + ">(none)</OPTION>\n";

					// Get a vector of descriptions against values for the entity - sorted by description
					Vector<DescriptionPair> desc = entity.getSortedDescriptions(req, res, true, value);
					Enumeration<DescriptionPair> enumx = desc.elements();
					while (enumx.hasMoreElements()) {
						DescriptionPair pair = enumx.nextElement();
						String key = pair.getValue();
						String description = pair.getDescription();

						if (description.length() > fieldLength) {
							description = description.substring(0, fieldLength) + "...";
						}
						selected = key.equals(value) ? " selected" : "";
						html += "  <OPTION value=\"" + ServletUiModule.quotedString(key) + "\"" + selected + ">" + XData.htmlString(description) +
							"</OPTION>\n";
					}
					html += "</SELECT>\n";
					out.print(html);
					out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101,
							prefix+name + "_popupsearch", 12, 12, ServletUiModule.hiddenStyle() + ";cursor:hand", null));

				} else {
					// Build the filter (for other entity)
					String xml = "<condition>\n  <filter>\n";

					// Add any values that attributes take from the session environment.
					Enumeration<DDAttribute> attribs = entity.getAttributes();
					while (attribs.hasMoreElements()) {
						DDAttribute attrib = attribs.nextElement();
						// Each attribute with set-value mode "E" adds a criterion named after its
						// environment name, with the value taken from the session.
						if (attrib.g_SetValueMode().equals("E")) {
							// Value comes from the environment of the session
							String envName = attrib.g_EnvironmentName();
							String envValue = XpcSecurity.getString(req, res, "phinza", envName);
							xml += "    <" + envName + ">" + XData.xmlFmt(envValue) + "</" + envName + ">\n";
						}
					}
					xml += "  </filter>\n" +
						"</condition>";

					// Use jspSelect to handle the linked entity
					AltLang lang = new AltLang(req, res, "phinza");
					String keyField = entity.findUniqueKey().getName();
					// These are joined with ';', for example "name;code", which jspSelect splits
					// again.
					StringBuffer keyDesc = new StringBuffer();
					Enumeration<DDAttribute> enumx = entity.getDescriptionAttributes();
					String sep = "";
					while(enumx.hasMoreElements()){
						DDAttribute attrib = enumx.nextElement();
						keyDesc.append(sep);
						keyDesc.append(attrib.getName());
						sep = ";";
					}

					if (fieldMandatory) {
						jspSelect(pageContext, out, lang, entity.getScopeType(), "phinza", entity.getName(),
								keyField, keyDesc.toString(), section, name, value, new XData(xml), 902);
					} else {
						jspSelect(pageContext, out, lang, entity.getScopeType(), "phinza", entity.getName(),
							keyField, keyDesc.toString(), section, name, value, new XData(xml));
					}
				}
			}
		}
		catch(XDataException e) {
			// Only XDataException is printed inline here; other exceptions reach the caller.
			out.print("JagField.selectField: Error accessing options for select field: " + e);
		}
	}


	// Print an image tag, using the value as its attributes
	public static void imageField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		try {
			// The values "", "0" and the text "null" all print as an empty value.
			if ( value == null || value.equals("") || value.equals("0") || value.equals("null") ) {
				value="";
			}
			out.print( "<img " + value + ">");

		}
		catch(Exception e) {
			out.print("JspField.imageField: Error accessing options for field: " + e);
		}
	}


	// Print the value as it is
	public static void customField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		try {
			// The values "", "0" and the text "null" print nothing.
			if ( value == null || value.equals("") || value.equals("0") || value.equals("null") ) {
				value="";
			}
			out.print( value );

		}
		catch(Exception e) {
			out.print("JspField.customField: Error accessing options for field: " + e);
		}
	}


	// Return true if the field is null, and the field has skipIfNull set to "Y" (or
	// maybe something begining with Y)
	public static boolean skipBecauseNull(XNodes fieldList, String value)
	{
		// value must not be null, and only "" counts as null here. Any skipIfNull starting with Y
		// or y, such as "yes", causes the skip.
		if (value.equals("")) {
			String skipIfNull = fieldList.getText("skipIfNull");
			if (skipIfNull.toUpperCase().startsWith("Y")) {
				return true;
			}
		}
		return false;
	}


	// Write out a TEXTAREA, by default 2 rows by 20 columns, with at most 80 columns.
	public static void textareaField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}

		// Get the other parameters.
		String name = fieldList.getText("name");

		// Start with default values
		String columns = fieldList.getText("columns");
		// columns defaults to 20, is capped at 80 and becomes 20 if not numeric, so "120" gives
		// "80" and "abc" gives "20". rows defaults to 2.
		if (columns.equals("")) {
			columns = "20";
		}
		String rows = fieldList.getText("rows");
		if (rows.equals("")) {
			rows = "2";
		}

		try {
			int num = Integer.valueOf(columns);
			if (num > 80) {
				columns = "80";
			}
		} catch(NumberFormatException e) {
			columns = "20";
		}

		// Format the text field, and see if it ought to be highlighted.
		String classStyle = "textField";
		String required = fieldList.getText("required");
		String mode = fieldList.getText("mode");				// This is used with 'required', and must be 'add' or 'edit'.
		if (NorbelioUtils.evaluateBooleanString(required) && (mode.equals("add") || mode.equals("edit"))) {
			classStyle = "textFieldHighlight";
		}

		String textAreaHTML = "<TEXTAREA rows=" + rows + " cols=" + columns + " name=" + prefix + name + " class=\"" + classStyle + "\">" + ServletUiModule.textareaString(value) + "</TEXTAREA>";
		out.print( textAreaHTML);
	}


	// Write out a text INPUT field. Date, date-time and time fields also get
	// calendar and clock images that call the page's javascript.
	public static void textField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();


		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}

		// Get the other parameters.
		String name = fieldList.getText("name");

		// Start with default values
		int columns = NorbelioUtils.parseInt( fieldList.getText("columns"));
		int fieldlength = NorbelioUtils.parseInt( fieldList.getText("fieldLength"));
		int maxlength = NorbelioUtils.parseInt( fieldList.getText("length"));
		// fieldLength falls back to columns. maxlength comes from the separate "length" element.
		if (fieldlength <= 0) {
			fieldlength = columns;		// default value
		}

		// Format the text field, and see if it ought to be highlighted.
		String classStyle = "textField";
		String required = fieldList.getText("required");
		String mode = fieldList.getText("mode");				// This is used with 'required', and must be 'add' or 'edit'.
		if (NorbelioUtils.evaluateBooleanString(required) && (mode.equals("add") || mode.equals("edit"))) {
			classStyle = "textFieldHighlight";
		}

		String fieldType = fieldList.getText("fieldType");


		if ( fieldType.equalsIgnoreCase("DATE")) {
			if ( value != null && ! value.equals("")) {
				// Date, date-time and time fields size themselves to the value, so a 10-character
				// date gets size 11. maxlength is never written for them.
				fieldlength = value.length() + 1;
			}
			out.print("<INPUT type='text' name='" + prefix+name + "' id='" + prefix+name + "' value=\"" +
					XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");

			// Display a calendar date input field for user input assistance
			String calImagePath = "/ttsvr/images/calendar/cal.gif";
			String clockImagePath = "/ttsvr/images/calendar/clock.gif";

			// The date format depends on the session.
				DateUtilsSession dt = new DateUtilsSession(req, res);
				String format = dt.getJSDateFormat();

			out.print("<img width='20' height='14' src='" + calImagePath + "' name='" + prefix+name + "_trigger' id='" + prefix+name + "_trigger' style='cursor: pointer;' title='Date selector' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"showCalendar('" + prefix+name + "', '" + format + "', false);\" />");
			out.print("<img width='16' height='16' src='" + clockImagePath + "' name='" + prefix+name + "_trigger_clock' id='" + prefix+name + "_trigger_clock' style='cursor: pointer;' title='Set to current' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"setCurrentDate('" + prefix+name + "', '" + format + "', true);\" />");

		} else if ( fieldType.equalsIgnoreCase("DATETIME")) {
			if ( value != null && ! value.equals("")) {
				fieldlength = value.length() + 1;
			}
			out.print("<INPUT type='text' name='" + prefix+name + "' id='" + prefix+name + "' value=\"" +
					XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");

			// The date-time format depends on the session.
				DateUtilsSession dt = new DateUtilsSession(req, res);
				String format = dt.getJSDateTimeFormat();


			String calImagePath = "/ttsvr/images/calendar/cal.gif";
			String clockImagePath = "/ttsvr/images/calendar/clock.gif";

			out.print("<img width='20' height='14' src='" + calImagePath + "' name='" + prefix+name + "_trigger' id='" + prefix+name + "_trigger' style='cursor: pointer;' title='Date selector' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"showCalendar('" + prefix+name + "', '" + format + "', false);\" />");
			out.print("<img width='16' height='16' src='" + clockImagePath + "' name='" + prefix+name + "_trigger_clock' id='" + prefix+name + "_trigger_clock' style='cursor: pointer;' title='Set to current' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"setCurrentDate('" + prefix+name + "', '" + format + "', true);\" />");

		} else if ( fieldType.equalsIgnoreCase("TIME")) {
			if ( value != null && ! value.equals("")) {
				fieldlength = value.length() + 1;
			}

			// The time format depends on the session.
			DateUtilsSession dt = new DateUtilsSession(req, res);
			out.print("<INPUT type='text' name='" + prefix+name + "' id='" + prefix+name + "' value=\"" +
					XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");


			String format = dt.getJSTimeFormat();
			out.print("<img width='16' height='16' src='/ttsvr/images/calendar/clock.gif' id='" + name + "_trigger' style='cursor: pointer;' title='Time selector' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"showCalendar('" + prefix+name + "', '" + format + "', true);\" />");


		} else if ( maxlength > 0 ) {
			// maxlength is written only when length is positive.
			out.print("<INPUT type='text' name='" + prefix+name + "' id='" + prefix+name + "' value=\"" +
					XData.quotedString(value) + "\" size='" + fieldlength + "' maxlength='" + maxlength + "' class='" + classStyle + "'>");

		} else {
			// write out the DATA
			out.print("<INPUT type='text' name='" + prefix+name + "' id='" + prefix+name + "' value=\"" +
					XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");

		}
	}


	// Wrapper which runs an XPC with the security details from the session.
	// The root of the output must be one of the semicolon separated types in expectedRoot, if that is given.
		@Deprecated
	public static XData xpc(HttpServletRequest req, HttpServletResponse res,
			XData input, String expectedRoot) throws EvnoriaException
	{
		HttpSession session = req.getSession();
		XpcSecurity securityDetails = (XpcSecurity)session.getAttribute(XpcSecurity.securityDetailsSessionName("phinza"));
		// Missing security details mean the session holds no login, so the call throws before
		// running anything.
		if (securityDetails == null) {
			logger.debug("Session timeout - no security details (but the module seems to exist!)");
			throw new EvnoriaException("JagField - cannot perform Xpc - not logged in");
		}
		Xpc xpc = new Xpc(securityDetails);

		// Execute XPC
		XData output = xpc.op(input);

		// Check if the XPC was successful.
		if (expectedRoot != null) {
			boolean matched = false;
			String rootType = output.getRootType();
			String newTypes = expectedRoot;
			// "select;notfound" accepts either root, and empty entries are ignored. Matching is
			// case-sensitive. An empty expectedRoot matches nothing and throws.
			while (!newTypes.equals("")) {
				int index = newTypes.indexOf(";");
				String type;
				if (index < 0) {
					type = newTypes;
					newTypes = "";
				} else {
					type = newTypes.substring(0, index);
					newTypes = newTypes.substring(index + 1);
				}
				if (!type.equals("")) {
					if (rootType.equals(type)) {
						matched = true;
						break;
					}
				}
			}
			if (!matched) {
				throw new XpcException("UiModule.xpc: operation returned unexpected root (" + rootType + ")");
			}

			return output;
		} else {
			// No checking the validity of the result
			return output;
		}
	}



	// Get the display value of a field so it can be put in a table.
	// On error the value itself is returned.
	public static String getTableDisplay(PageContext pageContext,
			XNodes fieldList, String value) throws EvnoriaException, IOException, ServletException
	{

		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		try {
			// Process the special case of linkEntity and 'option' subelements.
			String description = value;		// If we can't find a description, use the element
			String linkEntity = fieldList.getText("./linkEntity");
			if (linkEntity.equals("")) {
				XNodes options = fieldList.getNodes("./option");
				options.first();
				while (options.next()) {
					String optValue = options.getText("value");
					if (optValue.equals(value)) {
						description = options.getText("description");
						break;
					}
				}
				return description;

			} else {
				// We have a linkEntity, so the label is the description for this key value.
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				if (entity == null) {
					throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
				}
				// Unlike fixedField, an empty entity description is returned as it is, not
				// replaced by value.
				description = entity.getDescription(req, res, value);
				return description;
			}
		}
		catch(EvnoriaException e) {
			// Any EvnoriaException gives back the raw value.
			return value;
		}
	}

	// Evaluate an XML expression, recursively. For example:
	//  <expr op="*">
	//   <field type="double">10</field>
	//   <expr op="+">
	//    <field>cost</field>
	//    <field type="double">20</field>
	//   </expr>
	//  </expr>
	// Elements with no type (or type "entity") name a field in the source,
	// other elements hold a literal value.
	public static double EvaluateExpressionDouble(XNodes source, Node fd) {

		//	Since we are in a loop we'll keep the intermediate results
		//	Additions start at 0 and multiplications /divisions start at 1

		Element elem = (Element)fd;
		String operator = elem.getAttribute("op");
		double result;
		// "*" and "/" start from 1 and every other op starts from 0, so a missing or unknown op
		// sums its operands. For the example above, with cost 5, the result is 10 * (5 + 20) =
		// 250.
		if (operator.equals("*") || operator.equals("/")) {
			result = 1.0;
		} else {
			result = 0.0;
		}
		NodeList grandChildren = fd.getChildNodes();
		boolean firstEntry = true;
		// The first element operand becomes the running result for "-" and "/"; later operands are
		// subtracted or divided in. A divisor of zero is skipped rather than applied. For example,
		// op "/" over 100, 4, 0, 5 gives 100 / 4 / 5 = 5.
		for (int i=0; i<grandChildren.getLength(); i++) {
			Node node = grandChildren.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element criteria = (Element)node;
				String field = criteria.getNodeName();
					// A nested expr is evaluated on its own with its own op, and its result is
					// combined with this op like any other operand.
					if (field.equals("expr")) {
						double retVal = 0.0;
						if (operator.equals("*")) {
							result *= EvaluateExpressionDouble(source, node);
						} else if (operator.equals("/")) {

							retVal = EvaluateExpressionDouble(source, node);
							if (retVal != 0.0) {
								if (firstEntry) {
									result = retVal;
								} else {
									result /= retVal;
								}
							}
						} else if (operator.equals("-")) {
							if (firstEntry) {
								result = EvaluateExpressionDouble(source, node);
							} else {
								result -= EvaluateExpressionDouble(source, node);
							}
						} else {
							result += EvaluateExpressionDouble(source, node);
						}
					} else {
						String fieldValue = XData.getText(criteria);
						String type = criteria.getAttribute("type");
						if (operator.equals("*")) {
							// An operand with no type, or type "entity", names a field to read
							// from source. Any other type holds a literal number.
							if (type.equals("") || type.equals("entity")) {
								//	we need to get the value from the source node
								result *= NorbelioUtils.parseDouble(source.getText(fieldValue));
							} else {
								result *= NorbelioUtils.parseDouble(fieldValue);
							}
						} else if (operator.equals("/")) {
							double divisor = 0;
							if (type.equals("") || type.equals("entity")) {
								divisor = NorbelioUtils.parseDouble(source.getText(fieldValue));
							} else {
								divisor = NorbelioUtils.parseDouble(fieldValue);
							}
							if (divisor != 0.0) {
								if (firstEntry) {
									result = divisor;
								} else {
									result /= divisor;
								}
							firstEntry = false;
						}
						} else if (operator.equals("-")) {
							if (type.equals("") || type.equals("entity")) {
								if (firstEntry) {
									//	we need to get the value from the source node
									result =  NorbelioUtils.parseDouble(source.getText(fieldValue));
								} else {
									result -= NorbelioUtils.parseDouble(source.getText(fieldValue));
								}
							} else {
								if (firstEntry) {
									result = NorbelioUtils.parseDouble(fieldValue);
								} else {
									result -= NorbelioUtils.parseDouble(fieldValue);
								}
							}
						} else {
							if (type.equals("") || type.equals("entity")) {
								//	we need to get the value from the source node
								result += NorbelioUtils.parseDouble(source.getText(fieldValue));
							} else {
								result += NorbelioUtils.parseDouble(fieldValue);
							}
						}
					}
				// Set after every element child, so only the first element operand is taken as the
				// starting value.
				firstEntry = false;
			}
		}
		return result;
	}

	public static int EvaluateExpressionInteger(XNodes source, Node fd) {

		//	Since we are in a loop we'll keep the intermediate results
		//	Additions start at 0 and multiplications /divisions start at 1

		Element elem = (Element)fd;
		// Same rules as EvaluateExpressionDouble, but operands are parsed as int and all
		// arithmetic stays in int.
		String operator = elem.getAttribute("op");
		int result;
		if (operator.equals("*") || operator.equals("/")) {
			result = 1;
		} else {
			result = 0;
		}
		NodeList grandChildren = fd.getChildNodes();
		boolean firstEntry = true;
		for (int i=0; i<grandChildren.getLength(); i++) {
			Node node = grandChildren.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element criteria = (Element)node;
				String field = criteria.getNodeName();
				if (field.equals("expr")) {
					int retVal = 0;
					if (operator.equals("*")) {
						result *= EvaluateExpressionInteger(source, node);
					} else if (operator.equals("/")) {
						retVal = EvaluateExpressionInteger(source, node);
						if (retVal != 0.0) {
							if (firstEntry) {
								result = retVal;
							} else {
								// This is integer division and truncates toward zero, so 7 / 2
								// gives 3. Products and sums wrap silently on int overflow.
								result /= retVal;
							}
						}
					} else if (operator.equals("-")) {
						if (firstEntry) {
							result = EvaluateExpressionInteger(source, node);
						} else {
							result -= EvaluateExpressionInteger(source, node);
						}
					} else {
						result += EvaluateExpressionInteger(source, node);
					}
				} else {
					String fieldValue = XData.getText(criteria);
					String type = criteria.getAttribute("type");
					if (operator.equals("*")) {
						if (type.equals("") || type.equals("entity")) {
							//	we need to get the value from the source node
							result *= NorbelioUtils.parseInt(source.getText(fieldValue));
						} else {
							result *= NorbelioUtils.parseInt(fieldValue);
						}
					} else if (operator.equals("/")) {
						int divisor = 0;
						if (type.equals("") || type.equals("entity")) {
							divisor = NorbelioUtils.parseInt(source.getText(fieldValue));
						} else {
							divisor = NorbelioUtils.parseInt(fieldValue);
						}
						if (divisor != 0.0) {
							if (firstEntry) {
								result = divisor;
							} else {
								result /= divisor;
							}
						}
					} else if (operator.equals("-")) {
						if (type.equals("") || type.equals("entity")) {
							// we need to get the value from the source node
							if (firstEntry) {
								result = NorbelioUtils.parseInt(source.getText(fieldValue));
							} else {
								result -= NorbelioUtils.parseInt(source.getText(fieldValue));
							}
						} else {
							if (firstEntry) {
								result = NorbelioUtils.parseInt(fieldValue);
							} else {
								result -= NorbelioUtils.parseInt(fieldValue);
							}
						}
					} else {
						if (type.equals("") || type.equals("entity")) {
							//	we need to get the value from the source node
							result += NorbelioUtils.parseInt(source.getText(fieldValue));
						} else {
							result += NorbelioUtils.parseInt(fieldValue);
						}
					}
				}
				firstEntry = false;
			}
		}
		return result;
	}

	// If the column's 'value' element has type="expression", evaluate its 'expr'
	// element against the row, as a double if return="double" and otherwise as an integer.
	// Returns "" if there is no expression.
	public static String checkExpression(XNodes rows, XNodes cols) throws XDataException, EvnoriaException, IOException, ServletException	 {
		Node child = null;
		try {
			// Any failure to find a value element returns "" rather than throwing.
			child = cols.getNode("value", 1);
		}
		catch (Exception e) {
			// No expression evaluation possible
			return "";
		}
		if (child.getNodeType() != Node.ELEMENT_NODE) {
			return "";
		}
		Element elem = (Element)child;
		String type = elem.getAttribute("type");
		// Only type "expression" is evaluated; any other type gives "".
		if (type.equals("expression")) {
			// Get the return type
			String returnValue = elem.getAttribute("return");

			child = cols.getNode("value/expr", 1);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				elem = (Element)child;
				// A return of "double" gives text such as "250.0". Anything else gives an int,
				// such as "250".
				if (returnValue.equals("double")) {
					double dResult = 0.0;
					dResult = EvaluateExpressionDouble(rows, child);
					return dResult + "";
				} else {
					int iResult = 0;
					iResult = EvaluateExpressionInteger(rows, child);
					return iResult + "";
				}
			}
		}
		return "";
	}


	//
	// Helper function to get a field name from the attribute details.
	//
	public static String jspGetFieldName(PageContext pageContext,
			AltLang lang, String scopeType, String scope, String entityName, String attributeName, String section, String fieldName)
			throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		//
		//	Get the attribute
		//
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		// The attribute is looked up only for its multi-language flag, but an unknown entity or
		// attribute still throws.
		if (entity == null) {
			throw new EvnoriaException("JagField.field() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
		}
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null) {
			throw new EvnoriaException("JagField.field() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
		}

		// Prefix the name with the section.
		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}

		// Allow for the use of an alternate language.
		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		// Section "addSection" and field "notes" give "addSection_notes", or
		// "addSection_notesAltLang" when an alternate language is in use and the attribute is
		// multi-language.
		String name = prefix + fieldName;
		if (lang.useAlternateLanguage() && attribute.g_MultiLanguage()) {
			name += "AltLang";
		}
		return name;
	}


	public static void jspField(PageContext pageContext, JspWriter out,
			String module, AltLang lang, String scopeType, String scope, String entityName, String attributeName,
			String section, String fieldName, XmlSectionDefinition fd, String value, String fieldType, int row, int col, XData filterData, int mode)
			throws ServletException, IOException, EvnoriaException
	{
		if (fieldType == null) {
			fieldType = "";			// To make following if statements easier.
		}

		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");

		// Allow for alternate languages (use lang parameter if supplied)

		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}

		// Get the DDEntity and DDAttribute from the scopeType, scope, entity and attribute.name!
		DDEntity entity = null;

		DDAttribute attribute = null;
		// Permission and visibility checks apply only to scope type "D". For other scope types
		// attribute stays null, so nothing is highlighted as required.
		if (scopeType.equals("D")) {
			entity = NorbeLio.findEntity(scopeType, scope, entityName);
			if (entity == null) {
				throw new ServletException("JagField.jspHeading() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
			}
			attribute = entity.findAttribute(attributeName);
			if (attribute == null) {
				throw new ServletException("JagField.jspHeading() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
			}

			//
			//  Check the permissions for the operation required by this mode.
			//
			String operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
			if (mode == 903 || mode == 902) {
				operationReq = DDPermissionPlugin.PERMISSION_EDIT;

			} else if (mode == 905) {
				operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
			}

			String privilegeMode = attribute.g_PrivilegeMode();
			String privilegeName = attribute.g_PrivilegeName();
			DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);

			String operation = plugin.permittedOperation(sec, privilegeName, operationReq);

			if (operation.equals(DDPermissionPlugin.PERMISSION_EDIT)) {
				// The action will be allowed as requested - fine.

			} else if (operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
				// We want an EDIT action, but the best we'll get is DISPLAY.
				// Switch the mode
				if (mode == 903 || mode == 902) {
					mode = 905;
				}

			} else {
				// Nothing is allowed. Bail out
				return;
			}


			// Hidden attributes are written as hidden fields.
			String initialVisibility = attribute.g_InitialVisibility();
			// Visibility "I" or "N" writes a hidden input under the name from jspGetFieldName, so
			// the AltLang name is used when it applies.
			if (initialVisibility.equals("I") ||
					initialVisibility.equals("N")) {
				fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);

					// write out the DATA
					out.print("<INPUT type='hidden' name='" + fieldName + "' id='" + fieldName + "' value=\"" +
							XData.quotedString(value) + "\">\n");
				return;
			}
		}

		String classStyle = "textField";

		// The required highlight applies only in modes 903 and 902 and only when an attribute was
		// found.
		if (attribute != null &&
				(mode == 903 ||
						mode == 902) &&
						attribute.g_Required()) {
			classStyle = "textFieldHighlight";
		}

		// fieldType has nothing to do with the underlying data attribute (e.g. int)
		// but is just indicating the type of the form element required
		if (fieldType.equalsIgnoreCase("textarea")) {

			String columnString = "";
			String rowString = "";

			// A column or row count that is not positive omits that attribute.
			if (col>0) {
				columnString=(" cols='" + col +"'");
			}
			if (row>0) {
				rowString=(" rows='" + row +"'");
			}

				String textMode = "";
				// Mode 905 makes the textarea read-only with the display style.
				if (mode == 905) {
					textMode = " readonly";
					classStyle = "textFieldDisplay";
				}

				fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);

				out.print ("<TEXTAREA class='" + classStyle + "'" + rowString + columnString + "' name='" + fieldName + "' "+ textMode +">" + XData.textareaString(value) + "</TEXTAREA>\n");

		} else if (fieldType.equalsIgnoreCase("textfield")) {

			String columnString = "";

			if (col > 0) {
				columnString=(" size='" + col + "'");
			}

			String textMode = "";
			if (mode == 905) {
				textMode = "readonly";
			}

			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);

			// write out the DATA
			out.print("<INPUT type='text' name='" + fieldName + "' id='" + fieldName + "' " + columnString + " value=\"" +
					XData.quotedString(value) + "\" class='" + classStyle + "' " + textMode + ">\n");

		} else if (fieldType.equalsIgnoreCase("checkbox")) {
			// This accepts Y or T in any case, not the YES or true of checkboxField. When checked,
			// the box always posts "true".
			boolean checked = false;

			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);

			String disabled = "";
			// A disabled checkbox is not posted with the form, so in mode 905 the field is absent
			// from the request.
			if (mode == 905) {
				disabled = "disabled='true'";
			}

			// The value is checked if it is "Y" or "T".
			if (value.equalsIgnoreCase("Y")  || value.equalsIgnoreCase("T")) {
				checked = true;
			}

			if (checked) {
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='true' checked " + disabled + ">");
			}
			else {
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='true' " + disabled + ">");
			}
		} else if (fieldType.equalsIgnoreCase("datefield")) {
			String textMode = "";
			if (mode == 905) {
				textMode = "readonly";
			}

			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			// The default size is 10, or the value's length plus 1 when there is a value.
			int fieldlength = 10;
			if ( value != null && ! value.equals("")) {
				fieldlength = value.length() + 1;
			}
			out.print("<INPUT type='text' name='" + fieldName + "' id='" + fieldName + "' value=\"" +
					XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "' " + textMode + ">");

			// Display a calendar date and input field for user input assistance
			if (mode != 905) {
				DateUtilsSession dt = new DateUtilsSession(req, res);
				String format = dt.getJSDateFormat();
				String calImagePath = "/ttsvr/images/calendar/cal.gif";
				String clockImagePath = "/ttsvr/images/calendar/clock.gif";

				out.print("<img width='20' height='14' src='" + calImagePath + "' name='" + fieldName + "_trigger' id='" + fieldName + "_trigger' style='cursor: pointer;' title='Date selector' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"showCalendar('" + fieldName + "', '" + format + "', false);\" />");
				out.print("<img width='16' height='16' src='" + clockImagePath + "' name='" + fieldName + "_trigger_clock' id='" + fieldName + "_trigger_clock' style='cursor: pointer;' title='Set to current' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"setCurrentDate('" + fieldName + "', '" + format + "', true);\" />");
			}
		} else if (fieldType.equalsIgnoreCase("select")) {
			// select ignores mode and fd and goes through the shorter jspSelect, which uses mode
			// 905. keyField and keyDesc come from filterData.
			jspSelect(pageContext, out, lang, scopeType, scope, entityName, null, null, section, fieldName, value, filterData);

		} else {
			// Use the field definition from the attribute.
			jspField(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, section, fieldName, fd, value, mode);

		}
	}


	public static boolean jspFieldAllowed(PageContext pageContext, JspWriter out,
			String module, AltLang lang, DDAttribute attribute, String section, String fieldName, XmlSectionDefinition fd, String value, int mode)
			throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		DDEntity entity = attribute.getEntity();

		// Allow for alternate languages (use lang parameter if supplied)
		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		//	Note: Although we're only using the alternate language field if the current
		//		  language is a user specified one, we need to check that the attribute
		//		  supports multiple languages, otherwise we may get some weird problems
		//		  with the field we are copying to not being a valid type.
		int langMode = (lang.useAlternateLanguage() && attribute.g_MultiLanguage()) ? 502 : 501;

		// Be sure to use the alternate language version of the attribute if appropriate.
		if (fd == null) {
			fd = new XmlSectionDefinition();
		}
		// Only the definition builder decides here; the permission plugin is not consulted.
		fd.stripEverythingExceptFunctions();

		// We want to get just the definition of one field, not the other fields with it,
		// so we have a bit of an effort to do that.
		// Use the field description builder, but then throw away all but the first 'field'.
		ServletUiModule.fieldDefinition(req, res, fieldName, entity, attribute, fd, mode, null, 3, null, langMode);

		// Get the definition
		XData def = fd.getDefinition();

		// Get the first field from it
		try {
			XNodes fields = def.getNodes("/*/field");
			if (fields.next() == false) {
				return false;		// Not allowed
			} else {
				return true;
			}

		} catch(XDataException e) {
			// No field defined. This is weird, as ServletUiModule.fieldDefinition should be throwing
			// an exception if the field is not allowed in this mode.
			return true;		// Allowed
		}
	}

	public static String getValue(PageContext pageContext,
			String keyField, String linkEntity, String keyValue, AltLang lang)
			throws XDataException, EvnoriaException
	{
		String value = "";
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		// Build the input xml for the XPC command
		String name = "phinza." + "D" + "." + linkEntity;
		String xml = "<xpc>\n" +
			"  <" + name + " method=\"select\">\n" +
			"    <" + keyField + ">" + XData.xmlFmt(keyValue) + "</" + keyField + ">\n" +
			"  </" + name + ">\n" +
			"</xpc>";

		XData output = xpc(req, res, new XData(xml), "select;notfound");
		// A notfound reply gives "". Otherwise the record's "name" field is read through lang.
		if (output.getRootType().equals("notfound")) {
			// Record not found
			value = "";

		} else {
			// Get the 'name' field.
			value = output.getText(lang, "/*/*/name");
		}
		return value;
	}

}

package com.evnoria.ui;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import norbelio.misc.AjaxUIM;
import norbelio.misc.ModuleHelper;
import norbelio.misc.RPanel;
import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;
import norbelio.repository.RepositoryException;

/**
 * The context of one request to a UI module: the request and response, the module, its login,
 * its input and its stored data (named values and XML, kept between requests).
 */
public class UimHelper extends UimData {

	private UiModule uim;
	private HttpServletRequest req;
	private HttpServletResponse res;

	public UimHelper(UiModule uim, HttpServletRequest req, HttpServletResponse res, UimDataStoredInSession data) {
		// The login is taken from the session data once, here. A later setCredentials on that data
		// is not seen by this helper.
		super(data, data.getCredentials());
		this.uim = uim;
		this.req = req;
		this.res = res;
	}

	/*
	 * Request
	 */

	/**
	 * A parameter of the request, or null when it has none, or when the request's parameters
	 * are not for the module (UiModule.setIgnoreRequestParameters). Parameters whose encoding
	 * the request does not give are read as UTF-8.
	 */
	public static String getRequestValue(HttpServletRequest req, String name) {
		// Checked first: when parameters are ignored, the encoding is not set either.
		if (UiModule.ignoreRequestParameters(req)) {
			return null;
		}
		// This must happen before the first parameter is read. Once the container has parsed the
		// parameters, setting the encoding has no effect.
		if (req.getCharacterEncoding() == null) {
			try {
				req.setCharacterEncoding("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported
			}
		}
		return req.getParameter(name);
	}

	public static String getRequestParameter(HttpServletRequest req, String name) {
		return getRequestValue(req, name);
	}

	public String getRequestValue(String name) {
		return getRequestValue(req, name);
	}

	public String getRequestParameter(String name) {
		return getRequestValue(req, name);
	}

	/**
	 * A request parameter as a number; -1 if absent or not a number (GenericTableEditUIM tests
	 * its row and link button indexes against -1).
	 */
	public int getRequestInteger(String name) {
		String value = getRequestValue(name);
		try {
			// Surrounding spaces are allowed, so " 12 " gives 12. A posted "-1" parses too and
			// looks the same as an absent parameter.
			return (value == null) ? -1 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public HttpServletRequest getRequest() {
		return req;
	}

	public HttpServletResponse getResponse() {
		return res;
	}

	/**
	 * A text in the language of the module's login, with params put into it (may be null).
	 */
	public String getString(String text, Object[] params) throws EvnoriaException {
		// Texts are looked up under the module's class name.
		return getLang().getString(text, params, getUimClassName());
	}

	/*
	 * Input
	 */

	/**
	 * A value of the module's input (an XPath, or the name of an element under the root); ""
	 * when there is none.
	 */
	public String getInput(String name) throws XDataException {
		return getDataStoredInSession().getInput(name);
	}

	public String getMandatoryInput(String name) throws EvnoriaException {
		return getDataStoredInSession().getMandatoryInput(name);
	}

	/**
	 * True on the first request after the module was entered.
	 */
	public boolean justEntered() {
		return getDataStoredInSession().justEntered();
	}

	public void resetJustEntered() {
		getDataStoredInSession().resetJustEntered();
	}

	/*
	 * Sections
	 */

	/**
	 * Show a panel of the module (uim.&lt;class&gt;.xml) in a section: forward to the JSP of the
	 * panel's section type.
	 */
	public UimResult forwardToPanel(String section, RPanel panel) throws EvnoriaException, ServletException, IOException {
		// Only AjaxUIM modules can show panels; for any other module the cast throws
		// ClassCastException.
		return ((AjaxUIM) uim).forwardToPanel(req, res, section, panel);
	}

	public UimResult forwardToPanel(int section, RPanel panel) throws EvnoriaException, ServletException, IOException {
		// E.g. section 2 becomes "section2".
		return forwardToPanel("section" + section, panel);
	}

	public UimResult forward_internal(String url) throws UiModuleException, ServletException, IOException {
		return uim.forward_internal(req, res, url);
	}

	/**
	 * Store the field definition of a mode (panel) of a section.
	 */
	public void setSectionDefinition(String section, String mode, XData definition) {
		setXml(sectionDefinitionName(section, mode), definition);
	}

	public void setSectionDefinition(String section, RPanel panel, XData definition) {
		setSectionDefinition(section, panel.getName(), definition);
	}

	public void setSectionDefinition(String section, String mode, XmlSectionDefinition definition) throws EvnoriaException {
		setSectionDefinition(section, mode, definition.getDefinition());
	}

	public void setSectionDefinition(int section, RPanel panel, XmlSectionDefinition definition) throws EvnoriaException {
		setSectionDefinition("section" + section, panel.getName(), definition.getDefinition());
	}

	/**
	 * Sort the rows of a table field of a section's definition: the XML named by the field's
	 * tableData, rows at its rowData, by the child element sortValue ('#' prefix: numerically).
	 * The sort value is kept as "&lt;definition name&gt;_sortValue".
	 */
	public void sortXmlTable(String section, String mode, String tableName, String sortValue) throws EvnoriaException {
		String definitionName = sectionDefinitionName(section, mode);
		XNodes field = findTableField(definitionName, tableName);
		// The table XML must already be stored; 0 means fail at once rather than wait.
		XData table = getXml(field.getText("tableData"), 0);
		table.sortElements(field.getText("rowData"), sortValue, true);
		// Stored under e.g. "section1_list_fieldDefinition_sortValue".
		setValue(definitionName + "_sortValue", sortValue);
	}

	/**
	 * Sort by a column of the table (0 = first column): by that column's value element.
	 */
	public void sortXmlTable(String section, String mode, String tableName, int columnNo) throws EvnoriaException {
		XNodes field = findTableField(sectionDefinitionName(section, mode), tableName);
		XNodes columns = field.getNodes("column");
		// Column elements are counted from 0. The sort key is the column's value element, or its
		// name when value is empty. A columnNo past the last column falls through to the
		// exception.
		for (int i = 0; columns.next(); i++) {
			if (i == columnNo) {
				String value = columns.getText("value");
				sortXmlTable(section, mode, tableName, value.equals("") ? columns.getText("name") : value);
				return;
			}
		}
		throw new UiModuleException("Table " + tableName + " has no column " + columnNo);
	}

	public void sortXmlTable(String section, RPanel panel, String tableName, String sortValue) throws EvnoriaException {
		sortXmlTable(section, panel.getName(), tableName, sortValue);
	}

	public void sortXmlTable(String section, RPanel panel, String tableName, int columnNo) throws EvnoriaException {
		sortXmlTable(section, panel.getName(), tableName, columnNo);
	}

	public void sortXmlTable(int section, RPanel panel, String tableName, String sortValue) throws EvnoriaException {
		sortXmlTable("section" + section, panel.getName(), tableName, sortValue);
	}

	public void sortXmlTable(int section, RPanel panel, String tableName, int columnNo) throws EvnoriaException {
		sortXmlTable("section" + section, panel.getName(), tableName, columnNo);
	}

	private XNodes findTableField(String definitionName, String tableName) throws EvnoriaException {
		// The definition must already be stored; this fails at once otherwise.
		XNodes fields = getXml(definitionName, 0).getNodes("/*/field");
		while (fields.next()) {
			// A field may have several name elements, and any match selects it. The returned
			// cursor is left on the matching field.
			XNodes names = fields.getNodes("name");
			while (names.next()) {
				if (names.getText(".").equals(tableName)) {
					return fields;
				}
			}
		}
		throw new UiModuleException("Definition " + definitionName + " has no table " + tableName);
	}

	/*
	 * Context
	 */

	public UiModule getUim() {
		return uim;
	}

	public String getUimClassName() {
		return uim.getClass().getName();
	}

	/**
	 * The URL of the module's servlet, ready to have ?param= appended.
	 */
	public String servletUrl() {
		// E.g. context "/app" and class com.x.Y give "/app/servlet/com.x.Y".
		return req.getContextPath() + "/servlet/" + getUimClassName();
	}

	public Xpc getXpc() {
		// A new Xpc on every call, under the login given at construction.
		return new Xpc(getCredentials());
	}

	public String cfgFilename(String subDirectory, String filename) throws RepositoryException {
		return TtConfig.cfgFilename(subDirectory, filename);
	}

	/**
	 * The heading of an entity's column, in the language of the module's login.
	 */
	public String getEntityColumnHeading(DDEntity entity, String attributeName) throws EvnoriaException {
		return ServletUiModule.getEntityColumnHeading(getLang(), entity, attributeName);
	}

	/*
	 * Other
	 */

	/**
	 * Runs an XPC request under the module's login and checks the root of the reply is one of
	 * expectedRoots (semicolon separated; null accepts any). With saveAs, the reply is also kept
	 * in the module's data under that name.
	 */
	public XData xpc(XData input, String expectedRoots, String saveAs) throws EvnoriaException {
		return uim.xpc(req, res, input, expectedRoots, saveAs);
	}

	/**
	 * The XPC elements for insert/update, from the request's values of the definition's
	 * fields that have saveAs.
	 */
	public String xmlUpdateFromReply(XData definition, int section) throws EvnoriaException {
		// Parameters are read with the section prefix: field "amount" of section 2 comes from
		// "section2_amount".
		return ModuleHelper.xmlSelectFromReply(sectionRequest(section), definition, null, null);
	}

	/**
	 * The request as seen by one section of a plain form page: its fields are posted as
	 * "section&lt;N&gt;_&lt;name&gt;" (as JspField names them).
	 */
	private HttpServletRequest sectionRequest(final int section) {
		// Only getParameter is redirected; getParameterValues and getParameterMap still see the
		// unprefixed names.
		return new HttpServletRequestWrapper(req) {
			@Override
			public String getParameter(String name) {
				return super.getParameter("section" + section + "_" + name);
			}
		};
	}

	public String xmlUpdateFromReply(DDEntity entity, XData definition) throws EvnoriaException {
		// Reads the request's parameters without a section prefix, unlike the section variants.
		return ModuleHelper.xmlSelectFromReply(req, definition, null, entity);
	}

	/**
	 * The XPC elements for a search, from the request's values of the definition's fields; a
	 * field without saveAs that names an attribute of the entity is sent under its name.
	 */
	public String xmlSearchFromReply(DDEntity entity, XData definition, int dummy) throws EvnoriaException {
		// The saveAs elements below are added to def, which is built anew from the definition's
		// XML.
		XData def = new XData(definition.getXml());
		XNodes fields = def.getNodes("/*/field");
		while (fields.next()) {
			String name = fields.getText("name");
			if (fields.getText("saveAs").equals("") && entity.findAttribute(name) != null) {
				// A field that already has saveAs keeps it. Only fields naming one of the entity's
				// attributes get one added.
				XData.createChild((Element) fields.getCurrentNode(), "saveAs", name);
			}
		}
		// Called after changing the DOM through createChild and before def is read again.
		def.notifyDocumentChanged();
		return ModuleHelper.xmlSelectFromReply(req, def, null, entity);
	}

	public String xmlSelectFromReply(XData definition, int section, String mode, DDEntity entity) throws EvnoriaException {
		return ModuleHelper.xmlSelectFromReply(sectionRequest(section), definition, mode, entity);
	}

	public UimResult jumpBack() throws EvnoriaException, ServletException, IOException {
		// Only ServletUiModule modules can jump; for any other module the cast throws
		// ClassCastException.
		return ((ServletUiModule) uim).jumpBack(req, res);
	}

	/**
	 * Uses the req, res and uh passed in, not this helper's own.
	 */
	public UimResult jumpForwardToModule(HttpServletRequest req, HttpServletResponse res, UimHelper uh, String uimClass, XData input,
			XData returnInput) throws EvnoriaException, ServletException, IOException {
		return ((ServletUiModule) uim).jumpForwardToModule(req, res, uh, uimClass, input, returnInput);
	}
}

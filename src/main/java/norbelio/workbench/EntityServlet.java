/*
 * Runs the per-tab editor for one data-dictionary entity. Each GET or POST finds the tab and, if
 * asked, closes it. Otherwise it finds or creates the entity named in the tab, writes the posted
 * form fields into it and saves it. It then acts on at most one button or action parameter and
 * renders the JSP for the current sub-tab. State between requests lives in the FsaTab values
 * scope, scopeType, entity, entityTab, attributeTab, editor, rowNo and pageNo, which the static
 * newTab methods set up. When the look-and-feel setting is empty, many actions forward straight to
 * small attribute JSP fragments instead of the full page.
 */
package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDAllowableValue;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

public class EntityServlet extends HttpServlet {
	private static final long serialVersionUID = 4470278283691685413L;
	
	
	/**
	 * Relative page names passed to tab.jumpToContentPage, one for each value of the "entityTab"
	 * tab value; the summary page is also the fallback for null or unrecognised values.
	 */
	private static final String SUMMARY_JSP_NAME		= "entitySummary.jsp";
	private static final String DETAILS_JSP_NAME		= "entityDetails.jsp";
	private static final String ATTRIBUTES_JSP_NAME		= "entityAttribs.jsp";
	private static final String LINKS_JSP_NAME			= "entityLinks.jsp";
	private static final String XPC_CODE_JSP_NAME		= "entityXpcCode.jsp";
	private static final String ERROR_JSP_NAME			= "entityErrors.jsp";
	
	/**
	 * Tab key for the attribute sub-tab; the values written are properties, allowableValues and
	 * validators.
	 */
	public static final String VARIABLE_ATTRIBUTE_TAB = "attributeTab";
	/**
	 * Full paths used with the request dispatcher directly, under the old look and feel, to return
	 * one attribute section as a fragment.
	 */
	protected static final String ATTRIBUTE_PROPERTIES_JSP_NAME = "/norbelio/workbench/entityAttribs-s1-properties.jsp";
	protected static final String ATTRIBUTE_ALLOWABLE_VALUES_JSP_NAME = "/norbelio/workbench/entityAttribs-s1-allowableValues.jsp";
	protected static final String ATTRIBUTE_VALIDATORS_JSP_NAME = "/norbelio/workbench/entityAttribs-s1-validators.jsp";
	protected static final String ATTRIBUTE_LIST_JSP_NAME = "/norbelio/workbench/entityAttribs-s0-list.jsp";
	protected static final String BLANK_JSP_NAME	= "/norbelio/workbench/entityAttribs-s1-blank.jsp";
	
	/**
	 * The same string is the tab key and the request parameter; saveAttribute and the
	 * allowable-value actions read the row from the request, not from the tab.
	 */
	public static final String VARIABLE_ROW_NO = "rowNo";
	public static final String PARAMETER_ROW_NO = "rowNo";
	
	private static final boolean SHOW_FILTER = false;
	
	/**
	 * Form posts go through the same dispatch as links.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	    doGet(req, res);
	}

	/**
	 * All pages in Entity Tree have the same servlet name, EntityServlet.class.getName(),
	 * so the tabId is needed to identify the current tab.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			// A null tab ends the request here without any further output from this method.
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}
			
			// Tested before any form field is applied, so closing a tab does not save the posted
			// fields.
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
			    // Remove this tab
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			
			/*
			 * If the project has been changed, Entity Details can jump to the new project.
			 */
			FsaTab.checkForChangeOfProject(req, res);
			
			DDEntity entity = null;
			
			// Set by newTab, or by the new-entity branch below on an earlier request.
			String scope = (String) tab.getValue("scope");
			String scopeType = (String) tab.getValue("scopeType");
			String name = (String) tab.getValue("entity");
			// An empty entity name marks a tab opened for a new entity; the name to use then comes
			// from the "name" request parameter.
			if (name == null || name.equals("")) {
				/*
				 * A new tab.
				 * Add or find the entity.
				 */
				tab.setValue("entityTab", "showDetails");
				String newName = UimHelper.getRequestValue(req, "name");
				if (newName != null && !newName.equals("")) {
					entity = NorbeLio.findEntity(scopeType, scope, newName);
				}
				// Nothing was found, including when the name was blank. The name and a label are
				// stored and an entity is added to the current webapp's top layer. An editor is
				// created with rowNo -1, meaning no attribute row is selected. Once a non-empty
				// name is stored, later requests take the else branch.
				if (entity == null) {
					// Not an existing entity - add one
					tab.setValue("entity", newName);
					String label = getLabel(scopeType, scope, newName);
					tab.setValue("label", label);
					TWebapp project = NorbeLio.getCurrentWebapp();
					entity = NorbeLio.addEntity(scopeType, scope, newName, project.getTopLayer());
					// Create an editor for the table
					EntityEditor editor = new EntityEditor(scopeType, scope, newName);
					tab.setValue("editor", editor);
					tab.setValue("rowNo", -1);
				}
				
			} else {
				entity = NorbeLio.findEntity(scopeType, scope, name);
			}
			
			// Fields are applied according to the sub-tab that was showing when the form was
			// posted. This happens before the buttons below switch sub-tabs, so edits on the page
			// being left are kept.
			String entityTab = tab.getString("entityTab");
			if (entityTab != null) {
				if (entityTab.equals("showDetails")) {
					// All eight properties are written on every details request; when a parameter
					// is absent, the value passed to setProperty is null.
					updatePropertyFromRequest(req, entity, "archetype", DDEntity.PROPERTY_ARCHETYPE);
					updatePropertyFromRequest(req, entity, "auditEnabled", DDEntity.PROPERTY_AUDIT_ENABLED);
					updatePropertyFromRequest(req, entity, "cache", DDEntity.PROPERTY_CACHE);
					updatePropertyFromRequest(req, entity, "description", DDEntity.PROPERTY_DESCRIPTION);
					updatePropertyFromRequest(req, entity, "heading", DDEntity.PROPERTY_HEADING);
					updatePropertyFromRequest(req, entity, "longName", DDEntity.PROPERTY_LONG_NAME);
					updatePropertyFromRequest(req, entity, "keySequence", DDEntity.PROPERTY_KEY_SEQUENCE);
					updatePropertyFromRequest(req, entity, "tableName", DDEntity.PROPERTY_TABLE_NAME);
					entity.saveToFileIfChanged();
					
				} else if (entityTab.equals("showAttributes")) {
					saveAttribute(tab, req, res);
					entity.saveToFileIfChanged();
				}
			}
			// At most one sub-tab button takes effect. attribList instead forwards to the list
			// fragment at once, skipping the action chain and the page render.
			if (UimHelper.getRequestValue(req, "showSummaryButton") != null) {
				tab.setValue("entityTab", "showSummary");
			} else if (UimHelper.getRequestValue(req, "showDetailsButton") != null) {
				tab.setValue("entityTab", "showDetails");
			} else if (UimHelper.getRequestValue(req, "showAttributesButton") != null) {
				tab.setValue("entityTab", "showAttributes");
			} else if (UimHelper.getRequestValue(req, "showLinksButton") != null) {
				tab.setValue("entityTab", "showLinks");
			} else if (UimHelper.getRequestValue(req, "showXpcCodeButton") != null) {
				tab.setValue("entityTab", "showXpcCode");
			} else if (UimHelper.getRequestValue(req, "showErrorsButton") != null) {
				tab.setValue("entityTab", "showErrors");
			} else if (UimHelper.getRequestValue(req, "attribList") != null) {
		        req.getRequestDispatcher(ATTRIBUTE_LIST_JSP_NAME).forward(req, res);
		        return;
			}

			// A second chain that runs at most one action per request. Branches that don't return
			// fall through to the full page render at the end.
			if (UimHelper.getRequestValue(req, "pageNo") != null) {
				String pageNo = UimHelper.getRequestValue(req, "pageNo");
				tab.setValue("pageNo", pageNo);
			} else if (UimHelper.getRequestValue(req, "selectAttrib") != null) {
				// The row comes from "newRowId" here but from "rowNo" for attributeDetails. The
				// tab keeps it as a String here, whereas addAttribute and newTab store an int.
				String rowNo = UimHelper.getRequestValue(req, "newRowId");
				tab.setValue("rowNo", rowNo);
				// Under the old look and feel only the list fragment is sent back; otherwise the
				// full page is drawn below.
				if (useOldOrangeLookAndFeel()) {
			        req.getRequestDispatcher(ATTRIBUTE_LIST_JSP_NAME).forward(req, res);
			        return;
				}
			} else if (UimHelper.getRequestValue(req, "attributeDetails") != null) {
				String rowId = UimHelper.getRequestValue(req, "rowNo");
				tab.setValue("rowNo", rowId);
				if (useOldOrangeLookAndFeel()) {
					forwardToAttributeDetailsJsp(tab, req, res);
					return;
				}
			} else if (UimHelper.getRequestValue(req, "addAttribute") != null) {
				addAttribute(tab, req, res);
				// addAttribute has already forwarded to the list fragment under the old look and
				// feel, so this branch only has to return.
				if (useOldOrangeLookAndFeel()) {
					return;
				}
	
			} else if (UimHelper.getRequestValue(req, "section1_saveAttribute") != null && useOldOrangeLookAndFeel()) {
				saveAttribute(tab, req, res);
				forwardToAttributeDetailsJsp(tab, req, res);
				return;
			} else if (UimHelper.getRequestValue(req, "section1_showAttributeProperties") != null && useOldOrangeLookAndFeel()) {
				saveAttribute(tab, req, res);
				tab.setValue("attributeTab", "properties");
				// After the attribute sub-tab changes, a blank fragment is the whole response.
				req.getRequestDispatcher(BLANK_JSP_NAME).forward(req, res);
				return;
			} else if (UimHelper.getRequestValue(req, "section1_showAttributeAllowableValues") != null && useOldOrangeLookAndFeel()) {
				saveAttribute(tab, req, res);
				tab.setValue("attributeTab", "allowableValues");
				req.getRequestDispatcher(BLANK_JSP_NAME).forward(req, res);
				return;
			} else if (UimHelper.getRequestValue(req, "section1_showAttributeValidators") != null && useOldOrangeLookAndFeel()) {
				saveAttribute(tab, req, res);
				tab.setValue("attributeTab", "validators");
				req.getRequestDispatcher(BLANK_JSP_NAME).forward(req, res);
				return;
				
			} else if (UimHelper.getRequestValue(req, "showAttributeProperties") != null) {
				// These variants only record the sub-tab and leave drawing to the full page
				// render.
				tab.setValue("attributeTab", "properties");
			} else if (UimHelper.getRequestValue(req, "showAttributeAllowableValues") != null) {
				tab.setValue("attributeTab", "allowableValues");
			} else if (UimHelper.getRequestValue(req, "showAttributeValidators") != null) {
				tab.setValue("attributeTab", "validators");
	
			} else if (UimHelper.getRequestValue(req, "setImplied") != null) {
				if (useOldOrangeLookAndFeel()) {
					return;
				}
			} else if (UimHelper.getRequestValue(req, "setExplicit") != null) {
				if (useOldOrangeLookAndFeel()) {
					return;
				}
			} else if (UimHelper.getRequestValue(req, "setExclude") != null) {
				if (useOldOrangeLookAndFeel()) {
					return;
				}
		
			} else if (UimHelper.getRequestValue(req, "debugThing") != null) {
				DebugClass debugClass = new DebugClass();
				debugClass.doStuff();
			
			/*
			 * UpdateSchemaServlet
			 */
			} else if (UimHelper.getRequestValue(req, "updateSchema") != null) {
				// Opens a schema-update tab for this entity through UpdateSchemaServlet and ends
				// this request.
				String id = entity.getId();
				UpdateSchemaServlet.newTab(req, res, id);
				return;

			} else if (UimHelper.getRequestValue(req, "showEntityLinks") != null) {
				// Opens, and displays, an entity tab on its links sub-tab for the entity id in the
				// request.
				String entityId = UimHelper.getRequestValue(req, "entityId");
				newTab(req, res, entityId, true, true);
				return;
			} else if (UimHelper.getRequestValue(req, "deleteAv") != null) {
				// Each allowable-value action first saves the posted attribute form so pending
				// edits aren't lost. It then takes the attribute at column 0 of the posted row. A
				// missing or non-numeric rowNo makes parseInt throw, which reaches the outer
				// catch.
				saveAttribute(tab, req, res);
				String rowId = UimHelper.getRequestValue(req, "rowNo");
				EntityEditor editor = (EntityEditor) tab.getValue("editor");
				int rowNo = Integer.parseInt(rowId);
				DDAttribute attrib = editor.getAttribute(rowNo, 0);

				String value = UimHelper.getRequestValue(req, "avValue");
				attrib.deleteAllowableValue(value);
				if (useOldOrangeLookAndFeel()) {
					forwardToAttributeDetailsJsp(tab, req, res);
					return;
				}
			} else if (UimHelper.getRequestValue(req, "defineAv") != null) {
				saveAttribute(tab, req, res);
				String rowId = UimHelper.getRequestValue(req, "rowNo");
				EntityEditor editor = (EntityEditor) tab.getValue("editor");
				int rowNo = Integer.parseInt(rowId);
				DDAttribute attrib = editor.getAttribute(rowNo, 0);

				String value = UimHelper.getRequestValue(req, "avValue");
				String description = UimHelper.getRequestValue(req, "avDescription");
				// An existing value is reused, otherwise one is created and added, so defining "X"
				// twice updates one value's description instead of adding a duplicate; the value
				// is also unhidden.
				DDAllowableValue av = attrib.getAllowableValue(value);
				if (av == null) {
					av = new DDAllowableValue(value);
					attrib.addAllowableValue(av);
				}
				av.setDescription(description);
				av.setHidden(false);
				if (useOldOrangeLookAndFeel()) {
					forwardToAttributeDetailsJsp(tab, req, res);
					return;
				}
			
			} else if (UimHelper.getRequestValue(req, "hideAv") != null) {
				saveAttribute(tab, req, res);
				String rowId = UimHelper.getRequestValue(req, "rowNo");
				EntityEditor editor = (EntityEditor) tab.getValue("editor");
				int rowNo = Integer.parseInt(rowId);
				DDAttribute attrib = editor.getAttribute(rowNo, 0);

				String value = UimHelper.getRequestValue(req, "avValue");
				// A value not yet defined is created first so that it can be marked hidden.
				DDAllowableValue av = attrib.getAllowableValue(value);
				if (av == null) {
					av = new DDAllowableValue(value);
					attrib.addAllowableValue(av);
				}
				av.setHidden(true);
				if (useOldOrangeLookAndFeel()) {
					forwardToAttributeDetailsJsp(tab, req, res);
					return;
				}
				
			} else if (UimHelper.getRequestValue(req, "unhideAv") != null) {
				saveAttribute(tab, req, res);
				String rowId = UimHelper.getRequestValue(req, "rowNo");
				EntityEditor editor = (EntityEditor) tab.getValue("editor");
				int rowNo = Integer.parseInt(rowId);
				DDAttribute attrib = editor.getAttribute(rowNo, 0);

				// Like deleteAv, this removes the value through deleteAllowableValue.
				String value = UimHelper.getRequestValue(req, "avValue");
				attrib.deleteAllowableValue(value);
				if (useOldOrangeLookAndFeel()) {
					forwardToAttributeDetailsJsp(tab, req, res);
					return;
				}
			}
			
			/*
			 * Now get the JSP pages for the selected tab.
			 */
			entityTab = tab.getString("entityTab");
			if (entityTab == null) {
				entityTab = "";
			}
			if (entityTab.equals("showDetails")) {
				tab.jumpToContentPage(req, res, DETAILS_JSP_NAME, "database", EntityListServlet.getSubMenuList(), null, false, true);
			} else if (entityTab.equals("showAttributes")) {
				tab.jumpToContentPage(req, res, ATTRIBUTES_JSP_NAME, "database", EntityListServlet.getSubMenuList(), null, false, true);
			} else if (entityTab.equals("showLinks")) {
				tab.jumpToContentPage(req, res, LINKS_JSP_NAME, "database", EntityListServlet.getSubMenuList(), null, false, true);
			} else if (entityTab.equals("showXpcCode")) {
				tab.jumpToContentPage(req, res, XPC_CODE_JSP_NAME, "database", EntityListServlet.getSubMenuList(), null, false, true);
			} else if (entityTab.equals("showErrors")) {
				tab.jumpToContentPage(req, res, ERROR_JSP_NAME, "database",EntityListServlet.getSubMenuList(),  null, false, true);
			} else {
				tab.jumpToContentPage(req, res, SUMMARY_JSP_NAME, "database", EntityListServlet.getSubMenuList(), null, false, true);
			}
			
		} catch (Throwable t2) {
			// Every Throwable, including NumberFormatException from the row parsing above, is
			// handed to the tab's exception handler rather than escaping the servlet.
			FsaTab.handleException(req, res, t2);
		}
	}
	
	/**
	 * Chooses the attribute section fragment from the attributeTab value; null or any unrecognised
	 * value gives the properties section.
	 */
	private void forwardToAttributeDetailsJsp(FsaTab tab, HttpServletRequest req, HttpServletResponse res) throws EvnoriaException, ServletException, IOException {
		String attributeTab = tab.getString(EntityServlet.VARIABLE_ATTRIBUTE_TAB);
		if (attributeTab == null) {
			attributeTab = "properties";
		}
		if (attributeTab.equals("allowableValues")) {
			req.getRequestDispatcher(ATTRIBUTE_ALLOWABLE_VALUES_JSP_NAME).forward(req, res);
		} else if (attributeTab.equals("validators")) {
			req.getRequestDispatcher(ATTRIBUTE_VALIDATORS_JSP_NAME).forward(req, res);
		} else {
			req.getRequestDispatcher(ATTRIBUTE_PROPERTIES_JSP_NAME).forward(req, res);
		}
	}

	/**
	 * Appends an attribute row and selects it: with 3 rows before the add, getNumRows gives 4 and
	 * rowNo becomes 3, stored as an int.
	 */
	private void addAttribute(FsaTab tab, HttpServletRequest req, HttpServletResponse res) throws EvnoriaException, ServletException, IOException {
		EntityEditor editor = (EntityEditor) tab.getValue("editor");
		editor.addAttribute();
		tab.setValue(EntityServlet.VARIABLE_ROW_NO, editor.getNumRows()-1);
		
		if (useOldOrangeLookAndFeel()) {
			req.getRequestDispatcher(ATTRIBUTE_LIST_JSP_NAME).forward(req, res);
		}
	}

	/**
	 * Copies one request parameter into the entity property with the given index; an absent
	 * parameter is passed on as null.
	 */
	private void updatePropertyFromRequest(HttpServletRequest req,
		DDEntity entity, String name, int property) throws EvnoriaException, ServletException, IOException {
		String value = UimHelper.getRequestValue(req, name);
		entity.setProperty(property, value);
	}
	
	/**
	 * Writes the posted attribute form into the attribute at the request's rowNo in the tab's
	 * editor. A missing, empty or non-numeric rowNo stays -1, and the method returns without
	 * changes, as it does when the row has no attribute.
	 */
	private void saveAttribute(FsaTab tab, HttpServletRequest req, HttpServletResponse res) throws EvnoriaException, ServletException, IOException {
		
		/*
		 * Get the attribute row number
		 */
		int rowNo = -1;
		try {
		    String rowNoStr = UimHelper.getRequestValue(req, "rowNo");
		    if (rowNoStr == null || rowNoStr.equals("")) {
		        ; // Leave -1
		    } else {
		        rowNo = Integer.parseInt(rowNoStr);
		    }
		} catch (NumberFormatException e) {
		}
		if (rowNo < 0) {
			return;
		}
		EntityEditor editor = (EntityEditor) tab.getValue("editor");
		DDAttribute attribute = editor.getAttribute(rowNo, 0);
		if (attribute == null) {
			return;
		}
		
		/*
		 * Update the attribute properties from the HTML form
		 */
		for (int i = 0; i < DDAttribute.getNumProperties(); i++) {
			String name = "property" + i;
			String value = UimHelper.getRequestValue(req, name);
			if (value != null) {
				attribute.setProperty(i, value);
			}
		}
		// An empty typeAttribute clears both type properties; a non-empty one is split by the
		// DDAttribute id helpers into scope type and attribute name.
		String typeAttributeId = UimHelper.getRequestValue(req, "typeAttribute");
		if (typeAttributeId != null) {
			String typeScopeType = "";
			String typeAttribute = "";
			if (! typeAttributeId.equals("")) {
				typeScopeType = DDAttribute.getScopeTypeFromId(typeAttributeId);
				typeAttribute = DDAttribute.getNameFromId(typeAttributeId);
			}
			attribute.setProperty(DDAttribute.PROPERTY_TYPE_SCOPE_TYPE, typeScopeType);
			attribute.setProperty(DDAttribute.PROPERTY_TYPE_ATTRIBUTE, typeAttribute);
		}

		/*
		 * If this attribute is the unique key, remove the flag from other attributes.
		 */
		if (attribute.getProperty(DDAttribute.PROPERTY_UNIQUE_KEY).startsWith("Y")) {
			Enumeration<DDAttribute> attribs = attribute.getEntity().getAttributes();
			while (attribs.hasMoreElements()) {
				DDAttribute tmpAttrib = attribs.nextElement();
				if (tmpAttrib.equals(attribute)) {
					// Identical attribute
					continue;
				} else if (! tmpAttrib.g_UniqueKey()) {
					// This other attribute is already not the unique key
					continue;
				}
				tmpAttrib.setProperty(DDAttribute.PROPERTY_UNIQUE_KEY, "");
				if (tmpAttrib.g_UniqueKey()) {
					tmpAttrib.setProperty(DDAttribute.PROPERTY_UNIQUE_KEY, "N");
				}
			}
		}
		
		
		/*
		 * Check for any allowable values with new descriptions
		 */
		Enumeration<String> paramNames = req.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String name = paramNames.nextElement();
			if (name.startsWith("avDesc")) {
				String description = UimHelper.getRequestValue(req, name);
				String suffix = name.substring("avDesc".length());
				try {
					long id = Long.parseLong(suffix);
					DDAllowableValue av = attribute.getAllowableValueById(id);
					String oldDesc = av.getDescription();
					if (! oldDesc.equals(description)) {
						av.setDescription(description);
						attribute.beenModified();
					}
				} catch (NumberFormatException e) {
					// Not a description - just ignore it
				}
			}
		}
	}

	/**
	 * Reads the mapping from the tab and applies the given inheritance mode to the row in newRowId
	 * and the join number in newJoinNo. A missing or non-numeric join number becomes an
	 * EvnoriaException; under the old look and feel the list fragment is then returned.
	 */
	protected static void setInheritanceMode(String mode, FsaTab tab, HttpServletRequest req, HttpServletResponse res) throws EvnoriaException, ServletException, IOException {
		Mapping mapping = (Mapping) tab.getValue("mapping");
		try {
			String rowId = UimHelper.getRequestValue(req, "newRowId");
			String joinNoStr = UimHelper.getRequestValue(req, "newJoinNo");
			int joinNo = Integer.parseInt(joinNoStr);
			mapping.setInheritMode(rowId, joinNo, mode);
		} catch (NumberFormatException e) {
			throw new EvnoriaException("Internal Error: setImplied - invalid rowId ro joinNo");
		}
		if (useOldOrangeLookAndFeel()) {
			req.getRequestDispatcher(ATTRIBUTE_LIST_JSP_NAME).forward(req, res);
			return;
		}
	}
	
    /**
     * Recreate an entity tab, given the recreate parameters.
     * 
     * @param req
     * @param res
     * @param parameters
     * @throws ServletException
     * @throws IOException
     * @throws EvnoriaException
     */
    protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters) throws ServletException, IOException, EvnoriaException {
        /*
         * Get the ID and showLinks parameters
         */
        int pos = parameters.lastIndexOf(":");
        // The string has the form "entityId:Y" or "entityId:N", as newTab stores it. Splitting at
        // the last colon keeps colons inside the id: "a:b:Y" gives id "a:b" with links shown. With
        // no colon, or only a leading one, nothing is recreated.
        if (pos > 0) {
            String id = parameters.substring(0, pos);
            String showLinksStr = parameters.substring(pos+1);
            // Any value starting with y or Y, in either case, selects the links sub-tab; the tab
            // is rebuilt without displaying a page.
            boolean showLinks = showLinksStr.toUpperCase().startsWith("Y");
            EntityServlet.newTab(req, res, id, showLinks, false);
        }
    }

	/**
	 * Splits an entity id into scope, scope type and name with the DDEntity helpers, then
	 * delegates to the full newTab.
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String id, boolean showLinks, boolean displayPage) throws ServletException, IOException, EvnoriaException {
		// Extract the scope, scope type and entity name from the ID.
		String scope = DDEntity.getScopeFromId(id);
		String scopeType = DDEntity.getScopeTypeFromId(id);
		String name = DDEntity.getNameFromId(id);
		EntityServlet.newTab(req, res, scopeType, scope, name, showLinks, displayPage);
	}

	/**
	 * Tabs are found by servlet class name and label, so reopening the same entity reuses its tab
	 * instead of adding one. The tab becomes current, and the scope, scope type and name are
	 * stored for doGet to read.
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String scopeType, String scope, String name, boolean showLinks, boolean displayPage) throws ServletException, IOException, EvnoriaException {		
		String label = getLabel(scopeType, scope, name);

		// Locate or create the tab
		FsaTab tab = FsaTab.getTabForServlet(req, res, EntityServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res, EntityServlet.class.getName(), label, "workbench2/table1.gif", "workbench2/table2.gif");
		}
		FsaTab.setCurrentTab(req, res, tab.getId());
		
		// Remember the details of this tab.
		tab.setValue("scope", scope);
		tab.setValue("scopeType", scopeType);
		tab.setValue("entity", name);
		
		// A tab for a new entity always shows the details page, whatever displayPage says, unless
		// checkSignedin returns true, which ends the call.
		if (name == null || name.equals("")) {
			tab.setValue("entityTab", "showDetails");
			if (FsaTab.checkSignedin(req, res, tab.getId())) {
				return;
			}
			tab.jumpToContentPage(req, res, DETAILS_JSP_NAME, "database", EntityListServlet.getSubMenuList(), null, false, true);
			return;
		} else {
			// This is an edit for an existing entity.
			DDEntity entity = NorbeLio.findEditableEntity(scopeType, scope, name);
			if (entity == null) {
				throw new EvnoriaException("Internal errror: Unknown entity "+DDEntity.getId(scopeType, scope, name));
			}
			EntityEditor editor = new EntityEditor(scopeType, scope, name);
			tab.setValue("editor", editor);
			tab.setValue("rowNo", -1);
			// This is the string that recreateTab later parses.
			tab.setRecreateParameters(
					entity.getId()
					+ ":" + (showLinks ? "Y" : "N"));
			
			// Display the JSP page
			if (showLinks) {
				tab.setValue("entityTab", "showLinks");
				if (displayPage) {
					if (FsaTab.checkSignedin(req, res, tab.getId())) {
						return;
					}
					tab.jumpToContentPage(req, res, LINKS_JSP_NAME, "database", EntityListServlet.getSubMenuList(), null, false, true);
				}
			} else {
				tab.setValue("entityTab", "showSummary");
				if (displayPage) {
					if (FsaTab.checkSignedin(req, res, tab.getId())) {
						return;
					}
					tab.jumpToContentPage(req, res, SUMMARY_JSP_NAME, "database", EntityListServlet.getSubMenuList(), null, false, true);
				}
			}
		}
	}

	/**
	 * A named "T" entity is labelled "Type definitions" whatever its name, while other named
	 * entities use the name. Blank names give "New table" for "D", "New view" for "V" and "New
	 * entity" otherwise.
	 */
	private static String getLabel(String scopeType, String scope, String name) {
		String label = "";
		if (name != null && ! name.equals("")) {
			// The label for an existing table or view
			if (scopeType.equals("T")) {
				label += "Type definitions";
			} else {
				label += name;
			}
			return label;
		} else {
			if (scopeType.equals("D")) {
				return "New table";
			} else if (scopeType.equals("V")) {
				return "New view";
			} else {
				return "New entity";
			}
		}
	}
	/**
	 * A null or empty look-and-feel setting selects the old behaviour; any other value selects the
	 * full-page behaviour.
	 */
	private static boolean useOldOrangeLookAndFeel() {
		String style = NorbeLio.getFsaLookAndFeel();
		if (style == null || style.equals("")) {
			return true;
		}
		return false;
	}
}

package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDPage;
import norbelio.repository.DDPanel;
import norbelio.repository.DDSectionMode;
import norbelio.repository.DDSectionType;
import norbelio.repository.DDUiModule;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/*
 * Ajax UIM.
 */
public abstract class AjaxUIM extends ServletUiModule {

	/**
	 * Get the components that are registered for this UIM implementation.
	 *
	 * @return
	 */
	@Override
	public abstract UimRegister getRegisteredItems();

	static Logger logger = LoggerFactory.getLogger(AjaxUIM.class);

	/*
	 * Standard request variables for passing the section and mode/panel
	 * name to JSPs for searching/displaying/editing/etc.
	 */
	public static final String REQUEST_VARIABLE_SECTION = "AjaxUIM.currentSection";
	public static final String REQUEST_VARIABLE_MODE = "AjaxUIM.currentMode";
	private static final String REQUEST_VARIABLE_INITIAL_MODE = "AjaxUIM.initialPageMode";

	/*
	 * Standard request parameters used when a section is displayed inline.
	 */
	public static final String REQUEST_VARIABLE_INLINE = "inline";
	public static final String REQUEST_VARIABLE_INLINE_SECTION = "section";
	public static final String REQUEST_VARIABLE_INLINE_MODE = "mode";

	/*
	 * Standard session variables for the current section's URL and type.
	 */
	public static final String SESSION_VARIABLE_SECTION_URL = "AjaxUIM.sectionUrl";
	public static final String SESSION_VARIABLE_SECTION_TYPE = "AjaxUIM.section_type";

	/**
	 * Stays null until startPageDefinition is called. appendPageDefinition refuses to run before
	 * then.
	 */
	StringBuffer pageDefinitionString = null;


	/*
	 * Value set into the UIM.
	 */
	public static final String VARIABLE_SECTION_DETAILS = "generatedSectionDetails";

	public AjaxUIM() throws UiModuleException {
		super();
	}

	public String fixedFieldXmlForAdd(HttpServletRequest req, HttpServletResponse res,  DDEntity entity)
	throws RepositoryException, ServletException, IOException, EvnoriaException {
		String xml = "";
		Enumeration<DDAttribute> attributes = entity.getAttributes();
		while(attributes.hasMoreElements()){
			DDAttribute attrib = attributes.nextElement();


			/*
			 * On add values we only treat a mode of S and T
			 */
			String mode = attrib.g_SetValueMode();
			// Mode letters are case sensitive. On add only upper-case S and T are handled, while
			// update uses lower-case s and t, so one attribute can get a generated value on add
			// but not on update, or the reverse.
			if(mode.equals("S")){
				// *********** sequence
				XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
				// Each call takes the next number from the named sequence, so every add request
				// uses up one value per S attribute, even if the add later fails.
				String value = Sequence.nextNumber(security, attrib.g_SequenceName());
				String name = attrib.getName();
				xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";

			} else if(mode.equals("T")){
				// *********** current time/date
				String type = attrib.g_ColumnType();
				String name = attrib.getName();
				// Only DATE and TIME column types (any case) are told apart; every other type gets
				// a full timestamp. At the same instant the three forms look like 2024-03-05,
				// 14:07:09 and 2024-03-05 14:07:09.123.
				if(type.toUpperCase().equals("DATE")){
					java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
					String value = date.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";


				} else if(type.toUpperCase().equals("TIME")){
					java.sql.Time time = new java.sql.Time(System.currentTimeMillis());
					String value = time.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";


				} else {
					java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
					String value = timestamp.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
				}
			}
		}
		return xml;
	}

	public String fixedFieldXmlForSearch(HttpServletRequest req, HttpServletResponse res, DDEntity entity) throws EvnoriaException {
		String xml = "";
		Enumeration<DDAttribute> attributes = entity.getAttributes();
		while(attributes.hasMoreElements()){
			DDAttribute attrib = attributes.nextElement();

			/*
			 * On search values we only treat a mode of E (environment)
			 */
			String mode = attrib.g_SetValueMode();
			// Search fills only environment-mode (E) attributes, taking each value from the
			// "phinza" security session under the attribute's environment name.
			if(mode.equals("E")){
				// *********** environment
				String name = attrib.getName();
				String env = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", env);
				xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
			}
		}
		return xml;
	}

	public String fixedFieldXmlForUpdate(HttpServletRequest req, HttpServletResponse res, DDEntity entity)
	throws RepositoryException, ServletException, IOException, EvnoriaException {
		String xml = "";
		Enumeration<DDAttribute> attributes = entity.getAttributes();
		while(attributes.hasMoreElements()){
			DDAttribute attrib = attributes.nextElement();

			/*
			 * On update values we treat a mode of E or e (environment),
			 * s (sequence) or t (current time/date).
			 */
			String mode = attrib.g_SetValueMode();
			// Update accepts both E and e for environment values, while search accepts only E.
			if(mode.equals("E") || mode.equals("e")){
				// *********** environment
				String name = attrib.getName();
				String env = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", env);
				xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";

			} else if(mode.equals("s")){
				// *********** sequence
				XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
				String companyNo = XpcSecurity.getString(req, res, "phinza", "companyNo");
				// On update the sequence is also keyed by the session's companyNo, unlike the add
				// path, which passes only the sequence name.
				String value = Sequence.nextNumber(security, attrib.g_SequenceName(), companyNo, null, null);
				String name = attrib.getName();
				xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";


			} else if(mode.equals("t")){
				// *********** current time/date
				String type = attrib.g_ColumnType();
				String name = attrib.getName();
				if(type.toUpperCase().equals("DATE")){
					java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
					String value = date.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";


				} else if(type.toUpperCase().equals("TIME")){
					java.sql.Time time = new java.sql.Time(System.currentTimeMillis());
					String value = time.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";


				} else {
					java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
					String value = timestamp.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
				}
			}
		}
		return xml;
	}

	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
	throws ServletException, IOException {
		try {


			/*
			 * Check whether a link was selected. If so, the sections and
			 * inputs are ignored.
			 */
			if(checkIfLinkSelected(req, res)){
				return null;
			}

			/*
			 * Set a session variable with our class name.
			 */
			HttpSession session = req.getSession();
			// The module class name is recorded on every request, not only the first, so the
			// session always names the UIM most recently entered.
			session.setAttribute("module", getClass().getName());

			/*
			 * Is this is the first time in?
			 */
			if(justEntered(req)){

				/*
				 * Call the overloaded init() method to initialise the UIM.
				 */
				if(!init(uh))
					return null;


				/*
				 * Get the debug level.
				 */
				String debugLevel = uh.getInput("debugLevel");
				if(debugLevel != null && !debugLevel.equals("")){
					try {
						setDebugLevel(Integer.parseInt(debugLevel));
						// The value sent to the client is whatever getClientDebugLevel derives
						// after setting the server level, which is not necessarily the raw input.
						String clientDebugLevel = "" + getClientDebugLevel();
						uh.setValue("debugLevel", clientDebugLevel);
						setDebugLevel(req, clientDebugLevel);
					} catch(NumberFormatException e){
						// This becomes a ServletException through the outer catch, like every
						// other failure in this method.
						throw new EvnoriaException("Invalid value for input parameter 'debugLevel' (" + debugLevel + ")");
					}
				}

				/*
				 * Get the page definition.
				 */
				XData pageDef = uh.getXml("pageDefinition", 2);

				/*
				 * If there is a preload section, execute this also.
				 */
				XNodes sections;
				int sectionNo;
				try {
					// sectionNo counts every section in document order from 0, preload or not, so
					// the handler gets the section's position. For example, the third section is 2
					// even if only it has preload.
					sections = pageDef.getNodes("/*/section");
					sectionNo = 0;
				} catch (XDataException e) {
					throw new EvnoriaException("Page definition does not include /pageDefinition/section");
				}
				while(sections.next()){
					String preload = sections.getText("preload");
					// Any preload text starting with Y or y counts, so "Y", "yes" and "Yes" all
					// trigger an initial load with loadingInitialData set to true.
					if(preload.toUpperCase().startsWith("Y")){
						handler(uh, sectionNo, true);
					}
					sectionNo++;
				}


				/*
				 * Plug in the first section
				 */
				return firstTimeHandler(uh);
			}

			/*
			 * We may have been called by the cancel button.
			 * If so, jump back.
			 */
			String cancel = uh.getRequestParameter("cancel");
			// Both an empty cancel value and the literal "Button" count as a cancel; any other
			// value carries on into section handling.
			if(cancel != null && (cancel.equals("") || cancel.equals("Button"))){
				// Stored values and XML are cleared before jumping back so the page is not
				// redisplayed with stale data.
				uh.clearValuesAndXmls();
				return jumpBack(req, res);
			}

			/*
			 * Find the section that needs updating.
			 * Convert a section parameter like 'section2' to just a number ('2').
			 */
			String section = req.getParameter("section");
			// A missing section parameter leaves sectionNo at -1. "section2" and "2" both give 2,
			// because substring(7) strips the seven-letter prefix "section". Anything else that is
			// not numeric, such as "sectionX", is rejected.
			int sectionNo = -1;
			if(section != null){
				try {
					String numStr = section;
					if(section.startsWith("section"))
						numStr = section.substring(7);
					sectionNo = Integer.parseInt(numStr);
				} catch(NumberFormatException e){
					throw new EvnoriaException("Invalid value for section parameter (" + section + ")");
				}
			}

			/*
			 * Add the current servlet URL so the subsection module can return here.
			 */
			String url = uh.servletUrl() + "?" + req.getQueryString();
			uh.setValue("section" + sectionNo + "_url", url);
			setSectionUrl(req, url);

			/*
			 * Handle the request for the sub-module.
			 */
			if(getServerDebugLevel() > 0)
				logger.debug("Debug: " + getClass().getName() + ".appServletCode: calling handleSection for section " + sectionNo + ".");
			// A placeholder mode is set first; the handler or a forward method normally replaces
			// it with the real one.
			setSectionMode(req, sectionNo, "--mode not set--");
			return handler(uh, sectionNo, false);


		} catch (Exception e) {
			// The subclass's handleException runs before the wrapping, and the new
			// ServletException keeps the original stack trace.
			handleException(req, res, e);
			ServletException servletException = new ServletException("Error: " + e);
			servletException.setStackTrace(e.getStackTrace());
			throw servletException;
		}
	}



	public void setInitialPageMode(HttpServletRequest req, String initialPageMode){
		req.setAttribute(REQUEST_VARIABLE_INITIAL_MODE, initialPageMode);
	}

	/**
	 * Returns null unless setInitialPageMode was called earlier in the same request.
	 */
	public static String jspInitialPageMode(HttpServletRequest req){
		return (String)req.getAttribute(REQUEST_VARIABLE_INITIAL_MODE);
	}

	private void setSectionUrl(HttpServletRequest req, String url){
		HttpSession session = req.getSession();
		session.setAttribute(SESSION_VARIABLE_SECTION_URL, url);
	}

	public static void setSectionMode(HttpServletRequest req, int sectionNo, String mode){
		req.setAttribute(REQUEST_VARIABLE_SECTION, "section" + sectionNo);
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);
	}
	
	public static void setSectionMode(HttpServletRequest req, String section, String mode){
		req.setAttribute(REQUEST_VARIABLE_SECTION, section);
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);
	}

	/**
	 * Determine if a JSP is being called from within a UIM (ie, as an inline section)
	 * or as a top-level page (ie, it filled the page).
	 *
	 * @param req
	 * @return
	 */
	public static boolean jspInline(HttpServletRequest req){
		// Only the presence of the inline parameter matters; an empty value still counts as
		// inline.
		return (req.getParameter(REQUEST_VARIABLE_INLINE) != null);
	}



	/**
	 * Get the section being processed (eg 'section2').
	 * This is valid for both inline and top-level pages.
	 *
	 * @deprecated - use jspSectionNo()
	 * @param req
	 * @return
	 */
	@Deprecated
	public static String jspSection(HttpServletRequest req){
		// Inline sections take the section from request parameters. Top-level pages take it from
		// the request attribute set by setSectionMode or the forward methods.
		if(jspInline(req)){
			return req.getParameter(REQUEST_VARIABLE_INLINE_SECTION);
		} else {
			// Gets 'section2'
			return (String)req.getAttribute(REQUEST_VARIABLE_SECTION);
		}
	}

	public static String jspSectionType(HttpServletRequest req){
		return (String)req.getSession().getAttribute(SESSION_VARIABLE_SECTION_TYPE);
	}
	
	public static String jspSectionUrl(HttpServletRequest req){
		return (String)req.getSession().getAttribute(SESSION_VARIABLE_SECTION_URL);
	}

	/**
	 * Only a non-numeric section gives -1; "section2" and "2" both give 2.
	 */
	public static int jspSectionNo(HttpServletRequest req){
		String prefix = "section";
		try {
			String section = jspSection(req);	// Gets 'section2'
			if(section.startsWith(prefix))
				section = section.substring(prefix.length());
			return Integer.parseInt(section);	// '2'
		} catch(NumberFormatException e){
			return -1;
		}
	}

	/**
	 * Get the reference (mode) for the/a section being processed (eg 'substitutionList').
	 * This is valid for both inline and top-level pages.
	 *
	 * @deprecated - use jspSection()
	 * @param req
	 * @return
	 */
	@Deprecated
	public static String jspMode(HttpServletRequest req){
		if(jspInline(req)){
			return req.getParameter(REQUEST_VARIABLE_INLINE_MODE);
		} else {
			return (String)req.getAttribute(REQUEST_VARIABLE_MODE);
		}
	}


	/**
	 * To be implemented in a specific UIM.
	 *
	 * @param uh
	 * @return false if the UIM should not continue
	 */
	public abstract boolean init(UimHelper uh)
	throws EvnoriaException, ServletException, IOException;



	/**
	 * Entry point called once at the beginning of the UI Module.
	 *
	 * @param uh
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public abstract UimResult firstTimeHandler(UimHelper uh)
	throws ServletException, IOException, EvnoriaException;

	/**
	 * Handler to call for a specified section. It must be implemented for a specific
	 * UIM. Typically the "op" parameter is called to determine what type of section
	 * is required.
	 *
	 * @param uh
	 * @param sectionNo
	 * @param loadingInitialData
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public abstract UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
	throws ServletException, IOException, EvnoriaException;



	/**
	 * Sort a panel. Useful for lists with column headings.
	 *
	 * @param uim
	 * @param uh
	 * @param section
	 * @param panel
	 * @param tableName
	 * @param sortValue
	 * @throws EvnoriaException
	 */
	@Deprecated
	public static void sortXmlTable(UiModule uim, UimHelper uh, String section, RPanel panel, String tableName, String sortValue)
	throws EvnoriaException {
		uh.sortXmlTable(section, panel.getName(), tableName, sortValue);
	}

	/**
	 * Set a default section definition for searching.
	 * The search mode for a table.
	 *
	 * @param uh
	 * @param section
	 * @param panel
	 * @param entity
	 * @param isFrame
	 * @throws EvnoriaException
	 */
	@Deprecated
	public void genericSectionSetDefinitionForSearchMode(UimHelper uh, int section, RPanel panel, DDEntity entity, boolean isFrame)
	throws EvnoriaException {
		genericSectionSetDefinitionForSearchMode(uh, "section" + section, panel, entity, isFrame);
	}
	/**
	 * Set a default section definition for searching.
	 * The search mode for a table.
	 *
	 * @param section - section name used in html code
	 * @param panel - (mode) name of panel used to find the section definition in the repository
	 * @param entity - entity to be displayed in the section
	 * @param isFrame - true if the section should be render in a frame
	 * @throws EvnoriaException
	 */
	public void genericSectionSetDefinitionForSearchMode(UimHelper uh, String section, RPanel panel, DDEntity entity, boolean isFrame)
	throws EvnoriaException {
		genericSectionSetDefinitionForSearchMode(uh, section, panel.getName(), entity, isFrame);
	}
	public void genericSectionSetDefinitionForSearchMode(UimHelper uh, String section, String mode, DDEntity entity, boolean isFrame)
	throws EvnoriaException {


		String servletUrl = uh.servletUrl();
		StringBuffer buf;

		/*
		 * Provide the main search function.
		 */
		String searchModeFunctionName = mode + "_searchMode";
		// The mode becomes part of a JavaScript function name and is inserted without escaping, so
		// it must consist of identifier characters. For example, mode "patientSearch" yields
		// patientSearch_searchMode().
		buf = new StringBuffer();
		buf.append("function " + searchModeFunctionName + "()\n");
		buf.append("{\n");
		buf.append("//alert('" + searchModeFunctionName + "()');\n");

		/*
		 * The servlet call is generic.
		 */
		buf.append("    var url = '" + servletUrl + "';\n");
		buf.append("    url = ttSetParameter(url, 'section', '" + section + "');\n");
		buf.append("    url = ttSetParameter(url, 'op', '" + mode + "_searchMode');\n");
		buf.append("//alert('url='+url);\n");
		// The section is written here without quotes, unlike the ttSetParameter lines, so the
		// section name must also be a valid JavaScript identifier such as section2.
		buf.append("    ttSetSectionUrl(" + section + ", url);\n");
		buf.append("\n");
		buf.append("    return false;\n");
		buf.append("}\n");
		String searchModeFunction = buf.toString();


		/*
		 * Create the function called by the search button.
		 */
		String searchFunctionName = mode + "_search";
		buf = new StringBuffer();
		buf.append("function " + searchFunctionName + "()\n");
		buf.append("{\n");
		buf.append("//alert('" + searchFunctionName + "');\n");
		buf.append("var url = '" + servletUrl + "';\n");
		buf.append("url = ttSetParametersFromSection(url, " + section + ");\n");
		buf.append("url = ttSetParameter(url, 'section', '" + section + "');\n");
		buf.append("url = ttSetParameter(url, 'op', '" + mode + "_search');\n");
		buf.append("url = ttTimestampParameter(url, 'now');\n");
		buf.append("//\t  alert('url='+url);\n");
		buf.append("ttSetSectionUrl(" + section + ", url);\n");
		buf.append("return false;\n");
		buf.append("}\n");
		String searchFunction = buf.toString();
		XmlSectionDefinition sectionDefinition = new XmlSectionDefinition();
		Enumeration<DDAttribute> attributes = entity.getAttributes();
		while(attributes.hasMoreElements()){
			DDAttribute attrib = attributes.nextElement();
			if(!attrib.g_IsSearchable())
				continue;
			String name = attrib.getName();
			// Every searchable field is defined with the same field type
			sectionDefinition.startField(name, 3);
		}
		sectionDefinition.endField();
		sectionDefinition.addFunction(searchModeFunctionName, 101,  1, searchModeFunction);

		sectionDefinition.startField("searchButton", 1);
		sectionDefinition.addFunction(searchFunctionName, 101,  1, searchFunction);

		/*
		 * Save the definitions in the UIM.
		 */
		uh.setSectionDefinition(section, mode, sectionDefinition);


		/*
		 * Save details of what we have done.
		 */
		GenericSectionDetails details = new GenericSectionDetails(section, mode, entity, isFrame, GenericSectionDetails.TYPE_SEARCH);
		details.saveInModule(this, uh);
	}

	/**
	 * Set the section definition for a section that displays a table of values.
	 *
	 * @param uh
	 * @param sectionNo
	 * @param panel
	 * @param entity
	 * @throws EvnoriaException
	 */
	public void genericSectionSetDefinitionForListMode(UimHelper uh, int sectionNo, RPanel panel, DDEntity entity, boolean isFrame, boolean selectButton, boolean selectableRow)
	throws EvnoriaException {
		genericSectionSetDefinitionForListMode(uh, "section" + sectionNo, panel, entity, isFrame, selectButton, selectableRow);
	}
	/**
	 * Set the section definition for a section that displays a table of values.
	 *
	 * @param uh
	 * @param section
	 * @param panel
	 * @param entity
	 * @throws EvnoriaException
	 */
	public void genericSectionSetDefinitionForListMode(UimHelper uh, String section, RPanel panel, DDEntity entity, boolean isFrame, boolean selectButton, boolean selectableRow)
	throws EvnoriaException {
		genericSectionSetDefinitionForListMode(uh, section, panel.getName(), entity, isFrame, selectButton, selectableRow);
	}
	/**
	 * Set the section definition for a section that displays a table of values.
	 *
	 * @param uh
	 * @param section
	 * @param mode
	 * @param entity
	 * @throws EvnoriaException
	 */
	public void genericSectionSetDefinitionForListMode(UimHelper uh, String section, String mode, DDEntity entity, boolean isFrame, boolean selectButton, boolean selectableRow)
	throws EvnoriaException {
		StringBuffer buf;


		/*
		 * Generate some javascript with a function select_## that can be used by
		 * buttons or clicking to select the current row, then call on to the servlet.
		 */
		String servletUrl = uh.servletUrl();
		buf = new StringBuffer();
		String functionName = mode + "_select";
		buf.append("function " + functionName + "()\n");
		buf.append("{\n");
		buf.append("//alert('" + functionName + "()');\n");

		/*
		 * The servlet call is generic.
		 */
		buf.append("    var url = '" + servletUrl + "';\n");
		Enumeration<DDAttribute> attributes = entity.getAttributes();
		while(attributes.hasMoreElements()){
			DDAttribute attribute = attributes.nextElement();
			// Only primary-key and unique-key attributes go into the select URL. Each one is read
			// from the row field named currentKey_ plus the attribute name.
			if(!attribute.g_PrimaryKey() && !attribute.g_UniqueKey())
				continue;
			String name = attribute.getName();
			buf.append("    url = ttSetParameterFromField(url, '" + name + "', " + section + ", 'currentKey_" + name + "', 0);\n");

		}
		buf.append("    url = ttSetParameter(url, 'section', '" + section + "');\n");
		buf.append("    url = ttSetParameter(url, 'op', '" + mode + "_select');\n");
		buf.append("    url = ttTimestampParameter(url, 'now');\n");
		buf.append("//alert('url='+url);\n");
		buf.append("    ttSetSectionUrl(" + section + ", url);\n");
		buf.append("    return false;\n");
		buf.append("}\n");
		String selectFunction = buf.toString();


		/*
		 * Define a section that will only be used to send a 'select record' request to the controller.
		 */
		XmlSectionDefinition sectionDefinition = new XmlSectionDefinition();
		sectionDefinition.startField("recordSelectedButton", 1);
		sectionDefinition.addFunction(functionName,	101,
				1, selectFunction);


		/*
		 * Save the definitions in the UIM.
		 */
		uh.setSectionDefinition(section, mode, sectionDefinition);

		/*
		 * Save details of what we have done.
		 */
		GenericSectionDetails details = new GenericSectionDetails(section, mode, entity, isFrame, 1);
		// Flags are stored as "Y" only when set; an absent attribute means false.
		if(selectButton)
			details.setAttribute("selectButton", "Y");
		if(selectableRow)
			details.setAttribute("selectableRow", "Y");
		details.saveInModule(this, uh);
	}

	/**
	 * Set a default section definition for editing.
	 *
	 * @param uh
	 * @param section
	 * @param panel
	 * @param entity
	 * @throws EvnoriaException
	 */
	@Deprecated
	public void genericSectionSetDefinitionForEditMode(UimHelper uh, int section, RPanel panel, DDEntity entity, boolean isFrame,
			boolean saveButton) throws EvnoriaException {
		genericSectionSetDefinitionForEditMode(uh, "section" + section, panel, entity, isFrame, saveButton);
	}
	public void genericSectionSetDefinitionForEditMode(UimHelper uh, String section, RPanel panel, DDEntity entity, boolean isFrame,
			boolean saveButton) throws EvnoriaException {

		/*
		 * Get the definition for the mode from the repository.
		 */
		ButtonList buttons = new ButtonList();
		if(saveButton)
			buttons.add(ButtonList.BUTTON, "saveButton", panel.getName() + "Select");
		String variable = genericSectionListVariable(section, panel.getName());
		XData listDef = entityFieldDefinition(uh.getRequest(), uh.getResponse(), entity, null, variable,
				buttons, 902, null, 500);
		uh.setSectionDefinition(section, panel, listDef);


		/*
		 * Save details of what we have done.
		 */
		GenericSectionDetails details = new GenericSectionDetails(section, panel.getName(), entity, isFrame,
				1);
		if(saveButton)
			details.setAttribute("saveButton", "Y");
		details.saveInModule(this, uh);
	}


	private UimResult genericSectionForwardToPage(UimHelper uh, String section, String mode, String jspName)
	throws ServletException, IOException, EvnoriaException {

		/*
		 * Find the details we saved whn we went into search, list, edit, etc mode
		 * for this section.
		 */
		HttpSession session = uh.getRequest().getSession(true);
		// Details exist only if a genericSectionSetDefinitionFor... call has already saved them
		// under this same section and mode, normally on an earlier request.
		GenericSectionDetails details = GenericSectionDetails.getFromModule(this, uh, section, mode);
		if(details == null)
			throw new EvnoriaException("genericSectionForward: invalid section/mode (" + section + "," + mode + ")");


		// Holding the session lock covers setting the section attributes, storing the details and
		// the forward itself. Concurrent requests in the same session wait here until the JSP
		// finishes.
		synchronized(session){

			/*
			 * Put the references in the session before jumping to the JSP.
			 */
			setSectionMode(uh.getRequest(), section, mode);
			// The JSP reads the section details back under VARIABLE_SECTION_DETAILS, so this must
			// be set before the forward.
			uh.setValue(VARIABLE_SECTION_DETAILS, details);
			return forward_internal(uh.getRequest(), uh.getResponse(), jspName);
		}
	}

	@Deprecated
	public UimResult genericSectionForwardToSearchMode(UimHelper uh, int section, RPanel panel) throws ServletException, IOException, EvnoriaException {
		return genericSectionForwardToSearchMode(uh, "section" + section, panel);
	}
	public UimResult genericSectionForwardToSearchMode(UimHelper uh, String section, RPanel panel) throws ServletException, IOException, EvnoriaException {
		return genericSectionForwardToSearchMode(uh, section, panel.getName());
	}
	public UimResult genericSectionForwardToSearchMode(UimHelper uh, String section, String mode)
	throws ServletException, IOException, EvnoriaException {
		String jspName = "/generic/genericSectionSearch.jsp";
		return genericSectionForwardToPage(uh, section, mode, jspName);
	}

	public UimResult genericSectionForwardToListMode(UimHelper uh, String section, RPanel panel) throws ServletException, IOException, EvnoriaException {
		return genericSectionForwardToListMode(uh, section, panel.getName());
	}
	public UimResult genericSectionForwardToListMode(UimHelper uh, String section, String mode)
	throws ServletException, IOException, EvnoriaException {
		String jspName = "/generic/genericSectionList2.jsp";
		return genericSectionForwardToPage(uh, section, mode, jspName);
	}

	public UimResult genericSectionForwardToEditMode(UimHelper uh, String section, RPanel panel) throws ServletException, IOException, EvnoriaException {
		return genericSectionForwardToEditMode(uh, section, panel.getName());
	}
	@Deprecated
	public UimResult genericSectionForwardToEditMode(UimHelper uh, String section, String mode)
	throws ServletException, IOException, EvnoriaException {
		String jspName = "/generic/genericSectionEdit.jsp";
		return genericSectionForwardToPage(uh, section, mode, jspName);
	}


	public UimResult genericSectionForwardToDisplayMode(UimHelper uh, String section, String mode)
	throws ServletException, IOException, EvnoriaException {
		String jspName = "/generic/genericSectionDisplay.jsp";
		return genericSectionForwardToPage(uh, section, mode, jspName);
	}

	public UimResult genericSectionForwardToAddMode(UimHelper uh, String section, String mode)
	throws ServletException, IOException, EvnoriaException {
		String jspName = "/generic/genericSectionAdd.jsp";
		return genericSectionForwardToPage(uh, section, mode, jspName);
	}


	/**
	 * Search a generic section using the generic search mode.
	 * The results are saved in the list variable for the list section.
	 *
	 * @param uh
	 * @param searchSection - section name of the generic section being searched (eg 'section4')
	 * @param searchPanel - panel name for the generic search (eg 'patientSearch')
	 * @param listSection - section name of the list that displays the results
	 * @param listPanel - panel name of the list that displays the results
	 * @return True if the search returned a 'select' reply
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public boolean genericSectionSearch(UimHelper uh, String searchSection, RPanel searchPanel, String listSection, RPanel listPanel)
	throws ServletException, IOException, EvnoriaException {
		return genericSectionSearch(uh, searchSection, searchPanel.getName(), listSection, listPanel.getName());
	}
	public boolean genericSectionSearch(UimHelper uh, String searchSection, String searchMode, String listSection, String listMode)
	throws ServletException, IOException, EvnoriaException {

		/*
		 * Find the details we saved whn we went into search, list, edit, etc mode
		 * for this section.
		 */
		GenericSectionDetails details = GenericSectionDetails.getFromModule(this, uh, searchSection, searchMode);
		if(details == null)
			throw new EvnoriaException("genericSectionForward: invalid section/mode (" + searchSection + "," + searchMode + ")");

		// Create an XPC request to perform the search.
		DDEntity entity = details.getEntity();
		String defName = UimHelper.sectionDefinitionName(searchSection, searchMode);
		XData definition = uh.getXml(defName, 2);

		String name = entity.getNewId();
		String xml = "<xpc>\n" +
		"  <" + name + " method=\"select\" maxRecords='" + -1L + "'>\n" +
		uh.xmlSearchFromReply(entity, definition, 0) +
		"  </" + name + ">\n" +
		"</xpc>";

		/*
		 * Perform the search and get the results.
		 */
		String variableName = genericSectionListVariable(listSection, listMode);
		// Both select and notfound replies are accepted without error. The reply is stored under
		// the list variable, and the result is true only for a select reply.
		XData output = xpc(uh.getRequest(), uh.getResponse(),
				new XData(xml), "select;notfound", variableName);
		return(output.getRootType().equals("select"));
	}

	/**
	 * Find a single specified record.
	 *
	 * @param uh
	 * @param section
	 * @param panel
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public boolean genericSectionSelect(UimHelper uh, String section, RPanel panel) throws ServletException, IOException, EvnoriaException {
		return genericSectionSelect(uh, section, panel.getName());
	}
	@Deprecated
	public boolean genericSectionSelect(UimHelper uh, String section, String mode)
	throws ServletException, IOException, EvnoriaException {
		/*
		 * Find the details we saved whn we went into search, list, edit, etc mode
		 * for this section.
		 */
		GenericSectionDetails details = GenericSectionDetails.getFromModule(this, uh, section, mode);
		if(details == null)
			throw new EvnoriaException("genericSectionForward: invalid section/mode (" + section + "," + mode + ")");

		/*
		 * Find ths primary key fields of the entity
		 */
		DDEntity entity = details.getEntity();
		String entityName = entity.getNewId();

		StringBuffer xml = new StringBuffer();
		xml.append("<xpc>\n");
		xml.append("  <" + entityName + " method=\"select\">\n");
		Enumeration<DDAttribute> attributes = entity.getAttributes();
		while(attributes.hasMoreElements()){
			DDAttribute attribute = attributes.nextElement();
			if(!attribute.g_PrimaryKey())
				continue;
			String name = attribute.getName();

			/*
			 * Get the primary key from the input passed from the client
			 * list.
			 */
			String value = uh.getRequest().getParameter(name);
			// Every primary-key attribute must arrive as a request parameter of the same name, or
			// the select is refused before any XPC call.
			if(value == null)
				throw new EvnoriaException("Expected parameter '" + name + "'");
			xml.append("  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">");
		}
		xml.append("  </" + entityName + ">\n");
		xml.append("</xpc>");

		/*
		 * Perform the search
		 */
		String variableName = genericSectionRecordVariable(section, mode);
		XData output = xpc(uh.getRequest(), uh.getResponse(),
				new XData(xml.toString()), "select;notfound", variableName);
		return(output.getRootType().equals("select"));
	}

	/**
	 * Variable names combine section and mode, for example "listData-section2-patientList". The
	 * list and record data of different sections therefore never collide.
	 */
	public static String genericSectionListVariable(String section, String mode){
		return "listData-" + section + "-" + mode;
	}

	/**
	 * For example, "recordData-section2-patientEdit".
	 */
	public static String genericSectionRecordVariable(String section, String mode){
		return "recordData-" + section + "-" + mode;
	}


	/**
	 * For example, "genericSection-section2-patientEdit-entity"; the -type and -isFrame variants
	 * below follow the same pattern.
	 */
	protected String genericSectionEntityVariable(String section, String mode){
		return "genericSection-" + section + "-" + mode + "-entity";
	}

	protected String genericSectionTypeVariable(String section, String mode){
		return "genericSection-" + section + "-" + mode + "-type";
	}

	protected String genericSectionIsFrameVariable(String section, String mode){
		return "genericSection-" + section + "-" + mode + "-isFrame";
	}

	/**
	 * By default calls an 'op_X_YY' method based on section (optional) and op value.
	 *
	 * @param req
	 * @param res
	 * @param uh
	 * @param sectionNo - position number of this section (eg 2)
	 * @param loadingInitialData
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	@Deprecated
	public final boolean defaultOperationHandling(HttpServletRequest req, HttpServletResponse res,
			UimHelper uh, int sectionNo, boolean loadingInitialData)
	throws ServletException, IOException, EvnoriaException {

		/*
		 * Get the operation to handle
		 */
		String op = req.getParameter("op");
		// The method name is op_, then the section number and underscore when sectionNo is 0 or
		// more, then the op value. sectionNo 2 with op "search" calls op_2_search; a negative
		// sectionNo calls op_search.
		if(op != null && !op.equals("")){

			/*
			 * Call an op_XXX method based on the op parameter.
			 */
			String requiredMethod = "op_";
			if(sectionNo >= 0)
				requiredMethod += sectionNo + "_";
			requiredMethod += op;
			
			Class<?> cls = this.getClass();
		    // The first public method whose name matches decides the outcome. If several overloads
		    // share the name, whichever getMethods returns first is checked, and a wrong signature
		    // throws even when a correct overload exists.
		    Method[] methods = cls.getMethods(); // getMethods, not getDeclaredMethods, since we want public methods from super-classes too
		    for(int i = 0; i < methods.length; i++){
		      Method method = methods[i];
		      String name = method.getName();
		      Class<?>[] parameterTypes = method.getParameterTypes();
		      if(name.equals(requiredMethod)){
		    	  /*
		    	   * We found the method we want. Let's now check the parameter list.
		    	   */
		    	  if(parameterTypes.length != 5 || parameterTypes[0] != HttpServletRequest.class
		    			  || parameterTypes[1] != HttpServletResponse.class
		    			  || parameterTypes[2] != UimHelper.class
		    			  || ! parameterTypes[3].getName().equals("int")
		    			  || ! parameterTypes[4].getName().equals("boolean")
		    	  ){
		    		  throw new EvnoriaException("Method " + this.getClass().getName() + "." + requiredMethod
		    				  + "() exists, but does not accept standard parameters "
		    				  + "opXXXX(HttpServletRequest req, HttpServletResponse res, UimData uh, int sectionNo, boolean loadingInitialData)");
		    	  }
		    	  
		    	  /*
		    	   * OK, call the method.
		    	   */
		    	  Object[] args = new Object[5];
		    	  args[0] = req;
		    	  args[1] = res;
		    	  args[2] = uh;
		    	  // Boxed values are unboxed by invoke to the int and boolean parameters checked
		    	  // above.
		    	  args[3] = new Integer(sectionNo);
		    	  args[4] = new Boolean(loadingInitialData);
		    	  try {
					// The method's return value is ignored. Returning true only means a handler
					// was found and ran without throwing.
					method.invoke(this, args);
					return true;
				} catch (IllegalArgumentException e) {
					throw new EvnoriaException("Internal error: cannot call method " + requiredMethod + ": " + e);
				} catch (IllegalAccessException e) {
					throw new EvnoriaException("Internal error: cannot call method " + requiredMethod + ": " + e);
				} catch (InvocationTargetException e) {
					throw new EvnoriaException("Internal error: cannot call method " + requiredMethod + ": " + e);
				}
		      }
		    }
		}

		return false;
	}

	/**
	 * Called by AjaxUIM subclasses that just need a default operation handler.
	 * If an 'op' parameter is found, then we search for a method "op_{section}_{op}()"
	 * to handle it.
	 *
	 * @param uh
	 * @param section - the section requesting the operation (or null if none)
	 * @param loadingInitialData  - true if we are simply loading preloaded data into the section
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public final boolean defaultOperationHandling(UimHelper uh, String section, boolean loadingInitialData)
	throws ServletException, IOException, EvnoriaException {

		/*
		 * Get the operation to call
		 */
		String op = uh.getRequestValue("op");
		if(op != null && !op.equals("")){
			String requiredMethod = "op_";
			// A null section is passed on to the op method as "" rather than null. A non-empty
			// section such as "section2" with op "save" calls op_section2_save.
			if(section == null){
				section = "";
			} else if(!section.equals("")) {
				requiredMethod += section + "_";
			}
			requiredMethod += op;
			
			
			Class<?> cls = this.getClass();
		    Method[] methods = cls.getMethods(); // getMethods, not getDeclaredMethods, since we want public methods from super-classes too
		    for(int i = 0; i < methods.length; i++){
		      Method method = methods[i];
		      String name = method.getName();
		      if(name.equals(requiredMethod)){
		    	  /*
		    	   * We found the method we want. Let's now check the parameter list.
		    	   */
		    	  Class<?>[] parameterTypes = method.getParameterTypes();		    	  
		    	  // Op methods for this overload must take exactly (UimHelper, String, boolean),
		    	  // and the last one must be primitive.
		    	  if(parameterTypes.length != 3 || parameterTypes[0] != UimHelper.class
		    			  || parameterTypes[1] != String.class
		    			  || ! parameterTypes[2].getName().equals("boolean")
		    	  ){
		    		  throw new EvnoriaException("Method " + this.getClass().getName() + "." + requiredMethod
		    				  + "() exists, but does not accept standard parameters "
		    				  + "opXXXX(UimData uh, String section, boolean loadingInitialData)");
		    	  }
		    	  
		    	  /*
		    	   * OK, call the method.
		    	   */
		    	  Object[] args = new Object[3];
		    	  args[0] = uh;
		    	  args[1] = section;
		    	  args[2] = new Boolean(loadingInitialData);
		    	  try {
					method.invoke(this, args);
					return true;
				} catch (IllegalArgumentException e) {
					throw new EvnoriaException("Internal error: cannot call method " + requiredMethod + ": " + e);
				} catch (IllegalAccessException e) {
					throw new EvnoriaException("Internal error: cannot call method " + requiredMethod + ": " + e);
				} catch (InvocationTargetException e) {
					// The handler's own exception and stack trace are carried over, so the error
					// points into the op method rather than into reflection code.
					Throwable cause = e.getCause();
					EvnoriaException exception = new EvnoriaException("Error in UIM operator method: " + requiredMethod + ": " + cause);
					exception.setStackTrace(cause.getStackTrace());
					throw exception;
				}
		      }
		    }
		}

		return false;
	}







	public UimResult forwardToSection(HttpServletRequest req, HttpServletResponse res, int section, String mode)
	throws EvnoriaException, ServletException, IOException {

		/*
		 * Determine the JSP we need to forward to, based on the type
		 * of panel the user is trying to get to.
		 */
		DDUiModule uim = getDefinition();
		DDSectionMode sectionMode = (DDSectionMode) uim.findPanel(mode);
		if(sectionMode == null){
			throw new EvnoriaException("UIModule " + this.getClass().getName() + " has no definition for panel '" + mode + "'.");
		}
		DDSectionType sectionTypeDef = NorbeLio.findSectionType(sectionMode.getType());
		if(sectionTypeDef == null){
			throw new EvnoriaException("UIModule " + this.getClass().getName() + " has unknown sectionType for panel '" + mode + "'.");
		}
		String jspName = sectionTypeDef.getSectionJsp(sectionMode);


		// Unlike appServletCode, this stores the JSP path under SESSION_VARIABLE_SECTION_URL.
		// Whichever ran last decides what jspSectionUrl returns.
		req.setAttribute(REQUEST_VARIABLE_SECTION, "section" + section);
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_TYPE, sectionMode.getType());
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_URL, jspName);
		System.out.println(this.getClass().getName() + ": forwarding section " + section + "/" + mode + " to " + jspName + " (type is " + sectionMode.getType() + ")");
		return  super.forward_internal(req, res, jspName);
	}
	
	@Deprecated
	public UimResult forwardToPanel(HttpServletRequest req, HttpServletResponse res, String section, RPanel rpanel) throws EvnoriaException, ServletException, IOException {
		// Checked before anything else, because rpanel.getName() is needed for the repository
		// lookup.
		if(rpanel == null) {
			throw new UiModuleException("Null value for parameter 'panel' passed to AjaxUIM.forwardToPanel()");
		}
		
		DDUiModule uim = getDefinition();
		String mode = rpanel.getName();
		DDSectionMode sectionMode = (DDSectionMode) uim.findPanel(mode);
		if(sectionMode == null){
			throw new UiModuleException("Panel [" + mode + "] is not defined in the repository for UIM " + this.getClass().getName());
		}
		String sectionType =sectionMode.getType();

		/*
		 * Determine the JSP we need to forward to, based on the type
		 * of panel the user is trying to get to.
		 */
		DDSectionType sectionTypeDef = NorbeLio.findSectionType(sectionType);
		if(sectionTypeDef == null){
			throw new EvnoriaException("UIModule " + this.getClass().getName() + " has unknown sectionType for panel '" + rpanel.getName() + "'.");
		}
		String jspName = sectionTypeDef.getSectionJsp(sectionMode);


		req.setAttribute(REQUEST_VARIABLE_SECTION, section);
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_TYPE, sectionMode.getType());
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_URL, jspName);
		logger.debug("Forwarding panel " + section + "/" + mode + " to " + jspName + " (type is " + sectionType + ")");
		return  super.forward_internal(req, res, jspName);
	}

	public UimResult forwardToSection(HttpServletRequest req, HttpServletResponse res, String pageName, int section, String mode)
	throws EvnoriaException, ServletException, IOException {

		/*
		 * Determine the JSP we need to forward to, based on the type
		 * of panel the user is trying to get to.
		 */
		DDUiModule uim = getDefinition();
		DDSectionMode sectionMode = (DDSectionMode) uim.findPanel(mode);
		DDSectionType sectionTypeDef = NorbeLio.findSectionType(sectionMode.getType());
		if(sectionTypeDef == null){
			throw new EvnoriaException("UIModule has unknown sectionType for page '" + pageName +"', section "
					+ section + ", mode '" + mode + "'.");
		}
		String jspName = sectionTypeDef.getSectionJsp(sectionMode);
		// Only this overload passes the section JSP through getAlternateUrl, so the JSP actually
		// forwarded to may differ from the one the section type names.
		jspName = getAlternateUrl(req, res, jspName);

		req.setAttribute(REQUEST_VARIABLE_SECTION, "section" + section);
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_TYPE, sectionMode.getType());
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_URL, jspName);
		System.out.println(this.getClass().getName() + ": forwarding section " + section + "/" + mode + " to " + jspName + " (type is " + sectionMode.getType() + ")");
		return  forward_internal(req, res, jspName);
	}





	/*
	 * The following are methods for use by a jsp.
	 */
	/**
	 * Output the jsp code needed at the beginning of a section in a jsp that calls this module.
	 *
	 * @param request
	 * @return
	 */
	@Deprecated
	public static String jspSectionStart(HttpServletRequest request){
		StringBuffer out = new StringBuffer();
		// Null values are shown as the text "null", since htmlEscape goes through String.valueOf.
		String section = htmlEscape(jspSection(request));
		String currentMode= htmlEscape(jspMode(request));
		out.append("<!-- START: " + htmlEscape(request.getRequestURI()) + "  " + section + "/" + currentMode + "-->\n");



		boolean insideFrame = false;
		if(request.getParameter("frame") != null){
			insideFrame = true;
		}

		if(insideFrame){
			// Add a header to the web page
			out.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
			out.append("<html>");
			out.append("<head>");
			out.append("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\">");
			out.append("<title>Sample Portal</title>");
			out.append("</head>");
			out.append("<body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\">");
		}




		// Identify which section we are dealing with
		out.append("<INPUT type=\"hidden\" name=\"currentSection\" value=\"" + section + "\">\n");
		out.append("<INPUT type=\"hidden\" name=\"" + section + "_currentMode\" value=\"" + currentMode + "\">\n");

		return out.toString();
	}

	@Deprecated
	public static String jspSectionEnd(HttpServletRequest request){
		StringBuffer out = new StringBuffer();
		String section = htmlEscape(jspSection(request));
		String currentMode= htmlEscape(jspMode(request));
		boolean insideFrame = false;
		if(request.getParameter(REQUEST_VARIABLE_INLINE) != null){
			insideFrame = true;
		}

		if(insideFrame){
			out.append("</body>");
			out.append("</html>");
		}

		out.append("<!-- END: " + htmlEscape(request.getRequestURI()) + "  " + section + "/" + currentMode + "-->\n");

		return out.toString();
	}

	/**
	 * Escapes the five HTML-significant characters, so that a<"b" becomes a&lt;&quot;b&quot;; null
	 * becomes "null".
	 */
	private static String htmlEscape(String value){
		String s = String.valueOf(value);
		StringBuilder buf = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	public static XData jspGetXData(HttpServletRequest req, String xmlName, int actionIfNotFound)
	throws UiModuleException, ServletException, IOException {

		XData xmlData = null;
		HttpSession session = req.getSession();
		try {
			// Access to the UIM data stored in the session is serialised with the servlet code,
			// which locks the same session object.
			synchronized(session){
				String classname = jspUimClassname(req);
				UimDataStoredInSession dataStoredInSession;
				dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, classname, 0L);
				xmlData = dataStoredInSession.getXml(xmlName, actionIfNotFound);
			}

		} catch (UiModuleException e) {
			throw new ServletException(e);
		}
		return xmlData;
	}


	public static XNodes jspGetXNodes(HttpServletRequest req, String className, String xmlName, int actionIfNotFound, String xpath)
	throws UiModuleException, ServletException, IOException {

		XData xmlData = null;
		HttpSession session = req.getSession();
		try {
			synchronized(session){
				UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession
				(session, className, 0L);
				xmlData = dataStoredInSession.getXml(xmlName, actionIfNotFound);
			}

			// If it is not present, return null. Don't throw an exception
			if(xmlData == null)
				return null;
			return xmlData.getNodes(xpath);

		} catch (XDataException e) {
			throw new ServletException(e);
		}
	}


	/*
	 * Forward to a URL.
	 *
	 * @param req
	 * @param res
	 * @param url
	 * @return
	 */
	@Override
	public final UimResult forward_internal(HttpServletRequest req, HttpServletResponse res, String url)
	throws UiModuleException, ServletException, IOException {
		return super.forward_internal(req, res, url);
	}

	protected void startPageDefinition(){
		pageDefinitionString = new StringBuffer();
	}

	protected void appendPageDefinition(String str) throws EvnoriaException {
		if(pageDefinitionString == null){
			throw new EvnoriaException("Must call startPageDefinition() before appendPageDefinition()");
		}
		pageDefinitionString.append(str);
	}

	protected void endPageDefinition(UimHelper uh, UimRegister register) {
		XData data = new XData(pageDefinitionString.toString());
		// appServletCode reads this "pageDefinition" XML on first entry to run preload sections,
		// so it has to be stored before that request.
		uh.setXml("pageDefinition", data);


		validateUIM();


		/*
		 * Warn if there are sections and modes defined that differ with
		 * the repository.
		 */
		try {
			DDUiModule module = getDefinition();
			DDPage page = module.findPage("page");
			if(page != null){
				XNodes sections = data.getNodes("./section");
				HashSet<DDSectionMode> foundSectionModes = new HashSet<DDSectionMode>();
				int section = 0;
				while(sections.next()){
					XNodes modes = sections.getNodes("./mode");
					while(modes.next()){
						String mode = modes.getText(".");
						DDSectionMode sectionMode = (DDSectionMode) module.findPanel(mode);
						// Modes whose name contains "junk" are not reported as missing from the
						// repository.
						if(sectionMode == null && mode.indexOf("junk") < 0){
							logger.error("SECTION/MODE INCONSISTENCY: (" + section + "/" + mode + ") is defined in the page definition in");
							logger.error("  UiModule " + getClass().getName() + ", but it is not defined in repository");
							// Skipped so that a missing panel is never added to the set of found
							// modes.
							continue;
						}
						foundSectionModes.add(sectionMode);
					}
					section++;
				}
				// The reverse check covers repository panels that no section mode in the page
				// definition uses. These produce warnings only.
				for(DDPanel panel: module.getPanels()){
					if(panel instanceof DDSectionMode){
						DDSectionMode sectionMode = (DDSectionMode) panel;
						if(!foundSectionModes.contains(sectionMode)){
							logger.warn("POSSIBLE PANEL INCONSISTENCY: (" + sectionMode.getName() + ") is defined in the repository, but is not defined");
							logger.warn("  in the definition in UiModule " + getClass().getName() + ".");
						}
					}
				}

			}
		} catch (EvnoriaException e) {
			e.printStackTrace();
		}

	}





	/**
	 * Load a tab configuration file, as used by TabHelper.
	 *
	 * @param uim
	 * @param uh
	 * @param configVariable - variable in the uim store
	 * @param subDirectory - eg "mycare//pharmacy"
	 * @param filename - eg "OrderPanel.xml"
	 * @return
	 * @throws EvnoriaException
	 * @throws IOException
	 */
	public XData loadTabConfig(AjaxUIM uim, UimHelper uh, String configVariable, String subDirectory, String filename)
	throws EvnoriaException, IOException {

		/*
		 * Locate tab configuration file.
		 */
		String path = TtConfig.cfgFilename(subDirectory, filename);
		// The file is looked up through TtConfig; a missing file is reported with the subdirectory
		// and filename joined by the platform separator.
		if(path == null){
			throw new XpcException("Could not find configuration file " + subDirectory + File.separator + filename);
		}

		/*
		 * Read the configuration file into an XData.
		 */
		FileInputStream input = new FileInputStream(path);
		XData config = new XData(input);
		input.close();
		config.getDocument();

		/*
		 * Save the configuration in the uim store.
		 */
		uh.setXml(configVariable, config);

		return config;

	}
	
	public String pageDefinitionForTabs(XData config) throws EvnoriaException {
		XNodes tabs = config.getNodes("./tab");
		StringBuffer buf = new StringBuffer();
		tabs.first();
		while(tabs.next()){
			String mode = tabs.getText("name");
			// Each tab name becomes one <mode> line for inclusion inside a section of the page
			// definition.
			buf.append("    <mode>" + mode + "</mode>\n");
		}
		return buf.toString();
	}
	
	
	
	public void initForAllTabs(HttpServletRequest req, HttpServletResponse res, AjaxUIM module, UimHelper uh, int sectionNo, XData conf)
	throws EvnoriaException, ServletException, IOException {
		
		TabHelper.initForAllTabs(module, uh, sectionNo, conf);
	}
	

	public UimResult loadDataForTabSection(HttpServletRequest req, HttpServletResponse res, UimHelper uh,
			int sectionNo, boolean loadingInitialData, String tabConfigVariableName)
	throws EvnoriaException, ServletException, IOException {
		XData config = uh.getXml(tabConfigVariableName, 2);
		XNodes tabs = config.getNodes("./tab");
		return TabHelper.loadDataForTabSection(req, res, uh, sectionNo, loadingInitialData, this, tabs);
	}
}

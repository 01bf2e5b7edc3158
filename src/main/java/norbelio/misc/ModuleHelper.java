package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

public class ModuleHelper {

    /**
     * Get the next number from a named sequence.
     */
    public static long getSequenceNumber(
        HttpServletRequest req,
        HttpServletResponse res,
        UiModule module,
        String name)
    throws EvnoriaException
    {
        // Call the sequence service
        String xml = "<xpc>\n"
	    + "  <phinza.sequence method=\"select\">\n"
	    + "    <sequenceName>" + XData.xmlFmt(name) + "</sequenceName>\n"
	    + "  </phinza.sequence>\n"
	    + "</xpc>\n";
        XData input = new XData(xml);
        XData output = module.xpc(req, res, input, "select", null);

        // Check the response, returning the new sequence number
        try {
	    String num = output.getText("//next");
            // An empty //next element means the service answered but does not know the sequence. A
            // missing element raises XDataException instead and is reported below.
            if (num.equals("")) {
	        throw new XpcException("Unknown sequence '" + name + "'");
            }
            // A value that is not a whole number, or that is outside the long range, raises
            // NumberFormatException. It is reported below as a non-numeric reply.
	    return Long.parseLong(num);

        } catch(XDataException e) {
	    throw new XpcException("No valid sequence number returned by xpc call phinza.sequence");
        } catch(NumberFormatException e) {
	    throw new XpcException("Non numeric sequence number returned by xpc call phinza.sequence");
        }
    }
    
    
    
    /**
     * Get the portion of the XML request for an 
     * Add operation for all sequence/timestamp valued
     * attributes in the entity.
     */
    public static String fixedFieldXmlForAdd(
        HttpServletRequest req,
        HttpServletResponse res,
        UiModule module,
        DDEntity entity)
    throws EvnoriaException
    {
        String xml = "";


        // Scan the attributes of the entity looking for all
        // attributes whose value is set from a sequence ("S")
        // or from the current time ("T").
        for (Enumeration<DDAttribute> enumx = entity.getAttributes();
	            enumx.hasMoreElements(); ) {
            DDAttribute attrib = enumx.nextElement();
            String mode = attrib.g_SetValueMode();
            // Each "S" attribute makes its own xpc request for a fresh number, so an entity with
            // two sequence attributes costs two round trips per add.
            if (mode.equals("S")) {
                long sequence = getSequenceNumber(req, res, module, attrib.g_SequenceName());
                String name = attrib.getName();
                xml += "  <" + name + ">" + XData.xmlFmt(sequence) + "</" + name + ">\n";
            } else if (mode.equals("T")) {
                String type = attrib.g_ColumnType();
                String name = attrib.getName();
                // The column type is compared case-insensitively. Any type other than DATE or
                // TIME, including an empty one, gets a full timestamp.
                if (type.toUpperCase().equals("DATE")) {
                    // Date.toString gives yyyy-mm-dd, Time.toString gives hh:mm:ss, and
                    // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff. The value written
                    // therefore depends on the column type.
                    Date date = new Date(System.currentTimeMillis());
                    String str = date.toString();
                    xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
                } else if (type.toUpperCase().equals("TIME")) {
                    Time time = new Time(System.currentTimeMillis());
                    String str = time.toString();
                    xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
                } else {
                    Timestamp ts = new Timestamp(System.currentTimeMillis());
                    String str = ts.toString();
                    xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
                }
            }
        }

        return xml;
    }

    /** 
     * Get the portion of the XML request for a 
     * Search for all environment valued
     * attributes in the entity.
     */
    public static String fixedFieldXmlForSearch(
        HttpServletRequest req, 
        HttpServletResponse res,
        UiModule module, 
        DDEntity entity)
    throws EvnoriaException
    {
	String xml = "";

		// Scan the attributes of the entity looking for all
		// attributes that have an environment value to pass
		// to the xpc call.
		for (Enumeration<DDAttribute> enumx = entity.getAttributes(); enumx.hasMoreElements(); ) {
			DDAttribute attrib = enumx.nextElement();
			String mode = attrib.g_SetValueMode();
	    	if (mode.equals("E")) {
				String name = attrib.getName();
				String env = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", env);
				xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
			}
		}
		return xml;
	}

	/**
	 * Get the portion of the XML request for an 
	 * Update operation for all environment, sequence
	 * and timestamp valued attributes in the entity.
	 */
	public static String fixedFieldXmlForUpdate(
		HttpServletRequest req, 
		HttpServletResponse res,
		UiModule module, 
		DDEntity entity)
	throws EvnoriaException
	{
	    String xml = "";


		// Scan the attributes of the entity looking for all
		// attributes with an environment value ("E" or "e"),
		// a sequence value ("s") or a timestamp value ("t").
        for (Enumeration<DDAttribute> enumx = entity.getAttributes(); enumx.hasMoreElements(); ) {
	        DDAttribute attrib = enumx.nextElement();
	        String mode = attrib.g_SetValueMode();
            // The case of the mode letter decides when a value is filled in. Upper-case "S" and
            // "T" apply only on add, lower-case "s" and "t" only on update. "E" applies to both
            // search and update, while "e" applies to update only.
            if (mode.equals("E") || mode.equals("e")) {
                String name = attrib.getName();
                String env = attrib.g_EnvironmentName();
                String value = XpcSecurity.getString(req, res, "phinza", env);
                xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
            }
            // This is a separate test rather than an else branch of the environment check. A mode
            // can only ever match one of the letters, so at most one element is written per
            // attribute.
            if (mode.equals("s")) {
                long sequence = getSequenceNumber(req, res, module, attrib.g_SequenceName());
                String name = attrib.getName();
                xml += "  <" + name + ">" + XData.xmlFmt(sequence) + "</" + name + ">\n";
            } else if (mode.equals("t")) {
                String type = attrib.g_ColumnType();
                String name = attrib.getName();
                if (type.toUpperCase().equals("DATE")) {
                    Date date = new Date(System.currentTimeMillis());
                    String str = date.toString();
                    xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
                } else if (type.toUpperCase().equals("TIME")) {
                    Time time = new Time(System.currentTimeMillis());
                    String str = time.toString();
                    xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
                } else {
                    Timestamp ts = new Timestamp(System.currentTimeMillis());
                    String str = ts.toString();
                    xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
                }
            }
        }
		return xml;
	}

	/**
	 * Get the portion of the XML request containing 
	 * all of the fields marked with 'saveAs' in the
	 * request definition file, and present in the
	 * search fields.
	 */
	public static String xmlSelectFromReply(
		HttpServletRequest req,
		XData definition,
		String mode,	// tag each field must have, or null
		DDEntity entity)
	throws EvnoriaException
	{
		String xml = "";

		XNodes fields = definition.getNodes("/*/field");
		fields.first();
		while (fields.next()) {

			// collect the field
			if (mode != null) {
				try {
					// getNode throws when the field has no element with the mode tag, and that
					// field is then skipped. When mode is null, every field is considered.
					fields.getNode(mode, 0);
				} catch(XDataException e) {
					continue;	// No mode tag
				}
			}

			String saveAs = fields.getText("saveAs");
			if (saveAs.equals("")) {
				continue;		// No saveAs tag
			}

			String type = fields.getText("type");
			if (type.equals("")) {
				continue;		// No type tag
			}

			String name = fields.getText("name");
			if (name.equals("")) {
				continue;		// No name tag
			}

			// Only pick fields from our page where the user has entered a value
			String value = req.getParameter(name);
			if (type.equals("checkbox")) {
				// An unchecked box sends no parameter, so it becomes "N" rather than null.
				// Checkbox fields are therefore always included in the search, and an unchecked
				// box matches only "N".
				value = (value != null && value.equals("on")) ? "Y" : "N";
			}
	    	// Fields left empty on the page add nothing. An empty result means the search has no
	    	// conditions from the reply.
	    	if (value != null && !value.equals("")) {
				String op = "";
				// A '%' anywhere in the value turns the comparison into a like match instead of
				// equality.
				int k = value.indexOf("%");
				if (k >= 0) {
					op = " op=\"like\"";
				} else {
					k = value.indexOf("?");
					if (k > 0) {
						op = " op=\"like\"";
					}
				}
				// The saveAs text is used as the element name, and only the value is escaped.
				xml += "    <" + saveAs + op + ">"
						+ XData.xmlFmt(value)
						+ "</" + saveAs + ">\n";
			}
	    }
		return xml;
	}


	/**
	 * Get the section definition used to edit the detail entity
	 * of a master/detail display.
	 */
	public static XData getMasterDetailSectionDefinition_detailEdit(
		HttpServletRequest req,
		HttpServletResponse res,
		ServletUiModule module,
		ButtonList buttons)
	throws EvnoriaException, ServletException, IOException
	{

		/*-------------------------------------------------------------
		 * Fetch the definitions of the master and detail entities,
		 * as given in the request.
		 *-------------------------------------------------------------*/
		DDEntity masterEntity = getMasterDetailSectionEntity(req, res, module, 0);
		if (masterEntity == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName() + ".getSectionEntity() returned null (Unknown entity for section 0)");
		}
		DDEntity detailEntity = getMasterDetailSectionEntity(req, res, module, 1);
		if (detailEntity == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName() + ".getSectionEntity() returned null (Unknown entity for section 1)");
		}
		
		// Get the name of the attribute in the detail entity which points to the master
		DDAttribute linkAttribute = getLinkAttribute(req, res, masterEntity, detailEntity);
		if (linkAttribute == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName() + ".getLinkAttribute () returned null (Unknown link attribute)");
		}
		
		// If no buttons defined, assume defaults.
		if (buttons == null) {
			buttons = new ButtonList();
		}
		return module.entityFieldDefinition(req, res, 
			detailEntity, 
			"", 
			"section1_data",
			buttons,
			902,
			null,
			503);
	}


	/**
	 * Get the section definition listing all records of the master
	 * entity, with a button to select one of them and show its
	 * details in section 1.
	 */
	public static XData getMasterDetailSectionDefinition_masterList(
		HttpServletRequest req,
		HttpServletResponse res,
		ServletUiModule module,
		ButtonList buttons)
	throws EvnoriaException, ServletException, IOException
	{

		/*-------------------------------------------------------------
		 * Fetch the definitions of the master and detail entities,
		 * as given in the request.
		 *-------------------------------------------------------------*/
		DDEntity masterEntity = getMasterDetailSectionEntity(req, res, module, 0);
		if (masterEntity == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName() + ".getSectionEntity() returned null (Unknown entity for section 0)");
		}
		// The unique key name becomes part of the hidden field name read by the generated select
		// script. It must match the hidden key fields written into the master list.
		DDAttribute uniqueKey = masterEntity.findUniqueKey();
		DDEntity detailEntity = getMasterDetailSectionEntity(req, res, module, 1);
		if (detailEntity == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName() + ".getSectionEntity() returned null (Unknown entity for section 1)");
		}
		
		// Get the name of the attribute in the detail entity which points to the master
		DDAttribute linkAttribute = getLinkAttribute(req, res, masterEntity, detailEntity);
		if (linkAttribute == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName() + ".getLinkAttribute () returned null (Unknown link attribute)");
		}
		
		String headingPrefix = masterEntity.getHeading();
		
		/* 
		 * JavaScript run when a line in the master list is selected. It
		 * sets the link attribute from the selected row's hidden unique
		 * key and loads section 1 with a search on it.
		 */
		String section0_select_javascript = "function section0_select(index)\n"
				+		"{\n"
				+ 		"	var url = '" + module.servletUrl(req, res) + "';\n"
				+		"	url = ttSetParameterFromField(url, '" + linkAttribute.getName() + "', 0, 'hiddenKey_" + uniqueKey.getName() + "', index);\n"
				+ 		"	url = ttSetParameter(url, 'section', '1');\n"
				+ 		"	url = ttSetParameter(url, 'op', 'search');\n"
				+ 		"	ttSetSectionUrl(1, url);\n"
				+ 		"}\n";


		/*
		 * Add a button for selecting one master entity.
		 */
		if (buttons == null) {
			buttons = new ButtonList();
		}
		// The select button and its script are added to the caller's list when one is passed. A
		// list reused across calls therefore collects another select button on each call.
		buttons.add(ButtonList.BUTTON, "selectOne", "section0_select", section0_select_javascript);
		buttons.setLabel("Select");

		// Generate the definition.
		return module.listFieldDefinition(req, res, masterEntity, 
				headingPrefix + " - All Records", "section0_data", buttons);
	}


	/**
	 * Get the entity for a master/detail section (0 = master,
	 * 1 = detail) from the mandatory request inputs giving its
	 * scope type, scope and entity name. Returns null for any
	 * other section.
	 */
	public static DDEntity getMasterDetailSectionEntity(
		HttpServletRequest req, 
		HttpServletResponse res, 
		UiModule module,
		int sectionNo)
	throws EvnoriaException
	{
		DDEntity entity;
		String scopeType;
		String scope;
		String entityName;

		// Only 0 (master) and 1 (detail) are recognised. Each reads its own three request inputs,
		// and any other number gives null.
		switch(sectionNo) {
		case 0:
			scopeType = module.getMandatoryInput(req, "masterScopeType");
			scope = module.getMandatoryInput(req, "masterScope");
			entityName = module.getMandatoryInput(req, "masterEntityName");
			// findEntity can return null for an unknown entity, and callers turn that into an
			// exception.
			entity = NorbeLio.findEntity(scopeType, scope, entityName);
			return entity;
		case 1:
			scopeType = module.getMandatoryInput(req, "detailScopeType");
			scope = module.getMandatoryInput(req, "detailScope");
			entityName = module.getMandatoryInput(req, "detailEntityName");
			entity = NorbeLio.findEntity(scopeType, scope, entityName);
			return entity;
		default:
			return null;
		}
	}


	/**
	 * Get the attribute in the detail entity which links to
	 * the master entity.
	 * 
	 * Exactly one linking attribute is expected; an exception is
	 * thrown if there is none or if there are several.
	 */
	public static DDAttribute getLinkAttribute(
		HttpServletRequest req,
		HttpServletResponse res,
		DDEntity parentEntity,
		DDEntity childEntity)
	throws EvnoriaException
	{
		// Determine which attribute links the detail entity to the master
        Enumeration<DDAttribute> enumx = childEntity.getAttributes();
		DDAttribute linkAttribute = null;
		while (enumx.hasMoreElements()) {
			DDAttribute attr = enumx.nextElement();
			DDEntity linkEntity = attr.findLinkedEntity(true);
			// The search carries on after the first match so that a second attribute linking to
			// the same master can be detected.
			if (linkEntity != null && linkEntity.compareTo(parentEntity) == 0) {
				// Found an attribute which links to the master
				if (linkAttribute != null) {
					throw new EvnoriaException("Error: multiple attributes link entity '"
						+ childEntity
						+ "' to '" + parentEntity + "' - need to override getLinkAttribute method");
				}
				linkAttribute = attr;

			}
		}
		// This method never returns null: both zero and several links throw. Callers that pass
		// only on a found attribute can rely on this.
		if (linkAttribute == null) {
			throw new EvnoriaException("Error: no attribute links entity '"
						+ childEntity
						+ "' to '" + parentEntity + "' - perhaps override getLinkAttribute method?");
		}
		return linkAttribute;
	}	

	/**
	 * Generate the default Javascript for the SEARCH button.
	 * 
	 * The purpose of this code is to set the URL for the section to perform
	 * a SEARCH operation using all the data items in the parameters for
	 * the current section.
	 */
	public static String defaultSearchCallbackCode(
			HttpServletRequest req, 
			HttpServletResponse res, 
			ServletUiModule module, 
			int sectionNo, 
			DDEntity entity)
	{
		// The generated function name embeds the section number, for example section2_search for
		// section 2. The page must call it by that name.
		String def = "function section" + sectionNo + "_search()\n"
			+		"{\n"
			+		"	var url = '" + module.servletUrl(req, res) + "';\n"
			+		"	url = ttSetParametersFromSection(url, " + sectionNo + ");\n"
		    + 		"	url = ttSetParameter(url, 'section', '" + sectionNo + "');\n"
			+ 		"	url = ttSetParameter(url, 'op', 'search');\n"
			+ 		"	ttSetSectionUrl(" + sectionNo + ", url);\n"
			+ 		"	return false;\n"
			+ 		"}\n";

		return def;
	}
	

	/**
	 * Generate the default Javascript for the SEARCH MODE button.
	 * 
	 * The purpose of this code is to set the URL for the section to
	 * change to search mode when the user clicks on the button.
	 */
	public static String defaultSearchModeCallbackCode(
			HttpServletRequest req, 
			HttpServletResponse res, 
			ServletUiModule module, 
			int sectionNo, 
			DDEntity entity)
	{
		// The servlet URL is placed inside a single-quoted script string, so it must not contain a
		// single quote.
		String def = "function section" + sectionNo + "_searchMode()\n"
			+ 		"{\n"
			+		"	ttSetSectionUrl(" + sectionNo + ", '" + module.servletUrl(req, res) + "?section=section" + sectionNo + "&op=searchMode');\n"
			+ 		"	return false;\n"
			+ 		"}\n";

		return def;
	}
	
	/**
	 * Generate the default Javascript for the SELECT button, which
	 * appears on each row of the list of entities.
	 * 
	 * The purpose of this code is to set the URL for the section to
	 * indicate that the user has selected an entry.
	 */
	public static String defaultSelectCallbackCode(
			HttpServletRequest req, 
			HttpServletResponse res, 
			ServletUiModule module, 
			int sectionNo, 
			DDEntity entity)
	throws RepositoryException
	{
		String def = "";
		def += "function section" + sectionNo + "_select(index)\n";
		def += "{\n";
		def += "	var url = '" + module.servletUrl(req, res) + "';\n";

		// put the primary key in the URL, from the selected hidden key
		for (Enumeration<DDAttribute> enum2 = entity.getPrimaryKeyAttributes(); enum2.hasMoreElements(); ) {
			DDAttribute attrib = enum2.nextElement();
			def += "	url = ttSetParameterFromField(url, '" + attrib.getName() + "', " + sectionNo
					+			", 'hiddenKey_" + attrib.getName() + "', index);\n";
		}

		def += "	url = ttSetParameter(url, 'section', '" + sectionNo + "');\n";
		def += "	url = ttSetParameter(url, 'op', 'search');\n";
		def += "	ttSetSectionUrl(" + sectionNo + ", url);\n"
			+ 	"}\n";
		
		return def;
	}

	/**
	 * Generate the default Javascript for the SHOW ALL button.
	 * 
	 * The purpose of this code is to set the URL for the section to
	 * show all records when the user clicks on the button.
	 */
	public static String defaultShowAllCallbackCode(
			HttpServletRequest req, 
			HttpServletResponse res, 
			ServletUiModule module, 
			int sectionNo, 
			DDEntity entity)
	{
		String def = "function section" + sectionNo + "_showAll()\n"
			+ 		"{\n"
			+		"	ttSetSectionUrl(" + sectionNo + ", '" + module.servletUrl(req, res) + "?section=section" + sectionNo + "&op=showAll');\n"
			+ 		"	return false;\n"
			+ 		"}\n";

		return def;
	}


    
}

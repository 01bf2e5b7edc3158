package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiConfigException;
import com.evnoria.ui.UiModuleException;
import com.evnoria.xpc.XpcSecurity;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import norbelio.misc.ServletUiModule;

/**
 * A panel within a UI module. Its properties are loaded from and written to
 * the module's XML definition, and its behaviour depends on its section type.
 */
public abstract class DDPanel implements Comparable<DDPanel> {
	protected static Logger logger = LoggerFactory.getLogger(DDPage.class);
	
	/*
	 *******************************************************************************************
	 ***** Member variables
	 *******************************************************************************************
	 */
	private DDUiModule uim;
	
	/*
	 *******************************************************************************************
	 ***** Properties (common to all section types)
	 ** Don't forget to include these values in XML file.
	 *******************************************************************************************
	 */
	// Property: The name of this panel
	private String property_name = "";
	
	// Property: The type of panel
	private String property_type = "";
	
	// Property: Additional string properties specific to the panel type.
	private Hashtable<String,String> typeSpecificValues = new Hashtable<String,String>();

	/** The name of the jsp file */
	private String property_jspFile;
	
	/**
	 * The first part of the entity ID for this section
	 */
	private String property_entityScope;
			
	/**
	 * The second part of the entity ID for this section
	 */
	private String property_entityScopeType;
	
	/*
	 * The third part of the entity ID for this section
	 */
	private String property_entityName;

	/**
	 * For this section, the DAL entry that will hold its values
	 */
	private String property_dataVariable;
	
	/**
	 * In place of using a separate record variable, select the
	 * locigal object using and xpath expression.
	 */
	private String property_recordXpath;
	
	/**
	 * The heading to display on this section
	 */
	private String property_heading = "";
	
	/**
	 * Javascript for the editors
	 */
	private String property_javascript = "";
	
	/**
	 * Set to true if the JSP page is to use a "skin" provided by the NorbeLio
	 * components. NorbeLio will implement the HTML around the edit fields, and
	 * the GUI component's field jsp just provides the inner contents.
	 */
	private boolean property_useSkin = false;

	/**
	 * Set to true if the edit or view region uses the "show add button" feature.
	 * This may not apply to all section types.
	 */
	private boolean property_addButtonVisible = false;
	private String  property_addButtonCallback = "";

	/**
	 * Set to true if the edit or view region uses the "show delete button" feature.
	 * This may not apply to all section types.
	 */
	private boolean property_deleteButtonVisible = false;
	private String  property_deleteButtonCallback = "";

	/**
	 * Set to true if the edit or view region uses the "show search button" feature.
	 * This may not apply to all section types.
	 */
	private boolean property_searchButtonVisible = false;
	private String  property_searchButtonCallback = "";

	/**
	 * Set to true if the edit or view region uses the "show save button" feature.
	 * This may not apply to all section types.
	 */
	private boolean property_saveButtonVisible = false;
	private String  property_saveButtonCallback = "";

	/**
	 * Set to true if the edit or view region uses the "show cancel button" feature.
	 * This may not apply to all section types.
	 */
	private boolean property_cancelButtonVisible = false;
	private String  property_cancelButtonCallback = "";

	private boolean property_fieldControl = false;
	
	private boolean property_serverAccess = false;
	
	private boolean property_usesPopups = false;
	
	/**
	 * When generating HTML, only the this OneSkinPart should be created,
	 * and it must to contain the following following elements (nominaslly in this order)
	 * when useSkin=true.
	 * 	{skinButtonsOpening} 
	 * 	{skinButtons}
	 * 	{skinButtonsClosing}
	 * 
	 * When useSkin=false, the buttons will be included within the form, if they are visible.
	 */
	private boolean property_skinPartButtons = false;
	
	/**
	 * When useSkin=true, only this OneSkinPart should be created.
	 * 
	 * When useSkin=false the heading will be included within the form.
	 */
	private boolean property_skinPartHead = false;
	
	/**
	 * When useSkin=true, only this OneSkinPart should be created.
	 * 
	 * When useSkin=false, the layout is always top-to-bottom, so this is ignored.
	 */
	private boolean property_skinPartBefore = false;
	
	/**
	 * When useSkin=true, only this OneSkinPart should be created, but it 
	 * must to contain the following following elements (nominaslly in this order)
	 * If skinContentInsideForm=true, then this part must also contain
	 * 	{skinFormTagAndHiddenElements}
	 * 	{skinContentOpening} 
	 * 	{skinContent}
	 * 	{skinContentClosing}
	 * 
	 * When useSkin=false, the field table will always be included within the form, 
	 * regardless of whether it occurs in the Before or After OneSkinPart, which 
	 * will be concatenated for that case.
	 */
	private boolean property_skinPartContent = false;
	
	/**
	 * When useSkin=true, only this OneSkinPart should be created.
	 * 
	 * When useSkin=false the layout is always top-to-bottom, so this is ignored.
	 */
	private boolean property_skinPartAfter = false;
	
	/**
	 * This for best practice is True, but if the form does something 
	 * JavaScript like, the hidden elements and table must be outside
	 * the form.
	 */
	private boolean property_skinContentInsideForm = false;
	
	/**
	 * This corresponds to the maximum integer value found in any cellSkinPart
	 * element in the page definition.
	 */
	private int property_numSectionsDefinedBySkin = 0;
	
	/**
	 * What jsf header files are required on this pages.
	 */
	protected Vector<String> jspHeaders = new Vector<String>();


	/*
	 *******************************************************************************************
	 ***** Constructor
	 *******************************************************************************************
	 */
	public DDPanel(DDUiModule uim, XNodes def) throws RepositoryException {
		this.uim = uim;
		// The panel is added to the module's list before its XML is read, so it stays registered
		// even when loading fails part way.
		uim.panels.add(this);
        // If the definition's current node can't be read, the XDataException is swallowed and
        // every property keeps its field default.
        try {
            Element root = (Element)def.getCurrentNode();
            // loadFromXml can be overridden and runs from this constructor, so an override sees
            // subclass fields before their own initializers have run.
            loadFromXml(root);
        } catch (XDataException xde) {
        		// Ignore
        }
 	}
	
	/**
	 * Order matters here: the type is settled from the panel type, then the page default, then
	 * sectionType, and only then does the section type get the node, because getSectionType looks
	 * it up from getType().
	 */
	protected void loadFromXml(Element node) {

		this.property_name = DDSavableAsFile.stringFromXml(node, "name");
		this.property_type = DDSavableAsFile.stringFromXml(node, "panelType");
		this.property_jspFile = DDSavableAsFile.stringFromXml(node, "jspFile");
		this.property_entityScope = DDSavableAsFile.stringFromXml(node, "entityScope");
		this.property_entityScopeType = DDSavableAsFile.stringFromXml(node, "entityScopeType");
		this.property_entityName = DDSavableAsFile.stringFromXml(node, "entityName");
		this.property_dataVariable = DDSavableAsFile.stringFromXml(node, "dataVariable");
		this.property_recordXpath = DDSavableAsFile.stringFromXml(node, "recordXpath");
		this.property_heading = DDSavableAsFile.stringFromXml(node, "heading");
		this.property_javascript = DDSavableAsFile.stringFromXml(node, "javascript");
		this.property_useSkin = DDSavableAsFile.booleanFromXml(node, "useSkin");
		this.property_skinContentInsideForm = DDSavableAsFile.booleanFromXml(node, "skinContentInsideForm");
		this.property_numSectionsDefinedBySkin = DDSavableAsFile.intFromXml(node, "numSectionsDefinedBySkin");
		
		this.property_addButtonVisible = DDSavableAsFile.booleanFromXml(node, "addButtonVisible");
		this.property_addButtonCallback = DDSavableAsFile.stringFromXml(node, "addButtonCallback");
		this.property_deleteButtonVisible = DDSavableAsFile.booleanFromXml(node, "deleteButtonVisible");
		this.property_deleteButtonCallback = DDSavableAsFile.stringFromXml(node, "deleteButtonCallback");
		this.property_searchButtonVisible = DDSavableAsFile.booleanFromXml(node, "searchButtonVisible");
		this.property_searchButtonCallback = DDSavableAsFile.stringFromXml(node, "searchButtonCallback");
		this.property_saveButtonVisible = DDSavableAsFile.booleanFromXml(node, "saveButtonVisible");
		this.property_saveButtonCallback = DDSavableAsFile.stringFromXml(node, "saveButtonCallback");
		this.property_cancelButtonVisible = DDSavableAsFile.booleanFromXml(node, "cancelButtonVisible");
		this.property_cancelButtonCallback = DDSavableAsFile.stringFromXml(node, "cancelButtonCallback");
		this.property_serverAccess = DDSavableAsFile.booleanFromXml(node, "serverAccess");
		this.property_fieldControl = DDSavableAsFile.booleanFromXml(node, "fieldControl");
		this.property_usesPopups = DDSavableAsFile.booleanFromXml(node, "usesPopups");

		this.property_skinPartButtons = DDSavableAsFile.booleanFromXml(node, "skinPartButtons");
		this.property_skinPartHead = DDSavableAsFile.booleanFromXml(node, "skinPartHead");
		this.property_skinPartBefore = DDSavableAsFile.booleanFromXml(node, "skinPartBefore");
		this.property_skinPartContent = DDSavableAsFile.booleanFromXml(node, "skinPartContent");
		this.property_skinPartAfter = DDSavableAsFile.booleanFromXml(node, "skinPartAfter");

		// A "mode" element, if present, overrides the name
		String mode = XData.getChildValue(node, "mode");
		if(mode != null && ! mode.equals("")) {
			// Because this goes through setName, a mode that differs from the stored name also
			// marks the owning module dirty during loading.
			setName(mode);
		}
		
		if(this instanceof DDPage) {
			// Pages get the page section type first, so an explicit sectionType element below
			// still takes precedence.
			setType(DDPanelType_page.class.getName());
		}

		// A "sectionType" element, if present, overrides the type
		String sectionType = DDSavableAsFile.stringFromXml(node, "sectionType");
		if(sectionType != null && ! sectionType.equals("")) {
			setType(sectionType);
		}
		
		// Let the section type load its own properties
		try {
			// A lookup failure is ignored, leaving only the common properties loaded and no
			// type-specific values.
			DDSectionType st = getSectionType();
			if(st == null) {
				int abc = 123;
				int def = abc;
			} else {
				st.loadFromXml(node, this);
			}
		} catch(EvnoriaException rex) {
			// Ignore
		}
			
	}
		
	/*
	 *******************************************************************************************
	 ***** Properties
	 *******************************************************************************************
	 */

	
	public void setName(String value) {
		// A null name is ignored; the module is marked dirty only when the name actually changes.
		if(value == null) { return; }
		if(property_name == null || ! property_name.equals(value)) {
			setDirty();
			property_name = value;
		}
	}

	public String getName() {
		return property_name;
	}
	
	public void setType(String value) {
		if(value == null) { return; }
		// Setting the same type again does not mark the module dirty.
		if(! value.equals(property_type)) {
			setDirty();
			property_type = value;
		}
	}

	public String getType() {
		// Never returns null, so getSectionType always passes a string to the lookup.
		if(property_type == null) {
			return "";
		}
		return property_type;
	}
	
	public void setTypeSpecificValue(String name, String value) {
		// Null is stored as "" because a Hashtable rejects null values. Unlike the other setters,
		// this one does not mark the module dirty.
		if(value == null) { value = ""; }
		typeSpecificValues.put(name, value);
	}

	public String getTypeSpecificValue(String name) {
		// A name that was never set reads as "", the same as one set to null.
		String value = typeSpecificValues.get(name);
		if(value == null) {
			return "";
		}
		return value;
	}

	public Iterable<String> getTypeSpecificValues() {
		// This is the table's live key set, so writeXml sees whatever values are present at the
		// time it runs.
		return typeSpecificValues.keySet();
	}

	
	/**
	 * Dirty state is kept on the owning module rather than on each panel.
	 */
	public void setDirty() {
		uim.setDirty();
	}
	
	/**
	 * Each element name here must match the one read in loadFromXml for the panel to survive a
	 * save and reload. The result is true if any single write reported output.
	 */
	protected boolean writeXml(PrintWriter pw) {
		boolean isOutput = false;	
		// The non-short-circuit |= is used so every element is still written after an earlier
		// write returns true.
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "<panel>");
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "name", getName());
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "panelType", getType());
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "jspFile", property_jspFile);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "entityScope", property_entityScope);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "entityScopeType", property_entityScopeType);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "entityName", property_entityName);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "dataVariable", property_dataVariable);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "recordXpath", property_recordXpath);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "heading", property_heading);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "javascript", property_javascript);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "useSkin", property_useSkin);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinContentInsideForm", property_skinContentInsideForm);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "numSectionsDefinedBySkin", property_numSectionsDefinedBySkin);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "addButtonVisible", property_addButtonVisible);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "addButtonCallback", property_addButtonCallback);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "deleteButtonVisible", property_deleteButtonVisible);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "deleteButtonCallback", property_deleteButtonCallback);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "searchButtonVisible", property_searchButtonVisible);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "searchButtonCallback", property_searchButtonCallback);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "saveButtonVisible", property_saveButtonVisible);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "saveButtonCallback", property_saveButtonCallback);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "cancelButtonVisible", property_cancelButtonVisible);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "cancelButtonCallback", property_cancelButtonCallback);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "serverAccess", property_serverAccess);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "fieldControl", property_fieldControl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "usesPopups", property_usesPopups);

		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinPartButtons", property_skinPartButtons);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinPartHead", property_skinPartHead);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinPartBefore", property_skinPartBefore);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinPartContent", property_skinPartContent);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinPartAfter", property_skinPartAfter);

		// Each header becomes its own repeated jspHeader element.
		for(String jspHeader: jspHeaders) {
			isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "jspHeader", jspHeader);
		}

        // Write type-specific elements
        for(String name: this.getTypeSpecificValues()) {
            String value = this.getTypeSpecificValue(name);
            isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, name, value);
        }

		isOutput |= DDSavableAsFile.writeXml(pw, 1, "</panel>");
		return isOutput;
	}
	

	/*
	 *******************************************************************************************
	 * Comparable methods
	 *******************************************************************************************
	 */
	@Override
	final public int compareTo(DDPanel other) {
		// Ordering uses the name only, the same single field that hashCode and equals use.
		String name1 = this.property_name;
		String name2 = other.property_name;
		return name1.compareTo(name2);
	}

	@Override
	public int hashCode() {
		// For a null name the result is 31 * 1 + 0 = 31; otherwise it is 31 plus the name's hash.
		final int PRIME = 31;
		int result = 1;
		String name = this.getName();
		result = PRIME * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * Two panels are equal only when they are of the same concrete class and have equal names,
	 * with a null name matching only a null name.
	 */
	public boolean equals(DDPanel other)
	{
		if(this == other) { return true; }
	    if(other == null) { return false; }
	    if(this.getClass() != other.getClass()) { return false; }
	    // Compare the elements
	    String name = this.getName();
	    String oname = other.getName();
	    if(name == null) {
	    		if(oname != null) { return false; }
	    } else {
	    		if(! name.equals(oname)) { return false; }
	    }
	    return true;
	}
		

	/*
	 *******************************************************************************************
	 ***** Section type
	 *******************************************************************************************
	 */
	/**
	 * Get the section type of this panel.
	 * @throws EvnoriaException 
	 */
	public DDSectionType getSectionType() throws EvnoriaException {
		// The type string is resolved on every call; nothing is cached on the panel.
		return NorbeLio.findSectionType(getType());
	}
	
	/*
	 *******************************************************************************************
	 ***** Property setters and getters
	 *******************************************************************************************
	 */

	public void setEntityId(String id) throws EvnoriaException {
		// A null, empty or whitespace-only id clears all three parts, marking the module dirty if
		// any part was set.
		if(id == null || id.trim().equals("")) {
			if(!"".equals(property_entityScope) || !"".equals(property_entityScopeType) || !"".equals(property_entityName)) {
				setDirty();
			}
			property_entityScope = "";
			property_entityScopeType = "";
			property_entityName = "";
			return;
		}
		
		// The id is split into scope, scope type and name, and the module is marked dirty only if
		// at least one part differs from the stored value.
		String entityScope = DDEntity.getScopeFromId(id);
		String entityScopeType = DDEntity.getScopeTypeFromId(id);
		String entityName = DDEntity.getNameFromId(id);
		if(!entityScope.equals(property_entityScope)
				|| ! entityScopeType.equals(property_entityScopeType)
				|| ! entityName.equals(property_entityName) ) {
			setDirty();
			property_entityScope = entityScope;
			property_entityScopeType = entityScopeType;
			property_entityName = entityName;
		}
	}

	public void setJspFile(String value) {
		if(value == null) { return; }
		if(! value.equals(property_jspFile)) {
			setDirty();
			property_jspFile = value;
		}
	}
	
	public void setDataVariable(String value) {
		if(value == null) { return; }
		if(! value.equals(property_dataVariable)) {
			setDirty();
			property_dataVariable = value;
		}
	}
	
	public void setRecordXpath(String value) {
		if(value == null) { return; }
		if(! value.equals(property_recordXpath)) {
			setDirty();
			property_recordXpath = value;
		}
	}
	
	public void setUseSkin(boolean value) {
		if(property_useSkin != value) {
			setDirty();
			property_useSkin = value;
		}
	}
	
	public void setJavascript(String value) {
		if(value == null) { return; }
		if(! value.equals(property_javascript)) {
			setDirty();
			property_javascript = value;
		}
	}
	public void setAddButtonVisible(boolean value) {
		if(property_addButtonVisible != value) {
			setDirty();
			property_addButtonVisible = value;
		}
	}
	
	public void setAddButtonCallback(String value) {
		if(value == null) { return; }
		if(! value.equals(property_addButtonCallback)) {
			setDirty();
			property_addButtonCallback = value;
		}
	}
	
	public void setDeleteButtonVisible(boolean value) {
		if(property_deleteButtonVisible != value) {
			setDirty();
			property_deleteButtonVisible = value;
		}
	}
	
	public void setDeleteButtonCallback(String value) {
		if(value == null) { return; }
		if(! value.equals(property_deleteButtonCallback)) {
			setDirty();
			property_deleteButtonCallback = value;
		}
	}
	
	public void setSearchButtonVisible(boolean value) {
		if(property_searchButtonVisible != value) {
			setDirty();
			property_searchButtonVisible = value;
		}
	}
	
	public void setSearchButtonCallback(String value) {
		if(value == null) { return; }
		if(! value.equals(property_searchButtonCallback)) {
			setDirty();
			property_searchButtonCallback = value;
		}
	}
	
	public void setSaveButtonVisible(boolean value) {
		if(property_saveButtonVisible != value) {
			setDirty();
			property_saveButtonVisible = value;
		}
	}
	
	public void setSaveButtonCallback(String value) {
		if(value == null) { return; }
		if(! value.equals(property_saveButtonCallback)) {
			setDirty();
			property_saveButtonCallback = value;
		}
	}
	
	public void setCancelButtonVisible(boolean value) {
		if(property_cancelButtonVisible != value) {
			setDirty();
			property_cancelButtonVisible = value;
		}
	}
	
	public void setCancelButtonCallback(String value) {
		if(value == null) { return; }
		if(! value.equals(property_cancelButtonCallback)) {
			setDirty();
			property_cancelButtonCallback = value;
		}
	}

	public void setFieldControl(boolean value) {
		if(property_fieldControl != value) {
			setDirty();
			property_fieldControl = value;
		}
	}
	
	public void setServerAccess(boolean value) {
		if(property_serverAccess != value) {
			setDirty();
			property_serverAccess = value;
		}
	}
	
	public void setUsesPopups(boolean value) {
		if(property_usesPopups != value) {
			setDirty();
			property_usesPopups = value;
		}
	}

	public void setHeading(String value) {
		if(value == null) { return; }
		if(! value.equals(property_heading)) {
			setDirty();
			property_heading = value;
		}
	}
	public void setSkinPartButtons(boolean value) {
		if(property_skinPartButtons != value) {
			setDirty();
			property_skinPartButtons = value;
		}
	}
	public void setSkinPartHead(boolean value) {
		if(property_skinPartHead != value) {
			setDirty();
			property_skinPartHead = value;
		}
	}
	public void setSkinPartBefore(boolean value) {
		if(property_skinPartBefore != value) {
			setDirty();
			property_skinPartBefore = value;
		}
	}
	public void setSkinPartContent(boolean value) {
		if(property_skinPartContent != value) {
			setDirty();
			property_skinPartContent = value;
		}
	}
	public void setSkinPartAfter(boolean value) {
		if(property_skinPartAfter != value) {
			setDirty();
			property_skinPartAfter = value;
		}
	}
	public void setSkinContentInsideForm(boolean value) {
		if(property_skinContentInsideForm != value) {
			setDirty();
			property_skinContentInsideForm = value;
		}
	}
	public void setNumSectionsDefinedBySkin(int value) {
		if(property_numSectionsDefinedBySkin != value) {
			setDirty();
			property_numSectionsDefinedBySkin = value;
		}
	}
	/**
	 * The list is replaced only when its members differ from the current ones in either direction;
	 * order and duplicates are ignored. For example, with [a, b] held, [b, a] or [a, b, b] changes
	 * nothing and marks nothing dirty, while [a] or [a, c] is taken.
	 */
	public void setJspHeaders(Vector<String> list) {
		for(String s1: list) {
			boolean found = false;
			for(String s2: jspHeaders) {
				if(s1.equals(s2)) {
					found = true;
					break;
				}
			}
			if(! found) {
				setDirty();
				// The caller's Vector itself becomes the panel's list, so later changes the caller
				// makes to it affect this panel.
				jspHeaders = list;
				return;
			}
		}

		for(String s1: jspHeaders) {
			boolean found = false;
			for(String s2: list) {
				if(s1.equals(s2)) {
					found = true;
					break;
				}
			}
			if(! found) {
				setDirty();
				jspHeaders = list;
				return;
			}
		}
	}
	/**
	 * A null jsp file reads as "".
	 */
	public String getJspFile() throws RepositoryException {
		if(property_jspFile == null) {
			return "";
		}
		return property_jspFile;
	}

	public String getEntityScope() {
		return property_entityScope;
	}
	public String getEntityScopeType() {
		return property_entityScopeType;
	}
	public String getEntityName() {
		return property_entityName;
	}
	public String getEntityId() {
		// DDEntity.getId takes the scope type before the scope, which is the reverse of the field
		// order above.
		return DDEntity.getId(property_entityScopeType, property_entityScope, property_entityName);
	}
	public String getDataVariable() {
		return property_dataVariable;
	}
	public String getRecordXpath() {
		return property_recordXpath;
	}
	public String getAddButtonCallback() {
		if(property_addButtonCallback == null) {
			return "";
		}
		return property_addButtonCallback;
	}
	public boolean getAddButtonVisible() {
		return property_addButtonVisible;
	}
	public String getCancelButtonCallback() {
		if(property_cancelButtonCallback == null) {
			return "";
		}
		return property_cancelButtonCallback;
	}
	public boolean getCancelButtonVisible() {
		return property_cancelButtonVisible;
	}
	public String getDeleteButtonCallback() {
		if(property_deleteButtonCallback == null) {
			return "";
		}
		return property_deleteButtonCallback;
	}
	public boolean getDeleteButtonVisible() {
		return property_deleteButtonVisible;
	}
	public String getJavascript() {
		if(property_javascript == null) {
			return "";
		}
		return property_javascript;
	}
	
	/**
	 * Get the jsp file to used by this module, being aware of the alternative jsp
	 * files.
	 * @throws RepositoryException 
	 * @throws UiModuleException 
	 * @throws UiConfigException 
	 */
	public String getAlternateJspFile(HttpServletRequest req, HttpServletResponse res, String userType) throws UiConfigException, UiModuleException, RepositoryException {
		// With no jsp file, "" is returned before the session's security is looked up.
		if(property_jspFile == null) {
			return "";
		}

		// The alternate file is chosen per user from the session's security, keyed by the module's
		// class name and the base jsp file.
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, userType);
		return ServletUiModule.getAlternateUrl(security, uim.getClassName(), property_jspFile );
	}

	public boolean getUseSkin() 	 									{ return this.property_useSkin; }
	public String getSaveButtonCallback()							{ if(property_saveButtonCallback == null) { return ""; } return property_saveButtonCallback; }
	public boolean getSaveButtonVisible() 						{ return this.property_saveButtonVisible; }
	public String getSearchButtonCallback()						{ if(property_searchButtonCallback == null) { return ""; } return property_searchButtonCallback; }
	public boolean getSearchButtonVisible() 					{ return this.property_searchButtonVisible; }

	public boolean getFieldControl() 					{ return this.property_fieldControl; }
	public boolean getServerAccess() 					{ return this.property_serverAccess; }
	public boolean getUsesPopups() 					{ return this.property_usesPopups; }
	public String getHeading() 										{ if(property_heading == null) { return ""; } return property_heading; }

	public boolean getSkinPartButtons() 										{ return this.property_skinPartButtons; }
	public boolean getSkinPartHead() 										{ return this.property_skinPartHead; }
	public boolean getSkinPartBefore() 										{ return this.property_skinPartBefore; }
	public boolean getSkinPartContent() 										{ return this.property_skinPartContent; }
	public boolean getSkinPartAfter() 										{ return this.property_skinPartAfter; }
	public boolean getSkinContentInsideForm() 										{ return this.property_skinContentInsideForm; }
	public int getNumSectionsDefinedBySkin() 										{ return this.property_numSectionsDefinedBySkin; }

	/**
	 * Callers receive the live list rather than a copy.
	 */
	public Iterable<String> getJspHeaders() {
		return(this.jspHeaders);
	}
}

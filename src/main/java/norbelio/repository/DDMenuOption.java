/*
 * Holds one menu option's display and module properties, kept in an XML file named
 * "menuOption.<name>.xml" in the "dataModel" directory of the "com.norbelio.model" group. Most
 * getters call checkLoaded, which reads the file once through the inherited
 * loadPropertiesFromFile. The parsed document reaches loadProperties, which passes its root to
 * loadFromXml, while writeProperties writes the same eleven elements back when saving. The
 * constructor is private, so instances come only from the two static factories. Static helpers
 * list the valid emphasis and device codes and build option fragments for selection lists.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcException;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DDMenuOption extends DDSavableAsFile implements Comparable<DDMenuOption> 
{	
	static Logger logger = LoggerFactory.getLogger(DDMenuOption.class);

	/*
	 ****************************************************
	 * These are the various properties for this menu option.
	 * The information is automatically stored in a file.
	 ***************************************************
	 */
	protected String name;			// The name of the menu option
	/**
	 * Every text property starts as an empty string, so an option saved before any setter runs
	 * writes empty values; the getters also turn a null read from the file into "".
	 */
	protected String label = "";
	protected String labelAltLang = "";
	protected String uiModule = "";
	protected String moduleInput="";
	protected String moduleData="";
	protected String description = "";
	protected String descriptionAltLang = "";
	protected String imageFile = "";
	protected String emphasis = "";		// H: High M: Medium L: Low
	protected String device = "";
	protected String disableFlags="";
	private TProject layer;
	
	/*
	 * Other constants
	 */
	public static final String EMPHASIS_HIGH = "H";
	public static final String EMPHASIS_MEDIUM ="M";
	public static final String EMPHASIS_LOW = "L";
	
	
	public static final String VARIABLE_MENU_OPTION_LABEL_STRING = "menuoption.label";
	public static final String VARIABLE_MENU_OPTION_DESC_STRING = "menuoption.desc";
	
	//Possible devices for display
	public static final String DEVICE_BROWSER = "";
	public static final String DEVICE_MOBILE = "mobile";
	
	
	/** This indicates if all properties for the object have been loaded */
	protected boolean isLoaded=false;
	
	/**
	 * Only the factory methods call this, after rejecting a null or empty name, so name is never
	 * null and the label fallbacks can return it.
	 */
	private DDMenuOption(String name, TProject layer)
	{
		this.name = name;
		this.layer = layer;
	}

	/**
	 * Check that all properties for this menu option are loaded,
	 * loading them from file if necessary.
	 * 
	 * @throws RepositoryException 
	 */
	protected void checkLoaded() throws RepositoryException
	{
		// The first test runs without the lock so that reads after loading cost nothing. The
		// second test, inside the lock, stops two threads that both saw false from reading the
		// file twice.
		if (isLoaded) {
			return;
		}
		synchronized(this)
		{
			if (isLoaded) {
				return;
			}
			// TODO - check that we only load once - exception on second load.
			loadPropertiesFromFile();
			isLoaded = true;	
		}
	}
	
	public void flushCache() throws XpcException
	{
		// After this the next getter that calls checkLoaded reads the file again and replaces the
		// field values currently held in memory.
		isLoaded=false;
	}
		
	//--------------------------------------------------
	// Getters
	
	public String getDescription() throws EvnoriaException
	{
		checkLoaded();
		if (description == null) {
			return "";
		}
		return description;
	}
	public String getDisableFlags() throws EvnoriaException
	{
		checkLoaded();
		if (disableFlags == null) {
			return "";
		}
		return disableFlags;
	}	
	
	public String getDescriptionAltLang() throws EvnoriaException
	{
		checkLoaded();
		if (descriptionAltLang == null) {
			return "";
		}
		return descriptionAltLang;
	}
	/**
	 * Return the value of the menu option description displayed to the user.
	 * 
	 * @param lang
	 *            The language to be used for the description
	 * 
	 * @return The description in the specified language
	 */
	public String getDescriptionAltLang(AltLang lang) throws EvnoriaException
	{
	    // Passes the default-language description, not descriptionAltLang, to lang.getString along
	    // with the menuoption.desc key.
	    return lang.getString(getDescription(), null, VARIABLE_MENU_OPTION_DESC_STRING);
	}
	
	public String getEmphasis()
	{
		// Does not call checkLoaded, so it returns whatever the field holds at call time. Any
		// value other than H, M or L falls back to medium: null, "" or "X" all give "M".
		if (emphasis == null ||
			! (emphasis.equals(EMPHASIS_HIGH) ||
			   emphasis.equals(EMPHASIS_MEDIUM) ||
			   emphasis.equals(EMPHASIS_LOW)) )
		{
			return EMPHASIS_MEDIUM;
		}
		return emphasis;
	}
	
	/**  TO DO - need to do i8n
	 */
	public static String getEmphasisOptions()
	{
		// Builds a fixed list of option elements with an empty choice first, then high, medium and
		// low, using the same codes that getEmphasis accepts.
		String options =
			"  <option>" +
			"   <value></value>" +
			"   <description>(not specified</description>" +
			"  </option>" +
			"  <option>" +
			"   <value>" + EMPHASIS_HIGH+ "</value>" +
			"   <description>High</description>" +
		    "  </option>" +
		    "  <option>" +
		    "   <value>" + EMPHASIS_MEDIUM + "</value>" +
		    "   <description>Medium</description>" +
		    "  </option>" + 
		    "  <option>" +
		    "   <value>" + EMPHASIS_LOW+ "</value>" +
		    "   <description>Low</description>" +
		    "  </option>";
		return options;
	}

	public String getDevice()
	{
		// Does not call checkLoaded. Unknown values fall back to the browser code, which is the
		// empty string: "tablet" gives "", and "mobile" is returned as it is.
		if (device == null ||
			! (device.equals(DEVICE_BROWSER) ||
			   device.equals(DEVICE_MOBILE) ) )
		{
			return DEVICE_BROWSER;
		}
		return device;
	}
	
	/**  TO DO - need to do i8n
	 */
	public static String getDeviceOptions()
	{
		String options = "";
		
		// Builds one escaped option element per valid device. The descriptions are fetched with a
		// null language, so they stay untranslated: "" gives "Regular browser" and "mobile" gives
		// "Mobile device". If a lookup fails, that option keeps an empty description.
		Enumeration<String> enumx = deviceValidValues();
		while (enumx.hasMoreElements()){
			String option = enumx.nextElement();
			
			String description = "";
			try{
				description = getDeviceDescription(option, null);
			}catch(EvnoriaException e){
				
			}
			
			options = options + 
			        "  <option>" +
			        "   <value>" + XData.xmlFmt(option) + "</value>" +
			        "   <description>" + XData.xmlFmt(description) + "</description>" +
				    "  </option>"; 
		}
		return options;
	}	
	
	public String getImageFile() throws EvnoriaException
	{
		checkLoaded();
		if (imageFile == null) {
			return "";
		}
		return imageFile;
	}
	
	/**
	 * Return the value of the label displayed on a menu option for a
	 * given language.
	 * 
	 * @throws EvnoriaException
	 */
	
	public String getLabel(AltLang lang) throws EvnoriaException
	{
	    // Passes the stored default label and the menuoption.label key to lang.getString, which
	    // decides the displayed text.
	    return lang.getString(getLabel(), null, VARIABLE_MENU_OPTION_LABEL_STRING);
	}	
	
	public String getLabel() throws EvnoriaException
	{
		checkLoaded();
		if (label == null) {
			return "";
		}
		return label;
	}
	public String getLabelAltLang() throws EvnoriaException
	{
		checkLoaded();
		if (labelAltLang == null) {
			return "";
		}
		return labelAltLang;
	}
	
	public String getModuleData() throws EvnoriaException
	{
		checkLoaded();
		if (moduleData == null) {
			return "";
		}
		return moduleData;
	}
	
	public String getModuleInput() throws EvnoriaException
	{
		checkLoaded();
		if (moduleInput == null) {
			return "";
		}
		return moduleInput;
	}
	
	
	
	public String getName()
	{
		return name;
	}
	public String getUiModule() throws EvnoriaException
	{
		checkLoaded();
		if (uiModule == null) {
			return "";
		}
		return uiModule;
	}
		
	/**
	 * @param lang
	 */
	public String getMenuOptionLabel(AltLang lang)
	{
	    try {
	        // Tries the requested language first and falls back to the other one when that text is
	        // empty. For example, if the alternate language is wanted but labelAltLang is "", the
	        // default label is returned. If loading fails, the option name is returned so the menu
	        // still shows something.
	        if (lang.useAlternateLanguage()) {
		        String label = getLabelAltLang();
		        if (label.equals("")) {
		            label = getLabel();
		        }
		        return label;
		    } else {
		        String label = getLabel();
		        if (label.equals("")) {
		            label = getLabelAltLang();
		        }
		        return label;
		    }
	    } catch(EvnoriaException e) {
	        return name;
	    }
	}

	/**
	 * @param lang
	 */
	public String getMenuOptionDescription(AltLang lang)
	{
	    try {
	        // Follows the same fallback rule as getMenuOptionLabel, applied to the two description
	        // fields, and also returns the name when loading fails.
	        if (lang.useAlternateLanguage()) {
		        String label = getDescriptionAltLang();
		        if (label.equals("")) {
		            label = getDescription();
		        }
		        return label;
		    } else {
		        String label = getDescription();
		        if (label.equals("")) {
		            label = getDescriptionAltLang();
		        }
		        return label;
		    }
	    } catch(EvnoriaException e) {
	        return name;
	    }
	}
	
	
	public String toString()
	{
		return "menuOption[" + name + "]";
	}
	


	//////////////////////////////////////////////////////////////////////////
	// Implements Comparable, ordering by label.
	//////////////////////////////////////////////////////////////////////////
	public int compareTo(DDMenuOption otherMo)
	{
		try {
			// Loads both options before comparing so that the labels come from their files. The
			// comparison is case-sensitive: "Apple" against "apple" gives 65 - 97 = -32, so upper
			// case sorts first. A null label counts as "", and a load failure makes the two
			// options compare as equal.
			checkLoaded();
			otherMo.checkLoaded();
			String s1 = label == null ? "" : label;
			String s2 = otherMo.label == null ? "" : otherMo.label;
			return s1.compareTo(s2);
		} catch(EvnoriaException e) {
			return 0;
		}
	}
	

	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	//
	// Implementing the DDSavable interface
	//
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	
	/** 
	 * @return the name of the file (relative to the provided directory)
	 */
	protected String getConfigFilename()
	{
		// The file name is built from the option name, so two options with the same name share one
		// file.
		return "menuOption." + name + ".xml";
	}
	
	/** 
	 * @return the name of the directory, relative to the provided parent directory
	 */
	protected String getConfigDirectory()
	{
		return "dataModel";
	}	

	protected String getConfigGroup()
	{
		return "com.norbelio.model";
	}

	public TProject getLayer()
	{
		return layer;
	}
	
	
	private void loadFromXml(Element node) throws RepositoryException
	{
		// Each field is overwritten from its child element of the root, in the same order that
		// writeProperties uses; no defaults are applied here, so the getters handle nulls.
		label = XData.getChildValue(node,"label");
		labelAltLang = XData.getChildValue(node,"labelAltLang");
		uiModule = XData.getChildValue(node,"uiModule");
		moduleInput = XData.getChildValue(node,"moduleInput");
		moduleData = XData.getChildValue(node,"moduleData");
		description = XData.getChildValue(node,"description");
		descriptionAltLang = XData.getChildValue(node,"descriptionAltLang");
		imageFile = XData.getChildValue(node,"imageFile");
		emphasis = XData.getChildValue(node,"emphasis");
		device = XData.getChildValue(node,"device");
		disableFlags = XData.getChildValue(node,"disableFlags");
	}	


	protected boolean writeProperties(PrintWriter pw)
		throws RepositoryException
	{
		boolean isOutput=false;
		// Unlike the per-field writes, the XML header is written first, and each write step is
		// ORed into isOutput, so the result is true if any step reports output.
		isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw,0,"<menuOption>");
		
		isOutput |= writeXmlElement(pw,1,"label",label);
		isOutput |= writeXmlElement(pw,1,"labelAltLang",labelAltLang);
		isOutput |= writeXmlElement(pw,1,"uiModule",uiModule);
		isOutput |= writeXmlElement(pw,1,"moduleInput",moduleInput);
		isOutput |= writeXmlElement(pw,1,"moduleData",moduleData);
		isOutput |= writeXmlElement(pw,1,"description",description);
		isOutput |= writeXmlElement(pw,1,"descriptionAltLang",descriptionAltLang);
		isOutput |= writeXmlElement(pw,1,"imageFile",imageFile);
		isOutput |= writeXmlElement(pw,1,"emphasis",emphasis);
		isOutput |= writeXmlElement(pw,1,"device",device);
		isOutput |= writeXmlElement(pw,1,"disableFlags",disableFlags);

		isOutput |= writeXml(pw,0,"</menuOption>");
		return isOutput;
	}
	
	protected void loadProperties(XData def) throws RepositoryException
	{
		Element root = def.getRootElement();
		// With no root element there is nothing to read, and the message points to an encoding
		// mismatch between the file and the useUnicode setting.
		if (root == null) {
			throw new RepositoryException("Error loading definition for " + toString() + ": perhaps wrong Unicode?");
		}
		loadFromXml(root);
	}
	
	
	/**
	 * @param label
	 */
	public void setLabel(String label)
	{
	    this.label = label;
	}
	
	/**
	 * @param labelAltLang
	 */
	public void setLabelAltLang(String labelAltLang)
	{
	    this.labelAltLang = labelAltLang;
	}
	
	/**
	 * @param uiModule
	 */
	public void setUiModule(String uiModule)
	{
		this.uiModule = uiModule;
	}
	
	/**
	 * @param moduleInput
	 */
	public void setModuleInput(String moduleInput)
	{
		this.moduleInput = moduleInput;
	}
	
	/**
	 * @param moduleData
	 */
	public void setModuleData(String moduleData)
	{
		this.moduleData = moduleData;
	}
	
	/**
	 * @param description
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}	
	
	/**
	 * @param disableFlags
	 */
	public void setDisableFlags(String disableFlags)
	{
		this.disableFlags = disableFlags;
	}		
	
	/**
	 * The alternate language description is not stored.
	 * 
	 * @param descriptionAltLang
	 */
	public void setDescriptionAltLang(String descriptionAltLang)
	{
	}		
	
	/**
	 * @param imageFile
	 */
	public void setImageFile(String imageFile)
	{
		this.imageFile = imageFile;
	}
	
	/**
	 * @param emphasis
	 */
	public void setEmphasis(String emphasis)
	{
		this.emphasis = emphasis;
	}
	
	/**
	 * @param device
	 */
	public void setDevice(String device)
	{
		this.device = device;
	}
	
	
		
	//////////////////////////////////////////////////////////////////
	//
	// Construction methods
	//
	//////////////////////////////////////////////////////////////////
	
	
	protected static DDMenuOption constructExistingMenuOption(String name, TProject layer)
		throws RepositoryException
	{
		// Only builds the object; nothing is read until the first getter calls checkLoaded, so a
		// missing file shows up at that point and not here.
		if (name==null || name.equals("")) {
			throw new RepositoryException("DDMenuOption.constructExistingMenuOption(): name cannot be null");
		}
	
		return new DDMenuOption(name, layer);
	}
	
	protected static DDMenuOption constructNewMenuOption(String name, TProject layer)
		throws RepositoryException
	{
		if (name==null || name.equals("")) {
			throw new RepositoryException("DDMenu.constructNewMenuOption(): name cannot be null");
		}
		
		// Mark as loaded, so the new menu option is not read from file before saving
		DDMenuOption mo = new DDMenuOption(name, layer);
		// The file is written at once from the empty default fields, so a new option exists on
		// disk before any setter is called.
		mo.isLoaded = true;
		mo.saveToFile();
		return mo;
	}
	
	
	
	////////////////////////////////////////////
	//
	// Methods to check EMPHASIS and DEVICE options
	//
	///////////////////////////////////////////
	
	public static Enumeration<String> emphasisValidValues()
	{
		// Gives the codes in the order high, medium, low; a new Vector is built on each call, so
		// callers cannot change the shared list.
		Vector<String> list = new Vector<String>();
		list.add(EMPHASIS_HIGH);
		list.add(EMPHASIS_MEDIUM);
		list.add(EMPHASIS_LOW);
		return list.elements();
	}
	
	public static Enumeration<String> deviceValidValues()
	{
		Vector<String> list = new Vector<String>();
		list.add(DEVICE_BROWSER);
		list.add(DEVICE_MOBILE);
		return list.elements();
	}
	
	public static String getEmphasisDescription(String value, AltLang lang)
		throws EvnoriaException
	{
		String description = "";
		// value must not be null. An unrecognized code gives "". With a non-null lang, the English
		// word is looked up using the class name as the strings key; with a null lang it is
		// returned untranslated.
		if (value.equals(EMPHASIS_HIGH))
		{
			description = "High";
		}
		else if (value.equals(EMPHASIS_MEDIUM))
		{
			description = "Medium";
		}
		else if (value.equals(EMPHASIS_LOW))
		{
			description = "Low";
		}
		if (description != null && lang != null)
		{
			description = lang.getString(description, null, DDMenuOption.class.getName());
		}
		return description;
	}
	
	public static String getDeviceDescription(String value, AltLang lang)
		throws EvnoriaException
	{
		String description = "";
		// The browser code is the empty string, so "" maps to "Regular browser". Otherwise it
		// follows the same rules as getEmphasisDescription: value must not be null, and lang is
		// optional.
		if (value.equals(DEVICE_BROWSER))
		{
			description = "Regular browser";
		}
		else if (value.equals(DEVICE_MOBILE))
		{
			description = "Mobile device";
		}
		if (description != null && lang != null)
		{
			description = lang.getString(description, null, DDMenuOption.class.getName());
		}
		return description;
	}
	
	/**
	 * @see DDSavableAsFile#useUnicode()
	 */
	protected boolean useUnicode() {
		// Tells DDSavableAsFile that files of this type use Unicode, which loadProperties' error
		// message refers to when the root element cannot be read.
		return true;
	}
}

/*
 * Holds one UI module definition stored as an XML file named from its class name, loading its
 * properties and panels lazily on the first getter call and writing them back only when a setter
 * has changed something. Getters call checkLoaded, which reads the file once through
 * loadPropertiesFromFile and lands in loadProperties, where loadFromXml fills the fields and the
 * panel elements are turned into DDPage and DDSectionMode objects. Setters ignore null and raise
 * the dirty flag only on a real change, and saveToFileIfChanged uses that flag to skip needless
 * writes. writeProperties emits the same element names loadFromXml reads, with the panels sorted
 * alphabetically.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DDUiModule extends DDSavableAsFile implements Comparable<DDUiModule> {
	private static Logger logger = LoggerFactory.getLogger(DDUiModule.class);

	/**
	 * Each mode is persisted as its code string in the moduleType element, and loadFromXml maps
	 * the code back by scanning values() for a matching code.
	 */
	public	static enum UiModuleMode {
		MENU_OPTION("menuOption"),
		WEBCALL("webcall"),
		ONESHOT_WEBCALL("oneShot");
		
		private String code;
		UiModuleMode(String code) {
			this.code = code;
		}
		public String getCode() { return code; } 
	};
	
	/**
	 * Stored by code in the disposalMode element; on load a code that matches no constant leaves
	 * the field's current value in place.
	 */
	public static enum DisposalMode {
		ON_EXIT("onExit"),
		MANUAL("manual"),
		@Deprecated
		AUTOMATIC("automatic");

		private String code;
		DisposalMode(String code) {
			this.code = code;
		}
		public String getCode() { return code; } 
	};
	
	/**
	 * Stored by code in the credentialsMode element; on load an unmatched or missing code keeps
	 * the current value, LOGIN on a fresh instance.
	 */
	public static enum CredentialsMode {
		LOGIN("login"),
		@Deprecated
		NONE("none"),
		TEMPORARY("temporary");
		
		private String code;
		CredentialsMode(String code) {
			this.code = code;
		}
		public String getCode() { return code; } 
	};
	
	protected static final String CONFIG_FILEGROUP			= "com.norbelio.model";
	protected static final String CONFIG_DIRECTORY			= "dataModel";
	public static final String UIM_FILENAME_PREFIX			= "uim.";
	public static final String UIM_BACKUP_PREFIX			= "backup.uim.";
	
	protected String			className;
 	protected String			property_label;
 	protected String			property_labelAltLang;
	protected String			property_shortLabel;
	protected String			property_shortLabelAltLang;
	protected String			property_imageFile;
	/**
	 * These defaults apply to a new module, and the disposal and credentials defaults also survive
	 * a load whose stored code matches no constant.
	 */
	private UiModuleMode		property_moduleMode				= UiModuleMode.MENU_OPTION;
	private boolean				property_allowGetOperation		= false;
	private DisposalMode		property_disposalMode			= DisposalMode.MANUAL;
	private CredentialsMode 	property_credentialsMode 		= CredentialsMode.LOGIN;
	private String 				property_temporaryUsertype 		= "";
	private String 				property_temporaryUsername		= "";
	private String 				property_temporaryPassword		= "";
	
	private	TProject				layer;
	
	/**
	 * Panels of this module in stored order; loadProperties empties it before reading the file,
	 * and getPanels and panels() hand out this same vector rather than a copy.
	 */
	protected Vector<DDPanel>	panels				= new Vector<DDPanel>();
	
	// Whether the properties have been loaded from the file
	protected boolean 			isLoaded			= false;
	
	/**
	 * Raised by any setter that changes a value or by setDirty, and cleared only after saveToFile
	 * returns in saveToFileIfChanged.
	 */
	private boolean				dirty				= false;

 	/**
 	 * Leaves isLoaded false, so the first getter that calls checkLoaded reads the properties from
 	 * the file.
 	 */
 	public DDUiModule(String className, TProject layer)
	{
 		// Remember the attributes.
 		this.className			= className;
		this.layer				= layer;
	}

 	
 	/**
 	 * Built straight from XML, so the file is never read for this instance. The XML holds no
 	 * class name (the file name "uim.<className>.xml" carries it), so it is passed in.
 	 */
 	public DDUiModule(String className, Element node, TProject layer) 
 	throws RepositoryException
 	{
 		// Load the attributes of this uim from the XML we were given.
 		loadFromXml(node);
 		this.className			= className;
 		this.layer				= layer;
 		
 		isLoaded				= true;

 	}

 	
 	/**
 	 * Double-checked: the first test skips the lock once loaded, and the second, inside the lock,
 	 * stops a thread that waited on the lock from reading the file again after another thread has
 	 * finished. isLoaded is set only after loadPropertiesFromFile returns, so if that throws it
 	 * stays false and the next call tries again.
 	 */
 	protected void checkLoaded()
 	throws RepositoryException
 	{
 		if (isLoaded) {
 			return;
 		}

 		synchronized(this) {
 			if (isLoaded) {
 				return;
 			}

	 		// The attributes need loading from the file
	 		loadPropertiesFromFile();
	 		isLoaded = true;
 		}
 	}
 	
 	
 	// Forget the loaded properties, so they are reloaded from the file when next needed
	public void flushCache() throws XpcException {
		// Panels are not touched here; loadProperties empties them when the next load happens.
		isLoaded = false;
	}
 	
	
 	
 	/**
 	 * All String setters follow this pattern: null is ignored rather than stored, and dirty is
 	 * raised only when the value differs, so setting the same text again does not force a save.
 	 */
 	public void setShortLabel(String value) {
 		if (value == null) {
 			return;
 		}
 		if (!value.equals(property_shortLabel)) {
 			dirty = true;
 			property_shortLabel = value;
 		}
 	}
 	
 	public void setShortLabelAltLang(String value) {
 		if (value == null) {
 			return;
 		}
 		if (!value.equals(property_shortLabelAltLang)) {
 			dirty = true;
 			property_shortLabelAltLang = value;
 		}
 	}
 	
 	public void setImageFile(String value) {
 		if (value == null) {
 			return;
 		}
 		if (!value.equals(property_imageFile)) {
 			dirty = true;
 			property_imageFile = value;
 		}
 	}
 	
 	/**
 	 * Enum setters compare by identity, which is sufficient for enum constants.
 	 */
 	public void setModuleMode(UiModuleMode value) {
 		if (value == null) {
 			return;
 		}
 		if (property_moduleMode != value) {
 			dirty = true;
 			property_moduleMode	= value;
 		}
 	}

 	public void setAllowGetOperation(boolean value) {
		if (property_allowGetOperation != value) {
			dirty = true;
			property_allowGetOperation = value;
		}
	}
 	
 	public void setDisposalMode(DisposalMode value) {
 		if (value == null) {
 			return;
 		}
 		if (property_disposalMode != value) {
 			dirty = true;
 			property_disposalMode = value;
 		}
 	}
 	
 	public void setCredentialsMode(CredentialsMode value) {
 		if (value == null) {
 			return;
 		}
 		if (property_credentialsMode != value) {
 			dirty = true;
 			property_credentialsMode = value;
 		}
 	}
 	
 	public void setTemporaryUsertype(String value) {
 		if (value == null) {
 			return;
 		}
 		// The comparison is written this way round because loadFromXml leaves the field null
 		// when the element is absent.
 		if (!value.equals(property_temporaryUsertype)) {
 			dirty = true;
 			property_temporaryUsertype = value;
 		}
 	}
 	
 	public void setTemporaryUsername(String value) {
 		if (value == null) {
 			return;
 		}
 		if (!value.equals(property_temporaryUsername)) {
 			dirty = true;
 			property_temporaryUsername = value;
 		}
 	}
 	
 	
 	public void setTemporaryPassword(String value) {
 		if (value == null) {
 			return;
 		}
 		if (!value.equals(property_temporaryPassword)) {
 			dirty = true;
 			property_temporaryPassword = value;
 		}
 	}
 	
 	
 	public void setLabel(String value) {
 		if (value == null) {
 			return;
 		}
 		if (!value.equals(property_label)) {
 			dirty = true;
 			property_label = value;
 		}
 	}

 	public void setLabelAltLang(String value) {
 		if (value == null) {
 			return;
 		}
 		if (!value.equals(property_labelAltLang)) {
 			dirty = true;
 			property_labelAltLang = value;
 		}
 	}
 	


 	/**
 	 * Fills every property from the element's children; the XML carries no class name or layer. An
 	 * empty or missing moduleType resets the mode to MENU_OPTION, but a non-empty code that
 	 * matches no constant keeps whatever mode the field already held.
 	 */
 	private void loadFromXml(Element node) 
 	throws RepositoryException
 	{
 		property_label				= stringFromXml(node, "label");
 		property_labelAltLang		= stringFromXml(node, "labelAltLang");
 		property_shortLabel			= stringFromXml(node, "shortLabel");
 		property_shortLabelAltLang	= stringFromXml(node, "shortLabelAltLang");
 		property_imageFile			= stringFromXml(node, "imageFile");
 		String tmp					= stringFromXml(node, "moduleType");
 		if (tmp != null && !tmp.equals("")) {
 			for (UiModuleMode c: UiModuleMode.values()) {
 				if (c.getCode().equals(tmp)) {
 					property_moduleMode = c;
 					break;
 				}
 			}
 		} else {
 			property_moduleMode = UiModuleMode.MENU_OPTION;
 		}
 		property_allowGetOperation	= booleanFromXml(node, "allowGetOperation");
 		// There is no empty-value branch here: a missing or unmatched disposalMode code simply
 		// leaves the field as it was, MANUAL on a fresh instance.
 		tmp							= stringFromXml(node, "disposalMode");
 		for (DisposalMode d: DisposalMode.values()) {
 			if (d.getCode().equals(tmp)) {
 				property_disposalMode = d;
 				break;
 			}
 		}
 		tmp 						= stringFromXml(node, "credentialsMode");
 		for (CredentialsMode c: CredentialsMode.values()) {
 			if (c.getCode().equals(tmp)) {
 				property_credentialsMode = c;
 				break;
 			}
 		}
 		property_temporaryUsertype	= stringFromXml(node, "temporaryUsertype");
 		property_temporaryUsername	= stringFromXml(node, "temporaryUsername");
 		property_temporaryPassword	= stringFromXml(node, "temporaryPassword");
 	}


 	/**
 	 * dirty is cleared only after saveToFile returns, so if it throws, the module stays dirty and
 	 * the next call tries the save again.
 	 */
 	public void saveToFileIfChanged()
 	throws EvnoriaException, IOException
 	{
 		if (dirty) {
 			saveToFile();
 			dirty = false;
 		}
 	}
 	

	public String toString() {

		return "uiModule[" + className + "]";
    }

	
	// Compare on the basis of the class name
 	public int compareTo(DDUiModule otherMo) {
        // Natural order is by class name, for example "Accounts" sorts before "Orders"; comparing
        // does not trigger a load.
        return className.compareTo(otherMo.className);
    }

 	public void setDirty() {
 		dirty = true;
 	}

 	
 	// ---------------------------------------
 	// Getter functions
 	// ---------------------------------------
 	/**
     * Return the className
     * 
	 * @return
	 * @throws RepositoryException 
     */
    public String getClassName() 
    throws RepositoryException
    {
    	// Returned directly without checkLoaded, since the class name comes from the constructor
    	// and not from the file.
    	return className;
    }



 	public String getImageFile()
 	throws EvnoriaException
 	{
 		checkLoaded();
 		// A missing image file is reported as an empty string, never null.
 		if (property_imageFile == null){
 			return "";
 		}
 		return property_imageFile;
 	}
 	
 	
	/**
 	 * Get the mode used when invoking this module.
 	 * 
 	 * @return
 	 * @throws RepositoryException
 	 */
	public UiModuleMode getModuleMode()
	throws RepositoryException
	{
 		// The enum getters need no null mapping: setters reject null, and loading only assigns
 		// matched constants or MENU_OPTION.
 		checkLoaded();
 		return property_moduleMode;
 	}
 	
 	
 	public CredentialsMode getCredentialsMode()
 	throws RepositoryException
 	{
 		checkLoaded();
 		return property_credentialsMode;
 	}
 	
 	public DisposalMode getDisposalMode()
 	throws RepositoryException
 	{
 		checkLoaded();
 		return property_disposalMode;
 	}
 	
 	public boolean getAllowGetOperation()
	throws RepositoryException
	{
		checkLoaded();
		return property_allowGetOperation;
	}
	
	public String getTemporaryPassword()
	throws RepositoryException
	{
 		checkLoaded();
 		// The temporary credential getters return the field as is, without the null-to-empty
 		// mapping that the label getters apply.
 		return property_temporaryPassword;
 	}
	public String getTemporaryUsertype()
	throws RepositoryException
	{
 		checkLoaded();
 		return property_temporaryUsertype;
 	}
	public String getTemporaryUsername()
	throws RepositoryException
	{
 		checkLoaded();
 		return property_temporaryUsername;
 	}
	
 	
 	public String getLabel() 
 	throws EvnoriaException
 	{
		checkLoaded();
		if (property_label == null) {
			return "";
		}
		return property_label;
	}
	
	/**
	 * Picks the label for the requested language and falls back to the other one when it is empty;
	 * for example, with the alternate language on, labelAltLang empty and label "Orders", the
	 * result is "Orders". If both are empty the result is "", and any EvnoriaException from
	 * loading yields the class name instead.
	 */
	public String getLabel(AltLang lang) {
		try {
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
		} catch (EvnoriaException e) {
			// It should not be possible that we get an exception, but if we got one, we will just
			// return the class name;
			return className;
		}
	}
	
	public String getLabelAltLang() 
	throws EvnoriaException
	{
		checkLoaded();
		if (property_labelAltLang == null) {
			return "";
		}
		return property_labelAltLang;
	}
	
	// Find a page by name
	public DDPage findPage(String name)
	throws RepositoryException
	{
		// Only the first panel with the given name is considered: if it is not a page, the search
		// stops with null rather than looking further.
		for (DDPanel panel: this.getPanels()) {
			if (panel.getName().equals(name)) {
				if (panel instanceof DDPage) {
					return (DDPage) panel;
				} else {
					// This is a panel, not page
					return null;
				}
			}
		}
		return null;
	}
	
	public DDPanel findPanel(String name)
	throws RepositoryException
	{
		// Reads panels directly without calling checkLoaded, so on a module not yet loaded it
		// searches the current, possibly empty, list.
		for (DDPanel panel: panels) {
			if (panel.getName().equals(name)) {
				return panel;
			}
		}
		return null;
	}

	
	
 	public Iterable<DDPanel> getPanels()
 	{
		// Returns the live vector, not a copy, and does not call checkLoaded.
		return panels;
	}
 	
 	public Iterable<DDPanel> getPanelsInAlphabeticOrder()
 	{

 		// The sort is done on a copy so the stored order of panels is unchanged; Collections.sort
 		// uses DDPanel's natural ordering.
 		Vector<DDPanel> newList	= new Vector<DDPanel>();
		for (DDPanel panel: getPanels()) {
			newList.add(panel);
		}
		Collections.sort(newList);
		return newList;
	}

	
	public int numPanels()
	{
		return panels.size();
	}
 	
	public Iterable<DDPanel> panels()
	{
		return panels;
	}
 	

	
 	public String getShortLabel()
 	throws EvnoriaException 
 	{
		checkLoaded();
		if (property_shortLabel == null) {
			return "";
		}
		return property_shortLabel;
	}
 	

 	/**
 	 * Finds the first free name by appending 1, 2 and so on to the base; with "page" and "page1"
 	 * taken, the new page is "page2". The number is appended as text, so a base of "p1" is tried
 	 * next as "p11". A null name defaults to "page". The loop ends because there are finitely many
 	 * panels, and the new DDPage is built from a one-element XML snippet without being added to
 	 * panels in this method.
 	 */
 	public DDPage addPage(String panelName)
 	throws RepositoryException
 	{
 		if (panelName == null) {
 			panelName = "page";
 		}
 		for (int i = 0; true; i++) {
 			String newName = panelName;
 			if (i > 0) {
 				newName = newName + i;
 			}
 			
 			// See if this already exists
 			boolean found = false;
 			for (DDPanel panel: getPanels()) {
 				if (panel.getName().equals(newName)) {
 					found = true;
 					break;
 				}
 			}
 			
 			// If it's new, create it now.
 			if (!found) {
 			
	 			try {
	 				// Create a dummy XML
					StringBuffer xml = new StringBuffer();
					xml.append("<panel>\n");
					xml.append("  <name>" + XData.xmlFmt(newName) + "</name>\n");
					xml.append("  <panelType>" + DDPanelType_page.class.getName() + "</panelType>\n");
					xml.append("</panel>\n");
					XNodes def = new XData(xml).getNodes("/panel");
					// next() moves the cursor onto the single panel node before it is handed to
					// the DDPage constructor.
					def.next();
					return new DDPage(this, def);
				} catch (XDataException e) {
					// XML errors are rewrapped as RepositoryException, the only checked exception
					// this method declares.
					throw new RepositoryException("Internal error: " + e.toString());
				}
 			}
 		}
 	}


 	
 	/**
 	 * Applies the same language choice and empty-string fallback as getLabel(AltLang), using the
 	 * short labels.
 	 */
 	public String getShortLabel(AltLang lang) {
		try {
			if (lang.useAlternateLanguage()) {
				String label = getShortLabelAltLang();
				if (label.equals("")) {
					label = getShortLabel();
				}
				return label;
			} else {
				String label = getShortLabel();
				if (label.equals("")) {
					label = getShortLabelAltLang();
				}
				return label;
			}
		} catch (EvnoriaException e) {
			// It should not be possible that we get an exception, but if we got one, we will just
			// return the class name;
			return className;
		}
	}
	
 	public String getShortLabelAltLang() 
 	throws EvnoriaException 
 	{
		checkLoaded();
		if (property_shortLabelAltLang == null) {
			return "";
		}
		return property_shortLabelAltLang;
	}
 	


	protected String getConfigFilename() {
		// For example, class name "Orders" gives "uim.Orders.xml".
		return UIM_FILENAME_PREFIX + className + ".xml";
	}

	protected String getConfigDirectory()
	{
		return CONFIG_DIRECTORY;
	}

	protected String getConfigGroup()
	{
		return CONFIG_FILEGROUP;
	}
	
	public TProject getLayer()
	{
		return layer;
	}

	/**
 	 * Write out the configuration for this model.
 	 * @param pw
 	 */
	@Override
	protected boolean writeProperties(PrintWriter pw) 
	throws RepositoryException 
	{
		boolean isOutput = false;
		// Each helper reports whether it wrote output, and |= does not short-circuit, so every
		// element is still written and the result is true once any call wrote something.
		isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw, 0, "<uim>");
		isOutput |= writeXmlElement(pw, 1, "label", property_label);
		isOutput |= writeXmlElement(pw, 1, "labelAltLang", property_labelAltLang);
		isOutput |= writeXmlElement(pw, 1, "shortLabel", property_shortLabel);
		isOutput |= writeXmlElement(pw, 1, "shortLabelAltLang", property_shortLabelAltLang);
		isOutput |= writeXmlElement(pw, 1, "imageFile", property_imageFile);
		// Enums are saved by code, matching the lookups in loadFromXml.
		isOutput |= writeXmlElement(pw, 1, "moduleType", property_moduleMode.getCode());
		isOutput |= writeXmlElement(pw, 1, "allowGetOperation", property_allowGetOperation);
		isOutput |= writeXmlElement(pw, 1, "disposalMode", property_disposalMode.getCode());
		isOutput |= writeXmlElement(pw, 1, "credentialsMode", property_credentialsMode.getCode());
		isOutput |= writeXmlElement(pw, 1, "temporaryUsertype", property_temporaryUsertype);
		isOutput |= writeXmlElement(pw, 1, "temporaryUsername", property_temporaryUsername);
		isOutput |= writeXmlElement(pw, 1, "temporaryPassword", property_temporaryPassword);
		
		// Add the panels, sorted into alphabetical order.
		for (DDPanel panel: getPanelsInAlphabeticOrder()) {
			isOutput |= panel.writeXml(pw);
		}
		
		isOutput |= writeXml(pw, 0, "</uim>");
		return isOutput;
	}

	@Override
	protected void loadProperties(XData def) 
	throws RepositoryException 
	{
		try {
			// Load the stuff in the root element
			def.getDocument();
			Element root = def.getRootElement();
			if (root == null) {
				throw new RepositoryException("Error loading definition for " + toString() + ": perhaps wrong Unicode?");
			}
			loadFromXml(root);
			// Emptied first so that a reload after flushCache starts from an empty list rather
			// than adding to the old panels.
			panels.clear();

			// Add any old-style pages
			XNodes list = def.getNodes("/*/page");
			list.first();
			while (list.next()) {
				try {
					new DDPage(this, list);
				} catch (RepositoryException e) {
				}
			}

			
			// Add new-style panels
			list = def.getNodes("./panel");
			list.first();
			while (list.next()) {
				try {
					// See whether this should be a page or a section/mode
					Element node = (Element) list.getCurrentNode();
					String panelType = stringFromXml(node, "panelType");
					// Only the page panel type's class name selects DDPage; any other value goes
					// through createPanel.
					if (panelType.equals(DDPanelType_page.class.getName())) {
						new DDPage(this, list);
					} else {
						createPanel(this, list);
					}
				} catch (RepositoryException e) {
				}
			}
			
			
			// Add old-style section modes
			list = def.getNodes("./sectionMode");
			list.first();
			while (list.next()) {
				try {
					createPanel(this, list);
				} catch (RepositoryException e) {
				}
			}
			
		} catch (EvnoriaException e) {
			// Logged rather than rethrown, so the caller sees a normal return with only what was
			// read before the error.
			logger.error("Corrupt entity definition file for " + toString() + ": "+ e);
		}
	}


	/**
	 * The module argument is not used; the section mode is always built against this module. A
	 * missing current node is reported as a RepositoryException, which loadProperties swallows per
	 * element.
	 */
	void createPanel(DDUiModule module, XNodes def)
	throws RepositoryException
	{
		Element node = null;
		try {
			node = (Element) def.getCurrentNode();
		} catch (XDataException e1) {
			// We'll catch this in a moment.
		}
		if (node == null) {
			throw new RepositoryException("Error loading definition for " + toString() + ": perhaps wrong Unicode?");
		}
		
		 new DDSectionMode(this, def);
	}
	
	@Override
	protected boolean useUnicode() {
		return true;
	}
	
	
	
	/**
	 * Uses the same unique-name search as addPage, but with the default base "panel" and the
	 * custom JSP section type; with "panel" taken, the new one is "panel1".
	 */
	public DDSectionMode addSectionMode(String panelName)
	throws EvnoriaException
	{
 		if (panelName == null) {
 			panelName = "panel";
 		}
 		for (int i = 0; true; i++) {
 			String newName = panelName;
 			if (i > 0) {
 				newName = newName + i;
 			}
 			
 			// See if this already exists
 			boolean found = false;
 			for (DDPanel panel: getPanels()) {
 				if (panel.getName().equals(newName)) {
 					found = true;
 					break;
 				}
 			}
 			
 			// If it's new, create it now.
 			if (!found) {
	 			try {
	 				// Create a dummy XML
					StringBuffer xml = new StringBuffer();
					xml.append("<panel>");
					xml.append("  <name>" + XData.xmlFmt(newName) + "</name>");
					xml.append("  <panelType>" + DDSectionType_customJsp.class.getName() + "</panelType>");
					xml.append("</panel>");
					XNodes def = new XData(xml).getNodes("/panel");
					def.next();
					return new DDSectionMode(this, def);
				} catch (XDataException e) {
					throw new RepositoryException("Internal error: " + e.toString());
				}
 			}
 		}
	}
}

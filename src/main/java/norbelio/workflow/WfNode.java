package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *	The base class for all XML tree items.
 *
 */
public abstract class WfNode implements Comparable<WfNode> {
	/**
	 * Node ids come from the owning definition's registry, so equality compares ids rather than
	 * field contents.
	 */
	private static Logger logger = LoggerFactory.getLogger(WfNode.class);

	public static int ERROR_LEVEL_OK = 0;
	public static int ERROR_LEVEL_WARNING = 1;
	public static int ERROR_LEVEL_ERROR = 2;
	public static int ERROR_LEVEL_INVALID = 3;
	public static String INDENT_INCREMENT = "    ";
	private WfDefinition workflowDefinitionPP;
	private WfNode parentPP;
	private long nodeId = -1;				// The unique id of this node
	private boolean expanded = false;		// Is this node expanded in the tree editor
	private StringBuffer extraXml = new StringBuffer();
	private Vector<WfNode> children = new Vector<WfNode>();
	private Hashtable<String,String> values = new Hashtable<String,String>();
	private XData xmlDefinition;
	private int errorLevel = ERROR_LEVEL_OK;			// Highest error level recorded for this node
	private int inheritedErrorLevel = ERROR_LEVEL_OK;	// Errors in a subtree can affect parent nodes
	private Vector<String> errorMessages = new Vector<String>();
	private Hashtable<String,WfElement> validElements = new Hashtable<String,WfElement>();
	private Vector<String> validElementNames = new Vector<String>();
	public enum Phase { PARSING, AUTO_CONFIGS, CALCULATIONS, OTHER }
	private Phase creationPhase = Phase.OTHER;
	
	private boolean doUpload = false;


    /**
     * A WfDefinition is the root of its own tree and always takes id 1. Every other node is
     * registered with the definition passed in, which must not be null, and gets its id from that
     * registry.
     */
    protected WfNode(WfDefinition workflowDefinition, WfNode parent) {
    	if(this instanceof WfDefinition) {
    		// The workflow is its own root
    		workflowDefinitionPP = (WfDefinition)this;
    		nodeId = 1l;
    		parentPP = null;
    	} else {
    		workflowDefinitionPP = workflowDefinition;
    		parentPP = parent;
    		nodeId = workflowDefinition.registerNodeWithWorkflow(this);
    	}
	}

	private boolean calculateValuesEscalatedCorrectly = false;


    /**
     *	Returns the unique nodeId for this item.
     *	
     *	@return The node's unique id.
     */
    public final long getNodeId()
    {
    	return nodeId;
    }
	
    /**
     * 	Sets the "expanded" setting for a tree node
     * 
     * The expanded setting lets the user expand the part of the tree
     * they are concerned with, while keeping other parts shrunk to keep the display simple.
     * 
     * This has nothing to do with runtime processing of the Footprint XML tree.
     * 
     * @param expanded
     */
    final public void edit_setExpanded(boolean expanded)
    {
    	this.expanded = expanded;
    }
    
	/**
	 * Returns whether a node in the editor tree can be expanded or not.
	 * 
	 * An internal node in the tree may be expandable or not.
	 * 
	 * @return
	 */
	public abstract boolean edit_getExpandable();

    /**
     * Returns whether this node has been expanded in the tree or not.
     * 
     * You can't rely on the result of this routine unless edit_getExpandable()
     * returns true as well.
     * 
     * @return
     */
    final public boolean edit_getExpanded()
    {
    	return this.expanded;
    }
    
    /**
     * Two nodes are equal exactly when their node ids match. hashCode is not overridden, so equal
     * nodes can still hash differently in hash-based collections.
     */
    @Override
    final public boolean equals(Object obj)
    {
    	if(obj instanceof WfNode) {
    		WfNode other = (WfNode)obj;
    		return nodeId == other.nodeId;
    	}
    	return false;
    }
    
    /**
     * @return true if we should do an upload after the tree update
     */
    public boolean isDoUpload() {
		return doUpload;
	}

    /**
     * Set flag that indicates that we should do an upload after the tree update.
     */
	public void setDoUpload(boolean val) {
		doUpload = val;
	}


	/**
     * Handle a POST command to the node, throwing an exception if there's a problem.
     * If there's no problem the routine will complete normally.
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public abstract void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException;

	/**
	 * Parse an XML definition.
	 * 
	 * This routine is called after a node has been created with the WfDefinition.getNodeDependingUponType(),
	 * which created the appropriate type of WfNode.
	 * load_parseDefinition() then fills in the details of the node according to the XML definition.
	 * 
	 * @param workflowDefinition
	 * @param parent
	 * @param def
	 * @return
	 */
    final public WfNode load_parseDefinition(WfDefinition editor, WfNode parent, XData def)
    throws EvnoriaException
    {
    	// Save the XData definition
    	xmlDefinition = def;
    	   	
    	// Parse the XML
    	Element element = def.getRootElement();
    	// Only element children are parsed. Comments, text and other node types are skipped, and
    	// text is read only when there are no element children at all.
    	NodeList list = element.getChildNodes();
    	int cntElements = 0;
    	for(int i = 0; i < list.getLength(); i ++) {
    		Node node = list.item(i);
    		int type = node.getNodeType();
    		if(type == Node.COMMENT_NODE) {
    			// ignore
    		} else if(type == Node.ELEMENT_NODE) {
    			++ cntElements;
    			load_parseElement(editor, def, node);
    		}
    	}

    	// A definition with no child elements, such as <macro>name</macro>, is taken as plain
    	// text. Whitespace-only text is dropped, so load_parseNoElements is never called with an
    	// empty string.
    	if(cntElements == 0) {
    		// There are no nested elements in the XML structure, it's just text,
    		// so load its value.
    		String value = def.getText(".").trim();
			if(!value.equals("")) {
				load_parseNoElements(editor, value);
			}
    	}
    	return this;
    }
	

	/**
	 * Parse the value of a nested element.
	 * 
	 * By default, the element value is assumed to be an attribute range of WfElement for this node, and
	 * we just load the value.
	 * 
	 * Overriding classes may handle it in a custom
	 * way by overriding this routine.
	 * 
	 * @param wfDef
	 * @param def
	 * @param node
	 * @throws EvnoriaException
	 */
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		String tagName = node.getNodeName();
		// A tag registered as a standard element becomes a value. A registered nested element
		// becomes a child node. Any unregistered tag is kept word for word in the extra XML, so it
		// is written back out on save.
		if(isStandardElement(tagName)) {
			setValue(tagName, new XData(node).getText("."));
		} else if(isNestedElement(tagName)) {
			// A <WfStep> or something
			WfNode child = wfDef.getNodeDependingUponType(this, new XData(node), tagName);
			load_addChild(child, false);
		} else {
			// This is an element that is not used in this version of Footprint.
			// It could be intended for use when running a Footprint Workflow,
			// so we store it away as extra XML.
			load_appendExtraXml(new XData(node).getXml());
			// Each stored fragment ends with a newline, so the next one starts on its own line.
			load_appendExtraXml("\n");
		}
	}

	/**
	 * Parse a definition that uses simple text, rather than an XML structure.
	 * 
	 * Each subclass decides how the text is used.
	 * 
	 * @param wfDef
	 * @param value
	 * @throws EvnoriaException
	 */
	public abstract void load_parseNoElements(WfDefinition wfDef, String value) throws EvnoriaException;

    /**
     * Called to recalculate any calculated elements that are affected by other information.
     * 
     * NOTE: some extra work is required when you override this routine. See the end
     * of the routine for details.
     * 
     * @return true if a value was changed, or false if there were no changes
     * @throws EvnoriaException
     */
	public boolean load_calculateValues() throws EvnoriaException
	{
		// Children are recalculated before this node, so an override that calls this first sees
		// up-to-date child values.
		boolean wereChanges = false;
		Enumeration<WfNode> enumeration = getChildren();
		while(enumeration.hasMoreElements()) {
			WfNode node = enumeration.nextElement();
			boolean changed = node.load_calculateValues();
			// The result is true if any child in the subtree reported a change.
			wereChanges |= changed;
		}
		
		// The subclass can override load_calculateValues(),
		// but it should call this superclass version to ensure
		// all children are calculated as well.
		//
		// This flag is checked by validateDefinition() to detect
		// subclasses that forgot to call the superclass version.
		calculateValuesEscalatedCorrectly = true;
		return wereChanges;
	}
	
	
    /**
     * Save changes that have been made to a nodes values
     * 
     * @param request
     * @param response
     * @throws EvnoriaException
     */
    public abstract void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
    throws EvnoriaException;

    @Override
    public int compareTo(WfNode other)
    {
    	// Sorting depends on getSortString. A subclass returning null makes compareTo throw a
    	// NullPointerException.
    	return getSortString().compareTo(other.getSortString());
    }
    
	/**
	 *  A method that returns the sort value for an XML tree item.
     *  
     *	@return The sort value.
     */
    public abstract String getSortString();

    /**
     * Return the form field name used for a value of this node.
     * 
     * @param tag
     * @return
     */
	public String fldName(String tag)
	{
		// The field name has the form node<id>_<tag>. For example, node 12 with tag "name" gives
		// "node12_name", which keeps form fields from different nodes apart on one page.
		return "node" + getNodeId() + "_" + tag;
	}
	
	public final WfNode getParent()
	{
		return parentPP;
	}
	

	public final void load_appendExtraXml(String xml)
	{
		// The XML is processed one line at a time so that any <?xml ...?> declaration can be
		// removed. Text before the declaration is kept. Text after its '>' is kept only when it is
		// longer than one character, so a lone trailing newline is dropped.
		while(true) {
			int pos = xml.indexOf("\n");
			if(pos < 0) {
				// This is the last text.
				extraXml.append(xml);
				return;
			}
			
			// See how long this line is, and keep the text after it.
			String line = xml.substring(0, pos+1);
			xml = xml.substring(pos + 1);

			// Skip the <?xml?> tag. We are not supposed to include
			// the extra text when saving the config.
			pos = line.indexOf("<?xml");
			if(pos < 0) {
				// This is an ordinary line of text. Append it to the extra xml.
				extraXml.append(line);
			} else {
				// We don't want the <?xml? + tag, so output the text before it.
				// and anything after the next ">"
				if(pos > 0) {
					extraXml.append(line.substring(0, pos));
				}
				line = line.substring(pos);
				pos = line.indexOf(">");
				if(pos < 0) {
					// No closing '>', so nothing more is appended
				} else {
					String after = line.substring(pos + 1);
					// A declaration line usually ends with just "\n" after the '>'. Requiring more
					// than one character keeps that leftover newline out of the buffer.
					if(after.length() > 1) {
						extraXml.append(after);  
					}
				}
			}
		}
	}
	
    public String getExtraXml()
    {
    	return extraXml.toString();
    }

    public void setExtraXml(String value)
    {
        extraXml = new StringBuffer(value);
    }
    
    /**
     * The description of the node as seen when editing a node in the Footprint
     * Workflow configuration editor.
     * 
     * This routine may throw an exception if the calculation of the
     * description fails for some reason.
     * 
     *  @return The description.
     *  @throws EvnoriaException
     */
    public abstract String getDescription()
    throws EvnoriaException;
    
    // ============================================================================
    //                                Elements
    // ============================================================================

    /**
     * Register the name of an element (e.g. "reuse") to which a value can be associated
     * 
     * @param name
     * @param displayName
     * @param options
     */
    public void element_register(String name, String displayName, String options)
    {
    	// When displayName is null, the element name is used as the display name.
    	if(displayName == null) displayName = name;
    	
    	WfElement element = validElements.get(name);
    	// Registering the same name again does nothing. The first display name and options are
    	// kept, and the name appears only once in the write order.
    	if(element == null) {
    		// We don't have it already - add it now.
    		element = new WfElement(name, displayName, options);
    		validElements.put(name, element);
    		// validElementNames keeps the registration order. The element is written to the saved
    		// XML in this order, while the hashtable alone would give no fixed order.
    		validElementNames.add(name);
    	}
    }

    /**
     * Indicate that we are not using the generic method for editing
     * this element, but instead implemented a custom solution.
     * @param name
     * @throws WfException
     */
    public void element_usingHardCodedDisplay(String name)
    throws WfException
    {
    	WfElement element = validElements.get(name);
    	if(element == null) {
    		// The element must be registered first
    		throw new WfException(getClass().getName()+".element_usingHardCodedDisplay: unknown element: "+name);
    	}
    	// The options are replaced with "-hcDisplay", which overwrites whatever was registered.
    	element.setOptions("-hcDisplay");
    }
    
    /**
     * Set a value for an element of a node.
     * 
     * @param name
     * @param value
     */
    public void setValue(String name, String value)
    {
    	// A value for an unregistered name is not stored. It is recorded as an error on this node
    	// instead.
    	WfElement element = validElements.get(name);
    	if(element == null) {
    		setError(ERROR_LEVEL_ERROR, getClass().getName()+".setValue(): '" + name + "' is not a registered value for this node type");
    		return;
    	}
    	
    	// Special handling for boolean values
    	if(element.isBoolean()) {
    		// Change the value to "Y" or "N"
    		if(value == null) {
    			// A boolean element is always stored as "Y" or "N". A null value, such as an
    			// unchecked form checkbox that is not sent, becomes "N". "on" in any case, or
    			// anything starting with y, becomes "Y".
    			values.put(name, "N");
    		} else {
        		value = value.toUpperCase();
    			if(value.equals("ON") || value.startsWith("Y")) {
    	    		values.put(name, "Y");
    			} else {
    	    		values.put(name, "N");
    			}
    		}
    	} else {
    		// By default, the value should be preserved
    		if(value != null) {
    			values.put(name, value);
    		}
    	}
    }

    /**
     * Return a value for an element of a node
     * 
     * @param name
     * @return
     */
    public final String getValue(String name)
    {
    	String value = values.get(name);
    	// A registered element with no value returns "" without an error. An unregistered name
    	// also returns "", but records an error.
    	if(value == null) {
    		if(validElements.get(name) == null) {
    			setError(ERROR_LEVEL_ERROR, getClass().getName()+".getValue(): '" + name + "' is not a registered value for this node type");
    		}
    		return "";
    	}
    	return value;
    }
    
    /**
     * Return a value for an element of a node, supporting alternative languages.
     * 
     * @param name
     * @return
     */
    public final String getValue(AltLang lang, String name)
    {
    	String value = "";
    	if(lang.useAlternateLanguage()) {
    		// Alternate-language values are stored under the name plus "AltLang". The registration
    		// check is still done on the base name.
    		value = values.get(name+"AltLang");
    		if(value == null) {
    			if(validElements.get(name) == null) {
    				setError(ERROR_LEVEL_ERROR, getClass().getName()+".getValue(): '" + name + "' is not a registered value for this node type");
    			}
    			return "";
    		}
    	} else {
    		value = values.get(name);
    		if(value == null) {
    			if(validElements.get(name) == null) {
    				setError(ERROR_LEVEL_ERROR, getClass().getName()+".getValue(): '" + name + "' is not a registered value for this node type");
    			}
    			return "";
    		}
    	}
    	
    	return value;
    }
    
    /**
     * Set a value based on the contents of the form.
     * 
     * @param name
     * @throws EvnoriaException
     */
    public final void element_setValueFromRequest(HttpServletRequest req, String name)
    throws EvnoriaException
    {
    	// The parameter is read with the same naming scheme fldName uses when the form is built.
    	String val = req.getParameter(fldName(name));
    	setValue(name, val);
    }
    
    /**
     * Return an enumeration of the elements which are valid children of this node.
     * @return
     */
    public Enumeration<WfElement> getValidElements()
    {
    	return validElements.elements();
    }
    
    // ============================================================================
    //                                Children
    // ============================================================================

    public abstract String edit_treeJsp();
    public abstract String edit_editJsp();

    /**
     * Add a child node at the time the ProcessXML tree is being created.
     * 
     * @param child
     * @param atTop - if true the child is put at the top of the list
     */
    public final void load_addChild(WfNode child, boolean atTop)
    throws EvnoriaException
    {
    	if(atTop) {
    		// Inserting at index 0 shifts the existing children, so save order and tree order
    		// follow the insertion position.
    		children.insertElementAt(child, 0);
    	} else {
    		children.add(child);
    	}
    }

    /**
     * Remove a child node at the time the ProcessXML tree is being created.
     * 
     * @param wf
     * @param child
     * @param nodeId
     * @throws EvnoriaException
     */
    final public void load_removeChild(WfDefinition wf, WfNode child, long nodeId)
    throws EvnoriaException
    {
     	// Remove the nodeId set
    	wf.unRegisterNodeWithWorkflow(nodeId);
    	
       	// Remove the child
    	children.remove(child);
    }


    public final Enumeration<WfNode> getChildren()
    {
    	return children.elements();
    }

    public final XData load_getXmlDefinition()
    {
    	return xmlDefinition;
    }
    
	final public WfDefinition getDefinition() {
		return workflowDefinitionPP;
	}
	
	public int getErrorLevel()
	{
		return errorLevel;
	}
	
	/**
	 * Set the inherited error level, if the specified level is greater than
	 * the error level previously set.
	 * 
	 * @param level
	 */
	private void setInheritedErrorLevel(int level)
	{
		if(level > inheritedErrorLevel) {
			inheritedErrorLevel = level;
		}
	}

	public int getInheritedErrorLevel()
	{
		return inheritedErrorLevel;
	}
	
	public String getErrorMessage()
	{
		String str = "";
		Enumeration<String> enumx = errorMessages.elements();
		while(enumx.hasMoreElements()) {
			String tmp = enumx.nextElement();
			str = str + tmp + "\n"; 
		}
		return str;
	}
	

    /**
     * Reset all error levels and messages for this node
     */
	protected final void clearErrors()
	{
		// Messages on a WfError node are never cleared.
		if(this instanceof WfError) {
			// We need to keep all errors in the error WfNode.
			return;
		}
		errorLevel = ERROR_LEVEL_OK;                        // No errors
		inheritedErrorLevel = ERROR_LEVEL_OK;  
		errorMessages = new Vector<String>();                  // No error messages
	}
	
	protected void setError(int level, String message)
	{
		// setError needs a non-null definition. Outside edit mode, errors are only logged and are
		// not stored on the node.
		if(!workflowDefinitionPP.isEditing()) {
			// We are not in edit mode, so we just log the error here.
			logger.error("Footprint Runtime Error (level "+level+"): "+message);
			return;
		}

		// Indicate the error level for this node
		if(level > errorLevel) {
			errorLevel = level;
		}
			
		// Custom formatting based on error level
		if(errorLevel == ERROR_LEVEL_ERROR) {
			message = message.trim();
		} else if(errorLevel == ERROR_LEVEL_WARNING) {
			message = "Warning: " + message.trim();
		} else {
			message = "         " +message.trim();
		}
		
		// Check if we already have this message
		Enumeration<String> enumx = errorMessages.elements();
		// Stored messages are trimmed before comparing, so a message that differs only in padding
		// is not added twice.
		while(enumx.hasMoreElements()) {
			String tmp = enumx.nextElement();
			tmp = tmp.trim();
			if(tmp.equals(message)) {
				
				// We already have an identical messages, so don't add a second one
				return;
			}
		}
		
		// Add this new error message to the collection.
		errorMessages.add(message);
	}
	
    public void deleteChildren(Class<?> type)
    {
    	if(type == null) {
    		// A null type removes all children without unregistering their node ids.
    		children = new Vector<WfNode>();
    	} else {
    		int i = 0;
    		// The index is advanced only when nothing was removed, because removeElement shifts
    		// the following children down.
    		while(i < children.size()) {
    			Object obj = children.elementAt(i);
    			if(type.isInstance(obj)) {
    				children.removeElement(obj);
    			} else {
    				++ i;
    			}
    		}
    	}
    }
    
    
    /**
     * Return the number of children of the specified class
     * 
     * @param type
     * @return
     */
    public int numChildren(Class<?> type)
    {
    	int cnt = 0;
    	Enumeration<WfNode> enumeration = children.elements();
		while(enumeration.hasMoreElements()) {
			WfNode object = enumeration.nextElement();
			// Subclasses also count. A null type throws a NullPointerException here, whereas
			// deleteChildren treats null as all children.
			if(type.isInstance(object)) {
				++ cnt;
			}
		}
		return cnt;
    }
    
    /**
     *  Validate the XML definition.
     *  The validate should be checking the integrity of this nodeDef,
     *  and also recursively calling this routine for each of its children.
     *  
     * @throws EvnoriaException
     * 
     */
    public final void validateDefinition()
    throws EvnoriaException
    {
		// Check the mandatory and recommended settings
    	for(String name : validElements.keySet()) {
			WfElement element = validElements.get(name);

			// Check for mandatory values
			if(element.isMandatory()) {
				String value = values.get(name);
				// A mandatory value counts as present even when it is "". Only a value that was
				// never set is reported. Recommended values, by contrast, also reject "".
				if(value == null) {
					setError(ERROR_LEVEL_ERROR, "Missing mandatory value: "+name);
				}
	        }
			
			// Check for recommended values
			if(element.isRecommended()) {
				String value = values.get(name);
				if(value == null || value.equals("")) {
					setError(ERROR_LEVEL_WARNING, "Recommended setting value:"+name);
				}
	        }
	    }
    	
    	// The flag is set only by the base load_calculateValues. It is never reset, so this check
    	// is meaningful only after calculation has run.
    	if(!calculateValuesEscalatedCorrectly) {
			setError(ERROR_LEVEL_ERROR, getClass().getName()+".load_calculateValues() did not call super.load_calculateValues()");
		}
     

    	// Check the children
    	Enumeration<WfNode> enumx = children.elements();
    	while(enumx.hasMoreElements()) {
    		WfNode child = enumx.nextElement();
    		// Children are validated first, so their inherited levels are final before this node
    		// combines them.
    		child.validateDefinition();
    	}
    	
    	// Figure out the highest error level for the component trees.
    	setInheritedErrorLevel(getErrorLevel());
    	enumx = children.elements();
    	while(enumx.hasMoreElements()) {
    		WfNode child = enumx.nextElement();
    		setInheritedErrorLevel(child.getInheritedErrorLevel());
    	}
    }

	
    public boolean isStandardElement(String name)
    {
    	WfElement element = validElements.get(name);
    	if(element == null) {
    		return false;
    	}
    	return !element.isNestedElement();
    }

    public boolean isNestedElement(String name)
    {
    	WfElement element = validElements.get(name);
    	if(element == null) {
    		return false;
    	}
    	return element.isNestedElement();
    }
    
    
    /**
     * Returns the name of the element used when writing this node to the XML definition.
     * @throws WfException 
     */
    public abstract String config_elementName()
    throws WfException;

    
    private void config_writePrefix(String indent, PrintWriter out)
    throws WfException
    {
    	String element = config_elementName();
    	out.println(indent+"<"+element+">");
    }
    private void config_writeSuffix(String indent, PrintWriter out)
    throws WfException
    {
    	String element = config_elementName();
		out.println(indent+"</"+element+">");
    }

    /**
     * Return true if the only non-empty setting in this node is the 'type'.
     * e.g. <macro>...</macro>
     * @return
     */
    public final boolean config_onlyElementIsType()
    {
    	// If there are any children, we can't do this shorthand
    	Enumeration<?> enumx = children.elements();
    	while(enumx.hasMoreElements()) {
    		WfNode child = (WfNode)enumx.nextElement();
			
			// Allow the type settings to be rendered as a child
    		if(child.creationPhase == Phase.AUTO_CONFIGS || child.creationPhase == Phase.CALCULATIONS) {
    			; // Okay to ignore
    		} else {
    			// The might be an actual child there, so we can't
    			// optimise this tree section.
    			return false;
    		}
    	}
    	
    	// Nor if there is extra XML to keep
    	if(!getExtraXml().trim().equals("")) {
    		return false;
    	}

    	// If there are any other values, we can't do this shorthand
    	enumx = validElementNames.elements();
    	while(enumx.hasMoreElements()) {
    		String name = (String)enumx.nextElement();
    		if(name.equals("type")) {
    			continue;
    		}
			String value = values.get(name);
			if(value == null || value.equals("")) {
				; // Okay to ignore
			} else {
				return false;
			}
    	}
    	
    	return true;
    }
        
    private void config_writeRegisteredElements(String indent, PrintWriter out)
    throws WfException, EvnoriaException
    {
		Enumeration<String> enumx = validElementNames.elements();
		while(enumx.hasMoreElements()) {
			String name = enumx.nextElement();
			
			// If the element is marked as not getting written to
			// the file, simply ignore it.
			WfElement element = validElements.get(name);
			if(element.doNotWriteToFile()) {
				continue;
			}

			// A step can hold several dependencies, which one stored value cannot represent. One
			// <dependency> element is written for each dependent step's internal name. Any
			// exception here is swallowed, so dependencies may silently be left out.
			if(this instanceof WfStep && name.equals("dependency")) {
				// Workaround to get around the problem that there can be multiple dependencies
				WfStep step = (WfStep)this;
				try {
					Enumeration<WfStep> deps = step.getDependencies();
					while(deps.hasMoreElements()) {
						// Write out a <dependency> element for each of the dependencies
						String value = (deps.nextElement()).getInternalName();
						config_writeValue(indent, out, name, value);
					}
				} catch(Exception ex) {
					// Shouldn't happen
				}
			} else {
				// Don't write blank values.
				String value = values.get(name);
				// config_writeValue leaves out null and empty values.
				config_writeValue(indent, out, name, value);
			}
		}
    }
    public void config_save(String indent, PrintWriter out)
    throws WfException, EvnoriaException
    {
		indent = indent + INDENT_INCREMENT;

		// First List the standard values registered for this node type
		config_writeRegisteredElements(indent, out);

		// Then the elements kept as extra XML, as they were read
		for(String line : getExtraXml().trim().split("\n")) {
			if(!line.trim().equals("")) config_writeString(indent, out, line.trim());
		}

		// Next add any children (e.g. steps, screens, user groups, etc)
		Enumeration<WfNode> enumx = children.elements();
		while(enumx.hasMoreElements()) {
			WfNode child = enumx.nextElement();

			// See if it is a child with only a single 'type' value registered.
			if(child.config_onlyElementIsType()) {
				String element = child.config_elementName(); 
				String type = child.getValue("type");
				if(type.equals("")) {
					// SHOULDN'T HAPPEN!
					type = getClass().getName();
				}
				// If the child's type is empty, this node's own class name is written in its
				// place.
				out.println(indent+"<"+element+">"+XData.xmlFmt(type)+"</"+element+">");

			} else {
				// Write out the full details of the child
				child.config_writePrefix(indent, out);
				// The child indents one step further inside its own config_save.
				child.config_save(indent, out);
				child.config_writeSuffix(indent, out);
			}
		}
    }



	public final void config_writeValue(String indent, PrintWriter out, String name, String value)
	{
		// Don't write blank values.				
		if(value != null && !value.equals("")) {
			// Values are escaped with xmlFmt. Element names are written as they are, so registered
			// names must be valid XML tag names.
			out.println(indent+"<"+name+">"+XData.xmlFmt(value)+"</"+name+">");
		}
	}
	
	public final void config_writeString(String indent, PrintWriter out, String string)
	{
		out.println(indent+string);
	}

	/**
	 * The anticipated creation phase for this WfNode.
	 * 
	 * Used by subclasses to indicate the configuration nodes
	 * they may have created while loading the tree.
	 * 
	 * It can be used to mark the configuration nodes for diagnosis, or so it does not get
	 * displayed in the editor.
	 * 
	 * @param phase
	 */
	protected final void setCreationPhase(Phase phase)
	{
		creationPhase = phase;
	}
	
	final public Phase getCreationPhase()
	{
		return creationPhase;
	}


	/**
	 * Returns true if this node should be shown in the configuration editor.
	 * 
	 * Nodes created during the AUTO_CONFIGS or CALCULATIONS phases are not displayed.
	 * 
	 * @return
	 */
	public final boolean edit_showInEditor()
	{
		if(creationPhase == Phase.PARSING || creationPhase == Phase.OTHER) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Return the name by which other parts of the workflow can reference
	 * this node.
	 * 
	 * @return The name if a name was defined, or an empty string
	 */
	public final String getDefinedName()
	{
		return getValue("name");
	}
	

	
	/**
	 * Return the name by which other parts of the workflow can reference
	 * this node.
	 * 
	 * @return The name if defined, or a generated internal name {nodeType}{nodeId} if a name was not defined.
	 */
	public final String getInternalName()
	{
    	// A node with no "name" value is named by its element name plus node id, for example
    	// "step7". If config_elementName throws, the simple class name is used instead.
    	String name = getDefinedName();
    	if(name.equals("")) {
    		// Unnamed node - use element or class name plus unique id
    		String prefix = "";
    		try {
				prefix = config_elementName();
			} catch (WfException e) {
				prefix = getClass().getName();
				int pos = prefix.lastIndexOf(".");
				if(pos >= 0) {
					prefix = prefix.substring(pos+1);
				}
			}
    		name = prefix + getNodeId();
    	}
		return name;
	}
	
   public void dump(int indent)
	{
		// The local information
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < indent; i ++) {
			buf.append("    ");
		}
		String type = "Node";
		try {
			type = config_elementName();
		} catch(WfException ex) {
		}
		// An empty element name would make substring throw here.
		type = type.substring(0,1).toUpperCase() + type.substring(1);
		String clas = getClass().getName();
		clas = clas.substring(clas.lastIndexOf(".") + 1);
		buf.append(type +" "+getInternalName());
		// The line is padded to 50 columns plus the indent, so the class names line up.
		while(buf.length() < (50 + 4 * indent)) {
			buf.append(" ");
		}
		buf.append(" [");
		buf.append(clas);
		buf.append(']');
		WfDefinition.debug(workflowDefinitionPP, "dump", buf.toString());
		
		// Process the subtree
		for(WfNode child : children) {
			child.dump(indent + 1);
		}
	}

}

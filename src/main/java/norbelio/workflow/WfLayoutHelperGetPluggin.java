package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WfLayoutHelperGetPluggin {
	
	/**
	 * Call this function to create a WfNode instance based upon the type, which
	 * is parsed from the XML definition.
	 * 
	 * @param editor
	 * @param parent
	 * @param def
	 * @param table
	 * @param parentType
	 * @throws EvnoriaException
	 */
	public WfNode getPluginDependingUponType(WfDefinition editor, WfNode parent,
			XData def, Hashtable<String,PluginType> table, String parentType)
			throws EvnoriaException {
		
		// Get the type for this node
		Element element = def.getRootElement();
        // Scans direct children only, skipping text and comments; stops at the first <type>
        // element.
        NodeList list = element.getChildNodes();
        String type = null;
        int cntElements = 0;
        for (int i = 0; i < list.getLength(); i++) {
        	Node node = list.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			cntElements++;
        	String tagName = node.getNodeName();
        	if (tagName.equals("type")) {
        		type = new XData(node).getText(".");
        		break;
        	}
        }
        
        // If there were no elements, the node is simply the type
        if (cntElements == 0) {
        	// Only when there are no child elements at all is the whole text taken as the type,
        	// e.g. <layoutHelper>grid</layoutHelper> gives "grid".
        	type = def.getText(".");
        }
		
        // A single leading "!" is dropped before lookup, so "!grid" and "grid" find the same
        // plugin.
        if (type != null  &&  type.startsWith("!")) {
        	type = type.substring(1);
        }
        
		if (type == null  ||  type.equals("")) {
			return new WfError(editor, parent, parentType, "Node with no type defined");
		}
		// A type not in the table gives null here, which is reported as a WfError node.
		PluginType pluggin = table.get(type);
		if (pluggin == null) {
			return new WfError(editor, parent, parentType, "Unknown node type: " + type);
		}
        WfNode nodeEditor = (WfNode)pluggin.getInstance(WfNode.class, editor, parent);
        // A null instance is reported as a WfError node with the plugin's message instead of
        // failing the load.
        if (nodeEditor == null) {
        	return new WfError(editor, parent, parentType, pluggin.getErrorMessage());
        }
        return nodeEditor.load_parseDefinition(editor, parent, def);
	}
}

package norbelio.hierarchy;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A hierarchy node whose children are fixed test data.
 * 
 *
 */
public class PhinzaHierarchyNode extends FsaHierarchyNode {
	
	private String label;
	
	/**
	 * Create a node for our navigation tree.
	 * 
	 * @param hierarchy The hierarchy the node belongs to
	 * @param parent The parent node, or null
	 * @param key the key of the data item being displayed in the node or null (to have it generated)
	 * @param label The label to show to the user
	 */
	public PhinzaHierarchyNode(FsaHierarchy hierarchy, PhinzaHierarchyNode parent, String key, String label) {
		super(hierarchy, parent, key);
		this.label = label;
	}


	/**
	 * Return the label displayed for this object.
	 * 
	 *  @return The label, ready for display.
	 */
	@Override
	public String getLabel() {
		return(this.label);
	}
	
	
	@Override
	public void loadChildren(XpcSecurity security, UiModule uim, UimHelper uh, FsaHierarchy hierarchy)
				throws ServletException, IOException, EvnoriaException {
		
		// Each new child adds itself to this node's child list and the hierarchy in its
		// constructor, so the local variable is only used to set states.
		PhinzaHierarchyNode node = null;
		
		if(getId().equals("wally")) {
			
			node = new PhinzaHierarchyNode(hierarchy, this, "fred", "Fred Smith");
			// The hidden state moves out of notLoaded, so fred loads its own children now, while
			// it is being created.
			node.setState(security, uim, uh, FsaHierarchyNode.STATE_CHILDREN_HIDDEN);
			
			node = new PhinzaHierarchyNode(hierarchy, this, "bill", "Bill Bloggs");
			// bill is left notLoaded, so its children load only when it is first expanded.
			node = new PhinzaHierarchyNode(hierarchy, this, "mary", "Mary Jones");
			node.setState(security, uim, uh, FsaHierarchyNode.STATE_EXPANDED);
			
		} else if(getId().equals("fred")) {
			
			node = new PhinzaHierarchyNode(hierarchy, this, "harold", "Harold Bloggs");
			// Selecting harold during the load replaces the selection made earlier, which was the
			// root.
			hierarchy.setSelectedNode(node);
			
			node = new PhinzaHierarchyNode(hierarchy, this, "gilbert", "Gilbert Cilson");
			
		} else if(getId().equals("mary")) {

			node = new PhinzaHierarchyNode(hierarchy, this, "ian", "Ian Idiot");
			node.setState(security, uim, uh, FsaHierarchyNode.STATE_EXPANDED);
			
			node = new PhinzaHierarchyNode(hierarchy, this, "julie", "Julie Juncup");
			node.setState(security, uim, uh, FsaHierarchyNode.STATE_EXPANDED);
			
			// Creating ken expanded loads its children, but no branch matches "ken", so it ends up
			// with no children.
			node = new PhinzaHierarchyNode(hierarchy, this, "ken", "Key Olson");
			node.setState(security, uim, uh, FsaHierarchyNode.STATE_EXPANDED);
		}
	}

	
}

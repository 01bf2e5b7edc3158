/*
 * Holds a workflow definition node that keeps a table of named layout values, filled by each
 * subclass in setup() and read back through lookup methods. The constructor registers the "name"
 * and "type" elements, then calls setup(). Each lookup has a form that throws WfException for a
 * missing name and a form that returns a default. The integer forms parse the stored string. The
 * editing and servlet hooks do nothing and return null or false.
 */
package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

public abstract class WfLayoutHelper extends WfNode {
	
	/**
	 * Hashtable rejects null keys and values, so setLayoutTip with a null value, or any lookup
	 * with a null name, throws NullPointerException.
	 */
	private Hashtable<String,String> table = new Hashtable<String,String>();
	
	public WfLayoutHelper(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("name", "Name", null);
		element_register("type", "Type", "-mandatory-readOnly");
		// This field's initializer has already run here, so setup() can fill the table; field
		// initializers in subclasses have not run yet.
		setup();
	}

	public abstract void setup();

	public String getLayoutTip(String name) throws WfException {
		String val = table.get(name);
		if (val == null) {
			throw new WfException(this.getClass().getName() + ": Unknown value '" + name + "'");
		}
		return val;
	}

	public String getLayoutTip(String name, String defaultValue) {
		String val = table.get(name);
		if (val == null) {
			return defaultValue;
		}
		return val;
	}

	public int getLayoutTipInteger(String name) throws WfException {
		String val = table.get(name);
		if (val == null) {
			throw new WfException(this.getClass().getName() + ": Unknown value '" + name + "'");
		}
		try {
			return Integer.parseInt(val);
		} catch (NumberFormatException e) {
			throw new WfException(this.getClass().getName() + ": Expected numeric value for '" + name + "' (got '" + val + "')");
		}
	}

	/**
	 * A default covers only a missing name: with "width" mapped to "12", the call returns 12; an
	 * unmapped name returns defaultValue; a stored "abc" still throws.
	 */
	public int getLayoutTipInteger(String name, int defaultValue) throws WfException {
		String val = table.get(name);
		if (val == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(val);
		} catch (NumberFormatException e) {
			throw new WfException(this.getClass().getName() + ": Expected numeric value for '" + name + "' (got '" + val + "')");
		}
	}

	public void setLayoutTip(String name, String value) {
		table.put(name, value);
	}
	

	/*****************************************************************************
	 * These methods make up the public interface to configuring WfLayoutHelpers
	 *****************************************************************************/

	@Override
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(wfDef, def, node);
	}

	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		// A definition with no child elements carries just its text, which becomes the type.
		setValue("type", value);
	}

	@Override
	public String getDescription() throws EvnoriaException {
		return "LayoutHelper{"+getClass().getName()+"}";
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Do nothing
	}

	@Override
	public String edit_editJsp() {
		return null;
	}

	@Override
	public boolean edit_getExpandable() {
		return false;
	}

	@Override
	public String getSortString() {
		return null;
	}

	@Override
	public String edit_treeJsp() {
		return null;
	}

	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
	}

	@Override
	public String config_elementName() throws WfException {
		return "layoutHelper";
	}

	@Override
	public String toString() {
		// This reports the "type" value, while getDescription reports the class name.
		return "LayoutHelper{"+getValue("type")+"}";
	}
}

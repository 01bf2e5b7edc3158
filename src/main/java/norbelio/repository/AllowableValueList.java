package norbelio.repository;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The allowable values an attribute defines itself, in the order they were added. The attribute
 * it inherits from (in a lower layer) may define more.
 */
class AllowableValueList {

	private DDAttribute owner;
	private Vector<DDAllowableValue> values = new Vector<DDAllowableValue>();

	protected AllowableValueList(DDAttribute owner) {
		this.owner = owner;
	}

	protected void addAllowableValue(DDAllowableValue av) {
		values.add(av);
	}

	/**
	 * One of this attribute's own values, or null.
	 */
	protected DDAllowableValue getAllowableValueById(long id) {
		for (DDAllowableValue av : values) {
			if (av.getId() == id) {
				return av;
			}
		}
		return null;
	}

	/**
	 * One of this attribute's own values, or null.
	 */
	protected DDAllowableValue getAllowableValue(String value) {
		for (DDAllowableValue av : values) {
			if (av.getValue().equals(value)) {
				return av;
			}
		}
		return null;
	}

	/**
	 * The number of values this attribute defines itself.
	 */
	protected int getNumAllowableValues() {
		return values.size();
	}

	protected boolean deleteAllowableValue(String value) {
		// Only the first value that matches is removed.
		for (Iterator<DDAllowableValue> it = values.iterator(); it.hasNext(); ) {
			if (it.next().getValue().equals(value)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	protected boolean deleteAllowableValueById(long id) {
		for (Iterator<DDAllowableValue> it = values.iterator(); it.hasNext(); ) {
			if (it.next().getId() == id) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * With ignoreInheritance, this attribute's own values, hidden ones included. Otherwise the
	 * inherited values followed by the new ones defined here, where a value defined here replaces
	 * the inherited one with the same value, and hidden values are left out.
	 */
	protected Enumeration<DDAllowableValue> getAllowableValues(boolean ignoreInheritance) throws RepositoryException {
		if (ignoreInheritance) {
			// A copy, so adding or deleting values later does not change the enumeration handed
			// out.
			return new Vector<DDAllowableValue>(values).elements();
		}

		LinkedHashMap<String, DDAllowableValue> merged = new LinkedHashMap<String, DDAllowableValue>();
		DDAttribute inheritFrom = owner.getInheritFrom();
		if (inheritFrom != null) {
			// The lower layer's list has already dropped its hidden values and applied its own
			// replacements.
			Enumeration<DDAllowableValue> inherited = inheritFrom.getAllowableValues(false);
			while (inherited.hasMoreElements()) {
				DDAllowableValue av = inherited.nextElement();
				merged.put(av.getValue(), av);
			}
		}
		for (DDAllowableValue av : values) {
			// put on an existing key keeps the inherited position: inherited A, B with own B', C
			// gives A, B', C.
			merged.put(av.getValue(), av);
		}

		Vector<DDAllowableValue> list = new Vector<DDAllowableValue>();
		for (DDAllowableValue av : merged.values()) {
			// Hidden is checked after merging, so a hidden value defined here also hides the
			// inherited one with the same value.
			if (!av.getHidden()) {
				list.add(av);
			}
		}
		return list.elements();
	}
}

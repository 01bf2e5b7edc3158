package norbelio.repository;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * The attributes of an entity, in the order they were added. They are read in sequence order,
 * or by name.
 */
class AttributeList {

	private Vector<DDAttribute> attributeList = new Vector<DDAttribute>();

	protected void addAttribute(DDAttribute attribute) {
		attributeList.add(attribute);
	}

	/**
	 * The first attribute with this name, or null.
	 */
	protected DDAttribute findAttribute(String name) {
		for (DDAttribute attribute : attributeList) {
			// name must not be null; it is the receiver of equals.
			if (name.equals(attribute.getName())) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * A copy sorted by sequence; attributes with the same sequence keep the order they were added.
	 */
	private Vector<DDAttribute> sortedBySequence() {
		Vector<DDAttribute> list = new Vector<DDAttribute>(attributeList);
		// Collections.sort is stable, which keeps attributes with equal sequence in the order they
		// were added.
		Collections.sort(list);
		return list;
	}

	protected Enumeration<DDAttribute> getAttributes() {
		return sortedBySequence().elements();
	}

	/**
	 * The sorted copy is returned, so callers cannot reorder or change the list itself.
	 */
	protected Iterable<DDAttribute> attributes() {
		return sortedBySequence();
	}

	protected Enumeration<DDAttribute> getAttributesSortedByName() {
		Vector<DDAttribute> list = new Vector<DDAttribute>(attributeList);
		Collections.sort(list, new Comparator<DDAttribute>() {
			public int compare(DDAttribute a, DDAttribute b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return list.elements();
	}

	/**
	 * Drops the attributes that hold nothing worth saving (only a name, or nothing at all).
	 */
	protected void removeAttributesThatDefineNothing() throws RepositoryException {
		for (Iterator<DDAttribute> it = attributeList.iterator(); it.hasNext(); ) {
			// isSomethingToSave does a dry-run write, so this can throw while writing nothing.
			if (!it.next().isSomethingToSave()) {
				it.remove();
			}
		}
	}

	protected void reset() {
		attributeList = new Vector<DDAttribute>();
	}
}

package norbelio.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.DynamicEntityTypeSpecifier;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcObject;

import java.util.Enumeration;
import java.util.Vector;

import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/**
 * A dynamic specifier for the XPC mechanism to convert views in the database
 * to XPC entity types.
 *
 */

public final class DefineXpcOperationsForViews
	implements DynamicEntityTypeSpecifier
{
	private String scope = null;
	private String prefix = null;

	/**
	 * This method will be passed the name of an entity (e.g. "bank.V.Branch"), and it should 
	 * return an XpcEntityType describing that entity, or null if there is no entity of that
	 * name.
	 */
	@Override
	public XpcObject getEntityType(String type) throws EvnoriaException {
		// scope is only set by setParams; without non-blank params every lookup throws.
		if (scope == null || scope.equals("")) {
			throw new EvnoriaException(getClass().getName() + ": Xpc definition wrong for <entityTypeSpecifier>: missing <params>");
		}
		// Names outside this scope's view prefix are left to other specifiers.
		if (!type.startsWith(prefix)) {
			return null;
		}
		String entityType = type.substring(prefix.length());
		// Only one name segment after the prefix is accepted, so "bank.V.Branch.x" yields null.
		if (entityType.indexOf(".") >= 0) {
			return null;
		}

		DDEntity entity = NorbeLio.findEntity("V", scope, entityType);
		if (entity == null) {
			return null;
		}

		XpcObject et = new XpcObject();
		et.setType(type);
		et.setDescription(entity.getLongName());
		// Views expose select only, through a different pluggin class than tables.
		et.addMethod("select", "norbelio.database.GenericViewSelectPluggin");
		return et;
	}

	/**
	 * This method is used to determine the entity types that can be generated
	 * by this plugin object. It returns an empty list here, as entity types
	 * are generated on demand.
	 */
	@Override
	public Enumeration<XpcObject> getEntityTypes() throws XpcException {
		Vector<XpcObject> vector = new Vector<XpcObject>();
		return vector.elements();
	}

	/**
	 * This method is used to pass parameters to the plugin object. This allows
	 * the same plugin class to be used in many different circumstances.
	 */
	@Override
	public void setParams(String params) {
		scope = params.trim();
		// Example: params "bank" gives prefix "bank.V.".
		prefix = scope + "." + "V" + ".";
	}
}

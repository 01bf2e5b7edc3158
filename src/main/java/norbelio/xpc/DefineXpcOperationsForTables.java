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
 * A dynamic specifier for the XPC mechanism to convert tables in the database
 * to XPC entity types.
 *
 */

public final class DefineXpcOperationsForTables
	implements DynamicEntityTypeSpecifier
{
	private String scope = null;
	private String prefix = null;

	/**
	 * This method will be passed the name of an entity (e.g. "bank.D.Branch"), and it should 
	 * return an XpcEntityType describing that entity, or null if there is no entity of that
	 * name.
	 */
	@Override
	public final XpcObject getEntityType(String type) throws EvnoriaException {
		// scope is only set by setParams, so lookups fail loudly until params are given and are
		// not blank, instead of matching every name.
		if (scope == null || scope.equals("")) {
			throw new EvnoriaException(getClass().getName() + ": Xpc definition wrong for <entityTypeSpecifier>: missing <params>");
		}
		// Names outside this scope's table prefix are not ours; returning null leaves them to
		// other specifiers.
		if (!type.startsWith(prefix)) {
			return null;
		}
		String entityType = type.substring(prefix.length());
		// Only one name segment after the prefix is accepted, so "bank.D.Branch.x" yields null.
		if (entityType.indexOf(".") >= 0) {
			return null;
		}

		DDEntity entity = NorbeLio.findEntity("D", scope, entityType);
		if (entity == null) {
			return null;
		}

		XpcObject et = new XpcObject();
		et.setType(type);
		et.setDescription(entity.getLongName());
		// The "description" method shares the select pluggin, which reads the method attribute to
		// map fewer columns.
		et.addMethod("select", "norbelio.xpc.GenericSelectPluggin");
		et.addMethod("description", "norbelio.xpc.GenericSelectPluggin");
		et.addMethod("update", "norbelio.xpc.GenericUpdatePluggin");
		et.addMethod("insert", "norbelio.xpc.GenericUpdatePluggin");
		et.addMethod("put", "norbelio.xpc.GenericUpdatePluggin");
		et.addMethod("delete", "norbelio.xpc.GenericDeletePluggin");
		return et;
	}

	/**
	 * This method is used to determine the entity types that can be generated
	 * by this plugin object. It returns an empty list here, as entity types
	 * are generated on demand.
	 */
	@Override
	public final Enumeration<XpcObject> getEntityTypes() throws XpcException {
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
		// Example: params " bank " gives scope "bank" and prefix "bank.D.".
		prefix = scope + "." + "D" + ".";
	}
}

/*
 * Keeps five in-memory registries: entities, attributes, section modes, panels and XPC objects.
 * Each registering method builds one record, appends it to its own Vector and returns that same
 * record. Entities can be registered generally or through the table, view and layout shortcuts,
 * which fix the EntityType. Attributes can name their entity either by an REntity or by scope,
 * type and name. The getters hand back the stored Vectors for reading.
 */
package norbelio.misc;

import java.util.Vector;

import norbelio.repository.EntityType;

public class UimRegister
{
	
	
	/**
	 * Records stay in registration order, and nothing checks for duplicates, so registering the
	 * same name twice gives two entries.
	 */
	private Vector<REntity> registeredEntities;
	private Vector<RAttrib> registeredAttributes;
	@Deprecated
	private Vector<RegisteredSectionMode> registeredSectionModes;
	private Vector<RPanel> registeredPanels;
	private Vector<RXpc> registeredXpcObjects;

	public UimRegister()
	{
		registeredEntities = new Vector<REntity>();
		registeredAttributes = new Vector<RAttrib>();
		registeredSectionModes = new Vector<RegisteredSectionMode>();
		registeredPanels = new Vector<RPanel>();
		registeredXpcObjects = new Vector<RXpc>();
	}

	public REntity entity(
			String scope,
			EntityType type,
			String name)
	{
		REntity entity = new REntity(scope, type, name);
		registeredEntities.add(entity);
		return entity;
	}
	
	public REntity table(
			String scope,
			String name)
	{
		REntity entity = new REntity(scope, EntityType.TABLE, name);
		registeredEntities.add(entity);
		return entity;
	}
	
	public REntity view(
			String scope,
			String name)
	{
		REntity entity = new REntity(scope, EntityType.VIEW, name);
		registeredEntities.add(entity);
		return entity;
	}
	
	public REntity layout(
			String scope,
			String name)
	{
		REntity entity = new REntity(scope, EntityType.LAYOUT, name);
		registeredEntities.add(entity);
		return entity;
	}
	
	public RAttrib attribute(
			REntity entity,
			String attributeName)
	{
		// Only the entity's scope, type and name are passed on, so this builds the same record as
		// the four-argument overload given those values.
		RAttrib attrib = new RAttrib(entity.getScope(), entity.getType(), entity.getName(), attributeName);
		registeredAttributes.add(attrib);
		return attrib;
	}
	
	public RAttrib attribute(
			String scope,
			EntityType type,
			String entityName,
			String attributeName)
	{
		RAttrib attrib = new RAttrib(scope, type, entityName, attributeName);
		registeredAttributes.add(attrib);
		return attrib;
	}
	
	@Deprecated
	public RegisteredSectionMode sectionMode(
			int sectionNo,
			String mode)
	{

		// The number becomes a section name by prefixing "section", so 3 gives "section3", the
		// string form the other overload takes directly.
		RegisteredSectionMode sm = new RegisteredSectionMode("section" + sectionNo, mode);
		registeredSectionModes.add(sm);
		return sm;
	}
	
	@Deprecated
	public RegisteredSectionMode sectionModeZZZ(
			String section,
			String mode)	
	{

		RegisteredSectionMode sm = new RegisteredSectionMode(section, mode);
		registeredSectionModes.add(sm);
		return sm;
	}
	
	public RPanel panel(
			String name)	
	{
		RPanel sm = new RPanel(name);
		registeredPanels.add(sm);
		return sm;
	}
	
	public RXpc xpcObject(
			String name)	
	{
		RXpc xo = new RXpc(name);
		registeredXpcObjects.add(xo);
		return xo;
	}
	
	

	
	public Iterable<REntity> getRegisteredEntities()
	{
		// The stored Vector itself is returned rather than a copy, so it reflects any later
		// registrations.
		return registeredEntities;
	}
	
	public Iterable<RAttrib> getRegisteredAttributes()
	{
		return registeredAttributes;
	}
	
	@Deprecated
	public Iterable<RegisteredSectionMode> getRegisteredSectionModes()
	{
		return registeredSectionModes;
	}
	
	public int numRegisteredPanels()
	{
		return registeredPanels.size();
	}
	public Iterable<RPanel> getRegisteredPanels()
	{
		return registeredPanels;
	}
	
	public Iterable<RXpc> getRegisteredXpcObjects()
	{
		return registeredXpcObjects;
	}
}

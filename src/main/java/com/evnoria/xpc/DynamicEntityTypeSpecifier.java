package com.evnoria.xpc;

import com.evnoria.EvnoriaException;

import java.util.Enumeration;

/**
 * This interface is used to configure an object which dynamically provides entity type
 * definitions for the server.
 * The intention is that plug-ins can be defined which application code/modules
 * use to provide access to their entity types.
 *  
 *
 */
public interface DynamicEntityTypeSpecifier {
	
	/**
	 * This pluggin is called during initialisation.
	 * It may be used to configure the plug-ins based on
	 * the optional parameters specified in the configuration
	 * file.
	 * 
	 * @param params	Parameters specified in the config file.
	 */
	public void setParams(String params);
	
	/**
	 * Get the definition for this entity type.
	 * 
	 * @param entityTypeName	Name of the required entity type definition.
	 * @return					The definion for this entity type.
	 * @throws EvnoriaException
	 */
	public XpcObject getEntityType(String entityTypeName) throws EvnoriaException;
	
	/**
	 * Return an enumeration of all the entity type definitions available
	 * from this plug-in.
	 * 
	 * @return		Enumeration of entity types.
	 * @throws EvnoriaException
	 */
	public Enumeration<XpcObject> getEntityTypes() throws EvnoriaException;
	
}

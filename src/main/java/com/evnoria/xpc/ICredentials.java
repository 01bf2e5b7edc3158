/*
 * Declares what a credentials object provides: its language setting and repository entity lookup,
 * either from an entity reference or by type and unique value.
 */
package com.evnoria.xpc;

import com.evnoria.misc.AltLang;

import norbelio.misc.REntity;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;

public interface ICredentials {

	public AltLang getLang();
	
	public DDEntity findEntity(REntity entity) throws RepositoryException;
	public DDEntity findEntity(String type, EntityType entityType, String uniqueValue) throws RepositoryException;

}

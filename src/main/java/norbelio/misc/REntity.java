package norbelio.misc;

import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Refers to an entity by scope, type and name. The repository is only consulted in getEntity().
 */
public class REntity
{
	private String scope;
	private EntityType type;
	private String name;
	
	public REntity(String scope, EntityType type, String name) {
		//##BODY
		this.scope = scope;
		this.type = type;
		this.name = name;
		//##END
	}
	public String getName()
	{
		//##BODY
		return name;
		//##END
	}
	public String getScope() {
		//##BODY
		return scope;
		//##END
	}
	public EntityType getType() {
		//##BODY
		return type;
		//##END
	}
	public String getNewId() {
		//##BODY
		return DDEntity.getNewId(type.getCode(), scope, name);
		//##END
	}
	public String getId() {
		//##BODY
		return DDEntity.getId(type.getCode(), scope, name);
		//##END
	}
	/**
	 * Returns the same string as getNewId(), not getId().
	 */
	public String toString() {
		//##BODY
		return DDEntity.getNewId(type.getCode(), scope, name);
		//##END
	}
	
	
	/*
	 * Get the DDEntity object for thie entity.
	 * 
	 * @return
	 * @throws RepositoryException 
	 */
	public DDEntity getEntity() throws RepositoryException {
		//##BODY
		return NorbeLio.findEntity(this);
		//##END
	}

}

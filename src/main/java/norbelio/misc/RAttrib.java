package norbelio.misc;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Refers to an attribute by scope, entity type, entity name and attribute name. The repository is
 * only consulted in getAttribute().
 */
public class RAttrib
{
	private String scope;
	private EntityType type;
	private String entityName;
	private String attribName;
	
	public RAttrib(REntity entity, String attribName) {
		//##BODY
		this.scope = entity.getScope();
		this.type = entity.getType();
		this.entityName = entity.getName();
		this.attribName = attribName;
		//##END
	}
	public RAttrib(String scope, EntityType type, String name, String attribName) {
		//##BODY
		this.scope = scope;
		this.type = type;
		this.entityName = name;
		this.attribName = attribName;
		//##END
	}
	public String getEntityName()
	{
		//##BODY
		return entityName;
		//##END
	}
	/**
	 * Same value as getName().
	 */
	public String getAttributeName() {
		//##BODY
		return getName();
		//##END
	}
	public String getName()
	{
		//##BODY
		return attribName;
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
	public String getId() {
		//##BODY
		return DDAttribute.getId(type.getCode(), scope, entityName, attribName);
		//##END
	}
	public String toString() {
		//##BODY
		return attribName;
		//##END
	}
	/**
	 * Get the DDAttribute object for this attribute.
	 * Throws an exception if the entity does not exist.
	 * 
	 * @return
	 * @throws RepositoryException 
	 */
	public DDAttribute getAttribute() throws RepositoryException {
		//##BODY
		DDEntity entity = NorbeLio.findEntity(scope, type, entityName);
		// Only a missing entity throws here. A missing attribute is left to findAttribute().
		if (entity == null) {
			throw new RepositoryException(getClass().getName() + ".getEntityColumnHeading: entity is null");
		}
		return entity.findAttribute(attribName);
		//##END
	}
}

package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDEntityJoin;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * 
 * <TT>Mapping</TT> is Deprecated. The functionality it offers
 * as been replaced.
 *
 * @deprecated
 */
@Deprecated
public class Mapping implements Serializable {

	private static final long serialVersionUID = 1161735883685358694L;

	/** More than 10 is not supported yet ... */
	public static final int MAX_ENTITIES = 10;
	
	/**
	 * Slots 8 and 9 hold typedef and primitive at first; the constructor later copies them down to
	 * follow the declared joins.
	 */
	public static final int INITIAL_TYPEDEF_INDEX = 8;
	public static final int INITIAL_PRIMITIVE_INDEX = 9;
	

	private long nextRowId = 0;
	
	/* The mapping only maps across up to 10 entities. This is to support simple mapping
	 * 
	 */
	private DDEntity []mappedEntity = new DDEntity[MAX_ENTITIES];
	private String []alias = new String[MAX_ENTITIES];
	
	// The number of entities in the mapping, including the main entity at slot 0
	int numEntities = 0;
	
	// The number of entities joined as declared in the XML. Everything else is dynamically derived,
	// such as the typedef join and primitive join.
	int numJoins = 0;
	
	private Vector<MappingRow> rows = new Vector<MappingRow>();
	
	
	public Mapping(DDEntity mainEntity)
		throws RepositoryException
	{
		// Preallocate entity 0 in the join
		findJoin("main", mainEntity);
		
		// Load each of the mapped entities into the mapping. The order of the
		// joins found in the entity is important, as it will determine the indexing used
		// when the inherited attributes are eventually merged.
		for(DDEntityJoin join : mainEntity.joins()){
			
			// Determine the entity, and which join it represents.
			String name = join.getAlias();
			// Joins whose entity does not resolve are skipped, so a declared join does not always
			// get a slot.
			DDEntity joinEntity = join.getJoinEntity();
			if(joinEntity == null){
				
				// We are joining this onto an incorrect entity
				continue;
			}
			
			// Add it to the mapping table
			findJoin(name, joinEntity);
		}
		
		// Add the entity and primitive information at the end. This is dynamically generated
		// rather than something specified in the repository...
		DDEntity typedefEntity = NorbeLio.findEntity("T", "phinza", "typedef");
		// Both findEntity results are stored even if null; checkEntity then skips null slots.
		findJoin("typedef", typedefEntity);
		DDEntity primitiveEntity = NorbeLio.findEntity("P", "phinza", "primitive");
		findJoin("primitive", primitiveEntity);
	
		
		// Check all the declared entities ...
		checkEntity(0, true);			// Include everything from the base entity
		// numEntities still excludes slots 8 and 9 here, because findJoin does not count them.
		numJoins = numEntities;	// Save the number of declared joins
		int checkIndex;
		for(checkIndex=1; checkIndex<numJoins; checkIndex++){
			checkEntity(checkIndex, true);	// Include attribute for other tables found on the base entity
		}
		// This loop is entered only if numEntities exceeds numJoins.
		for(; checkIndex<numEntities; checkIndex++){
			checkEntity(checkIndex, false);	// Don't include attribute for tables that only have type attributes on the base entity
		}
		
		
		// Add the special Entity for case where the attribute is Entity.
		if(numEntities < INITIAL_TYPEDEF_INDEX){
			// Add entity 8
			mappedEntity[numEntities] = mappedEntity[INITIAL_TYPEDEF_INDEX];
			alias[numEntities] = alias[INITIAL_TYPEDEF_INDEX];
			// Set the attribute, if it exists
			Enumeration<MappingRow> enumy = rows.elements();
			while(enumy.hasMoreElements()){
				MappingRow row = enumy.nextElement();
				row.setAttribute(numEntities, row.getAttribute(INITIAL_TYPEDEF_INDEX));
			}
			numEntities++;
		}
		
		// Add the special Entity for case where the attribute is primitive.
		if(numEntities < INITIAL_PRIMITIVE_INDEX){
			// Add entity 9
			mappedEntity[numEntities] = mappedEntity[INITIAL_PRIMITIVE_INDEX];
			alias[numEntities] = alias[INITIAL_PRIMITIVE_INDEX];
			// Set the attribute, if it exists
			Enumeration<MappingRow> enumy = rows.elements();
			while(enumy.hasMoreElements()){
				MappingRow row = enumy.nextElement();
				row.setAttribute(numEntities, row.getAttribute(INITIAL_PRIMITIVE_INDEX));
			}
			numEntities++;
		}
	}
	
	
	private int findJoin(String alias, DDEntity entity)
		throws RepositoryException
	{
		// See if we need to use our own absolute names
		if(alias.equals("phinza.T.typedef")){
			alias = "typedef";
		} else if(alias.equals("phinza.P.primitive")){
			alias = "primitive";
		}
		
		// See if it's already there
		for(int i=0; i<numEntities; i++){
			// A duplicate alias returns the existing slot instead of adding another one.
			if(this.alias[i].equals(alias)){
				return i;
			}
		}

		// Not there, so add it ...
		if(alias.equals("typedef")){
			mappedEntity[INITIAL_TYPEDEF_INDEX] = entity;
			this.alias[INITIAL_TYPEDEF_INDEX] = alias;
			return INITIAL_TYPEDEF_INDEX;
		}
		if(alias.equals("primitive")){
			mappedEntity[INITIAL_PRIMITIVE_INDEX] = entity;
			this.alias[INITIAL_PRIMITIVE_INDEX] = alias;
			return INITIAL_PRIMITIVE_INDEX;
		}
		// Declared entities are limited to slots 0 to 6, leaving room for the two copied special
		// entries below slot 8. This is checked before the entity is stored.
		if(numEntities >= (INITIAL_TYPEDEF_INDEX-1)){
			throw new RepositoryException("Entity mapped onto too many other entities: " + mappedEntity[0].getNewId());
		}
		mappedEntity[numEntities] = entity;
		this.alias[numEntities] = alias;
		return numEntities++;
	}

	
	private void checkEntity(int entityIndex, boolean loadAllAttributes)
		throws RepositoryException
	{

		DDEntity entity = mappedEntity[entityIndex];
		if(entity == null){
			return;
		}
		
		// Check each of the attributes in this entity. In particular look at its parent.
		if(loadAllAttributes){
			Enumeration<DDAttribute> attribEnum = entity.getAttributes();
			while(attribEnum.hasMoreElements()){
				DDAttribute attrib = attribEnum.nextElement();

				// See if we have the attribute already. This is the case if we are mapping an entity
				// onto itself.
				boolean alreadyMapped = false;
				MappingRow row = null;
				Enumeration<MappingRow> enumy = rows.elements();
				while(enumy.hasMoreElements()){
					row = enumy.nextElement();
					DDAttribute mappedAttrib = row.getAttribute(entityIndex);
					// Identity comparison is used: only the same attribute object counts as
					// already mapped.
					if(mappedAttrib != null && mappedAttrib == attrib){
						// The attribute has already been mapped.
						alreadyMapped = true;
						break;
					}
				}
				
				if(!alreadyMapped){
					
					// Add the mapping
					row = new MappingRow(nextRowId++);
					row.setAttribute(entityIndex, attrib);
					rows.add(row);
				}
				
				// Check the parent of the attribute
				checkAttributeParent(row, entityIndex);
			}
			
		} else {
			
			// We don't want to find all attributes for this entity, only those that exist as a result
			// of typedefs.
			Enumeration<MappingRow> enumy = rows.elements();
			while(enumy.hasMoreElements()){
				MappingRow row = enumy.nextElement();
				
				DDAttribute mappedAttrib = row.getAttribute(entityIndex);
				if(mappedAttrib != null){
					
					// This attribute has actually mapped onto an attribute of this table
					
					// Check the parent of the attribute
					checkAttributeParent(row, entityIndex);
				}
			}
		}
	}
	
	private void checkAttributeParent(MappingRow row, int entityIndex)
		throws RepositoryException
	{
		// Parent attributes are not followed.
	}

	
	/**
	 * Get an enumeration of the mapping rows.
	 * 
	 * @return An enumeration of the mapping rows.
	 */
	public Enumeration<MappingRow> getRows()
	{
		return rows.elements();
	}
	
	
	/**
	 * Find the mapping row with the specified id.
	 * 
	 * @param rowId The id of the row to find.
	 * @return The row.
	 */
	public MappingRow getRow(String rowId){
		
		Enumeration<MappingRow> enumx = rows.elements();
		while(enumx.hasMoreElements()){
			MappingRow row = enumx.nextElement();
			if(row.getId().equals(rowId)){
				return row;
			}
		}
		return null;
	}
	
	/**
	 * Get the number of entities mapped (including the fake Entity and Primitive entries).
	 * 
	 * @return The number of entities.
	 */
	public int getNumEntities(){
		return numEntities;
	}
	
	/**
	 * Get the number of entities that were declared in the XML.
	 * @return The number of entities declared.
	 */
	public int getNumJoins(){
		return numJoins;
	}

	public DDEntity getEntity(int index)
	{
		return mappedEntity[index];
	}

	public String getAlias(int index)
		throws RepositoryException
	{
		if(index < 0 || index >= numEntities)
			throw new RepositoryException("getAlias(): Invalid index");
		return alias[index];
	}


	public void setInheritMode(String rowId, int joinNo, String mode)
		throws EvnoriaException
	{
		// We need to create a new implied attribute. For simplicity we'll actually create the XML and then
		// get it to parse this and create the attribute. Then we can just add it to the end of the attribute
		// list.
		MappingRow row = getRow(rowId);
		DDEntity mainEntity = mappedEntity[0];
		// This throws a NullPointerException if rowId matches no row, because getRow then returns
		// null.
		DDAttribute mainAttribute = row.getAttribute(0);
		
		// An implied attribute is only created when the main entity has none for this row;
		// otherwise the call does nothing.
		if(mainAttribute == null){
			
			// Get the join and attribute	
			DDAttribute joinedAttribute = row.getAttribute(joinNo);
			String join = this.alias[joinNo];
			
			String xml = "<attribute>" + 
				"  <inheritMode>" + XData.xmlFmt(mode) + "</inheritMode>" +
				"  <inheritJoin>" + XData.xmlFmt(join) + "</inheritJoin>" +
				"  <inheritAttribute>" + XData.xmlFmt(joinedAttribute.getName()) + "</inheritAttribute>" +
				"  <implied>Y</implied>" +
				"</attribute>";
			
			XNodes nodes = new XData(xml).getNodes("/attribute");
			// The XML holds exactly one /attribute node, so a single next() positions the reader
			// on it.
			nodes.next();
			DDAttribute newAttribute = new DDAttribute(mainEntity, nodes);
			
			// Add it to the row
			row.setAttribute(0, newAttribute);
		}
	}


	public String addAttribute()
	    throws EvnoriaException
	{
		DDEntity mainEntity = mappedEntity[0];
		DDAttribute newAttribute = mainEntity.createNewAttribute();
		// Row ids come from a per-mapping counter and are never reused within a Mapping.
		MappingRow row = new MappingRow(nextRowId++);
		row.setAttribute(0, newAttribute);
		rows.add(row);
		return row.getId();
	}

	
}

package norbelio.workbench;

import norbelio.repository.DDAttribute;

/**
 * One row in the mapping. A list of these rows comprise the mapping of mapped
 * entities.
 */
public class MappingRow {

	/**
	 * Indexes follow the Mapping join slots 0 to MAX_ENTITIES-1; there is no bounds check, so a
	 * larger index throws ArrayIndexOutOfBoundsException.
	 */
	private DDAttribute attrib[] = new DDAttribute[Mapping.MAX_ENTITIES];
	private long id;
	
	protected MappingRow(long id)
	{
		this.id = id;
	}


	/**
	 * Set the attribute mapped onto the given entity.
	 * 
	 * @param joinIndex The index of the join the attribute is mapped to.
	 * @param attrib The attribute to set.
	 */
	public void setAttribute(int joinIndex, DDAttribute attrib)
	{
		this.attrib[joinIndex] = attrib; 
	}

	/**
	 * Get the attribute from one of the joins.
	 * 
	 * @param joinIndex The index of the join the attribute is mapped to.
	 * @return The attribute.
	 */
	public DDAttribute getAttribute(int joinIndex)
	{
		return this.attrib[joinIndex];
	}

	public String getId() {
		// The id is returned as a decimal string, which Mapping.getRow compares against.
		return "" + this.id;
	}
}

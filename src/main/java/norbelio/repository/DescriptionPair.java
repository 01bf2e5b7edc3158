/*
 * Pairs a stored value with its description and a deleted flag; the natural order sorts by
 * description, not by value.
 */
package norbelio.repository;

public class DescriptionPair
implements Comparable<DescriptionPair> 
{

	private String	value;
	private String description;
	private boolean deleted;
	
	
	public DescriptionPair(String value, String description, boolean deleted)
	{
		this.value			= value;
		this.description	= description;
		this.deleted		= deleted;
	}
	
	
	public int compareTo(DescriptionPair other) {
		return description.compareTo(other.description);
	}

	public String getDescription() {
		return description;
	}
	public String getValue() {
		return value;
	}

	public boolean isDeleted() {
		return deleted;
	}
	
	
}

package norbelio.workbench;

/**
 * An identity item tracks the old and new values of an identity column.
 */
public class IdentityItem {

	public String strTableName = "";
	public String strColumnName = "";
	/**
	 * The no-argument constructor leaves both values at 1 and both names empty.
	 */
	public int intOldValue = 1;
	public int intNewValue = 1;
	
	public IdentityItem() {
	}
	
	public IdentityItem(String strTableName, String strColumnName, int intOldValue, int intNewValue) {
	this.strTableName = strTableName;
	this.strColumnName = strColumnName;
	this.intOldValue = intOldValue;
	this.intNewValue = intNewValue;
	}
	
}

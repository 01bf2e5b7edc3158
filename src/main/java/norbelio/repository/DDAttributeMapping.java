package norbelio.repository;

/**
 * When data in views is mapped to values
 * in the database, each data item in the view
 * must be mapped to a data item in the DB.
 * This class does that.
 *
 */
public class DDAttributeMapping {
	private DDAttribute viewAttribute;
	private DDAttribute databaseAttribute;
	
	public DDAttributeMapping(DDAttribute view, DDAttribute DB){
		viewAttribute = view;
		databaseAttribute = DB;
	}
	/**
	 * Returns the view attribute, the same as getViewAttribute.
	 */
	public DDAttribute getAttributeMappings(){
		return viewAttribute;
	}
	public DDAttribute getDatabaseAttribute(){
		return databaseAttribute;
	}
	public DDAttribute getViewAttribute(){
		return viewAttribute;
	}

}

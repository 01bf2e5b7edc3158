/*
 * Checked exception built from a message string alone.
 */
package norbelio.crawlAndImport;

public class CaiException extends Exception
{
	private static final long serialVersionUID = 6987977234735371664L;
	
	public CaiException(String str) {
		super(str);
	}
}

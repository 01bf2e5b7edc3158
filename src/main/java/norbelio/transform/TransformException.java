/*
 * Checked exception whose only payload is a message, raised for invalid rows or columns.
 */
package norbelio.transform;

public class TransformException extends Exception {

	private static final long serialVersionUID = -1756466880958608269L;

	public TransformException(String msg) {
		super(msg);
	}
}

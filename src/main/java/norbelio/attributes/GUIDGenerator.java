package norbelio.attributes;

import java.util.UUID;

/**
 * Random globally unique identifiers, used for unique file names.
 */
public class GUIDGenerator {

	/**
	 * A new random GUID; its toString() is the usual 36-character form.
	 */
	public static UUID randomGUID() {
		// A random version 4 UUID. Uniqueness is not checked against earlier values.
		return UUID.randomUUID();
	}
}

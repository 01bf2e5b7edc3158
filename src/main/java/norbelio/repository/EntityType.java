/*
 * Maps each entity kind to a one-letter code; getType scans the constants and returns null for an
 * unknown or null code rather than throwing.
 */
package norbelio.repository;

public enum EntityType {
	TABLE("D"), 
	LAYOUT("L"),
	VIEW("V"),
	TYPEDEF("T"),
	PRIMITIVE("P");
	
	private String code;
	public String getCode() { return code; }
	
	EntityType(String code) {
		this.code = code;
	}
	
	public static EntityType getType(String code) {
		for (EntityType et: values()) {
			if (et.getCode().equals(code)) {
				return et;
			}
		}
		return null;
	}
}

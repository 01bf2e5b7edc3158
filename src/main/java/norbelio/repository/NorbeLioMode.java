/*
 * Maps each mode to a short code string; findMode scans every constant for an exact,
 * case-sensitive code match and returns null when none matches, including for a null code.
 */
package norbelio.repository;

public enum NorbeLioMode {
	ECLIPSE("eclipse"),
	DESIGNER("designer"),
	CONTROLLER("controller"),
	WEBSITE("webapp");
	 
	private String code;

	NorbeLioMode(String code) {
		this.code = code;
	}
	
    public String getCode() {
        return code;
    }

    public static NorbeLioMode findMode(String code) {
        for (NorbeLioMode m : values()) {
            if (m.code.equals(code))
                return m;
        }
        return null;
    }
}

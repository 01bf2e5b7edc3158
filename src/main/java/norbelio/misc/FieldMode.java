package norbelio.misc;

/**
 * Mode used for integrated processing of Edit, Add, etc.
 * 
 *
 */
public enum FieldMode {
	/**
	 * Each mode has a fixed numeric code from 900 to 905, returned by getOldMode.
	 */
	SEARCH(900), LIST(901), EDIT(902), ADD(903), FIELD(904), DISPLAY(905);
    private int oldMode;

    private FieldMode(int oldMode) {
        this.oldMode = oldMode;
    }
    
    public int getOldMode() {
    	return oldMode;
    }
}

package norbelio.misc;

/**
 * A panel a UI module registers (UimRegister.panel): it names a panel of the module's
 * definition in the data dictionary.
 */
public class RPanel {

	/**
	 * Must match a panel name in the module's data-dictionary definition; validateUIM reports
	 * names that do not.
	 */
	private String name;

	public RPanel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

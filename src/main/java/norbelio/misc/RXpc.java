package norbelio.misc;

/**
 * An XPC entity type a UI module registers (UimRegister.xpcObject) as one it uses.
 */
public class RXpc {

	/**
	 * The entity type name, returned unchanged by both getName and toString.
	 */
	private String name;

	public RXpc(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name, so a module can write the registered type into its XPC requests
	 * ("&lt;" + XPC_phinza_D_sysUserMaster + " method=...", UserMaintUIM).
	 */
	@Override
	public String toString() {
		return name;
	}
}

package norbelio.repository;

/**
 * A privilege declared by a layer's dataModel/privilege.&lt;name&gt;.xml file. Attributes name it
 * in their privilegeName.
 */
public class DDPrivilege {

	private String name;
	private TProject layer;

	public DDPrivilege(String name, TProject layer) {
		this.name = name;
		this.layer = layer;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		// layer must not be null, or toString throws.
		return layer.getName() + ".privilege[" + name + "]";
	}
}

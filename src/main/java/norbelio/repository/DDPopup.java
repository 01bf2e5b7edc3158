package norbelio.repository;

/**
 * A popup declared by a layer's dataModel/popup.&lt;name&gt;.xml file. Attributes name it in their
 * popup property.
 */
public class DDPopup {

	private String name;
	private TProject layer;

	public DDPopup(String name, TProject layer) {
		this.name = name;
		this.layer = layer;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		// layer must not be null, or toString throws.
		return layer.getName() + ".popup[" + name + "]";
	}
}

/*
 * Base for output nodes that hold other nodes: subclasses move to the next slot with next and fill
 * that slot with setContent, and the description labels the container.
 */
package norbelio.crawlAndImport;

public abstract class OutputNodeContainer extends OutputNodeProcessor {

	private String description;
	
	public OutputNodeContainer(String desc) {
		description = desc;
	}
	
	public abstract void next();

	
	public String getDescription() {
		return description;
	}

	public String toString() {
		return "[" + description + "]";
	}

	public abstract void setContent(OutputNodeProcessor on);
	
	
	
}

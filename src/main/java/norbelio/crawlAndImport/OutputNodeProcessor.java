package norbelio.crawlAndImport;

/**
 * A piece of generated layout. canAppend and append let a new piece merge into an existing one
 * instead of taking a new position.
 */
public abstract class OutputNodeProcessor {

	/**
	 * Return the widget definition for this node.
	 */
	public abstract String getWidgetDefinition(OutputProcessor outputProcessor) throws CaiException;
	
	public abstract boolean canAppend(OutputNodeProcessor node);
	
	/**
	 * Returns true only when the node was merged into this one.
	 */
	public abstract boolean append(OutputNodeProcessor node);
	
}

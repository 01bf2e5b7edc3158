package norbelio.crawlAndImport;

/**
 * A generator attached to a single node for one generate mode; it writes the node's output through
 * the output processor.
 */
public abstract class NodeCodeGenerator {
	
	/**
	 * 
	 * @param op - The output processor
	 * @param node - The node to generate code for
	 * @throws CaiException
	 */
	public abstract void generate(OutputProcessor op, Node node) throws CaiException;

}

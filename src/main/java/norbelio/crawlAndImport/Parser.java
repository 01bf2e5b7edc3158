package norbelio.crawlAndImport;

public class Parser {
	
	protected static final boolean DEBUG = false;
	

	public static RootNode parse(String html) {
		ElementStack stack = new ElementStack();
		RootNode root = new RootNode();
		// The root is pushed first, so stack.current() always has a parent for top-level tokens.
		stack.pushIfNecessary(root);
		Tokenizer tokenizer = new Tokenizer(html);
		
		for ( ; ; ) {
			DefaultElementNode parent = stack.current();
			
			// Tokenize some html
			Node token = tokenizer.nextToken();
			if (token == null)
				break;

			if (token instanceof ElementNode) {

				// An Element, like: <p class="fred">
				DefaultElementNode element = (DefaultElementNode)token;
				
				// A self-closing tag is pushed and popped at once, so it never becomes the parent
				// of later tokens.
				if (element.isStart() && element.isEnd()) {
					stack.indent();
					// We have '<br/>'
					parent.addChild(element);
					stack.pushIfNecessary(element);
					stack.popIfNecessary(element.getTag());
					
				} else if (element.isStart()) {
					stack.indent();
					// Link it to the previous node (typically a parent).
					parent.addChild(element);
					stack.pushIfNecessary(element);
					
				} else if (element.isEnd()) {
					// We have '</p>'. Pop the other one off the stack
					stack.popIfNecessary(element.getTag());
					stack.indent();
					
				}
			
			} else if (token instanceof DefaultStringNode) {

				// A chunk of text
				DefaultStringNode string = (DefaultStringNode)token;

				// Add it as a child to the current element
				parent.addChild(string);
				stack.indent();
			
			}
		}
		return root;
	}
}

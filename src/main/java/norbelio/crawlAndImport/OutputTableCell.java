/*
 * Collects a cell's content as ordered parts, merging consecutive strings into one part while each
 * image stays separate; write prints all parts in order with nothing between them.
 */
package norbelio.crawlAndImport;

import java.io.PrintWriter;
import java.util.Vector;

class OutputTableCell {
	private Vector<String> parts;
	private Vector<Boolean> partIsImage;
	
	public OutputTableCell() {
		parts = new Vector<String>();
		partIsImage = new Vector<Boolean>();
	}
	
	public void addString(String string) {
		boolean needNewPart = false;
		// Strings added after an image start a new part, so "a", "b", an image, then "c" yields
		// the parts "ab", the image, and "c".
		if (partIsImage.size() == 0 || partIsImage.lastElement()) {
			// There are no parts yet or the last part is an image
			needNewPart = true;
		}
		
		if (needNewPart) {
			parts.add(string);
			partIsImage.add(false);
		} else {
			String s = parts.lastElement();
			parts.remove(parts.size()-1);
			s += string;
			parts.add(s);
		}
	}

	public void addImage(String string) {
		parts.add(string);
		partIsImage.add(true);
	}
	
	
	public void write(PrintWriter writer) {
		for (String part : parts) {
			writer.print(part);
		}
	}

	public String toString() {
		String s = "";
		for (String part : parts) {
			s += "{" + part + "}";
		}
		return s;
	}
}

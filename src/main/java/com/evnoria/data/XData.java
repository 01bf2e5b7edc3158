package com.evnoria.data;

import com.evnoria.misc.AltLang;
import com.norbelio.xdata.XD;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * One XML document, held as text and as a DOM built on first use.
 * <p>
 * Paths are XPath 1.0 expressions. Absolute paths start at the document; relative paths are
 * taken from the root element, so "label" and "/*&#47;label" name the same element and "." is
 * all the text under the root.
 * <p>
 * The text is kept until the DOM is handed out for editing (getDocument, getRootElement, useDOM)
 * or changed through this class; after that getXml serialises the DOM again. Callers that edit
 * nodes obtained another way call notifyDocumentChanged before reading the XML back.
 */
public class XData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	/**
	 * XPath objects are not thread-safe, so each thread gets its own, made once on its first use.
	 */
	private static final ThreadLocal<XPath> XPATH = new ThreadLocal<XPath>() {
		@Override
		protected XPath initialValue() {
			return XPathFactory.newInstance().newXPath();
		}
	};

	/** The XML text; null when it must be regenerated from the DOM. */
	private String xml;

	/** The parsed document; null until first needed. */
	private transient Document doc;

	/** Empty placeholder data: a document with an empty &lt;notfound/&gt; root. */
	public XData()
	{
		this("<notfound/>");
	}

	/** Keeps the text; it is parsed only when first queried. */
	public XData(String xml)
	{
		this.xml = xml;
	}

	public XData(StringBuffer xml)
	{
		this(xml.toString());
	}

	/** A new document holding its own copy of the node (the document element for a Document). */
	public XData(Node node) throws XDataException
	{
		// The document element is copied rather than the Document itself.
		if (node instanceof Document) {
			node = ((Document) node).getDocumentElement();
		}
		// xml stays null, so getXml serialises this copy when first asked.
		doc = newBuilder().newDocument();
		doc.appendChild(doc.importNode(node, true));
	}

	/** Parses the stream now. The caller closes the stream. */
	public XData(InputStream is) throws XDataException
	{
		this(is, true);
	}

	/**
	 * Reads the stream. With parseNow the document is parsed straight from the stream (the parser
	 * works out the encoding); otherwise the stream is read as UTF-8 text and parsed when first used.
	 */
	public XData(InputStream is, boolean parseNow) throws XDataException
	{
		if (parseNow) {
			// xml stays null here, so the text is produced from the DOM when asked for.
			doc = parse(new InputSource(is));
		} else {
			try {
				// Decoded as UTF-8 whatever encoding the XML declaration names.
				xml = loadStringFromReader(is);
			} catch (IOException e) {
				throw new XDataException("Cannot read XML: " + e.toString(), e);
			}
		}
	}

	/** Reads an XML file; with parseNow it is parsed at once, so a bad file is reported here. */
	public static XData loadXDataFromFile(String filename, boolean validate, boolean parseNow)
	throws XDataException
	{
		try {
			FileInputStream in = new FileInputStream(filename);
			try {
				// The stream is read in full before the finally closes it.
				if (!parseNow) {
					return new XData(in, false);
				}
				// The null text makes the DOM the master copy, so getXml serialises it.
				XData data = new XData((String) null);
				data.doc = data.parse(new InputSource(in), validate);
				return data;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new XDataException("Cannot read XML file " + filename + ": " + e.toString(), e);
		}
	}

	// ---------------------------------------------------------------- parsing and serialising

	private static DocumentBuilder newBuilder(boolean validate) throws XDataException
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validate);
			DocumentBuilder builder = factory.newDocumentBuilder();
			if (validate) {
				// Without this handler a validation error would not stop the parse. Here it fails
				// the parse, and warnings are dropped.
				builder.setErrorHandler(new ErrorHandler() {
					public void warning(SAXParseException e) {
					}
					public void error(SAXParseException e) throws SAXParseException {
						throw e;
					}
					public void fatalError(SAXParseException e) throws SAXParseException {
						throw e;
					}
				});
			}
			return builder;
		} catch (Exception e) {
			throw new XDataException("Cannot create XML parser: " + e.toString(), e);
		}
	}

	private static DocumentBuilder newBuilder() throws XDataException
	{
		return newBuilder(false);
	}

	private Document parse(InputSource source) throws XDataException
	{
		return parse(source, false);
	}

	private Document parse(InputSource source, boolean validate) throws XDataException
	{
		try {
			return newBuilder(validate).parse(source);
		} catch (Exception e) {
			throw new XDataException("Invalid XML: " + e.toString(), e);
		}
	}

	/** Parses the text if that has not been done yet. */
	public void checkParsed() throws XDataException
	{
		// xml and doc are never both null: xml is cleared only while doc exists, so the parse here
		// always has text.
		if (doc == null) {
			doc = parse(new InputSource(new StringReader(xml)));
		}
	}

	/** Parses the document and makes the DOM the master copy, ready for DOM-level edits. */
	public void useDOM() throws XDataException
	{
		checkParsed();
		notifyDocumentChanged();
	}

	/** The DOM has been edited: the XML text is regenerated from it when next needed. */
	public void notifyDocumentChanged()
	{
		// With no DOM the text is the only copy, so it is kept.
		if (doc != null) {
			xml = null;
		}
	}

	/** The live document; it is taken to be edited, so getXml serialises it again. */
	public Document getDocument() throws XDataException
	{
		useDOM();
		return doc;
	}

	/** The live document element. */
	public Element getRootElement()
	{
		try {
			// This method declares no checked exception, so a parse failure becomes an unchecked
			// one.
			useDOM();
		} catch (XDataException e) {
			throw new IllegalStateException(e.toString(), e);
		}
		return doc.getDocumentElement();
	}

	/** Name of the root element, such as "select", "notfound" or "done". */
	public String getRootType() throws XDataException
	{
		checkParsed();
		return doc.getDocumentElement().getNodeName();
	}

	/** The XML text: the original text, or the DOM serialised with an XML declaration. */
	public String getXml()
	{
		if (xml == null) {
			try {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				// The transformer's own declaration is left out, so every regenerated text starts
				// with the same UTF-8 declaration and newline.
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter out = new StringWriter();
				t.transform(new DOMSource(doc), new StreamResult(out));
				xml = DECLARATION + out.toString();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot serialise XML: " + e.toString(), e);
			}
		}
		return xml;
	}

	/** A debug dump: a header line naming the DOM state, then the XML. */
	@Override
	public String toString()
	{
		return "XData (DOM " + (doc == null ? "not built" : "built") + ")\n" + getXml();
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// doc is transient, so the text must exist before writing. After reading, the DOM is
		// rebuilt from the text on first use.
		getXml();
		out.defaultWriteObject();
	}

	// ---------------------------------------------------------------- queries

	/** Evaluates an XPath against a context node and returns the matches in document order. */
	static List<Node> select(Node context, String path) throws XDataException
	{
		try {
			// The path is relative to context; a leading "/" starts at the context's document
			// instead.
			NodeList list = (NodeList) XPATH.get().evaluate(path, context, XPathConstants.NODESET);
			List<Node> nodes = new ArrayList<Node>(list.getLength());
			for (int i = 0; i < list.getLength(); i++) {
				nodes.add(list.item(i));
			}
			return nodes;
		} catch (XPathExpressionException e) {
			throw new XDataException("Invalid path '" + path + "': " + e.toString(), e);
		}
	}

	private List<Node> select(String path) throws XDataException
	{
		checkParsed();
		return select(doc.getDocumentElement(), path);
	}

	/** Text of the first match; "" for an empty element and when nothing matches (optional elements). */
	public String getText(String path) throws XDataNotFoundException, XDataException
	{
		List<Node> nodes = select(path);
		// Only the first match counts; any further matches are ignored.
		return nodes.isEmpty() ? "" : getText(nodes.get(0));
	}

	/**
	 * The text in the language of lang: in the alternate language the text of path + "AltLang",
	 * else the text of path; when that is empty or missing, the other one ("" if both are).
	 */
	public String getText(AltLang lang, String path) throws XDataNotFoundException, XDataException
	{
		boolean alternate = lang.useAlternateLanguage();
		// Example: in the alternate language with path "label", "labelAltLang" is tried first,
		// then "label".
		String text = getText(alternate ? path + "AltLang" : path);
		if (text.equals("")) {
			text = getText(alternate ? path : path + "AltLang");
		}
		return text;
	}

	/** Text content of a DOM node. */
	public static String getText(Node node)
	{
		return node.getTextContent();
	}

	/** A cursor over all matches, positioned before the first. */
	public XNodes getNodes(String path) throws XDataException
	{
		return new XNodes(select(path));
	}

	/** The idx-th match (0-based). Throws XDataNotFoundException when there is none. */
	public Node getNode(String path, int idx) throws XDataNotFoundException, XDataException
	{
		List<Node> nodes = select(path);
		if (idx < 0 || idx >= nodes.size()) {
			throw new XDataNotFoundException("No node " + idx + " for path '" + path + "'");
		}
		return nodes.get(idx);
	}

	/** The raw DOM list of matches. */
	public NodeList getNodeList(String path) throws XDataException
	{
		checkParsed();
		try {
			// This returns XPath's own list, not the copy that select makes.
			return (NodeList) XPATH.get().evaluate(path, doc.getDocumentElement(), XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new XDataException("Invalid path '" + path + "': " + e.toString(), e);
		}
	}

	/** Conversion to the XD tree is not available: XD's structure is not part of this tree. */
	public XD getXD() throws XDataException
	{
		throw new XDataException("Conversion of XData to XD is not supported");
	}

	// ---------------------------------------------------------------- edits

	/** Sets the text of parent's child element, appending the child if it is missing. */
	public void replace(Node parent, String child, String val)
	{
		Element elem = null;
		// Only direct children are searched, and the first child with that name wins.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(child)) {
				elem = (Element) n;
				break;
			}
		}
		if (elem == null) {
			// parent must be an Element whenever the child has to be created.
			createChild((Element) parent, child, val);
		} else {
			elem.setTextContent(val);
		}
		notifyDocumentChanged();
	}

	/** Sets the text of the first match of the path. */
	public void replace(String path, String val) throws XDataNotFoundException, XDataException
	{
		// getNode throws XDataNotFoundException when nothing matches, so nothing is set.
		getNode(path, 0).setTextContent(val);
		notifyDocumentChanged();
	}

	/**
	 * Copies every match of srcPath in src under the first match of path, ahead of its pos-th child
	 * element (appended when there are fewer), keeping their order.
	 */
	public void insert(String path, int pos, XData src, String srcPath) throws XDataException
	{
		// getNode parses the document, so doc is set for the importNode calls below.
		Node parent = getNode(path, 0);
		Node before = null;
		int count = 0;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only element children are counted; text and comments between them are not. Example:
			// pos 0 puts the copies before the first element child, while a negative pos or one
			// past the last element appends them.
			if (n.getNodeType() == Node.ELEMENT_NODE && count++ == pos) {
				before = n;
				break;
			}
		}
		for (Node n : src.select(srcPath)) {
			// When before is null, insertBefore appends. Inserting each copy before the same node
			// keeps src's order.
			parent.insertBefore(doc.importNode(n, true), before);
		}
		notifyDocumentChanged();
	}

	/** Appends a copy of the node under the first match of the path. */
	public void insert(String path, Node node) throws XDataException
	{
		// The target is found, which parses the document, before the argument doc.importNode is
		// evaluated.
		getNode(path, 0).appendChild(doc.importNode(node, true));
		notifyDocumentChanged();
	}

	/** Appends &lt;name&gt;val&lt;/name&gt; to the element. */
	public static void createChild(Element parent, String name, String val)
	{
		Element child = parent.getOwnerDocument().createElement(name);
		child.appendChild(parent.getOwnerDocument().createTextNode(val));
		parent.appendChild(child);
	}

	/** Appends a copy of a node, which may come from another document. */
	public static void createChild(Element parent, Node node)
	{
		// importNode makes a copy, so the original stays in its own document.
		parent.appendChild(parent.getOwnerDocument().importNode(node, true));
	}

	/** Text of the first direct child element with that name, or null when there is none. */
	public static String getChildValue(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return n.getTextContent();
			}
		}
		return null;
	}

	/**
	 * Reorders the matches of the path by the text of their child element key. The sort is stable,
	 * so sorting by each key in turn, least significant first, gives a multi-key order. A key
	 * starting with '#' sorts numerically (empty or non-numeric text counts as 0). The matches keep
	 * the places they held in the document; only their order among those places changes.
	 */
	public void sortElements(String path, String key, boolean asc) throws XDataException
	{
		List<Node> nodes = select(path);
		// Example: key "#price" sorts the child "price" as numbers, while "price" sorts it as
		// text.
		final boolean numeric = key.startsWith("#");
		final String name = numeric ? key.substring(1) : key;
		final int sign = asc ? 1 : -1;
		// The sort works on a copy made before any node is detached, while nodes still lists the
		// matches in document order.
		List<Node> sorted = new ArrayList<Node>(nodes);
		Collections.sort(sorted, new Comparator<Node>() {
			public int compare(Node a, Node b) {
				String ta = sortKey(a, name);
				String tb = sortKey(b, name);
				if (numeric) {
					// sign reverses the comparison for descending order. Equal keys keep their
					// order because Collections.sort is stable.
					return sign * Double.compare(number(ta), number(tb));
				}
				// Text compares by character code, so "10" sorts before "9" and capitals before
				// lowercase.
				return sign * ta.compareTo(tb);
			}
		});
		// Mark each match's place, take the matches out, then fill the places in sorted order.
		List<Node> places = new ArrayList<Node>();
		for (Node n : nodes) {
			// Each mark holds one place, so matches under different parents return to those same
			// parents. Every mark is replaced afterwards, so none remains.
			Node mark = doc.createComment("");
			n.getParentNode().insertBefore(mark, n);
			n.getParentNode().removeChild(n);
			places.add(mark);
		}
		for (int i = 0; i < places.size(); i++) {
			Node mark = places.get(i);
			mark.getParentNode().replaceChild(sorted.get(i), mark);
		}
		notifyDocumentChanged();
	}

	private static String sortKey(Node node, String name)
	{
		String value = node instanceof Element ? getChildValue((Element) node, name) : null;
		// Non-element matches, and elements without the key child, sort as "".
		return value == null ? "" : value;
	}

	private static double number(String text)
	{
		try {
			// Example: " 12 " gives 12, while "" and "abc" give 0.
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- text helpers

	/** Escapes text for use as XML element content: &amp; &lt; &gt; and both quotes. */
	public static String xmlFmt(String text)
	{
		// The extra capacity leaves room for a few escapes before the builder has to grow.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String xmlFmt(long value)
	{
		return Long.toString(value);
	}

	/** Escapes text for HTML element content. */
	public static String htmlString(String text)
	{
		// "&" is replaced first so the entities added after it are not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Escapes text for a double-quoted HTML attribute value. */
	public static String quotedString(String text)
	{
		return htmlString(text).replace("\"", "&quot;");
	}

	/** Escapes text for the body of a TEXTAREA. */
	public static String textareaString(String text)
	{
		return htmlString(text);
	}

	// ---------------------------------------------------------------- stream helpers

	/** Reads a whole stream as UTF-8 text. The caller closes the stream. */
	public static String loadStringFromReader(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at the end. The bytes are decoded only once all are read, so a
		// multi-byte character split across two reads stays whole.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A UTF-8 writer on the stream, buffered when asked. Closing it closes the stream. */
	public static Writer getOutputWriter(OutputStream os, boolean buffered)
	{
		Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
		return buffered ? new BufferedWriter(w) : w;
	}
}

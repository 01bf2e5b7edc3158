/*
 * Converts an XMI model file into one XML entity definition file per table element. main parses
 * the input with external entities disabled, collects every ownedMember element and hands each to
 * dumpEntity, which ignores all but those whose xmi:type is dbTable. For a table, dumpEntity
 * writes the table name into several header tags, then calls dumpAttribute on each child. That
 * walks the child's subtree and emits one attribute block per dbColumn element, using
 * lookupDataType to turn numeric type codes into type names. Each finished entity is printed to
 * standard output and written to a file under DIRECTORY_PREFIX.
 */
package norbelio.workbench;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This class converts an XMI document to Phinza entity documents.
 * 
 */
public class ProcessXMI {

    /**	Directory to where the tablespec files are generated */
    private static final String DIRECTORY_PREFIX = "/norbelio/phinza_mactel_core_v0.1/devel/devuser/config/entities/";
	
	public ProcessXMI() {
		
	}


	/**
	 * Takes no arguments, since the input path is fixed; parse and parser configuration failures
	 * propagate out of main as exceptions.
	 */
	public static void main(String[] args) throws Exception {
		
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder parser = factory.newDocumentBuilder() ;
			
			Document document;
			document=parser.parse("/Users/devuser/Documents/phinza/presales/sample.xmi");	

			Element inventory=document.getDocumentElement();
			
			// getElementsByTagName matches descendants at any depth in document order, so a
			// dbTable nested inside another element still gets its own entity file.
			NodeList ournodes=inventory.getElementsByTagName("ownedMember");
			System.out.println("ownedMember = "+ournodes.getLength());
					
			for(int i=0;i<ournodes.getLength();i++) {
				dumpEntity(ournodes.item(i));
			}
				
	}

	/**
	 * Returns the attribute blocks for this node and everything below it, in document order; nodes
	 * that are not dbColumn elements add nothing themselves, but their children are still
	 * searched. Because of the post-increment, child i of this node is visited with sequence plus
	 * i; for example, when called with 3, the children receive 3, 4 and 5 in turn.
	 */
	private static String dumpAttribute(Node node,int sequence) {
		StringBuffer returnStr=new StringBuffer("");	

			switch (node.getNodeType()) {

			case Node.ELEMENT_NODE:
					{
							NamedNodeMap attrs = node.getAttributes();
					
							if(attrs != null) {
									// look for an "xmi:type" of "dbColumn" else ignore.
									Node attN=attrs.getNamedItem("xmi:type");

									
									// A missing xmi:type, or any value other than dbColumn, means
									// this element emits no block, though its children are still
									// walked below.
									if((attN!=null) && (attN.getNodeValue().equals("dbColumn"))) {
										StringBuffer attString=new StringBuffer("");
										
										// Get the name attribute first.
										// Note: If the name attribute does not exist we will have an empty
										//       attribute definition.
										attString.append("\t<attribute>\n");	
										Node nameTag=attrs.getNamedItem("name");
										if(null!=nameTag) {													
											String attName=nameTag.getNodeValue();
											attString.append("\t\t<name>");		attString.append(attName); attString.append("</name>\n");
											attString.append("\t\t<description>");		attString.append(attName); attString.append("</description>\n");
											attString.append("\t\t<columnHeading>");		attString.append(attName); attString.append("</columnHeading>\n");
											attString.append("\t\t<searchDescription>");		attString.append(attName); attString.append("</searchDescription>\n");
											attString.append("\t\t<databaseColumn>");		attString.append(attName); attString.append("</databaseColumn>\n");	
											
											// hack to spot description fields
											if(attName.contains("description")) {
												// The description test must come first because any
												// such name also contains desc: item_description
												// gets both isDescription and inSearchList, while
												// desc_text gets only isDescription.
												attString.append("\t\t<isDescription>Y</isDescription>\n");	
												attString.append("\t\t<inSearchList>Y</inSearchList>\n");
											} else if(attName.contains("desc")) {
												attString.append("\t\t<isDescription>Y</isDescription>\n");										
											}
										}
										
										attString.append("\t\t<sequence>");		attString.append(sequence); attString.append("</sequence>\n");
				
										// Note: the type is mapped through lookupDataType, unless the column
										//       has idGenerator="identity" in which case we have an IDENTITY field (hence 2 if's)
										Node typeTag=attrs.getNamedItem("type");
										Node idTag=attrs.getNamedItem("idGenerator");
									
										// With no idGenerator, the type code is mapped when a type
										// attribute is present. An idGenerator of identity, in any
										// letter case, overrides the type with IDENTITY. Any other
										// idGenerator value falls back to the mapped type, and
										// when neither applies no type tags are written.
										if(idTag==null) {					
											if(null!=typeTag) {													
												attString.append("\t\t<typeScopeType>P</typeScopeType>\n");									
												attString.append("\t\t<typeAttribute>");	attString.append(lookupDataType(typeTag.getNodeValue())); attString.append("</typeAttribute>\n");										
											}
										
										} else {
											if(idTag.getNodeValue().equalsIgnoreCase("identity")) {
												attString.append("\t\t<typeScopeType>P</typeScopeType>\n");
												attString.append("\t\t<typeAttribute>IDENTITY</typeAttribute>\n");
											} else if(null!=typeTag) {
												attString.append("\t\t<typeScopeType>P</typeScopeType>\n");
												attString.append("\t\t<typeAttribute>");	attString.append(lookupDataType(typeTag.getNodeValue())); attString.append("</typeAttribute>\n");										
											}																			
										}


										Node lengthTag=attrs.getNamedItem("length");
										
										if(null!=lengthTag) {													
											attString.append("\t\t<fieldLength>");	attString.append(lengthTag.getNodeValue()); attString.append("</fieldLength>\n");	
											attString.append("\t\t<columnLength>");	attString.append(lengthTag.getNodeValue()); attString.append("</columnLength>\n");	
										}										
										
										
										
										// set the primaryKey (Y/N) value - options [true|false]
										Node primaryKeyTag=attrs.getNamedItem("primaryKey");
										
										if(null!=primaryKeyTag) {
											
											// Only a case-insensitive true makes the column a
											// primary key, which also marks it searchable and puts
											// it in the search list. Any other value gives N, and
											// an absent attribute gives no primaryKey tag.
											if(primaryKeyTag.getNodeValue().equalsIgnoreCase("true")) {
												attString.append("\t\t<primaryKey>");	attString.append("Y"); attString.append("</primaryKey>\n");
												attString.append("\t\t<inSearchList>Y</inSearchList>\n");	
												attString.append("\t\t<searchable>Y</searchable>\n");											
											} else {
												attString.append("\t\t<primaryKey>");	attString.append("N"); attString.append("</primaryKey>\n");
											}
										}

                                        // set the uniqueKey (Y/N) value - options [true|false]
										Node uniqueTag=attrs.getNamedItem("unique");
										
										if(null!=uniqueTag) {
											attString.append("\t\t<uniqueKey>");
											if(uniqueTag.getNodeValue().equalsIgnoreCase("true")) {
												attString.append("Y");
											} else {
												attString.append("N");
											}
											attString.append("</uniqueKey>\n");
										}	
										
										attString.append("\t</attribute>\n");
									
											returnStr.append(attString);
									}
							}
					}
					break;
			
			}
			
			// Any children
			
			NodeList list = node.getChildNodes();

		// Child nodes include text nodes such as whitespace between elements, so each one uses up
		// a sequence number even though it emits nothing.
		for (int i=0; i<list.getLength(); i++) {
								
				returnStr.append(dumpAttribute(list.item(i),sequence++));
		}	
		
		return returnStr.toString();		
		
	
	}





/**
 * Builds and writes one entity document for a dbTable element; any other node, including
 * non-element nodes, produces no output and no file.
 */
private static void dumpEntity(Node node) {
		StringBuffer returnStr=new StringBuffer("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n");
		String fileNamePart="";
				
		switch (node.getNodeType()) {

		case Node.ELEMENT_NODE: {
							   NamedNodeMap attrs = node.getAttributes();
							   
							   if(attrs != null) {
								   // Only elements with an xmi:type of dbTable are converted
								   Node attN=attrs.getNamedItem("xmi:type");
								   if((attN != null) && attN.getNodeValue().equals("dbTable")) {
									   returnStr.append("<entity>\n"); 
									   
									   Node attB=attrs.getNamedItem("name");
										if(attB!=null) {
											fileNamePart=attB.getNodeValue();	
											returnStr.append("\t<tableName>"); returnStr.append(attB.getNodeValue()); returnStr.append("</tableName>\n");
											returnStr.append("\t<longName>"); returnStr.append(attB.getNodeValue()); returnStr.append("</longName>\n");
											returnStr.append("\t<heading>"); returnStr.append(attB.getNodeValue()); returnStr.append("</heading>\n");
											returnStr.append("\t<description>"); returnStr.append(attB.getNodeValue()); returnStr.append("</description>\n");
										}
										
									// if this is a table pull in the attributes.
									  
									      NodeList list = node.getChildNodes();
									      	
									      	// Each child starts with its index in the table's
									      	// child list as its sequence. With whitespace text
									      	// between columns, columns at child indexes 1 and 3
									      	// get sequences 1 and 3.
									      	for (int i=0; i<list.getLength(); i++) {
									      							
									      		returnStr.append(dumpAttribute(list.item(i),i));
									      	}	
									   
											   
												// complete the entity
												returnStr.append("</entity>\n");	

												// write the entity to a file
												// Note: fileName includes project prefix eg phinza
												
												String filename="entity.phinza.D."+fileNamePart+".xml";
												// Example: a table named customer is written as
												// entity.phinza.D.customer.xml inside
												// DIRECTORY_PREFIX, replacing any existing file of
												// that name, since FileWriter truncates by default.
												String fullFilename=DIRECTORY_PREFIX+filename;
															
												System.out.println(filename);
												System.out.println(returnStr);
												System.out.println("");
											
												
											try
											{
												// A write failure is printed and swallowed, so main
												// continues with the next ownedMember.
												BufferedWriter out = new BufferedWriter(new FileWriter(fullFilename));
												out.write(returnStr.toString());
												out.close();
											}
										catch (IOException e)
											{
												System.out.println(e);
											}									
								   }
							   }
						   break;
		}
	}
	}

	/**
	 * Map integers into phinza data type strings.
	 *
	 * @param typeStr	type value from xmi
	 */
	private static String lookupDataType(String typeStr) {
		// type starts at 0, which no case matches, so a type string that does not parse as an
		// integer, or null, falls through to the default result.
		int type=0;
		String returnStr="Unkown";
		
		try {
			type=Integer.parseInt(typeStr);	
		} catch(NumberFormatException nfe) {}
		
		// Example: 27 yields VARCHAR, both 9 and 11 yield INTEGER, and abc keeps type 0 and yields
		// the default.
		switch(type) {
		
			case 1: returnStr = "BOOLEAN"; break;
			case 4: returnStr="DOUBLE"; break;
			case 9: returnStr="INTEGER"; break;
			case 11: returnStr="INTEGER"; break;
			case 17: returnStr="DATETIME"; break;
			case 27: returnStr="VARCHAR"; break;
			case 42: returnStr="CHARACTER"; break;
			default: returnStr="Unkown"; break;
		
		}
	
		return returnStr;
	}

}

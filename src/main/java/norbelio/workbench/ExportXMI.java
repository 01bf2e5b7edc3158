/*
 * Streams the repository's data model to the client as an XMI 1.1 document using the UML 1.3
 * metamodel, sent as a file download. export sets the response headers and then calls the print
 * helpers in a fixed order on one shared PrintWriter. printStartContent opens elements that
 * printEndContent later closes. printModel writes a nested model holding one UML class per entity,
 * followed by the data type table. A RepositoryException raised while reading entities is turned
 * into an HTTP 500 error.
 */
package norbelio.workbench;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Holds only static members, so callers use ExportXMI.export directly without creating an
 * instance.
 */
public class ExportXMI {
    static Logger logger = LoggerFactory.getLogger(ExportXMI.class);
    
	/**
	 * <p>
	 * Exports the current data model to XMI.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void export(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{

		// Indicate this is an XMI file
		try {
			// The octet-stream type together with the attachment disposition makes the browser
			// save the output as dataModel.xml rather than display it.
			res.setContentType("application/octet-stream; charset=UTF-8");
			res.setHeader("Content-Disposition","attachment; filename=" + "dataModel.xml");  //ie 'open' the xml

			PrintWriter writer = res.getWriter();

			// The order matters because the XML nests: header, then the outer model and namespace
			// opened, then the inner model, then the outer elements closed, then the closing XMI
			// tag.
			printHeader(writer);
			printStartContent(writer);
			printModel(writer);
			printEndContent(writer);
			printTrailer(writer);
			writer.flush();
			writer = null;
		}
		catch(RepositoryException e){
			// Only printModel throws RepositoryException, so this branch is reached only while
			// entities or their mappings are being read.
			res.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR
	    				, "Error writing data model: " + e.toString());
		}
		
		
	}
	
	private static void printHeader(PrintWriter writer)
	{
		writer.println("<?xml version = \"1.0\" encoding = \"UTF-8\"?>");
		writer.println("<XMI xmi.version = \"1.1\" xmlns:UML=\"href://org.omg/UML/1.3\">");
		writer.println("<XMI.header>");
		writer.println("  <XMI.documentation>");
		writer.println("    <XMI.owner>www.norbelio.com</XMI.owner>");
		writer.println("    <XMI.contact>Norbelio</XMI.contact>");
		writer.println("    <XMI.exporter>Norbelio Development Tools</XMI.exporter>");
		writer.println("    <XMI.exporterVersion>1.0</XMI.exporterVersion>");
		writer.println("    <XMI.notice>Norbelio Pte Ltd</XMI.notice>");
		writer.println("  </XMI.documentation>");
		writer.println("  <XMI.metamodel xmi.name = \"UML\" xmi.version = \"1.3\"/>");
		writer.println("</XMI.header>");
	}
	
	private static void printStartContent(PrintWriter writer)
	{
		writer.println("<XMI.content>");
		// These opening tags are matched by the three closing tags in printEndContent, so both
		// methods must change together.
		writer.println("<UML:Model xmi.id=\"UMLProject.1\"  name=\"PHINZA Model\">");
		writer.println("<UML:Namespace.ownedElement>");
	}
	
	/**
	 * Type names are resolved in two steps: an attribute's type description is looked up in
	 * fsaTypeMap to get a data type id, and that id is a key of umlTypeMap. The attribute refers
	 * to the id, and umlTypeMap supplies the DataType elements written at the end.
	 */
	private static void printModel(PrintWriter writer)
	throws RepositoryException
	{
		String id;
		String scopeType;

		// Map FSA datatype to UML datatype id
		Map<String,String> fsaTypeMap = new HashMap<String, String>();
		// Lookups require an exact match on the type description, so a description such as
		// "VARCHAR(40)" finds no entry here and relies on the fallback in the attribute loop.
		fsaTypeMap.put("TIMESTAMP","UMLType.1");
		fsaTypeMap.put("CHAR","UMLType.2");	
		fsaTypeMap.put("DOUBLE","UMLType.3");	
		fsaTypeMap.put("INT","UMLType.4");	
		fsaTypeMap.put("VARCHAR","UMLType.5");	
		fsaTypeMap.put("BIGINT","UMLType.6");	
		fsaTypeMap.put("DECIMAL","UMLType.7");	
		fsaTypeMap.put("NUMERIC","UMLType.8");	
		fsaTypeMap.put("REAL","UMLType.9");	
		fsaTypeMap.put("INTEGER","UMLType.10");	
		fsaTypeMap.put("SMALLINT","UMLType.11");	
		fsaTypeMap.put("LONG","UMLType.12");	
		fsaTypeMap.put("DATETIME","UMLType.13");	
		fsaTypeMap.put("TIME","UMLType.14");	
		fsaTypeMap.put("TEXT","UMLType.15");	
		fsaTypeMap.put("BLOB","UMLType.16");	
		fsaTypeMap.put("IDENTITY","UMLType.17");	
		fsaTypeMap.put("DATE","UMLType.18");	
		fsaTypeMap.put("BOOLEAN","UMLType.19");	

		// Map UML datatype id to UML type name
		Map<String,String> umlTypeMap = new HashMap<String, String>();
		// Several ids share one UML name; for example UMLType.7, 8 and 9 all become Double. Each
		// id is still written as its own DataType element.
		umlTypeMap.put("UMLType.1","DateTime");
		umlTypeMap.put("UMLType.2","CharacterString");
		umlTypeMap.put("UMLType.3","Double");
		umlTypeMap.put("UMLType.4","Integer");
		umlTypeMap.put("UMLType.5","String");
		umlTypeMap.put("UMLType.6","Long");
		umlTypeMap.put("UMLType.7","Double");
		umlTypeMap.put("UMLType.8","Double");
		umlTypeMap.put("UMLType.9","Double");
		umlTypeMap.put("UMLType.10","Integer");
		umlTypeMap.put("UMLType.11","Integer");
		umlTypeMap.put("UMLType.12","Long");
		umlTypeMap.put("UMLType.13","DateTime");
		umlTypeMap.put("UMLType.14","DateTime");
		umlTypeMap.put("UMLType.15","String");
		umlTypeMap.put("UMLType.16","Blob");
		umlTypeMap.put("UMLType.17","Integer");
		umlTypeMap.put("UMLType.18","DateTime");
		umlTypeMap.put("UMLType.19","Boolean");
		
		
		// This inner model sits inside the outer namespace opened by printStartContent and is
		// closed again at the end of the entity loop.
		writer.println("<UML:Model xmi.id=\"UMLModel.4\" name=\"Design Model\" visibility=\"public\" isSpecification=\"false\" namespace=\"UMLProject.1\" isRoot=\"false\" isLeaf=\"false\" isAbstract=\"false\">");
		writer.println("<UML:Namespace.ownedElement>");
		// Loop through each data model object
		Enumeration<DDEntity> entities = NorbeLio.getEntitiesInAlphabeticOrder();
		int ecnt = 0;
		while(entities.hasMoreElements()){
			DDEntity entity = entities.nextElement();
			scopeType = entity.getScopeType();
			String name = entity.getName();
			id = entity.getId();
			// Only entities with scope type "D" become classes. Others are skipped, but the ones
			// written keep the alphabetic order of the enumeration.
			if(!scopeType.equals("D")) continue;    // Ignore anything other than entities
			
			writer.println("<UML:Class xmi.id=\"UMLClass."+id+"\" name=\""+name+"\" visibility=\"public\" isSpecification=\"false\" namespace=\"UMLModel.4\" isRoot=\"false\" isLeaf=\"false\" isAbstract=\"false\" isActive=\"false\">");
			writer.println("\t<UML:Classifier.feature>");
			// One UML attribute is written per mapping row, built from that row's attribute at
			// index 0.
			Mapping mapping = new Mapping(entity);
			Enumeration<MappingRow> mappingRows = mapping.getRows();
			int acnt = 0;
			while(mappingRows.hasMoreElements()){
				MappingRow row = mappingRows.nextElement();
				DDAttribute mainAttrib = row.getAttribute(0);
				String attname = mainAttrib.getName();
				String atttype = mainAttrib.getTypeDescription();
				String attTypeId = fsaTypeMap.get(atttype);
				if(attTypeId == null){
					// Fallback example: "VARCHAR(40)" contains VARCHAR and so maps to UMLType.5. A
					// description matching neither check leaves attTypeId null, which string
					// concatenation then writes as the text "null" in the type attribute.
					if(atttype.indexOf("VARCHAR") >= 0){
						attTypeId = fsaTypeMap.get("VARCHAR");
					}
					if(attTypeId == null){
						logger.debug("attribute type is "+atttype);
					}
				}
				String attid = mainAttrib.getId();
				// The UMLAttribute. and UMLClass. prefixes keep the ids distinct across element
				// kinds, and owner points back to the enclosing class's xmi.id.
				writer.println("\t\t<UML:Attribute xmi.id=\"UMLAttribute."+attid+ "\" name=\"" 
						+ attname + "\" visibility=\"public\" isSpecification=\"false\" ownerScope=\"instance\" changeability=\"changeable\" targetScope=\"instance\" type=\""
						+ attTypeId+ "\" owner=\"UMLClass."+id+"\"/>");
				acnt++;
			}
			writer.println("\t</UML:Classifier.feature>");
			writer.println("</UML:Class>");
			ecnt++;
		}
		writer.println("<UML:Stereotype xmi.id=\"X.10\" name=\"designModel\" extendedElement=\"UMLModel.4\"/>");
		writer.println("</UML:Namespace.ownedElement>");
		writer.println("</UML:Model>");
		// DataType elements come after the inner model is closed but still inside the outer
		// namespace. All 19 are written whether or not an attribute uses them, and HashMap
		// iteration gives no fixed order.
		Iterator<String> it = umlTypeMap.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			String value = umlTypeMap.get(key);
			writer.println("<UML:DataType xmi.id=\""+key+"\" name=\""+value+"\" visibility=\"public\" isSpecification=\"false\" isRoot=\"false\" isLeaf=\"false\" isAbstract=\"false\"/>");
		}
	}
	
	private static void printEndContent(PrintWriter writer)
	{
		// Closes the namespace, model and content elements opened by printStartContent, in reverse
		// order.
		writer.println("</UML:Namespace.ownedElement>");
		writer.println("</UML:Model>");
		writer.println("</XMI.content>");
	}
	
	private static void printTrailer(PrintWriter writer)
	{
		writer.println("</XMI>");
	}
}

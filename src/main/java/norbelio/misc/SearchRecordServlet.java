/*
 * Answers a lookup call (GET is handled the same as POST) by turning a filter XML document into an
 * xpc request, running it through ServletUiModule.staticXpc, and writing the requested fields of
 * the matched record back as plain text. Request parameters give the scope, scope type, entity,
 * method and filter. Each child element of the filter becomes a criterion, except whereClause
 * elements, which are copied as they are after the criteria. The reply is a record count,
 * "-empty-", or the chosen field values joined by semicolons, with multi-language attributes of
 * "D" entities resolved to the primary or alternate language.
 */
package norbelio.misc;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

public class SearchRecordServlet extends HttpServlet 
{
	private static final long serialVersionUID = -2101369040049080592L;
	
	static Logger logger = LoggerFactory.getLogger(SearchRecordServlet.class);
	

	public SearchRecordServlet() throws UiModuleException
	{ 
		//##BODY
		//##END
	}
 
	public void doGet (HttpServletRequest req, HttpServletResponse res)
					throws ServletException, IOException
	{
		doPost(req, res);
	}
	
	public void doPost (HttpServletRequest req, HttpServletResponse res)
					throws ServletException, IOException
	{
		//##BODY
		try {
			/*
			 * Read the request parameters, using defaults where they are missing.
			 */
			String scopeType = req.getParameter("scopeType");
			if(scopeType==null){
				// Missing parameters fall back to defaults; entityName and returnEntity get none.
				scopeType="D";
			}
			String scope = req.getParameter("scope");
			if(scope == null){
				scope = "phinza";
			}
			String entityName = req.getParameter("entityName");
			String returnEntity = req.getParameter("returnEntity");
			String filter = req.getParameter("filter");
			if (filter == null) {
				filter = "<notfound/>";
			}
			String method = req.getParameter("method");
			if (method == null) {
				method = "select";
			}
			String topLevel = req.getParameter("topLevel");
			if (topLevel == null) {
				topLevel = entityName;
			}

			// The filter's where clauses, written out again from the parsed filter below
			String whereClause = "";
			
			/*
			 * Search the record...
			 */
			XData filterData = new XData(filter);
			if (entityName.equals("") || scope.equals("") || scopeType.equals("")) {
				throw new ServletException("Internal Error: No entity defined");
			}
			Node child = filterData.getNode("/filter", 0);
			if (child.getNodeType() !=  Node.ELEMENT_NODE) {
				throw new ServletException("Internal Error: No <filter> element defined");
			}
			// For example, scope "phinza", scopeType "D" and entityName "customer" give the
			// element name "phinza.D.customer", which opens as <phinza.D.customer
			// method='select'>.
			String name = scope + "." + scopeType + "." + entityName;
			String xml = "" +
					"<xpc>\n" +
					"  <" + name + " method='" + method + "'>\n";

			NodeList grandChildren = child.getChildNodes();
			for (int i = 0; i < grandChildren.getLength(); i++) {
				Node node = grandChildren.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element criteria = (Element) node;
					String field = criteria.getNodeName(); 
					// Any other element name is used as the criterion's tag, and its text becomes
					// the value.
					if (!field.equals("whereClause")) {
						String fieldValue = XData.getText(criteria);

						/*
						 * If required, get the value from the session.
						 */
						if (fieldValue.startsWith("%%")) {
							// A value such as "%%userId" is replaced by the session value stored
							// under "userId".
							String sessionVar = fieldValue.substring(2);
							fieldValue = XpcSecurity.getString(req, res, "phinza", sessionVar);
						}
	
						
						String op = criteria.getAttribute("op");
						// DOM getAttribute returns "" when the attribute is absent, so criteria
						// without op are written with no op attribute.
						if (op.equals("")) {
							xml +=
									"    <" + field + ">" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
						} else {
							xml +=
									"    <" + field + " op='" + XData.xmlFmt(op) + "'>" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
						}
					} else {
						String where = new XData(node).getXml();
						// Cutting at "<whereClause" drops whatever getXml writes ahead of the
						// element itself.
						whereClause += where.substring(where.indexOf("<whereClause")) + "\n";
					}
				}
			}
			// Where clauses are appended after every criterion, just before the closing entity
			// tag.
			xml =
					xml + 
					whereClause +
					"  </" + name + ">\n" +
					"</xpc>";
			logger.debug("XML = " + xml);

			XData output = ServletUiModule.staticXpc(req, res, new XData(xml), "select;notfound");
			XNodes record = output.getNodes("/*/" + topLevel);
			// Moves to the first matched node, so the getText calls below read that record.
			record.next();
				
			/*
			 * Just return the desired field to the Ajax caller.
			 */
			res.setContentType("text/plain;charset=utf-8");
			res.setHeader("X-Content-Type-Options", "nosniff");
			PrintWriter os = res.getWriter();
			String rootType = output.getRootType();
			int recordCount = record.getNumNodes();
			// With no match, "@count" prints "0" and anything else prints "-empty-"; a list such
			// as "@count;name" is not equal to "@count", so it also gets "-empty-".
			if (rootType.equals("notfound") || recordCount == 0) {
				String val = "";
				if (returnEntity.equals("@count")) {
					val = "" + recordCount;
				} else {
					val = "-empty-";
				}
				os.print(val);
			
			} else {
				
				/*
				 * Check if this is a multi-language attribute.
				 */
				DDEntity entity = null;
				AltLang lang = new AltLang(req, res, "phinza");
				// Only "D" scopes look up the entity definition; otherwise entity stays null and
				// field text is returned as stored.
				if (scopeType.equals("D")) {
					entity = NorbeLio.findEntity(scopeType, scope, entityName);
				}
				
				/*
				 * The return entity can be a single field, or a semi-colon separated list of fields.
				 */
				StringTokenizer st = new StringTokenizer(returnEntity, ";");	
				StringBuffer val = new StringBuffer();
				String delimiter = "";
				// For returnEntity "name;@count", a name of "Acme" and 3 records, the output is
				// "Acme;3".
				while (st.hasMoreTokens()) {
					val.append(delimiter);
					String returnField = st.nextToken();
					
					if (returnField.equals("@count")) {
						val.append(recordCount);
						
					} else {
						
						
						
						String desc = record.getText(returnField);

						/*
						 * Check if this is a multi-language attribute, so we can decide what language to return.
						 */
						if (entity != null) {
							Enumeration<DDAttribute> e = entity.getAttributes();
							while (e.hasMoreElements()) {
								DDAttribute attr = e.nextElement();
								// Only an attribute flagged multi-language and named like the
								// requested field changes desc; the loop stops at the first such
								// match.
								if (attr.g_MultiLanguage()) {
									String attrName = attr.getName();
									if (returnField.equals(attrName)) {

										// The desired language has been selected
										if (lang.useAlternateLanguage()) {
											desc = record.getText(attr.getName() + "AltLang");
											if (desc.equals("")) {
												desc = record.getText(attr.getName());
											}
											
										} else {
											desc = record.getText(attr.getName());
											if (desc.equals("")) {
												desc = record.getText(attr.getName() + "AltLang");
											}
										} 
										break;
									}
								}
							}
						}
						val.append(desc);
					}
					delimiter = ";";
				}
				
				// The buffer is empty only when there are no tokens or the single requested field
				// has empty text; two or more tokens always add a ";".
				if (val.length() > 0) {
					os.print(val.toString());
				} else {
					os.print("-empty-");
				}
			}			
				
		} catch (Exception e) {
			// Every failure, including the ServletExceptions thrown above, is rethrown as a new
			// ServletException carrying the original exception's text.
			throw new ServletException("Could search record from entity: " + e);
		}
		//##END
	}
}

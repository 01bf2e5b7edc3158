package norbelio.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.MiscInternal;

/**
 * This class is a generic Xpc pluggin that knows how to execute
 * arbitrary SQL statements.
 *
 */

public class GenericSqlPluggin
	implements XpcMethod
{

	private	static Logger logger = LoggerFactory.getLogger(GenericSqlPluggin.class);

	/**
	 * This method is passed the XML input for this operation. InputData will
	 * be the node following the "entity" tag.
	 */  
    @Override
    public XData runMethod(XpcSecurity securityDetails, Element elem) 
    	throws EvnoriaException 
    {
		Connection con = null;
		Statement s = null;
		DatabaseContext context = null;
		StringBuffer buffer = new StringBuffer();
		XData result = null;
		
		try {
			
			//  Get the name of the method we are being asked to invoke
			String method = elem.getAttribute("method");
			
			/*
			 * Read the 'sql' parameter from the child elements.
			 * Any other element is an error.
			 */
			String sql = null;
			NodeList criteriaList = elem.getChildNodes();
			for (int i = 0; i < criteriaList.getLength(); ++i) {
				Node node = criteriaList.item(i);
				
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element criteria = (Element) node;
					String field = criteria.getNodeName();
					String value = XData.getText(criteria);
					if (field.equals("sql")) {
						sql = value;
					} else {
						throw new EvnoriaException("Unknown fieldname (" + field + ") for pluggin " + getClass().getName());
					}
				} 
			}
			if (sql == null) {
				throw new EvnoriaException("Missing required parameter 'sql' for pluggin " + getClass().getName());
			}
			
			//  Process the data to generate the XML output:
			//  If they want the result set, use executeQuery()
			if (method.equalsIgnoreCase("query")) {
				try {
					context = getContext(securityDetails);
					if (context == null) {
						throw new XpcException("Pluggin " + this.getClass().getName() + ": not initialized properly: getContext() should not return null");
					}
					con = context.getConnection();
					s = con.createStatement();

					logger.debug(sql);

					buffer.append("<?xml version=\"1.0\"?>\n");
					ResultSet rs = s.executeQuery(sql);
					ResultSetMetaData rsMetaData = rs.getMetaData();
					int intRecCtr = 0;
					while (rs.next()) {
						if (++intRecCtr == 1) {
							 buffer.append("<select>\n");
						}
						buffer.append("\t<record>\n");	
						for (int intCols = 1; intCols <= rsMetaData.getColumnCount(); intCols++) {
							String strColumnName = rsMetaData.getColumnName(intCols).toLowerCase();
							String strValue = rs.getString(intCols);
							if (null == strValue) {
								strValue = "";
							}
							buffer.append("\t\t<" + strColumnName + ">" + XData.xmlFmt(strValue) + "</" + strColumnName + ">\n");
						}
						buffer.append("\t</record>\n");	
					}
					rs.close();
					if (intRecCtr > 0) {
						buffer.append("</select>");
					} else {
						buffer.append("<notfound/>");
					}
					result = new XData(buffer.toString());
				}
				catch (Exception ex) {
					logger.error("Exception", ex);
					throw ex;
				}
				finally {
					if (s != null) {
						s.close();
					}
					context.releaseConnection(con);
				}
				
				return result;
			}
			//  If they want a scalar, return only the first column of the first row
			if (method.equalsIgnoreCase("executescalar"))
			{
				try {
					context = getContext(securityDetails);
					if (context == null) {
						throw new XpcException("Pluggin " + this.getClass().getName() + ": not initialized properly: getContext() should not return null");
					}
					con = context.getConnection();
					s = con.createStatement();

					logger.debug(sql);
					ResultSet rs = s.executeQuery(sql);
					//  Get the first row and the first column, but *only* the first column.
					int intRecCtr = 0;
					if (rs.next()) {
						intRecCtr++;
						buffer.append("<select>\n");
						buffer.append("\t<record>\n");	
			            String strColumnName = "value";
			            String strValue;
			            strValue = rs.getString(1);
			            if (null == strValue) {
			            	strValue = "";
			            }
			            buffer.append("\t\t<" + strColumnName + ">" + XData.xmlFmt(strValue) + "</" + strColumnName + ">\n");
						buffer.append("\t</record>\n");	
					}
					rs.close();
					if (intRecCtr > 0) {
						buffer.append("</select>");
					} else {
						buffer.append("<notfound/>");
					}
					result = new XData(buffer.toString());
				}
				catch (Exception ex) {
					logger.error("Exception", ex);
					throw ex;
				}
				finally {
					if (s != null) {
						s.close();
					}
					context.releaseConnection(con);
				}
				return result;		
			}
			
			//  If they don't want the result set, use executeUpdate()
			if (method.equalsIgnoreCase("nonquery"))
			{
				try {
					buffer.append("<?xml version=\"1.0\"?>\n");

					context = getContext(securityDetails);
					if (context == null) {
						throw new XpcException("Pluggin " + this.getClass().getName() + ": not initialized properly: getContext() should not return null");
					}
					con = context.getConnection();
					
					s = con.createStatement();
					logger.debug(sql);
					int intRecordsAffected = s.executeUpdate(sql);
					if (intRecordsAffected < 1) {
						buffer.append("<notfound/>");
					} else {
						buffer.append("<done/>");
					}
					result = new XData(buffer.toString());
				}
				catch (Exception ex) {
					logger.error("Exception", ex);
					throw ex;
				}
				finally {
					if (s != null) {
						s.close();
					}
					context.releaseConnection(con);
				}
				
				return result;						
			}
			
			throw new EvnoriaException("Unknown method for pluggin " + getClass().getName() + " : " + method);

		}
		catch (Exception ex)
		{
			throw new EvnoriaException(ex.toString());
		}
	} 

	/**
	 * This method is passed details of the security context for this operation.
	 * It is expected to return a properly configured DatabaseContext object
	 * used by the 'runMethod' method above.
	 */
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException {
		return MiscInternal.getContextFromSecurity(securityDetails);
	}

}

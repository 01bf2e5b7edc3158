package norbelio.workbench;

import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

public class IdentitySetServlet extends HttpServlet {
	private static final long serialVersionUID = 4277094473246152631L; // Suppress eclipse warning

	private static final String JSP_NAME = "/norbelio/workbench/identitySet.jsp";
	
	
	public static final String	TAB_LABEL						= "Identity Values";

	public static final String	MODE_DEFAULT					= "identityset";
	public static final String	MODE_SAVE						= "identitysetsave";

	public static final String	IDENTITYITEMLIST				= "identityitemlist";
	public static final String	SQLDUMP							= "identitysqldump";

	/**
	 *	doGet : a GET request which calls doPost.
	 * 
	 *	@param	req		The request (i.e. the information passed by the client's web browser when the request was made).
	 *	@param	res		The response (i.e. the information passed back to the client upon completion of the request).
	 *
	 *	@throws java.io.IOException
	 *
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}

	/**
	 *	doPost : a POST request.
	 * 
	 *	@param	req		The request (i.e. the information passed by the client's web browser when the request was made).
	 *	@param	res		The response (i.e. the information passed back to the client upon completion of the request).
	 *
	 *	@throws java.io.IOException
	 *
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			GetIdentityItems(req, res);
			
			req.getRequestDispatcher(JSP_NAME).forward(req, res);
			
	}
	
	/**
	 * newTab
	 * 
	 * Note this is a static method which can be called by other servlets that need
	 * to request this servlet.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String id) throws ServletException, IOException {
		String label = TAB_LABEL;
		
		
		FsaTab tab = FsaTab.getTabForServlet(req, res, IdentitySetServlet.class.getName(), label);
		if ( tab == null ) {
			// No existing tab for this servlet. Create new tab.
			tab = new FsaTab(req, res, IdentitySetServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility2.gif");
		}

		//Set current tab
		FsaTab.setCurrentTab(req, res, tab.getId());


		/*
		 *	Check if we are signed in yet.
		 *	If not, return.
		 */
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}


		GetIdentityItems(req, res, tab);

		req.getRequestDispatcher(JSP_NAME).forward(req, res);
	}

	/*
	 *	Load the tab, then get the tab info and send it on.
	 * 
	 *	@throws java.io.IOException
	 *	@throws javax.servlet.ServletException
	 *	@throws IOException
	 * 
	 */
	private void GetIdentityItems(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		FsaTab tab;


		tab = FsaTab.getTabForServlet(req, res);
		GetIdentityItems(req, res, tab);
		return;
	}

	/**
	 *	getIdentityItems
	 * 
	 *	@param	req		The request (i.e. the information passed by the client's web browser when the request was made).
	 *	@param	res		The response (i.e. the information passed back to the client upon completion of the request).
	 *	@param tab
	 *
	 *	@throws java.io.IOException
	 *	@throws javax.servlet.ServletException
	 *	@throws IOException
	 *
	 */
	protected static void GetIdentityItems(HttpServletRequest req, HttpServletResponse res, FsaTab tab) throws ServletException, IOException {
		
		String								strSQL;
		Statement							objQuery, objAlterCmd;
		ResultSet							objResult;
		Object								objValue;
		Enumeration<?> 						enumEntities, enumAttributes;
		DDEntity 							entity;
		DDAttribute							attrib;
		String								type;
		String 								strSQLDump = "";
		
		int									intOrigCount = 0;
		int									intNewCount = 0;
		
		String								strNewCount;
		String								strTableName = "", strColumnName = "";

		IdentityItem						objItem;

		Context 							context;
		XpcSecurity 						securityDetails;
		int									dbType;
		Connection 							con2;
		
		Vector<IdentityItem> 				identityItemList;

		
		//error message
		tab.removeValue("error");
	
		identityItemList = new Vector<IdentityItem>();
		
		try
		{				 	
			// Create the database connection
			securityDetails = XpcLogin.login("norbelio.admin", "administrator", "administrator");		
			context = MiscInternal.getContextFromSecurity(securityDetails);
			if (context == null) {
				tab.setValue("error", "Error: could not get database context");
				return;
			}
			con2 = context.getConnection();
			dbType = context.getDbType();
			// Get iterator of entities in alphabetic order
			enumEntities = NorbeLio.getEntitiesInAlphabeticOrder();
			while ( enumEntities.hasMoreElements() ) { 
				// Get the entity
				Object obj = enumEntities.nextElement();
				if(obj instanceof String){
					String id = (String)obj;
					String scopeType = DDEntity.getScopeTypeFromId(id);
					String scope = DDEntity.getScopeFromId(id);
					String name = DDEntity.getNameFromId(id);
					entity = NorbeLio.findEntity(scopeType, scope, name);
				}else{
					entity = (DDEntity)obj;
				}
				//Handle each type separately.	
				if(!entity.getScopeType().equals("D")) continue;
						
				// Get this attributes for this entity
				enumAttributes = entity.getAttributes();
				while(enumAttributes.hasMoreElements()){
					// Get the attribute
					attrib = (DDAttribute) enumAttributes.nextElement();
					type = attrib.getLiteralFieldType();
					if(type.toUpperCase().equals("IDENTITY")){
						intOrigCount = 0;
						strTableName = entity.getTableName();
						strColumnName = attrib.g_DatabaseColumn();
						strSQL = "Select max("+strColumnName+")+1 from "+entity.getTableName()+";";
						try
						{
							objQuery = con2.createStatement();
							objResult = objQuery.executeQuery(strSQL);
							if(objResult.next()){
								objValue = objResult.getObject(1);
								if(objValue != null){
									intOrigCount = objResult.getInt(1);
								} else {
									intOrigCount = 1;
								}
							}						
						}
						catch(Exception ex)
						{
							intOrigCount = -1;		
						}
						//handle possible changes....
						intNewCount = intOrigCount;
						if(UimHelper.getRequestValue(req, "actionType")!= null){						
							strNewCount = UimHelper.getRequestValue(req, strTableName +"|"+ strColumnName).toString();
							try
							{							
								intNewCount = Integer.parseInt(strNewCount);
							}						
							catch(Exception ex)
							{
								// handle failure where new value is not a number
								intNewCount = intOrigCount;							
							}	
							
							if(UimHelper.getRequestValue(req, "actionType").equals("SAVE")){
								if(intNewCount != intOrigCount){																		
									//here we run the sql queries
									strSQL = "";
									switch(dbType)			
									{
										case Context.MYSQL_DB : // MySQL
											strSQL = "Alter Table " + strTableName + " AUTO_INCREMENT = " + intNewCount;	
											break;
										case Context.ORACLE_DB : // Oracle
											strSQL = "DROP SEQUENCE " + strTableName.toUpperCase()+"_SEQ;\n";
											strSQL += "CREATE SEQUENCE " + strTableName.toUpperCase()+"_SEQ START WITH " + intNewCount + " CACHE 20;";									
											break;					
										default :
											tab.setValue("error", "Error: dbType " + dbType + " not yet supported");
											break;
									}
									
									if(!strSQL.equals("")){
										objAlterCmd = con2.createStatement();
										objAlterCmd.execute(strSQL);
									}
								}
							} else if (UimHelper.getRequestValue(req, "actionType").equals("DUMPORACLE")) {
								if(intNewCount != intOrigCount){									
									strSQLDump += "DROP SEQUENCE " + strTableName.toUpperCase()+"_SEQ;<br>";
									strSQLDump += "CREATE SEQUENCE " + strTableName.toUpperCase()+"_SEQ START WITH " + intNewCount + " CACHE 20;<br>";									
								}
							} else if (UimHelper.getRequestValue(req, "actionType").equals("DUMPMYSQL")) {
								if(intNewCount != intOrigCount){																											
									strSQLDump += "Alter Table " + strTableName + " AUTO_INCREMENT = " + intNewCount + ";<br>";
								}
							}
						}	
					}						
				}
				objItem = new IdentityItem(strTableName, strColumnName, intOrigCount, intNewCount); 						
				if(IsUnique(objItem, identityItemList))
					identityItemList.add(objItem);				
			}

		} catch (Exception ex) {
			tab.setValue("error", "Error : " + ex.getMessage());
		} finally {
			tab.setValue(IDENTITYITEMLIST, identityItemList);
			tab.setValue(SQLDUMP, strSQLDump);			
		}
	}
	
	/*
	 *
	 *	@param objItemInQuestion		Item to be checked
	 *	@param identityItemList			List of identity items where we will check for column/identity unique key
	 */
	private static boolean IsUnique(IdentityItem objItemInQuestion, Vector<IdentityItem> identityItemList){
		IdentityItem 		objItem;
		Enumeration<IdentityItem> 	enumIdentityList;
		
		enumIdentityList = identityItemList.elements();
		while ( enumIdentityList.hasMoreElements() ) {
			objItem = enumIdentityList.nextElement();
			if(objItemInQuestion.strColumnName.equals(objItem.strColumnName)
					&& objItemInQuestion.strTableName.equals(objItem.strTableName)){
				return false;
			}
		}
		return true;		
	}
}

/*
 * Writes audit-trail rows into the sys_audit table and reads them back, grouped for display.
 * writeRecord turns null arguments into defaults and takes the reference type and key from the
 * transaction tracker tied to the security details. If those are still empty, it uses the document
 * type and link, then inserts one row with SQL that depends on the database type. compareAndAudit
 * compares the fields of two XML documents and calls writeRecord once for each changed field.
 * getNextAuditTrailNo draws a trail number and registers it with the same tracker. getAuditLogData
 * selects rows by reference, nests each row's field details under one sysAudit element per trail
 * number, and replaces linked keys with their descriptions.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.NodeList;

import norbelio.misc.AuditTransactionTracking;
import norbelio.misc.MiscInternal;
import norbelio.misc.Sequence;
import norbelio.misc.ServletUiModule;
import norbelio.misc.NorbelioUtils;

/**
 * Many top level business entities (employee, sales order, debtor payment etc) will have to
 * dump a slew of records to the audit trail.  We're introducing this class to
 * allow part of the intelligence of writing to the audit trail to reside in the back end (java)
 * instead of in JSP logic.
 *
 * Audit records also carry a reference type and key.
 */
public class Audit {

	/**
	 * Stored as the program name when the caller passes null.
	 */
	public static final String PROGRAM_NAME_UNKNOWN = "?";


	/**
	 * Write an audit record, with no explicit reference type or key.
	 *
	 * @throws EvnoriaException
	 */
	static public void writeRecord(XpcSecurity securityDetails, DatabaseContext context,
								   String recordAuditTrailNo, String programName, String documentType,
								   String documentLink, String fieldName, String operation, String originalValue,
								   String newValue, String extraValue1, String extraValue2) throws EvnoriaException {

		// Passes empty reference type and key, so the full overload fills them from the active
		// transaction or from the document type and link.
		Audit.writeRecord(securityDetails, context, recordAuditTrailNo, programName,
				documentType, documentLink, fieldName, operation, originalValue,
				newValue, extraValue1, extraValue2, "", "");
	}

	/**
	 * Write an audit record to the sys_audit table.
	 *
	 * @throws EvnoriaException
	 */
	static public void writeRecord(XpcSecurity securityDetails, DatabaseContext context,
								   String recordAuditTrailNo, String programName, String documentType,
								   String documentLink, String fieldName, String operation, String originalValue,
								   String newValue, String extraValue1, String extraValue2, String referenceType,
								   String referenceKey) throws EvnoriaException {

		// Company and user type come from the security details, not from parameters, and must be
		// Strings for the cast to succeed.
		String userType = (String) securityDetails.getValue("userType");
		String companyNo = (String) securityDetails.getValue("companyNo");


		// Check the paramaters
		if( recordAuditTrailNo == null ) recordAuditTrailNo = "";
		// Null text arguments become empty strings, and a null program name becomes "?", so these
		// columns are bound with text rather than SQL NULL.
		if( programName == null ) programName = PROGRAM_NAME_UNKNOWN;
		if( documentType == null ) documentType = "";
		if( documentLink == null ) documentLink = "";
		if( fieldName == null ) fieldName = "";
		if( operation == null ) operation = "";
		if( originalValue == null ) originalValue = "";
		if( newValue == null ) newValue = "";
		if( extraValue1 == null ) extraValue1 = "";
		if( extraValue2 == null ) extraValue2 = "";

		// Take the reference type and reference key from the current transaction if they are not explicitly passed
		AuditTransactionTracking at = AuditTransactionTracking.getTransactionObject(securityDetails);
		// An active tracker fills only the reference values the caller left empty; explicit values
		// are kept. For example, referenceType "" with tracker type "SO" becomes "SO".
		if (at.isTrackingActive()) {
			if (NorbelioUtils.nvl(referenceType).equals("")) {
				referenceType = at.getReferenceType();
			}
			if (NorbelioUtils.nvl(referenceKey).equals("")) {
				referenceKey = at.getReferenceLink();
			}
		}

		// Without a tracker or explicit values, the record refers to its own document:
		// documentType "employee" with link "12" gives reference type "employee" and reference key
		// "12".
		if (NorbelioUtils.nvl(referenceType).equals("")) {
			referenceType = documentType;
		}
		if (NorbelioUtils.nvl(referenceKey).equals("")) {
			referenceKey = documentLink;
		}

		Connection connection = null;
		try {

			// Insert an audit record into the database.
			String sql = "";
			// The Oracle branch fills SYS_AUDIT_LINK from SYS_AUDIT_SEQ and cuts both extra values
			// to 200 characters. The other branch omits the link column and does not truncate.
			if( context.getDbType() == DatabaseContext.ORACLE_DB ){
				// The link column comes from a sequence
				sql = "insert into sys_audit(SYS_AUDIT_LINK," +
						"COMPANY_NO, RECORD_AUDIT_TRAIL_NO, PROGRAM_NAME, USER_TYPE, " +
						"DOCUMENT_TYPE, DOCUMENT_LINK, DOCUMENT_FIELD, OPERATION, " +
						"ORIGINAL_VALUE, NEW_VALUE, EXTRA_VALUE1, EXTRA_VALUE2, REF_DOCUMENT_TYPE, REF_DOCUMENT_LINK) " +
						"values (SYS_AUDIT_SEQ.nextval," +
						"?,?,?,?," +
						"?,?,?,?," +
						"?,?,SUBSTR(?,1,200),SUBSTR(?,1,200),?,?)";
			} else {
				sql = "insert into sys_audit (COMPANY_NO, RECORD_AUDIT_TRAIL_NO, PROGRAM_NAME, USER_TYPE, " +
						"DOCUMENT_TYPE, DOCUMENT_LINK, DOCUMENT_FIELD, OPERATION, " +
						"ORIGINAL_VALUE, NEW_VALUE, EXTRA_VALUE1, EXTRA_VALUE2, REF_DOCUMENT_TYPE, REF_DOCUMENT_LINK) " +
						"values (?,?,?,?," +
						"?,?,?,?," +
						"?,?,?,?,?,?)";
			}

			connection = context.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			// Both SQL variants have 14 placeholders in the same column order, so this binding
			// sequence serves either one; reordering columns in one variant means reordering these
			// calls.
			int col = 1;
			statement.setString(col++,  companyNo);
			statement.setString(col++,  recordAuditTrailNo);
			statement.setString(col++,  programName);
			statement.setString(col++,  userType);
			statement.setString(col++,  documentType);
			statement.setString(col++,  documentLink);
			statement.setString(col++,  fieldName);
			statement.setString(col++,  operation);
			statement.setString(col++,  originalValue);
			statement.setString(col++,  newValue);
			statement.setString(col++,  extraValue1);
			statement.setString(col++,  extraValue2);
			statement.setString(col++,  referenceType);
			statement.setString(col++,  referenceKey);

			statement.execute();
			statement.close();
		}
		catch( SQLException e ) {
			// The SQL failure is rethrown as EvnoriaException, keeping its text in the message.
			throw new EvnoriaException("Audit record not created: " + e.toString());
		}
		finally {
			// Runs after success or failure; the null check covers the case where getConnection
			// itself failed.
			if (connection != null) {
				context.releaseConnection(connection);
			}
		}
	}

	/**
	 * Write an "Edit" audit record for each field that differs between the two documents.
	 *
	 * @throws EvnoriaException
	 */
	static public void compareAndAudit(XpcSecurity securityDetails,
									   XData xnew, XData xold, String entityName, String recordKey,
									   String auditProgramName, String recordAuditTrailNo, String description) throws EvnoriaException {

		// Only the first element named entityName under the root of the new document is examined,
		// and next() positions the cursor on it before its children are read.
		XNodes xnodes = xnew.getNodes("/*/" + entityName);
		xnodes.next();
		NodeList childs = xnodes.getNode(xnodes.getPos()).getChildNodes();
		String field, v1, v2;
		try {
			for (int i = 0; i < childs.getLength(); i++) {
				field = childs.item(i).getNodeName();
				// DOM gives text and comment nodes names starting with "#", such as "#text", so
				// they are not treated as fields.
				if (field.startsWith("#")) {
					// Ignore this field.
				} else {
					// The old value is read from the same path in the old document. Trimming means
					// "abc " and "abc" count as equal, so they produce no record.
					v1 = xold.getText("/*/" + entityName + "/" + field);
					v2 = xnodes.getText(field);
					if (!v1.trim().equals(v2.trim())) {
						// Each changed field becomes a separate "Edit" record, with the entity
						// name as document type and recordKey as link. A database context is
						// obtained from the security details for every call.
						Audit.writeRecord(securityDetails, MiscInternal.getContextFromSecurity(securityDetails), recordAuditTrailNo, auditProgramName, entityName, recordKey, field, "Edit", v1, v2, null, null);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including one from writeRecord, is rethrown; records written for
			// earlier fields are not removed.
			throw new EvnoriaException("Audit record not created: " + e.toString());
		}
		return;
	}


	/**
	 * Selects sysAudit rows by trimmed document type and link, and returns the recordAuditTrailNo
	 * of the first returned row.
	 */
	static public String getRecordAuditTrailNo(XpcSecurity securityDetails, String documentType, String documentKey) throws EvnoriaException {
		Xpc xpc = new Xpc(securityDetails);

		String entityName = "phinza.D.sysAudit" ;

		String request = "<xpc>\n  <" + entityName + " method=\"select\">\n" +
				" <documentType>"+ XData.xmlFmt(documentType.trim()) + "</documentType>" +
				" <documentLink>" + XData.xmlFmt(documentKey.trim()) + "</documentLink>" +
				"  </"+ entityName + ">\n" +
				"</xpc>";
		XData output = xpc.op(new XData(request));

		return output.getText("/*/*/recordAuditTrailNo");
	}


	static public String getNextAuditTrailNo(XpcSecurity securityDetails) throws EvnoriaException {
		// Draws the next value of the "sysAudit" sequence.
		String recordAuditTrailNo = Sequence.nextNumber(securityDetails, "sysAudit", "0", "0", "0");

		// Record the number against the current transaction
		AuditTransactionTracking at = AuditTransactionTracking.getTransactionObject(securityDetails);
		// Registers the new number with the transaction tracker that writeRecord also consults.
		at.appendAuditTrail(recordAuditTrailNo);

		return recordAuditTrailNo;
	}

	/**
	 * To get Audit data for input document
	 * @param req
	 * @param res
	 * @param module
	 * @param lang
	 * @param documentType
	 * @param documentKey
	 * @return
	 * @throws EvnoriaException
	 */
	static public XData getAuditLogData(HttpServletRequest req, HttpServletResponse res, ServletUiModule module, AltLang lang,
										String documentType, String documentKey) throws EvnoriaException {
		// When no language object is given, one is built from the request; it is used for column
		// headings.
		if (lang == null)
			lang = new AltLang(req, res, "phinza");

		// Rows are matched on the reference columns, so records of other document types written
		// under this reference are included. Ordering by trail number keeps each trail's rows
		// adjacent, which the grouping below relies on.
		String xpc = "<xpc>\n  <phinza.D.sysAudit method=\"select\">\n" +
				"    <refDocumentType>"+XData.xmlFmt(documentType)+"</refDocumentType>\n" +
				"    <refDocumentLink>"+XData.xmlFmt(documentKey)+"</refDocumentLink>\n" +
				"    <orderClause><recordAuditTrailNo orderType='desc'/><documentType orderType='asc'/></orderClause>\n" +
				"  </phinza.D.sysAudit >\n" +
				"</xpc>";
		XData list = module.xpc(req,res,	new XData(xpc), "select;notfound", null);

		XNodes nds = list.getNodes("/*/sysAudit");
		// Starting at "-1" makes the first row always open a group.
		String curFileAuditLink, auditLog, opr, dtm, file, linkDoc, docTypeObj, prevValue, curValue, desc, linkType, linkVal, recordAuditTrailNo = "-1";
		StringBuffer sb = new StringBuffer();
		sb.append("<select>\n");
		DDEntity docEntity;
		// Starts with the requested document type's entity; it is looked up again only when a
		// row's document type differs.
		docEntity = NorbeLio.findEntity("phinza", EntityType.TABLE, documentType);
		boolean isFirst = true;
		while (nds.next()) {
			auditLog = nds.getText("recordAuditTrailNo");
			// A change of trail number closes the previous sysAudit element and opens a new one.
			// The header fields are taken from the group's first row.
			if (!recordAuditTrailNo.equals(auditLog)) {
				if (!isFirst) {
					sb.append("</sysAudit>\n");
				}
				sb.append("<sysAudit>\n");
				dtm = nds.getText("modifiedDate");
				opr = nds.getText("operation");
				linkType = nds.getText("programName");
				// curFileAuditLink holds the user type and file holds the user link here; file is
				// later reused for the field name.
				curFileAuditLink = nds.getText("userType");
				file = nds.getText("userLink");
				linkDoc = nds.getText("refDocumentType");
				linkVal = nds.getText("refDocumentLink");
				String recordType = nds.getText("extraValue1");
				sb.append("<recordAuditTrailNo>"+XData.xmlFmt(auditLog)+"</recordAuditTrailNo>\n");
				sb.append("<modifiedDate>"+XData.xmlFmt(dtm)+"</modifiedDate>\n");
				sb.append("<operation>"+XData.xmlFmt(opr)+"</operation>\n");
				sb.append("<programName>"+XData.xmlFmt(linkType)+"</programName>\n");
				sb.append("<userType>"+XData.xmlFmt(curFileAuditLink)+"</userType>\n");
				sb.append("<userLink>"+XData.xmlFmt(file)+"</userLink>\n");
				sb.append("<refDocumentType>"+XData.xmlFmt(linkDoc)+"</refDocumentType>\n"); //type of reference link document
				sb.append("<refDocumentLink>"+XData.xmlFmt(linkVal)+"</refDocumentLink>\n"); //reference link document
				sb.append("<extraValue1>"+XData.xmlFmt(recordType)+"</extraValue1>\n");
				// A reference description is looked up only when both the reference type and link
				// are non-empty.
				if(!linkDoc.equals("") && !linkVal.equals("")){
					DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkDoc);
					desc = entity.getDescription(req, res, linkVal);
					sb.append("<refDesc>"+XData.xmlFmt(desc)+"</refDesc>\n"); //description/name of linked doc
				}
				// User type "E" resolves the user's name through coEmployee and "C" through
				// coCustomerMaster; other types get no userName element.
				if(curFileAuditLink.equals("E")){
					DDEntity entity = NorbeLio.findEntityWithDBName("D", "phinza", "coEmployee");
					desc = entity.getDescription(req, res, file);

					sb.append("<userName>"+XData.xmlFmt(desc)+"</userName>\n");
				}else if(curFileAuditLink.equals("C")){
					DDEntity entity = NorbeLio.findEntityWithDBName("D", "phinza", "coCustomerMaster");
					desc = entity.getDescription(req, res, file);
					sb.append("<userName>"+XData.xmlFmt(desc)+"</userName>\n");
				}
				isFirst = false;
				recordAuditTrailNo = auditLog;
			}
			docTypeObj = nds.getText("documentType");
			if (docEntity == null || !docTypeObj.equals(docEntity.getName()))
				docEntity = NorbeLio.findEntity("phinza", EntityType.TABLE, docTypeObj);

			file = nds.getText("documentField");
			prevValue = nds.getText("originalValue");
			curValue = nds.getText("newValue");
			String fieldHeading = null;
			if (docEntity != null) {
				// When the field links to another entity, non-empty key values other than "null"
				// are replaced by that entity's description, unless the description is empty.
				DDAttribute colAttribute = docEntity.findAttribute(file);
				DDEntity ent = colAttribute.findLinkedEntity(true);
				if (ent != null) {
					if (!prevValue.equals("") && !prevValue.equals("null")) {
						desc = ent.getDescription(req, res, prevValue);
						if (!desc.equals(""))
							prevValue = desc;
					}
					if (!curValue.equals("") && !curValue.equals("null")) {
						desc = ent.getDescription(req, res, curValue);
						if (!desc.equals(""))
							curValue = desc;
					}
				}

				fieldHeading = colAttribute.g_ColumnHeading(lang);
			}
			opr = nds.getText("operation");
			// For Insert rows, originalValue is overwritten with the document entity's description
			// of the new value.
			if(opr.equals("Insert") && docEntity != null){
				prevValue = docEntity.getDescription(req, res, curValue);
			}
			// Without a heading, the raw field name is shown.
			if (fieldHeading == null || fieldHeading.equals(""))
				fieldHeading = file;
			sb.append("<details>\n");
			sb.append("<operation>"+XData.xmlFmt(opr)+"</operation>\n");
			sb.append("<documentType>"+XData.xmlFmt(docTypeObj)+"</documentType>\n");
			sb.append("<originalValue>"+XData.xmlFmt(prevValue)+"</originalValue>\n");
			sb.append("<newValue>"+XData.xmlFmt(curValue)+"</newValue>\n");
			sb.append("<documentField>"+XData.xmlFmt(fieldHeading)+"</documentField>\n");
			sb.append("</details>\n");
		}
		// The last group is closed only if one was opened; no rows yields just an empty select
		// element.
		if (!isFirst) {
			sb.append("</sysAudit>\n");
		}
		sb.append("</select>");
		return new XData(sb.toString());
	}
}

package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcSecurity;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/**
 * The audit state of a login: whether changes are written to the audit trail (sys_audit),
 * which entities are left out (those whose data-dictionary entity does not have auditEnabled
 * set), and the audit trail numbers written since the last flush, so that a reason for the
 * change can be added to them afterwards (flushAuditBuffer).
 */
public class AuditTransactionTracking implements Serializable {
	private static final long serialVersionUID = 6001488412853004962L;
	static Logger logger = LoggerFactory.getLogger(AuditTransactionTracking.class);

	/** Name of the login value that holds this object */
	private static final String SECURITY_VALUE_NAME = "norbelio.misc.AuditTransactionTracking";

	/**
	 * Starts active; nothing in this class turns it off.
	 */
	private boolean trackingActive = true;
	private String referenceType = "";
	private String referenceLink = "";
	/**
	 * Replaced by a new list after a successful flush, never cleared in place.
	 */
	private Vector<String> auditTrailNos = new Vector<String>();

	/**
	 * The tracking object of a login, created the first time it is asked for.
	 */
	public static AuditTransactionTracking getTransactionObject(XpcSecurity securityDetails) {
		// Kept as a login value, so all requests under one login share one list of audit trail
		// numbers.
		AuditTransactionTracking at = (AuditTransactionTracking) securityDetails.getValue(SECURITY_VALUE_NAME);
		if (at == null) {
			at = new AuditTransactionTracking();
			securityDetails.setValue(SECURITY_VALUE_NAME, at);
		}
		return at;
	}

	public boolean isTrackingActive() {
		return trackingActive;
	}

	/**
	 * True if changes of this entity (its short name, e.g. "coPageNumbers") are not audited:
	 * the entity is not in the data dictionary, or auditEnabled is not set for it.
	 */
	public boolean isEntityExcludedForAudit(String entityName) {
		try {
			// Looked up by short name as a "D" entity in the application's own scope.
			DDEntity entity = NorbeLio.findEntity("D", TtConfig.APPLICATION_CONTEXT_NAME, entityName);
			return entity == null || !entity.getAuditEnabled();
		} catch (Exception e) {
			logger.warn("Cannot tell whether entity " + entityName + " is audited: " + e);
			// If the data dictionary cannot be read, the entity counts as excluded, so the change
			// goes unaudited instead of failing.
			return true;
		}
	}

	/** The document the current changes belong to (empty when none is set). */
	public String getReferenceType() {
		return referenceType;
	}

	public String getReferenceLink() {
		return referenceLink;
	}

	/**
	 * Record an audit trail number written under this login.
	 */
	public void appendAuditTrail(String recordAuditTrailNo) {
		auditTrailNos.addElement(recordAuditTrailNo);
	}

	/**
	 * Write the reason for the change (&lt;reasonForChange&gt; of inputData) into the audit
	 * records written since the last flush, and start a new list.
	 */
	public static void flushAuditBuffer(HttpServletRequest req, HttpServletResponse res, XData inputData)
			throws EvnoriaException {
		XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE);
		if (securityDetails == null) {
			throw new EvnoriaException("Cannot record the reason for change: not logged in");
		}
		String reasonForChange = inputData.getText("/*/reasonForChange");
		AuditTransactionTracking at = getTransactionObject(securityDetails);
		// Nothing written since the last flush: the database is not touched and the reason is
		// dropped.
		if (at.auditTrailNos.size() == 0) {
			return;
		}

		DatabaseContext context = MiscInternal.getContextFromSecurity(securityDetails);
		Connection con = context.getConnection();
		try {
			PreparedStatement ps = con.prepareStatement(
					"update sys_audit set EXTRA_VALUE1=? where RECORD_AUDIT_TRAIL_NO=?");
			// Every record written since the last flush gets the same reason.
			for (String recordAuditTrailNo : at.auditTrailNos) {
				ps.setString(1, reasonForChange);
				ps.setString(2, recordAuditTrailNo);
				ps.executeUpdate();
			}
			ps.close();
			// Only after every update has succeeded; if one fails, the numbers stay and the next
			// flush writes them again.
			at.auditTrailNos = new Vector<String>();
		} catch (SQLException e) {
			throw new EvnoriaException("Could not record the reason for change: " + e);
		} finally {
			// The connection is released on every path once it has been obtained.
			context.releaseConnection(con);
		}
	}
}

/*
 * Brings employee, user and contact records into line with each input row of user code, work
 * email, employee id and names, by sending XML put and select requests through one Xpc handle.
 * transform checks that all six input columns exist and logs in once. For each row it calls
 * checkEmployeeUserAndContact, which loads the employee by id and the user by code and then
 * updates, creates or reports a conflict. The text that comes back decides whether the row goes to
 * the update output, the error output or neither. The helpers count a reply root of "done" as a
 * successful put and "select" as a select that found a record.
 */
package norbelio.transform;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.TtConfig;

/**
 * Keep the user table in sync with the employee table.
 */
public class TransformPlugin_employeeUpdate implements TransformPlugin {

	/**
	 * Reads inputs[0] and fills outputs[0] with updates and outputs[1] with errors. Each output
	 * has seven columns: the six input fields plus the result text. A missing column or a failed
	 * login throws before any request is sent. A TransformException raised while handling a row is
	 * not caught here, so it ends the whole run.
	 */
	@Override
	public String transform(XNodes def, TransformParams files) throws TransformException {

		// Extract the inputs
		TransformData data = files.inputs[0];

		// Create the output structure
		String[] names = {"userCode", "workEmail", "employeeId", "firstName", "lastName", "displayName", "result"};
		// Both tables use the same names, so error rows and update rows have the same layout.
		TransformData updates = new TransformData(names);
		TransformData errors = new TransformData(names);
		files.outputs[0] = updates;
		files.outputs[1] = errors;
		// These are separate row cursors, so each output fills from row 0 with no gaps, whichever
		// input row produced the entry.
		int errorCnt = 0;
		int updateCnt = 0;
		
		// Get the column numbers of the attributes we need.
		int userCodeCol = data.getColumnNo("userCode");
		// All column lookups run before login, so malformed input fails without contacting the
		// server.
		if (userCodeCol < 0) throw new TransformException("missing input column userCode");
		int workEmailCol = data.getColumnNo("workEmail");
		if (workEmailCol < 0) throw new TransformException("missing input column workEmail");
		int employeeIdCol = data.getColumnNo("employeeId");
		if (employeeIdCol < 0) throw new TransformException("missing input column employeeId");
		int firstNameCol = data.getColumnNo("firstName");
		if (firstNameCol < 0) throw new TransformException("missing input column firstName");
		int lastNameCol = data.getColumnNo("lastName");
		if (lastNameCol < 0) throw new TransformException("missing input column lastName");
		int displayNameCol = data.getColumnNo("displayName");
		if (displayNameCol < 0) throw new TransformException("missing input column displayName");
		
		
		// Make sure we have an internal security token.
		Xpc xpc;
		XpcSecurity securityDetails;
		// The login uses the internal credentials from TtConfig, and the resulting Xpc handle is
		// reused for every request in the run.
		try {
			// Setup an internal security details in an XPCSecurity class.
			securityDetails = XpcLogin.login("norbelio.admin", TtConfig.getInternalLoginName(), TtConfig.getInternalLoginPassword());

			// Create an XPC API for this user
			xpc = new Xpc(securityDetails);		
		} catch (EvnoriaException e) {
			// Wrapping leaves TransformException as the only checked exception; the cause survives
			// only as text.
			throw new TransformException("Could not get security details and XPC handle: " + e);
		}
		
		for (int i = 0; i < data.getNumRows(); i++) {
			String userCode = data.getString(i, userCodeCol);
			String workEmail = data.getString(i, workEmailCol);
			String employeeId = data.getString(i, employeeIdCol);
			String firstName = data.getString(i, firstNameCol);
			String lastName = data.getString(i, lastNameCol);
			String displayName = data.getString(i, displayNameCol);
			// Each row is echoed to standard output before it is processed, which gives a progress
			// trace.
			System.out.println("->" + userCode + ", " + workEmail + ", " + employeeId + ", " + firstName + ", " + lastName + ", " + displayName);
			String result = checkEmployeeUserAndContact(xpc, userCode, employeeId, workEmail, firstName, lastName, displayName);
			// Messages from the update helpers end in ")\n", so trailing newlines are stripped.
			// For example, "Updated user (fullname)\n" becomes "Updated user (fullname)". Newlines
			// between joined messages remain.
			while (result.endsWith("\n")) {
				result = result.substring(0, result.length() - 1);
			}
			
			// Write this row to the right output file
			if (result.startsWith("Error:")) {
				// A result that starts with "Error:" goes to the errors output; when two errors
				// are joined, only the first line needs that prefix.
				int col = 0;
				errors.setValue(errorCnt, col++, userCode);
				errors.setValue(errorCnt, col++, workEmail);
				errors.setValue(errorCnt, col++, employeeId);
				errors.setValue(errorCnt, col++, firstName);
				errors.setValue(errorCnt, col++, lastName);
				errors.setValue(errorCnt, col++, displayName);
				errors.setValue(errorCnt, col++, result);
				errorCnt++;
			} else if (result.trim().equals("")) { 
				// Nothing happened - this employee looks OK
			} else {
				// Any other text that is not blank means something was created or changed, so the
				// row goes to updates with that text as its result.
				int col = 0;
				updates.setValue(updateCnt, col++, userCode);
				updates.setValue(updateCnt, col++, workEmail);
				updates.setValue(updateCnt, col++, employeeId);
				updates.setValue(updateCnt, col++, firstName);
				updates.setValue(updateCnt, col++, lastName);
				updates.setValue(updateCnt, col++, displayName);
				updates.setValue(updateCnt, col++, result);
				updateCnt++;
			}
		}
		
		// An output with no rows is set to null rather than left as an empty table.
		if (updateCnt == 0) {
			files.outputs[0] = null;
		}
		if (errorCnt == 0) {
			files.outputs[1] = null;
		}

		return "done";
	}

	
	/**
	 * Picks one of four cases from the two lookups: both found, employee only, user only, or
	 * neither. It returns "" when nothing changed, text starting "Error:" on a conflict, and
	 * otherwise a description of what was added or updated.
	 */
	private String checkEmployeeUserAndContact(Xpc xpc, String userCode, String employeeId, String workEmail, String firstName, String lastName, String displayName) throws TransformException {
		try {
			XData employeeDetails = loadEmployee(xpc, employeeId);
			XData userDetails = loadUser(xpc, userCode);

			// The employee with this id exists.
			if (employeeDetails != null) {
				if (userDetails != null) {
					// Both employee and user exist
					String coEmployeeLink = employeeDetails.getText("/*/*/coEmployeeLink");
					String userLink = userDetails.getText("/*/*/userLink");
					// The employee's coEmployeeLink must equal the user's userLink for the two
					// records to belong together. When they match, the three updates run in turn
					// and their messages are concatenated. Each update returns "" when unchanged,
					// so an overall "" means no change.
					if (coEmployeeLink.equals(userLink)) {
						// Both records are OK
						String message = "";
						message += updateEmployee(xpc, userCode, employeeId, workEmail, firstName, lastName, displayName, employeeDetails);
						message += updateUser(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName, userDetails);
						message += updateContact(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName, userDetails);
						return message;
					}
					
					// Report any error we find
					String otherEmployeeId = getEmployeeId(xpc, userLink);
					// On a mismatch, the error names the employee that the user's userLink points
					// to, as found by getEmployeeId.
					String error = "Error: user code '" + userCode + "' is used by employee '" + otherEmployeeId + "'";
					// Also checks whether this employee is linked to a user under a different
					// code, and adds a second error line if so.
					String otherUserCode = employeeMapsOntoAnotherUser(xpc, coEmployeeLink, userCode);
					if (otherUserCode != null) {
						error += "\nError: employee '" + employeeId + "' uses user code '" + otherUserCode + "'";
					}
					return error;
					
				} else {
					// This employee exists, but the user code does not.
					String coEmployeeLink = employeeDetails.getText("/*/*/coEmployeeLink");
					// Before creating a user, this refuses if the employee already has an
					// employee-type user under another code, so one employee does not end up
					// linked to two users.
					String otherUserCode = employeeMapsOntoAnotherUser(xpc, coEmployeeLink, userCode);
					if (otherUserCode != null) {
						return "Error: employee '" + employeeId + "' has a different user code (" + otherUserCode + ")";
					}
					
					// Create the required user
					String message = "";
					// createUser throws on failure, so the "Added user" text is only built once
					// the user exists. The employee fields and the contact are then brought up to
					// date.
					createUser(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName);
					message += "Added user '" + userCode + "'";
					message += updateEmployee(xpc, userCode, employeeId, workEmail, firstName, lastName, displayName, employeeDetails);
					message += updateContact(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName, employeeDetails);
					return message;
				}
			}
			
			
			// Reached only when no employee with this id was found.
			if (userDetails != null) {
				// This user exists, but the employee does not.
				String coEmployeeLink = userDetails.getText("/*/*/userLink");
				// The user's userLink is used as a coEmployeeLink to name the employee that owns
				// this user code.
				String otherEmployeeId = getEmployeeId(xpc, coEmployeeLink);
				return "Error: user code '" + userCode + "' is used by a employee '" + otherEmployeeId + "'";
			}
			
			// This employee does not exists in the current system. Add it.
			String coEmployeeLink = createEmployee(xpc, userCode, employeeId, workEmail, firstName, lastName, displayName);
			
			// Add a user table entry for the employee
			createUser(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName);
			
			// Add the contact details
			createContact(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName);
			// Reaching this point means the employee, the user and the contact were created in
			// that order. The employee must come first because its returned coEmployeeLink becomes
			// the userLink of the user and the ownerStringLink of the contact.
			return "Added user '" + userCode + "'\nAdded employee '" + employeeId + "'\nAdded contact details";
			
		} catch (EvnoriaException e) {
			// The helpers already throw TransformException; this catch covers EvnoriaException
			// from the getText calls made directly in this method.
			throw new TransformException("Error updating details: " + e);
		}
	}


	/**
	 * Sends a put without a coEmployeeLink and returns the link given in the reply. An empty link
	 * is raised as an EvnoriaException so the catch below adds its prefix.
	 */
	private String createEmployee(Xpc xpc, String userCode, String employeeId, String workEmail, String firstName, String lastName, String displayName) throws TransformException {
		try {
			
			// Create a record in coEmployee
			String entityName = "phinza.D.coEmployee";
			// Input values pass through XData.xmlFmt, while fixed values such as companyNo and
			// notifyBy are written as literals.
			String xml = "<xpc>\n" +
					"  <" + entityName + " method=\"put\">\n" +
					"    <companyNo>1</companyNo>\n" +
					"    <employeeId>" + XData.xmlFmt(employeeId) + "</employeeId>\n" +
					"    <displayName>" + XData.xmlFmt(displayName) + "</displayName>\n" +
					"    <firstName>" + XData.xmlFmt(firstName) + "</firstName>\n" +
					"    <lastName>" + XData.xmlFmt(lastName) + "</lastName>\n" +
					"    <notifyBy>5</notifyBy>\n" +
					"  </" + entityName + ">\n" +
					"</xpc>";
			XData result = xpc.op(new XData(xml));
			// Any reply root other than "done" is reported as a failed create.
			if (! result.getRootType().equals("done")) throw new TransformException("Could not create coEmployee record");
			
			// Get the coEmployeeLink of the newly created record from the reply
			String coEmployeeLink = result.getText("/*/coEmployeeLink");
			// Thrown as EvnoriaException so that it is rewrapped with the "Could not update
			// coEmployee" prefix below.
			if (coEmployeeLink.equals("")) throw new EvnoriaException("Internal Error: could not find new coEmployeeLink");
			return coEmployeeLink;
			
		} catch (EvnoriaException e) {
			throw new TransformException("Could not update coEmployee: " + e);
		}
	}

	
	/**
	 * Creates an EM contact owned by the employee through ownerStringLink. displayName fills both
	 * contactName and displayName; userCode, employeeId, firstName and lastName are not written.
	 */
	private void createContact(Xpc xpc, String coEmployeeLink, String userCode, String employeeId, String workEmail, String firstName, String lastName, String displayName) throws TransformException {
		try {
			
			// Create a record in coContactMaster
			String entityName = "phinza.D.coContactMaster";
			String xml = "<xpc>\n" +
					"  <" + entityName + " method=\"put\">\n" +
					"    <contactType>EM</contactType>\n" +
					"    <ownerStringLink>" + XData.xmlFmt(coEmployeeLink) + "</ownerStringLink>\n" +
					"    <priority>N</priority>\n" +
					"    <contactName>" + XData.xmlFmt(displayName) + "</contactName>\n" +
					"    <displayName>" + XData.xmlFmt(displayName) + "</displayName>\n" +
					"    <workEmail>" + XData.xmlFmt(workEmail) + "</workEmail>\n" +
					"  </" + entityName + ">\n" +
					"</xpc>";
			XData result = xpc.op(new XData(xml));
			if (! result.getRootType().equals("done")) throw new TransformException("Could not create coContactMaster record");
			
		} catch (EvnoriaException e) {
			throw new TransformException("Could not update coEmployee: " + e);
		}
	}

	
	/**
	 * Creates the user with userLink set to the employee's link, which is the field that loadUser
	 * and employeeMapsOntoAnotherUser later match on. The full name is taken from displayName.
	 */
	private void createUser(Xpc xpc, String coEmployeeLink, String userCode, String employeeId, String workEmail, String firstName, String lastName, String displayName) throws TransformException {
		try {
			
			// Create a record in sysUserMaster
			String entityName = "phinza.D.sysUserMaster";
			String xml = "<xpc>\n" +
					"  <" + entityName + " method=\"put\">\n" +
					"    <companyNo>1</companyNo>\n" +
					"    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n" +
					"    <fullname>" + XData.xmlFmt(displayName) + "</fullname>\n" +
					"    <userType>E</userType>\n" +
					"    <userLink>" + XData.xmlFmt(coEmployeeLink) + "</userLink>\n" +
					"    <administrator>N</administrator>\n" +
					"    <system>N</system>\n" +
					"    <language>EN</language>\n" +
					"    <appearance>itcBlue</appearance>\n" +
					"  </" + entityName + ">\n" +
					"</xpc>";
			XData result = xpc.op(new XData(xml));
			if (! result.getRootType().equals("done")) throw new TransformException("Could not create sysUserMaster record");
			
		} catch (EvnoriaException e) {
			throw new TransformException("Could not update sysUserMaster: " + e);
		}
	}

	
	/**
	 * Compares four stored fields with the input and sends a put keyed by coEmployeeLink that
	 * holds only the fields that differ. For example, if only lastName differs, stored "Smyth"
	 * against input "Smith", the result is "Updated employee (last name)\n".
	 */
	private String updateEmployee(Xpc xpc, String userCode, String employeeId, String workEmail, String firstName, String lastName, String displayName, XData employeeDetails) throws TransformException {
		try {
			String coEmployeeLink = employeeDetails.getText("/*/*/coEmployeeLink");
			String currentEmployeeId = employeeDetails.getText("/*/*/employeeId");
			String currentFirstName = employeeDetails.getText("/*/*/firstName");
			String currentLastName = employeeDetails.getText("/*/*/lastName");
			String currentDisplayName = employeeDetails.getText("/*/*/displayName");
			
			boolean changed = false;
			String message = "Updated employee (";
			// sep starts empty and becomes ", " after the first changed field, so the list reads
			// "displayName, first name" with no leading comma.
			String sep = "";
			
			// Update the record in coEmployee, with only the changed fields
			String entityName = "phinza.D.coEmployee";
			String xml = "<xpc>\n" +
					"  <" + entityName + " method=\"put\">\n" +
					"    <companyNo>1</companyNo>\n" +
					"    <coEmployeeLink>" + XData.xmlFmt(coEmployeeLink) + "</coEmployeeLink>\n";
					if (! currentEmployeeId.equals(employeeId)) { xml += "    <employeeId>" + XData.xmlFmt(employeeId) + "</employeeId>\n"; changed = true; message += sep + "employeeId"; sep = ", "; }
					if (! currentDisplayName.equals(displayName)) { xml += "    <displayName>" + XData.xmlFmt(displayName) + "</displayName>\n"; changed = true; message += sep + "displayName"; sep = ", "; }
					if (! currentFirstName.equals(firstName)) { xml += "    <firstName>" + XData.xmlFmt(firstName) + "</firstName>\n"; changed = true; message += sep + "first name"; sep = ", "; }
					if (! currentLastName.equals(lastName)) { xml += "    <lastName>" + XData.xmlFmt(lastName) + "</lastName>\n"; changed = true; message += sep + "last name"; sep = ", "; }
					xml += "  </" + entityName + ">\n" +
					"</xpc>";
			// When nothing differs, no request is sent and "" is returned, which transform treats
			// as nothing to report.
			if (! changed) return "";
			XData result = xpc.op(new XData(xml));
			if (! result.getRootType().equals("done")) throw new TransformException("Could not update coEmployee record");
			message += ")\n";
			return message;
			
		} catch (EvnoriaException e) {
			throw new TransformException("Could not update coEmployee: " + e);
		}
	}


	/**
	 * Selects the EM contact owned by the employee link. A "notfound" reply leads to creation; any
	 * other reply is read as an existing contact and updated field by field. Both contactName and
	 * displayName are compared against the input displayName.
	 */
	private String updateContact(Xpc xpc, String coEmployeeLink, String userCode, String employeeId, String workEmail, String firstName, String lastName, String displayName, XData employeeDetails) throws TransformException {
		try {
			String entityName;
			String xml;

			XData contactDetails;
				
			// Load the contact entry, based on the coEmployeeLink
			entityName = "phinza.D.coContactMaster";
			xml = "<xpc>\n" +
					"  <" + entityName + " method=\"select\">\n" +
					"    <contactType>EM</contactType>\n" +
					"    <ownerStringLink>" + XData.xmlFmt(coEmployeeLink) + "</ownerStringLink>\n" +
					"  </" + entityName + ">\n" +
					"</xpc>";
			contactDetails = xpc.op(new XData(xml));
			if (contactDetails.getRootType().equals("notfound")) {
				// No contact details, so create them
				createContact(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName);
				return "Added contact details";

			} else {
				// Contact details already exist, so update them as necessary
				String coContactMasterLink = contactDetails.getText("/*/*/coContactMasterLink");
				String currentContactName = contactDetails.getText("/*/*/contactName");
				String currentDisplayName = contactDetails.getText("/*/*/displayName");
				String currentWorkEmail = contactDetails.getText("/*/*/workEmail");
				
				String message = "Updated contact details (";
				String sep = "";
				boolean changed = false;
				
				// Update the record, by coContactMasterLink
				entityName = "phinza.D.coContactMaster";
				// The update is keyed by the coContactMasterLink read from the select reply, not
				// by the owner link.
				xml = "<xpc>\n" +
						"  <" + entityName + " method=\"put\">\n" +
						"    <coContactMasterLink>" + XData.xmlFmt(coContactMasterLink) + "</coContactMasterLink>\n";
						if (! currentContactName.equals(displayName)) { xml += "    <contactName>" + XData.xmlFmt(displayName) + "</contactName>\n"; changed = true; message += sep + "contact name"; sep = ", "; }
						if (! currentDisplayName.equals(displayName)) { xml += "    <displayName>" + XData.xmlFmt(displayName) + "</displayName>\n"; changed = true; message += sep + "display name"; sep = ", "; }
						if (! currentWorkEmail.equals(workEmail)) { xml += "    <workEmail>" + XData.xmlFmt(workEmail) + "</workEmail>\n"; changed = true; message += sep + "work email"; sep = ", "; }
						xml += "  </" + entityName + ">\n" +
						"</xpc>";
				if (! changed) return "";
				XData result = xpc.op(new XData(xml));
				if (! result.getRootType().equals("done")) throw new TransformException("Could not update coContactMaster record");
				message += ")\n";
				return message;
			}
			
		} catch (EvnoriaException e) {
			throw new TransformException("Could not update coEmployee: " + e);
		}
	}
	

	/**
	 * Compares only the stored fullname, against the input displayName, and sends a put keyed by
	 * companyNo and userCode.
	 */
	private String updateUser(Xpc xpc, String coEmployeeLink, String userCode, String employeeId, String workEmail, String firstName, String lastName, String displayName, XData userDetails) throws TransformException {
		try {
			String currentDisplayName = userDetails.getText("/*/*/fullname");
			
			String message = "Updated user (";
			String sep = "";
			boolean changed = false;
			
			// Update the record in sysUserMaster, by userCode
			String entityName = "phinza.D.sysUserMaster";
			String xml = "<xpc>\n" +
					"  <" + entityName + " method=\"put\">\n" +
					"    <companyNo>1</companyNo>\n" +
					"    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n";
					
					if (! currentDisplayName.equals(displayName)) { changed = true; message += sep + "fullname"; sep = ", ";
						xml += "    <fullname>" + XData.xmlFmt(displayName) + "</fullname>\n";
					}
					xml += "  </" + entityName + ">\n" +
					"</xpc>";
			// If there's no change, don't submit anything
			if (! changed) return "";
			
			// Submit the update
			XData result = xpc.op(new XData(xml));
			if (! result.getRootType().equals("done")) throw new TransformException("Could not update sysUserMaster record");
			message += ")\n";
			return message;
			
		} catch (EvnoriaException e) {
			throw new TransformException("Could not update sysUserMaster: " + e);
		}
	}


	/**
	 * Selects the employee by link and returns its employeeId, or null for any reply root other
	 * than "select".
	 */
	private String getEmployeeId(Xpc xpc, String coEmployeeLink) throws TransformException {
		try {
			// Look up the employee by coEmployeeLink
			String entityName = "phinza.D.coEmployee";
			String xml = "<xpc>\n" +
					"  <" + entityName + " method=\"select\">\n" +
					"    <coEmployeeLink>" + XData.xmlFmt(coEmployeeLink) + "</coEmployeeLink>\n" +
					"  </" + entityName + ">\n" +
					"</xpc>";
			XData employeeDetails = xpc.op(new XData(xml));
			if (! employeeDetails.getRootType().equals("select")) return null;
			return employeeDetails.getText("/*/*/employeeId");
			
		} catch (EvnoriaException e) {
			throw new TransformException("Could not select sysUserMaster: " + e);
		}
	}
	
	private XData loadEmployee(Xpc xpc, String employeeId) throws TransformException {
		try {
			String entityName;
			String xml;
			
			// Check if the employee exists
			entityName = "phinza.D.coEmployee";
			xml = "<xpc>\n" +
					"  <" + entityName + " method=\"select\">\n" +
					"    <companyNo>1</companyNo>\n" +
					"    <employeeId>" + XData.xmlFmt(employeeId) + "</employeeId>\n" +
					"  </" + entityName + ">\n" +
					"</xpc>";
			XData employeeDetails = xpc.op(new XData(xml));
			if (! employeeDetails.getRootType().equals("select")) return null;
			return employeeDetails;
			
		} catch (EvnoriaException e) {
			throw new TransformException("Could not select coEmployee: " + e);
		}
	}

	
	/**
	 * Finds the employee-type user whose userLink is this employee link. Returns null when no such
	 * user exists or its code equals userCode, and otherwise returns the other code. For example,
	 * if the link is held by "jsmith" and the row says "john.smith", this returns "jsmith".
	 */
	private String employeeMapsOntoAnotherUser(Xpc xpc, String coEmployeeLink, String userCode) throws TransformException {
		try {
			String entityName = "phinza.D.sysUserMaster";
			String xml = "<xpc>\n" +
					"  <" + entityName + " method=\"select\">\n" +
					"    <companyNo>1</companyNo>\n" +
					"    <userType>E</userType>\n" +
					"    <userLink>" + XData.xmlFmt(coEmployeeLink) + "</userLink>\n" +
					"  </" + entityName + ">\n" +
					"</xpc>";
			XData userDetails = xpc.op(new XData(xml));
			boolean found = userDetails.getRootType().equals("select");
			if (! found) return null;
			String tmpUserCode = userDetails.getText("/select/sysUserMaster/userCode");
			if (tmpUserCode.equals(userCode)) return null;
			return tmpUserCode;
			
		} catch (EvnoriaException e) {
			throw new TransformException("Could not select sysUserMaster: " + e);
		}
	}
	
	
	/**
	 * Only users of type E with this code match, so a code held by a user of another type counts
	 * as not found here.
	 */
	private XData loadUser(Xpc xpc, String userCode) throws TransformException {
		try {
			String entityName = "phinza.D.sysUserMaster";
			String xml = "<xpc>\n" +
					"  <" + entityName + " method=\"select\">\n" +
					"    <companyNo>1</companyNo>\n" +
					"    <userType>E</userType>\n" +
					"    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n" +
					"  </" + entityName + ">\n" +
					"</xpc>";
			XData userDetails = xpc.op(new XData(xml));
			if (! userDetails.getRootType().equals("select")) return null;
			return userDetails;
			
		} catch (EvnoriaException e) {
			throw new TransformException("Could not select sysUserMaster: " + e);
		}
	}
	
}

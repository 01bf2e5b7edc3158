/*
 * Declares a select mapping for phinza.V.userMaster over sys_user_master. When the request's root
 * method attribute is "fullDetails", the linked co_employee columns are added to the same
 * sysUserMaster level through userLink. Any other method, or none, yields only the user columns.
 */
package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.MiscInternal;

public class UserMasterSelectPlugin extends SelectPluggin
{

	/**
	 * The database context is resolved on each call from the security details passed in.
	 */
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}
	
	@Override
	public void initialize(XpcSecurity securityDetails, XData inputData)
						throws XpcException
	{
		// The method may be null here. The check below tests for null before comparing, so a
		// missing attribute leaves only the user columns.
		String method = inputData.getRootElement().getAttribute("method");
		
		mapEntity("phinza.V.userMaster");
		addLevel("sysUserMaster");		
				
		mapTable("sys_user_master", "sysUserMaster", null);				
		mapColumn("company_no", "companyNo", "companyNo", true, true);				
		mapColumn("user_code", "userCode", "userCode", true, true);				
		mapColumn("fullname", "fullname", "fullname", false, true);				
		mapColumn("user_type", "userType", "userType", false, true);				
		mapColumn("user_link", "userLink", "userLink", false, true);				
		mapColumn("notes", "notes", "notes", false, true);				
		// The password column is mapped without a field name, so it is not part of the selected
		// record.
		mapColumn("password", null, "password", false, true);				
		mapColumn("administrator", "administrator", "administrator", false, true);				
		mapColumn("system", "system", "system", false, true);				
		mapColumn("language", "language", "language", false, true);				
		mapColumn("initial_menu", "initialMenu", "initialMenu", false, true);				
		mapColumn("appearance", "appearance", "appearance", false, true);				
		mapColumn("line_speed", "lineSpeed", "lineSpeed", false, true);				
		// The fsa_pseudo_delete column is exposed under the field name ttPseudoDelete.
		mapColumn("fsa_pseudo_delete", "ttPseudoDelete", "ttPseudoDelete", false, true);	
		
		
		if(method != null && method.equals("fullDetails")) {
			
			// No new level is added here, so the employee columns become part of the sysUserMaster
			// level itself, matched on userLink equalling coEmployeeLink.
			mapTable("co_employee", "coEmployee", null);
			mapColumn("co_employee_link", "coEmployeeLink", "coEmployeeLink", true, true);
			mapColumn("employee_id", "employeeId", "employeeId", true, true);
			mapColumn("display_name", "displayName", "displayName", false, true);
			mapColumn("position", "position", "position", false, true);
			mapColumn("department_no", "departmentNo", "departmentNo", false, true);
			mapColumn("employee_status", "employeeStatus", "employeeStatus", false, true);
			addJoin("sysUserMaster", "userLink", "coEmployee", "coEmployeeLink");
		}
		
		
	}
}

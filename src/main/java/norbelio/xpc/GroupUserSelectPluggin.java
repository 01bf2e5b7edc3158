/*
 * Declares a flat select mapping for phinza.V.groupUser with one level that chains four tables.
 * Each group-to-user row in sys_group_map is joined to its group in sys_user_group, to the user
 * record in sys_user_master, and to the co_employee row that the user links to. The group and user
 * details go into the same level instead of a nested one.
 */
package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.MiscInternal;

public class GroupUserSelectPluggin extends SelectPluggin
{
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}
	public void initialize(XpcSecurity securityDetails, XData inputData)
						throws XpcException
	{	
		// Entity
		mapEntity("phinza.V.groupUser");
		addLevel("groupUser");		
			mapTable("sys_group_map", "groupMap", null);				
			mapColumn("sys_group_map_link", "sysGroupMapLink", "sysGroupMapLink", true, true);				
			mapColumn("group_code", "groupCode", "groupCode", false, true);				
			mapColumn("user_code", "userCode", "userCode", false, true);				
										
				mapTable("sys_user_group", "sysUserGroup", null);				
				// The second argument is null, yet the company join below still names this column
				// by its third argument, companyNo.
				mapColumn("company_no", null, "companyNo", true, true);				
				mapColumn("group_code", "groupCode", "groupCode", true, true);				
				mapColumn("name", "groupName", "groupName", false, true);				
				mapColumn("email_address", "emailAddress", "emailAddress", false, true);				
				addJoin("groupMap", "groupCode", "sysUserGroup", "groupCode");
				
				mapTable("sys_user_master", "sysUserMaster", null);				
				mapColumn("company_no", "companyNo", "companyNo", true, true);				
				mapColumn("user_code", "userCode", "userCode", true, true);				
				mapColumn("user_type", "userType", "userType", false, true);				
				mapColumn("user_link", "userLink", "userLink", false, true);				
				// Both joins apply to the user. The user must be in the same company as the group
				// and must have the map row's user code.
				addJoin("sysUserGroup", "companyNo", "sysUserMaster", "companyNo");
				addJoin("groupMap", "userCode", "sysUserMaster", "userCode");
				
				mapTable("co_employee", "coEmployee", null);				
				mapColumn("co_employee_link", "coEmployeeLink", "coEmployeeLink", true, true);				
				mapColumn("company_no", null, "companyNo", true, true);				
				mapColumn("employee_id", "employeeId", "employeeId", true, true);				
				mapColumn("display_name", "displayName", "displayName", false, true);				
				mapColumn("display_name_alt_lang", "displayNameAltLang", "displayNameAltLang", false, true);				
				// The employee is matched on company as well as on the user's userLink equalling
				// coEmployeeLink.
				addJoin("sysUserMaster", "companyNo", "coEmployee", "companyNo");
				addJoin("sysUserMaster", "userLink", "coEmployee", "coEmployeeLink");
	
	
	}




}

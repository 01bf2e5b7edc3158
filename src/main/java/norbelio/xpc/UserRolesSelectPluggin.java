/*
 * Declares a select mapping for phinza.V.userRoles. A userRoles level lists the sys_user_roles
 * rows, and a nested roleDetails level adds each role's name from sys_roles by role code. The
 * context comes from the caller's security details.
 */
package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.MiscInternal;

public class UserRolesSelectPluggin extends SelectPluggin
{
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}
	public void initialize(XpcSecurity securityDetails, XData inputData)
						throws XpcException
	{	
		// Entity
		mapEntity("phinza.V.userRoles");
		addLevel("userRoles");		
		
			mapTable("sys_user_roles", "userRoles", null);
			mapColumn("sys_user_roles_link", "sysUserRolesLink", "sysUserRolesLink", true, true);
			mapColumn("user_code", "userCode", "userCode", false, true);
			mapColumn("role_code", "roleCode", "roleCode", false, true);
			
			addLevel("roleDetails");
				mapTable("sys_roles", "sysRoles", null);
				mapColumn("role_code", "roleCode", "roleCode", false, true);
				mapColumn("name", "name", "name", false, true);
				// Only this join, on roleCode, ties the nested roleDetails rows to their parent
				// userRoles row.
				addJoin("userRoles", "roleCode", "sysRoles", "roleCode");
	
	
	}
}

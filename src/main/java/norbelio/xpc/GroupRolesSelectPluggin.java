package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.MiscInternal;

/**
 * Fixed mapping that is not read from the repository: group roles joined to their role details.
 */
public class GroupRolesSelectPluggin
	extends SelectPluggin
{
	/**
	 * This method is passed details of the security context for this
	 * operation.  It is expected to return a properly configured DatabaseContext
	 * object for this operation.
	 */
	@Override
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}

	/**
	 * This method is passed the XML input for this operation. InputData will
	 * be the node following the "entity" tag.
	 */
	@Override
	public void initialize(XpcSecurity securityDetails, XData inputData) throws XpcException 
	{
		// Each addLevel is followed by the table and columns that belong to that level.
		mapEntity("phinza.V.groupRoles");
		addLevel("groupRoles");
		mapTable("sys_group_roles", "groupRoles", null);
		// sys_group_roles_link is the only column flagged as primary key in either table.
		mapColumn("sys_group_roles_link", "sysGroupRolesLink", "sysGroupRolesLink", true, true);
		mapColumn("group_code", "groupCode", "groupCode", false, true);
		mapColumn("role_code", "roleCode", "roleCode", false, true);

		addLevel("roleDetails");
		mapTable("sys_roles", "sysRoles", null);
		mapColumn("role_code", "roleCode", "roleCode", false, true);
		mapColumn("name", "name", "name", false, true);
		
		// Joins groupRoles.roleCode to sysRoles.roleCode, using the table aliases from mapTable
		// and not the level name "roleDetails".
		addJoin("groupRoles", "roleCode", "sysRoles", "roleCode");
	}
}

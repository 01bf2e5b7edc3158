/*
 * Declares a select mapping for the phinza.V.groupMap entity. A groupMap level lists the
 * sys_group_map rows, and a nested groupDetails level adds the matching sys_user_group name for
 * each group code. The database context is taken from the caller's security details.
 */
package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.MiscInternal;

public class GroupUserMapSelectPluggin extends SelectPluggin
{
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}
	public void initialize(XpcSecurity securityDetails, XData inputData)
						throws XpcException
	{	
		// Entity
		mapEntity("phinza.V.groupMap");
		addLevel("groupMap");		
			mapTable("sys_group_map", "groupMap", null);				
			mapColumn("sys_group_map_link", "sysGroupMapLink", "sysGroupMapLink", true, true);				
			mapColumn("group_code", "groupCode", "groupCode", false, true);				
			mapColumn("user_code", "userCode", "userCode", false, true);				
										
				// The nested level is tied to its parent only by the join below, which matches
				// groupMap's groupCode to sysUserGroup's groupCode.
				addLevel("groupDetails");		
					mapTable("sys_user_group", "sysUserGroup", null);				
					mapColumn("group_code", "groupCode", "groupCode", false, true);				
					mapColumn("name", "name", "name", false, true);				
					addJoin("groupMap", "groupCode", "sysUserGroup", "groupCode");
	
	
	}




}

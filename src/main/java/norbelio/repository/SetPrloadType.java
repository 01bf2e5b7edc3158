/*
 * Sets preload_type on linking attributes in three passes. It collects each linked entity with its
 * table, counts the rows of each such table, then updates that entity's linking attributes with a
 * flag chosen from the count. Each query logs in afresh, takes a connection from the resulting
 * context and releases it in a finally block. Entities whose count fails are left out of the
 * update pass.
 */
package norbelio.repository;

import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import norbelio.misc.MiscInternal;

public class SetPrloadType {

	
	void doIt() {

		DatabaseContext context = null;
		Connection con = null;
		
		// Keyed by entity, so several attributes linking to one entity yield one table and one
		// count.
		Hashtable<String,String> entities = new Hashtable<String,String>();
		try {
			// Unique-key attributes are excluded here and again in the update statement.
			String sql = "select link_entity, table_name from attribute, entity where link_entity != '' and entity.entity_name=attribute.link_entity and is_unique_key!='Y'";
			XpcSecurity securityDetails = XpcLogin.login("evnoria.admin", "administrator", "PASSWORD_PLACEHOLDER");
			
			context = MiscInternal.getContextFromSecurity(securityDetails);
			
			con = context.getConnection();
			Statement s = con.createStatement();
			System.out.println("sql=" + sql);
		    ResultSet rs = s.executeQuery(sql);
			while (rs.next()) {
				String entity = rs.getString(1);
				String table = rs.getString(2);
				entities.put(entity, table);
			}
			rs.close();
			s.close();
		} catch (Exception e) {
			System.out.println("Could not select attribute records: " + e);
		}
		finally
		{
			if (con != null) {
				try { context.releaseConnection(con); } catch (Exception e) { }
			}
		}
		

		Hashtable<String,Long> recordCnt = new Hashtable<String,Long>();
		Enumeration<String> keys = entities.keys();
		while (keys.hasMoreElements()) {
			String entity = keys.nextElement();
			String table = entities.get(entity);
			try {
				String sql = "select count(*) from " + table;
				XpcSecurity securityDetails = XpcLogin.login("evnoria.admin", "administrator", "PASSWORD_PLACEHOLDER");
				context = MiscInternal.getContextFromSecurity(securityDetails);
				con = context.getConnection();
				Statement s = con.createStatement();
				System.out.println("sql=" + sql);
			    ResultSet rs = s.executeQuery(sql);
			    if (rs.next()) {
			    	long num = rs.getLong(1);
			    	recordCnt.put(entity, new Long(num));
			    	System.out.println("There are " + num + " " + entity + " records");
			    } else {
			    	System.out.println("Could not get record count for " + entity);
			    	// An empty count result stops the program before the update pass begins.
			    	System.exit(1);
			    }
				rs.close();
				s.close();
			} catch (Exception e) {
				System.out.println("Could not select attribute records: " + e);
			}
			finally
			{
				if (con != null) {
					try { context.releaseConnection(con); } catch (Exception e) { }
				}
			}			
		}
		
		
		
		keys = recordCnt.keys();
		while (keys.hasMoreElements()) {
			String entity = keys.nextElement();
			Long num = recordCnt.get(entity);
			long no = num;
			// More than 20 rows gives l, otherwise L; for example 21 rows gives l and 20 rows
			// gives L.
			String preloadType = (no > 20) ? "l" : "L";

			// Reset so a failed login or connection does not make the finally block release the
			// previous entity's connection.
			context = null;
			con = null;
			try {
				String sql = "update attribute set preload_type =? where link_entity=? and is_unique_key!='Y'";
				XpcSecurity securityDetails = XpcLogin.login("evnoria.admin", "administrator", "PASSWORD_PLACEHOLDER");
				context = MiscInternal.getContextFromSecurity(securityDetails);
				con = context.getConnection();
				System.out.println("sql=" + sql);
				PreparedStatement s = con.prepareStatement(sql);
				s.setString(1, preloadType);
				s.setString(2, entity);
				s.executeUpdate();
				s.close();
			} catch (Exception e) {
				System.out.println("Could not update attribute records: " + e);
			}
			finally
			{
				if (con != null) {
					try { context.releaseConnection(con); } catch (Exception e) { }
				}
			}
		}
	}

	public static void main(String[] args) {
		
		SetPrloadType obj = new SetPrloadType();
		obj.doIt();
	}

}

/*
 * Reads an XPC request from standard input, logs in as a fixed user, runs Xpc.op and prints the
 * response XML. Any failure is printed as an error element.
 */
package norbelio.util;

import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

public class XpcCLI
{

	public static void main(String[] args)
	{
		try {
			XData request = new XData(System.in, true);
			
			XpcSecurity security = XpcLogin.login("phinza", "adm", "PASSWORD_PLACEHOLDER");
			
			Xpc xpc = new Xpc(security);
			XData response = xpc.op(request);
			System.out.print(response.getXml());
			
		} catch (Exception e) {
			System.out.println("<error>" + e.toString() + "</error>");
		}
	}
}

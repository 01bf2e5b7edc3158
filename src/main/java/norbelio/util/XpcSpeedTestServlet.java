package norbelio.util;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Measures how many XPC loopback calls can be made per second.
 */
public class XpcSpeedTestServlet extends HttpServlet
{
	private static final long serialVersionUID = -3758265045542900544L;
	
	/**
	 * Counts calls for at least DURATION_OF_TESTING ms. It never returns early, so a call that
	 * hangs blocks the request.
	 */
	private String doTest() throws EvnoriaException
	{
		XpcSecurity security = XpcLogin.login("phinza", "adm", "PASSWORD_PLACEHOLDER");
		
		Xpc xpc = new Xpc(security);
		
		// Call the server in a loop for a set period
		final long DURATION_OF_TESTING = 5000;
	
		long startTime = 0;
		int i;
		for (i = 0; ; i++) {
			String xml = "<xpc>\n" +
					"  <norbelio.echo method=\"loopback\">\n" +
					"    <value>Hello</value>\n" +
					"  </norbelio.echo>\n" +
					"</xpc>\n";
			
			XData input = new XData(xml);
			XData output = xpc.op(input);
			// The result itself is not used
			output.toString(); 
			
			// See if it is time to stop yet
			long now = System.currentTimeMillis();
			// The clock starts only after the first call completes. That call is therefore counted
			// in i, even though its time falls outside the measured duration.
			if (startTime == 0) {
				// Start the clock
				startTime = now;
			} else {
				// Has the time to finish arrived yet
				long duration = now - startTime;
				if (duration > DURATION_OF_TESTING) {
					// All done! Return the result
					
					// rate is the number of calls per second, in tenths.
					//   E.g. 30  means 3.0 calls per second.
					long rate = (10000 * i) / duration;
					long whole = rate / 10;
					long fraction = rate % 10;
					String srate = "" + whole + "." + fraction;
					return "" + i + " tests in " + duration +"ms (" + srate + " calls per second)<br>\n" +
							"(" + (rate * 60 / 10) + " per minute)<br>\n" +
							"(" + (rate * 60 * 60 / 10) + " per hour)<br>\n" +
							"(" + (rate * 60 * 60 * 24 / 10) + " per day)<br>\n" +
							"(" + (rate * 60 * 60 * 24 * 30 / 10) + " per month)<br>";
				}
			}
		}	
	}
	

	/**
	 * Handle a get request by running the speed test.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		
		PrintWriter writer = res.getWriter();
		
		String msg;
		try {
			msg = doTest();
		} catch (Exception e) {
			msg = "Test failed: " +  e.toString();
		}
		
		writer.println("<HTML>");
		writer.println(msg);
		writer.println("</HTML>");
	}

}

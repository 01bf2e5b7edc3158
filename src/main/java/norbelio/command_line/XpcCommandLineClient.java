package norbelio.command_line;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * <p>
 * Simple command line client for xpc calls.
 * This assumes the XPC call is done quietly - no significant output to stdout
 * other than the final result.
 * </p><p>
 * This client runs an XPC call on the current machine, rather than making
 * calls to a remote machine.
 * </p>
 */
public class XpcCommandLineClient
{
    @SuppressWarnings("unused")
	private void run(String args[]) throws EvnoriaException, IOException
    {
		int arg = 0;
		boolean useUnicode = false;
		// Any number of leading -unicode flags is accepted; the flag is set but never read
		// afterwards.
		while (arg < args.length && args[arg].equals("-unicode")) {
			useUnicode = true;
			arg++;
		}
		// Exactly two arguments must remain after the flags, so extra or missing arguments stop
		// with exit code 1.
		if (args.length - arg != 2) {
			// NOTE: not inDev() or Log
			System.err.println("usage: " + this.getClass().getName() + " [-unicode] username password");
			System.exit(1);
		}

		// Get the parameters.
		String username = args[arg];
		String password = args[arg+1];
		
		InputStreamReader in = null;
		in = new InputStreamReader(System.in, "UTF-8");

		StringBuffer buffer = new StringBuffer();
		char arr[] = new char[4096];
		while (true) {
			// Stdin is read to end of input in 4096-char chunks and decoded as UTF-8, whatever the
			// flag says.
			int len = in.read(arr);
			if (len <= 0)
				break; // End of input
			buffer.append(arr, 0, len);
		}
		in.close();
		XData input = new XData(buffer.toString());
		
		// Log on, then make the call.
		XpcSecurity security = XpcLogin.login("phinza", username, password);
		Xpc xpc = new Xpc(security);
		
		// Log the XML context to a file.
		String logfile = Xpc.LogXpcInput(input, username);

		// A failed call is logged to the file and ends the process with exit code 1, printing
		// nothing to stdout.
		try {
			XData data = xpc.op(input);
			Xpc.LogXpcResult(logfile, "Completed");
			System.out.println(data.getXml());
		} catch (Exception e) {
			Xpc.LogXpcResult(logfile, "Error: "+e);
			System.err.println("Xpc call failed: " + e);
			System.exit(1);
		}
    }
    

    /**
     * Any exception from login, reading or logging ends the process with exit code 1.
     */
    public static void main(String args[])
    {
    	XpcCommandLineClient obj = new XpcCommandLineClient();
    	try {
	    	obj.run(args);
	    	System.exit(0);
    	} catch (Exception e) {
    		System.err.println("Xpc call failed: " + e);
    		System.exit(1);
    	}
    }
    
}

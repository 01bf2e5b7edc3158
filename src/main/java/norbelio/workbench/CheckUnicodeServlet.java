/*
 * Serves an HTML page that walks several groups of configuration files and rewrites each file
 * whose first two bytes are 0xfe then 0xff by swapping every byte pair. The old content is kept
 * under a .bigEndian name. doGet writes the page head, calls checkUnicode once per group in a
 * fixed order, and then closes the page. An EvnoriaException from any group ends the run and is
 * printed in the page instead of propagating.
 */
package norbelio.workbench;

import com.evnoria.EvnoriaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;

public class CheckUnicodeServlet extends HttpServlet {
	private static final long serialVersionUID = 5003529012403877904L;

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		PrintWriter pw = res.getWriter();
		pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		pw.println("\t<!-- " + getClass().getName() + " -->");
		pw.println("\t<HTML>");
		pw.println("\t<HEAD>");
		pw
				.println("\t<link href=\"/ttsvr/norbelio/workbenchstylesheet.css\" rel=\"stylesheet\" type=\"text/css\">");
		pw.println("\t<TITLE>FSA Menu</TITLE>");
		pw.println("\t</HEAD>");
		pw
				.println("\t<BODY leftMargin=0 topMargin=0 marginheight=\"0\" marginwidth=\"0\" class=\"util_page\">");
		pw.println("\t<TABLE border=\"0\" height=\"600\" cellspacing=\"0\" cellpadding=\"0\">");
		pw.println("\t\t<TR>");
		pw.println("\t\t\t<TD valign=\"top\" width=\"200\">");
		pw
				.println("\t\t\t\t<TABLE border=\"0\" height=\"800\" cellspacing=\"0\" cellpadding=\"0\">");
		pw.println("\t\t\t\t\t<TR>");
		pw.println("\t\t\t\t\t\t<TD valign=\"top\" height=780>");
		pw.println("\t\t\t\t\t\t\t<TABLE border=\"0\">");
		pw.println("\t\t\t\t\t\t\t\t<TR>");

		pw.println("\t\t\t\t\t\t\t\t\t<TD colspan=\"6\">");
		pw
				.println("\t\t\t\t\t\t\t\t\t\t<A href=\"/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?now=1142476222470\">");
		pw
				.println("\t\t\t\t\t\t \t\t\t\t\t<IMG border=\"0\" src=\"/ttsvr/norbelio/images/workbench2/fsa_logo.gif\" width=\"245\" height=\"104\" alt=\"logo\">");
		pw.println("\t\t\t\t\t\t\t\t\t\t</A>");
		pw.println("\t\t\t\t\t\t\t\t\t\t<BR>");
		pw.println("\t\t\t\t\t\t\t\t\t\t<BR>");
		pw.println("\t\t\t\t\t\t\t\t\t\t<BR>");
		pw.println("\t\t\t\t\t\t\t\t\t</TD>");

		pw.println("\t\t\t\t\t\t\t\t</TR>");
		pw.println("\t\t\t\t\t\t\t</TABLE>");
		pw.println("\t\t\t\t\t\t</TD>");
		pw.println("\t\t\t\t\t</TR>");
		pw.println("\t\t\t\t</TABLE>");
		pw.println("\t\t\t</TD>");
		pw.println("\t\t\t<TD nowrap width=1 class=menuSeperator></TD>");
		pw.println("\t\t\t<TD width=\"10\" nowrap></TD>");
		pw.println("");

		pw.println("\t\t\t<TD valign=\"top\">");
		pw.println("\t\t\t\t<TABLE border=\"0\" cellspacing=\"0\">");
		pw.println("\t\t\t\t\t<TR>");
		pw
				.println("\t\t\t\t\t\t<TD height=\"20\" colspan=\"3\"></TD>");
		pw.println("\t\t\t\t\t</TR>");
		pw.println("\t\t\t\t\t<TR>");
		pw.println("\t\t\t\t\t\t<TD width=\"20\"></TD>");
		pw.println("\t\t\t\t\t\t<TD class=\"header\">");

		pw.println("<B>Converting repository definition files from big-endian to little-endian.</B><BR> ");
		pw.println("(This makes them usable on Windows machines).<BR><BR>");
		// Groups run in this order. The first failure skips every later group, and files already
		// converted before it stay converted.
		try {
			checkUnicode(pw, "workflow definitions", "conf-workflow", null, ".workflow");
			checkUnicode(pw, "entities", "entities", "entity.",	".xml");
			checkUnicode(pw, "menus", "dataModel", "menu.", ".xml");
			checkUnicode(pw, "menuOptions", "dataModel", "menuOption.",	".xml");
			checkUnicode(pw, "UiModules", "dataModel", "uim.", ".xml");
			checkUnicode(pw, "validators", "dataModel", "validator.",	".xml");
			checkUnicode(pw, "strings", "strings", "strings.", ".res");
			pw.println("<BR>Conversion process complete.");
		} catch (EvnoriaException e) {
			
			pw.println("<BR><B>Conversion process <U>NOT</U> complete.</B>");
			
			pw.println("<BR><BR><BR><BR>ERROR: " + e);
			
		}

		/*
		 * Close off the outstanding HTML tags
		 */
		pw.println("\t\t\t\t\t\t</TD>");
		pw.println("\t\t\t\t\t\t<TD width=\"20\"></TD>");
		pw.println("\t\t\t\t\t</TR>");
		pw.println("\t\t\t\t\t<TR>");
		pw
				.println("\t\t\t\t\t\t<TD height=\"20\" colspan=\"3\"></TD>");
		pw.println("\t\t\t\t\t</TR>");
		pw.println("\t\t\t\t</TABLE>");
		pw.println("\t\t\t</TD>");
		pw.println("\t\t</TR>");
		pw.println("\t</TABLE>");
		pw.println("\t</BODY>");
		pw.println("</HTML>");

	}

	private static void checkUnicode(PrintWriter pw, String desc, String subDir, String prefix, String suffix)
			throws EvnoriaException {
		// 0xfe - 256 is -2 and 0xff - 256 is -1. The int literals have to be shifted into the
		// signed byte range -128..127 to fit a byte and to compare equal to the bytes read.
		byte bigEndianByte1 = 0xfe - 256;
		byte bigEndianByte2 = 0xff - 256;
		// Flushing after each heading pushes the progress text out before the file work for that
		// group starts.
		pw.println("<BR>Checking " + desc + "...<BR>");
		pw.flush();

		// Each config file matching subDir, prefix and suffix is handled in turn; prefix is null
		// for the workflow definitions.
		Enumeration<NorbelioConfigFile> enumx = TtConfig.cfgFiles(subDir, prefix, suffix);
		while (enumx.hasMoreElements()) {
			NorbelioConfigFile cf = enumx.nextElement();

			String path = cf.getPath(); // /opt/ttsvr/dataModel/entity.kfoo.xml
			// Converted bytes go to this side file first, and the original path is only replaced
			// once the whole file has been written and closed.
			String littleEndianPath = cf.getPath() + ".litteEndian";
			String bigEndianPath = cf.getPath() + ".bigEndian";

			FileInputStream fis = null;
			FileOutputStream os = null;
			try {
				fis = new FileInputStream(path);
				byte[] arr = new byte[4096];
				boolean first = true;
				while (true) {
					int len = fis.read(arr);
					if (len < 0)
						break; // No more bytes

					// Do we need to do anything with the file?
					if (first) {
						// Check if we need to convert from big-endian
						if (len < 2 || arr[0] != bigEndianByte1	|| arr[1] != bigEndianByte2)
							break;

						// If we get here, we have to convert the file.
						// Open up the output file
						pw.println("&nbsp;&nbsp;&nbsp;&nbsp;- converting "	+ cf.getName() + "<BR>");
						pw.flush();
						// Reached only when the first chunk starts with the two marker bytes.
						// Otherwise the loop leaves with os still null, so the file is left
						// untouched. A file shorter than two bytes is skipped the same way.
						os = new FileOutputStream(littleEndianPath);
					}

					// Swap each pair of bytes
					if (len % 2 != 0)
						throw new EvnoriaException("File length not an even number: "	+ cf.getPath());
					// Pairs are swapped in place within the chunk, starting at offset 0. For
					// example, bytes 00 41 become 41 00, and the marker itself is written out as
					// 0xff 0xfe.
					for (int i = 0; i < len; i += 2) {
						byte tmp = arr[i];
						arr[i] = arr[i + 1];
						arr[i + 1] = tmp;
					}
					os.write(arr, 0, len);

					// Only the first chunk is tested for the marker; every later chunk is swapped
					// and written unconditionally.
					first = false;
				}
				// Close the output file
				if (os != null) {
					os.close();
					// Clearing os after closing it keeps the finally block from closing it a
					// second time.
					os = null;
					// The original is moved to the .bigEndian name, replacing any earlier backup,
					// and the converted copy then takes over the original path.
					File bigEndianFile = new File(bigEndianPath);
					if (bigEndianFile.exists()) {
						bigEndianFile.delete();
					}
					renameFile(path, bigEndianPath);
					renameFile(littleEndianPath, path);
				}
			} catch (FileNotFoundException e) {
				// Both kinds of failure are wrapped with the file path so that doGet can show
				// which file stopped the run.
				throw new EvnoriaException("Error converting " + cf.getPath() + ": " + e);
			} catch (IOException e) {
				throw new EvnoriaException("Error converting " + cf.getPath() + ": " + e);
			} finally {
				// Close errors are swallowed here so they do not replace the exception that ended
				// the try block.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
			}

		}
		return;
	}

	/**
	 * Moves a file by copying its bytes to toPath in 4096-byte chunks and then deleting fromPath.
	 * Any IOException during the copy is replaced by one naming both paths.
	 */
	private static void renameFile(String fromPath, String toPath) throws IOException {
		File fromFile = new File(fromPath);

		try {
			InputStream in = new FileInputStream(fromPath);
			OutputStream out = new FileOutputStream(toPath);

			// Transfer bytes from in to out
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) >= 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			fromFile.delete();
		} catch (IOException ioe) {
			throw new IOException("couldn't rename " + fromPath + " to " + toPath);
		}
	}

	/**
	 * A POST runs the full conversion, just as GET does.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		doGet(req, res);

	}

}

/*
 * A servlet that answers GET with an HTML page listing every UI module the repository knows, one
 * row per class name in sorted order, followed by summary totals. doGet loads each class by
 * reflection and reads its TtClass and TtTestStatus annotations. It then creates an instance and,
 * for ServletUiModule instances, calls validateUIM. Counters are updated as each row is processed
 * and feed the summary printed after the table.
 */
package norbelio.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.Enumeration;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.codeStatus.TtClass;
import norbelio.codeStatus.TtStatus;
import norbelio.codeStatus.TtTestStatus;
import norbelio.misc.ServletUiModule;
import norbelio.repository.DDUiModule;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Generate a table of UI Modules, showing the current status of the
 * development.
 */
public class CodeStatusReport extends HttpServlet
{	
	private static final long serialVersionUID = 3297874448525834090L;

	
	/**
	 * Write the status report as an HTML page.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		// found counts classes that loaded, so missing classes never count toward it.
		// registrationErrors counts validation errors, validation warnings and instantiation
		// failures together.
		int found = 0;
		int annotated = 0;
		int pass1 = 0;
		int missing = 0;
		int registrationErrors = 0;
		
		PrintWriter pw = res.getWriter();
		pw.println("<HTML>");
		pw.println("<TITLE>Uim Status Report</TITLE>");
		pw.println("<BODY>");
		pw.println(" <font style=\"font-family: arial; font-size: 12pt; color: black\">");
		pw.println("UiModule Development Status:<br><br>");
		pw.println(" </font>");
		String style = " style=\"font-family: arial; font-size: 10pt; color: black\"";
		// Each row has 12 cells: a 20-pixel spacer, then gray 1-pixel cells alternating with
		// content cells, which draw the grid lines. Header, separator and data rows must all keep
		// this same cell count.
		pw.println(" <table cellpadding='0' cellspacing='0'>");
		pw.println("    <tr>");
		pw.println("      <td height='1'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("    </tr>");
		pw.println("    <tr>");
		pw.println("      <td width='20' nowrap></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("      <td><font " + style + ">&nbsp;&nbsp;Class</font></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("      <td align='center'><font " + style + ">&nbsp;Status&nbsp;</font></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("      <td align='center'><font " + style + ">&nbsp;Notes&nbsp;</font></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("      <td align='center'><font " + style + ">&nbsp;Test status&nbsp;</font></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("      <td align='center'><font " + style + ">&nbsp;&nbsp;Registration Check&nbsp;&nbsp;</font></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("    </tr>");
		
		//	Create a sorted list of the UiModule names
		try {
			// The TreeSet sorts the names and drops duplicates, so two repository entries with the
			// same class name produce only one row.
			SortedSet<String> uimList = new TreeSet<String>();
			Enumeration<DDUiModule> uims = NorbeLio.getUiModulesInAlphabeticOrder();
			while (uims.hasMoreElements()) {
				DDUiModule uim = uims.nextElement();
				uimList.add(uim.getClassName());
			}
			
			//	Iterate through each of the UiModules
			int cnt = 0;
			for (String name: uimList)
			{
				// These defaults show when the class loads but carries no TtClass annotation.
				String color = "orange";
				String status = "unknown";
				String description = "";
				String testStatus = "";
				String registrationStatus = "";
				
				try {
					Class<?> cls = Class.forName(name);
					found++;
					// A class may carry both annotations, so each is checked independently. The
					// TtClass colour can still be overridden by the registration result below.
					for (Annotation a: cls.getAnnotations())
					{
						if (a instanceof TtClass) {
							TtClass annotation = (TtClass) a;
							color = annotation.value().getColor();
							status = annotation.value().getDescription();
							annotated++;
							if (annotation.value() == TtStatus.PASS1) {
								pass1++;
							}
							description = annotation.description();
						}
						if (a instanceof TtTestStatus) {
							TtTestStatus annotation = (TtTestStatus) a;
							testStatus = annotation.value();
						}
					}
					
					//	Make sure the class registers ok
					try {
						// A failure here is recorded as a registration error, but the row colour
						// from the annotation is kept.
						Object object = cls.newInstance();
						if (object instanceof ServletUiModule)
						{
							ServletUiModule uim = (ServletUiModule) object;
							// Modules with no registered items show "~" and are not validated.
							if (uim.getRegisteredItems() == null) {
								registrationStatus = "~";
							} else {
								// The sign of rv picks the outcome. Negative means an error and
								// turns the row red; positive means a warning and turns it orange;
								// zero means passed and keeps the annotation colour.
								int rv = uim.validateUIM();
								if (rv < 0) {
									color = "red";
									registrationStatus = "<font color='red'><B>** ERROR **<B></font>";
									registrationErrors++;
								} else if (rv > 0) {
									color = "orange";
									registrationStatus = "<font color='orange'><B>** WARNING **<B></font>";
									registrationErrors++;
								} else {
									registrationStatus = "passed";
								}
							}
						} else {
							// "-" marks a loaded class that is not a ServletUiModule, so no
							// registration check applies.
							registrationStatus = "-";
						}
					} catch (IllegalAccessException e) {
						registrationStatus = "IllegalAccessException";
						registrationErrors++;
					} catch (InstantiationException e) {
						registrationStatus = "InstantiationException";
						registrationErrors++;
					}
				
				} catch (ClassNotFoundException e) {
					// The row turns red, while description, test status and registration status
					// stay empty.
					missing++;
					color = "red";
					status = "*** missing class ***";
				}
	
				// cnt is incremented after the test, so a gray separator goes before rows 1, 11,
				// 21 and so on. The first separator closes the header.
				if (cnt++ % 10 == 0) {
					pw.println("    <tr>");
					pw.println("      <td height='1'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("    </tr>");
				}
				
				// The chosen colour applies to every cell of this row.
				style = " style=\"font-family: arial; font-size: 10pt; color: " + color + "\"";
				pw.println("    <tr>");
				pw.println("      <td ></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("      <td><font " + style + ">&nbsp;&nbsp;" + name + "&nbsp;&nbsp;</font></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("      <td align='center'><font " + style + ">&nbsp;&nbsp;" + status
						+ "&nbsp;&nbsp;</font></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("      <td align='center'><font " + style + ">&nbsp;&nbsp;" + description
						+ "&nbsp;&nbsp;</font></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("      <td align='center'><font " + style + ">&nbsp;&nbsp;" + testStatus
						+ "&nbsp;&nbsp;</font></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("      <td align='center' nowrap><font " + style + ">&nbsp;&nbsp;" + registrationStatus
						+ "&nbsp;&nbsp;</font></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("    </tr>");
			}
		} catch (RepositoryException e) {
			// The stack trace is printed and the exception is not rethrown. The page still closes
			// the table and prints totals for the rows already written.
			e.printStackTrace();
		}	
		
		// Bottom border row, with the same 12 cells as the other rows.
		pw.println("    <tr>");
		pw.println("      <td height='1'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("    </tr>");
		pw.println(" </table>");
		pw.println("<font style=\"font-family: arial; font-size: 11pt; color: black\">"
				+ "<br>");
		pw.println("uims missing: " + missing + "<BR>");
		pw.println("uims found: " + found + "<BR>");
		pw.println("annotated uims: " + annotated + "<BR>");
		pw.println("pass1 uims: " + pass1 + "<BR>");
		// The rate is an integer percentage of loaded classes, not of all names listed. For
		// example, pass1 = 3 and found = 8 gives 300 / 8 = 37. The found > 0 guard avoids dividing
		// by zero when no class loaded.
		int completionRate = (found > 0) ? (pass1 * 100) / found : 0;
		pw.println("pass1 completion rate: " + completionRate + "%<BR>");
		// A nonzero total is shown in bold red to stand out.
		if (registrationErrors > 0) {
			pw.println("<B><font color='red'>registration errors: " + registrationErrors + "</font></B><BR>");
		} else {
			pw.println("registration errors: " + registrationErrors + "<BR>");
		}
		pw.println("</font>");
		pw.println("</BODY>");
		pw.println("</HTML>");
	}

}

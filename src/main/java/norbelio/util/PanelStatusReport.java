/*
 * Handles a GET by writing an HTML report of panels, each a class, mode, page and section. The
 * panels are sorted by those four fields in that order and then printed in runs that share class
 * and mode, with a rule before each run. A RepositoryException is only printed as a stack trace,
 * and the page is still closed.
 */
package norbelio.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDUiModule;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Generate a status report on a whole class of panels.
 */
public class PanelStatusReport extends HttpServlet {
	private static final long serialVersionUID = 6895129537943908338L;
	
	/**
	 * A simple class to represent a panel group.
	 */
	private class Panel implements Comparable<Panel> {
		String uimClass;
		String mode;
		String page;
		String section;
		
		@Override
		public int compareTo(Panel other) {
			// Compares field by field; e.g. A/edit/2/x sorts before A/view/1/a because mode is
			// compared before page. A null field throws NullPointerException.
			int rv = uimClass.compareTo(other.uimClass);
			if (rv == 0) {
				rv = mode.compareTo(other.mode);
			}
			if (rv == 0) {
				rv = page.compareTo(other.page);
			}
			if (rv == 0) {
				rv = section.compareTo(other.section);
			}
			return rv;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,
			IOException {
		PrintWriter pw = res.getWriter();

		pw.println("<HTML>");
		pw.println("<TITLE>Panel Status Report</TITLE>");
		pw.println("<BODY>");
		pw.println(" <font style=\"font-family: arial; font-size: 12pt; color: black\">");
		pw.println("Panel Development Status:<br><br>");
		pw.println(" </font>");
		String style = " style=\"font-family: arial; font-size: 10pt; color: black\"";
		
		try {
			Enumeration<DDUiModule> uims = NorbeLio.getUiModulesInAlphabeticOrder();
			Vector<Panel> list = new Vector<Panel>();
			while (uims.hasMoreElements()) {
				DDUiModule uim = uims.nextElement();
			}
			
			// Sort into order
			Collections.sort(list);
			
			// List the panels in order
			String previousUimClass = "---";
			// The "---" start values make the first panel count as a new run unless its class and
			// mode are literally "---".
			String previousMode = "---";
			String previousPage = "---";
			String previousSection = "---";
			boolean first = true;
			for (Panel panel : list) {
				// Trace with A/edit/1/x, A/edit/2/y, B/view/1/z: the first panel sets first true.
				// The second matches, so a rule, the held-back A/edit/1/x and then itself are
				// printed. The third resets first. A panel whose class and mode occur only once is
				// never printed.
				if (panel.uimClass.equals(previousUimClass) && panel.mode.equals(previousMode)) {
					if (first) {
						pw.println("<hr>");
						pw.println("&nbsp;&nbsp;" + previousUimClass + "/" + previousMode + "/" + previousPage + "/" + previousSection + "<BR>");
					}
					first = false;
					pw.println("&nbsp;&nbsp;" + panel.uimClass + "/" + panel.mode + "/" + panel.page + "/" + panel.section + "<BR>");
				} else {
					first = true;
				}
				previousUimClass = panel.uimClass;
				previousMode = panel.mode;
				previousPage = panel.page;
				previousSection = panel.section;
			}
			// Closes the last run.
			pw.println("<hr>");
			
		} catch (RepositoryException e) {
			e.printStackTrace();
		}

		pw.println("</BODY>");
		pw.println("</HTML>");
	}

}

package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Node;

import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Timer control that draws a progress meter of the time elapsed since a workflow entered a start
 * status, compared against the configured number of minutes.
 */
public class DrawControlPluggin_timer extends WfControl implements IDrawControl {

	public DrawControlPluggin_timer(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		// Only "minutes" is registered here; the start and end status names are registered as they
		// are found while parsing, under "start0", "end0" and so on.
		element_register("minutes", "Minutes", null);
	}
	
	/**
	 * Function to parse an XML definition passed in a file
	 * starting at a specified parent node of the given file.
	 * 
	 * @param editor
	 * @param def
	 * @param node
	 * @throws EvnoriaException
	 */
	public void load_parseElement(WfDefinition editor, XData def, Node node)
	throws EvnoriaException	
	{
		String name = node.getNodeName();
		if (name.equals("start")) {
			XData x = new XData(node);
			String newValue = x.getText(".");
			if (newValue != null && ! newValue.equals("")) {
				// It is valid, so add it to the name/value list
				// under the first unused name of "start0", "start1", ...
				String name1 = null;
				// The slots are filled in order, so the first empty one marks the end of the list.
				// The lookup in the draw method relies on there being no gaps between them.
				for (int i = 0; true; i++) {
					name1 = "start" + i;
					String currentValue = getValue(name1);
					if (currentValue == null || currentValue.equals("")) {
						break;
					}
				}
				// Each slot is registered before its value is set, so a later scan of the same
				// prefix sees it as used.
				element_register(name1, "Start status", "-noWrite-hcDisplay-hcUpdate");
				setValue(name1, newValue);
			}
			return;
		} else if (name.equals("end")) {
			XData x = new XData(node);
			String newValue = x.getText(".");
			if (newValue != null && ! newValue.equals("")) {
				// It is valid, so add it to the name/value list
				// under the first unused name of "end0", "end1", ...
				String name1 = null;
				for (int i = 0; true; i++) {
					name1 = "end" + i;
					String currentValue = getValue(name1);
					if (currentValue == null || currentValue.equals("")) {
						break;
					}
				}
				element_register(name1, "End status", "-noWrite-hcDisplay-hcUpdate");
				setValue(name1, newValue);
			}
			return;
		} else {
			// Any element other than start or end is handled by the base class.
			super.load_parseElement(editor, def, node);
		}
	}

	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
	throws ServletException {

		try {	
			// Starts at -1 so that a missing or non-numeric value fails the check below in the
			// same way as zero or a negative value.
			int theMinutes = -1;
			String minutes = getValue("minutes");
			try {
				theMinutes = Integer.parseInt(minutes);
			} catch (NumberFormatException e) {
			}
			if (theMinutes < 1) {
				throw new ServletException("control " + control + " is has invalid value for <minutes>");
			}
			String label = getValue("label");


			// The time period is between the time the workflow status changes
			// either to the first or the last status value.
			long workflowId = workflow.getId();
			String xml =
				"<xpc>\n" +
				"  <norbelio.V.workflowStatusHistory method=\"select\">\n" +
				"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" +
				"    <recentFirst/>\n" +
				"  </norbelio.V.workflowStatusHistory>\n" +
				"</xpc>\n" +
			"";
			// The status history query runs with the session's security, taken from the current
			// request and response.
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			XpcSecurity security = XpcSecurity.getSecurityFromSession(request, response, "phinza");
			Xpc xpc = new Xpc(security);
			XData results = xpc.op(new XData(xml), "select;notfound");
			// Rows come back most recent first, so the loop walks back in time from the current
			// status.
			XNodes history = results.getNodes("/*/statusHistory");
			
			
			
			long startTime = -1;
			// Walking back in time, the start time keeps being overwritten by each older start
			// status. It stops at the first end status reached after a start has been seen, so it
			// ends up at the oldest start in the most recent run of start statuses.
			while (history.next()) {
				String statusVal = history.getText("status");
				boolean ok = false;
				
				// Loop through the start values
				int i = 0;
				// On exit, i is the number of start statuses defined, or the position just after
				// the one that matched.
				while (true) {
					String statusName = "start" + i;
					String statusValue = getValue(statusName);
					if (statusValue == null || statusValue.equals("")) {
						break;
					}
					i++;
					if (statusVal.equals(statusValue)) {
						ok = true;
						
						// This is a start status, so update the start time.
						startTime = Long.parseLong(history.getText("time"));
						break;
					}
				}
				if (ok) {
					continue;
				}

				// Loop through the end values
				if (i == 0) {
					// We don't have a start status defined, so the most recent status change is the start.
					startTime = Long.parseLong(history.getText("time"));
					break;
				} else {
					// We have a start status defined, so we need to make sure the status is one of them.
					ok = false;
					i = 0;
					while (true) {
						String statusName = "end" + i;
						String statusValue = getValue(statusName);
						if (statusValue == null || statusValue.equals("")) {
							break;
						}
						i++;
						if (statusVal.equals(statusValue)) {
							ok = true;
							break;
						}
					}
					if (i == 0 || ok) {
						// We don't have an end status defined, or it matches the current status.
						// We stop at this one
						if (startTime > 0) {
							break;
						}
						// Reaching an end status before any start status means the workflow is
						// outside the timed period. Only the hidden input is written, with no
						// meter.
						out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
						return;
					}
				}
				
				// This status value not allowed.
				continue;
			}
			
			
			
			
			// Also reached when the history is empty or no row matched a start status.
			if (startTime < 0) {
				
				// No start time defined
				out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
				return;
			}
			
			// Finally, we can draw something
			long now = System.currentTimeMillis();
			long ms = now - startTime;
			// The division is done on the long ms before the cast, so only whole minutes are
			// narrowed to int. For example, 150,000 ms becomes 2 minutes.
			int actualMinutes = (int) (ms / (60*1000));
			int remaining = theMinutes - actualMinutes;
			
			// The ratio is the fraction of the target used. For example, 45 minutes against a
			// 60-minute target gives 0.75, and the ratio can go above 1 once overdue.
			double ratio = (double) ms / (theMinutes * 60.0 * 1000);
			
			int width = 70;
			try {
				width = Integer.parseInt(getValue("width"));
			} catch (NumberFormatException e) {
			}
			int height = 5;
			try {
				height = Integer.parseInt(getValue("height"));
			} catch (NumberFormatException e) {
			}

			// The filled width is capped at the full width once the target is passed. For example,
			// 0.5 of 70 pixels fills 35.
			int widthLeft = (int) (ratio * width);
			if (widthLeft > width) {
				widthLeft = width;
			}
			int widthRight = width - widthLeft;
			// The colour goes green, then yellow above 50%, orange above 75% and red above 90%.
			// The thresholds are strict, so exactly 0.75 shows yellow.
			String colour = "#00ff00";
			if (ratio > 0.90) {
				colour = "#ff0000";		// red
			} else if (ratio > 0.75) {
				colour = "#ff8040";		// orange
			} else if (ratio > 0.50) {
				colour = "#ffff00";	// yellow
			}

			
			out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			out.println("<TABLE cellpadding=0 cellspacing=0>"); // draw the outer frame
			out.println("  <TR>");
			out.println("    <TD height=100 valign=bottom>");
			{
				out.println("      <TABLE cellpadding=0 cellspacing=0 bgColor='#ffffff'>"); // draw the frame for the meter
				out.println("        <TR>");
					out.println("          <TD bgColor='#000000' height=1></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
				out.println("        </TR>");
				out.println("        <TR>");
					out.println("          <TD nowrap width=1 bgColor='#000000' height=1></TD>");
					out.println("          <TD nowrap width=5></TD>");
					out.println("          <TD nowrap></TD>");
					out.println("          <TD nowrap width=5></TD>");
					out.println("          <TD nowrap width=1 bgColor='#000000'></TD>");
				out.println("        </TR>");

				if (!label.equals("")) { // if the user has specified a title string
					out.println("    <TR>");
						out.println("      <TD bgColor='#000000'></TD>");
						out.println("      <TD></TD>");
						out.println("      <TD align=center class=content>" + label + "</TD>");
						out.println("      <TD></TD>");
						out.println("      <TD bgColor='#000000'></TD>");
						out.println("      <TD></TD>");
					out.println("    </TR>");
				}
					
				out.println("        <TR>");
					out.println("          <TD bgColor='#000000'></TD>");
					out.println("          <TD></TD>");
					out.println("          <TD align=center class=content><B>");
					out.println("            " + intervalStr(actualMinutes) + "/");
					// Zero remaining is already shown as overdue, with the excess minutes in red.
					if (remaining <= 0) {
						// We have exceeded the target
						out.println("<font color='#ff0000'>(" + intervalStr(-remaining) + ")</font>");
					} else {
						out.println("" + intervalStr(remaining));
					}
					out.println("          </B></TD>");
					out.println("          <TD></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
				out.println("        </TR>");
				out.println("        <TR>");
					out.println("          <TD bgColor='#000000' height=2></TD>");
					out.println("          <TD></TD>");
					out.println("          <TD></TD>");
					out.println("          <TD></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
				out.println("        </TR>");

				out.println("        <TR>");
					out.println("          <TD bgColor='#000000'></TD>");
					out.println("          <TD></TD>");
					out.println("          <TD>");
						out.println("            <TABLE cellpadding=0 cellspacing=0>");
						out.println("              <TR>");
						out.println("                <TD bgColor='#000000' height=1></TD>");
						out.println("                <TD bgColor='#000000'></TD>");
						out.println("                <TD bgColor='#000000'></TD>");
						out.println("                <TD bgColor='#000000'></TD>");
						out.println("              </TR>");
						out.println("              <TR>");
						out.println("                <TD width=1 bgColor='#000000' nowrap></TD>");
						out.println("                <TD width=" + widthLeft + " bgColor='" + colour + "' height=" + height + " nowrap></TD>");
						out.println("                <TD width=" + widthRight + " bgColor='#ffffff' nowrap></TD>");
						out.println("                <TD width=1 bgColor='#000000' nowrap></TD>");
						out.println("              </TR>");	
						out.println("              <TR>");
						out.println("                <TD bgColor='#000000' height=1></TD>");
						out.println("                <TD bgColor='#000000'></TD>");
						out.println("                <TD bgColor='#000000'></TD>");
						out.println("                <TD bgColor='#000000'></TD>");
						out.println("              </TR>");
						out.println("            </TABLE>");
					out.println("          </TD>");
					out.println("          <TD></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
				out.println("        </TR>");
				out.println("        <TR>");
					out.println("          <TD bgColor='#000000' height=2></TD>");
					out.println("          <TD></TD>");
					out.println("          <TD></TD>");
					out.println("          <TD></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
				out.println("        </TR>");
				out.println("        <TR>");
					out.println("          <TD bgColor='#000000' height=1></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
					out.println("          <TD bgColor='#000000'></TD>");
				out.println("        </TR>");
				out.println("      </TABLE>");
				
				// Create spacings for the wheels on the clock.
				out.println("      <TABLE cellpadding=0 cellspacing=0>");
				out.println("        <TR>");
					out.println("          <TD height=7></TD>");
				out.println("        </TR>");
				out.println("      </TABLE>");
			}
			
			out.println("    </TD>");
			
			// Draw a character
			if (ratio > 0.9) {
				String image = "/ttsvr/images/workflow/jumpingClockOrange.gif";
				out.println("    <TD valign=bottom>");
				out.println("      <IMG border='0' src='" + image + "' width=96 height=96 border=0>");
				out.println("    </TD>");
			}
			out.println("  </TR>");
			out.println("</TABLE>");
		
		} catch (EvnoriaException e) {
			throw new ServletException(e.toString());
		} catch (IOException e) {
			throw new ServletException(e.toString());
		}
	}
	
	////////////////////////////////////
	// parse HTML form                //
	////////////////////////////////////

	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException
	{
		// Maintain the minutes
		element_setValueFromRequest(req, "minutes");
		super.edit_saveValues(req, res);
	}
	
	/**
	 * Display the interval in hours and minutes
	 * @param minutes
	 * @return	String like "2:17"
	 */
	private String intervalStr(int minutes) {
		// Integer division gives whole hours, and the remainder gives minutes padded to two
		// digits. For example, 137 becomes "2:17".
		int hrs = minutes / 60;
		int mins = minutes % 60;
		String str = "" + hrs + ":";
		if (mins < 10) {
			str += "0";
		}
		str += mins;
		return str;
	}
}

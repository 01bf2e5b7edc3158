/*
 * Serves one page of choices for a select field as a delimited text response. It reads the field's
 * stored XPC request and select parameters from the module's session data. It then sets the paging
 * attributes on that request and runs it through Xpc. The returned records are sorted by their
 * description fields. Finally it prints a page-info header followed by key/description pairs.
 */
package norbelio.misc;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

public class JspSelectPageOptionsServlet extends HttpServlet {

	private static final long serialVersionUID = 8869404354256631670L;
	
	public JspSelectPageOptionsServlet() throws UiModuleException {
		// blank
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		try {
			// Longer descriptions are cut to 30 characters plus "...", so a 40-character
			// description prints as 33 characters.
			int maxLength = 30;	// max length of the description
			
			AltLang lang = new AltLang(req,res,"phinza");
			if (lang == null) {
				lang = new AltLang(req, res, "phinza");
			}

			HttpSession session = req.getSession();

			String className = (String)session.getAttribute("module");
			UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0L);
			
			String sectionNo = "";
			String fieldName = "";
			XData input = null;
			XData otherParam = null;
			String prefix = "";

			Vector<String> descriptionList = new Vector<String>();
			String topLevel = "";
			String keyField = "";
			
			sectionNo = req.getParameter("sectionNo");
			// For sectionNo "2" and fieldName "city", the session keys are
			// "section2_city_xpcinput" and "section2_city_selectparams".
			prefix = "section" + sectionNo + "_";
			fieldName = req.getParameter("fieldName");
			input = dataStoredInSession.getXml(prefix + fieldName + "_xpcinput", 2);
			otherParam = dataStoredInSession.getXml(prefix + fieldName + "_selectparams", 2);

			// Each keyDesc's name child names a record field that forms part of the displayed
			// description, in the order listed.
			XNodes descNodes = otherParam.getNodes("/parameters/keyDesc");
			while (descNodes.next()) {
				String desc = descNodes.getText("name");
				descriptionList.addElement(desc);
			}
			topLevel = otherParam.getText("/parameters/topLevel");
			keyField = otherParam.getText("/parameters/keyField");

			String maxRec = req.getParameter("maxRecords");		// for paging
			String startRec = req.getParameter("firstRecord");
			// The paging values come straight from the request parameters and go onto the first
			// element under the xpc root.
			Element elem = (Element)(input.getNode("/xpc/*", 0));
			elem.setAttribute("maxRecords", maxRec);
			elem.setAttribute("firstRecord", startRec);
			input.notifyDocumentChanged();

			XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			Xpc xpc = new Xpc(securityDetails);
			XData output = xpc.op(input);
			
			int cnt;
			// Sorts once per description field, from the last to the first, so the first field's
			// sort is applied last.
			for(cnt=descriptionList.size()-1; cnt >=0; cnt--) {	// sort by last to first
				output.sortElements("/*/" + topLevel, descriptionList.elementAt(cnt), true);
			}
			XNodes records = output.getNodes("/*/" + topLevel);
			
			res.setContentType("text/html;charset=utf-8");

			PrintWriter os = res.getWriter();
			
			if (records.getNumNodes()==0) {
				// With no records, the response is a single option with an empty key.
				os.println("/=(not applicable)");
				
			} else {
				
				String maxRecords = output.getRootElement().getAttribute("maxRecords");
				String firstRecord = output.getRootElement().getAttribute("firstRecord");
				String nextRecord = output.getRootElement().getAttribute("nextRecord");
				// The header looks like "20;1;21__DEF_PAGEINFO_" when maxRecords is 20,
				// firstRecord is 1 and nextRecord is 21.
				os.print(maxRecords + ";" + firstRecord + ";" + nextRecord + "__DEF_PAGEINFO_");

				boolean isFirst = true;
				while (records.next()) {
					String val = records.getText(keyField);
					
					// Just use alternate language, if it exists
					StringBuffer desc = new StringBuffer();
					String sep = "";
					// Joins the description fields with " - ". When the alternate language is in
					// use, it takes the AltLang text first; otherwise it takes the plain text
					// first. If the preferred text is empty, the other one is used.
					for(cnt=0; cnt < descriptionList.size(); cnt++) {
						desc.append(sep);
						String szDescField = descriptionList.elementAt(cnt);
						String szDesc = records.getText(szDescField);
						String szDescAltLang = records.getText(szDescField + "AltLang");
						if (lang.useAlternateLanguage()) {
							if (!szDescAltLang.equals("")) desc.append(szDescAltLang); 
							else desc.append(szDesc); 
						} else {
							if (!szDesc.equals("")) desc.append(szDesc); 
							else desc.append(szDescAltLang); 
						}
						sep=" - ";
					}	
					String pageEntry = "";
					// Output for keys A and B reads "/=(Please select one)/&A/=Alpha/&B/=Beta".
					// Only the first entry carries the placeholder option.
					if(isFirst) {
						pageEntry += "/=(Please select one)/&";
					} else {
						pageEntry += "/&";
					}
					
					// Limit the length of the description field
					String description = desc.toString();
					if (description.length() > maxLength) {
						description = description.substring(0, maxLength) + "...";
					}
					pageEntry += val + "/=" + description;
					os.print(pageEntry);
					isFirst = false;
				}
			
			}
			
		} catch(Exception e) {
			// Every failure, including missing session data or parameters, reaches the caller as a
			// ServletException.
			throw new ServletException("Could not create list from database table: " + e);
		}
	}
}

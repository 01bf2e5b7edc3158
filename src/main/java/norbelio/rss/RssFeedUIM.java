package norbelio.rss;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.MultiPartScreenUIM;

public class RssFeedUIM extends MultiPartScreenUIM {

	private static final long serialVersionUID = -5740844771134894750L;
	static Logger logger = LoggerFactory.getLogger(RssFeedUIM.class);

	private String nextSectionPage = "rss/rssDisplay.jsp";

	public RssFeedUIM() throws UiModuleException {
	}

	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException {
		try {

			// If entering for the first time
			if (uh.justEntered()) {

				// Get the input specifying what we're displaying.
				String rssFeedLink = uh.getInput("rssFeedLink");
				logger.debug("RssFeedLink is " + rssFeedLink);

				// Get the RSS link details
				String name = "phinza.D.sysRssFeeds";
				// The link is XML-escaped before it goes into the query; a missing input puts the
				// text "null" into the element rather than leaving it empty.
				String xml = "<xpc>\n" + "  <" + name + " method=\"select\">\n" + "<rssFeedLink>"
						+ (rssFeedLink == null ? null : XData.xmlFmt(rssFeedLink))
						+ "</rssFeedLink>" +

						"  </" + name + ">\n" + "</xpc>";
				logger.debug("Obtain Feed details: xml : " + xml);

				// The "notfound" option lets a missing feed row through, so feedUrl and feedTitle
				// may be empty rather than raising an exception.
				XData outData = xpc(req, res, new XData(xml), "select;notfound", null);
				String feedUrl = outData.getText("/*/*/feedUrl");
				uh.setValue("feedUrl", feedUrl);
				String feedTitle = outData.getText("/*/*/feedTitle");
				uh.setValue("feedTitle", feedTitle);

				String fromDashboard = req.getParameter("fromDashboard");
				// Always set, so the display page sees "0" when the request does not say it came
				// from the dashboard.
				if (fromDashboard != null) {
					uh.setValue("fromDashboard", fromDashboard);
				} else {
					uh.setValue("fromDashboard", "0");
				}

				String nextPage = "rss/rssDisplay.jsp";
				return forward_internal(req, res, nextPage);
			}
			// Only reached after the first entry; later requests go to the section handling
			// instead of re-running the lookup.
			uh.resetJustEntered();
			return handleMultiPartScreen(req, res, uh);
		} catch (EvnoriaException e) {
			return handleException(req, res, e);
		}
	}

	/**
	 * Override MultiPartScreenUIM; no data is loaded for any section.
	 * 
	 * @see norbelio.misc.MultiPartScreenUIM#loadDataForSection(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse,
	 *      com.evnoria.ui.UimHelper, int, boolean)
	 */
	@Override
	public void loadDataForSection(HttpServletRequest req, HttpServletResponse res, UimHelper uh, int sectionNo,
			boolean loadingInitialData) throws ServletException, IOException, EvnoriaException {

	}

	/**
	 * Override MultiPartScreenUIM, to return the JSP which should format the page.
	 * 
	 * @see norbelio.misc.MultiPartScreenUIM#getPageJsp(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public String getPageJsp(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException, EvnoriaException {
		return "rss/rssDisplay.jsp";
	}

	/**
	 * Override MultiPartScreenUIM, to return the JSP which should format the specified
	 * section.
	 * 
	 * @see norbelio.misc.MultiPartScreenUIM#getSectionJsp(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, int)
	 */
	@Override
	public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo)
			throws ServletException, IOException, EvnoriaException {
		// Every section uses the same display page, whatever the section number.
		return nextSectionPage;
	}

	/**
	 * Override MultiPartScreenUIM, to set the page definition
	 * 
	 * @see norbelio.misc.MultiPartScreenUIM#init(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse,
	 *      com.evnoria.ui.UimHelper)
	 */
	@Override
	public void init(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws EvnoriaException, ServletException, IOException {

		// Make up the page definition, let the component layout take care of it later.
		String initFunction = "function initialisePage()\n" + "{\n"
				+ " appSetCallbacks(0);\n"
				+ "	ttSetSectionUrl(0, \"" + servletUrl(req, res) + "?section=section0&op=viewCharts\");\n"
				+ "}\n";

		// Two display sections are declared, but the init function only sets the URL for section
		// 0.
		String xml = "<multiPartScreen>"
				+ "  <section>"
				+ "    <mode>display</mode>"
				+ "  </section>"
				+ "  <section>"
				+ "    <mode>display</mode>\n"
				+ "  </section>"
				+ "  <initFunction>"
				+ "    <name>initialisePage</name>"
				+ "    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>"
				+ "  </initFunction>"
				+ "</multiPartScreen>";
		uh.setXml("pageDefinition", new XData(xml));
	}

}

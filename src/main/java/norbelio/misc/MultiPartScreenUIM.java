package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An (older) module whose page is made of sections, each loaded by a request of its own
 * (?section=sectionN&amp;op=...). When entered, init sets up the module (and its
 * "pageDefinition"), the sections marked &lt;preload&gt;Y&lt;/preload&gt; are loaded and the page JSP
 * is shown; a request for a section loads its data and shows the section's JSP.
 */
public abstract class MultiPartScreenUIM extends ServletUiModule {
	private static final long serialVersionUID = 1930284857123490175L;

	/**
	 * Runs once, when the module is entered, before any section is preloaded; to have sections
	 * preloaded it must store the "pageDefinition" XML.
	 */
	public abstract void init(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException, ServletException, IOException;

	/**
	 * loadingInitialData is true while sections are preloaded on entry, and false for a section's
	 * own request.
	 */
	public abstract void loadDataForSection(HttpServletRequest req, HttpServletResponse res, UimHelper uh, int sectionNo, boolean loadingInitialData)
			throws ServletException, IOException, EvnoriaException;

	public abstract String getPageJsp(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, EvnoriaException;

	public abstract String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo)
			throws ServletException, IOException, EvnoriaException;

	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException, UiModuleException {
		try {
			return handleMultiPartScreen(req, res, uh);
		} catch (EvnoriaException e) {
			return handleException(req, res, e);
		}
	}

	/**
	 * The first request: init, the preloaded sections, the page. Later requests: the section
	 * asked for.
	 */
	public UimResult handleMultiPartScreen(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws EvnoriaException, ServletException, IOException {
		if (uh.justEntered()) {
			init(req, res, uh);
			XData pageDefinition = uh.getXml("pageDefinition", -1);
			// Without a pageDefinition nothing is preloaded and the page is shown as it is.
			if (pageDefinition != null) {
				XNodes sections = pageDefinition.getNodes("/*/section");
				// Sections are numbered from 0 in document order, counting those not preloaded, so
				// the numbers match later section requests.
				for (int sectionNo = 0; sections.next(); sectionNo++) {
					// Any value starting with Y or y counts, e.g. "yes".
					if (sections.getText("preload").toUpperCase().startsWith("Y")) {
						loadDataForSection(req, res, uh, sectionNo, true);
					}
				}
			}
			return forward_internal(req, res, getPageJsp(req, res));
		}
		String section = req.getParameter("section");
		if (section == null) {
			// A request with no section parameter only shows the page again, loading nothing.
			return forward_internal(req, res, getPageJsp(req, res));
		}
		int sectionNo;
		try {
			// "section3" and "3" both give section 3; the number is not range-checked here.
			sectionNo = Integer.parseInt(section.startsWith("section") ? section.substring(7) : section);
		} catch (NumberFormatException e) {
			throw new UiModuleException("Invalid value for section parameter (" + section + ")");
		}
		loadDataForSection(req, res, uh, sectionNo, false);
		return forward_internal(req, res, getSectionJsp(req, res, sectionNo));
	}
}

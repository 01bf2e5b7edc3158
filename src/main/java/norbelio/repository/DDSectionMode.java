package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XNodes;

/**
 * A panel of a UI module that is not a page: a section shown in one mode (search, list, edit,
 * ...). What it shows comes from its section type (panelType).
 */
public class DDSectionMode extends DDPanel
{
	public DDSectionMode(DDUiModule uim, XNodes def) throws RepositoryException
	{
		super(uim, def);
		// A corrupt jspHeader list is logged, not thrown, so the section mode is still built with
		// the headers read before the error.
		try {
			XNodes list = def.getNodes("./jspHeader");
			while (list.next()) {
				jspHeaders.add(list.getText("."));
			}
		} catch (EvnoriaException e) {
			logger.error("Corrupt uimodule definition file for " + uim.toString() + ": " + e.toString());
		}
	}

	public String toString()
	{
		return getName() + "[sectionMode]";
	}
}

/*
 * Builds a page from its XNodes definition. The DDPanel constructor handles the definition first,
 * then loadProperties collects every jspHeader text into jspHeaders and asks the ui module to
 * create a panel for each sectionMode child. A section that fails to build is skipped, and other
 * library errors are logged, which can leave the page only partly loaded.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XNodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DDPage extends DDPanel
{
	private static Logger logger = LoggerFactory.getLogger(DDPage.class);


	/**
	 * @throws RepositoryException 
	 * @param uim
	 * @param def
	 */
	public DDPage(DDUiModule uim, XNodes def) throws RepositoryException
	{
		super(uim, def);
		loadProperties(uim, def);
	}
	
	
	/**
	 * Load a page (or panel) given the definition.
	 * 
	 * @param def
	 */
	private void loadProperties(DDUiModule uim, XNodes def) throws RepositoryException
	{
		try {
			Element root = (Element) def.getCurrentNode();
			if (root == null) {
				throw new RepositoryException("Error loading definition for " + toString() + ": perhaps wrong Unicode?");
			}
	
			XNodes list = def.getNodes("./jspHeader");
			list.first();
			while(list.next()) {
				String jspHeader = list.getText(".");
				jspHeaders.add(jspHeader);
			}
		
			list = def.getNodes("./sectionMode");
			list.first();
			while(list.next()) {
				try {
					// The node list is passed positioned at the current sectionMode, so the module
					// builds the panel from that entry alone.
					uim.createPanel(uim, list);
				} catch(RepositoryException e) {
					// Ignore this section
				}
			}
		}
		catch(EvnoriaException e)
		{
			logger.error("Corrupt uimodule definition file for " + uim.toString() + ": " + e.toString());
		}
	}
	
	
	public String toString()
	{
		return getName() + "[page]";
	}
	
}

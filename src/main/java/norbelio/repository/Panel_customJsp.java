/*
 * Custom-JSP section mode; all setup happens in the parent constructor.
 */
package norbelio.repository;

import com.evnoria.data.XNodes;

public class Panel_customJsp extends DDSectionMode {

	public Panel_customJsp(DDUiModule uim, XNodes xml) throws RepositoryException {
		super(uim, xml);
	}


}

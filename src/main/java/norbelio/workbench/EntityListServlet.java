/*
 * Shows a paged, filterable list of entities for one scope type and scope inside a workbench tab.
 * newTab and recreateTab set up the tab and store scopeType, scope, filter, pageNo and label as
 * tab variables. doGet then reads filter, page and selection requests against those variables.
 * setFilter keeps the tab's recreate parameters (scopeType:scope:filter) in step, so recreateTab
 * can rebuild the same tab later. The sub-menu string links this list to the other database
 * utilities.
 */
package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to show the contents of a list of entities with
 * the same scope type.
 */
public class EntityListServlet extends HttpServlet {
	private static final long serialVersionUID = 2908637747433288793L;

	public static final String TAB_LABEL = "Entities";
	
	private static final String CONTENT_JSP = "entityList.jsp";
	
	public static final String MAIN_MENU = "database";
	public static final String SUB_MENU_TABLES = "Tables";
	public static final String SUB_MENU_TYPES = "Types";
	public static final String SUB_MENU_VIEWS = "Views";
	public static final String SUB_MENU_LAYOUTS = "Layouts";
	public static final String SUB_MENU_UPDATE_SCHEMA = "Update schema";
	public static final String SUB_MENU_EXPORT_XMI = "Export XMI";
	public static final String SUB_MENU_RUN_SQL = "Run SQL";
	public static final String SUB_MENU_LINK_CHECKS = "Links";
	
	private static final boolean SHOW_FILTER = true;


    @Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
    	
		/*
		 * Check everything is ok
		 */
    	final FsaTab tab = FsaTab.getTabForServlet(req, res);
		if (tab == null) {
			return;
		}
		// Any error left from an earlier request is cleared before this one is handled.
		tab.removeValue("error");
		try {
			FsaTab.checkForChangeOfProject(req, res);

			/*
			 * Accept the user's filter if there was one
			 */
			if (UimHelper.getRequestValue(req, "filter") != null) {
				String filter = UimHelper.getRequestValue(req, "filter");
				setFilter(tab, filter);
			}
			
			/*
			 * Get the requested page number, if there was one.
			 */
			if (UimHelper.getRequestValue(req, "pageNo") != null) {
				String pageNo = UimHelper.getRequestValue(req, "pageNo");
				tab.setValue("pageNo", pageNo);
			}
			
			/*
			 * Check whether the user just selected a table
			 */
			if(UimHelper.getRequestValue(req, "select") != null) {	
				// Add a new tab with this entity in it
				String entityId = UimHelper.getRequestValue(req, "entityId");
				// Selecting an entity opens it in its own tab and stops here, so the list is not
				// rendered.
				EntityServlet.newTab(req, res, entityId, false, true);
				return;
			}

			/*
			 * Create a new table
			 */
			if(UimHelper.getRequestValue(req, "newEntity") != null) {
				// Add a new tab with this entity in it
				String scopeType = tab.getString("scopeType");
				String scope = tab.getString("scope");
				// A null entity name asks for a new entity in the scope type and scope stored on
				// this tab by newTab.
				EntityServlet.newTab(req, res, scopeType, scope, null, false, true);
				return;
			}

			/*
			 * We need to display of list of the tables.
			 * Remember these can be large, so the list is 
			 * broken into pages.
			 */
			tab.jumpToContentPage(req, res, CONTENT_JSP,
					MAIN_MENU,
					getSubMenuList(),
					SUB_MENU_TABLES, true, SHOW_FILTER);
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}




	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doGet(req, res);

	}

	
	
	
	
	
	

	/**
	 * Parses the string written by setFilter: "D:sales:cust" gives scopeType "D", scope "sales"
	 * and filter "cust"; the filter runs to the end, so it may hold colons, but the scope may not.
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res,
			String parameters) throws ServletException,
			IOException {
		/*
		 * Recreate this tab from its remembered parameters
		 * (scopeType:scope:filter).
		 */
		int pos1 = parameters.indexOf(":");
		int pos2 = parameters.indexOf(":", pos1+1);
		String scopeType = parameters.substring(0, pos1);
		String scope = parameters.substring(pos1+1, pos2);
		String filter = parameters.substring(pos2+1); 
		newTab(req, res, scopeType, scope, filter, false);
	}

	protected static void newTab(HttpServletRequest req, HttpServletResponse res,
			String scopeType, String scopeName, String filter, boolean displayPage) throws ServletException,
			IOException {

		/*
		 * Add or display a tab with this table
		 */

		String label = getLabel(scopeType, scopeName, "");
		FsaTab tab = FsaTab.getTabForServlet(req, res, EntityListServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res,
					EntityListServlet.class.getName(), label,
					"workbench2/tables1.gif",
					"workbench2/tables2.gif");
		}
		// These two must be set before setFilter, which reads them to build the recreate
		// parameters and the label.
		tab.setValue("scopeType", scopeType);
		tab.setValue("scope", scopeName);
		setFilter(tab, filter);
		// With displayPage false, as in recreateTab, only the tab state is set up and no page is
		// rendered.
		if(displayPage) {
			if (FsaTab.checkSignedin(req, res, tab.getId())) {
				return;
			}
			tab.jumpToContentPage(req, res, CONTENT_JSP,
					MAIN_MENU,
					getSubMenuList(),
					SUB_MENU_TABLES, true, SHOW_FILTER);
		}
	}




	/**
	 * A null filter is stored as "", which keeps the recreate string at three fields, for example
	 * "D:sales:".
	 */
	private static void setFilter(FsaTab tab, String filter) {
		if (filter == null) {
			filter = "";
		}
		tab.setValue("filter", filter);
		tab.setValue("pageNo", "0");
		String scopeType = tab.getString("scopeType");
		String scope = tab.getString("scope");
		tab.setRecreateParameters(scopeType + ":" + scope + ":" + filter);
		String label = getLabel(scopeType, scope, filter);
		tab.setValue("label", label);
	}




	/**
	 * Builds "label=url;" pairs for the database sub-menu, with each list entry passing a
	 * one-letter scope type that getLabel also recognises.
	 */
	public static String getSubMenuList() {
		String tableScopeType = "D";
		String typedefScopeType = "T";
		String viewScopeType = "V";
		String layoutScopeType = "L";
		
		String subMenuList =
			  SUB_MENU_TABLES + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=entityList&scopeType=" + tableScopeType + ";"
			+ SUB_MENU_TYPES + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=entityList&scopeType=" + typedefScopeType + ";"
			+ SUB_MENU_LAYOUTS + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=entityList&scopeType=" + layoutScopeType + ";"
			+ SUB_MENU_UPDATE_SCHEMA + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=updateSchema;"
			+ SUB_MENU_EXPORT_XMI + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=exportXMI;"
			+ SUB_MENU_RUN_SQL + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=runSQL;"
			+ SUB_MENU_LINK_CHECKS + "=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=linkCheck;"
			+ "";
		return subMenuList;
	}
	

    /**
     * Maps the scope type to a title and appends any filter, for example "D" with filter "cust"
     * gives "Tables [cust]"; an unrecognised type gives "Entities".
     */
    private static String getLabel(String scopeType, String scope, String filter) {
		String label = "";
		if (scopeType.equals("T")) {
			label += "Typedefs";
		} else if (scopeType.equals("D")) {
			label += SUB_MENU_TABLES;
		} else if (scopeType.equals("V")) {
			label += SUB_MENU_VIEWS;
		} else if (scopeType.equals("L")) {
			label += "Layout Entities";
		} else {
			label += TAB_LABEL;
		}
		if (filter != null && !filter.equals("")) {
			label += " [" + filter + "]";
		}
		return label;
	}

}

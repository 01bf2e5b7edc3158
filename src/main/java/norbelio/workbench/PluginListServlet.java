/*
 * Serves the Importing workbench tab, which lists the plugin archives (.parc files) in the plugins
 * directory of the current webapp's main project and can delete one of them. newTab opens or
 * reuses the tab and shows the list. Later requests go through doGet, to which doPost delegates:
 * it clears the previous message, handles closing the tab, deletes a requested archive and
 * redisplays the page. loadArchives verifies each archive and stores the sorted list and the
 * directory path in the tab for pluginList.jsp, where a deletion's message and colour are also
 * kept.
 */
package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.NorbeLio;
import norbelio.repository.RepositoryException;

/**
 * The import tab: lists the plugin archives (*.parc) in the plugins directory of the main
 * project, verified file by file, and deletes an archive on request.
 */
public class PluginListServlet extends HttpServlet
{
	private static final long serialVersionUID = 5243118260953166270L;

	/**
	 * Names under which loadArchives stores the archive list and the directory path in the tab.
	 */
	public static final String TAB_LABEL = "Importing";
	public static final String VARIABLE_ARCHIVES = "pluginArchives";
	public static final String VARIABLE_DIRECTORY = "pluginDirectory";

	private static final String CONTENT_JSP = "pluginList.jsp";


	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {
			// When no tab is returned, the request ends here without further output from this
			// servlet.
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}
			// Clearing the old message first means only the outcome of this request is shown.
			tab.removeValue(ParcProjectServlet.VARIABLE_MESSAGE);
			tab.removeValue(ParcProjectServlet.VARIABLE_MESSAGE_COLOR);

			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			FsaTab.checkForChangeOfProject(req, res);

			String archive = UimHelper.getRequestValue(req, ParcProjectServlet.VARIABLE_DELETE_ARCHIVE);
			if (archive != null && !archive.equals("")) {
				// Only a plain file name within the plugins directory is deleted
				File file = new File(getPluginDirectory(), new File(archive).getName());
				// Taking getName of the request value keeps only its last path element, e.g.
				// ../x/a.parc becomes a.parc inside the plugins directory. A missing file makes
				// delete return false and gives the red message.
				if (file.delete()) {
					tab.setValue(ParcProjectServlet.VARIABLE_MESSAGE, "Deleted " + file.getName());
					tab.setValue(ParcProjectServlet.VARIABLE_MESSAGE_COLOR, "green");
				} else {
					tab.setValue(ParcProjectServlet.VARIABLE_MESSAGE, "Could not delete " + file.getName());
					tab.setValue(ParcProjectServlet.VARIABLE_MESSAGE_COLOR, "red");
				}
			}

			// The list is rebuilt after any deletion, so the page shows the current directory
			// contents.
			loadArchives(tab);
			tab.jumpToContentPage(req, res, CONTENT_JSP, StringListServlet.MAIN_MENU,
					StringListServlet.subMenuList(), StringListServlet.SUB_MENU_IMPORT, false, true);
		} catch (Throwable t) {
			// Any failure, errors included, goes to FsaTab.handleException instead of propagating
			// out of the servlet.
			FsaTab.handleException(req, res, t);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doGet(req, res);
	}


	protected static void newTab(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException, EvnoriaException
	{
		// An existing tab for this servlet is reused; otherwise a new one is created with the
		// workbench icons.
		FsaTab tab = FsaTab.getTabForServlet(req, res, PluginListServlet.class.getName(), TAB_LABEL);
		if (tab == null) {
			tab = new FsaTab(req, res, PluginListServlet.class.getName(), TAB_LABEL,
					"workbench2/utility1.gif", "workbench2/utility2.gif");
		}
		FsaTab.setCurrentTab(req, res, tab.getId());
		tab.removeValue(ParcProjectServlet.VARIABLE_MESSAGE);
		tab.removeValue(ParcProjectServlet.VARIABLE_MESSAGE_COLOR);

		// When checkSignedin returns true, the method stops before loading archives, though the
		// tab has already been made current.
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}

		loadArchives(tab);
		tab.jumpToContentPage(req, res, CONTENT_JSP, StringListServlet.MAIN_MENU,
				StringListServlet.subMenuList(), StringListServlet.SUB_MENU_IMPORT, false, true);
	}


	/**
	 * The plugins directory of the current webapp's main project.
	 */
	public static String getPluginDirectory() throws RepositoryException
	{
		String main = NorbeLio.getCurrentWebapp().getMainProject();
		return NorbeLio.getLayer(main).configDirectory(ParcProjectServlet.PLUGINS_DIRECTORY, false);
	}


	private static void loadArchives(FsaTab tab) throws RepositoryException
	{
		String dir = getPluginDirectory();
		Vector<PluginArchive> archives = new Vector<PluginArchive>();
		// listFiles returns null when the directory is missing or cannot be read, which leaves the
		// list empty.
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File file : files) {
				// Only regular files whose names end in .parc count, and the suffix check is
				// case-sensitive.
				if (file.isFile() && file.getName().endsWith(".parc")) {
					PluginArchive archive = new PluginArchive(file.getPath());
					// Each archive is verified before it is added to the list.
					archive.verify();
					archives.add(archive);
				}
			}
		}
		Collections.sort(archives);
		tab.setValue(VARIABLE_DIRECTORY, dir);
		tab.setValue(VARIABLE_ARCHIVES, archives);
	}
}

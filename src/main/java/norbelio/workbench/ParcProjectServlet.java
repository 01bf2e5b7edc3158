package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.NorbeLio;

public class ParcProjectServlet extends HttpServlet {
	/**
	 * Selected files are saved before any action that leaves the page, so ticks made in the form
	 * are not lost.
	 */
	private static final long serialVersionUID = -7947710381898612442L;

	/**
	 * Where do the jars of a plugin project get put?
	 */
	public static final String PLUGIN_JAR_DIRECTORY = "WEB-INF"
			+ System.getProperty("file.separator") + "lib";
	public static final String PLUGINS_DIRECTORY = "plugins";

	public static final String VARIABLE_MESSAGE = "message";
	public static final String VARIABLE_MESSAGE_COLOR = "messageColor";
	public static final String VARIABLE_INSTALL_PLUGINS = "installPlugins";
	public static final String VARIABLE_DELETE_ARCHIVE = "deleteArchive";
	public static final String VARIABLE_HIDE_IGNORED_FILES = "hideIgnoredFiles";
	public static final String VARIABLE_PROJECTS = "parcProjects";
	public static final String VARIABLE_REFRESH_PROJECTS = "refreshProjects";

	public static final String TAB_LABEL = "Plugin Archives";

	private static final String CONTENT_JSP = "parcProjects.jsp";
	private static final String REFRESH_JSP = "parcProjectsMustRefresh.jsp";

	/*
	 * flag for showing advanced filter options
	 */
	private static final boolean SHOW_FILTER = false;

	// =======================================
	//
	// Worker methods
	//
	// =======================================

	/**
	 * Handle 'GET' requests.
	 * 
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse).
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		try {
			// Get the tab
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}

			// Clear any old messages
			tab.removeValue(VARIABLE_MESSAGE);
			tab.removeValue(VARIABLE_MESSAGE_COLOR);
			tab.removeValue(VARIABLE_DELETE_ARCHIVE);
			tab.removeValue(VARIABLE_INSTALL_PLUGINS);

			// Check if it should be closed.
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}

			// Check if the project has changed, keeping the project the submitted page showed
			String selectedProject = NorbeLio.getCurrentParcProject();
			FsaTab.checkForChangeOfProject(req, res);

			// Check if coming back from a 'refresh' message
			if (UimHelper.getRequestValue(req, "backFromRefreshMessage") != null) {
				tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities",
						StringListServlet.subMenuList(), "Export", false, true);
				return;
			}

			// Get the current project, if there is one
			ParcProject currentProject = null;
			// The project list is cached in the tab and is reloaded only on an "update" request or
			// in newTab. Projects created since then will not be found.
			@SuppressWarnings("unchecked")
			Vector<ParcProject> projects = (Vector<ParcProject>) tab
					.getValue(VARIABLE_PROJECTS);
			// If the tab has no cached list, the loop below finds nothing and currentProject stays
			// null.
			if (projects == null)
				projects = new Vector<ParcProject>();
			for (Enumeration<ParcProject> enumx = projects.elements(); enumx
					.hasMoreElements();) {
				ParcProject proj = enumx.nextElement();
				if (proj.getName().equals(selectedProject)) {
					currentProject = proj;
					break;
				}
			}

			// If an update or export were requested, make sure that the
			// current data is saved.
			Vector<ParcProject> refreshProjects = new Vector<ParcProject>();
			// A loop that always runs exactly once; the breaks work as an early exit from this
			// single pass. Only the first matching action is handled, in the order written.
			for (;;) {
				/**
				 * Check if the current project has changed - if so, save the
				 * previous and update the new.
				 */
				String newProject = NorbeLio.getCurrentParcProject();
				// When the current project changes, the form is saved to the previous project,
				// because the page that was submitted showed that project's files.
				if (newProject != null && !newProject.equals(selectedProject)) {
					for (;;) {
						if (currentProject != null) {
							// Save the selected files in the current project
							if (currentProject.setSelectedFilesFromRequest(req,
									res)) {
							}
						}

						for (ParcProject proj : projects) {
							if (!proj.getName().equals(newProject))
								continue;

							// Found the new current project. Make sure it has
							// a complete set of files/directories.
							if (proj.checkFilesAndDirectoriesExist()) {
								refreshProjects.add(proj);
							}
							break;
						}
						break;
					}

					// If an update was requested, reload the project list.
				} else if (UimHelper.getRequestValue(req, "update") != null) {
					// Save the selected files in the current project
					if (currentProject != null) {
						if (currentProject.setSelectedFilesFromRequest(req,
								res)) {
						}
					}
					// The list is rebuilt from disk, which creates fresh ParcProject objects. Any
					// unsaved in-memory state from the old objects is discarded.
					projects = ParcProject.getParcProjects();
					tab.setValue(VARIABLE_PROJECTS, projects);

					// If an exported archive was requested, do so now.
				} else if (UimHelper.getRequestValue(req, "exportParc") != null) {

					// Save the selected files in the current project
					if (currentProject != null) {
						if (currentProject.setSelectedFilesFromRequest(req,
								res)) {
						}
					}

					// And export the archive
					if (currentProject != null) {
						// exportArchive writes the zip into the response, so the method returns at
						// once and no page is rendered afterwards.
						currentProject.exportArchive(res, true);
						return;
					}

					// If an export archive was requested, do so now.
				} else if (UimHelper.getRequestValue(req, "exportConfig") != null) {

					// Save the selected files in the current project
					if (currentProject != null) {
						if (currentProject.setSelectedFilesFromRequest(req,
								res)) {
						}
					}

					// And export the archive
					if (currentProject != null) {
						currentProject.exportArchive(res, false);
						return;
					}

					// If the hide-ignored-files button was pressed
				} else if (UimHelper.getRequestValue(req, VARIABLE_HIDE_IGNORED_FILES) != null) {
					// Save the selected files in the current project
					if (currentProject != null) {
						if (currentProject.setSelectedFilesFromRequest(req,
								res)) {
						}
					}

					tab.setValue(VARIABLE_HIDE_IGNORED_FILES, "Y");
				} else if (UimHelper.getRequestValue(req, "showIgnoredFiles") != null) {
					// Save the selected files in the current project
					if (currentProject != null) {
						if (currentProject.setSelectedFilesFromRequest(req,
								res)) {
						}
					}
					tab.setValue(VARIABLE_HIDE_IGNORED_FILES, "N");

				} else if (UimHelper.getRequestValue(req, "selectDefaults") != null) {

					// Set the default selection for the current project
					if (currentProject != null) {
						// Changes only the in-memory flags; the list files on disk are not
						// rewritten here.
						currentProject.setDefaultSelection();
					}

				} else {
					break;
				}
				break;
			}

			// If any plugin projects must be refreshed, display the refresh
			// message
			if (refreshProjects.size() > 0) {
				tab.setValue(VARIABLE_REFRESH_PROJECTS, refreshProjects);
				tab.jumpToContentPage(req, res, REFRESH_JSP,
						"utilities",
						StringListServlet.subMenuList(), "Export", false, true);
				return;
			}

			tab.jumpToContentPage(req, res, CONTENT_JSP,
					"utilities", StringListServlet.subMenuList(),
					"Export", false, true);
			return;

		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}

	/**
	 * Create a new tab for exporting plugin projects.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException, EvnoriaException {

		String label = getLabel();
		FsaTab tab = FsaTab.getTabForServlet(req, res,
				ParcProjectServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res, ParcProjectServlet.class.getName(),
					label, "workbench2/utility1.gif",
					"workbench2/utility2.gif");
		}
		FsaTab.setCurrentTab(req, res, tab.getId());

		// Initialise the variables
		tab.setValue(VARIABLE_HIDE_IGNORED_FILES, "Y");

		tab.removeValue(VARIABLE_MESSAGE);
		tab.removeValue(VARIABLE_MESSAGE_COLOR);
		tab.removeValue(VARIABLE_DELETE_ARCHIVE);
		tab.removeValue(VARIABLE_INSTALL_PLUGINS);

		// Check if the user is on the 'not signed in' page
		if (FsaTab.checkSignedin(req, res, tab.getId()))
			return;

		// Get a list of the available plugin projects
		Vector<ParcProject> projects = ParcProject.getParcProjects();
		tab.setValue(VARIABLE_PROJECTS, projects);

		// Display the plugin projects page
		tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities",
				StringListServlet.subMenuList(), "Export", false, true);
	}

	private static String getLabel() {
		String label = "";
		label += "Exporting";
		return label;
	}

	/**
	 * Handle POST operations.
	 * 
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// POST is handled exactly the same as GET.
		doGet(req, res);
	}

}

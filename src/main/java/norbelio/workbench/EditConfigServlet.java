/*
 * Serves a workbench tab for viewing, editing and saving a single configuration file of the
 * current webapp. Every request goes through doPost, which reads a button name from the request,
 * sets the tab's mode variable and re-renders the tab's content page. lookForFile resolves a layer
 * name and relative path to a file on disk and, through loadFileIntoTabVariable, stores the text
 * and encoding in tab variables. Saving reuses that stored encoding and always writes into the
 * project's top layer. newTab opens or reuses a tab for a given file, and all state between
 * requests lives in the tab.
 */
package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Edit a config file.
 */
public class EditConfigServlet extends HttpServlet {
	private static final long serialVersionUID = 3710311863580216796L;
	static Logger logger = LoggerFactory.getLogger(EditConfigServlet.class);
	public static final String TAB_LABEL = "Edit Config";

	public static final String VARIABLE_FILE_ENCODING = "fileEncoding";
	public static final String VARIABLE_FILE_CONTENT = "fileContent";

	public static final String VARIABLE_MESSAGE = "msg";
	public static final String VARIABLE_Z_FILENAME = "Z_filename";
	public static final String VARIABLE_Z_LAYER = "Z_layer";
	public static final String VARIABLE_Z_MODE = "Z_mode";
	
	private static final String CONTENT_JSP = "editConfig.jsp";

	private static final boolean SHOW_FILTER = false;
	
	public static final String MODE_GET_FILENAME = "getFilename";
	public static final String MODE_DISPLAY_FILE = "displayFile";
	public static final String MODE_EDIT_FILE = "editFile";
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
		
			/*
			 * Check everything is ok
			 */
			final FsaTab tab = FsaTab.getTabForServlet(req, res);
			// No tab was found for this request, so nothing is rendered here.
			if (tab == null) {
				return;
			}
		
			/*
			 * Process the request
			 */
			if(UimHelper.getRequestValue(req, "getFile") != null) {
				// This is set before the lookup so that a failed lookup can change the mode to
				// getFilename, and the page then asks for a name again.
				tab.setValue(VARIABLE_Z_MODE, MODE_DISPLAY_FILE);
				
				/*
				 * We've been given the name of a file.
				 * First, find the file.
				 */
				String layerName = UimHelper.getRequestValue(req, "layer");
				String relativePath = UimHelper.getRequestValue(req, "relativePath");
				lookForFile(tab, layerName, relativePath);
				tab.jumpToContentPage(req, res, "editConfig.jsp", "utilities",
						StringListServlet.subMenuList(),
						"Edit config", false, true);
				return;
					
			}
			if(UimHelper.getRequestValue(req, "editFile") != null) {
				tab.setValue(VARIABLE_Z_MODE, MODE_EDIT_FILE);
				
				/*
				 * We were already displaying a file and have just
				 * change it into an editable display.
				 * Load the file content for display.
				 */
				String layerName = UimHelper.getRequestValue(req, "layer");
				String relativePath = UimHelper.getRequestValue(req, "relativePath");
				// The file is read again here, so the edit box starts from its text on disk rather
				// than from any earlier tab content.
				lookForFile(tab, layerName, relativePath);
				
				tab.jumpToContentPage(req, res, "editConfig.jsp", "utilities",
						StringListServlet.subMenuList(),
						"Edit config", false, true);
				return;
			}
			
			/*
			 * Close the current tab
			 */
			if(UimHelper.getRequestValue(req, "closeTab") != null) {	
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			
			/*
			 * Cancel edit, display the file, but don't allow editing
			 */
			if(UimHelper.getRequestValue(req, "cancelEdit") != null) {
				// No file is read here; the page shows the content still held in the tab variable.
				tab.setValue(VARIABLE_Z_MODE, MODE_DISPLAY_FILE);
				tab.jumpToContentPage(req, res, "editConfig.jsp", "utilities",
						StringListServlet.subMenuList(),
						"Edit config", false, true);
				return;
			}
			
			/*
			 * Write the file into the top layer, and stay in edit mode
			 */
			if(UimHelper.getRequestValue(req, "saveFile") != null) {
				String fileContents = UimHelper.getRequestValue(req, "fileContents");
				String layerName = UimHelper.getRequestValue(req, "layer");
				String relativePath = UimHelper.getRequestValue(req, "relativePath");
				// A path with a ".." segment is refused before any file name is built from it.
				if (hasParentReference(relativePath)) {
					throw new IOException("Invalid config file path: " + relativePath);
				}
				String subdirectory = "";
				String filename = relativePath;
				// The path is split at its first slash: "sub/a/b.xml" gives subdirectory "sub" and
				// filename "a/b.xml", while "x.xml" or "/x.xml" (pos 0) keeps the whole string as
				// the filename.
				int pos = relativePath.indexOf('/');
				if (pos > 0) {
					subdirectory = relativePath.substring(0, pos);
					filename = relativePath.substring(pos+1);
				}

				TWebapp currentProject = NorbeLio.getCurrentWebapp();
				// The target is the top layer whatever layer the request named; layerName only
				// appears in the log line below.
				TProject layer = currentProject.getTopLayer();
				String newFileName = layer.configFilename(subdirectory, filename, true);
				// The encoding stored when the file was loaded is reused; if none was stored, the
				// writer falls back to the platform default charset.
				String encoding = tab.getString(VARIABLE_FILE_ENCODING);
				logger.debug("Saving config file: layer=" + layerName + ", file=" + newFileName + ", encoding=" + encoding);
				FileOutputStream os = new FileOutputStream(newFileName);
				OutputStreamWriter ow = (encoding == null? new OutputStreamWriter(os) : new OutputStreamWriter(os, encoding));
				ow.write(fileContents);
				ow.close();
				os.close();
				
				// The posted text replaces the tab's copy, so the re-rendered page shows what was
				// just written.
				tab.setValue(VARIABLE_FILE_CONTENT, fileContents);
				tab.setValue(VARIABLE_Z_MODE, MODE_EDIT_FILE);
				tab.jumpToContentPage(req, res, "editConfig.jsp", "utilities", 
						StringListServlet.subMenuList(),
						"Edit config", false, true);
				return;
			}

			/*
			 * Show the control panel for this config layer.
			 */
			tab.jumpToContentPage(req, res, "editConfig.jsp", "utilities", 
					StringListServlet.subMenuList(),
					"Control Panel", false, true);
			
		} catch (Throwable t) {
			// Any failure, including the IOException for a ".." path, is handed to the tab's
			// shared error handling instead of escaping the servlet.
			FsaTab.handleException(req, res, t);
		}
	}

	/**
	 * Callers set the display or edit mode first; this method only changes the mode to getFilename
	 * when no usable file is found, and otherwise loads the content.
	 */
	private static void lookForFile(FsaTab tab, String layerName, String relativePath) throws IOException {
		// No path was given, so the page prompts for a file name.
		if (relativePath == null) {
			tab.setValue(VARIABLE_Z_MODE, MODE_GET_FILENAME);
			return;
		} else {
			if (hasParentReference(relativePath)) {
				tab.setValue(VARIABLE_Z_MODE, MODE_GET_FILENAME);
				tab.setValue(VARIABLE_MESSAGE, "File " + relativePath + " not found.");
				return;
			}

			// Take the subdirectory off the front
			String subdirectory = "";
			String filename = relativePath;
			int pos = relativePath.indexOf('/');
			if (pos > 0) {
				subdirectory = relativePath.substring(0, pos);
				filename = relativePath.substring(pos+1);
			}
			
			String absolutePath = "z/z/z/z/z/z/z/z/z/z";
			try {
				// With no layer named, the layers are searched and the layer name comes from
				// whichever one holds the file; if none does, layerName stays empty or null.
				if (layerName == null || layerName.equals("")) {
					// No layer name was given, so find the file anywhere.
					NorbelioConfigFile file = TtConfig.findConfigFile(subdirectory, filename);
					if (file != null) {
						TProject layer = file.getLayer();
						layerName = layer.getName();
						absolutePath = file.getPath();
					}
					
				} else {
					// We already know the correct layer, so find the path
					TProject layer = NorbeLio.getLayer(layerName);
					absolutePath = layer.configFilename(subdirectory, filename, false);
				}
 
			} catch (RepositoryException e) {
				/*
				 * Ignored; the file will be reported as not found below.
				 */
			}
			
			/*
			 * Save the layer name and the relative path in their own variables,
			 * so we can use them as hidden fields the next time we return to this page
			 */
			tab.setValue(VARIABLE_Z_LAYER, layerName);
			tab.setValue(VARIABLE_Z_FILENAME, relativePath);
			
			/*
			 * Check the file exists, and display it
			 */
			File file = new File(absolutePath);
			if (file.exists()) {
				logger.debug("Editing config file: " + absolutePath);
				loadFileIntoTabVariable(tab, absolutePath);
			} else {
				logger.debug("File not found");
				tab.setValue(VARIABLE_Z_MODE, MODE_GET_FILENAME);
				String msg = "File " + relativePath + " not found.";
				tab.setValue(VARIABLE_MESSAGE, msg);
			}
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}

	private static boolean hasParentReference(String path) {
		if (path == null) {
			return false;
		}
		// Both forward and back slashes are separators, so "a\\..\\b" and "a/../b" are both
		// caught, while "a..b" is not.
		for (String part : path.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Open a file, and load it into a string, which will
	 * be saved in the tab's variables.
	 * 
	 * @param tab
	 * @param path
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void loadFileIntoTabVariable(FsaTab tab, String path) throws FileNotFoundException, IOException {
		// The encoding is stored with the content so that a later save writes the file back in the
		// same encoding.
		String encoding = NorbelioConfigFile.getEncoding(path);
		InputStream is = new FileInputStream(path);
		InputStreamReader in = (encoding == null? new InputStreamReader(is) : new InputStreamReader(is, encoding));
		final StringBuilder str = new StringBuilder();
		char[] buf = new char[4096];
		for (;;) {
			int len = in.read(buf);
			// The loop ends when read returns -1 at end of stream; the buffer is never empty, so 0
			// does not occur.
			if (len <= 0) break;
			str.append(buf, 0, len);
		}
		in.close();
		is.close();
		tab.setValue(VARIABLE_FILE_ENCODING, encoding);
		tab.setValue(VARIABLE_FILE_CONTENT, str.toString());
	}
	
	

	/**
	 * Opens the editor tab for one file, or reuses an existing tab when one with the same class
	 * name and label is found.
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res,
		String layer, String relativePath) throws ServletException, IOException {

		String label = getLabel(layer, relativePath);
		FsaTab tab = FsaTab.getTabForServlet(req, res, EditConfigServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res,
					EditConfigServlet.class.getName(), label,
					"workbench2/utility1.gif",
					"workbench2/utility1.gif");
		}
		// When checkSignedin returns true, nothing more is done here and no page is rendered.
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}

		/*
		 * Look for the requested file
		 */
		tab.setValue(VARIABLE_Z_MODE, MODE_DISPLAY_FILE);
		lookForFile(tab, layer, relativePath);
		
		/*
		 * Display the page
		 */
		tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", 
				StringListServlet.subMenuList(),
				"Edit config", false, true);
	}

	/**
	 * Only the last path segment is used: layer "base" with "conf/app.xml" gives "Edit Config
	 * [base.app.xml]", and a path without a slash (lastIndexOf -1) is used whole.
	 */
	private static String getLabel(String layer, String filename) {
		String label = "";
		label += EditConfigServlet.TAB_LABEL;
		if (filename != null && !filename.equals("")) {
			int pos = filename.lastIndexOf("/");
			filename = filename.substring(pos + 1);
			label += " [" + layer + "." + filename + "]";
		}
		return label;
	}
}

package com.evnoria.ui.internal;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiConfigException;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;

/**
 * The UI configuration: the alternate URLs that replace the application's standard pages, read
 * from conf/alternateUrls.conf in the highest layer that has it:
 * <pre>
 * &lt;alternateUrls&gt;
 *   &lt;alternate&gt;
 *     &lt;url&gt;/norbelio/basic/error.jsp&lt;/url&gt;
 *     &lt;uim&gt;(optional) the module class it applies to&lt;/uim&gt;
 *     &lt;alternateUrl&gt;/custom/error.jsp&lt;/alternateUrl&gt;
 *   &lt;/alternate&gt;
 * &lt;/alternateUrls&gt;
 * </pre>
 * The configuration is loaded the first time it is needed; reloadConfig forgets it.
 */
public class UiConfigInternal {
	private static Logger logger = LoggerFactory.getLogger(UiConfigInternal.class);

	public static final String CONFIG_DIRECTORY = "conf";
	public static final String ALTERNATE_URLS_FILENAME = "alternateUrls.conf";

	private static Hashtable<String, String> alternateUrls = new Hashtable<String, String>();
	private static boolean configLoaded = false;

	private static String key(String uimClass, String url) {
		// An alternate with no uim gets an empty class part, so "|/norbelio/basic/error.jsp"
		// applies to every module, the same key as for a null class.
		return ((uimClass == null) ? "" : uimClass) + "|" + url;
	}

	private static void checkConfigIsLoaded() throws UiConfigException {
		if (configLoaded) {
			return;
		}
		synchronized (UiConfigInternal.class) {
			// Checked again under the lock, so only one thread reads the file.
			if (configLoaded) {
				return;
			}
			// The table is built aside and swapped in only when fully read. A failed load leaves
			// configLoaded false, so it is tried again on the next call.
			Hashtable<String, String> table = new Hashtable<String, String>();
			String path = null;
			try {
				path = TtConfig.cfgFilename(CONFIG_DIRECTORY, ALTERNATE_URLS_FILENAME);
				// A null path gives an empty table, and the configuration is still marked loaded.
				if (path != null) {
					XNodes nodes = XData.loadXDataFromFile(path, false, true).getNodes("/*/alternate");
					while (nodes.next()) {
						// A later entry with the same uim and url replaces an earlier one.
						table.put(key(nodes.getText("uim"), nodes.getText("url")), nodes.getText("alternateUrl"));
					}
					logger.info("Loaded " + table.size() + " alternate URLs from " + path);
				}
			} catch (RepositoryException e) {
				throw new UiConfigException("Cannot find the UI configuration: " + e);
			} catch (XDataException e) {
				throw new UiConfigException("Cannot read " + path + ": " + e);
			}
			alternateUrls = table;
			configLoaded = true;
		}
	}

	/**
	 * The URL to use in place of url: the alternate configured for the module class, else the one
	 * configured for any module, else url itself.
	 */
	public static String getAlternateUrl(String uimClass, String url) throws UiConfigException {
		if (url == null) {
			return null;
		}
		checkConfigIsLoaded();
		String alternate = null;
		if (uimClass != null) {
			alternate = alternateUrls.get(key(uimClass, url));
		}
		if (alternate == null) {
			alternate = alternateUrls.get(key(null, url));
		}
		// An empty alternateUrl counts as none, so url is kept.
		return (alternate == null || alternate.equals("")) ? url : alternate;
	}

	/**
	 * Forgets the configuration, so it is read again when next needed.
	 */
	public static void reloadConfig() {
		synchronized (UiConfigInternal.class) {
			// Reset under the same lock the loader holds, so a load in progress cannot mix with
			// the reset.
			alternateUrls = new Hashtable<String, String>();
			configLoaded = false;
		}
	}
}

package norbelio.repository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A privilege mode declared by a layer's dataModel/permission.&lt;mode&gt;.xml file. Its plug-in
 * is the class PermissionPlugin_&lt;mode&gt;.
 */
public class DDPermission {
	private static Logger logger = LoggerFactory.getLogger(DDPermission.class);

	private String mode;
	private DDPermissionPlugin plugin = null;

	public DDPermission(String mode) {
		this.mode = mode;
	}

	/**
	 * The plug-in for this mode, or null if there is no such class.
	 */
	public synchronized DDPermissionPlugin getPlugin() {
		// A failed load leaves plugin null, so every later call tries again and logs again.
		if (plugin == null) {
			String className = NorbeLio.permissionPluginClassName(mode);
			try {
				// The class needs a public no-argument constructor; one that is not a
				// DDPermissionPlugin fails the cast and is caught here too.
				plugin = (DDPermissionPlugin) Class.forName(className).newInstance();
			} catch (Exception e) {
				logger.error("No permission plugin " + className + " for privilege mode " + mode + ": " + e);
			}
		}
		return plugin;
	}
}

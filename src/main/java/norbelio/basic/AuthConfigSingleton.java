package norbelio.basic;

import com.evnoria.data.XData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;

/**
 * How passwords are stored in sys_user_master, from conf/auth.conf of the configuration layers:
 * <pre>
 *   &lt;authConfig&gt;
 *     &lt;encryptPasswords&gt;Y&lt;/encryptPasswords&gt;   (Y: encrypted with StringEncrypter, otherwise plain text)
 *     &lt;encryptionKey&gt;...&lt;/encryptionKey&gt;       (the pass phrase StringEncrypter uses)
 *   &lt;/authConfig&gt;
 * </pre>
 * Without the file, passwords are plain text.
 */
public class AuthConfigSingleton {
	static Logger logger = LoggerFactory.getLogger(AuthConfigSingleton.class);

	public static final String CONFIG_FILE = "auth.conf";

	/**
	 * Created on the first getInstance() and never reloaded, so changes to auth.conf take effect
	 * only after a restart.
	 */
	private static AuthConfigSingleton instance = null;

	private boolean encryptPasswordsFlag = false;
	private String encryptionKey = "";

	private AuthConfigSingleton() {
		try {
			NorbelioConfigFile file = TtConfig.findConfigFile("conf", CONFIG_FILE);
			if (file != null) {
				XData config = XData.loadXDataFromFile(file.getPath(), false, true);
				String flag = XData.getChildValue(config.getRootElement(), "encryptPasswords");
				// Any trimmed value starting with Y or y turns encryption on. A missing tag means
				// plain text.
				encryptPasswordsFlag = flag != null && flag.trim().toUpperCase().startsWith("Y");
				String key = XData.getChildValue(config.getRootElement(), "encryptionKey");
				encryptionKey = key == null ? "" : key.trim();
			}
		} catch (Exception e) {
			logger.error("Cannot read conf/" + CONFIG_FILE + ", passwords are taken as plain text: " + e);
		}
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized AuthConfigSingleton getInstance() {
		if (instance == null) {
			instance = new AuthConfigSingleton();
		}
		return instance;
	}

	/**
	 * True if the passwords in sys_user_master are encrypted with StringEncrypter.
	 */
	public boolean isEncryptPasswordsFlag() {
		return encryptPasswordsFlag;
	}

	/**
	 * The pass phrase for StringEncrypter ("" if none is configured).
	 */
	public String getEncryptionKey() {
		return encryptionKey;
	}
}

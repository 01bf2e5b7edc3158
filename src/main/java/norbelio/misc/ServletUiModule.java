package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiConfigException;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.internal.UiConfigInternal;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.DDUiModule;
import norbelio.repository.NorbeLio;
import norbelio.repository.RepositoryException;

/**
 * A UI module that is itself a servlet: a screen of the application.
 */
public abstract class ServletUiModule extends UiModule {
	private static final long serialVersionUID = 7700390541871052398L;
	private static Logger logger = LoggerFactory.getLogger(ServletUiModule.class);

	/**
	 * The panels (and other items) the module uses, or null if it registers none.
	 */
	public UimRegister getRegisteredItems() {
		return null;
	}

	/**
	 * Checks the panels the module registers against its definition in the data dictionary
	 * (uim.&lt;class&gt;.xml). Returns a negative number if a registered panel is not defined
	 * there, otherwise 0.
	 */
	public int validateUIM() {
		UimRegister register = getRegisteredItems();
		if (register == null) {
			return 0;
		}
		String className = getClass().getName();
		int rv = 0;
		try {
			DDUiModule definition = NorbeLio.findUiModule(className);
			for (RPanel panel : register.getRegisteredPanels()) {
				if (definition == null || definition.findPanel(panel.getName()) == null) {
					logger.error("UI module " + className + ": panel '" + panel.getName() + "' is not defined in the data dictionary");
					rv = -1;
				}
			}
		} catch (RepositoryException e) {
			logger.error("UI module " + className + ": cannot read its definition: " + e);
			rv = -1;
		}
		return rv;
	}

	/**
	 * Escapes text for HTML element content.
	 */
	public static String htmlString(String text) {
		return XData.htmlString(text);
	}

	/**
	 * The page to use in place of url for the module class (null for any module), as configured
	 * in the UI configuration; url itself when none is configured.
	 */
	public static String getAlternateUrl(XpcSecurity security, String uimClass, String url) throws UiConfigException {
		return UiConfigInternal.getAlternateUrl(uimClass, url);
	}

	/**
	 * Runs an XPC request under the session's application login, and checks the root of the
	 * reply is one of expectedRoots (semicolon separated).
	 */
	public static XData staticXpc(HttpServletRequest req, HttpServletResponse res, XData input, String expectedRoots) throws EvnoriaException {
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE);
		if (security == null) {
			throw new UiModuleException("No login in this session for " + TtConfig.USER_TYPE);
		}
		return new Xpc(security).op(input, expectedRoots);
	}

	/**
	 * Runs an XPC request as staticXpc does. With storeAs, the reply is also kept in the module's
	 * data under that name.
	 */
	public XData xpc(HttpServletRequest req, HttpServletResponse res, XData input, String expectedRoots, String storeAs) throws EvnoriaException {
		XData output = staticXpc(req, res, input, expectedRoots);
		if (storeAs != null) {
			moduleData(req).put(storeAs, output);
		}
		return output;
	}

	/**
	 * The module's data, kept in the user's session between requests; one set per module class.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> moduleData(HttpServletRequest req) {
		HttpSession session = req.getSession();
		String name = getClass().getName() + ".moduleData";
		synchronized (session) {
			Map<String, Object> data = (Map<String, Object>) session.getAttribute(name);
			if (data == null) {
				data = new Hashtable<String, Object>();
				session.setAttribute(name, data);
			}
			return data;
		}
	}
}

package norbelio.basic;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * The application's login servlet (/servlet/norbelio.basic.LoginDirector?op=login|logout).
 */
public class LoginDirector extends HttpServlet {
	private static final long serialVersionUID = 4403751273318429087L;

	/**
	 * Words in a browser's User-Agent that mark a mobile device.
	 */
	private static final String[] MOBILE_AGENTS = { "mobile", "android", "iphone", "ipod", "blackberry", "windows ce", "opera mini", "palm" };

	/**
	 * True if the request comes from a mobile device, judged by its User-Agent.
	 */
	public static boolean isMobile(HttpServletRequest req) {
		String agent = req.getHeader("User-Agent");
		if (agent == null) {
			return false;
		}
		agent = agent.toLowerCase();
		for (String word : MOBILE_AGENTS) {
			if (agent.indexOf(word) >= 0) {
				return true;
			}
		}
		return false;
	}
}

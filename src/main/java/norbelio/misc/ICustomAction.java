/*
 * Declares one callback that receives the servlet request, response, UI helper and an untyped data
 * object.
 */
package norbelio.misc;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICustomAction {
	void executeCustomAction(HttpServletRequest req, HttpServletResponse res, UimHelper uh, Object data) throws ServletException, IOException;
}

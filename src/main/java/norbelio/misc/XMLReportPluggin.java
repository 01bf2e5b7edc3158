/*
 * Abstract report plugin that XMLReportHelper.getPluggin creates through a no-argument
 * constructor; subclasses supply init and generateXML, which writes into the given XData for a
 * section and returns a boolean.
 */
package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class XMLReportPluggin
{
	public abstract void init(HttpServletRequest req, HttpServletResponse res)
		throws EvnoriaException, ServletException, IOException;

	public abstract boolean generateXML(HttpServletRequest req, HttpServletResponse res, String sectionId, XData data)
		throws ServletException, IOException, EvnoriaException;
}

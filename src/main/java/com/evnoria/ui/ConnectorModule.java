package com.evnoria.ui;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A module with no screen of its own: it routes between modules. When entered it runs
 * appEnterModule, which enters a child module with itself as parent; when a child exits,
 * appExitChildModule decides what comes next.
 */
public abstract class ConnectorModule extends UiModule {
	private static final long serialVersionUID = 2298731442981150276L;

	@Override
	protected void enterModule_internal(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res, String inputType, XData input,
			UiModule parent, String returnUrl) throws ServletException, IOException, UiModuleException {
		try {
			appEnterModule(fromServlet, req, res, inputType, input);
		} catch (UiModuleException e) {
			throw e;
		} catch (EvnoriaException e) {
			ServletException servletException = new ServletException(e.toString(), e);
			throw servletException;
		}
	}

	/**
	 * Declared abstract again so every connector must implement it; the UiModule version only
	 * throws.
	 */
	@Override
	public abstract void appEnterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res, String inputName, XData inputXml)
			throws ServletException, IOException, EvnoriaException;
}

/*
 * Abstract base whose subclasses implement a section's lifecycle: setup from an
 * XmlSectionDefinition, loading and saving its data, save-and-exit and cancel, each given the
 * request, response and TtPage.
 */
package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class TtTab {
	
	public abstract void init(HttpServletRequest req, HttpServletResponse res, TtPage page, XmlSectionDefinition sectionDefinition) throws EvnoriaException, ServletException, IOException;
	/**
	 * Only this method returns a result (a UimResult); isNew and primaryKey pass through to the
	 * subclass.
	 */
	public abstract UimResult loadDataForSection(HttpServletRequest req, HttpServletResponse res, TtPage page, String section, boolean isNew, String primaryKey) throws ServletException, IOException, EvnoriaException;
	/**
	 * Takes a filename where the other methods take a section name.
	 */
	public abstract void saveDataForSection(HttpServletRequest req, HttpServletResponse res, TtPage page, String filename, String primaryKey) throws ServletException, IOException, EvnoriaException;
	public abstract void saveAndExit(HttpServletRequest req, HttpServletResponse res, TtPage page, String section) throws ServletException, IOException, EvnoriaException;
	public abstract void cancel(HttpServletRequest req, HttpServletResponse res, TtPage page, String section) throws ServletException, IOException, EvnoriaException;
	
}

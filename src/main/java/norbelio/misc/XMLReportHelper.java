package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UiModuleException;

public abstract class XMLReportHelper
{
	public XMLReportHelper()
		throws UiModuleException
	{
		
	}

	/**
	 * An empty name gives null and a null name throws NullPointerException. The class needs an
	 * accessible no-argument constructor, and each call creates a new instance. A class of the
	 * wrong type raises a EvnoriaException.
	 */
	public static XMLReportPluggin getPluggin(String plugginName)
	throws EvnoriaException
	{
		if (plugginName.equals("")) return null;
		
		XMLReportPluggin pi = null;
		try{
			Class<?> plugginClass = Class.forName(plugginName);
			Object obj = plugginClass.newInstance();
			if (XMLReportPluggin.class.isInstance(obj)) pi = (XMLReportPluggin) obj;
			else throw new EvnoriaException("Invalid workflow configuration: pluggin '" + plugginName + "' is not of type TabPluggin");
		} catch (ClassNotFoundException e) {
			throw new EvnoriaException("Unknown pluggin class '" + plugginName + "': " + e);
		} catch (InstantiationException e) {
			throw new EvnoriaException("Error instantiating pluggin class '" + plugginName + "': " + e);
		} catch (IllegalAccessException e) {
			throw new EvnoriaException("Error instantiating pluggin class '" + plugginName + "': " + e);
		}
		return pi;
	}
}

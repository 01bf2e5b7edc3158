package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A pluggin supplies one tab. It is created by reflection for each lookup, so it needs an
 * accessible no-argument constructor. init() runs when the section definitions are built. On a
 * request, the tab being left saves through saveDataForSection before the requested tab's
 * loadDataForSection runs.
 */
public abstract class TabPluggin
{
	/**
	* Initialise the tab, defining the fixed parts of the screen.
	* 
	* @param uh
	* @param fd
	*/
	public abstract void init(UimHelper uh, XmlSectionDefinition fd)
		throws EvnoriaException, ServletException, IOException;

	/**
	 * Load the data for this section, and decide which JSP page to show.
	 * 
	 * @param uh
	 * @param sectionNo
	 * @param loadingInitialData
	 * @param mode The mode letting us know what tab we should be here.
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public abstract UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String mode)
		throws ServletException, IOException, EvnoriaException;
	
	/**
	* Save the data for this section.
	* 	@param uh
	* 	@param sectionNo
	*   @param mode
	*/

	
	public abstract void saveDataForSection(UimHelper uh, int sectionNo, String mode)
			throws ServletException, IOException, EvnoriaException;

	/**
	 * The user clicked save and close.
	 * 
	 * @param uh The UiModule helper.
	 * @param mode The current mode.
	 * @throws EvnoriaException 
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public abstract void saveAndExit(UimHelper uh, String mode) throws ServletException, IOException, EvnoriaException;
	
	/**
	 * Cancel the operation. Usually delete any session data.
	 * 
	 * @param uh The UiModule helper.
	 * @param mode The current mode.
	 * @throws EvnoriaException 
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public abstract void cancel(UimHelper uh, String mode) throws ServletException, IOException, EvnoriaException;
	
}

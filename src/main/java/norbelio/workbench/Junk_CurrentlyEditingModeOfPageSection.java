package norbelio.workbench;

import com.evnoria.EvnoriaException;

import norbelio.repository.DDPanel;
import norbelio.repository.DDSectionMode;
import norbelio.repository.DDUiModule;

/**
 * A class to keep track of the currently edited mode of each page section.
 */

@Deprecated
public class Junk_CurrentlyEditingModeOfPageSection
{
	private String panelName;
	
	/**
	 * The panel name starts as the first section-mode panel, or null if there is none.
	 */
	public Junk_CurrentlyEditingModeOfPageSection(DDUiModule uim) throws EvnoriaException {	
		resetMode(uim);
	}

	public String getPanelName() throws EvnoriaException {
		return panelName;
	}
	public void setPanelName(String mode) throws EvnoriaException {
		panelName = mode;
	}
	
	public void resetMode(DDUiModule uim) throws EvnoriaException {
		
		// By default, set the mode to the mode which appears first in the repository definition.
		for (DDPanel panel : uim.getPanels()) {
			// Repository order decides which panel wins: the first DDSectionMode found. If there
			// is none, panelName keeps its previous value.
			if(panel instanceof DDSectionMode) {
				panelName = panel.getName();
				break;
			}
		}
	}
}

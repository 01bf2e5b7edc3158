package norbelio.repository;

import com.evnoria.EvnoriaException;

/**
 * A named entry on a menu: either a submenu or a menu option, told apart by isMenu.
 */
public class DDItemOnMenu {
	private boolean isMenu;
	private String name;
	private String tab;

	/**
	 * Construct a menu item, which is either a menu or a menu option.
	 * 
	 */
	DDItemOnMenu(boolean isMenu, String name) {
		this.isMenu = isMenu;
		this.name = name;
		this.tab = "";
	}
	
	public void setTab(String tab) {
		this.tab = tab;
	}
	
	
	/**
	 * Returns true if this is a menu, otherwise it's a function.
	 */
	public boolean getIsMenu() {
		return isMenu;
	}

	public String getName() {
		return name;
	}

	/**
	 * Return the menuOption associated with this item - but only if
	 * it is NOT a menu.
	 */
	public DDMenuOption getMenuOption() throws EvnoriaException {
		// Each lookup returns null for the other kind of item, so callers check getIsMenu or test
		// for null.
		if (isMenu) {
			return null;
		}
		return NorbeLio.findMenuOption(name);
	}

	/**
	 * Return the menu associated with this item - but only if
	 * it IS a menu.
	 */
	public DDMenu getMenu() throws EvnoriaException {
		if (!isMenu) {
			return null;
		}
		return NorbeLio.findMenu(name);
	}
	
	/**
	 * Return a tab label to group items together (empty if
	 * no tab has been set).
	 */
	public String getTab() {
		return tab;
	}
	
}

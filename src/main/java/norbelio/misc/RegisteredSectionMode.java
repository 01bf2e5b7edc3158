/*
 * Holds a page, section and mode name, prints as section/mode, and turns a section name into its
 * number.
 */
package norbelio.misc;

import com.evnoria.ui.UiModuleException;

@Deprecated
public class RegisteredSectionMode
{
	/**
	 * Only the two-argument constructor leaves this default in place.
	 */
	private String page = "page";
	private String section;
	private String mode;
	
	protected RegisteredSectionMode(String page, String section, String mode) {
		//##BODY
		this.page = page;
		this.section = section;
		this.mode = mode;
		//##END
	}
	protected RegisteredSectionMode(String section, String mode) {
		//##BODY
		this.section = section;
		this.mode = mode;
		//##END
	}
	public String getPage()
	{
		//##BODY
		return page;
		//##END
	}
	@Deprecated
	public int getSectionNo() throws UiModuleException {
		//##BODY
		try {
			if (section == null || section.equals("")) {
				// A null or empty section yields -1 instead of an exception.
				return -1;
			}
			String s = section;
			if (s.startsWith("section")) {
				// Drops the prefix, so "section2" gives "2" and then 2, while a bare "3" is parsed
				// as it is.
				s = s.substring("section".length());
			}
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// A remainder that is not an integer, such as "sectionA", is reported as a module
			// exception.
			throw new UiModuleException("RegisteredSectionMode.getSectionNo() - section is not an integer: " + section);
		}
		//##END
	}
	public String getSection() {
		//##BODY
		return section;
		//##END
	}
	public String getMode() {
		//##BODY
		return mode;
		//##END
	}
	public String toString() {
		//##BODY
		return section + "/" + mode;
		//##END
	}
	
}

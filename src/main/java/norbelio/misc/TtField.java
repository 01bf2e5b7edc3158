/*
 * Abstract base; each subclass implements html, given a field path, value and FieldMode.
 */
package norbelio.misc;

import com.evnoria.data.XData;

import javax.servlet.ServletException;

public abstract class TtField {
	
	abstract public void html(TTJSP ttj, RAttrib regAttrib, XData xAttrib, String fieldPath, String value, FieldMode fieldMode) throws ServletException;
}

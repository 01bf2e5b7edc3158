package norbelio.repository;

import com.evnoria.xpc.XpcSecurity;

/**
 * Decides what a user may do with a field whose attribute names a privilege mode. The mode "x"
 * is handled by the class PermissionPlugin_x.
 *
 * The answer is one of the PERMISSION_ operations. Callers show a field for EDIT or DISPLAY and
 * hide it for anything else. A plug-in that answers only yes or no gives YES, which is full
 * (edit) access, or NO, which hides the field.
 */
public abstract class DDPermissionPlugin {

	public static final String PERMISSION_EDIT = "edit";
	public static final String PERMISSION_DISPLAY = "display";
	public static final String PERMISSION_HIDE = "hide";
	/**
	 * YES and NO are the same strings as EDIT and HIDE, so callers cannot tell a yes or no answer
	 * from an edit or hide answer.
	 */
	public static final String PERMISSION_YES = PERMISSION_EDIT;
	public static final String PERMISSION_NO = PERMISSION_HIDE;

	/**
	 * The operation the user may perform, given the privilege and the operation asked for.
	 */
	public abstract String permittedOperation(XpcSecurity sec, String privilegeName, String requestedOperation);
}

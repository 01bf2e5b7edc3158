/*
 * Inspects a module class named by a string: it loads the class, creates an instance through its
 * no-argument constructor, and walks up the superclass chain to classify it by the first known
 * module base class reached. It also records whether the class itself declares public getLabel or
 * getShortLabel methods taking a servlet request and response. All results are fixed by the
 * constructor, and the getters only read them back. Any failure leaves isValid false, with a
 * message and a type code describing what went wrong.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.AjaxUIM;
import norbelio.misc.GenericTableEditUIM;
import norbelio.misc.MultiPartScreenUIM;
import norbelio.misc.ServletUiModule;

public class UiModuleClassDetails
{
	// The different types of class
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_MODULE_WITH_SECTIONS = 1;
	public static final int TYPE_OLD_MODULE_WITH_SECTIONS = 2;
	public static final int TYPE_GENERIC_MODULE = 3;
	public static final int TYPE_CUSTOM_MODULE = 4;
	public static final int TYPE_RAW_MODULE = 5;
	public static final int TYPE_UNKNOWN_CLASS = 6;
	public static final int TYPE_CANNOT_GET_DETAILS = 7;

	// The details
	private String className;
	/**
	 * Starts true so that only an inspection that completes successfully marks the class valid.
	 */
	private boolean error = true;
	private String errmess = "";
	private String superClassName = null;
	private int type = TYPE_UNKNOWN;
	private boolean hasGetLabelMethod = false;
	private boolean hasGetShortLabelMethod = false;

	public UiModuleClassDetails(String className)
	{
		this.className = className;
		
		Object obj = null;
		if (className != null && !className.trim().equals("")) {
			try {
				// Creating an instance runs the class's no-argument constructor, with any side
				// effects it has; only the three listed exceptions are caught here.
				obj = Class.forName(className).newInstance();
			}
			catch (ClassNotFoundException e) {
				errmess = "Unknown class: " + className;
				type = TYPE_UNKNOWN_CLASS;
				error = true;
				return;
			}
			catch (InstantiationException e) {
				errmess = "Could not instantiate class: " + className;
				errmess = e.toString();
				type = TYPE_CANNOT_GET_DETAILS;
				error = true;
				return;
			}
			catch (IllegalAccessException e) {
				errmess = "Illegal Access Exception while instantiating: " + className;
				errmess = e.toString();
				type = TYPE_CANNOT_GET_DETAILS;
				error = true;
				return;
			}
			
			// Check its a class we understand.
			Class<?> cls = obj.getClass();
			Class<?> superClass = cls.getSuperclass();
			// Records the direct superclass name even when the matching base class is found
			// further up.
			superClassName = superClass.getName();
			// Climbs one level at a time until it reaches a known base class; a class extending X,
			// which itself extends AjaxUIM, gets TYPE_MODULE_WITH_SECTIONS. Reaching the top of
			// the chain without a match reports an error and leaves the type as TYPE_UNKNOWN.
			while (true) {
				// Ensure it comes from a known EVNORIA module
				if (superClass == null) {
					errmess = "Class does not extend " + ServletUiModule.class.getName();
					error = true;
					return;
				}
				if (superClass.equals(AjaxUIM.class)) {
					type = TYPE_MODULE_WITH_SECTIONS;
					break;
				}
				if (superClass.equals(MultiPartScreenUIM.class)) {
					type = TYPE_OLD_MODULE_WITH_SECTIONS;
					break;
				}
				if (superClass.equals(GenericTableEditUIM.class)) {
					// Check its a Generic Table Edit Module
					type = TYPE_GENERIC_MODULE;
					break;
				}
				if (superClass.equals(ServletUiModule.class)) {
					type = TYPE_CUSTOM_MODULE;
					break;
				}
				superClass = superClass.getSuperclass();
			}
			
			// Check if there is a getLabel() method
			try {
				Class<?> params[] = { HttpServletRequest.class, HttpServletResponse.class };
				// getMethod also finds inherited public methods, so the declaring-class test
				// counts only a getLabel defined on the class itself.
				Method method = cls.getMethod("getLabel", params);
				if (method.getDeclaringClass().equals(cls))
					hasGetLabelMethod = true;
			}
			catch (NoSuchMethodException e) {
				// Does not have the method
			}

			// Check if there is a getShortLabel() method
			try {
				Class<?> params[] = { HttpServletRequest.class, HttpServletResponse.class };
				Method method = cls.getMethod("getShortLabel", params);
				if (method.getDeclaringClass().equals(cls))
					hasGetShortLabelMethod = true;
			}
			catch (NoSuchMethodException e) {
				// Does not have the method
			}

			// The class is OK.
			error = false;
			return;
		}
		
		// A null or blank class name gives this error without any loading.
		errmess = "No class specified";
		type = TYPE_UNKNOWN_CLASS;
		error = true;
	}
	
	public boolean isValid()
	{
		return ! error;
	}

	public String getErrorMessage()
	{
		return errmess;
	}
	
	public String getClassName()
	{
		return className;
	}
	
	public String getSuperClassName()
	{
		return superClassName;
	}
	
	public int Type()
	{
		return type;
	}
	
	public String getTypeDescription()
		throws EvnoriaException
	{
		// type is only ever set from these constants, so the default branch is reached only if a
		// new code is added without a description.
		switch(type) {
		case TYPE_UNKNOWN:
			return "Not a UiModule";
		case TYPE_MODULE_WITH_SECTIONS:
			return "Page with multiple sections";
		case TYPE_OLD_MODULE_WITH_SECTIONS:
			return "Page with sections (obsolete superclass)";
		case TYPE_GENERIC_MODULE:
			return "Generic Table editing Module";
		case TYPE_CUSTOM_MODULE:
			return "Custom Module";
		case TYPE_RAW_MODULE:
			return "Raw EVNORIA UiModule";
		case TYPE_UNKNOWN_CLASS:
			return "Unknown Class";
		case TYPE_CANNOT_GET_DETAILS:
			return "** cannot get details **";
		default:
			throw new EvnoriaException(getClass().getName() + ": internal error - unknown type:" + type);
		}
	}

	
	public boolean hasGetShortLabel()
	{
		return hasGetShortLabelMethod;
	}

	public boolean hasGetLabel()
	{
		return hasGetLabelMethod;
	}

	public boolean isAnNorbelioUIM()
	{
		// True only for the four types the superclass walk can assign; error results and
		// TYPE_UNKNOWN give false.
		return type == TYPE_CUSTOM_MODULE || type == TYPE_GENERIC_MODULE || type == TYPE_MODULE_WITH_SECTIONS || type == TYPE_OLD_MODULE_WITH_SECTIONS; 
	}
}

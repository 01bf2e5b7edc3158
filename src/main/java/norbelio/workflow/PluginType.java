package norbelio.workflow;

import java.lang.reflect.Constructor;

/**
 * A plug-in registered for a workflow: the name it is referred to by in a definition (e.g. the
 * "next" in &lt;action&gt;next&lt;/action&gt;), its class and how it is described in the designer.
 * Registered from the conf-workflow plug-in files, or by &lt;actionPluggin&gt; in a definition.
 */
public class PluginType implements Comparable<PluginType>
{
	private String name;
	private String className;
	private String label;
	private String description;
	/**
	 * Empty until getInstance fails. A later success does not clear it, so it may describe an
	 * earlier failure.
	 */
	private String errorMessage = "";

	/**
	 * type and provider are accepted but not kept.
	 */
	public PluginType(String name, String className, String label, String description, String type, String provider)
	{
		this.name = name;
		this.className = className;
		this.label = label;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Why the last getInstance() failed.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Create the plug-in through its (WfDefinition, WfNode) constructor, which need not be public.
	 * 
	 * @param expected The class the plug-in must be (e.g. WfNode.class).
	 * @return The new node, or null if it could not be created (see getErrorMessage()).
	 */
	public Object getInstance(Class<?> expected, WfDefinition workflowDefinition, WfNode parent)
	{
		try {
			Class<?> cls = Class.forName(className);
			// Checked before the constructor is looked up, so a class of the wrong kind is never
			// instantiated.
			if (!expected.isAssignableFrom(cls)) {
				errorMessage = "Class " + className + " is not a " + expected.getName();
				return null;
			}
			Constructor<?> constructor = cls.getDeclaredConstructor(WfDefinition.class, WfNode.class);
			// Lets a package-private or private constructor be used.
			constructor.setAccessible(true);
			return constructor.newInstance(workflowDefinition, parent);
		} catch (ClassNotFoundException e) {
			errorMessage = "Unknown class " + className;
		} catch (NoSuchMethodException e) {
			errorMessage = "Class " + className + " has no constructor (WfDefinition, WfNode)";
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Reports the constructor's own exception rather than the reflection wrapper.
			errorMessage = "Cannot create " + className + ": " + e.getCause();
		} catch (Exception e) {
			errorMessage = "Cannot create " + className + ": " + e;
		}
		return null;
	}

	@Override
	public int compareTo(PluginType other)
	{
		// Orders by name alone, case-sensitively, so two plug-ins with the same name compare
		// equal.
		return name.compareTo(other.name);
	}

	@Override
	public String toString()
	{
		return name + "(" + className + ")";
	}
}

/*
 * Holds one element registered on a workflow node: its XML tag name, the label shown on the edit
 * page, and a set of option flags. The options arrive as one string that may join several tokens,
 * so WfControl's "-readOnly-mandatory" sets both readOnly and mandatory. Most flags can be set
 * together, but the value-kind flags (nested, boolean, boolean default no, boolean default yes,
 * numeric) allow only one. Each flag has its own getter, and the editor and loader read the
 * element through these.
 */
package norbelio.workflow;

public class WfElement
{
	// Options for elements
	public static final String OPTION_READ_ONLY = "-readOnly";
	public static final String OPTION_HIDDEN = "-hidden";
	public static final String OPTION_MANDATORY = "-mandatory";
	public static final String OPTION_RECOMMENDED = "-recommended";
	public static final String OPTION_FOR_CHILD = "-forChild";
	public static final String OPTION_BOOLEAN = "-booleanNormal";
	public static final String OPTION_BOOLEAN_DEFAULT_YES = "-booleanYes";
	public static final String OPTION_BOOLEAN_DEFAULT_NO = "-booleanNo";
	public static final String OPTION_NUMERIC = "-numeric";
	public static final String OPTION_NESTED_ELEMENT = "-nested";
	public static final String OPTION_HARD_CODED_DISPLAY = "-hcDisplay";
	public static final String OPTION_HARD_CODED_UPDATE = "-hcUpdate";
	public static final String OPTION_DO_NOT_WRITE_TO_FILE = "-noWrite";

	/**
	 * The element name in the XML configuration file
	 */
	private String name;
	
	/**
	 * The description used on the edit page.
	 */
	private String label;

	/** Options for the element */
	private boolean mandatory = false;
	private boolean recommended = false;
	private boolean forChildNode = false;
	private boolean isBoolean = false;
	private boolean isBooleanDefaultYes = false;
	private boolean isBooleanDefaultNo = false;
	private boolean isNumeric = false;
	private boolean isNestedElement = false;
	private boolean hidden = false;
	private boolean readOnly = false;
	private boolean hardCodedDisplay = false;
	private boolean doNotWriteToFile = false;

	
	// Constructor
	WfElement(String name, String label, String options)
	{
		// The options are parsed here, so every flag is fixed by the time the constructor returns;
		// a null options string leaves all flags false.
		this.name = name;
		this.label = label;
		setOptions(options);
	}

	/**
	 * Flags are only ever switched on, never cleared, so a second call adds to the options already
	 * set rather than replacing them.
	 */
	public void setOptions(String options)
	{
		if (options != null) {
			// Each token is found with a plain substring search anywhere in the string, so the
			// order and separators of the tokens do not matter.
			if (options.indexOf(WfElement.OPTION_MANDATORY) >= 0) {
				mandatory = true;
			}
			if (options.indexOf(WfElement.OPTION_RECOMMENDED) >= 0) {
				recommended = true;
			}
			if (options.indexOf(WfElement.OPTION_FOR_CHILD) >= 0) {
				forChildNode = true;
			}
			// This else-if chain gives the value kind a fixed precedence: nested, then boolean,
			// then boolean default no, then boolean default yes, then numeric. The boolean check
			// must come before the default-no check because "-booleanNormal" contains
			// "-booleanNo"; tested the other way round, "-booleanNormal" would set
			// isBooleanDefaultNo.
			if (options.indexOf(WfElement.OPTION_NESTED_ELEMENT) >= 0) {
				isNestedElement = true;
			} else if (options.indexOf(WfElement.OPTION_BOOLEAN) >= 0) {
				isBoolean = true;
			} else if (options.indexOf(WfElement.OPTION_BOOLEAN_DEFAULT_NO) >= 0) {
				isBooleanDefaultNo = true;
			} else if (options.indexOf(WfElement.OPTION_BOOLEAN_DEFAULT_YES) >= 0) {
				isBooleanDefaultYes = true;
			} else if (options.indexOf(WfElement.OPTION_NUMERIC) >= 0) {
				isNumeric = true;
			}
			// These flags are independent of the value kind, so "-nested-readOnly" sets both
			// isNestedElement and readOnly.
			if (options.indexOf(WfElement.OPTION_READ_ONLY) >= 0) {
				readOnly = true;
			}
			if (options.indexOf(WfElement.OPTION_HIDDEN) >= 0) {
				hidden = true;
			}
			if (options.indexOf(WfElement.OPTION_HARD_CODED_DISPLAY) >= 0) {
				hardCodedDisplay = true;
			}
			if (options.indexOf(WfElement.OPTION_DO_NOT_WRITE_TO_FILE) >= 0) {
				doNotWriteToFile = true;
			}
		}
	}

	/**
	 * @return Returns the description.
	 */
	public String getLabel()
	{
		return label;
	}
	
	public boolean isForChildNode()
	{
		return forChildNode;
	}
	
	public boolean isBoolean()
	{
		return isBoolean;
	}

	public boolean isNumeric()
	{
		return isNumeric;
	}
	
	public boolean isMandatory()
	{
		return mandatory;
	}
	
	public String getName()
	{
		return name;
	}

	public boolean isRecommended()
	{
		return recommended;
	}
	
	public boolean isHardCodedDisplay()
	{
		return hardCodedDisplay;
	}
	
	public boolean doNotWriteToFile()
	{
		return doNotWriteToFile;
	}
	
	public boolean isReadOnly()
	{
		return readOnly;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	public boolean isBooleanDefaultNo() {
		return isBooleanDefaultNo;
	}

	public boolean isBooleanDefaultYes()
	{
		return isBooleanDefaultYes;
	}
	
	public boolean isNestedElement()
	{
		return isNestedElement;
	}
}

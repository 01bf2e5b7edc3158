package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcException;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An attribute of a DDEntity. It keeps its properties as strings indexed by the PROPERTY_
 * constants and orders itself by sequence.
 */
public class DDAttribute implements Comparable<DDAttribute>{
		
	static Logger logger = LoggerFactory.getLogger(DDAttribute.class);
	
	// ======================================================================================
	// Properties
	// 
	// Note if you add a new attribute here, you must also add it to
	//		- the constructor that takes a XNodes parameter
	//		- writeXml()
	// ======================================================================================
	public static int numProperties = 0;
	
	// DDAttribute table columns
	public static int PROPERTY_SEQUENCE              = numProperties++;
	public static int PROPERTY_NAME                  = numProperties++;
	public static int PROPERTY_COLUMN_TYPE           = numProperties++;
	public static int PROPERTY_COLUMN_LENGTH         = numProperties++;
	public static int PROPERTY_UNIQUE_KEY            = numProperties++;
	public static int PROPERTY_PRIMARY_KEY           = numProperties++;
	public static int PROPERTY_DESCRIPTION           = numProperties++;
	public static int PROPERTY_HEADING               = numProperties++;
	public static int PROPERTY_HEADING_ALT_LANG      = numProperties++;
	public static int PROPERTY_COLUMN_HEADING        = numProperties++;
	public static int PROPERTY_PRECISION             = numProperties++;
	public static int PROPERTY_SEARCH_DESCRIPTION    = numProperties++;
	public static int PROPERTY_DATABASE_COLUMN       = numProperties++;
	public static int PROPERTY_PRELOAD_TYPE          = numProperties++;
	public static int PROPERTY_PRELOAD_ENTITY        = numProperties++;
	public static int PROPERTY_PRELOAD_VALUE_ATTRIB  = numProperties++;
	public static int PROPERTY_PRELOAD_DESC_ATTRIB   = numProperties++;
	public static int PROPERTY_IN_SEARCH_LIST        = numProperties++;
	public static int PROPERTY_IS_SEARCHABLE         = numProperties++;
	public static int PROPERTY_SEQUENCE_NAME         = numProperties++;
	public static int PROPERTY_FIELD_LENGTH          = numProperties++;
	public static int PROPERTY_IS_DESCRIPTION        = numProperties++;
	public static int PROPERTY_MULTI_LANGUAGE        = numProperties++;
	public static int PROPERTY_ENVIRONMENT_NAME      = numProperties++;
	public static int PROPERTY_SET_VALUE_MODE        = numProperties++;
	public static int PROPERTY_REQUIRED              = numProperties++;
	public static int PROPERTY_POPUP                 = numProperties++;
	public static int PROPERTY_POPUP_PARAM1          = numProperties++;
	public static int PROPERTY_POPUP_PARAM2          = numProperties++;
	public static int PROPERTY_POPUP_PARAM3          = numProperties++;
	public static int PROPERTY_POPUP_PARAM4          = numProperties++;
	public static int PROPERTY_POPUP_PARAM5          = numProperties++;
	public static int PROPERTY_POPUP_PARAM6          = numProperties++;
	public static int PROPERTY_USE_DEFAULT_FOCUS_HANDLER = numProperties++;
	public static int PROPERTY_INITIAL_VISIBILITY	 = numProperties++;
	public static int PROPERTY_LINKED_ENTITY         = numProperties++;
	public static int PROPERTY_LINK_IS_AUDIT_PARENT  = numProperties++;
	public static int PROPERTY_TYPE_SCOPE_TYPE       = numProperties++;
	public static int PROPERTY_TYPE_ATTRIBUTE        = numProperties++;
	public static int PROPERTY_INPUT_MASK            = numProperties++;
	public static int PROPERTY_PERMISSION_MODE       = numProperties++;
	public static int PROPERTY_PRIVILEGE_NAME        = numProperties++;
	public static int PROPERTY_FIELD_TYPE            = numProperties++;
	public static int PROPERTY_EXTRA_DEFINITION      = numProperties++;
	
	/**
	 * This is sized from the final property count, with one slot per PROPERTY_ index. Unset slots
	 * stay null, and getProperty() reports them as "".
	 */
	private String[] allProperties = new String[numProperties];
	
	public static final String PSEUDO_DELETE_NAME = "ttPseudoDelete";
	public static final String PSEUDO_DELETE_COLUMN = "fsa_pseudo_delete";
	
	public static final String DEFAULT_MODE = "N";
	public static final String DEFAULT_SET_VALUE_MODE = "N";
	public static final int DEFAULT_LENGTH = 20;
	public static final int DEFAULT_FIELD_LENGTH = 20;
	public static final int DEFAULT_PRECISION = 0;
	
	public static final String DEFAULT_FONT = "arial";;	
	
	public static final int DEFAULT_FONT_SIZE = 10;
	
	public static final String MODE_normal = "N";
	public static final String MODE_linkToEntity = "L";
	
	public static final String SETVALUEMODE_none = "N";
	public static final String SETVALUEMODE_bindToSessionVar = "E";
	public static final String SETVALUEMODE_envVarOnUpdate = "e";
	public static final String SETVALUEMODE_sequenceOnAdd = "S";
	public static final String SETVALUEMODE_sequenceOnUpdate = "s";
	public static final String SETVALUEMODE_timestampOnAdd = "T";
	public static final String SETVALUEMODE_timestampOnUpdate = "t";
	
	public static final String PRELOAD_none = "-"; 
	public static final String PRELOAD_allowableValues = "A"; 
	public static final String PRELOAD_linkedEntity = "L"; 
	public static final String PRELOAD_databaseTable = "D"; 
	public static final String PRELOAD_javaClass = "C";
	public static final String PRELOAD_searchLinkedEntity = "l";
	public static final String PRELOAD_searchDatabaseTable = "d";

	public static final String INITIAL_VISIBILITY_none = "-";
	public static final String INITIAL_VISIBILITY_editable = "E";
	public static final String INITIAL_VISIBILITY_displayOnly = "D";
	public static final String INITIAL_VISIBILITY_label = "L";
	public static final String INITIAL_VISIBILITY_invisible = "I";
	public static final String INITIAL_VISIBILITY_neverVisible = "N";

	public static final String DEFAULT_ALIGNMENT = "left";
	
	private static final String STRINGS_FILE_ATTRIBUTE_HEADING = "attribute.heading";
	
	// The parent of this object
	private DDEntity entity = null;
	
	// If this attribute is inherted from another entity, this is the source.
	// This will be used to obtain descriptions, etc, and to produce field names
	// when reverse engineering the data model.
	private DDAttribute inheritFrom = null;
	
    /**
     * This counter is shared by all instances and bumped in both constructors. equals() and
     * hashCode() depend on the ids being distinct.
     */
    private static long nextId = 1;
    private long id;
	private Vector<DDValidationFunction> validationFunctions = new Vector<DDValidationFunction>();
	private AllowableValueList allowableValues = new AllowableValueList(this);

	// Whenever this entity is modified, this is updated. Essentially this is a
	// serialisation number incremented every time the field is updated.
	private long versionNumber = (long) -1;
 
	public DDAttribute(DDEntity entityP,
			String scopeTypeP,
			String scopeP,
			String entityNameP,
			String nameP,
			String primaryKeyP,
			String sequenceP, 
			String longNameP, 
			String descriptionP, 
			String longDescriptionP,
			String headingP, 
			String headingAltLangP, 
			String columnHeadingP,
			String isPrimitiveP, 
			String lengthP, 
			String numberPrecisionP, 
			String fontColorP,
			String fontSizeP, 
			String fontP, 
			String alignmentP, 
			String nullDisplayP, 
			String inputMaskP,
			String defaultValueP, 
			String nullAllowedP, 
			String requiredP, 
			String rulesP,
			String searchDescriptionP, 
			String authorisationP, 
			String databaseTableP, 
			String databaseColumnP,
			String helpUrlP, 
			String preloadTypeP, 
			String preloadTableP,
			String preloadValueColumnP, 
			String preloadDescColumnP, 
			String includeInSearchListP,
			String searchableP, 
			String sequenceNameP, 
			String fieldLengthP, 
			String fieldTypeP,
			String linkEntityP, 
			String linkIsAuditParentP, 
			String isRecordDescriptionP,
			String isUniqueKeyP, 
			String multiLanguageP, 
			String tabNameP, 
			String typeScopeTypeP, 
			String typeAttributeP, 
			String inheritModeP,
			String inheritJoinP, 
			String inheritAttributeP, 
			String useDefaultFocusHandlerP, 
			String initialVisibilityP,
			String environmentNameP, 
			String modeP, 
			String setValueModeP, 
			String popupP, 
			String popupParam1P,
			String popupParam2P, 
			String popupParam3P, 
			String popupParam4P, 
			String popupParam5P, 
			String popupParam6P) throws RepositoryException, XpcException {
		
		entity = entityP;
		versionNumber = NorbeLio.nextVersionNumber();
	    id = nextId++;
		allProperties[PROPERTY_NAME] = nameP;
		allProperties[PROPERTY_PRIMARY_KEY] = primaryKeyP;
		allProperties[PROPERTY_SEQUENCE] = sequenceP;
		allProperties[PROPERTY_DESCRIPTION] = descriptionP;
		allProperties[PROPERTY_HEADING] = headingP;
		allProperties[PROPERTY_HEADING_ALT_LANG] = headingAltLangP;
		allProperties[PROPERTY_COLUMN_HEADING] = columnHeadingP;
		allProperties[PROPERTY_COLUMN_LENGTH] = lengthP;
		allProperties[PROPERTY_PRECISION] = numberPrecisionP;
		allProperties[PROPERTY_REQUIRED] = requiredP;
		allProperties[PROPERTY_SEARCH_DESCRIPTION] = searchDescriptionP;
		allProperties[PROPERTY_DATABASE_COLUMN] = databaseColumnP;
		allProperties[PROPERTY_PRELOAD_TYPE] = preloadTypeP;
		allProperties[PROPERTY_PRELOAD_ENTITY] = preloadTableP;
		allProperties[PROPERTY_PRELOAD_VALUE_ATTRIB] = preloadValueColumnP;
		allProperties[PROPERTY_PRELOAD_DESC_ATTRIB] = preloadDescColumnP;
		allProperties[PROPERTY_IN_SEARCH_LIST] = includeInSearchListP;
		allProperties[PROPERTY_IS_SEARCHABLE] = searchableP;
		allProperties[PROPERTY_SEQUENCE_NAME] = sequenceNameP;
		allProperties[PROPERTY_FIELD_LENGTH] = fieldLengthP;
		allProperties[PROPERTY_COLUMN_TYPE] = fieldTypeP;
		allProperties[PROPERTY_LINKED_ENTITY] = linkEntityP;
		allProperties[PROPERTY_LINK_IS_AUDIT_PARENT] = linkIsAuditParentP;
		allProperties[PROPERTY_IS_DESCRIPTION] = isRecordDescriptionP;
		allProperties[PROPERTY_UNIQUE_KEY] = isUniqueKeyP;
		allProperties[PROPERTY_MULTI_LANGUAGE] = multiLanguageP;
		allProperties[PROPERTY_USE_DEFAULT_FOCUS_HANDLER] = useDefaultFocusHandlerP;
		allProperties[PROPERTY_INITIAL_VISIBILITY] = initialVisibilityP;
		allProperties[PROPERTY_ENVIRONMENT_NAME] = environmentNameP;
		allProperties[PROPERTY_SET_VALUE_MODE] = setValueModeP;
		allProperties[PROPERTY_POPUP] = popupP;
		allProperties[PROPERTY_POPUP_PARAM1] = popupParam1P;
		allProperties[PROPERTY_POPUP_PARAM2] = popupParam2P;
		allProperties[PROPERTY_POPUP_PARAM3] = popupParam3P;
		allProperties[PROPERTY_POPUP_PARAM4] = popupParam4P;
		allProperties[PROPERTY_POPUP_PARAM5] = popupParam5P;
		allProperties[PROPERTY_POPUP_PARAM6] = popupParam6P;
		
		allProperties[PROPERTY_TYPE_SCOPE_TYPE] = typeScopeTypeP;
		allProperties[PROPERTY_TYPE_ATTRIBUTE] = typeAttributeP;
		
		// Registration comes last, so the entity only ever sees a fully populated attribute.
		// entityP must not be null.
		entity.addAttribute(this);
	}

	/**
	 * Create an attribute from an XML file.
	 * @param entity
	 * @param node
	 * @throws RepositoryException 
	 */
	public DDAttribute(DDEntity entity, XNodes node) throws RepositoryException {
        this.entity = entity;
		versionNumber = NorbeLio.nextVersionNumber();
	    id = nextId++;
		
		allProperties[PROPERTY_SEQUENCE] = node.getText("sequence");
		allProperties[PROPERTY_NAME] = node.getText("name");
		allProperties[PROPERTY_COLUMN_TYPE] = node.getText("columnType");
		allProperties[PROPERTY_COLUMN_LENGTH] = node.getText("columnLength");
		allProperties[PROPERTY_LINKED_ENTITY] = node.getText("linkedEntity");
		allProperties[PROPERTY_UNIQUE_KEY] = node.getText("uniqueKey");
		allProperties[PROPERTY_PRIMARY_KEY] = node.getText("primaryKey");
		allProperties[PROPERTY_DESCRIPTION] = node.getText("description");
		allProperties[PROPERTY_HEADING] = node.getText("heading");
		allProperties[PROPERTY_COLUMN_HEADING] = node.getText("columnHeading");
		allProperties[PROPERTY_PRECISION] = node.getText("precision");
		allProperties[PROPERTY_SEARCH_DESCRIPTION] = node.getText("searchDescription");
		allProperties[PROPERTY_DATABASE_COLUMN] = node.getText("databaseColumn");
		allProperties[PROPERTY_PRELOAD_TYPE] = node.getText("preloadType");
		allProperties[PROPERTY_PRELOAD_ENTITY] = node.getText("preloadEntity");
		allProperties[PROPERTY_PRELOAD_VALUE_ATTRIB] = node.getText("preloadValAttrib");
		allProperties[PROPERTY_PRELOAD_DESC_ATTRIB] = node.getText("preloadDescAttrib");
		allProperties[PROPERTY_IN_SEARCH_LIST] = node.getText("inSearchList");
		allProperties[PROPERTY_IS_SEARCHABLE] = node.getText("searchable");
		allProperties[PROPERTY_SEQUENCE_NAME] = node.getText("sequenceName");
		allProperties[PROPERTY_FIELD_LENGTH] = node.getText("fieldLength");
		allProperties[PROPERTY_IS_DESCRIPTION] = node.getText("isDescription");
		allProperties[PROPERTY_MULTI_LANGUAGE] = node.getText("multiLanguage");
		allProperties[PROPERTY_ENVIRONMENT_NAME] = node.getText("environmentName");
		allProperties[PROPERTY_SET_VALUE_MODE] = node.getText("setValueMode");
		allProperties[PROPERTY_REQUIRED] = node.getText("required");
		allProperties[PROPERTY_POPUP] = node.getText("popup");
		allProperties[PROPERTY_POPUP_PARAM1] = node.getText("popupParam1");
		allProperties[PROPERTY_POPUP_PARAM2] = node.getText("popupParam2");
		allProperties[PROPERTY_POPUP_PARAM3] = node.getText("popupParam3");
		allProperties[PROPERTY_POPUP_PARAM4] = node.getText("popupParam4");
		allProperties[PROPERTY_POPUP_PARAM5] = node.getText("popupParam5");
		allProperties[PROPERTY_POPUP_PARAM6] = node.getText("popupParam6");
		allProperties[PROPERTY_USE_DEFAULT_FOCUS_HANDLER] = node.getText("useDefaultFocusHandler");
		allProperties[PROPERTY_INITIAL_VISIBILITY] = node.getText("initialVisibility");

		allProperties[PROPERTY_LINK_IS_AUDIT_PARENT] = node.getText("linkIsAuditParent");
		allProperties[PROPERTY_TYPE_SCOPE_TYPE] = node.getText("typeScopeType");
		allProperties[PROPERTY_TYPE_ATTRIBUTE] = node.getText("typeAttribute");
		allProperties[PROPERTY_INPUT_MASK] = node.getText("inputMask");
		allProperties[PROPERTY_PERMISSION_MODE] = node.getText("privilegeMode");
		allProperties[PROPERTY_PRIVILEGE_NAME] = node.getText("privilegeName");
		allProperties[PROPERTY_FIELD_TYPE] = node.getText("fieldType");
		allProperties[PROPERTY_EXTRA_DEFINITION] = node.getText("extraDefinition");

		// An XDataException is rethrown with only its message text. Allowable values are read
		// before validation functions, each in document order.
		try {
			// Allowable values
				XNodes list = node.getNodes("./allowableValue");
				while (list.next()) {
					DDAllowableValue av = new DDAllowableValue(list);
					this.addAllowableValue(av);
				}

			// Validation functions
			list = node.getNodes("./validationFunction");
			while (list.next()) {
				DDValidationFunction function = new DDValidationFunction(list);
				this.addValidationFunction(function);
			}
		} catch (XDataException e) {
			throw new RepositoryException(e.toString());
		}
		
		
		// Registration happens only after all child elements have loaded, so a parse failure
		// leaves the entity without this attribute.
		entity.addAttribute(this);
	}

	// =============================================================
	// =============================================================
	public static int getNumProperties() {
		return numProperties;
	}

	/**
	 * Both sequences are ints widened to long, so the subtraction cannot overflow. Only its sign
	 * is kept, e.g. 3 and 10 give -7, so this returns -1. Distinct attributes with the same
	 * sequence compare as 0 even though equals() is false, so a sorted set keeps only one of them.
	 */
	@Override
	public int compareTo(DDAttribute other) {
		
		long seq1 = this.g_Sequence();
		long seq2 = other.g_Sequence();
		long rv = seq1 - seq2;
		if (rv < 0)
			return -1;
		
		else if (rv > 0)
			return 1;
		
		else
			return 0;
	}
	
	// =============================================================
	// =============================================================
	/**
	 * Convert a string to a number.
	 * If the string cannot be converted, zero is returned.
	 * @param val
	 * @return
	 */
	public long convertToLong(String val) {
		// Null or unparsable input gives 0, e.g. "12" gives 12 and "12a" gives 0.
		try {
			if (val == null)
				return (long) 0;
			return Long.parseLong(val);
		} catch (NumberFormatException e) {
			return (long) 0;
		}
	}

	// =====================================================
	// =====================================================
	public static String getAlignmentOptions() {
		// This returns bare option elements with no enclosing element. The empty value comes first
		// and stands for not specified.
		String options = 
				"  <option>"  +
		"   <value></value>" +
		"   <description>(not specified)</description>" +
		"  </option>" +
		"  <option>"  +
		"   <value>L</value>" +
		"   <description>Left</description>" +
		"  </option>"  +
		"  <option>"  +
		"   <value>C</value>" +
		"   <description>Center</description>" +
		"  </option>"  +
		"  <option>"  +
		"   <value>R</value>" +
		"   <description>Right</description>" +
		"  </option>";
		return options;
	}
		

	/**
	 * Get a property value for editing.
	 * If this attribute has no value, the value is looked up in the unique key of
	 * the linked entity, then the attribute this inherits from, then the attribute
	 * that defines this attribute's type. Otherwise the default value passed in is returned.
	 * @param defaultValue What to return if the property cannot be found
	 * @return
	 * @throws RepositoryException
	 */
	public String getEditProperty(int property, String defaultValue) throws RepositoryException  {
		
		// If this attribute has a value for this property, use it.
		String value = getProperty(property);
		if (value != null && !value.equals(""))
			return value;
		
		// If this attribute is linked to an entity that has a primary key, and that primary
		// key has a value go use it.
		DDEntity linkedEntity = findLinkedEntity(false); // Ensure we don't follow inheritance (for a sub-table, the "accountNumber"
														 // which links to the primary key of the "account", would reinstate the
														 // primary key of the sub-table, as the parent of that is "account".
		if (linkedEntity != null) {
			DDAttribute uniqueKey = linkedEntity.findUniqueKey();
			if (uniqueKey != null) {
				return uniqueKey.getEditProperty(property, defaultValue);
			}
		}
		
		if (inheritFrom != null) {
			return inheritFrom.getEditProperty(property, defaultValue);
		}
	
		// If the attribute has a data type based on another attribute, use that.
		DDAttribute typeAttribute = findTypeAttribute();
		if (typeAttribute != null) {
			return typeAttribute.getEditProperty(property, defaultValue);
		}
	
		// Not found it anywhere.
		return defaultValue;
	}
	
	/**
	 * Get the value of a key property (sequence or primary key),
	 * allowing inheritance by looking up the chain, but not following
	 * a link to another table. (e.g. In an sub-table, "accountNumber" primary key
	 * refers to "account" which is the parent, and should not make this a primary key).
	 * @param property
	 * @param defaultValue
	 * @return
	 * @throws RepositoryException
	 */
	public String getKeyProperty(int property, String defaultValue) throws RepositoryException {
		
		// If this attribute has a value for this property, use it.
		String value = getProperty(property);
		// Key properties only follow inheritance and never follow links or type attributes.
		if (value != null && !value.equals("")) {
			return value;
		}
		
		// Key attributes cannot be inherited from a data type, or from a linked attribute.
		if (inheritFrom != null) {
			return inheritFrom.getKeyProperty(property, defaultValue);
		}
		
		// Not found it anywhere.
		return defaultValue;
	}
	

	/**
	 * Get a database column property to be used for reverse engineering.
	 * Unlike getEditProperty(), the unique key of the linked entity (following
	 * inheritance) takes precedence over this attribute's own value.
	 * @param defaultValue
	 * @throws RepositoryException
	 */
	public String getColumnProperty(int property, String defaultValue) throws RepositoryException  {
		
		// If this attribute is linked to an entity that has a primary key, and that primary
		// key has a value go use it.
		DDEntity linkedEntity = findLinkedEntity(true);
		// A linked entity is looked up through inheritance here, so a column linked through a
		// parent attribute still takes its column type and length from the linked unique key.
		if (linkedEntity != null) {
			DDAttribute uniqueKey = linkedEntity.findUniqueKey();
		
			if (uniqueKey != null) {
				return uniqueKey.getColumnProperty(property, defaultValue);
			}
		}
		
		// If this attribute has a value for this property, use it.
		String value = getProperty(property);
		if (!value.equals(""))
			return value;
		
		
		// If the attribute has a data type based on another attribute, use that.
		DDAttribute typeAttribute = findTypeAttribute();
		if (typeAttribute != null) {
			return typeAttribute.getColumnProperty(property, defaultValue);
		}
		
		// If inheriting from another attribute, use that
		if (inheritFrom != null) {
			return inheritFrom.getColumnProperty(property, defaultValue);
		}
	
		// Not found it anywhere.
		return defaultValue;
	}
	

	// =====================================================
	// =====================================================

	
	/**
	 * Find the entity this attribute is linked to
	 * @return
	 * @throws RepositoryException 
	 */
	public DDEntity findLinkedEntity(boolean followInheritance) throws RepositoryException {
		// A non-empty link on this attribute always wins over the inherited one. The entity is
		// searched for in scope type "D" within this attribute's own entity's scope, and the
		// result may be null.
		String linkedEntity = allProperties[PROPERTY_LINKED_ENTITY];
		if (linkedEntity != null && !linkedEntity.equals("")) {
			return NorbeLio.findEntity("D", this.getEntity().getScope(), linkedEntity);
		}
		
		// If we have an attribute that this is inherited from, maybe that is linked.
		if (followInheritance && inheritFrom != null) {
			return inheritFrom.findLinkedEntity(true);
		}
		
		// No linked entity attribute
		return null;
	}
	
	/**
	 * Find the attribute that defines the type of this attribute,
	 * perhaps in a different scope. 
	 * @return
	 * @throws RepositoryException 
	 */
	private DDAttribute findTypeAttribute() throws RepositoryException {
		String typeScopeType = allProperties[PROPERTY_TYPE_SCOPE_TYPE];
		String typeAttribute = allProperties[PROPERTY_TYPE_ATTRIBUTE];
		if (typeScopeType == null || typeScopeType.equals(""))
			return null;
		if (typeAttribute == null || typeAttribute.equals(""))
			return null;
		
		// See if we have a primitive data type
		if (typeScopeType.equals("P")) {
			DDEntity primitiveEntity = NorbeLio.findEntity("P", "phinza", "primitive");
			if (primitiveEntity == null) {
				throw new RepositoryException("Cannot find entity " + DDEntity.getId("P", "phinza", "primitive"));
			}
			DDAttribute attrib = primitiveEntity.findAttribute(typeAttribute);
			if (attrib == null) {
				logger.error("Data Model Error: attribute " + this.getId() +
						" refers to unknown primitive type '" + typeAttribute + "'");
			}

			return attrib;
		}
		
		// See if the data type refers to a typedef
		if (typeScopeType.equals("T")) {
			DDEntity typedefEntity = NorbeLio.findEntity("T", "typedef", "typedef");
			if (typedefEntity == null) {
				// If there are no typedefs, there isn't even an entity
				throw new RepositoryException("Cannot find entity " + DDEntity.getId("T", entity.getScope(), "typedef"));
			}
			DDAttribute attrib = typedefEntity.findAttribute(typeAttribute);
			if (attrib == null) {
				logger.error("Data Model Error: attribute " + this.getId() +
						" refers to unknown typedef '" + typeAttribute + "'");
			}

			return attrib;
		}
		
		return null;
	}
	

	
	// =====================================================
	// =====================================================
	/**
	 * The column type as this table holds it: IDENTITY only for the table's own generated key
	 * (a column linked to one holds an INTEGER).
	 * @return
	 * @throws RepositoryException 
	 */
	public String getLiteralFieldType() throws RepositoryException {
		return g_ColumnType();
	}
	
	
	// =====================================================
	// =====================================================
	public String g_ColumnHeading() throws RepositoryException  {
		String val = this.getEditProperty(PROPERTY_COLUMN_HEADING, "");
		// When there is no column heading this falls back to the heading, which in turn falls back
		// to a name built from the attribute name.
		if (val == null || val.equals(""))
			val = g_Heading();
		return val;
	}
	

	/**
	 * Get the appropriate heading based on the users preferred language
	 * @param lang
	 * @return
	 * @throws EvnoriaException 
	 */
	public String g_ColumnHeading(AltLang lang) throws EvnoriaException {
		// The default-language heading is used as the lookup key in the attribute.heading strings
		// file.
		return lang.getString(this.g_Heading(), null, STRINGS_FILE_ATTRIBUTE_HEADING);
	}

	
	
	// =====================================================
	// =====================================================
	public String g_DatabaseColumn() throws RepositoryException  {
		String column = this.getEditProperty(PROPERTY_DATABASE_COLUMN, "");
		if (column == null || column.equals("")) {

			// Build the name from this column, if possible
			String name = this.getName();
			if (name == null || name.equals(""))
				return "";
			
			// Convert the lowerCamelCase name to lowercase_underbar
			char[] nameArr = name.toCharArray();
			char[] colArr = new char[nameArr.length * 2];
			int colCnt = 0;
			for (int nameCnt = 0; nameCnt < nameArr.length; nameCnt++) {
				if (nameArr[nameCnt] >= 'A' && nameArr[nameCnt] <= 'Z') {
					colArr[colCnt++] = '_';
					colArr[colCnt++] = (char) (nameArr[nameCnt] + 'a'-'A');
				
				} else {
					colArr[colCnt++] = nameArr[nameCnt];
				}
			}
			column = new String(colArr, 0, colCnt);
		}
		return column;
	}

	// =====================================================
	// =====================================================
	
	public DDEntity getEntity() {
		return this.entity;
	}
	
	// =====================================================
	// =====================================================
	public String g_EnvironmentName() throws RepositoryException  {
		return this.getEditProperty(PROPERTY_ENVIRONMENT_NAME, "");
	}
	
    public long g_FieldLength() throws RepositoryException {
    	// A field length that is empty or non-numeric gives DEFAULT_FIELD_LENGTH (20). A stored
    	// "0" still gives 0.
    	String value = this.getEditProperty(PROPERTY_FIELD_LENGTH, "");
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return (long) DEFAULT_FIELD_LENGTH;
		}
    }

    public int g_ColumnLength() throws RepositoryException {
    	// A missing length gives 0 ("UNKNOWN" is not numeric): callers take 0 as no length.
    	String value = this.getColumnProperty(PROPERTY_COLUMN_LENGTH, "UNKNOWN");
		return valueToInteger(value);
    }
    

   	public String g_ColumnType() throws RepositoryException  {
   		
		// If this attribute is linked to an entity that has a primary key, and that primary
		// key has a value go use it.
		DDEntity linkedEntity = findLinkedEntity(true);
		if (linkedEntity != null) {
			DDAttribute uniqueKey = linkedEntity.findUniqueKey();
		
			// A referencing column holds the key's value rather than generating it, so an IDENTITY
			// key is reported as INTEGER here. With no linked key the default is "UNKNOWN", but a
			// linked key with no type yields "".
			if (uniqueKey != null) {
				String type = uniqueKey.getColumnProperty(PROPERTY_COLUMN_TYPE, "");
				if (type.equals("IDENTITY"))
					type = "INTEGER";
				return type;
			}
		}
   		
   		return getColumnProperty(PROPERTY_COLUMN_TYPE, "UNKNOWN");
   	}
	
	public String g_Heading() throws RepositoryException  {
		String val = this.getEditProperty(PROPERTY_HEADING, "");
		if (val == null || val.equals("")) {
			
			// Build the heading from this column, if possible
			String name = this.getName();
			if (name == null || name.equals(""))
				return "";
			
			// Convert the lowerCamelCase name to Mixed Case With Spaces
			char[] nameArr = name.toCharArray();
			char[] hdgArr = new char[nameArr.length * 2];
			int hdgCnt = 0;
			for (int nameCnt = 0; nameCnt < nameArr.length; nameCnt++) {
				if (nameCnt == 0 && nameArr[nameCnt] >= 'a' && nameArr[nameCnt] <= 'z') {
					hdgArr[hdgCnt++] = (char) (nameArr[nameCnt] + 'A'-'a');
				
				} else if (nameCnt > 0 && nameArr[nameCnt] >= 'A' && nameArr[nameCnt] <= 'Z') {
					hdgArr[hdgCnt++] = ' ';
					hdgArr[hdgCnt++] = nameArr[nameCnt];
				
				} else {
					hdgArr[hdgCnt++] = nameArr[nameCnt];
				}
			}
			val = new String(hdgArr, 0, hdgCnt);
		}
		return val;
	}
	

	/**
	 * Get the appropriate heading based on the users preferred language
	 * @param lang
	 * @return
	 * @throws EvnoriaException 
	 */
	public String g_Heading(AltLang lang) throws EvnoriaException {
		return lang.getString(this.g_Heading(), null, STRINGS_FILE_ATTRIBUTE_HEADING);
	}	

	// =====================================================
	// =====================================================
	/**
	 * Get an id for the attribute.
	 * Don't change this, it is used throughout NorbeLio to reference
	 * attributes.
	 * @return
	 */
	public String getId() {
		// The four-part form is "scopeType:scope:entityName:name". The name part comes from
		// getName(), so any ":suffix" is stripped.
		return entity.getScopeType() + ":" + entity.getScope() + ":" + entity.getName()+ ":" + this.getName();
	}
	
	
	@Deprecated
	public static String getId(String scopeType, String scope, String entityName, String name ) {
		return scopeType + ":" + scope + ":" + entityName+ ":" + name;
	}

	
	/**
	 * Note the argument order: scope comes before scopeType, unlike the deprecated overload.
	 */
	public static String getId(String scope, EntityType scopeType, String entityName, String name ) {
		return scopeType.getCode() + ":" + scope + ":" + entityName+ ":" + name;
	}	


	
	/**
	 * Get the scopeType part of an ID (E.g. "scopeType:scope:entityName:name")
	 * @return
	 * @throws EvnoriaException 
	 */
	public static String getScopeTypeFromId(String id) throws EvnoriaException {
		// A string with no colon is rejected. For "D:master:account:number" this returns "D".
		int pos = id.indexOf(":");	// D
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		return id.substring(0, pos);
	}
	
	/**
	 * Get the scope part of an ID (E.g. "scopeType:scope:entityName:name")
	 * @return
	 * @throws EvnoriaException 
	 */
	public static String getScopeFromId(String id) throws EvnoriaException {
		int pos = id.indexOf(":");	// D
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		id = id.substring(pos + 1);
		
		pos = id.indexOf(":"); // master
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		return id.substring(0, pos);
	}
	
	/**
	 * Get the entity part of an ID (E.g. "scopeType:scope:entityName:name")
	 * @return
	 * @throws EvnoriaException 
	 */
	public static String getEntityFromId(String id) throws EvnoriaException {
		int pos = id.indexOf(":");	// D
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		id = id.substring(pos + 1);
		
		pos = id.indexOf(":"); // master
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		id = id.substring(pos + 1);
		
		pos = id.indexOf(":"); // schedulePayment
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		return id.substring(0, pos);
	}
	
	/**
	 * Get the name part of an ID (E.g. "scopeType:scope:entityName:name")
	 * @return
	 * @throws EvnoriaException 
	 */
	public static String getNameFromId(String id) throws EvnoriaException {
		// Everything after the third colon is returned, so "D:master:account:number:x" gives
		// "number:x". The first three parts must not contain colons.
		int pos = id.indexOf(":");	// D
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		id = id.substring(pos + 1);
		
		pos = id.indexOf(":"); // master
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		id = id.substring(pos + 1);
		
		pos = id.indexOf(":"); // schedulePayment
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		return id.substring(pos + 1);
	}	



	// =================================================
	// ATTRIBUTE BUSINESS FUNCTIONS BY ACCESSOR FUNCTIONS
	// =================================================

	public String g_InitialVisibility() throws RepositoryException  {
		return this.getEditProperty(PROPERTY_INITIAL_VISIBILITY, "");
	}
	

	
	public boolean g_UniqueKey() throws RepositoryException {
		String value = this.getKeyProperty(PROPERTY_UNIQUE_KEY, "");
		return valueToBoolean(value);
	}	


    public boolean g_InSearchList() throws RepositoryException {
		String value = this.getEditProperty(PROPERTY_IN_SEARCH_LIST, "");
		return valueToBoolean(value);
    }
    
    // Is this field marked as a record description
    // (e.g. check accountId / fullName)
    public boolean g_IsDescription() throws RepositoryException {
		String value = this.getEditProperty(PROPERTY_IS_DESCRIPTION, "");
		return valueToBoolean(value);
    }
    
    public boolean g_MultiLanguage() throws RepositoryException {
		String value = this.getEditProperty(PROPERTY_MULTI_LANGUAGE, "");
		return valueToBoolean(value);
    }

    
    public String g_TypeScopeType() throws RepositoryException {
    	return this.getEditProperty(PROPERTY_TYPE_SCOPE_TYPE, "");
    }
  
    
    public String g_TypeAttribute() throws RepositoryException {
    	return this.getEditProperty(PROPERTY_TYPE_ATTRIBUTE, "");
    }
    
    public static String getLinkEntityOptions() throws RepositoryException {
    	String options = "<option>\n" +
    			" <value></value>\n" +
    			" <description>(not specified)</description>\n" +
    			"</option>\n";
   		Enumeration<DDEntity> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
    	// Only scope type "D" entities are offered, and names are escaped with XData.xmlFmt. The
    	// empty option first means not specified.
    	while (enumx.hasMoreElements()) {
    		DDEntity entity = enumx.nextElement();
    		if (!entity.getScopeType().equals("D"))
    			continue;
    		options = options +
    		"  <option>\n" +
    		"   <value>" + XData.xmlFmt(entity.getName()) + "</value>\n" +
    		"   <description>" + XData.xmlFmt(entity.getName()) + "</description>\n" +
    		"  </option>\n";
    	}
    	return options;
    }


    /**
     * Get the description for this attribute.
     * If there is no description, but there is a heading,
     * use the heading.
     * @return
     * @throws RepositoryException
     */
	public String g_Description() throws RepositoryException  {
		String val = this.getEditProperty(PROPERTY_DESCRIPTION, "");
		// When there is no description this falls back to the heading.
		if (val == null || val.equals(""))
			val = g_Heading();
		return val;
	}

	// The name of this attribute, without any trailing ":<suffix>".
	public String getName() {
		String name;
		try {
			name = this.getEditProperty(PROPERTY_NAME, "");
		} catch (RepositoryException e) {
			return "";
		}
		
		// Strip out any trailing ":<inheritedSuffix>"
		int pos = name.indexOf(":");
		if (pos >= 0)
			return name.substring(0, pos);
		
		return name;
	}

	
	// In special circumstances we want to replicate an attribute name exactly as stored
	// in the data dictionary. For example, when configuring the data model mapping.
	public String getNameUsedForMapping() {
		// This returns the stored value as is: possibly null, with any ":suffix" kept, and with no
		// fallback.
		return allProperties[PROPERTY_NAME];
	}
	
    public String g_Popup() throws RepositoryException {
		return this.getEditProperty(PROPERTY_POPUP, "");
    }
    public String g_PopupParam1() throws RepositoryException {
		return this.getEditProperty(PROPERTY_POPUP_PARAM1, "");
    }
    public String g_PopupParam2() throws RepositoryException {
		return this.getEditProperty(PROPERTY_POPUP_PARAM2, "");
    }
    public String g_PopupParam3() throws RepositoryException {
		return this.getEditProperty(PROPERTY_POPUP_PARAM3, "");
    }
    public String g_PopupParam4() throws RepositoryException {
		return this.getEditProperty(PROPERTY_POPUP_PARAM4, "");
    }
    public String g_PopupParam5() throws RepositoryException {
		return this.getEditProperty(PROPERTY_POPUP_PARAM5, "");
    }
    public String g_PopupParam6() throws RepositoryException {
		return this.getEditProperty(PROPERTY_POPUP_PARAM6, "");
    }
    

    public String g_PreloadDescAttrib() throws RepositoryException {
		return this.getEditProperty(PROPERTY_PRELOAD_DESC_ATTRIB, "");
    }
    
    public String g_PreloadEntity() throws RepositoryException {
		return this.getEditProperty(PROPERTY_PRELOAD_ENTITY, "");
    }
    
    public String g_PreloadType() throws RepositoryException {
		return this.getEditProperty(PROPERTY_PRELOAD_TYPE, "");
    }
    
    public Enumeration<String> getPreloadTypeOptions() {
		DDEntity linkedEntity = null;
		// A failed lookup is treated as having no linked entity.
		try {
			linkedEntity = this.findLinkedEntity(true);
		} catch (RepositoryException e) {
			// Ignore
		}
		
		Vector<String> values = new Vector<String>();

		if (linkedEntity != null) {
			// Must be an integer linked to another entity

			// None
			values.add(PRELOAD_none);
			
			// Preload from linked entity
			values.add(PRELOAD_linkedEntity);
			
			// Abstract search linked entity
			values.add(PRELOAD_searchLinkedEntity);

		} else {
			// Must be a string, boolean, number, multi-line text or multi-line html
			
			// None
			values.add(PRELOAD_none);
			
			// Preload from a table
			values.add(PRELOAD_databaseTable);
			
			// Abstract search table
			values.add(PRELOAD_searchDatabaseTable);
			
			// Preload allowable values
			if (this.getNumAllowableValues() > 0) {
				values.add(PRELOAD_allowableValues);
			}
		}

		
		return values.elements();
    }

    public static String getPreloadTypeDescription(String value) {

    	// "-" is the same as PRELOAD_none, and null and "" read the same way.
    	if (value == null || value.equals("") || value.equals("-"))
    		return "No Preload or Searching";
    	
    	else
			if (value.equals(PRELOAD_linkedEntity))
    			return "Preload from linked entity";
    		
    		else if (value.equals(PRELOAD_searchLinkedEntity))
    			return "Popup search for linked entity";
    		
    		else if (value.equals(PRELOAD_databaseTable))
    			return "Preload from a table";
    		
    		else if (value.equals(PRELOAD_searchDatabaseTable))
    			return "Popup search in table";
    		
    		else if (value.equals(PRELOAD_allowableValues))
    			return "Preload allowable values";
    		
    		else
    			return "Unknown prtype " + value;
    }
    
    public Enumeration<String> getInitialVisibilityOptions() {
		Vector<String> values = new Vector<String>();

		// Editable
		values.add(INITIAL_VISIBILITY_editable);
		
		// Display Only
		values.add(INITIAL_VISIBILITY_displayOnly);
		
		// Invisible
		values.add(INITIAL_VISIBILITY_invisible);

		// Label
		values.add(INITIAL_VISIBILITY_label);

		values.add(INITIAL_VISIBILITY_neverVisible);			

		// "-" comes last, after all the explicit modes.
		values.add(INITIAL_VISIBILITY_none);
		
		return values.elements();
   
    }

    public static String getInitialVisibilityDescription(String value) {

    	// Null, "" and "-" all read as the default visibility.
    	if (value == null || value.equals("") || value.equals(INITIAL_VISIBILITY_none))
    		return "Default";
    	
    	else
			if (value.equals(INITIAL_VISIBILITY_editable))
    			return "Editable";
    		
    		else if (value.equals(INITIAL_VISIBILITY_displayOnly))
    			return "Display only";

    		else if (value.equals(INITIAL_VISIBILITY_invisible))
    			return "Invisible";
    		
    		else if (value.equals(INITIAL_VISIBILITY_label))
    			return "Label";
    		
    		else if (value.equals(INITIAL_VISIBILITY_neverVisible))
    			return "Never Visible";
    		
    		else
    			return "Unknown (" + value + ")";
    }

    
    public String g_PreloadValueAttrib() throws RepositoryException {
		return this.getEditProperty(PROPERTY_PRELOAD_VALUE_ATTRIB, "");
    }

	public boolean g_PrimaryKey() throws RepositoryException {
		String value = this.getKeyProperty(PROPERTY_PRIMARY_KEY, "");
		return valueToBoolean(value);
	}	

    public boolean g_IsSearchable() throws RepositoryException {
		String value = this.getEditProperty(PROPERTY_IS_SEARCHABLE, "");
		return valueToBoolean(value);
    }

	public String g_SearchDescription() throws RepositoryException {
		String val = this.getEditProperty(PROPERTY_SEARCH_DESCRIPTION, "");
		// When there is no search description this falls back to the heading.
		if (val == null || val.equals(""))
			val = g_Heading();
		return val;
	}
    
    
    /**
     * The sequence drives compareTo(). A missing or non-numeric sequence becomes 0 and sorts
     * first, while a repository failure returns Integer.MAX_VALUE and sorts last.
     */
    public int g_Sequence() {
    	try {
			String seq = this.getKeyProperty(PROPERTY_SEQUENCE, "0");
			return valueToInteger(seq);
		} catch (RepositoryException e) {
			return Integer.MAX_VALUE;
		}
    }
    public String g_SequenceName() throws RepositoryException {
		return this.getEditProperty(PROPERTY_SEQUENCE_NAME, "");
    }
    public String g_SetValueMode() throws RepositoryException {
		return this.getEditProperty(PROPERTY_SET_VALUE_MODE, "");
    }
    
    public static Enumeration<String> getSetValueModeOptions() {
		Vector<String> values = new Vector<String>();

		// None
		values.add(SETVALUEMODE_none);
		
		// Sequence on Add
		values.add(SETVALUEMODE_sequenceOnAdd);
		
		// Sequence on Update
		values.add(SETVALUEMODE_sequenceOnUpdate);

		// Pseudo Environment binding Add
		values.add(SETVALUEMODE_bindToSessionVar);

		// Environment binding on Update
		values.add(SETVALUEMODE_envVarOnUpdate);

		// Timestamp on Add
		values.add(SETVALUEMODE_timestampOnAdd);

		// Timestamp Update
		values.add(SETVALUEMODE_timestampOnUpdate);			
		
		return values.elements();
   
    }
    
    public static String getSetValueModeDescription(String value) {

    	// Null, "" and "N" all read as none.
    	if (value == null || value.equals("") || value.equals(SETVALUEMODE_none))
    		return "None";
    	
    	else
    		 if (value.equals(SETVALUEMODE_sequenceOnAdd))
    			return "Set from sequence on initial add";
    		
    		else if (value.equals(SETVALUEMODE_sequenceOnUpdate))
    			return "Set from sequence on every update";
    		
    		else if (value.equals(SETVALUEMODE_bindToSessionVar))
    			return "Fixed to session Variable";
    		
    		else if (value.equals(SETVALUEMODE_envVarOnUpdate))
    			return "Set from session variable when updating";
    		
    		else if (value.equals(SETVALUEMODE_timestampOnAdd))
    			return "Set to current time when adding";
    		
    		else if (value.equals(SETVALUEMODE_timestampOnUpdate))
    			return "Set to current time when updating";
    		
    		else
    			return "Unknown prtype " + value;
    }
    
	public boolean g_Required() throws RepositoryException {
		String value = this.getEditProperty(PROPERTY_REQUIRED, "");
		return valueToBoolean(value);
	}
	
	public String g_InputMask() throws RepositoryException {
		return this.getEditProperty(PROPERTY_INPUT_MASK, "");
	}
	
	public boolean g_linkIsAuditParent() throws RepositoryException {
		String value = this.getKeyProperty(PROPERTY_LINK_IS_AUDIT_PARENT, "");
		return valueToBoolean(value);
	}

	// ============================
	// Privileges and Roles
	// ============================
	
	public String g_PrivilegeMode() throws RepositoryException {
		return this.getEditProperty(PROPERTY_PERMISSION_MODE, "");
	}
	
	public String g_PrivilegeName() throws RepositoryException {
		return this.getEditProperty(PROPERTY_PRIVILEGE_NAME, "");
	}
	
	// ============================
	// Form Generation
	// ============================
	
	public String g_FieldType() throws RepositoryException {
		return this.getEditProperty(PROPERTY_FIELD_TYPE, "");
	}

	public String g_ExtraDefinition() throws RepositoryException {
		return this.getEditProperty(PROPERTY_EXTRA_DEFINITION, "");
	}

	// =====================================================
	// =====================================================
	public String toString() {
		// The layer prefix distinguishes otherwise identical ids in log output.
		return entity.getLayer() + ".attrib[" + entity.getScopeType() + ":" + entity.getScope() + ":" + entity.getName()+ ":" + this.getName() + "]";
	}
	
	// =====================================================
	// =====================================================
	public String validate() throws RepositoryException{
		String result = "";
		int errcnt = 0;
		
		// Return null if valid
		if (errcnt == 0)
			return null;		
		return result;
	}
	
	// =====================================================
	// =====================================================
	public void addValidationFunction(DDValidationFunction func) {
		validationFunctions.add(func);
	}
	
	public int getNumValidationFunctions() {
		return validationFunctions.size();
	}
	
	
	/**
	 * @deprecated 
	 * Use validationFunctions()
	 */
	@Deprecated
	public Enumeration<DDValidationFunction> getValidationFunctions() {
		return validationFunctions.elements();
	}
	
	public Iterable<DDValidationFunction> validationFunctions() {
		// This returns the backing list itself, not a copy.
		return validationFunctions;
	}
	
    // ==========================================
    // ==========================================
	public int hashCode() {
	    // The id is positive, so the hash lies in 0..32767. Equal ids always give equal hashes,
	    // which keeps this consistent with equals().
	    return (int) (id % 32768);
	}
	
    // ==========================================
    // Attributes are equal if they have the same id.
    // ==========================================
	public final boolean equals(Object obj) {
	    // Identity is the per-instance id, not the name. Two attributes loaded from identical XML
	    // are not equal.
	    if (!(obj instanceof DDAttribute)) {
			return false;
	    }
	    DDAttribute other = (DDAttribute) obj;
	    return (other.id == this.id);
	}

	// ==========================================
	// This is useful in drop down boxes for fields.
	// A VARCHAR field is shown with its length, e.g. "VARCHAR(20)"
	// ==========================================
	public String getTypeDescription() throws RepositoryException {
		String type = this.g_ColumnType();
		// The comparison is case-sensitive, so only exactly "VARCHAR" gets its length, e.g.
		// "VARCHAR(20)".
		if (type.equals("VARCHAR")) {
			type = type + "(" + this.g_ColumnLength() + ")";
		}
		
		return type;
	}
	
	// =====================================================
	// =====================================================
	// This converts a string value found in the matreix file to a boolean.
	// This field will be true if the string starts with "Y" or is "TRUE" (case ignored)
	private boolean valueToBoolean(String value) {
		// For example "Y", "yes" and "true" give true, while "1", "N" and "" give false. value
		// must not be null, and callers pass results of getEditProperty() or getKeyProperty(),
		// which are never null.
		String uc = value.toUpperCase();
		return uc.startsWith("Y") || uc.equals("TRUE");
	}
	
	// This converts a string value found in the matreix file to a number.
	// A non-numeric value will return zero.
	private int valueToInteger(String value) {
		// Null, empty or non-numeric input gives 0, e.g. "UNKNOWN" gives 0.
		try {
			return Integer.parseInt(value);
		} catch(NumberFormatException e) {
			return 0;
		}
	}
	
	// =====================================================
	// Find out if this attribute is linked to another, either by an attribute with the same name,
	// or because it inherits from an attribute with the same name. Self links are not counted.
	// =====================================================
	public boolean isJoined() throws RepositoryException {
		String thisName = this.getName();
		
		// Does any other attribute match the name.
		// If we used DDEntity.findAttribute(), that looks up inherited fields, so we can't trust
		// what it returns, we're looking for exactly one match.
		Enumeration<DDAttribute> enumx = this.getEntity().getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute other = enumx.nextElement();
			if (other.equals(this))
				continue;
			if (other.getName().equals(thisName)) {
				return true;
			}
		}
			
		return false;
	}
	
	// =====================================================
	// =====================================================

	protected boolean writeXml(PrintWriter pw) {
	
		// With pw null this is a dry run that only reports whether anything would be written,
		// which is how isSomethingToSave() and the child checks below use it. The return value
		// says whether any property or child has something worth saving.
		boolean isOutput = false;
		
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "<attribute>");
		
		// The name is written but its result is not ORed in, so an attribute carrying only a name
		// reports nothing to save.
		DDSavableAsFile.writeXmlElement(pw, 2, "name", (allProperties[PROPERTY_NAME] == null || allProperties[PROPERTY_NAME].equals("")) ? getName() : allProperties[PROPERTY_NAME]); // The name alone does not count as something to save.
		
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "sequence", allProperties[PROPERTY_SEQUENCE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "columnType", allProperties[PROPERTY_COLUMN_TYPE]);	
		// A column length of exactly "0" is left out of the file, as are precision and field
		// length of "0" below. Reading the file back leaves them null, which getProperty() reports
		// as "".
		if (!propertyHasValue(PROPERTY_COLUMN_LENGTH, "0"))
			isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "columnLength", allProperties[PROPERTY_COLUMN_LENGTH]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "uniqueKey", allProperties[PROPERTY_UNIQUE_KEY]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "primaryKey", allProperties[PROPERTY_PRIMARY_KEY]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "description", allProperties[PROPERTY_DESCRIPTION]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "heading", allProperties[PROPERTY_HEADING]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "columnHeading", allProperties[PROPERTY_COLUMN_HEADING]);
		
		if (!propertyHasValue(PROPERTY_PRECISION, "0"))
			isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "precision", allProperties[PROPERTY_PRECISION]);

		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "searchDescription", allProperties[PROPERTY_SEARCH_DESCRIPTION]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "databaseColumn", allProperties[PROPERTY_DATABASE_COLUMN]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "preloadType", allProperties[PROPERTY_PRELOAD_TYPE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "preloadEntity", allProperties[PROPERTY_PRELOAD_ENTITY]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "preloadValAttrib", allProperties[PROPERTY_PRELOAD_VALUE_ATTRIB]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "preloadDescAttrib", allProperties[PROPERTY_PRELOAD_DESC_ATTRIB]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "inSearchList", allProperties[PROPERTY_IN_SEARCH_LIST]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "searchable", allProperties[PROPERTY_IS_SEARCHABLE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "sequenceName", allProperties[PROPERTY_SEQUENCE_NAME]);
		

		if (!propertyHasValue(PROPERTY_FIELD_LENGTH, "0"))
			isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "fieldLength", allProperties[PROPERTY_FIELD_LENGTH]);
		
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "isDescription", allProperties[PROPERTY_IS_DESCRIPTION]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "multiLanguage", allProperties[PROPERTY_MULTI_LANGUAGE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "environmentName", allProperties[PROPERTY_ENVIRONMENT_NAME]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "setValueMode", allProperties[PROPERTY_SET_VALUE_MODE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "required", allProperties[PROPERTY_REQUIRED]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popup", allProperties[PROPERTY_POPUP]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam1", allProperties[PROPERTY_POPUP_PARAM1]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam2", allProperties[PROPERTY_POPUP_PARAM2]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam3", allProperties[PROPERTY_POPUP_PARAM3]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam4", allProperties[PROPERTY_POPUP_PARAM4]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam5", allProperties[PROPERTY_POPUP_PARAM5]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam6", allProperties[PROPERTY_POPUP_PARAM6]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "useDefaultFocusHandler", allProperties[PROPERTY_USE_DEFAULT_FOCUS_HANDLER]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "initialVisibility", allProperties[PROPERTY_INITIAL_VISIBILITY]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "linkedEntity", allProperties[PROPERTY_LINKED_ENTITY]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "linkIsAuditParent", allProperties[PROPERTY_LINK_IS_AUDIT_PARENT]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "typeScopeType", allProperties[PROPERTY_TYPE_SCOPE_TYPE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "typeAttribute", allProperties[PROPERTY_TYPE_ATTRIBUTE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "inputMask", allProperties[PROPERTY_INPUT_MASK]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "privilegeMode", allProperties[PROPERTY_PERMISSION_MODE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "privilegeName", allProperties[PROPERTY_PRIVILEGE_NAME]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "fieldType", allProperties[PROPERTY_FIELD_TYPE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "extraDefinition", allProperties[PROPERTY_EXTRA_DEFINITION]);
		
		// Output the allowed values
		try {
			Enumeration<DDAllowableValue> enumx = allowableValues.getAllowableValues(true);	// True means don't lookup the hierarchy
			while (enumx.hasMoreElements()) {
				DDAllowableValue av = enumx.nextElement();

				// If we are writing to a file, only write allowable values if there is something to say
				if (pw != null && !av.writeXml(null)) {
					continue;
				}
			
				isOutput |= av.writeXml(pw);
			}
						
			// Output the validation functions
			for (DDValidationFunction func : validationFunctions) {

				// If we are writing to a file, only write validation functions if there is something to say
				if (pw != null && !func.writeXml(null)) {
					continue;
				}
				isOutput |= func.writeXml(pw);
			}
		} catch (RepositoryException e) {
			logger.error("Error saving entity " + this.getEntity().getId() + " to file: " + e);
		}
		
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "</attribute>");
		return isOutput;
	}
	
	/**
	 * This is a dry run of writeXml(), so nothing is written.
	 */
	public final boolean isSomethingToSave() throws RepositoryException {
			return writeXml(null);
	}

	// =====================================================
	// =====================================================
	private boolean propertyHasValue(int property, String value) {
		// A null property never matches.
		String str = allProperties[property];
		return (str != null && str.equals(value));
	}

	// =====================================================
	// =====================================================
	public void setProperty(int property, String value) throws RepositoryException {
		// A null value is ignored, so this cannot clear a property back to unset. Storing the same
		// string again returns early, leaving the version untouched. Only a real change bumps this
		// attribute's version and, through beenModified(), its entity's.
		if (property < 0 || property > numProperties)
			throw new RepositoryException("Internal Error: setProperty: unknown roperty (" + property + ")");
		if (value == null)
			return;
		String oldValue = allProperties[property];
		if (oldValue != null && oldValue.equals(value))
			return;
		allProperties[property] = value;
		
		this.beenModified();
	}

	// =====================================================
	// =====================================================
	public String getProperty(int property) throws RepositoryException {
		// Null slots come back as "", so callers can call equals() without checking for null.
		if (property < 0 || property > numProperties)
			throw new RepositoryException("Internal Error: getProperty: unknown property (" + property + ")");
		String value = allProperties[property];
		if (value == null)
			value = "";
		return value;
	}

	public static String getModeOptions() {
		String options = 
		"  <option>" +
		"   <value>N</value>" +
		"   <description>Normal Field</description>" +
		"  </option>" +
		"  <option>" +
		"   <value>L</value>" +
		"   <description>Link to another Entity</description>" +
		"  </option>";
		return options;
	}
	

	// =====================================================
	// =====================================================
	public long getVersion() {
		return this.versionNumber;
	}
	
	/**
	 * This method should be called whenever an Atrribute is updated, so
	 * the serialisation number knows the object has been modified.
	 */
	public void beenModified() {
		// The global counter is bumped and the entity is told as well, so the change is also
		// visible at entity level.
		this.versionNumber = NorbeLio.nextVersionNumber();

		// Tell our parent.
		entity.beenModified();
	}

	// =====================================================
	// =====================================================
	public void addAllowableValue(DDAllowableValue av) {
		allowableValues.addAllowableValue(av);
	}

	public DDAllowableValue getAllowableValueById(long id) {
		DDAllowableValue av = allowableValues.getAllowableValueById(id);
		// A hidden value is reported as absent, although the delete methods below still reach it.
		if (av == null || av.getHidden())
			return null;
		else
			return av;
	}

	public DDAllowableValue getAllowableValue(String value) {
		DDAllowableValue av = allowableValues.getAllowableValue(value);
		if (av == null || av.getHidden())
			return null;
		else
			return av;
	}
	
	public int getNumAllowableValues() {
		return allowableValues.getNumAllowableValues();
	}

	public boolean deleteAllowableValue(String value) {
		return allowableValues.deleteAllowableValue(value);
	}

	public boolean deleteAllowableValueById(long id) {
		return allowableValues.deleteAllowableValueById(id);
	}
	
	public Enumeration<DDAllowableValue> getAllowableValues(boolean ignoreInheritance) throws RepositoryException {
		return allowableValues.getAllowableValues(ignoreInheritance);
	}

	// =====================================================
	// =====================================================
	public boolean getIsNumeric() throws RepositoryException {
		// The type is upper-cased first, so "integer" counts as numeric.
		String type = this.g_ColumnType().toUpperCase();
		return (type.equals("IDENTITY") || type.equals("INTEGER")
				|| type.equals("LONG") || type.equals("DOUBLE"));
	}
	
	
	// ==============================================================
	// INHERITANCE
	// Ensure we only access the parent through the "getInheritFrom" function
	// so we can replace it with something else in the UI.
 	// ==============================================================
	protected void setInheritFrom(DDAttribute attrib) {
		this.inheritFrom = attrib;
	}

	/**
	 * Get the attribute that this attributes inherits from
	 * @return
	 */
	public DDAttribute getInheritFrom() {
		return this.inheritFrom;
	}

	int junk1() {
		return 0;
	}

}

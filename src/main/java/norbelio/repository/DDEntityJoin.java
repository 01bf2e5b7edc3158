package norbelio.repository;

import com.evnoria.data.XNodes;

import java.io.PrintWriter;

/**
 * This class contains data about joining an entity with another entity.
 *
 */
public class DDEntityJoin implements Comparable<DDEntityJoin> {

    // Mode of inheritance.
    public static final String INHERIT_ALL = "all";				// All attributes inherited from linked entity.
    /**
     * Used when a join gives no inheritMode.
     */
    public static final String INHERIT_NONE = "none";				// No attributes inherited from linked entity.

    public static final String INHERIT_EXPLICIT = "explicit";			// All attributes inherited from linked entity must individually be added (by making a reference)
    //	The alias mode tells how the entity should be referred to within the expressions
    public static final String ALIAS_PRIMITIVE = "primitive";
    public static final String ALIAS_TYPEDEF = "typedef";

    public static final String DEFAULT_PARENT_ALIAS = "Core";


    private DDEntity entity;
    private int sequence;			// order in which the joins are done.

    ////// Variables from node /////////////
    private String property_alias = ""; 		// alternative name of the joined entity

    private String property_inheritMode = "";		// all, explicit, none

    private String property_joinScope = "";
    private String property_joinScopeType = "";
    private String property_joinEntityName = "";

    // For internal use
    private long entityVersion = -1;

    public DDEntityJoin(DDEntity entity, XNodes nds, int seq) throws RepositoryException {

        this.entity = entity;
        // The sequence alone decides the order used by compareTo.
        sequence = seq; // hopefully the nodes are processed in order

        property_alias = nds.getText("alias");

        property_inheritMode = nds.getText("inheritMode");
        property_joinScope = nds.getText("entityScope");
        property_joinScopeType = nds.getText("entityScopeType");
        property_joinEntityName = nds.getText("entityName");

        // A missing or empty inheritMode becomes "none". Anything other than the three INHERIT_
        // values throws.
        if (property_inheritMode == null || property_inheritMode.equals(""))
            property_inheritMode = DDEntityJoin.INHERIT_NONE;
        else {
            if (!(property_inheritMode.equals(DDEntityJoin.INHERIT_ALL) || property_inheritMode.equals(DDEntityJoin.INHERIT_NONE) || property_inheritMode.equals(DDEntityJoin.INHERIT_EXPLICIT)))
                throw new RepositoryException("Entity join: Invalid value for <inherit>:" + property_inheritMode);
        }

        // Save joins
        entity.addJoin(this);
    }

    /**
     * This constructor does not check inheritMode. Callers must pass one of the INHERIT_ values,
     * because createProxyAttributes compares against them.
     */
    public DDEntityJoin(DDEntity entity, int sequence, String entityScopeType, String entityScope, String entityName, String entityAlias, String inheritMode) {
        this.entity = entity;
        this.sequence = sequence;
        this.property_joinScopeType = entityScopeType;
        this.property_joinScope = entityScope;
        this.property_joinEntityName = entityName;
        this.property_alias = entityAlias;
        this.property_inheritMode = inheritMode;

        // Save joins
        entity.addJoin(this);
    }

    /**
     * The join is resolved relative to the layer of the owning entity. A RepositoryException from
     * the lookup becomes null.
     */
    public DDEntity getJoinEntity() {
        try {
            String belowLayer = entity.getLayer().getName();
            return NorbeLio.findEntity(
                    property_joinScopeType, property_joinScope,
                    property_joinEntityName, belowLayer);
        } catch (RepositoryException e) {
            return null;
        }
    }

    public String getAlias() {
        return property_alias;
    }

    public int getSequence() {
        return sequence;
    }

    public String getInheritMode() {
        return property_inheritMode;
    }

    public String toString() {
        return "entityJoin[" + property_alias + ", " + entity.getName() + "->" +
                DDEntity.getNewId(property_joinScopeType, property_joinScope, property_joinEntityName) + "]";
    }

    ////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(DDEntityJoin other) {
        // Joins sort ascending by sequence.
        return sequence - other.sequence;
    }


    ////////////////////////////////////////////////////////////////////////
    /**
     * If an entity is inheriting the attributes of another entity, then we need to add those
     * attributes as "proxy" attributes. This tells whether the joined entity has changed since
     * that was last done.
     */
    protected boolean needToCreateProxyAttributes() {
        // -1 means createProxyAttributes has not yet recorded a version. For inheritMode "none" it
        // never records one, so this keeps returning true.
        if (entityVersion < 0) return true; // haven't done it yet!

        try {
            DDEntity joinEntity = NorbeLio.findEntity(property_joinScopeType,
                    property_joinScope,
                    property_joinEntityName);
            // A missing joined entity does not trigger another attempt.
            if (joinEntity == null) {
                return false;
            }
            // Any change in the joined entity's version means the proxy attributes must be
            // rebuilt.
            return (joinEntity.getVersion() != entityVersion);
        } catch (RepositoryException e) {
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////

    protected void createProxyAttributes() throws RepositoryException {
        if (property_inheritMode.equals(INHERIT_ALL)
                || property_inheritMode.equals(INHERIT_EXPLICIT)) {
            // Get the class of entity from which to obtain attributes.
            DDEntity joinEntity = getJoinEntity();
            if (joinEntity == null) {
                // 0 records that an attempt was made while the joined entity could not be found.
                entityVersion = 0;
                return;
            }
            entityVersion = joinEntity.getVersion();
        }
    }


    /////////////////////////////////////////////////////////////////////////
    // Write to file
    /////////////////////////////////////////////////////////////////////////

    protected boolean writeXml(PrintWriter pw) throws RepositoryException {
        // Writes the same element names the XNodes constructor reads. The sequence and recorded
        // version are not saved.
        boolean isOutput = false;

        isOutput |= DDSavableAsFile.writeXml(pw, 1, "<join>");
        isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "alias", property_alias);
        isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "inheritMode", property_inheritMode);
        isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "entityScope", property_joinScope);
        isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "entityScopeType", property_joinScopeType);
        isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "entityName", property_joinEntityName);
        isOutput |= DDSavableAsFile.writeXml(pw, 1, "</join>");

        return isOutput;
    }

}

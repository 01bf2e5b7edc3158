package norbelio.repository;

import java.util.Enumeration;
import java.util.Vector;

/**
 * When data is mapped between database entities
 * and forms, We need to know how a form(view) entity
 * maps to the database entity it is based on.
 * We need this particularly when getting the name
 * of a display value into its key.
 * A view entity has a reference to an attribute object
 * in the database entity it it based on.
 *
 *
 */
public class DDEntityMapping {
    private DDEntity databaseEntity;
    /**
     * Mappings are kept in the order they are added. The same view attribute may appear more than
     * once.
     */
    private Vector<DDAttributeMapping> attributes;

    public DDEntityMapping(DDEntity database) {
        attributes = new Vector<DDAttributeMapping>();
        databaseEntity = database;
    }

    /**
     * Always appends a new mapping, even if the view attribute is already mapped, and returns it
     * to the caller.
     */
    public DDAttributeMapping addViewAttributeMapping(DDAttribute viewAttribute, DDAttribute databaseAttribute) {
        final DDAttributeMapping m = new DDAttributeMapping(viewAttribute, databaseAttribute);
        attributes.addElement(m);
        return m;
    }

    /**
     * The Enumeration walks the live Vector, not a copy.
     */
    public Enumeration<DDAttributeMapping> getAttributeMappings() {
        return attributes.elements();
    }

    public DDEntity getDatabaseEntity() {
        return databaseEntity;
    }
}

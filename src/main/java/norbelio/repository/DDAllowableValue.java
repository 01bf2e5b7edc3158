package norbelio.repository;

import com.evnoria.data.XNodes;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An allowable value within an expression.
 *
 */
public class DDAllowableValue implements Comparable<DDAllowableValue> {
    static Logger logger = LoggerFactory.getLogger(DDAllowableValue.class);

    private String property_value; // The value stored in the DB
    private String property_description; // A human readable description of this value
    private boolean property_hide; // Hidden values will not be offered as options

    //	Each allowable value has its own unique ID.
    private long id;

    /**
     * Shared by all instances, so ids start at 1 and are unique only within one run. The id is not
     * written by writeXml.
     */
    private static long nextId = 1; // Increments with each new allowable value created.


    public DDAllowableValue(XNodes nodes) throws RepositoryException {
        property_value = nodes.getText("value");
        property_description = nodes.getText("description");
        String tmp = nodes.getText("hide");
        // Any value starting with "Y" in either case, such as "yes", hides the value. An empty or
        // missing element leaves it visible.
        property_hide = tmp.toUpperCase().startsWith("Y");
        id = nextId++;
    }

    /**
     * A value built from a string alone has an empty description and is visible.
     */
    public DDAllowableValue(String pv) {
        property_value = pv;
        property_description = "";
        property_hide = false;
        id = nextId++;
    }

	///////////////////////////
    ///	Getter methods
    ///////////////////////////

    public String getValue() {
        return property_value;
    }

    public boolean getHidden() {
        return property_hide;
    }

    public String getDescription() {
        return property_description;
    }

    public long getId() {
        return id;
    }


	/////////////////////////
    ///	Setter methods
    /////////////////////////

    public void setHidden(boolean hid) {
        property_hide = hid;
    }

    public void setDescription(String dt) {
        property_description = dt;
    }


	/////////////////////////
    ///	Misc public methods
    /////////////////////////

    public int compareTo(DDAllowableValue al) {
        // Ordering is by description, not by value. Two values with the same description compare
        // as equal.
        return property_description.compareTo(al.property_description);
    }

    ////////////////////////////////////////////////

    /**
     * FOR INTERNAL USE ONLY
     *
     * @param pw
     */
    protected boolean writeXml(PrintWriter pw) {
        // True if any of the writes reported output. hide is written as "Y" or "N", which the
        // XNodes constructor reads back.
        boolean isOutput = false;

        isOutput |= DDSavableAsFile.writeXml(pw, 2, "<allowableValue>");
        isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "value", property_value);
        isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "description", property_description);
        isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "hide", property_hide ? "Y" : "N");
        isOutput |= DDSavableAsFile.writeXml(pw, 2, "</allowableValue>");

        return isOutput;
    }

    ////////////////////////////////////////////////
	
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        String hide = property_hide ? " (HIDDEN)" : "";
        return "Allowable value[" + property_value + "=" + property_description + hide + "]";
    }
}

package norbelio.attributes;

import com.evnoria.data.XData;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

import norbelio.misc.TtConfig;

/**
 * Common or Misc functions
 *
 *
 */
public class MiscFunctions {

    static Logger logger = LoggerFactory.getLogger(MiscFunctions.class);

    /**
     * Function retrieves current date and time
     *
     * @return String.
     */
    public static String GetNow() {

        Date dteNow = new Date();
        // A new formatter is built on every call because SimpleDateFormat keeps mutable state. The
        // month abbreviation follows the default locale and the time uses the default time zone.
        SimpleDateFormat objDateFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
        return objDateFormat.format(dteNow);
    }

    /**
     * Function gets a single element xml value from the
     * XPC response packet.
     *
     * @param strXPath
     * @param objXData
     */
    public static String GetSingleValue(String strXPath, XData objXData) {

        try {

            // Read first node values
            NodeList objNodes = objXData.getNodeList(strXPath);
            // An XPath with no match gives "", the same as an error, so callers cannot tell a
            // missing element from an empty one.
            if (objNodes.getLength() <= 0) {
                return "";
            }
            // Only the first child of the first match is read; an element with no children throws
            // here and the catch turns that into "".
            return objNodes.item(0).getFirstChild().getNodeValue();

        } catch (Exception ex) {

            // Return blank if error occurs
            return "";
        }

    }

    /**
     * Function returns int parsed value.
     *
     * @param Value
     * @param Default
     */
    public static int GetInt(String Value, int Default) {

        try {

            // Null, empty, padded or out-of-range text all throw and give Default; for example,
            // "12" gives 12, while " 12" and "3000000000" give Default.
            return Integer.parseInt(Value);

        } catch (Exception ex) {

            // Return default value if error occurs
            return Default;
        }

    }

    /**
     * Function returns Date parsed value.
     *
     * @param strValue String date value
     * @param strDateFormat Date Format value to parse string date
     * @param dteDefault Default date value if error occurs
     * @return
     */
    public static Date GetDate(String strValue, String strDateFormat, Date dteDefault) {

        try {

            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls forward instead of failing, and text after the matched pattern is ignored.
            SimpleDateFormat objDateFormat = new SimpleDateFormat(strDateFormat);
            return objDateFormat.parse(strValue);

        } catch (Exception ex) {

            // Return default value if error occurs
            return dteDefault;
        }

    }

    /**
     *  Method to invoke other methods.
     *  This can also helps to invoke a static method.
     *
     * @param strClassName Classname which holds method to be invoked
     * @param strMethodName methodname to be invkoed
     * @param objParams Paramater object to be passed to method
     * @param objArgs paramater values
     * @return Object
     */
    public static Object MethodInvoker(String strClassName, String strMethodName, Class<?> objParams[], Object objArgs[]) {

        Object objResult = null;
        try {

            // The class needs a public no-argument constructor, because an instance is created
            // even for a static method, where invoke ignores it. A null result means a failure
            // that has been logged, a void method or a method that returned null.
            Class<?> objClass = java.lang.Class.forName(strClassName);
            Object objObject = objClass.newInstance();
            Method objMethod = objClass.getMethod(strMethodName, objParams);
            objResult = objMethod.invoke(objObject, objArgs);
        } catch (Exception ex) {
            logger.error("ERROR:MiscFunctions:MethodInvoker: " + ex);
        }

        return objResult;
    }

    /**
     * Function to write input string to a file.
     *
     * @param strData Xml string to be saved
     * @param strFullFilePath Full file path where to save xml
     * @return boolean True if successful, False otherwise.
     */
    public static boolean SaveXmlToFile(String strData, String strFullFilePath) {

        Writer out = null;
        try {

            // FileWriter replaces any existing file and writes in the platform default charset.
            out = new BufferedWriter(new FileWriter(strFullFilePath));
            out.write(strData);
            // close flushes the buffer, so true is returned only after the data has been written.
            out.close();

            return true;
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }

        return false;
    }

    /**
     * Function generated a random unique string to be appended to filename.
     *
     * @param strExt String file extension
     * @return String
     */
    static public String GenerateRandomFileName(String strExt) {
        // The name is the GUID, a dot and the extension; a null extension gives the suffix
        // ".null".
        return (GUIDGenerator.randomGUID().toString() + "." + strExt);
    }

    static private String strDumpFolder = null;

    /**
     *  Function returns Data Definition dumps folder path.
     *
     * @return String
     */
    static public String GetDSDumpFolder() {
        // The folder is cached after the first successful read. If the read fails it stays null,
        // so the next call tries again. A missing dsdumpfolder property makes trim throw, and null
        // is returned.
        if (strDumpFolder != null) {
            return strDumpFolder;
        }
        try {
            String strConfigFile = TtConfig.cfgFilename(CONFIG_DIRECTORY_NAME, PROPERTIES_FILENAME);
            FileInputStream objStream = new FileInputStream(strConfigFile);
            if (objStream == null) {
                throw new Exception("Could not load '" + strConfigFile + "'");
            }
            Properties objProps = new Properties();
            objProps.load(objStream);
            objStream.close();
            strDumpFolder = objProps.getProperty("dsdumpfolder").trim();

        } catch (Exception ex) {
            logger.error("Exception", ex);

        }

        return strDumpFolder;
    }

    /**
     *  Dynamic array resizing.
     *
     * @param objOldArray Object array which should re-sized.
     * @param intNewSize
     * @return Object
     */
    public static Object ResizeArray(Object objOldArray, int intNewSize) {

        // get old array size whether it is null or not
        int intOldSize = 0;
        // A null old array counts as length 0. A negative intNewSize makes newInstance throw.
        if (objOldArray != null) {
            intOldSize = java.lang.reflect.Array.getLength(objOldArray);
        }

        // initiate element type
        Class<?> objElementType = Object.class;

        // get new array to be returned
        Object objNewArray = java.lang.reflect.Array.newInstance(objElementType, intNewSize);

        // get old length to be preserved
        int intPreserveLength = Math.min(intOldSize, intNewSize);

        // copy old object array to new array instance, if it is applicable
        if (intPreserveLength > 0) {
            // The result is always an Object[] whatever the old type was. For example, old length
            // 5 to new 3 keeps the first 3; old 5 to new 8 keeps 5 and leaves 3 nulls. A primitive
            // source array makes arraycopy throw.
            System.arraycopy(objOldArray, 0, objNewArray, 0, intPreserveLength);
        }

        // Finally return new array
        return objNewArray;
    }

    /**
     * Get the next version number for a context item.
     * The value is returned as a String.
     *
     * @param strHostName The context object, eg hostName for the Host context
     * @return
     */
    public static Object GetNextVersion(Object strHostName) {

        // return version value
        return "1";
    }

    /**
     * Function takes a String as input and converts to the UTF-8
     * character encoding
     *
     *
     * @param strText String Text value
     * @return String
     */
    public static String GetUTFString(String strText) {

        // Return blank if text is not valued
        if (strText == null) {
            // Null gives "" rather than null.
            return "";
        }

        // Initailise object with passing value
        String strResult = strText;

        // Initialise character set
        String strCharSet = "UTF-8";

        // Convert string to UTF
        try {
            // The characters are re-encoded as ISO-8859-1 bytes and decoded as UTF-8. This repairs
            // UTF-8 that was read as Latin-1, for example "Ã©" becomes "é". Characters above 0xFF
            // turn into '?'.
            strResult = new String(strText.getBytes("iso-8859-1"), strCharSet);
        } catch (Exception ex) {

        }

        return strResult;
    }

    /**
     * Function returns formatted date string with default format.
     *
     * @param dteDate Date object to be formatted
     * @return String
     */
    public static String GetDateString(Date dteDate) {

        // Convert date to string in MMM-dd-yyyy HH:mm:ss format
        SimpleDateFormat objDateFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
        // A null date makes format throw NullPointerException.
        return objDateFormat.format(dteDate);
    }

    /**
     *  Split string based on a delimeter
     *
     * @param DelimitedString - string which has delimter
     * @param Separator - the delimiter
     */
    public static String[] Split(String DelimitedString, char Separator) {

        // Inbound and outbound paramater declaration
        Vector<String> v = new Vector<String>();
        String str1 = new String();

        // Split string
        for (int i = 0; i < DelimitedString.length(); i++) {

            // Each separator ends a field, so the result always has one more entry than the
            // separator count; for example, "a,,b" gives ["a","","b"] and "" gives [""]. A null
            // input throws.
            if (DelimitedString.charAt(i) == Separator) {

                v.add(str1);
                str1 = new String();

            } else {
                str1 = str1 + DelimitedString.charAt(i);
            }
        }
        // The last field is added even when empty, so a trailing separator yields a trailing "".
        v.add(str1);

        return VectorToStringArray(v);
    }

    /**
     *  Convert vector array to Stirng array
     */
    public static String[] VectorToStringArray(Vector<?> v) {

        String[] array = new String[v.size()];
        for (int i = 0; i < array.length; i++) {
            // Every element must be a String; another type throws ClassCastException and a null
            // element throws NullPointerException.
            array[i] = new String((String) (v.elementAt(i)));
        }

        return array;
    }

    /* Copy all items from a vector to another vector*/
    public static Vector<?> VectorAdd(Vector<?> srcVector, Vector<Object> destVector) {

        // Items are appended in source order and the same destVector instance is returned.
        for (int i = 0; i < srcVector.size(); i++) {

            // add source vector object into rest one
            destVector.add(srcVector.get(i));

        }

        return destVector;
    }

    /**
     * Convert ResultSet to HTML Table.
     *
     * @param rs the ResultSet to convert
     * @throws java.sql.SQLException
     * @return the HTML table (String)
     */
    public static String ResultSetToHTMLTable(ResultSet rs) throws SQLException {
        if (rs == null) {
            return "";
        }
        ResultSetMetaData rsmd = rs.getMetaData();
        int numberOfColumns = rsmd.getColumnCount();

        String strHTML = "<table border=1 cellspacing=0 cellpadding=0 borderColor='#cccccc' class=content>";

        strHTML = strHTML + "<tr>";
        for (int i = 0; i < numberOfColumns; i++) {
            // JDBC columns are numbered from 1, hence i + 1.
            strHTML = strHTML + "<td><b>" + rsmd.getColumnName(i + 1) + "</b></td>";
        }
        strHTML = strHTML + "</tr>";

        int intRowCtr = 0;
        while (rs.next()) {
            // Shading starts on the first data row and alternates. An SQL NULL becomes &nbsp; so
            // the cell still shows its borders.
            if (intRowCtr % 2 == 0) {
                strHTML = strHTML + "<tr bgColor='#eeeeee'>";
            } else {
                strHTML = strHTML + "<tr>";
            }
            for (int i = 0; i < numberOfColumns; i++) {

                if (rs.getObject(i + 1) == null) {
                    strHTML = strHTML + "<td>&nbsp;</td>";
                } else {
                    strHTML = strHTML + "<td>" + XData.xmlFmt(rs.getString(i + 1)) + "</td>";
                }

            }
            strHTML = strHTML + "</tr>";
            intRowCtr++;
        }

        strHTML = strHTML + "</table>";

        return strHTML;
    }

    public static void GarbageCollect() {

        // Call gc method
        Runtime runTime = Runtime.getRuntime();
        // gc only asks the JVM to collect; it does not guarantee that any memory is freed.
        runTime.gc();
    }
    /**
     * Used with PROPERTIES_FILENAME to find the file that GetDSDumpFolder reads.
     */
    private static final String CONFIG_DIRECTORY_NAME = "conf-ds";
    protected static final String PROPERTIES_FILENAME = "ds.conf";
}

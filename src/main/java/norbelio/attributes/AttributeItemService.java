package norbelio.attributes;

import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  AttributeItem Service
 *
 *
 */
public class AttributeItemService {


    //  Reference to log class and it's configuration file
    static Logger logger = LoggerFactory.getLogger(AttributeItemService.class);

    /**
     * Function to Update an item in AttributeItemList
     *
     * @param objItem
     * @return boolean
     */
    public static boolean Update(AttributeItem objItem) {

        // Every failure, including login, XML parsing or a rejected request, is reported only as
        // false, so callers cannot tell an error from a refused update.
        try {

            // Get XPC from AttributeItem.java;
            String strXpc = AttributeItem.GetXpcXml(objItem, "update");
            logger.debug(strXpc);

            // Prepare XPC instance to set inbound parameters
            XData objXpcData = new XData(strXpc);

            // Login and get security details
            XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", "administrator", "<password>");
            // A fresh login is made on each call; no security details are kept between calls.
            Xpc xpc = new Xpc(securityDetails);

            // Execute XPC to update AttributeItemList record
            XData output = xpc.op(objXpcData);
            // Only a reply whose root element is "done" counts as success; any other root gives
            // false.
            if (!output.getRootType().equals("done")) {
                return false;
            }
            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Function to Save an item in AttributeItemList
     *
     * @param objItem
     * @return int
     */
    public static int Save(AttributeItem objItem) {

        try {

            // Get XPC from AttributeItem.java
            String strXpc = AttributeItem.GetXpcXml(objItem, "put");
            logger.debug(strXpc);

            // Prepare XPC instance to set Inbound parameters
            XData objXpcData = new XData(strXpc);

            // Login and get security details
            XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", "administrator", "<password>");
            Xpc xpc = new Xpc(securityDetails);

            // Execute XPC to save AttributeItemList record
            XData output = xpc.op(objXpcData);

            if (!output.getRootType().equals("done")) {
                return -1;
            }
            // The key comes from the coAttributesLink element of the reply; if it is absent or not
            // numeric, parseInt throws and the catch turns that into -1, so -1 is the only failure
            // value.
            return Integer.parseInt(output.getText("coAttributesLink"));

        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Function to Delete an item from AttributeItemList
     *
     * @param objItem
     * @return boolean
     */
    public static boolean Delete(AttributeItem objItem) {

        try {

            // Get XPC from AttributeItem.java;
            String strXpc = AttributeItem.GetXpcXml(objItem, "delete");
            logger.debug(strXpc);

            // Prepare XPC instance to set inbound parameters
            XData objXpcData = new XData(strXpc);

            // Login and get security details
            XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", "administrator", "<password>");
            Xpc xpc = new Xpc(securityDetails);

            // Execute XPC to delete AttributeItemList record
            XData output = xpc.op(objXpcData);
            // As in Update, any root element other than "done" means the delete did not happen.
            if (!output.getRootType().equals("done")) {
                return false;
            }
            return true;

        } catch (Exception ex) {
            logger.error("Exception", ex);
            return false;
        }
    }

    /**
     * Function to check whether any items exist matching the given item.
     *
     * @param objItem
     * @return boolean
     */
    public static boolean Exists(AttributeItem objItem) {

        try {

            // Get XPC from AttributeItem.java;
            String strXpc = AttributeItem.GetXpcXml(objItem, "select");
            logger.debug(strXpc);

            // Prepare XPC instance to set Inbound parameters
            XData objXpcData = new XData(strXpc);

            // Login and get security details
            XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", "administrator", "<password>");
            Xpc xpc = new Xpc(securityDetails);

            // Execute XPC to get any AttributeItemList records' row exists or not
            XData output = xpc.op(objXpcData);

            // The result depends only on the reply's root element being "select"; the rows inside
            // it are not examined.
            if (!output.getRootType().equals("select")) {
                return false;
            }
            return true;

        } catch (Exception ex) {
            logger.error("Exception", ex);
            return false;
        }
    }

    /**
     * Function returns list of AttributeItem items.
     *
     * @param objItem AttributeItem object to provide parameters to get
     * @return AttributeItemList
     */
    public static AttributeItemList GetItems(AttributeItem objItem) {

        // Initiate new AttributeItemList to be returned as object
        AttributeItemList objItemList = new AttributeItemList();

        // On an exception or a non-select reply, the empty list created above is returned, never
        // null.
        try {

            // Get XPC from AttributeItem.java;
            String strXpc = AttributeItem.GetXpcXml(objItem, "select");
            logger.debug(strXpc);

            // Prepare XPC instance to set Inbound parameters
            XData objXpcData = new XData(strXpc);

            // Login and get security details
            XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", "administrator", "<password>");
            Xpc xpc = new Xpc(securityDetails);

            // Execute XPC to get any AttributeItemList records
            XData output = xpc.op(objXpcData);

            if (output.getRootType().equals("select")) {
                objItemList = new AttributeItemList(output);
            }

        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
        return objItemList;
    }

}

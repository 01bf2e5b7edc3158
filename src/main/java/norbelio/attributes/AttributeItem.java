/*
 * Holds one row of coAttributes data as public fields and converts it between XML and fields.
 * Items are built empty, with null strings, field by field, as copies, or from a DOM node or an
 * XNodes cursor, whose element names map onto the fields. GetXpcBody and GetXpcXml turn an item
 * back into a request for the phinza.D.coAttributes entity. The -1 and null defaults act as shared
 * markers of an unset value: the DOM reader keeps them for empty elements, the number parsers are
 * given -1 as their fallback, and the writer omits any field that still holds one, so only fields
 * that were set are sent.
 */
package norbelio.attributes;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AttributeItem {
    static Logger logger = LoggerFactory.getLogger(AttributeItem.class);

   /**
    * -1 marks no value; GetXpcBody leaves this and the other int fields out while they hold -1, so
    * an item with attr_link -1 is sent without a coAttributesLink element.
    */
   public int    attr_link            = -1;
   public int    parent_attr_link     = -1;
   public String item_type            = ""; // This is the name of the database table.
   public String item_key             = ""; // This is the primary key value within the database table.
   public String attr_name            = ""; // This is column in the database table.
   public String attr_value           = ""; // This is value in the database column.
   public String data_type            = "";
   public String link_type            = "";
   public String options              = "";
   public int    row_id               = -1;
   public int    seq_id               = -1;
   public String attr_name_alt_lang   = "";
   public String attr_value_alt_lang  = "";
   public int    version              = -1;
   /**
    * Null means unset and the date is then left out of the XML; both readers parse it with the
    * pattern yyyy/MM/dd and fall back to null.
    */
   public Date date_updated = null;

   /**
    * Set only by the DOM-node constructor when reading fails, with strError holding the exception
    * text; the other constructors leave it false, and the copy constructor does not carry either
    * field over.
    */
   public boolean bolError = false;
   public String strError = "";

   /**
    * Set to 1 or -1 by AttributeItemList.GetDeltaByAttrValue to mark an item as added or removed,
    * and 0 otherwise. The copy constructor carries it, but GetXpcBody never writes it.
    */
   public int sign = 0;

   //--------------------------------------------------------

   public AttributeItem()
   {
   }

   //--------------------------------------------------------

   public AttributeItem(boolean bolNullStrings)
   {
      // With null strings GetXpcBody omits every string element, so an item built this way and
      // given only a few fields produces a request naming just those fields; the default
      // constructor's empty strings would instead be sent as empty elements.
      if (bolNullStrings)
      {
         item_type          = null;
         item_key           = null;
         attr_name          = null;
         attr_value         = null;
         data_type          = null;
         link_type          = null;
         options            = null;
         attr_name_alt_lang = null;
         attr_value_alt_lang= null;
      }
   }

   //--------------------------------------------------------

   public AttributeItem(
         int    attr_link,
         int    parent_attr_link,
         String item_type,
         String item_key,
         String attr_name,
         String attr_value,
         String data_type,
         String link_type,
         String options,
         int    row_id,
         int    seq_id,
         String attr_name_alt_lang,
         String attr_value_alt_lang,
         int    version,
         Date date_updated
   )
   {
      // sign is not a parameter and stays 0, and the error fields keep their defaults.
      this.attr_link           = attr_link;
      this.parent_attr_link    = parent_attr_link;
      this.item_type           = item_type;
      this.item_key            = item_key;
      this.attr_name           = attr_name;
      this.attr_value          = attr_value;
      this.data_type           = data_type;
      this.link_type           = link_type;
      this.attr_name           = attr_name;
      this.attr_value          = attr_value;
      this.data_type           = data_type;
      this.link_type           = link_type;
      this.options             = options;
      this.row_id              = row_id;
      this.seq_id              = seq_id;
      this.attr_name_alt_lang  = attr_name_alt_lang;
      this.attr_value_alt_lang = attr_value_alt_lang;
      this.version             = version;
      this.date_updated        = date_updated;
   }

   //--------------------------------------------------------

   public AttributeItem(AttributeItem objItem)
   {
      // The copy is shallow: the String and Date references are shared with objItem, sign is
      // carried over, and bolError and strError start at their defaults.
      this.attr_link           = objItem.attr_link;
      this.parent_attr_link    = objItem.parent_attr_link;
      this.item_type           = objItem.item_type;
      this.item_key            = objItem.item_key;
      this.attr_name           = objItem.attr_name;
      this.attr_value          = objItem.attr_value;
      this.data_type           = objItem.data_type;
      this.link_type           = objItem.link_type;
      this.attr_name           = objItem.attr_name;
      this.attr_value          = objItem.attr_value;
      this.data_type           = objItem.data_type;
      this.link_type           = objItem.link_type;
      this.options             = objItem.options;
      this.row_id              = objItem.row_id;
      this.seq_id              = objItem.seq_id;
      this.attr_name_alt_lang  = objItem.attr_name_alt_lang;
      this.attr_value_alt_lang = objItem.attr_value_alt_lang;
      this.version             = objItem.version;
      this.date_updated        = objItem.date_updated;
      this.sign                = objItem.sign;
   }

   //--------------------------------------------------------

   public AttributeItem(Node objNode)
   {
      // Reads each known child element by name. An empty element has no first child and is
      // skipped, so its field keeps its default.
      try
      {
         NodeList objNodes = objNode.getChildNodes();

         for (int intCtr=0 ; intCtr<objNodes.getLength() ; intCtr++)
         {
            Node objChildNode = objNodes.item(intCtr);
            if (objChildNode.getNodeType() == Node.ELEMENT_NODE)
            {
               if (objChildNode.getFirstChild() == null)
                  continue;
               if      (objChildNode.getNodeName().equals("coAttributesLink"))
               {
                  // GetInt is given -1 as its fallback, the same value the field starts with and
                  // the value GetXpcBody treats as unset.
                  this.attr_link = MiscFunctions.GetInt(objChildNode.getFirstChild().getNodeValue(),-1);
               }
               else if (objChildNode.getNodeName().equals("parentAttrLink"))
               {
                  this.parent_attr_link = MiscFunctions.GetInt(objChildNode.getFirstChild().getNodeValue(),-1);
               }
               else if (objChildNode.getNodeName().equals("itemType"))
               {
                  this.item_type = objChildNode.getFirstChild().getNodeValue();
               }
               else if (objChildNode.getNodeName().equals("itemKey"))
               {
                  this.item_key = objChildNode.getFirstChild().getNodeValue();
               }
               else if (objChildNode.getNodeName().equals("attrName"))
               {
                  this.attr_name = objChildNode.getFirstChild().getNodeValue();
               }
               else if (objChildNode.getNodeName().equals("attrValue"))
               {
                  this.attr_value = objChildNode.getFirstChild().getNodeValue();
               }
               else if (objChildNode.getNodeName().equals("dataType"))
               {
                  this.data_type = objChildNode.getFirstChild().getNodeValue();
               }
               else if (objChildNode.getNodeName().equals("linkType"))
               {
                  this.link_type = objChildNode.getFirstChild().getNodeValue();
               }
               else if (objChildNode.getNodeName().equals("options"))
               {
                  this.options = objChildNode.getFirstChild().getNodeValue();
               }
               else if (objChildNode.getNodeName().equals("rowId"))
               {
                  this.row_id = MiscFunctions.GetInt(objChildNode.getFirstChild().getNodeValue(),-1);
               }
               else if (objChildNode.getNodeName().equals("seqId"))
               {
                  this.seq_id = MiscFunctions.GetInt(objChildNode.getFirstChild().getNodeValue(),-1);
               }
               else if (objChildNode.getNodeName().equals("attrNameAltLang"))
               {
                  this.attr_name_alt_lang = objChildNode.getFirstChild().getNodeValue();
               }
               else if (objChildNode.getNodeName().equals("attrValueAltLang"))
               {
                  this.attr_value_alt_lang = objChildNode.getFirstChild().getNodeValue();
               }
               else if (objChildNode.getNodeName().equals("version"))
               {
                  this.version = MiscFunctions.GetInt(objChildNode.getFirstChild().getNodeValue(),-1);
               }
               else if (objChildNode.getNodeName().equals("dateUpdated"))
               {
                  // The date is read with the pattern yyyy/MM/dd and null as the fallback, so a
                  // value GetDate cannot read leaves the date unset.
                  this.date_updated = MiscFunctions.GetDate(objChildNode.getFirstChild().getNodeValue(), "yyyy/MM/dd", null);
               }
               else
               {
                  // An unknown element is only logged, so an extra column in the data does not
                  // stop the remaining children from being read.
                  logger.warn("AttributeItem:Constructor:Element not yet supported:"+objChildNode.getNodeName());
               }
            }
         }
      }
      catch (Exception ex)
      {
         // Parsing stops at the first failure; the remaining fields keep their defaults.
         logger.error("Exception",ex);
         // Fields read before the failure keep their parsed values and the rest keep their
         // defaults; callers can test bolError to tell a partly read item from a complete one.
         bolError = true;
         strError = ex.toString();
      }

   }

   //--------------------------------------------------------

   public AttributeItem(XNodes objXNodes)
   {
      try
      {
         // Reads each field by its child element name under the cursor's current node. Unlike the
         // DOM constructor, a failure here is only logged and bolError stays false, so the fields
         // read before it keep their values and the rest keep their defaults.
         attr_link        = MiscFunctions.GetInt(objXNodes.getText("coAttributesLink"),-1);
         parent_attr_link = MiscFunctions.GetInt(objXNodes.getText("parentAttrLink"),-1);
         item_type        = objXNodes.getText("itemType");
         item_key         = objXNodes.getText("itemKey");
         attr_name        = objXNodes.getText("attrName");
         attr_value       = objXNodes.getText("attrValue");
         attr_name_alt_lang   = objXNodes.getText("attrNameAltLang");
         attr_value_alt_lang  = objXNodes.getText("attrValueAltLang");
         data_type            = objXNodes.getText("dataType");
         link_type            = objXNodes.getText("linkType");
         options              = objXNodes.getText("options");
         row_id               = MiscFunctions.GetInt(objXNodes.getText("rowId"),-1);
         seq_id               = MiscFunctions.GetInt(objXNodes.getText("seqId"),-1);
         date_updated         = MiscFunctions.GetDate(objXNodes.getText("dateUpdated"), "yyyy/MM/dd", null);
         version              = MiscFunctions.GetInt(objXNodes.getText("version"),-1);
      }
      catch (Exception ex)
      {
         logger.error("Exception",ex);
      }
   }

   //--------------------------------------------------------

   public static AttributeItem Clone(AttributeItem objItem)
   {
      // Both Clone forms go through the copy constructor, so they share its shallow copying and
      // carry sign but not the error fields.
      return new AttributeItem(objItem);
   }

   //--------------------------------------------------------

   public AttributeItem Clone()
   {
      return new AttributeItem(this);
   }

   //--------------------------------------------------------

   public static String GetXpcBody(AttributeItem objItem)
   {
      // Builds one tab-indented line per set field: ints equal to -1 and null strings or dates are
      // skipped, while empty strings still give an empty element. For example attr_link 5,
      // attr_name Colour and every other field unset gives a coAttributesLink line with 5 followed
      // by an attrName line with Colour. String values go through XData.xmlFmt; sign and the error
      // fields are never written.
      String strXpcBody = "";

      if (objItem.attr_link != -1)
         strXpcBody+="\t\t<coAttributesLink>"+objItem.attr_link+"</coAttributesLink>\n";
      if (objItem.parent_attr_link != -1)
         strXpcBody+="\t\t<parentAttrLink>"+objItem.parent_attr_link+"</parentAttrLink>\n";
      if (objItem.item_type != null)
         strXpcBody+="\t\t<itemType>"+XData.xmlFmt(objItem.item_type)+"</itemType>\n";
      if (objItem.item_key != null)
         strXpcBody+="\t\t<itemKey>"+XData.xmlFmt(objItem.item_key)+"</itemKey>\n";
      if (objItem.attr_name != null)
         strXpcBody+="\t\t<attrName>"+XData.xmlFmt(objItem.attr_name)+"</attrName>\n";
      if (objItem.attr_value != null)
         strXpcBody+="\t\t<attrValue>"+XData.xmlFmt(objItem.attr_value)+"</attrValue>\n";
      if (objItem.attr_name_alt_lang != null)
         strXpcBody+="\t\t<attrNameAltLang>"+XData.xmlFmt(objItem.attr_name_alt_lang)+"</attrNameAltLang>\n";
      if (objItem.attr_value_alt_lang != null)
         strXpcBody+="\t\t<attrValueAltLang>"+XData.xmlFmt(objItem.attr_value_alt_lang)+"</attrValueAltLang>\n";
      if (objItem.data_type != null)
         strXpcBody+="\t\t<dataType>"+XData.xmlFmt(objItem.data_type)+"</dataType>\n";
      if (objItem.link_type != null)
         strXpcBody+="\t\t<linkType>"+XData.xmlFmt(objItem.link_type)+"</linkType>\n";
      if (objItem.options != null)
         strXpcBody+="\t\t<options>"+XData.xmlFmt(objItem.options)+"</options>\n";
      if (objItem.row_id != -1)
         strXpcBody+="\t\t<rowId>"+objItem.row_id+"</rowId>\n";
      if (objItem.seq_id != -1)
         strXpcBody+="\t\t<seqId>"+objItem.seq_id+"</seqId>\n";
      if (objItem.version != -1)
         strXpcBody+="\t\t<version>"+objItem.version+"</version>\n";
      if (objItem.date_updated != null)
         strXpcBody+="\t\t<dateUpdated>"+MiscFunctions.GetDateString(objItem.date_updated)+"</dateUpdated>\n";

      return strXpcBody;
   }

   //--------------------------------------------------------

   public static String GetXpcXml(AttributeItem objItem, String strMethod)
   {
      // Wraps the body from GetXpcBody in an xpc element naming phinza.D.coAttributes, with
      // strMethod placed in the method attribute as given, so the request carries only the fields
      // that GetXpcBody found set.
      String strName = "phinza.D.coAttributes";
      String strXml =
      "<xpc>\n"+
      "  <"+strName+" method=\""+strMethod+"\">\n"+
      GetXpcBody(objItem)+
      "  </"+strName+">\n"+
      "</xpc>";  
      return strXml;
   }

   //--------------------------------------------------------

}

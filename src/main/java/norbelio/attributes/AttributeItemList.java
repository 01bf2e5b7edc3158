/*
 * Keeps an ordered list of AttributeItem objects and offers lookups and set-style comparisons on
 * them. Items come from a coAttributes XData result or from Add, and are read either through an
 * Enumeration or through a first, next, getCurrentItem cursor held in intIndex. The static helpers
 * compare items by attr_value or attr_name, ignoring case, and those that return lists fill them
 * with clones. Several of them reset the cursor of the lists they are given, so a caller's own
 * first and next loop over such a list is moved. GetDeltaByAttrValue joins
 * GetDifferenceByAttrValue and Merge to tag additions and removals through the sign field.
 */
package norbelio.attributes;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeItemList {
    static Logger logger = LoggerFactory.getLogger(AttributeItemList.class);

   /**
    * getVector hands out this same Vector, so changes made through it change the list.
    */
   private Vector<AttributeItem> objList = new Vector<AttributeItem>();
   /**
    * -1 means before the first item; first() returns here and each next() moves forward by one.
    */
   private int intIndex = -1;

   //--------------------------------------------------------

   public AttributeItemList()
   {
   }

   //--------------------------------------------------------

   public AttributeItemList(XData objXData)
   {
      try
      {
         XNodes objXNodes = objXData.getNodes("/*/coAttributes");
         objXNodes.first();
         while (objXNodes.next())
         {
            AttributeItem objItem = new AttributeItem(objXNodes);
            Add(objItem);
         }
      }
      catch (Exception ex)
      {
         logger.error("Exception",ex);
      }
   }

   //--------------------------------------------------------

   public void Add(AttributeItem objItem)
   {
      objList.add(objItem);
   }

   //--------------------------------------------------------

   public AttributeItem getItem(int intIndex)
   {
      // An index outside 0 to size minus 1 makes Vector.get throw; that is logged and null is
      // returned, which is also what getCurrentItem gives before the first next().
      AttributeItem objItem = null;
      try {
         objItem = objList.get(intIndex);
      }
      catch (Exception ex)
      {
         logger.error("Exception", ex);
      }
      return objItem;
   }

   //--------------------------------------------------------

   public AttributeItemList getItemsByAttrName(String strAttrName)
   {
      // Matches attr_name ignoring case but without trimming, and returns the same item objects,
      // not copies. An item whose attr_name is null throws inside the loop, which ends the search
      // and returns the matches found before it.
      AttributeItemList objItemList = new AttributeItemList();
      try
      {
         Enumeration<AttributeItem> objEnum = getItems();
         while (objEnum.hasMoreElements())
         {
            AttributeItem objCurrentItem = objEnum.nextElement();
            if (objCurrentItem.attr_name.equalsIgnoreCase(strAttrName))
            {
               objItemList.Add(objCurrentItem);
            }
         }
      }
      catch (Exception ex)
      {
         logger.error("Exception", ex);
      }
      return objItemList;
   }

   //--------------------------------------------------------

   public AttributeItemList getItemsByAttrValue(String strAttrValue)
   {
      // Works like getItemsByAttrName but on attr_value, with the same case rule, no trimming and
      // the same early end on a null value.
      AttributeItemList objItemList = new AttributeItemList();
      try
      {
         Enumeration<AttributeItem> objEnum = getItems();
         while (objEnum.hasMoreElements())
         {
            AttributeItem objCurrentItem = objEnum.nextElement();
            if (objCurrentItem.attr_value.equalsIgnoreCase(strAttrValue))
            {
               objItemList.Add(objCurrentItem);
            }
         }
      }
      catch (Exception ex)
      {
         logger.error("Exception", ex);
      }
      return objItemList;
   }

   //--------------------------------------------------------

   public Vector<AttributeItem> getVector()
   {
      return objList;
   }

   //--------------------------------------------------------

   public Enumeration<AttributeItem> getItems()
   {
      return objList.elements();
   }

   //--------------------------------------------------------

   public int getLength()
   {
      return objList.size();
   }

   //--------------------------------------------------------

   public void first()
   {
      intIndex = -1;
   }

   //--------------------------------------------------------

   public boolean next()
   {
      // Moves first and then tests the bounds, so after first() the first call lands on index 0;
      // once past the end it keeps returning false on later calls.
      intIndex++;
      return ((intIndex >=0 ) && (intIndex < getLength()));
   }

   //--------------------------------------------------------

   public AttributeItem getCurrentItem()
   {
      return getItem(intIndex);
   }

   //--------------------------------------------------------
   // This method loops through the NoteColList and checks to
   // see if a matching AttributeItem exists in NoteValues.
   // If it does, it clones the NoteValues AttributeItem, else,
   // it clones the NoteColList AttributeItem.  Either way, it
   // *IS* aware of any AttributeItems already in NoteValues.
   //--------------------------------------------------------

   public static AttributeItemList GetColValues(
         AttributeItemList objCols  // The entire AttributeItemList for cols.
      ,  AttributeItemList objValues // The entire AttributeItemList for values.
      ,  String strItemType      // The destination database table name.
      ,  String strItemKey
   )
   {
      // The result follows the order of objCols, one item per column item.
      AttributeItemList objItemList = new AttributeItemList();
      try
      {
         Enumeration<AttributeItem> objEnumCols = objCols.getItems();
         while (objEnumCols.hasMoreElements())
         {
            AttributeItem objCurrentColItem = objEnumCols.nextElement();
            AttributeItem objNewItem = null;

            // Check if an Item matching the current Col name exists in NoteValues.
            String strColName = objCurrentColItem.attr_value;
            // The column's attr_value is looked up against the values' attr_name, ignoring case,
            // and only the first match is used. For example columns Colour and Size against one
            // value item named colour with value Red give a clone of that Red item, then a new
            // Size item with an empty value.
            AttributeItemList objTempList = objValues.getItemsByAttrName(strColName);
            if (objTempList.getLength() > 0)
            {
               // Clone the matching Item from NoteValues.
               objNewItem = objTempList.getItem(0).Clone();
            }
            else
            {
               // Clone the NoteColList Item.
               objNewItem = objCurrentColItem.Clone();

               // Set name, value, type and key.
               objNewItem.attr_name = strColName;
               // Apart from the fields set here and attr_link, the new item keeps the column
               // item's values such as data_type and options; with attr_link -1, GetXpcBody sends
               // no coAttributesLink.
               objNewItem.attr_value = "";
               objNewItem.item_type = strItemType;
               objNewItem.item_key = strItemKey;

               // Insert row.
               objNewItem.attr_link = -1;
            }

            objItemList.Add(objNewItem);
         }
      }
      catch (Exception ex)
      {
         logger.error("Exception",ex);
      }
      return objItemList;
   }

   //--------------------------------------------------------
   // This method loops through the ListA and checks to see
   // which AttributeItems do not exist in ListB.  If an item
   // does not exist, it gets added to the Differences list.
   //--------------------------------------------------------

   public static AttributeItemList GetDifferenceByAttrValue(
         AttributeItemList objMainList
      ,  AttributeItemList objCompareList
   )
   {
      // Compares every main item with every compare item on trimmed attr_value, ignoring case.
      // Main items missing from the compare list are cloned in their original order, duplicates
      // included; for example main A and ' b' against compare B gives only A.
      AttributeItemList objItemList = new AttributeItemList();
      try
      {
         Enumeration<AttributeItem> objEnumMain = objMainList.getItems();
         while (objEnumMain.hasMoreElements())
         {
            AttributeItem objMainItem = objEnumMain.nextElement();
            boolean bolFound  = false;
            Enumeration<AttributeItem> objEnumCompare = objCompareList.getItems();
            while (objEnumCompare.hasMoreElements())
            {
               AttributeItem objCompareItem = objEnumCompare.nextElement();
               if (objMainItem.attr_value.trim().equalsIgnoreCase(objCompareItem.attr_value.trim()))
               {
                  bolFound = true;
                  break;
               }
            }

            if (!bolFound)
            {
               AttributeItem objDiffItem = objMainItem.Clone();
               objItemList.Add(objDiffItem);
            }
         }
      }
      catch (Exception ex)
      {
         logger.error("Exception",ex);
      }
      return objItemList;
   }

   //--------------------------------------------------------
   // Returns the items of the new list missing from the
   // original list (sign 1), followed by the items of the
   // original list missing from the new list (sign -1).
   //--------------------------------------------------------

   public static AttributeItemList GetDeltaByAttrValue(
         AttributeItemList objNewList
      ,  AttributeItemList objOrigList
   )
   {
      // Add...
      AttributeItemList objAddedItemList = AttributeItemList.GetDifferenceByAttrValue(objNewList, objOrigList);
      // sign is set on the clones made by GetDifferenceByAttrValue, so the items in the caller's
      // lists keep their own sign.
      objAddedItemList.first();
      while (objAddedItemList.next())
      {
         objAddedItemList.getCurrentItem().sign = 1;
      }

      // Remove...
      AttributeItemList objRemovedItemList = AttributeItemList.GetDifferenceByAttrValue(objOrigList, objNewList);
      objRemovedItemList.first();
      while (objRemovedItemList.next())
      {
         objRemovedItemList.getCurrentItem().sign = -1;
      }

      // Merge clones again and the copy constructor keeps sign. For example new list A, B against
      // original B, C gives A with sign 1 followed by C with sign -1.
      return AttributeItemList.Merge(objAddedItemList, objRemovedItemList);
   }

   //--------------------------------------------------------

   public static  AttributeItemList Merge(AttributeItemList objListA,AttributeItemList objListB)
   {
      // Clones every item of objListA and then of objListB, keeping each list's order; both input
      // cursors are reset and end past their last item.
      AttributeItemList objMergedList = new AttributeItemList();

      objListA.first();
      while (objListA.next())
         objMergedList.Add(objListA.getCurrentItem().Clone());

      objListB.first();
      while (objListB.next())
         objMergedList.Add(objListB.getCurrentItem().Clone());

      return objMergedList;
   }

   //--------------------------------------------------------

   public static  AttributeItemList RemoveDuplicatesByAttrValue(AttributeItemList objRawList)
   {
      // Keeps the first occurrence of each trimmed, case-insensitive attr_value; for example '
      // Red', 'red', 'Blue' gives ' Red' and 'Blue'. Each item is checked against the whole result
      // so far, and the check resets the result list's cursor, not objRawList's.
      AttributeItemList objNoDuplicatesList = new AttributeItemList();

      objRawList.first();
      while (objRawList.next())
      {
         // Skip duplicate AttributeItems.
         if (!AttributeItemList.IsFoundInListByAttrValue(objRawList.getCurrentItem(), objNoDuplicatesList))
         {
            objNoDuplicatesList.Add(objRawList.getCurrentItem().Clone());
         }
      }

      return objNoDuplicatesList;
   }

   //--------------------------------------------------------

   public static boolean IsFoundInListByAttrValue(
         AttributeItem objItem
      ,  AttributeItemList objList
   )
   {
      // Runs on objList's own cursor, so it resets that list and leaves it on the match or past
      // its end; a list being walked with next() at the same time loses its place. An empty list
      // gives false.
      boolean bolFound = false;

      objList.first();
      while (objList.next())
      {
         if (objItem.attr_value.trim().equalsIgnoreCase(objList.getCurrentItem().attr_value.trim()))
         {
            bolFound = true;
            break;
         }
      }

      return bolFound;
   }

   //--------------------------------------------------------

}

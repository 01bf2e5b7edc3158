/*
 * Holds one level of a nested select: the tables mapped at this level and its sub-levels, each
 * level writing an XML element named after it. The select list, table list, where and order by
 * pieces are built from this level's tables and then from only the first sub-level, so the levels
 * act as a chain. countPrimaryKeys must run before getValues, because it records where this
 * level's primary keys end in the key list that the parent SelectPluggin compares from row to row.
 * getValues walks the shared ResultSet and passes dbType down to each table and sub-level as it
 * goes.
 */
package com.evnoria.sql;

import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SelectPlugginNestingLevel
{
   protected SelectPluggin             parentPluggin;
   protected SelectPlugginNestingLevel parentLevel;
   private String                      levelName;

   /**
    * Tables in mapTable order; that order sets the order of their columns, tables and conditions
    * in the SQL, and the order in which keys are counted.
    */
   private Vector<SelectPlugginTable>  tables    = new Vector<SelectPlugginTable>();

   /**
    * The SQL builders, key counting and getValues use only the first entry, while findTable
    * searches every entry.
    */
   private Vector<SelectPlugginNestingLevel>         subLevels = new Vector<SelectPlugginNestingLevel>();

   /**
    * Number of primary keys in this level and every level above it, set by countPrimaryKeys;
    * getValues compares the parent's unchanged-key count with it to decide when this level's row
    * group ends.
    */
   private int                         indexAfterMyLastPrimaryKey;

   /**
    * Stays -1 until setDbType is called; getValues passes it on to each table and to the first
    * sub-level.
    */
   private int                         dbType = -1;

   class ColumnMap
   {
      String  columnName;
      String  criteriaName;
      String  attributeName;
      int     columnNo;
      boolean primaryKey;
      boolean allowSpecify;
      boolean allowAnyOrder;
   }

   class ColumnJoin
   {
      String column;             // tableB.column
      String relatedTableColumn; // tableA.column
   }

   public SelectPlugginNestingLevel(SelectPluggin pluggin,
         SelectPlugginNestingLevel parentLevel, String levelName)
   {
      this.parentPluggin = pluggin;
      this.parentLevel = parentLevel;
      this.levelName = levelName;
   }

   public void addLevel(SelectPlugginNestingLevel level)
   {
      subLevels.add(level);
   }

   public SelectPlugginNestingLevel addLevel(String levelName)
   {
      SelectPlugginNestingLevel level;
      level = new SelectPlugginNestingLevel(parentPluggin, this, levelName);
      subLevels.add(level);
      return level;
   }

   /**
    * Numbers keys in depth order: this level's tables advance numSoFar, the total is stored, then
    * the first sub-level continues from it. Example: if the tables take numSoFar from 0 to 1 and
    * then 3, indexAfterMyLastPrimaryKey becomes 3, and a sub-level adding one key makes the return
    * value 4.
    */
   public int countPrimaryKeys(int numSoFar)
   {
      for (int i = 0; i < tables.size(); i++)
      {
         SelectPlugginTable table = tables.elementAt(i);
         numSoFar = table.countPrimaryKeys(numSoFar);
      }
      indexAfterMyLastPrimaryKey = numSoFar;
      if (subLevels.size() > 0)
      {
         SelectPlugginNestingLevel level = subLevels
               .elementAt(0);
         numSoFar = level.countPrimaryKeys(numSoFar);
      }
      return numSoFar;
   }

   /**
    * Checks this level's tables first, then each sub-level depth-first, and returns the first
    * table with a matching alias, or null if none matches.
    */
   public SelectPlugginTable findTable(String alias)
   {
      for (int i = 0; i<tables.size(); i++)
      {
         SelectPlugginTable table = tables.elementAt(i);
         if (table.alias.equals(alias)) return table;
      }
      for (int i = 0; i<subLevels.size(); i++)
      {
         SelectPlugginNestingLevel subLevel =
            subLevels.elementAt(i);
         SelectPlugginTable table = subLevel.findTable(alias);
         if (table!=null) return table;
      }
      return null;
   }

   public String getLevelName()
   {
      return levelName;
   }

   /**
    * Returns false if there are no more values. 
    */
   
   public boolean getValues(XpcSecurity securityDetails, ResultSet rs,
         Element elem) throws XpcException, SQLException
   {
      // Each table writes its values for the current row into a new element named after this
      // level; that element is attached to elem only if at least one table reports a value.
      Document doc = elem.getOwnerDocument();
      Element parentOfNewFields = doc.createElement(levelName);
      parentOfNewFields.appendChild(doc.createTextNode("\n"));
      boolean hadAtLeastOneValue = false;
      for (int i = 0; i < tables.size(); i++)
      {
         SelectPlugginTable table = tables.elementAt(i);
         table.setDbType(dbType);
         if (table.getValues(securityDetails, rs, parentOfNewFields))
            hadAtLeastOneValue = true;
      }
      if (hadAtLeastOneValue)
      {
         elem.appendChild(parentOfNewFields);
         elem.appendChild(doc.createTextNode("\n"));
      }

      // With a sub-level, the sub-level consumes the rows: each pass adds one child group, and the
      // loop repeats while the keys up to this level stay the same. Example: if
      // indexAfterMyLastPrimaryKey is 2 and the next row matches only the first key, 1 < 2, so
      // control returns to the parent, which starts a new element for this level.
      while (subLevels.size() > 0)
      {
         SelectPlugginNestingLevel level = subLevels
               .elementAt(0);
         level.setDbType(dbType);
         boolean haveMore = level.getValues(securityDetails, rs, parentOfNewFields);
         if (!haveMore) return false; // we out of records
         if (parentPluggin.numberOfPrimaryKeyValuesThatHaveNotChanged < indexAfterMyLastPrimaryKey)
            return haveMore; // return if we have changed parent table before my table
      }
      // Only a level without sub-levels gets here. It advances the shared cursor and records,
      // through the parent, how many leading keys match the previous row; the levels above test
      // that count when this call returns.
      boolean haveMore = rs.next(); // move to the next row
      if (haveMore)
         parentPluggin.setNumberOfPrimaryKeyValuesThatHaveNotChanged(rs);
      return haveMore;
   }

   /**
    * Returns the first non-negative answer from this level's tables in order, otherwise the first
    * sub-level's answer, otherwise -1.
    */
   public int howManyPrimaryKeyValuesHaveNotChanged(ResultSet rs,
         Object[] newKeys, Object[] previousKeys) throws SQLException
   {
      int numTheSame = -1;

      for (int i = 0; i < tables.size(); i++)
      {
         SelectPlugginTable table = tables.elementAt(i);
         int tmp = table.howManyPrimaryKeyValuesHaveNotChanged(rs, newKeys,
               previousKeys);
         if (numTheSame < 0 && tmp >= 0)
            numTheSame = tmp;
      }
      if (subLevels.size() > 0)
      {
         SelectPlugginNestingLevel level = subLevels
               .elementAt(0);
         int tmp = level.howManyPrimaryKeyValuesHaveNotChanged(rs, newKeys,
               previousKeys);
         if (numTheSame < 0 && tmp >= 0)
            numTheSame = tmp;
      }
      return numTheSame;
   }

   public void joinColumn(String columnInThisTable, String columnInParentTable)
   {
      ColumnJoin map = new ColumnJoin();
      map.column = columnInThisTable;
      map.relatedTableColumn = columnInParentTable;
   }

   public void mapColumnDead(String columnName, String criteriaName,
         String attributeName, boolean primaryKey, boolean allowSpecify,
         boolean allowAnyOrder)
   {
   }
   /**
    * The new table is bound to this level, so alias lookup and SQL order follow the order of
    * calls.
    */
   public SelectPlugginTable mapTable(String tableName, String entityName,
         String alias) 
         throws XpcException
   {
      SelectPlugginTable table = new SelectPlugginTable(this, tableName,
            entityName, alias);
      tables.add(table);
      return table;
   }

   public int numTables()
   {
      return tables.size();
   }

   public String selectColumnsSql()
   {
      // Joins the non-empty column lists with commas, then appends the first sub-level's list;
      // empty pieces are skipped, so no extra comma is added between them.
      String sql = "";
      String sep = "";
      for (int i = 0; i < tables.size(); i++)
      {
         SelectPlugginTable table = tables.elementAt(i);
         String tmpSql = table.selectColumnsSql();
         if (!tmpSql.equals(""))
         {
            sql += sep + tmpSql;
            sep = ",";
         }
      }
      if (subLevels.size() > 0)
      {
         SelectPlugginNestingLevel level = subLevels
               .elementAt(0);
         String nestedLevelSql = level.selectColumnsSql();
         if (!nestedLevelSql.equals(""))
            sql += sep + nestedLevelSql;
      }
      return sql;
   }

   /**
    * Only the first table gets the caller's isFirstTable; after it the flag is false for later
    * tables and for the sub-level. If this level has no tables, the flag passes down unchanged.
    */
   public String tablesSql(boolean isFirstTable)
   {
      String sql = "";
      String sep = "";
      for (int i = 0; i < tables.size(); i++)
      {
         SelectPlugginTable table = tables.elementAt(i);
         String tmpSql = table.tablesSql(isFirstTable);
         if (!tmpSql.equals(""))
         {
            sql += sep + tmpSql;
            sep = " ";
         }
         isFirstTable = false;
      }
      if (subLevels.size() > 0)
      {
         SelectPlugginNestingLevel level = subLevels
               .elementAt(0);
         String nestedLevelSql = level.tablesSql(isFirstTable);
         if (!nestedLevelSql.equals(""))
            sql += sep + nestedLevelSql;
      }
      return sql;
   }

   /**
    * Conditions are joined with " and " and empty ones are skipped, so an empty result means no
    * condition at all.
    */
   public String whereSql(XpcSecurity securityDetails, Element elem)
         throws XpcException
   {
      String sql = "";
      String sep = "";
      for (int i = 0; i < tables.size(); i++)
      {
         SelectPlugginTable table = tables.elementAt(i);
         String tmpSql = table.whereSql(securityDetails, elem);
         if (!tmpSql.equals(""))
         {
            sql += sep + tmpSql;
            sep = " and ";
         }
      }
      if (subLevels.size() > 0)
      {
         SelectPlugginNestingLevel level = subLevels
               .elementAt(0);
         String nestedLevelSql = level.whereSql(securityDetails, elem);
         if (!nestedLevelSql.equals(""))
            sql += sep + nestedLevelSql;
      }
      return sql;
   }

   /**
    * An empty string means not found: the first table that maps fieldName wins, otherwise the
    * first sub-level's answer is returned, which may also be empty.
    */
   public String findColumnName(String fieldName) throws XpcException
   {
      String columnName = "";
      for (int i = 0; i < tables.size(); i++)
      {
         SelectPlugginTable table = tables.elementAt(i);
         columnName = table.findColumnName(fieldName);
         if (!columnName.equals(""))
            return columnName;
      }
      if (subLevels.size() > 0)
      {
         SelectPlugginNestingLevel level = subLevels
               .elementAt(0);
         columnName = level.findColumnName(fieldName);
      }
      return columnName;
   }
   
   /**
    * The tables and then the first sub-level add entries to the shared orderItems map; nothing is
    * returned, so the caller reads the map afterwards.
    */
   public void orderByClause(XpcSecurity securityDetails, Element elem, Hashtable<Integer, String> orderItems) 
   throws XpcException
   {
      for (int i = 0; i < tables.size(); i++)
      {
         SelectPlugginTable table = tables.elementAt(i);
         table.orderByClause(securityDetails, elem, orderItems);
      }
      if (subLevels.size() > 0)
      {
         SelectPlugginNestingLevel level = subLevels
               .elementAt(0);
         level.orderByClause(securityDetails, elem, orderItems);
      }
   }

   public int countSubLevels()
   {
      return subLevels.size();
   }

   public int getDbType()
   {
      return dbType;
   }

   public void setDbType(int i)
   {
      dbType = i;
   }

}

package com.evnoria.sql;

public class SelectPlugginJoin
{
   SelectPlugginTable table1;
   String             column1;
   SelectPlugginTable table2;
   String             column2;
   String             literal;
   boolean            isLiteral = false;

   /**
    * Joins two table columns; the table with the lower table number is kept
    * as table1 and the join is registered with the other table.
    */
   public SelectPlugginJoin(SelectPlugginTable table1, String column1,
      SelectPlugginTable table2, String column2)
   {
      // Ties on tableNo fall to the else branch, so a table joined to itself keeps table2's side
      // as table1 and registers the join with table1.
      if (table1.tableNo < table2.tableNo)
      {
         this.table1 = table1;
         this.column1 = column1;
         this.table2 = table2;
         this.column2 = column2;
         table2.addJoin(this);
      }
      else
      {
         this.table1 = table2;
         this.column1 = column2;
         this.table2 = table1;
         this.column2 = column1;
         table1.addJoin(this);
      }
   }

   /**
    * Joins a table column to a literal value.
    */
   public SelectPlugginJoin(SelectPlugginTable table1, String column1,
      String literal)
   {
      // A literal join has no table2 or column2; they stay null, so readers must check isLiteral
      // before using them.
      this.isLiteral = true;
      this.table1 = table1;
      this.column1 = column1;
      this.literal = literal;
      table1.addJoin(this);
   }
}

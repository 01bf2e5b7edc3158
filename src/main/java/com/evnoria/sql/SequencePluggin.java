/*
 * Hands out the next number from a named counter row in one transaction. It reads the current
 * value with a locking select, returns it as a next element inside a select document, writes back
 * the value plus one and commits. Subclasses supply the database context and the counter name; the
 * table and column names default to sequence, name and sequence and can be overridden. Those names
 * are joined into the SQL text, while the counter name is bound as a parameter.
 */
package com.evnoria.sql;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SequencePluggin implements XpcMethod
{
   static Logger    logger           = LoggerFactory.getLogger(SequencePluggin.class);

   public abstract DatabaseContext getContext(XpcSecurity securityDetails)
         throws XpcException;

   public abstract String getName(Element elem) throws XpcException;
   
   public String getNameColumn(Element elem) throws XpcException
   {
      return "name";
   }

   public String getNumberColumn(Element elem) throws XpcException
   {
      return "sequence";
   }

   public String getTable(Element elem) throws XpcException
   {
      return "sequence";
   }

   @Override
   public XData runMethod(XpcSecurity securityDetails, Element elem)
         throws EvnoriaException
   {
      Connection con = null;
      PreparedStatement s = null;
      ResultSet rs = null;
      DatabaseContext context = null;
      try
      {
         // A null context is reported as an XpcException before any connection is taken.
         context = getContext(securityDetails);
         if (context == null)
            throw new XpcException("Pluggin " + getClass().getName()
                  + ": not initialized properly: getContext() should not return null");

         XData output=null;
         con = context.getConnection();
         String table = getTable(elem);
         String nameColumn = getNameColumn(elem);
         String numberColumn = getNumberColumn(elem);
         String name = getName(elem);
         String sql = "select " + numberColumn + " from " + table
               + " where " + nameColumn + "=?";
         // FOR UPDATE locks the matching rows until commit or rollback, so two callers using the
         // same name cannot read the same value; turning off auto-commit keeps that lock until the
         // update has run.
         sql += " for update ";
         con.setAutoCommit(false);
         s = con.prepareStatement(sql);
         s.setString(1, name);
         rs = s.executeQuery();
         output = new XData("<select/>");
         Document doc = output.getDocument(); 
         int cnt = 0;
         int seq=0;
         Element selectElement = doc.getDocumentElement();
           cnt = 0;
           // Each matching row adds a sequence element holding its current value, and seq ends as
           // the last row's value plus one. Example: a stored 41 is returned as next 41, and 42 is
           // written back.
           while (rs.next())
           {
             Element element = doc.createElement("sequence");
               seq = rs.getInt(1);
               String newSequenceNo = String.valueOf(seq);
               Misc.createChildElement(element, "next", newSequenceNo); 
               seq++;
             selectElement.appendChild(element);
             selectElement.appendChild(doc.createTextNode("\n"));
             cnt++;
           }
         // With no matching row nothing is updated.
         if (cnt==0) {
            output  = new XData("<notfound/>");
         }
         else
         {
            output.notifyDocumentChanged();
         // Sets every row with this name to seq, then the commit releases the lock.
         sql = "update " + table + " set " + numberColumn 
               + "=? where " + nameColumn + "=?";
         logger.info("query="+sql);
         PreparedStatement update = con.prepareStatement(sql);
         update.setInt(1, seq);
         update.setString(2, name);
         update.executeUpdate();
         update.close();
         con.commit();
         }
         return output;
      }
      catch (XDataException e)
      {
         // A failed read or update rolls back the transaction and is rethrown as an XpcException;
         // if the rollback itself fails, that error is reported in place of the first one.
         try
         {
            con.rollback();
         }
         catch (SQLException ex)
         {
            throw new XpcException(
                  "Application Error: Could not get next sequence number:" + ex);
         }
         throw new XpcException(
               "Application Error: Could not get next sequence number:" + e);
      }
      catch (SQLException e)
      {
         try
         {
            con.rollback();
         }
         catch (SQLException ex)
         {
            throw new XpcException(
                  "Application Error: Could not get next sequence number:" + ex);
         }
         throw new XpcException(
               "Application Error: Could not get next sequence number:" + e);
      }
      finally
      {
         // Cleanup failures are ignored so that each later step still runs; auto-commit is
         // restored before the connection is handed back to the context.
         try
         {
            if (rs != null)
               rs.close();
            if (s != null)
               s.close();
         }
         catch (Exception ce)
         {
         }
         try
         {
            if (con != null)
               con.setAutoCommit(true);
         }
         catch (Exception ae)
         {
         }
         try
         {
            if (con != null)
               context.releaseConnection(con);
         }
         catch (Exception re)
         {
         }
      }
   }
}

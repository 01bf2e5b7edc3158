/*
 * Exception that can carry an error output string besides its message; getErrorOutput returns null
 * unless the two-string constructor set it.
 */
package com.evnoria.sql;

import com.evnoria.EvnoriaException;

public class XSqlException extends EvnoriaException
{
   private static final long serialVersionUID = 3630562805472493756L;

   private String errorOutput;

   public XSqlException()
   {
      super();
   }

   public XSqlException(String s)
   {
      super(s);
   }

   public XSqlException(String s, String errorOut)
   {
      super(s);
      this.errorOutput = errorOut;
   }

   public String getErrorOutput()
   {
      return errorOutput;
   }
}

/*
 * Renders SQL statements with their parameters filled in as readable text, for display rather than
 * execution. Each ? is replaced, in order, by the quoted text of the matching parameter, and the
 * statements are joined with semicolons. paramToString turns each value into that text.
 */
package de.fenletec.ito.common.database;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.regex.Matcher;

public class SqlCacheEntry {
   public static String previewSQL(SQLEntry entry) {
      return SqlCacheEntry.previewSQL(entry.SQL, entry.params);
   }

   /**
    * sql and params are indexed together, so params needs at least sql.length rows, and a null row
    * leaves its statement unchanged. Example: select * from t where a=? and b=? with {5, null}
    * gives select * from t where a='5' and b='NULL'. Surplus parameters find no ? and change
    * nothing, while surplus ? marks stay.
    */
   public static String previewSQL(String[] sql, Object[][] params) {
      final StringBuffer retval = new StringBuffer();
      for (int n = 0; n < sql.length; n++) {
         if (n > 0) {
            retval.append(";");
         }
         String preview = sql[n];
         final Object[] param = params[n];
         if (param == null) {
            retval.append(preview);
         } else {
            for (int i = 0; i < param.length; i++) {
               try {
                  try {
                     // the value is inserted as it is, backslashes included
                     preview = preview.replaceFirst("\\?", Matcher.quoteReplacement("'" + SqlCacheEntry.paramToString(param[i]) + "'"));
                  } catch (final Throwable ex) {
                     // Fallback when replaceFirst throws: splices the quoted value in by position
                     // at the first ?.
                     final int index = preview.indexOf("?");
                     preview = preview.substring(0, index) + "'"
                        + SqlCacheEntry.paramToString(param[i])
                        + "'"
                        + preview.substring(index + 1);
                  }
               } catch (final Throwable e) {
                  throw e;
               }
            }
            retval.append(preview);
         }
      }
      return retval.toString();
   }

   /**
    * null becomes the word NULL; any type not listed, such as Double, uses its own toString.
    */
   public static String paramToString(Object param) {
      if (param == null) {
         return "NULL";
      }
      if (param instanceof String) {
         return (String)param;
      }
      if (param instanceof Timestamp) {
         return ((Timestamp)param).toString();
      }
      if (param instanceof Date) {
         return ((Date)param).toString();
      }
      if (param instanceof Time) {
         return ((Time)param).toString();
      }
      if (param instanceof Integer) {
         return "" + ((Integer)param).intValue();
      }
      if (param instanceof Long) {
         return "" + ((Long)param).longValue();
      }
      if (param instanceof Boolean) {
         return "" + ((Boolean)param).booleanValue();
      }
      if (param instanceof Float) {
         return "" + ((Float)param).floatValue();
      }
      return param.toString();
   }
}

/*
 * Runs one SQLEntry in a single transaction on a fresh connection from the DataSource and returns
 * the int from execute. A non-null top selects the execute overload that takes it. Commit happens
 * only after execute and entry.close succeed, and the connection is closed even when execution
 * fails.
 */
package de.fenletec.ito.common.database;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class SqlExecutor {
   public static int execute(DataSource source, SQLEntry entry, int[] top)
      throws SQLException {
      Connection con = null;
      try {
         con = source.getConnection();
         con.setAutoCommit(false);
         int ret;
         if (top != null) {
            ret = entry.execute(con, null, true, top);
         } else {
            ret = entry.execute(con, null, true);
         }
         entry.close();
         con.commit();
         return ret;
      } finally {
         if (con != null) {
            con.close();
         }
      }
   }
}

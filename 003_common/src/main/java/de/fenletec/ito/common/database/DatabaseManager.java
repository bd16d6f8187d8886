/*
 * Builds a configured javax.sql.DataSource for one of the database type names declared below, and
 * offers a command-line test that runs SQL through it. Drivers other than jTDS are loaded by class
 * name and configured by reflection, so only the driver for the chosen type needs to be on the
 * class path at run time. The jTDS types are configured through direct calls. main shows the
 * intended use: get a connection, run an SQLEntry on it and view the result.
 */
package de.fenletec.ito.common.database;

import de.fenletec.ito.common.util.Func;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.swing.JFrame;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

/***
 * Erstellt DataSources fuer die unterstuetzten Datenbanktypen
 */
public class DatabaseManager {

   /**
    * Values accepted by the type argument of getDatasource; matching uses equals, so it is exact
    * and case-sensitive.
    */
   public final static String TYPE_DB2        = "db2";
   public final static String TYPE_ORACLE     = "oracle";
   public final static String TYPE_MSSQL      = "mssql";
   public final static String TYPE_SAPDB      = "sapdb";
   public final static String TYPE_MYSQL      = "mysql";
   public final static String TYPE_MSSQL65    = "mssql6.5jtds";
   public final static String TYPE_SYBASE10   = "sybase10jtds";
   public final static String TYPE_JTDSMSSQL  = "mssql7+jtds";
   public final static String TYPE_JTDSSYBASE = "sybase11+jtds";

   /**
    * type must be non-null. Each branch instantiates a driver class, sets server, database and
    * credentials, and returns the object cast to DataSource. A missing driver class throws
    * ClassNotFoundException, and a driver lacking a setter throws NoSuchMethodException. An
    * exception raised inside a setter arrives wrapped in InvocationTargetException.
    */
   public static DataSource getDatasource(String type, String server, int port, String db, String desc, String user, String pwd)
      throws SQLException,
      DatabaseException,
      ClassNotFoundException,
      InstantiationException,
      IllegalAccessException,
      NoSuchMethodException,
      InvocationTargetException {
      Object source = null;
      if (type.equals(DatabaseManager.TYPE_DB2)) {
         source = Class.forName("com.ibm.db2.jcc.DB2DataSource").newInstance();
         source.getClass().getMethod("setServerName", new Class[] { String.class }).invoke(source, server);
         // getMethod needs exact parameter types, so the port is looked up with int.class and
         // autoboxed when passed to invoke.
         source.getClass().getMethod("setPortNumber", new Class[] { int.class }).invoke(source, port);
         source.getClass().getMethod("setDatabaseName", new Class[] { String.class }).invoke(source, db);
         // The description is optional for this type; its setter is skipped when desc is null.
         if (desc != null) {
            source.getClass().getMethod("setDescription", new Class[] { String.class }).invoke(source, desc);
         }
         source.getClass().getMethod("setUser", new Class[] { String.class }).invoke(source, user);
         source.getClass().getMethod("setPassword", new Class[] { String.class }).invoke(source, pwd);
         source.getClass().getMethod("setDriverType", new Class[] { int.class }).invoke(source, 4);
      } else if (type.equals(DatabaseManager.TYPE_ORACLE)) {
         source = Class.forName("oracle.jdbc.pool.OracleDataSource").newInstance();
         source.getClass().getMethod("setServerName", new Class[] { String.class }).invoke(source, server);
         source.getClass().getMethod("setPortNumber", new Class[] { int.class }).invoke(source, port);
         source.getClass().getMethod("setDatabaseName", new Class[] { String.class }).invoke(source, db);
         if (desc != null) {
            source.getClass().getMethod("setDescription", new Class[] { String.class }).invoke(source, desc);
         }
         source.getClass().getMethod("setUser", new Class[] { String.class }).invoke(source, user);
         source.getClass().getMethod("setPassword", new Class[] { String.class }).invoke(source, pwd);
         source.getClass().getMethod("setDriverType", new Class[] { String.class }).invoke(source, "thin");
         // Turns on implicit and explicit statement caching with a limit of 50 statements.
         source.getClass().getMethod("setImplicitCachingEnabled", new Class[] { boolean.class }).invoke(source, true);
         source.getClass().getMethod("setExplicitCachingEnabled", new Class[] { boolean.class }).invoke(source, true);
         source.getClass().getMethod("setMaxStatements", new Class[] { int.class }).invoke(source, 50);
      } else if (type.equals(DatabaseManager.TYPE_MSSQL)) {
         source = Class.forName("com.microsoft.jdbcx.sqlserver.SQLServerDataSource").newInstance();
         source.getClass().getMethod("setServerName", new Class[] { String.class }).invoke(source, server);
         source.getClass().getMethod("setPortNumber", new Class[] { int.class }).invoke(source, port);
         source.getClass().getMethod("setDatabaseName", new Class[] { String.class }).invoke(source, db);
         if (desc != null) {
            source.getClass().getMethod("setDescription", new Class[] { String.class }).invoke(source, desc);
         }
         source.getClass().getMethod("setUser", new Class[] { String.class }).invoke(source, user);
         source.getClass().getMethod("setPassword", new Class[] { String.class }).invoke(source, pwd);
      } else if (type.equals(DatabaseManager.TYPE_SAPDB)) {
         // port is not used for this type; the SQL mode and transport are fixed values instead.
         source = Class.forName("com.sap.dbtech.jdbcext.DataSourceSapDB").newInstance();
         source.getClass().getMethod("setServerName", new Class[] { String.class }).invoke(source, server);
         source.getClass().getMethod("setSqlMode", new Class[] { String.class }).invoke(source, "oracle");
         source.getClass().getMethod("setTransport", new Class[] { String.class }).invoke(source, "socket");
         source.getClass().getMethod("setDatabaseName", new Class[] { String.class }).invoke(source, db);
         source.getClass().getMethod("setUser", new Class[] { String.class }).invoke(source, user);
         source.getClass().getMethod("setPassword", new Class[] { String.class }).invoke(source, pwd);
      } else if (type.equals(DatabaseManager.TYPE_MYSQL)) {
         // No description is set for this type, even when desc is given.
         source = Class.forName("com.mysql.jdbc.jdbc2.optional.MysqlDataSource").newInstance();
         source.getClass().getMethod("setServerName", new Class[] { String.class }).invoke(source, server);
         source.getClass().getMethod("setPortNumber", new Class[] { int.class }).invoke(source, port);
         source.getClass().getMethod("setDatabaseName", new Class[] { String.class }).invoke(source, db);
         source.getClass().getMethod("setUser", new Class[] { String.class }).invoke(source, user);
         source.getClass().getMethod("setPassword", new Class[] { String.class }).invoke(source, pwd);
      } else if (type.equals(DatabaseManager.TYPE_MSSQL65) || type.equals(DatabaseManager.TYPE_SYBASE10)) {
         // TYPE_MSSQL65 and TYPE_SYBASE10 share one setup with TDS version 4.2. Here desc is
         // passed even when null, and the application and program names are fixed.
         source = new JtdsDataSource();
         ((JtdsDataSource)source).setTds("4.2");
         ((JtdsDataSource)source).setServerName(server);
         ((JtdsDataSource)source).setPortNumber(port);
         ((JtdsDataSource)source).setDatabaseName(db);
         ((JtdsDataSource)source).setDescription(desc);
         ((JtdsDataSource)source).setUser(user);
         ((JtdsDataSource)source).setPassword(pwd);
         ((JtdsDataSource)source).setAppName("WebChecker");
         ((JtdsDataSource)source).setProgName("WebChecker");
      } else if (type.equals(DatabaseManager.TYPE_JTDSMSSQL) || type.equals(DatabaseManager.TYPE_JTDSSYBASE)) {
         // Same settings as the branch above except for TDS version 8.0, used by the two later
         // jTDS types.
         source = new JtdsDataSource();
         ((JtdsDataSource)source).setTds("8.0");
         ((JtdsDataSource)source).setServerName(server);
         ((JtdsDataSource)source).setPortNumber(port);
         ((JtdsDataSource)source).setDatabaseName(db);
         ((JtdsDataSource)source).setDescription(desc);
         ((JtdsDataSource)source).setUser(user);
         ((JtdsDataSource)source).setPassword(pwd);
         ((JtdsDataSource)source).setAppName("WebChecker");
         ((JtdsDataSource)source).setProgName("WebChecker");
      }
      // A type that matched no branch leaves source null, so null is returned.
      return (DataSource)source;
   }

   /**
    * Arguments in order: type, server, port, database, description, user, password and a
    * semicolon-separated SQL string. Too few arguments throw ArrayIndexOutOfBoundsException, which
    * the catch prints.
    */
   public static void main(String[] args) {
      try {
         final DataSource source = DatabaseManager.getDatasource(
            args[0],
            args[1],
            Integer.parseInt(args[2]),
            args[3],
            args[4],
            args[5],
            args[6]);
         final Connection connection = source.getConnection();
         connection.setAutoCommit(false);
         final String[] sql = Func.split(args[7], ";", false, true);
         // One SQLEntry carries all statements; new Object[sql.length][] gives one null parameter
         // row per statement.
         final SQLEntry entry = new SQLEntry(Integer.valueOf(0), sql, new Object[sql.length][]);
         entry.execute(connection, null, true);
         entry.close();
         connection.close();
         // firstResult and viewDatabaseResult run after the entry and connection have been closed,
         // and the result is shown in a new JFrame.
         entry.firstResult();
         entry.viewDatabaseResult(new JFrame());
      } catch (final Exception ex) {
         ex.printStackTrace();
      }
   }
}

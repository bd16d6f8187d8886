/*
 * Callbacks for walking a query result: one after the metadata is read, and for each row one call
 * before it, one to handle it and one after it, each returning a boolean.
 */
package de.fenletec.ito.common.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Vector;

public interface SQLQueryHandler {
 
   public boolean beforeRow(int rowcount, int rowMaxCount) ;
   
   public boolean afterMetaData(ResultSetMetaData metaData, Vector<Object> columnsAndTypes, int columnCount) ;
   
   public boolean handle(ResultSet rs, Vector<Object> v, int rowcount, int columncount) ;

   public boolean afterRow(int rowcount, int rowMaxCount) ;

}

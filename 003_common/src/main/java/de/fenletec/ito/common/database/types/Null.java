/*
 * Typed SQL null: it keeps the SQL type code it was given, while getObject always returns null.
 */
package de.fenletec.ito.common.database.types;

public class Null extends SQLWrapper
{
  public int type = 0;

  public Null(int sqltype)
  {
    this.type = sqltype;
  }
  
  public int getType()
  {
    return this.type;
  }

  public Object getObject()
  {
    return null;
  }
}

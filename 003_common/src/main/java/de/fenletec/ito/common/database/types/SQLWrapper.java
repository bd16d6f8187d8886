/*
 * Serializable base for SQL values that pair an int type code with an object.
 */
package de.fenletec.ito.common.database.types;

import java.io.Serializable;

public abstract class SQLWrapper implements Serializable
{
  public abstract int getType();
  public abstract Object getObject();
}

/*
 * Lets a caller close a window-like object and get its parent component.
 */
package de.fenletec.ito.common.gui;

import java.awt.Component;

public interface Closeable
{
  public void close();
  public Component getParentComponent();
}

/*
 * A Component whose close() only hides it, and which reports itself as its parent component.
 */
package de.fenletec.ito.common.gui;

import java.awt.Component;

/**
 * Default implementierung eines {@link Closeable}.
 */

public class DefaultCloseable  extends Component implements Closeable {
	public void close() {
		super.setVisible(false);
	}
	
	public Component getParentComponent() {
		return this;
	}
}

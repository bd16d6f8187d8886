package de.fenletec.ito.common;

import java.awt.Component;
import java.awt.Container;

/** Finds the parts of a window that a test drives. */
public final class Components {
    private Components() {
    }

    /** The first component of that type in the container's tree. */
    public static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

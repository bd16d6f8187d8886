package de.fenletec.ito.common.util;

import java.util.Properties;

/**
 * The copy of a Properties object that Func.cloneProperties hands out.
 */
public class SortableProperties extends Properties {
}

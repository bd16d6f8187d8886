package de.fenletec.ito.common.security;

import java.security.Permission;

/**
 * A security manager that allows everything, so that RMI may load classes without a policy file.
 */
public class NullSecurityManager extends SecurityManager {

    public void checkPermission(Permission perm) {
    }

    public void checkPermission(Permission perm, Object context) {
    }
}

/*
 * Callback pair that receives the Session on connect and on disconnect.
 */
package de.fenletec.ito.common.security;

public interface ConnectionListener {
    public void gotConnected(Session session);

    public void gotDisconnected(Session session);
}

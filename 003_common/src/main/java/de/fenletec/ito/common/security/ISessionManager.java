package de.fenletec.ito.common.security;

import java.util.Collection;

/**
 * Beim einloggen liefert der Login-Server eine Session-Id, ueber die das
 * Session Objekt mit allen fuer diese Session relevanten Benutzer- und
 * Zugriffsrechtdaten erreichbar ist.
 */
public interface ISessionManager {

    public void addConnectionListener(ConnectionListener lst);

    public void rmConnectionListener(ConnectionListener lst);

    /**
     * Create a login into the system. May throw a security exception if login
     * is incorrect!
     */
    public Integer connect(Integer clientId, String userName, String pswd, String host, String configFile)
            throws CommonSecurityException;

    /**
     * Log out of the system and destroy session.
     */
    public void disconnect(Integer sessionId) throws CommonSecurityException;

    public void disconnect(Integer clientId, Integer sessionId) throws CommonSecurityException;

    public boolean isConnected(Integer sessionId);

    public Session getSession(Integer sessionId) throws CommonSecurityException;

    /**
     * ping session and returns TRUE if session is still valid.
     */
    public boolean ping(Integer sessionId);

    public boolean isAdmin(Integer sessionId);

    public boolean canRead(Integer sessionId);

    public boolean canWrite(Integer sessionId);

    public boolean isSuperAdmin(Integer sessionId);

    public int getSessionCount(Integer accountId) throws CommonSecurityException;

    public Collection<Session> getSessions(Integer accountId) throws CommonSecurityException;

    public void stop();
}

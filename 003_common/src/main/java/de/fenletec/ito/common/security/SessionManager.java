package de.fenletec.ito.common.security;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * This class is a manager for one connection.
 */
public class SessionManager implements Runnable, ISessionManager {
  /**
   * Thread of this manager.
   */
  private Thread _thread;
  /**
   * All open sessions managed by this session manager.
   */
  private ConcurrentHashMap<Integer, Session> _sessions;
  /**
   * Object that controlles all security events.
   */
  private IUserManager _userManager;
  /**
   * Lock for connecting process that synchronizes it.
   */
  private ReentrantLock _connectLock;
  /**
   * Id for next session.
   */
  private int _id = 0; //connId
  /**
   * Random source for session ids.
   */
  private final SecureRandom _random = new SecureRandom();
  /**
   * List of all connection listeners.
   */
  private java.util.Vector<ConnectionListener> _connectionListeners;

  /**
   * Builds a new session manager that uses the given IUserManager for account controlling.
   * @param userManager An IUserManager that handles the user events.
   */
  public SessionManager(IUserManager userManager) {
    _userManager = userManager;
    // A fair lock, so waiting connects acquire it in arrival order.
    _connectLock = new ReentrantLock(true);
    _sessions = new ConcurrentHashMap<>(100);
    _connectionListeners = new java.util.Vector<>(1);

    // Registered first, so this listener runs before any added later. On disconnect it also stops
    // the session thread.
    addConnectionListener(new ConnectionListener() {
      public void gotConnected(Session connection) {
        Logger.getLogger(getClass()).info("User " + connection.account + " connected from " + connection.IP + " .");
      }

      public void gotDisconnected(Session connection) {
        Logger.getLogger(getClass()).info("User " + connection.account + " disconnected from " + connection.IP + " .");
        connection.shutdown();
      }
    });

    _thread = new Thread(this, "SessionManager");
    // Not a daemon, so the manager keeps the JVM running until stop interrupts it.
    _thread.setDaemon(false);
    _thread.setPriority(Thread.MIN_PRIORITY);
    _thread.start();
  }

  /**
   * control thread, if connection timed out etc.
   */
  public void run() {
    // Sessions are checked every 10 seconds. With the 300-second session limit, an idle session is
    // removed 300 to 310 seconds after its last ping.
    while (!_thread.isInterrupted()) {
      Enumeration<Session> e = _sessions.elements();
      while (e.hasMoreElements()) {
        Session connection = e.nextElement();
        if (connection.timedOut()) {
          try {
            // Throws if another thread already removed the session; that case is logged and the
            // scan continues.
            disconnect(connection.id);
            Logger.getLogger(getClass()).warn("User " + connection.account.getName() + " got disconnect cause of timeout event.");
          } catch (CommonSecurityException ex) {
            Logger.getLogger(getClass()).warn("User " + connection.account.getName() + " could not be disconnected cause of timeout event.");
          }
        }
      }
      try {
        Thread.sleep(10000);
      } catch (InterruptedException ex) {
        // Sleep clears the interrupt flag, so it is set again before leaving the loop.
        _thread.interrupt();
        break;
      }
    }
  }

  /**
   * Adds the connection listener to the saved listeners.
   *
   * @param listener the listener that shall be added
   */
  public void addConnectionListener(ConnectionListener listener) {
    _connectionListeners.addElement(listener);
  }

  /**
   * Removes the given listener from the saved listeners.
   *
   * @param listener the listener that shall be removed
   */
  public void rmConnectionListener(ConnectionListener listener) {
    // Removes only the first registered listener equal to the given one.
    for(ConnectionListener aListener : _connectionListeners) {
      if(aListener.equals(listener)) {
        _connectionListeners.removeElement(listener);
        break;
      }
    }
  }

  /**
   * Returns the session registered under the given id.
   *
   * @return the session or null if there is none
   */
  public Session getSession(Integer connectId) {
    return _sessions.get(connectId);
  }

  /**
   * Controls the connection for the given session.
   * @param login The account name of the account that wants to connect
   * @param password The accounts passwords.
   * @param ip The ip address of the account.
   * @param userProgramm The name of the user program that connects. Wait a constant at the Session class.
   * @return The new session id.
   * @throws CommonSecurityException occurs in case of lack of connect permissions
   */
  public Integer connect(Integer clientId, String login, String password, String ip, String userProgramm) throws CommonSecurityException {
    if (_userManager == null) {
      throw new CommonSecurityException("No UserManager");
    }
    Account account = _userManager.getAccount(clientId, login, password, null);
    if (account != null && account.canConnect()) {
      try {
        // Waits at most 10 seconds for the lock. On timeout or interrupt the method returns -1
        // instead of throwing, so callers must check for it. Real ids are never negative.
        if(!_connectLock.tryLock(10000, TimeUnit.MILLISECONDS)) {
          Logger.getLogger(getClass()).warn("User " + account.getName() + " timed out during connect from " + ip + ".");
          return -1;
        }
      } catch (InterruptedException ex) {
        Logger.getLogger(getClass()).warn("User " + account.getName() + " was interrupted during connect from " + ip + ".");
        Thread.currentThread().interrupt();
        return -1;
      }
      Session connection;
      int newid;
      // Only id selection and registration run under the lock. Listeners are notified after it is
      // released.
      try {
        newid = nextSessionId();
        connection = new Session(account, newid, ip, userProgramm);
        connection.setPassword(password);
        _sessions.put(newid, connection);
      } finally {
        _connectLock.unlock();
      }
      for (ConnectionListener listener : _connectionListeners) {
        listener.gotConnected(connection);
      }
      return newid;
    } else {
      throw new CommonSecurityException("You are not allowed to connect.");
    }
  }

  /**
   * nextInt(Integer.MAX_VALUE) yields 0 to 2147483646 and is redrawn while the id is taken.
   * Checking and then putting is consistent only because connect holds _connectLock.
   */
  private int nextSessionId() {
    int newid;
    do {
      newid = _random.nextInt(Integer.MAX_VALUE);
    } while (_sessions.containsKey(newid));
    return newid;
  }

  /**
   * Disconnects a session.
   * @param connectId Session id.
   * @exception CommonSecurityException
   */
  public void disconnect(Integer connectId) throws CommonSecurityException {
    // Removing first means a second concurrent disconnect of the same id finds nothing and throws,
    // so listeners are notified only once.
    Session connection = _sessions.remove(connectId);
    if (connection != null) {
      for (ConnectionListener listener : _connectionListeners) {
        listener.gotDisconnected(connection);
      }
    } else {
      throw new CommonSecurityException("Not connected");
    }
  }

  /**
   * Disconnects a session foreign.
   * @param connectId Session id.
   * @exception CommonSecurityException
   */
  public void disconnect(Integer connectId, Integer userSessionId) throws CommonSecurityException {
    // A super admin may drop any session. A plain admin may drop only sessions of the same client,
    // compared with Client.equals; a session that is gone is refused to him as well. Everyone else
    // is rejected.
    Session connection = getSession(connectId);
    if (connection != null) {
      if (isSuperAdmin(connectId)) {
        _disconnect(userSessionId);
      } else {
        if (!isAdmin(connectId)) {
          throw new CommonSecurityException("No admin");
        }
        Session userConnection = getSession(userSessionId);
        if (userConnection == null || !userConnection.account.getClient().equals(connection.account.getClient())) {
          throw new CommonSecurityException("No super admin");
        }
        _disconnect(userSessionId);
      }
    } else {
      throw new CommonSecurityException("Not connected");
    }
  }

  private void _disconnect(Integer userSessionId) throws CommonSecurityException {
    Session userConnection = _sessions.remove(userSessionId);
    if (userConnection != null) {
      for (ConnectionListener listener : _connectionListeners) {
        listener.gotDisconnected(userConnection);
      }
    } else {
      throw new CommonSecurityException("User session not found");
    }
  }

  /**
   * Signals that the peer wants to be pinged because he is ready.
   * @param connectId Session id.
   * @return true if the session exists, false otherwise
   */
  public boolean ping(Integer connectId) {
    Session connection = getSession(connectId);
    if (connection == null) {
      return false;
    }
    connection.ping();
    return true;
  }

  /**
   * Controls if a peer is still connected.
   * @param connectId Session id
   * @return Peer still connected.
   */
  public boolean isConnected(Integer connectId) {
    Session connection = getSession(connectId);
    if (connection == null) {
      return false;
    }
    // A session that is still registered but whose thread has ended reports false.
    return connection.isAlive();
  }

  /**
   * Returns whether this session (and thus the account) has admin priviliges.
   * @param connectId Session id
   * @return Session (and thus the account) has admin priviliges
   */
  public boolean isAdmin(Integer connectId) {
    Session connection = getSession(connectId);
    if (connection == null) {
      return false;
    }
    return connection.account.isAdmin();
  }

  public boolean canRead(Integer connectId) {
    Session connection = getSession(connectId);
    if (connection == null) {
      return false;
    }
    return connection.account.canRead();
  }

  public boolean canWrite(Integer connectId) {
    Session connection = getSession(connectId);
    if (connection == null) {
      return false;
    }
    return connection.account.canWrite();
  }

  /** Returns whether the user associated with this session has permissions like a superuser.
   *
   * @param connectId Session id
   * @return true if the account is an admin of the default client
   */
  public boolean isSuperAdmin(Integer connectId) {
    Session connection = getSession(connectId);
    if (connection == null) {
      return false;
    }
    // Super admin means an admin account whose client has the same id as the default client.
    if (connection.account.getClient().getId() == Client.getDefaultClient().getId()) {
      return connection.account.isAdmin();
    } else {
      return false;
    }
  }

  /** Retrieves the sessions for the associated user.
   *
   * @param connectId The id of the current session
   *
   * @return A collection of session objects
   * @throws CommonSecurityException
   */
  public Collection<Session> getSessions(Integer connectId) throws CommonSecurityException {
    if (isSuperAdmin(connectId)) {
      // Returns the live values view of the map, not a copy; the other branch returns a filtered
      // copy.
      return _sessions.values();
    } else {
      if (!canRead(connectId)) {
        throw new CommonSecurityException("no read access");
      }
      Session session = getSession(connectId);
      Client client = session.account.getClient();
      Vector<Session> retval = new Vector<>(_sessions.values());
      for (int i = 0; i < retval.size(); i++) {
        Session aSession = retval.elementAt(i);
        Client aClient = aSession.account.getClient();
        if (!aClient.equals(client)) {
          retval.removeElement(aSession);
          // The next element has shifted into index i, so i is stepped back to examine it.
          i--;
        }
      }
      return retval;
    }
  }

  /** Retrieves the number of active sessions.
   *
   * If connectId is null, then all existing sessions will be counted. Otherwise it will check for
   * super admin rights and if so the  method will also count all sessions. If the owner of connId
   * is only allowed to view sessions of its own client, it will count the sessions of the given client.
   *
   *
   * @param connectId The id of the current session.
   *
   * @return The number of sessions visible for the current user
   * @throws CommonSecurityException
   */
  public int getSessionCount(Integer connectId) throws CommonSecurityException {
    // A null id counts every session without any permission check.
    if (connectId == null) {
      return _sessions.size();
    }
    if (isSuperAdmin(connectId)) {
      return _sessions.size();
    } else {
      if (!canRead(connectId)) {
        throw new CommonSecurityException("no read access");
      }
      Session session = getSession(connectId);
      Client client = session.account.getClient();
      Vector<Session> retval = new Vector<>(_sessions.values());
      for (int i = 0; i < retval.size(); i++) {
        Session aSession = retval.elementAt(i);
        Client aClient = aSession.account.getClient();
        if (!aClient.equals(client)) {
          retval.removeElement(aSession);
          i--;
        }
      }
      return retval.size();
    }
  }

  /**
   * Stops this session manager and all its sessions.
   */
  public void stop() {
    try {
      finalize();
    } catch(Throwable ex) {
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();

    // Interrupts the watchdog and shuts down every session, ignoring failures. Listeners are not
    // told about these disconnects.
    _thread.interrupt();

    for (Integer id : _sessions.keySet()) {
      try {
        _sessions.get(id).shutdown();
      } catch(Exception ex) {
      }
    }
    _sessions.clear();
  }
}

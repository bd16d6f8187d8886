package de.fenletec.ito.common.security;

import de.fenletec.ito.common.database.SQLEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Represents a session for one peer that exists per account.
 */
public class Session extends Thread implements Serializable {

  public static final String CLIENT_VIEWER        = "VIEWER";
  public static final String CLIENT_EDITOR        = "EDITOR";
  public static final String CLIENT_CLI           = "CLI";
  public static final String CLIENT_ANALYSER      = "ANALYSER";
  public static final String CLIENT_WEBVIEWER     = "WEBVIEWER";
  public static final String CLIENT_SERVER        = "SERVER";
  public static final String CLIENT_MONITOR       = "MONITOR";
  public static final String CLIENT_ADMINISTRATOR = "ADMINISTRATOR";
  public static final String CLIENT_REPOSITORY    = "REPOSITORY";

  public Account account;
  /**
   * internal id for client
   */
  public Integer id;
  /**
   * ip address of client
   */
  public String IP;
  /**
   * timeout counter
   */
  public int timeout = 0;
  /**
   * how often to wait before timeout of client
   */
  public final static int max = 300;
  /**
   * variable to check if client runs and for diagnosis
   */
  public String userProgram;
  /**
   * last status update of client (various uses)
   */
  public Date lastStatusUpdate = null;
  /**
   * if save is in progress completely for this client threads wait
   */
  public boolean saveInProgress = false;

  private String password;

  /**
   * Transient, so neither collection is written when a session is serialized.
   */
  private transient Vector sessionObjects = new Vector(0);
  private transient ConcurrentLinkedQueue<Serializable> userQueue = new ConcurrentLinkedQueue<>();

  /**
   * Buildes a new session for this peer.
   * @param account The account that is behind this session.
   * @param id The id for the session.
   * @param IP The IP adress of this peer.
   * @param userProgram The user program as descriped in this class.
   */
  public Session(Account account, Integer id, String IP, String userProgram) {
    super("Session");
    this.account     = account;
    this.id          = id;
    this.IP          = IP;
    this.userProgram = userProgram;
    // As a daemon, a live session does not keep the JVM running.
    setDaemon(true);
    setPriority(MIN_PRIORITY);
    start();
  }

  /**
   * Resets the timeout of this session for session ping ( = ready).
   */
  public void resetTimeout() {
    timeout = 0;
  }

  /**
   * Increments the timeout for this session.
   */
  public void incTimeout() {
    timeout++;
  }

  /**
   * Controls if this session has timed out.
   * @return True if this session has timed out otherwise false.
   */
  public boolean timedOut() {
    if (timeout >= max) {
      return true;
    }
    return false;
  }

  /**
   * Allows the peer to signal its ready state.
   */
  public void ping() {
    resetTimeout();
  }

  /**
   * Counts the timeout up once per second, except for web viewer sessions.
   */
  public void run() {
    try {
      while (!isInterrupted()) {
        // Web viewer sessions never count up, so they never time out.
        if(!userProgram.equals(CLIENT_WEBVIEWER)) {
          incTimeout();
        }
        sleep(1000);
      }
    } catch (InterruptedException e) {
    }
  }

  /**
   * Adds a session object to this session.
   *
   * @param object the new session object
   */
  public void addSessionObject(Object object) {
    sessionObjects.addElement(object);
  }

  /**
   * Sets the session object which is stored at id to the new object.
   *
   * @param object the new session object
   * @param id the session object id
   */
  public void setSessionObject(Object object, int id) {
    // The id must already be a valid index; otherwise Vector throws
    // ArrayIndexOutOfBoundsException. Use addSessionObject to grow the list.
    sessionObjects.setElementAt(object, id);
  }

  /**
   * Retrieves an object from the session identified by the passed class.
   *
   * @param theClass the class of the object
   * @return The object or null if the object is not found.
   */
  public Object getSessionObject(Class theClass) {
    // Returns the first match in insertion order, including instances of subclasses.
    Iterator iter = sessionObjects.iterator();
    while(iter.hasNext()) {
      Object obj = iter.next();
      if(theClass.isInstance(obj)) {
        return obj;
      }
    }

    return null;
  }

  /**
   * Returns a session object identified by id.
   *
   * @param id an int that identifies the session object
   * @return the session object
   */
  public Object getSessionObject(int id) {
    // Ids out of range give null instead of an exception.
    if (id < 0 || id >= sessionObjects.size()) {
      return null;
    }
    return sessionObjects.elementAt(id);
  }

  /**
   * Adds the given object to the user queue.
   *
   * @param object object to add to queue
   */
  public void putUserObject(Serializable object) {
    userQueue.add(object);
  }

  /**
   * Adds other collection contents to the local queue object.
   *
   * @param collection the collection with objects to add to this queue
   */
  public void putUserObjects(Collection<Serializable> collection) {
    userQueue.addAll(collection);
  }

  /**
   * Returns the first object in the user queue
   *
   * @return the first object in the user queue
   */
  public Serializable getUserObject() {
    return userQueue.poll();
  }

  /**
   * Returns the first object of the desired type in the user queue and removes it.
   *
   * @param theClass the desired class type
   * @return the object wanted
   */
  public Serializable getUserObject(Class theClass) {
    // Only the first match in queue order is taken; later matches stay queued.
    Serializable retval = null;
    Iterator iter = userQueue.iterator();
    while(iter.hasNext()) {
      Serializable obj = (Serializable)iter.next();
      if(theClass.isInstance(obj)) {
        retval = obj;
        break;
      }
    }

    if(retval != null) {
      userQueue.remove(retval);
    }
    return retval;
  }

  /**
   * Returns the all contained user objects from the queue to an array.
   *
   * The queue is left unchanged.
   *
   * @return an array of the objects in the queue
   */
  public Serializable[] getAllUserObjects() {
    // toArray yields Object[], so the elements are copied into a Serializable[] of the same
    // length.
    Object[] obj = userQueue.toArray();
    Serializable[] ser = new Serializable[obj.length];
    System.arraycopy(obj, 0, ser, 0, obj.length);
    return ser;
  }

  /**
   * Removes an object from user queue.
   *
   * @param entry the object to remove
   */
  public void removeUserObject(SQLEntry entry) {
    userQueue.remove(entry);
  }

  /**
   * shuts down session stops thread etc.
   */
  public void shutdown() {
    try {
      // Any Throwable is swallowed here, including the exception finalize throws when the thread
      // will not stop.
      finalize();
    } catch (Throwable ex) {
    }
  }

  /**
   * current finalization code.
   *
   * this method is called when this object is deleted from memory
   * ! do not call it by yourself
   *
   * @throws java.lang.Throwable
   */
  @Override
  protected void finalize() throws Throwable {
    // After the interrupt, polls every 100 ms while i counts from 100 down to -1. That is at most
    // 101 waits, about 10.1 seconds, before the thread is forcibly stopped.
    interrupt();
    int i = 100;
    while(isAlive() && (i >= 0)) {
      Thread.sleep(100);
      --i;
    }
    if(i <= 0) {
      stop();
      throw new CommonSecurityException("Failed to stop session of " + account);
    }
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }
}

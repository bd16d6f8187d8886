/*
 * Connects to an IDatabaseServer, either by RMI lookup or to the in-process instance, and runs a
 * daemon polling thread. That thread opens a server connection, then pings it every second,
 * fetches finished SQLEntry results and hands each one to every registered listener. A caller
 * builds the client with one of the two constructors, calls start and registers listeners. start
 * blocks until the thread has connected, or rethrows the thread's RemoteException. executeAsyncron
 * results come back through the listeners, while executeSyncron returns its result directly. main
 * wraps this in a command-line tool that either stops a server or runs SQL statements.
 */
package de.fenletec.ito.common.database;

import de.fenletec.ito.common.gui.LoginDialog;
import de.fenletec.ito.common.gui.LoginDialogSingleSignOn;
import de.fenletec.ito.common.rmi.DatabaseServer;
import de.fenletec.ito.common.rmi.IDatabaseServer;
import de.fenletec.ito.common.rmi.QueueLockedException;
import de.fenletec.ito.common.security.Account;
import de.fenletec.ito.common.security.Client;
import de.fenletec.ito.common.util.Func;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.Collection;
import java.util.Vector;

import javax.swing.SwingUtilities;

/***
 * De DatabaseClient verbindet sich zum SQLServices
 * Servername der Request wird hierdorthin gesendet
 */
public class DatabaseClient
   implements
      Runnable {

   /**
    * Set by initialize or initializeLocal; every server call in this class goes through it, so it
    * is null until start has run.
    */
   protected IDatabaseServer       _remoteServer;
   /**
    * Listeners that the polling thread notifies for each result; a Vector, so add and remove
    * synchronise on it.
    */
   protected Vector<IDatabaseEventListener> _listeners;

   protected String                _servername;
   protected int                   _rmiport;
   protected String                _service;
   protected Integer               _clientId;
   /**
    * Assigned by run from connect and null until the polling thread has connected, so
    * executeAsyncron or executeSyncron called before start pass null.
    */
   protected Integer               _connectId;

   protected String                _login;
   protected String                _password;
   /**
    * Replaced by the local host address in both constructors; this default stays if that lookup
    * throws UnknownHostException.
    */
   protected String                _IP = "localhost";
   protected String                _userProgram;
   private String                  _name;

   private Thread                  _thread;
   /**
    * Pause in milliseconds between polling rounds in run.
    */
   private long                    _testinterval = 1000;
   /**
    * Set true by run right after connect succeeds and false when run ends; initialize and
    * initializeLocal wait on it.
    */
   private boolean                 _running      = false;

   /**
    * Holds a RemoteException thrown on the polling thread so start can rethrow it on the caller's
    * thread.
    */
   protected RemoteException       _exception;

   /**
    * Chooses initializeLocal over initialize in start; only the local constructor sets it true.
    */
   boolean                         _driverLocal  = false;

   /*** Public Constructor des DatabaseClients
    * 
    * @param servername
    * @param rmiport
    * @param service
    * @param clientId
    * @param login
    * @param password
    * @throws InterruptedException
    * @throws NotBoundException
    * @throws MalformedURLException
    * @throws RemoteException
    */
   public DatabaseClient(
      String servername,
      int rmiport,
      String service,
      Integer clientId,
      String login,
      String password,
      String userProgram) throws InterruptedException, NotBoundException, MalformedURLException, RemoteException {

      _servername = servername;
      _rmiport = rmiport;
      _service = service;

      _clientId = clientId;
      _login = login;
      _password = password;
      try {
         _IP = InetAddress.getLocalHost().getHostAddress();
      } catch (final UnknownHostException ex) {
         // Standardadresse bleibt erhalten
      }
      _userProgram = userProgram;
      _name = "rmi://" + servername + ":" + rmiport + "/" + service;
      _listeners = new Vector<IDatabaseEventListener>(5);

      // Created but not started; start begins it, and a Thread can be started only once, so start
      // must be called at most once per client.
      _thread = new Thread(this, "DatabaseClient");
      _driverLocal = false;
   }

   public void start() throws InterruptedException, RemoteException, NotBoundException, MalformedURLException {
      if (_driverLocal) {
         initializeLocal();
      } else {
         initialize();
      }
   }

   /**
    * Null for a client built with the local constructor, which never sets _name.
    */
   public String getName() {
      return _name;
   }

   /***
    * Local Constructor der DatabaseClient
    * in der Anwendung
    * 
    * @param clientId
    * @param login
    * @param password
    * @param userProgram
    * @throws InterruptedException
    * @throws RemoteException
    */
   public DatabaseClient(Integer clientId, String login, String password, String userProgram) throws InterruptedException,
      RemoteException {
      // _servername, _rmiport, _service and _name stay unset; start then uses the in-process
      // server instead of a lookup.
      _clientId = clientId;
      _login = login;
      _password = password;
      try {
         _IP = InetAddress.getLocalHost().getHostAddress();
      } catch (final UnknownHostException ex) {
         // Standardadresse bleibt erhalten
      }
      _userProgram = userProgram;
      _listeners = new Vector<IDatabaseEventListener>(5);
      _thread = new Thread(this, "DatabaseClient");
      _driverLocal = true;
   }

   protected void initializeLocal() throws RemoteException, InterruptedException {
      // Takes the server instance living in this JVM instead of doing an RMI lookup.
      _remoteServer = DatabaseServer.getInstance();
      // The hook interrupts the polling thread when the JVM shuts down.
      Runtime.getRuntime().addShutdownHook(new Thread() {
         @Override
         public void run() {
            DatabaseClient.this.stop();
         }
      });
      // Daemon, so the polling thread alone does not keep the JVM running.
      _thread.setDaemon(true);
      _thread.setPriority(4);
      _thread.start();
      // warten bis vom Thread alles erledigt ist.
      while (!_running && (_exception == null)) {
         Thread.sleep(1000);
      }
      // The wait above checks once a second, so start returns up to a second after connect. Any
      // stored exception is rethrown here, after the polling thread has already ended.
      if (_exception != null) {
         throw _exception;
      }
   }

   // warte bis thread läuft
   protected void initialize() throws RemoteException, MalformedURLException, NotBoundException, InterruptedException {
      // Lookup errors (not bound, malformed URL, remote failure) are thrown here, before the
      // thread starts.
      _remoteServer = (IDatabaseServer)Naming.lookup(_name);
      Runtime.getRuntime().addShutdownHook(new Thread() {
         @Override
         public void run() {
            DatabaseClient.this.stop();
         }
      });
      _thread.setDaemon(true);
      _thread.setPriority(4);
      _thread.start();
      // warten bis vom Thread alles erledigt ist.
      while (!_running && (_exception == null)) {
         Thread.sleep(1000);
      }
      if (_exception != null) {
         throw _exception;
      }
   }

   /**
    * Called from the shutdown hook; the interrupt ends run at its next sleep or loop check.
    */
   private void stop() {
      if ((_thread != null) && _thread.isAlive()) {
         _thread.interrupt();
      }
   }

   @Override
   protected void finalize() throws Throwable {
      // Releases the server connection only if connect had succeeded.
      if ((_remoteServer != null) && (_connectId != null)) {
         _remoteServer.disconnect(_connectId);
      }
   }

   public IDatabaseServer getDatabaseServer() {
      return _remoteServer;
   }

   public void addDatabaseEventListener(IDatabaseEventListener listener) {
      _listeners.addElement(listener);
   }

   /**
    * removeElement drops the first match only, so a listener added twice is notified twice and
    * needs two removals.
    */
   public void rmDatabaseEventListener(IDatabaseEventListener listener) {
      if (_listeners.contains(listener)) {
         _listeners.removeElement(listener);
      }
   }

   /**
    * Verbindung zum Server, holt regelmaessig die Ergebnisse ab und gibt sie an die Listener weiter,
    * bis der Thread unterbrochen wird.
    */
   @Override
   public void run() {
      try {
         // Each client instance opens its own connection, and the returned id is passed to every
         // later ping, fetch and execute call.
         _connectId = _remoteServer.connect(
            _clientId,
            _login,
            _password,
            _IP,
            _userProgram);
         _running = true;

         while (!_thread.isInterrupted()) {
            _remoteServer.ping(_connectId);
            Collection<SQLEntry> entries = null;

            // Every fetched entry goes to every listener in registration order, on this polling
            // thread, so a slow listener delays the next round. A QueueLockedException skips
            // delivery for this round, and the loop tries again after the next sleep.
            try {
               entries = _remoteServer.getAllEntries(_connectId);
               for (final SQLEntry entry : entries) {
                  for (final IDatabaseEventListener listener : _listeners) {
                     listener.processSQLEntry(_userProgram, _IP, entry);
                  }
               }
            } catch (final QueueLockedException ex) {
               // ignore
            }

            try {
               final Thread thread = _thread;
               Thread.sleep(_testinterval);
            } catch (final InterruptedException ex) {
               // Catching InterruptedException clears the interrupt flag, so it is set again
               // before leaving run.
               _thread.interrupt();
               return;
            }
         }
      } catch (final RemoteException ex) {
         // A RemoteException from connect, ping or getAllEntries ends polling and is kept for
         // start.
         _exception = ex;
      } finally {
         // Runs on every exit, so _running is false once polling has stopped.
         _running = false;
      }
   }

   /**
    * SQLEntry wird asyncron ausgefuehrt, das Ergebnis kommt ueber die Listener zurueck.
    * @param entry
    */
   public void executeAsyncron(SQLEntry entry, boolean ordered) throws RemoteException {
      // The result is not returned here; it comes back through run and the listeners. ordered is
      // passed on unchanged; main sets it true for sqlmode ordered.
      _remoteServer.executeAsyncron(_connectId, entry, ordered);
   }

   /**
    * SQLEntry wird syncron ausgefuehrt, das Ergebnis wird zurueckgegeben.
    * @param entry
    */
   public SQLEntry executeSyncron(SQLEntry entry) throws RemoteException {
      return _remoteServer.executeSyncron(_connectId, entry);
   }

   public Integer getConnectionId() {
      return _connectId;
   }

   public int getClientId() {
      // Unboxes _clientId, so a client built with a null clientId throws NullPointerException
      // here.
      return _clientId;
   }

   public RemoteException getException() {
      return _exception;
   }

   /**
    * -stop | -sql "select ...;select ..." -sqlmode asyn|ordered|syn
    * -server ... -rmiport ... -service ... -login ... -password ... -client ...
    * -gui -egnoreResult
    */
   public static void main(String[] args) {
      String action = null;
      String[] sql = null;
      String gui = null;
      String ignoreResult = null;
      String sqlmode = "asyn";
      String server = "localhost";
      String rmiport = "4445";
      String service = null;
      String login = Account.DEFAULT_ACCOUNT_ADMIN;
      String password = Account.DEFAULT_PASSWORD_ADMIN;
      // Defaults: server localhost, rmiport 4445, sqlmode asyn, the default admin account and the
      // default client.
      int clientId = Client.getDefaultClient().getId();
      for (int i = 0; i < args.length; i++) {
         if (args[i].equalsIgnoreCase("-stop")) {
            action = args[i];
         }
         if (args[i].equalsIgnoreCase("-gui")) {
            gui = "true";
         }
         if (args[i].equalsIgnoreCase("-egnoreResult")) {
            ignoreResult = "true";
         }
         if (args[i].equalsIgnoreCase("-sql")) {
            action = args[i];
            // Options that take a value read the next argument and advance i past it; -sql splits
            // its value at semicolons into separate statements.
            sql = Func.split(args[++i], ";", false, true);
         }
         if (args[i].equalsIgnoreCase("-sqlmode")) {
            sqlmode = args[++i];
         }
         if (args[i].equalsIgnoreCase("-server")) {
            server = args[++i];
         }
         if (args[i].equalsIgnoreCase("-rmiport")) {
            rmiport = args[++i];
         }
         if (args[i].equalsIgnoreCase("-service")) {
            service = args[++i];
         }
         if (args[i].equalsIgnoreCase("-login")) {
            login = args[++i];
         }
         if (args[i].equalsIgnoreCase("-password")) {
            password = args[++i];
         }
         if (args[i].equalsIgnoreCase("-client")) {
            clientId = Integer.parseInt(args[++i]);
         }
      }
      try {
         // ask as login or as service opens the login dialog, which supplies service, login,
         // password and client.
         if (login.equalsIgnoreCase("ask") || "ask".equalsIgnoreCase(service)) {
            final String[] services = Naming.list("rmi://" + server + ":" + rmiport + "/");
            for (int i = 0; i < services.length; i++) {
               // Naming.list yields names like //localhost:4445/sql; searching for a slash from
               // index 3 skips the leading two, so this keeps just sql.
               services[i] = services[i].substring(services[i].indexOf("/", 3) + 1);
            }
            final LoginDialog ld = new LoginDialogSingleSignOn(null, "Login", services);
            if (service != null) {
               ld.setService(service);
            }
            ld.open();
            login = ld.getLogin();
            password = ld.getPassword();
            // The dialog's client is text; if it does not parse as an int, the
            // NumberFormatException goes to the catch below.
            clientId = Integer.parseInt(ld.getClient());
            service = ld.getService();
         }
         // -stop opens a fresh connection with the given credentials and asks the server to stop
         // through it.
         if (action.equalsIgnoreCase("-stop")) {
            final IDatabaseServer remoteServer = (IDatabaseServer)Naming.lookup("rmi://" + server + ":" + rmiport + "/" + service);
            final Integer connectId = remoteServer
                  .connect(
                     clientId,
                     login,
                     password,
                     Func.getIP(),
                     "DatabaseClient");
            try {
               remoteServer.stop(connectId);
            } catch (final UnmarshalException ex) {
               // ignore
            }
         } else
         if (action.equalsIgnoreCase("-sql")) {
            final DatabaseClient client = new DatabaseClient(
                  server,
                  Integer.parseInt(rmiport),
                  service,
                  Integer.valueOf(clientId),
                  login,
                  password,
                  "DatabaseClient");
            client.start();
            final String fgui = gui;
            final String fignoreResult = ignoreResult;

            // Hands each result to the Swing event thread, which prints it, shows it with
            // viewDatabaseResult, or drops it when -egnoreResult was given.
            class MyListener
               implements
                  IDatabaseEventListener {
               @Override
               public void processSQLEntry(String userProgram, String IP, SQLEntry entry) {
                  final SQLEntry fentry = entry;
                  SwingUtilities.invokeLater(new Runnable() {
                     @Override
                     public void run() {
                        if (fignoreResult != null) {
                           return;
                        }
                        if (fgui == null) {
                           System.out.println(fentry.toString());
                        } else {
                           fentry.viewDatabaseResult(null);
                        }
                     }
                  });
               }
            }
            // In asyn and ordered modes statements are sent without waiting, and results arrive
            // through MyListener; a sqlmode other than asyn, ordered or syn sends nothing.
            if (sqlmode.equalsIgnoreCase("asyn")) {
               client.addDatabaseEventListener(new MyListener());
               for (final String s : sql) {
                  client.executeAsyncron(new SQLEntry(Integer.valueOf(0), s, null), false);
               }
            } else if (sqlmode.equalsIgnoreCase("ordered")) {
               client.addDatabaseEventListener(new MyListener());
               for (final String s : sql) {
                  client.executeAsyncron(new SQLEntry(Integer.valueOf(0), s, null), true);
               }
            } else if (sqlmode.equalsIgnoreCase("syn")) {
               // syn runs each statement in turn on the main thread and handles its result here,
               // without a listener.
               for (final String s : sql) {
                  final SQLEntry entry = client.executeSyncron(new SQLEntry(Integer.valueOf(0), s, null));
                  if (ignoreResult == null) {
                     if (gui == null) {
                        System.out.println(entry.toString());
                     } else {
                        entry.viewDatabaseResult(null);
                     }
                  }
               }
            }
            // The polling thread is a daemon, so this endless loop keeps the JVM alive for
            // listener output; the process has to be ended from outside.
            while (true) {
               Thread.sleep(1000);
               Thread.yield();
            }
         }
      } catch (final Exception ex) {
         ex.printStackTrace();
      }
   }

}

package de.fenletec.ito.common.rmi;

import de.fenletec.ito.common.security.NullSecurityManager;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class RemoteServer extends UnicastRemoteObject implements IRemoteServer {

	private String rmiregistry;

	private String server;

	private int serverport;

	private int rmiport;

	private String service;

	/**
	 * Counts bind attempts across the recursive calls to bind and is never reset.
	 */
	private int retrycount = 0;

	private String name;

	/**
	 * Set once createRegistry succeeds, so retries never create a second registry on the same
	 * port.
	 */
	private boolean rmiProcessStarted = false;

	private Registry registry;

	/**
	 * Lets the teardown in finalize run only once, whether it is reached through stop or through
	 * garbage collection.
	 */
	private boolean shutdown = false;

	/**
	 * The Logger will be read from this class
	 */
	static Logger logger = Logger.getLogger(RemoteServer.class);;

	// create appender
	static ConsoleAppender console = new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd\u00a0HH:mm:ss} %-5p [%C %t] - %m%n"));

	static {
		// configure loggers
		Logger.getRootLogger().setLevel(Level.ERROR);
		// This logger writes only to the console appender at INFO and above, because additivity is
		// off. The root logger passes ERROR and above.
		logger.removeAllAppenders();
		logger.addAppender(console);
		logger.setLevel(Level.INFO);
		logger.setAdditivity(false);

		if (System.getSecurityManager() == null) {
			// classes are loaded from the local codebase only, never from one a caller names
			System.setProperty("java.rmi.server.useCodebaseOnly", "true");
			System.setSecurityManager(new NullSecurityManager());
		}
	}

	public Logger getLogger() {
		return logger;
	}

	public RemoteServer(int rmiport, String server, int serverport, String service) throws RemoteException {
		// Exports this object on serverport, so remote calls arrive there while the registry
		// listens on rmiport.
		super(serverport);

		this.server = server;
		this.serverport = serverport;
		this.rmiport = rmiport;
		this.service = service;

		String S = System.getProperties().getProperty("file.separator");
		rmiregistry = System.getProperties().getProperty("java.home") + S + "bin" + S + "rmiregistry";

		// Must run after the fields are set, because initialize builds the URL from server,
		// rmiport and service.
		initialize();
	}

	/**
	 * Ignores all three failures, so shutdown continues when the name is unbound or the registry
	 * is gone.
	 */
	protected void unbind() {
		try {
			Naming.unbind(name);
		} catch (java.net.MalformedURLException murle) {
		} catch (java.rmi.NotBoundException nbe) {
		} catch (java.rmi.RemoteException re) {
		}
	}

	protected boolean bind() {
		Exception e = null;
		// There are at most six attempts, with retrycount 1 to 6. After the sixth failure the
		// recursive call skips the loop and exits with code 1.
		while (retrycount <= 5) {
			retrycount++;
			try {
				try {
					// Any Throwable from the lookup, for example when no registry exists yet, is
					// swallowed so that the rebind is still tried.
					IRemoteServer r = (IRemoteServer) Naming.lookup(name);
					if (r != null) {
						logger.warn("Another application is allready bound!");
						logger.info("Trying to check if other application instance is alive!");
						try {
							// Any answer from getVersion counts as proof that the other instance
							// is alive, even the empty string returned here.
							r.getVersion();
							logger.fatal("Other application instance is still alive. Shutting down this one!");
							System.exit(2);
						} catch (RemoteException ex) {
							logger.info("Seems that other application is not running anymore! Unbinding it");
							Naming.unbind(name);
						}
					}
				} catch (Throwable t) {
				}
				logger.info("Rebinding now");
				Naming.rebind(name, this);
				return true;
			} catch (java.net.MalformedURLException ex) {
				logger.fatal("Malformed RMI URL : " + name);
				ex.printStackTrace();
				System.exit(1);
				return false;
			} catch (java.rmi.RemoteException ex) {
				e = ex;
				// Warns from the third attempt on and adds a logged stack trace from the fourth.
				if (retrycount > 2) {
					logger.warn("Bind try" + retrycount + " failed:" + ex.getMessage());
				}
				if (retrycount > 3) {
					logger.error("Bind try" + retrycount + " failed:", ex);
				}
				if (!rmiProcessStarted) {
					try {
						logger.info("Starting registry at port " + rmiport + " ...");
						try {
							registry = LocateRegistry.createRegistry(rmiport);
							rmiProcessStarted = true;
						} catch (Exception ee) {
							logger.error("Could not create rmiregistry at port " + rmiport + "!", ee);
							return false;
						}
					} catch (Exception ioe) {
						logger.error("Could not bind to rmiregistry!", ioe);
						return false;
					}
				}
				try {
					// Waits one second between attempts, then recurses and returns the result of
					// the deeper call.
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					logger.error("Could not bind to rmiregistry!", ie);
					return false;
				}
				return bind();
			} catch (Throwable t) {
				logger.error("Could not bind to rmiregistry!", t);
				System.exit(1);
			}
		}
		if (retrycount >= 5) {
			if (e != null) {
				logger.error("Could not bind to rmiregistry!", e);
			} else {
				logger.error("Could not bind to rmiregistry!");
			}
			System.exit(1);
			return false;
		} else {
			return false;
		}
	}

	private void initialize() throws RemoteException {
		this.name = "rmi://" + server + ":" + rmiport + "/" + service;
		logger.info("Binding " + name + " to rmiregistry");
		if (!bind()) {
			throw new RemoteException("Could not bind " + name + " to rmiregistry");
		}
		logger.info("Bound to " + name);
	}

	public String getName() {
		return name;
	}

	public String getVersion() throws RemoteException {
		return "";
	}

	public void stop() throws RemoteException {
		try {
			// Calls finalize directly and discards any Throwable, so stop itself never fails.
			finalize();
		} catch (Throwable ex) {

		}
	}

	protected void finalize() throws Throwable {
		if (shutdown) {
			return;
		}
		try {
			getLogger().info("Shutdown initiated.");

			unbind();
			// the remote objects end with the server, so that its process may end
			UnicastRemoteObject.unexportObject(this, true);
			// registry is non-null only when bind created it in this process.
			if (registry != null) {
				UnicastRemoteObject.unexportObject(registry, true);
			}

			getLogger().info("Shutdown complete.");
		} catch (Throwable ex) {
			getLogger().warn("Shutdown failed:" + ex.getMessage());
		} finally {
			// Set in finally, so a failed teardown is not tried again.
			shutdown = true;
		}
	}

	public int getRmiPort() throws RemoteException {
		return rmiport;
	}

	public String getServerName() throws RemoteException {
		return server;
	}
}

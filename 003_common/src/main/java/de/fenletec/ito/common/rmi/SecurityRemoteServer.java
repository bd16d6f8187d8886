/*
 * Exposes account, group, client and session administration over RMI, and checks the caller's
 * rights before each call. Most remote methods first ask the session manager whether the
 * connection id is connected and whether it holds admin, super-admin, read or write rights. They
 * then hand the work to the user manager and wrap any CommonSecurityException in a
 * RemoteException. After an account or group change or removal, the code refreshes or disconnects
 * live sessions so that the accounts they hold stay in step with the store. Shutdown runs through
 * finalize, which is reached both from stop(Integer) and from a JVM shutdown hook. main shows the
 * expected call order: start the user manager, build the server, look it up by name, connect, act,
 * then disconnect.
 */
package de.fenletec.ito.common.rmi;

import de.fenletec.ito.common.gui.LoginDialog;
import de.fenletec.ito.common.security.Account;
import de.fenletec.ito.common.security.Client;
import de.fenletec.ito.common.security.CommonSecurityException;
import de.fenletec.ito.common.security.FilesystemUserManager;
import de.fenletec.ito.common.security.Group;
import de.fenletec.ito.common.security.ISessionManager;
import de.fenletec.ito.common.security.IUserManager;
import de.fenletec.ito.common.security.LDAPAccount;
import de.fenletec.ito.common.security.Role;
import de.fenletec.ito.common.security.Session;
import de.fenletec.ito.common.security.SessionManager;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class SecurityRemoteServer extends RemoteServer implements ISecurityRemoteServer {

	/**
	 * Owns the connection ids handed out by connect. Every rights check in this class is asked of
	 * this object, never of the user manager.
	 */
	protected ISessionManager _sessionManager;

	/**
	 * Holds the accounts, groups and clients. The same instance is given to the SessionManager, so
	 * logins and admin operations work on one shared store.
	 */
	protected IUserManager _userManager;

	/**
	 * main starts the user manager before passing it in. Whatever super does with the ports and
	 * service name is what lets main find the server afterwards through Naming.lookup.
	 */
	public SecurityRemoteServer(int rmiport, String server, int serverport, String service, IUserManager userManager)
			throws RemoteException {
		super(rmiport, server, serverport, service);
		// Built over the same user manager that is stored in the next step, so sessions resolve
		// accounts from that same store.
		_sessionManager = new SessionManager(userManager);
		_userManager = userManager;

		// shut down the server when the JVM exits
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					// finalize catches and logs its own failures, so the empty catch here only
					// covers a Throwable that escapes it.
					SecurityRemoteServer.this.finalize();
				} catch (Throwable ex) {
				}
			}
		});
	}

	/**
	 * The returned connection id is the first argument of every later call. A login that the
	 * session manager rejects reaches the RMI caller as a RemoteException, with the security
	 * exception as its cause.
	 */
	public Integer connect(Integer clientId, String login, String password, String IP, String userProgramm)
			throws RemoteException {
		try {
			return _sessionManager.connect(clientId, login, password, IP, userProgramm);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Connection failed", ex);
		}
	}

	/**
	 * Ends the caller's own connection. stop(Integer) uses it and ignores its failure.
	 */
	public void disconnect(Integer connectId) throws RemoteException {
		try {
			_sessionManager.disconnect(connectId);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Disconnection failed", ex);
		}
	}

	/**
	 * connectId is the acting connection and userSessionId is the session to end. rmAccount uses
	 * this form to drop other users' sessions.
	 */
	public void disconnect(Integer connectId, Integer userSessionId) throws RemoteException {
		try {
			_sessionManager.disconnect(connectId, userSessionId);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Disconnection failed", ex);
		}
	}

	/**
	 * No connected check here: the answer comes straight from the session manager, even for an
	 * unknown id.
	 */
	public boolean ping(Integer connectId) throws RemoteException {
		return _sessionManager.ping(connectId);
	}

	/**
	 * Admin only, and the listing is scoped by clientId.
	 */
	public Vector getAccountList(Integer connectId, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			return _userManager.getAccountList(clientId);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to get account list", ex);
		}
	}

	public Vector getGroupList(Integer connectId, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			return _userManager.getGroupList(clientId);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to get group list", ex);
		}
	}

	public Vector getClientList(Integer connectId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			return _userManager.getClientList();
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to get client list", ex);
		}
	}

	/**
	 * Checks admin like the other lists, but clientId is not passed on, so the same role list
	 * comes back for every client.
	 */
	public Vector getRoleList(Integer connectId, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			return _userManager.getRoleList();
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to get role list", ex);
		}
	}

	/**
	 * Needs only a connection, not admin. Any connected session can read a single account by id;
	 * the next overload does the same by name and group.
	 */
	public Account getAccount(Integer connectId, Integer accountId, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");

		try {
			return _userManager.getAccount(clientId, accountId);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to get account", ex);
		}
	}

	public Account getAccount(Integer connectId, String name, String group, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");

		try {
			return _userManager.getAccount(clientId, name, group);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to get account", ex);
		}
	}

	/**
	 * Single group lookups, like single account lookups, need only a connection.
	 */
	public Group getGroup(Integer connectId, Integer groupId, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");

		try {
			return _userManager.getGroup(clientId, groupId);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to get group", ex);
		}
	}

	public Group getGroup(Integer connectId, String name, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");

		try {
			return _userManager.getGroup(clientId, name);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to get group", ex);
		}
	}

	/**
	 * Unlike the account and group lookups, reading a client requires admin.
	 */
	public Client getClient(Integer connectId, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			return _userManager.getClient(clientId);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to get client", ex);
		}
	}

	public void addAccount(Integer connectId, Account account, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			_userManager.addAccount(clientId, account);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to add account", ex);
		}
	}

	public void addGroup(Integer connectId, Group group, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			_userManager.addGroup(clientId, group);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to add group", ex);
		}
	}

	/**
	 * Only isSuperAdmin is checked; plain admin rights are not enough to create a client.
	 */
	public void addClient(Integer connectId, Client client) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isSuperAdmin(connectId))
			throw new RemoteException("No super admin");

		try {
			_userManager.addClient(client);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to add client", ex);
		}
	}

	/**
	 * Admins may change any account. A non-admin needs write access and one of their own groups
	 * that contains both the stored and the new account. Example: a writer in group G edits
	 * account A, which is in G; if newAccount no longer lists G and no other group of theirs holds
	 * both, found stays false and the call is rejected.
	 */
	public void chAccount(Integer connectId, Integer accountId, Account newAccount, Integer clientId)
			throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		try {
			Session session = _sessionManager.getSession(connectId);
			if (!_sessionManager.isAdmin(connectId)) {
				boolean found = false;
				Account storedAccount = _userManager.getAccount(clientId, accountId);
				// The labelled break leaves the whole search at the first matching group. A
				// missing stored account leaves found false.
				searchGroups: if (storedAccount != null && _sessionManager.canWrite(connectId))
					for (Iterator iterator = session.account.getGroups().iterator(); iterator.hasNext();) {
						Group group = (Group) iterator.next();
						if (group.contains(storedAccount) && group.contains(newAccount)) {
							found = true;
							break searchGroups;
						}
					}
				if (!found)
					throw new RemoteException("No admin or account is not in one of your groups or no write access.");
			}

			// The change is stored before the refresh loop, so the loop re-reads the saved form
			// rather than keeping the newAccount object passed in.
			_userManager.chAccount(clientId, accountId, newAccount);

			// refresh connected sessions using the changed account
			Collection<Session> sessions = _sessionManager.getSessions(connectId);
			for (Session s : sessions) {
				if (s.account != null && s.account.getId() == accountId) {
					s.account = _userManager.getAccount(clientId, accountId);
				}
			}
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to change account", ex);
		}
	}

	/**
	 * A group change can alter the roles of any member. The loop below therefore reloads every
	 * session's account instead of trying to pick out the affected ones.
	 */
	public void chGroup(Integer connectId, Integer groupId, Group newGroup, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			_userManager.chGroup(clientId, groupId, newGroup);

			// reload the accounts of all connected sessions
			Collection<Session> sessions = _sessionManager.getSessions(connectId);

			for (Session session : sessions) {
				if (session.account != null)
					session.account = _userManager.getAccount(clientId, session.account.getId());
			}
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to change group", ex);
		}
	}

	/**
	 * Admins may change only the client their own account belongs to; super admins may change any.
	 * Example: an admin of client 3 may change client 3, but not client 5.
	 */
	public void chClient(Integer connectId, Integer clientId, Client newClient) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			// another client is the super admin's alone
			if (!_sessionManager.isSuperAdmin(connectId)
					&& clientId.intValue() != _sessionManager.getSession(connectId).account.getClient().getId())
				throw new RemoteException("No super admin");
			_userManager.chClient(clientId, newClient);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to change client", ex);
		}
	}

	/**
	 * Matching sessions are disconnected before the account is deleted. If a disconnect throws,
	 * the method exits and the account is kept.
	 */
	public void rmAccount(Integer connectId, Integer accountId, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			// disconnect all sessions using the removed account
			Collection<Session> sessions = _sessionManager.getSessions(connectId);
			for (Session session : sessions) {
				if (session.account != null && session.account.getId() == accountId) {
					_sessionManager.disconnect(connectId, session.id);
				}
			}

			_userManager.rmAccount(clientId, accountId);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to remove account", ex);
		}
	}

	/**
	 * The group is removed from the store first, then from the accounts held by live sessions, so
	 * no session keeps the removed group's roles.
	 */
	public void rmGroup(Integer connectId, Integer groupId, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			_userManager.rmGroup(clientId, groupId);

			// remove the group from the accounts of connected sessions
			Collection<Session> sessions = _sessionManager.getSessions(connectId);

			for (Session session : sessions) {
				if (session.account != null) {
					for (Group group : session.account.getGroups()) {
						if (group.getId() == groupId) {
							session.account.removeFromGroup(group);
						}
					}
				}
			}
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to remove group", ex);
		}
	}

	/**
	 * Same ownership rule as chClient: a non-super admin may remove only their own client.
	 */
	public void rmClient(Integer connectId, Integer clientId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			// another client is the super admin's alone
			if (!_sessionManager.isSuperAdmin(connectId)
					&& clientId.intValue() != _sessionManager.getSession(connectId).account.getClient().getId())
				throw new RemoteException("No super admin");
			_userManager.rmClient(clientId);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Failed to remove client", ex);
		}
	}

	/**
	 * Always refuses, so shutdown over RMI has to go through the checked stop(Integer).
	 */
	public void stop() throws RemoteException {
		throw new RemoteException("Use stop(Integer connectId) instead.");
	}

	/**
	 * Admin only. Failures from both disconnect and finalize are swallowed, so the caller gets no
	 * signal if shutdown fails.
	 */
	public void stop(Integer connectId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.isAdmin(connectId))
			throw new RemoteException("No admin");

		try {
			try {
				disconnect(connectId);
			} catch (RemoteException ex) {
			}

			finalize();
		} catch (Throwable ex) {
		}

	}

	/**
	 * Order is super first, then the session manager, then the user manager. The first Throwable
	 * skips the remaining steps and is logged only, never rethrown. Both the shutdown hook and
	 * stop(Integer) call this method.
	 */
	public void finalize() throws Throwable {
		try {
			getLogger().info("Shutdown initiated.");
			super.finalize();
			_sessionManager.stop();
			_userManager.stop();
			getLogger().info("Shutdown completed.");
		} catch (Throwable ex) {
			getLogger().warn("Shutdown failed:" + ex.getMessage());
		}
	}

	/**
	 * Needs read access. A new Vector is built from the session collection, so the caller gets a
	 * separate list rather than the manager's own collection.
	 */
	public Vector<Session> getSessions(Integer connectId) throws RemoteException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.canRead(connectId))
			throw new RemoteException("No read access");

		try {
			return new Vector<Session>(_sessionManager.getSessions(connectId));
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Could not get sessions", ex);
		}
	}

	/**
	 * Unlike the other methods, a CommonSecurityException from the session manager is not wrapped
	 * and reaches the caller as it is.
	 */
	public Session getSession(Integer connectId) throws RemoteException, CommonSecurityException {
		if (!_sessionManager.isConnected(connectId))
			throw new RemoteException("Not connected");
		if (!_sessionManager.canRead(connectId))
			throw new RemoteException("No read access");

		return _sessionManager.getSession(connectId);
	}

	/**
	 * A null connectId skips both checks and is passed to the session manager unchanged.
	 */
	public int getSessionCount(Integer connectId) throws RemoteException {
		if (connectId != null) {
			if (!_sessionManager.isConnected(connectId))
				throw new RemoteException("Not connected");
			if (!_sessionManager.canRead(connectId))
				throw new RemoteException("No read access");
		}

		try {
			return _sessionManager.getSessionCount(connectId);
		} catch (CommonSecurityException ex) {
			throw new RemoteException("Could not get session count", ex);
		}
	}

	/**
	 * Self-test: set up a sample group and account as the default admin, then log in through a
	 * dialog, ping and shut the server down.
	 */
	public static void main(String[] args) {
		int rmiport = 4445;
		int serverport = 5445;
		String servername = "localhost";
		String service = "SecurityRemoteServer";

		try {
			// Accounts are read from accounts.xml in the working directory, and the user manager
			// is started before the server uses it.
			IUserManager userManager = new FilesystemUserManager(".", "accounts.xml");
			userManager.start();
			// The server object is not kept here; after this it is reached only through the RMI
			// lookup.
			new SecurityRemoteServer(rmiport, servername, serverport, service, userManager);

			ISecurityRemoteServer remoteServer = (ISecurityRemoteServer) Naming.lookup("rmi://" + servername + ":"
					+ rmiport + "/" + service);

			// Connects as the default admin of the default client, which the admin-only addGroup
			// and addAccount calls below require.
			Integer id = remoteServer.connect(Client.getDefaultClient().getId(), Account.DEFAULT_ACCOUNT_ADMIN, Account.DEFAULT_PASSWORD_ADMIN,
					"127.0.0.1", SecurityRemoteServer.class.getName());
			LDAPAccount account = new LDAPAccount("MMusterm", Client.getDefaultClient());
			Group group = new Group("ReadWrite", Client.getDefaultClient());
			group.addRole(Role.getDefaultRwRole());
			// The group is added to the store before the account that is placed in it.
			remoteServer.addGroup(id, group, Client.getDefaultClient().getId());
			account.addToGroup(group);
			remoteServer.addAccount(id, account, Client.getDefaultClient().getId());
			remoteServer.disconnect(id);

			LoginDialog ld = new LoginDialog(null, "Login", new Object[] { service });
			ld.open();
			ld.dispose();

			// The dialog's client field is parsed as an integer. Non-numeric input throws
			// NumberFormatException, which the outer catch handles.
			id = remoteServer.connect(Integer.parseInt(ld.getClient()), ld.getLogin(), ld.getPassword(), "localhost",
					SecurityRemoteServer.class.getName());

			remoteServer.ping(id);

			// Shuts the server down through the checked path, which needs the login above to carry
			// admin rights.
			remoteServer.stop(id);
		} catch (Exception ex) {
			System.err.println("Unknown Error");
			ex.printStackTrace(System.err);
			// The server is still exported, so the self-test ends here.
			System.exit(1);
		}
	}
}

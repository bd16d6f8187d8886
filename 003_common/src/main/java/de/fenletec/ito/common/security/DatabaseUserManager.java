/*
 * Keeps the clients, roles, groups and accounts of one database schema in SEC_ and SECM_ tables,
 * and mirrors them in in-memory caches keyed by client id. start() must run first. It opens the
 * shared connection and fills the caches in a fixed order: roles, clients, groups, accounts. Then
 * it seeds default records when too few exist. Each read returns the cached list when that cache's
 * flag is set and the list is non-empty. Otherwise it queries through an SQLEntry, builds objects
 * (reusing cached instances) and registers them with updateCache. The add, ch and rm methods write
 * SQL and link rows first, then patch the caches through updateCache or rmFromCache.
 */
package de.fenletec.ito.common.security;

import de.fenletec.ito.common.database.SQLEntry;
import de.fenletec.ito.common.util.Func;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.xml.sax.SAXException;

/**
 * This class provides a Database User Management System with an in-memory cache.<br>
 * <b>The database requires these tables:</b>
 * <table>
 * <tr><td>SEC_ROLE</td><td>ROLEID, ROLENAME, ROLEDESCRIPTION, CONNECT, READ, WRITE, ADMIN</td></tr>
 * <tr><td>SEC_CLIENT</td><td>CLIENTID, CLIENTNAME</td></tr>
 * <tr><td>SEC_ACCOUNT</td><td>ACCOUNTID, ACCOUNTNAME, CLIENTID, GIVENNAME, LASTNAME, EMAIL, TELOFFICE, TELMOBILE, TELPAGER, LOCKED, PRIMARYGROUPID, PASSWORD</td></tr>
 * <tr><td>SEC_GROUP</td><td>GROUPID, GROUPNAME, CLIENTID, EMAIL, TELOFFICE, TELMOBILE, TELPAGER</td></tr>
 * <tr><td></td></tr>
 * <tr><td>SECM_ACCOUNT_GROUP</td></tr>
 * <tr><td>SECM_ACCOUNT_ROLE</td></tr>
 * <tr><td>SECM_GROUP_ROLE</td></tr>
 * <tr><td>SECM_ACCOUNT_TELLIST</td></tr>
 * </table>
 */
public class DatabaseUserManager implements IUserManager {

	static {
		// Applies to the log4j root logger, so every logger that inherits from it is cut down to
		// errors. The class's own logger is configured separately below.
		Logger.getRootLogger().setLevel(Level.ERROR);
	}

	/**
	 * Each statement prefixes these table names with _dbSchema and a dot, giving the form
	 * schema.TABLE.
	 */
	protected static final String TABLE_SEC_ROLE = "SEC_ROLE";
	protected static final String TABLE_SEC_CLIENT = "SEC_CLIENT";
	protected static final String TABLE_SEC_ACCOUNT = "SEC_ACCOUNT";
	protected static final String TABLE_SEC_GROUP = "SEC_GROUP";
	protected static final String TABLE_SECM_ACCOUNT_GROUP = "SECM_ACCOUNT_GROUP";
	protected static final String TABLE_SECM_ACCOUNT_ROLE = "SECM_ACCOUNT_ROLE";
	protected static final String TABLE_SECM_GROUP_ROLE = "SECM_GROUP_ROLE";
	protected static final String TABLE_SECM_ACCOUNT_TELLIST = "SECM_ACCOUNT_TELLIST";

	/**
	 * Source of the shared connection, used by start() and again by execute() whenever the
	 * connection is null or closed.
	 */
	protected final DataSource _source;
	/**
	 * Schema name concatenated in front of every table in the SQL text; it is not a bound
	 * parameter.
	 */
	protected final String _dbSchema;
	/**
	 * Passed as the first constructor argument of every SQLEntry built here; it holds 0 for each
	 * statement.
	 */
	protected final Integer ID = 0;
	/**
	 * The one connection shared by all statements; it is not final because execute() replaces it
	 * after it has been closed.
	 */
	protected Connection _connection;
	/**
	 * Client cache in load order. updateCache replaces entries by id and rmFromCache removes them.
	 */
	protected final Vector<Client> _clients = new Vector<Client>(10);
	/**
	 * Groups cached per client id; getCacheGroup and getGroupList(clientId) read the vector stored
	 * under a client's id.
	 */
	protected final Hashtable<Integer, Vector<Group>> _groups = new Hashtable<Integer, Vector<Group>>(10);
	/**
	 * Accounts cached per client id; updateCache creates a client's vector the first time an
	 * account or client of that id is cached.
	 */
	protected final Hashtable<Integer, Vector<Account>> _accounts = new Hashtable<Integer, Vector<Account>>(10);
	/**
	 * Roles are shared by all clients. Once roleCacheOk is set, getRoleList hands out this very
	 * vector rather than a copy.
	 */
	protected final Vector<Role> _roles = new Vector<Role>(50);


	/**
	 * Set by start() once each cache is filled. While a flag is false, its getXList method always
	 * queries the database, and getCacheClient or getCacheRole returns null.
	 */
	protected boolean clientCacheOk = false;
	protected boolean roleCacheOk = false;
	protected boolean groupCacheOk = false;
	protected boolean accountCacheOk = false;


	/**
	 * Returns the class-wide static logger, which start() uses for its progress messages.
	 */
	public Logger getLogger() {
		return logger;
	}

	static Logger logger = Logger.getLogger(DatabaseUserManager.class);

	/**
	 * Appender for this class's logger: date and time, level padded to five characters, calling
	 * class and thread, then the message.
	 */
	static ConsoleAppender console = new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd\u00a0HH:mm:ss} %-5p [%C %t] - %m%n"));

	static {
		// Replacing all appenders with the console one and turning off additivity keeps messages
		// from also reaching the root logger's appenders. INFO here overrides the root's ERROR
		// level for this logger only.
		logger.removeAllAppenders();
		logger.addAppender(console);
		logger.setLevel(Level.INFO);
		logger.setAdditivity(false);
	}

	/**
	 * This will instanciate a new DatabaseUserManager object using these parameters to connect
	 * to a datasource of a persistence implementation
	 * @param source The datasource the connections are taken from
	 * @param dbSchema The schema this software is working on in the database
	 */
	public DatabaseUserManager(DataSource source, String dbSchema) throws IOException, SAXException, Exception {
		// Only stores its arguments; no connection is opened until start() or the first execute().
		this._source = source;
		this._dbSchema = dbSchema;
	}

	/**
	 * This will close the opened connection after using the DatabaseUserManager.
	 */
	public void stop() {
		// Runs the connection close in finalize() directly. Any Throwable from it is caught and
		// dropped, so stop() itself never throws.
		try {
			this.finalize();
		} catch (Throwable ex) {
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes only a connection that exists and is still open, so calling stop() twice or
		// before start() does nothing.
		if (this._connection != null && !this._connection.isClosed()) {
			this._connection.close();
		}
	}

	/**
	 * This will start the DatabaseUserManager, load the caches and create
	 * the default roles, client, groups and account if they are missing.
	 */

	public void start() throws CommonSecurityException {

		try {
			// Each statement is committed by the entry, so auto-commit is off, as on a
			// connection reopened in execute().
			this._connection = this._source.getConnection();
			this._connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new CommonSecurityException("Failed to get database connection:", e);
		}

		// getRoleList queries the table here because roleCacheOk is still false; its fresh result
		// vector is copied into _roles.
		this.getLogger().info("Loading Roles into Cache...");
		this._roles.addAll(this.getRoleList());
		this.roleCacheOk = true;
		this.getLogger().info("Loaded Role Cache.");
		// Clients load after roles and before groups: group rows resolve their client through
		// getCacheClient, and group roles through getCacheRole, both of which need their flag set.
		this.getLogger().info("Loading Clients into Cache...");
		this._clients.addAll(this.getClientList());
		this.clientCacheOk = true;
		this.getLogger().info("Loaded Client Cache.");
		// The return value is discarded. The call is made for its side effect: each built group,
		// together with the member accounts loaded for it, is put in the caches by updateCache.
		for (final Client client : this._clients) {
			this.getLogger().info("Loading Groups for Client " + client.getId() + " into Cache...");
			this.getGroupList(client.getId());
			this.getLogger().info("Loaded Groups for Client " + client.getId() + " into Cache.");
		}
		this.groupCacheOk = true;
		// Accounts already created while groups were loading are found by getCacheAccount and
		// reused, so each account id keeps one instance.
		for (final Client client : this._clients) {
			this.getLogger().info("Loading Accounts for Client " + client.getId() + " into Cache...");
			this.getAccountList(client.getId());
			this.getLogger().info("Loaded Accounts for Client " + client.getId() + " into Cache.");
		}
		this.accountCacheOk = true;
		this.getLogger().info("Cache is up and running.");

		// Default roles, client, groups and account

		if (this.getRoleList().size() < 4) {
			this.addRole(Role.getDefaultAdminRole());
			this.addRole(Role.getDefaultRwRole());
			this.addRole(Role.getDefaultRoRole());
			this.addRole(Role.getDefaultCoRole());
		}

		// The default groups and account are always checked under the default client's id, even
		// when other clients exist and this one is not added.
		final Client client = Client.getDefaultClient();
		if (this.getClientList().size() == 0) {
			this.addClient(client);
		}

		// Built before the group check because the default account below takes it as its group.
		final Group adminGroup = Group.getDefaultAdminGroup(client);
		if (this.getGroupList(client.getId()).size() < 4) {
			this.addGroup(client.getId(), adminGroup);
			this.addGroup(client.getId(), Group.getDefaultRwGroup(client));
			this.addGroup(client.getId(), Group.getDefaultRoGroup(client));
			this.addGroup(client.getId(), Group.getDefaultCoGroup(client));
		}

		// An empty cached list falls through to a database query, so this reflects the stored rows
		// for the default client.
		if (this.getAccountList(client.getId()).size() == 0) {
			final Account account = Account.getDefaultAccount(adminGroup);
			this.addAccount(client.getId(), account);
		}
	}

	/**
	 * Does nothing; changes are written to the database directly.
	 */
	protected synchronized void save() {
	}

	protected String getSchema() {
		return this._dbSchema;
	}

	/**
	 * Reopens the connection with auto-commit off whenever needed. A failure to connect is stored
	 * on the entry and logged, not thrown, so every caller must check entry.getException().
	 */
	private void execute(final SQLEntry entry) {
		try {
			if (this._connection == null || this._connection.isClosed()) {
				this._connection = this._source.getConnection();
				this._connection.setAutoCommit(false);
			}
			this.execute(entry, this._connection);
		} catch (final SQLException ex) {
			entry.setException(ex);
			logger.fatal("Failed to get connection", ex);
		}
	}

	/**
	 * The entry is closed in the finally block whether or not it ran. Errors from running or
	 * closing are stored on the entry for the caller to turn into a CommonSecurityException.
	 */
	private void execute(final SQLEntry entry, final Connection connection) {
		try {
			entry.execute(connection, null, true);
		} catch (final Exception ex) {
			entry.setException(ex);
		} finally {
			try {
				entry.close();
			} catch (final Exception ex) {
				entry.setException(ex);
			}
		}
	}

	/**
	 * A client with no cached accounts always goes to the database, even once the cache is on.
	 * After that, row columns are read by position in SELECT order: 0 ACCOUNTID, 1 ACCOUNTNAME, 2
	 * CLIENTID, 3 to 8 name and contact, 9 LOCKED, 10 PRIMARYGROUPID, 11 PASSWORD.
	 */
	public Vector<Account> getAccountList(final Integer clientId) throws CommonSecurityException {
		Vector<Account> result = this._accounts.get(clientId);
		if (result != null && result.size() > 0 && this.accountCacheOk) {
			return result;
		}
		final String sql = "SELECT " + " ACCOUNTID, " + " ACCOUNTNAME, " + " CLIENTID, " + " GIVENNAME, " + " LASTNAME, " + " EMAIL, " + " TELOFFICE, " + " TELMOBILE, " + " TELPAGER, " + " LOCKED, "
				+ " PRIMARYGROUPID, " + " PASSWORD " + "FROM " + this._dbSchema + "." + TABLE_SEC_ACCOUNT + " " + "WHERE " + " CLIENTID=?";
		final Serializable[] params = { clientId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		// Every query method follows this sequence: execute, firstResult, check the stored
		// exception, then read getResultSetVector rows as Vectors indexed by column.
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		final Vector<Vector> dbresult = entry.getResultSetVector();
		result = new Vector<Account>(dbresult.size());
		for (final Vector row : dbresult) {
			final int accountId = ((Integer) row.elementAt(0)).intValue();
			// Prefers the cached Client; getClient throws if the id is unknown, which aborts the
			// whole list.
			Client client = this.getCacheClient(((Integer) row.elementAt(2)).intValue());
			if (client == null) {
				client = this.getClient(((Integer) row.elementAt(2)));
			}
			// An account already cached is returned as is, so column values in this row are not
			// copied onto it.
			Account account = this.getCacheAccount(client.getId(), accountId);
			if (account == null) {
				// The PASSWORD column is read as an Integer. A stored value of -1 yields an
				// LDAPAccount, any other value a plain Account, and that same value goes to the
				// constructor.
				if (((Integer) row.elementAt(11)) == -1) {
					account = new LDAPAccount(accountId, (String) row.elementAt(1), ((Integer) row.elementAt(11)).intValue(), client);
				} else {
					account = new Account(accountId, (String) row.elementAt(1), ((Integer) row.elementAt(11)).intValue(), client);
				}
				account.setGivenName((String) row.elementAt(3));
				account.setLastName((String) row.elementAt(4));
				account.setEmail((String) row.elementAt(5));
				account.setTelOffice((String) row.elementAt(6));
				account.setTelMobile((String) row.elementAt(7));
				account.setTelPager((String) row.elementAt(8));
				// LOCKED must arrive as a Boolean; only true calls lock(), so a new account stays
				// unlocked otherwise.
				final boolean locked = ((Boolean) row.elementAt(9)).booleanValue();
				if (locked) {
					account.lock();
				}
				// The account's groups are loaded with updateAccount true. Cached group instances
				// are preferred, so the account and the cache share the same Group objects.
				final Vector<Group> groups = this.getGroupList(clientId, accountId, true);
				for (final Group group : groups) {
					final Group cgroup = this.getCacheGroup(clientId, group.getId());
					if (cgroup != null) {
						account.addToGroup(cgroup);
						continue;
					}
					account.addToGroup(group);
				}
				// A null primary group column is skipped. An id found neither in the cache nor
				// among the account's own groups only logs a warning, and the account is still
				// returned without a primary group.
				if (row.elementAt(10) != null) {
					Group grp = this.getCacheGroup(clientId, ((Integer) row.elementAt(10)).intValue());
					if (grp == null) {
						try {
							grp = this.getGroup(clientId, ((Integer) row.elementAt(10)).intValue(), account.getId(), false);
						} catch (final CommonSecurityException ex) {
							this.getLogger().warn("Primary Group with id=" + row.elementAt(10) + " of user " + account.getName() + " does not exist!", ex);
						}
					}
					if (grp != null) {
						account.setPrimaryGroup(grp);
					}
				}
				// getAccountRoles already substitutes cached Role instances, so the roles are
				// added directly.
				final Vector<Role> roles = this.getAccountRoles(accountId);
				for (final Role role : roles) {
					account.addRole(role);
				}
				// Registers the new account in _accounts and makes the cached groups' member lists
				// agree with its group list.
				this.updateCache(null, null, account, null);
			}
			result.add(account);
		}
		return result;
	}

	/**
	 * With the cache on, filters a copy of the client's accounts down to members of the group.
	 * getGroup throws for an unknown group id, and that exception propagates from here.
	 */
	public Vector<Account> getAccountList(final Integer clientId, final Integer groupId, final boolean updateGroup) throws CommonSecurityException {
		Vector<Account> result = this._accounts.get(clientId);
		if (result != null && this.accountCacheOk) {
			// filter a copy so the cached account list stays complete
			result = new Vector<Account>(result);
			final Group grp = this.getGroup(clientId, groupId);
			if (grp != null) {
				for (int i = 0; i < result.size(); i++) {
					final Account account = result.elementAt(i);
					if (!account.isIn(grp)) {
						// Stepping i back after a removal keeps the next element, which shifts
						// into slot i, from being skipped. For [a,b,c] with a removed, i goes to
						// -1 and then back to 0, which is where b now sits.
						result.removeElementAt(i);
						i--;
					}
				}
			}
		}
		// An empty filtered list, or a cache that is off, falls through to the database even when
		// the group truly has no members.
		if (result != null && result.size() > 0 && this.accountCacheOk) {
			return result;
		}
		// ACCOUNTID is qualified with the table because both joined tables carry that column; the
		// rest of the columns follow the same positions as in getAccountList(clientId).
		final String sql = "SELECT  " + this._dbSchema + "." + TABLE_SEC_ACCOUNT + ".ACCOUNTID, " + " ACCOUNTNAME, " + " CLIENTID, " + " GIVENNAME, " + " LASTNAME, "
				+ " EMAIL, " + " TELOFFICE, " + " TELMOBILE, " + " TELPAGER, " + " LOCKED, " + " PRIMARYGROUPID, " + " PASSWORD " + "FROM " + this._dbSchema + "."
				+ TABLE_SEC_ACCOUNT + ", " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_GROUP + " " + "WHERE " + " " + this._dbSchema + "."
				+ TABLE_SEC_ACCOUNT + ".ACCOUNTID = " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_GROUP + ".ACCOUNTID AND" + " CLIENTID = ? AND"
				+ " GROUPID = ?";
		final Serializable[] params = { clientId, groupId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		final Vector<Vector> dbresult = entry.getResultSetVector();
		result = new Vector<Account>(dbresult.size());
		for (final Vector row : dbresult) {
			final int accountId = ((Integer) row.elementAt(0)).intValue();
			Client client = this.getCacheClient(((Integer) row.elementAt(2)).intValue());
			if (client == null) {
				client = this.getClient(((Integer) row.elementAt(2)));
			}
			Account account = this.getCacheAccount(client.getId(), accountId);
			if (account == null) {
				if (((Integer) row.elementAt(11)) == -1) {
					account = new LDAPAccount(accountId, (String) row.elementAt(1), ((Integer) row.elementAt(11)).intValue(), client);
				} else {
					account = new Account(accountId, (String) row.elementAt(1), ((Integer) row.elementAt(11)).intValue(), client);
				}
				account.setGivenName((String) row.elementAt(3));
				account.setLastName((String) row.elementAt(4));
				account.setEmail((String) row.elementAt(5));
				account.setTelOffice((String) row.elementAt(6));
				account.setTelMobile((String) row.elementAt(7));
				account.setTelPager((String) row.elementAt(8));
				final boolean locked = ((Boolean) row.elementAt(9)).booleanValue();
				if (locked) {
					account.lock();
				}
				// With updateGroup true, the groups are loaded with updateAccount false, so group
				// loading does not call back into account loading. These false flags end the
				// mutual recursion between the two list methods.
				if (updateGroup) {
					final Vector<Group> groups = this.getGroupList(clientId, accountId, false);
					for (final Group group : groups) {
						final Group cgroup = this.getCacheGroup(clientId, group.getId());
						if (cgroup != null) {
							account.addToGroup(cgroup);
							continue;
						}
						account.addToGroup(group);
					}
				}
				if (row.elementAt(10) != null) {
					Group grp = this.getCacheGroup(clientId, ((Integer) row.elementAt(10)).intValue());
					if (grp == null) {
						try {
							grp = this.getGroup(clientId, ((Integer) row.elementAt(10)).intValue(), account.getId(), false);
						} catch (final CommonSecurityException ex) {
							this.getLogger().warn("Primary Group with id=" + row.elementAt(10) + " of user " + account.getName() + " does not exist!", ex);
						}
					}
					if (grp != null) {
						account.setPrimaryGroup(grp);
					}
				}
				final Vector<Role> roles = this.getAccountRoles(accountId);
				for (final Role role : roles) {
					account.addRole(role);
				}
				this.updateCache(null, null, account, null);
			}
			result.add(account);
		}
		return result;
	}

	/**
	 * With the cache on, collects every cached group of the client whose member list contains
	 * accountId, comparing ids as ints.
	 */
	public Vector<Group> getGroupList(final Integer clientId, final Integer accountId, final boolean updateAccount) throws CommonSecurityException {
		Vector<Group> _result = this._groups.get(clientId);
		Vector<Group> result = null;
		if (_result != null && this.groupCacheOk) {
			result = new Vector<Group>(_result.size());
			if (_result.size() > 0) {
				for (final Group group : _result) {
					for (final Account account : group.getMembers()) {
						if (account.getId() == accountId.intValue()) {
							result.addElement(group);
							break;
						}
					}
				}
			}
		} else if (_result == null) {
			_result = new Vector<Group>(100);
		}
		// Only a non-empty cached result is returned. An account in no cached group, or any call
		// before the group cache is on, goes to the database.
		if (result != null && result.size() > 0) {
			return result;
		}
		// Joins groups with the account-group links and filters on CLIENTID and ACCOUNTID; GROUPID
		// is qualified because both tables have it.
		final String sql = "SELECT  " + this._dbSchema + "." + TABLE_SEC_GROUP + ".GROUPID, " + " GROUPNAME, " + " CLIENTID, " + " EMAIL, " + " TELOFFICE, "
				+ " TELMOBILE, " + " TELPAGER " + "FROM " + this._dbSchema + "." + TABLE_SEC_GROUP + ", " + this._dbSchema + "."
				+ TABLE_SECM_ACCOUNT_GROUP + " " + "WHERE " + " " + this._dbSchema + "." + TABLE_SEC_GROUP + ".GROUPID = " + this._dbSchema + "."
				+ TABLE_SECM_ACCOUNT_GROUP + ".GROUPID AND" + " CLIENTID = ? AND" + " ACCOUNTID = ?";
		final Serializable[] params = { clientId, accountId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		final Vector<Vector> dbresult = entry.getResultSetVector();
		result = new Vector<Group>(dbresult.size());
		for (final Vector row : dbresult) {
			final int groupId = ((Integer) row.elementAt(0)).intValue();
			Client client = this.getCacheClient(((Integer) row.elementAt(2)).intValue());
			if (client == null) {
				client = this.getClient(((Integer) row.elementAt(2)));
			}
			Group group = this.getCacheGroup(client.getId(), groupId);
			if (group == null) {
				group = new Group(groupId, (String) row.elementAt(1), client);
				group.setEmail((String) row.elementAt(3));
				group.setTelOffice((String) row.elementAt(4));
				group.setTelMobile((String) row.elementAt(5));
				group.setTelPager((String) row.elementAt(6));
				// Members are loaded with updateGroup false so the accounts do not, in turn, load
				// their groups again.
				if (updateAccount) {
					final Vector<Account> accounts = this.getAccountList(clientId, groupId, false);
					for (final Account account : accounts) {
						final Account cacheAccount = this.getCacheAccount(clientId, account.getId());
						if (cacheAccount != null) {
							group.addMember(cacheAccount);
							continue;
						}
						group.addMember(account);
					}
				}
				final Vector<Role> roles = this.getGroupRoles(groupId);
				for (final Role role : roles) {
					group.addRole(role);
				}
				// Merges the group into _groups, or refreshes the cached copy with the same id,
				// and aligns the cached accounts' group lists.
				this.updateCache(null, group, null, null);
			}
			result.add(group);
		}
		return result;
	}

	/**
	 * Row columns by position: 0 GROUPID, 1 GROUPNAME, 2 CLIENTID, 3 to 6 email and phone numbers.
	 * An empty cached list for the client always triggers this query.
	 */
	public Vector<Group> getGroupList(final Integer clientId) throws CommonSecurityException {
		Vector<Group> result = this._groups.get(clientId);
		if (result != null && result.size() > 0 && this.groupCacheOk) {
			return result;
		}
		final String sql = "SELECT " + " GROUPID, " + " GROUPNAME, " + " CLIENTID, " + " EMAIL, " + " TELOFFICE, " + " TELMOBILE, " + " TELPAGER " + "FROM " + this._dbSchema + "."
				+ TABLE_SEC_GROUP + " " + "WHERE " + " CLIENTID = ?";
		final Serializable[] params = { clientId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		final Vector<Vector> dbresult = entry.getResultSetVector();
		result = new Vector<Group>(dbresult.size());
		for (final Vector row : dbresult) {
			final int groupId = ((Integer) row.elementAt(0)).intValue();
			Client client = this.getCacheClient(((Integer) row.elementAt(2)).intValue());
			if (client == null) {
				client = this.getClient(((Integer) row.elementAt(2)));
			}
			Group group = this.getCacheGroup(client.getId(), groupId);
			if (group == null) {
				group = new Group(groupId, (String) row.elementAt(1), client);
				group.setEmail((String) row.elementAt(3));
				group.setTelOffice((String) row.elementAt(4));
				group.setTelMobile((String) row.elementAt(5));
				group.setTelPager((String) row.elementAt(6));
				// Members are fetched with updateGroup true, so each member account also gets its
				// own groups, through the non-recursive updateAccount=false path.
				final Vector<Account> accounts = this.getAccountList(clientId, groupId, true);
				for (final Account account : accounts) {
					final Account cacheAccount = this.getCacheAccount(clientId, account.getId());
					if (cacheAccount != null) {
						group.addMember(cacheAccount);
						continue;
					}
					group.addMember(account);
				}
				final Vector<Role> roles = this.getGroupRoles(groupId);
				for (final Role role : roles) {
					// Looks up the cache again before adding, although getGroupRoles has already
					// preferred cached roles.
					final Role cacheRole = this.getCacheRole(role.getId());
					if (cacheRole != null) {
						group.addRole(cacheRole);
						continue;
					}
					group.addRole(role);
				}
				this.updateCache(null, group, null, null);
			}
			result.add(group);
		}
		return result;
	}

	/**
	 * After start(), the live _roles vector is returned, so a caller that changes it changes the
	 * cache. Before that, each call builds a new, uncached list.
	 */
	public Vector<Role> getRoleList() throws CommonSecurityException {
		if (this._roles != null && this._roles.size() > 0 && this.roleCacheOk) {
			return this._roles;
		}
		final String sql = "SELECT " + " ROLEID, " + " ROLENAME, " + " ROLEDESCRIPTION, " + " CONNECT, " + " READ, " + " WRITE, " + " ADMIN " + "FROM " + this._dbSchema + "."
				+ TABLE_SEC_ROLE;
		final SQLEntry entry = new SQLEntry(this.ID, sql, null);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		final Vector<Vector> dbresult = entry.getResultSetVector();
		final Vector<Role> result = new Vector<Role>(dbresult.size());
		for (final Vector row : dbresult) {
			// Columns 3 to 6 (CONNECT, READ, WRITE, ADMIN) must come back as Booleans for these
			// casts to succeed.
			final Role role = new Role(((Integer) row.elementAt(0)).intValue(), (String) row.elementAt(1), (String) row.elementAt(2));
			role.setConnect(((Boolean) row.elementAt(3)).booleanValue());
			role.setRead(((Boolean) row.elementAt(4)).booleanValue());
			role.setWrite(((Boolean) row.elementAt(5)).booleanValue());
			role.setAdmin(((Boolean) row.elementAt(6)).booleanValue());
			result.add(role);
		}
		return result;
	}

	/**
	 * Link rows are never cached, so this always queries; a cached Role instance is used in place
	 * of a new one whenever the role id is known.
	 */
	public Vector<Role> getGroupRoles(final Integer groupId) throws CommonSecurityException {
		final String sql = "SELECT  " + this._dbSchema + "." + TABLE_SEC_ROLE + ".ROLEID, " + " ROLENAME, " + " ROLEDESCRIPTION, " + " CONNECT, " + " READ, " + " WRITE, "
				+ " ADMIN " + "FROM " + this._dbSchema + "." + TABLE_SEC_ROLE + ", " + this._dbSchema + "." + TABLE_SECM_GROUP_ROLE + " " + "WHERE " + " "
				+ this._dbSchema + "." + TABLE_SEC_ROLE + ".ROLEID = " + this._dbSchema + "." + TABLE_SECM_GROUP_ROLE + ".ROLEID AND " + " GROUPID = ?";
		final Serializable[] params = { groupId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		final Vector<Vector> dbresult = entry.getResultSetVector();
		final Vector<Role> result = new Vector<Role>(dbresult.size());
		for (final Vector row : dbresult) {
			Role role = this.getCacheRole(((Integer) row.elementAt(0)).intValue());
			if (role == null) {
				role = new Role(((Integer) row.elementAt(0)).intValue(), (String) row.elementAt(1), (String) row.elementAt(2));
				role.setConnect(((Boolean) row.elementAt(3)).booleanValue());
				role.setRead(((Boolean) row.elementAt(4)).booleanValue());
				role.setWrite(((Boolean) row.elementAt(5)).booleanValue());
				role.setAdmin(((Boolean) row.elementAt(6)).booleanValue());
			}
			result.add(role);
		}
		return result;
	}

	/**
	 * Same as getGroupRoles but reads the account-role link table; it also always queries the
	 * database.
	 */
	public Vector<Role> getAccountRoles(final Integer accountId) throws CommonSecurityException {
		final String sql = "SELECT  " + this._dbSchema + "." + TABLE_SEC_ROLE + ".ROLEID, " + " ROLENAME, " + " ROLEDESCRIPTION, " + " CONNECT, " + " READ, " + " WRITE, "
				+ " ADMIN " + "FROM " + this._dbSchema + "." + TABLE_SEC_ROLE + ", " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_ROLE + " " + "WHERE " + " "
				+ this._dbSchema + "." + TABLE_SEC_ROLE + ".ROLEID = " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_ROLE + ".ROLEID AND " + " ACCOUNTID = ?";
		final Serializable[] params = { accountId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		final Vector<Vector> dbresult = entry.getResultSetVector();
		final Vector<Role> result = new Vector<Role>(dbresult.size());
		for (final Vector row : dbresult) {
			Role role = this.getCacheRole(((Integer) row.elementAt(0)).intValue());
			if (role == null) {
				role = new Role(((Integer) row.elementAt(0)).intValue(), (String) row.elementAt(1), (String) row.elementAt(2));
				role.setConnect(((Boolean) row.elementAt(3)).booleanValue());
				role.setRead(((Boolean) row.elementAt(4)).booleanValue());
				role.setWrite(((Boolean) row.elementAt(5)).booleanValue());
				role.setAdmin(((Boolean) row.elementAt(6)).booleanValue());
			}
			result.add(role);
		}
		return result;
	}

	/**
	 * Before the client cache is on, each call builds new Client objects from id and name alone.
	 */
	public Vector<Client> getClientList() throws CommonSecurityException {
		if (this._clients != null && this._clients.size() > 0 && this.clientCacheOk) {
			return this._clients;
		}
		final String sql = "SELECT DISTINCT " + " CLIENTID, " + " CLIENTNAME " + "FROM " + this._dbSchema + "." + TABLE_SEC_CLIENT;
		final SQLEntry entry = new SQLEntry(this.ID, sql, null);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		final Vector<Vector> dbresult = entry.getResultSetVector();
		final Vector<Client> result = new Vector<Client>(dbresult.size());
		for (final Vector row : dbresult) {
			final Client client = new Client(((Integer) row.elementAt(0)).intValue(), (String) row.elementAt(1));
			result.add(client);
		}
		return result;
	}

	/**
	 * With a null password, the lock and password checks below are skipped and any matching
	 * account is returned.
	 */
	public Account getAccount(final Integer clientId, final String login, final String group) throws CommonSecurityException {
		return this.getAccount(clientId, login, null, group);
	}

	/**
	 * Logins match case-insensitively, so "Admin" finds "admin". A named group is looked up first
	 * and throws if missing. An account outside that group is passed over and the scan continues.
	 * With a password, a locked account fails with "Account is locked." before the password is
	 * checked.
	 */
	public Account getAccount(final Integer clientId, final String login, final String password, final String group) throws CommonSecurityException {
		final Vector<Account> accounts = this.getAccountList(clientId);
		Group grp = null;
		if (group != null) {
			grp = this.getGroup(clientId, group);
		}
		for (final Account account : accounts) {
			if (account._name.equalsIgnoreCase(login)) {
				if (group == null) {
					if (password == null) {
						return account;
					} else {
						if (account.isLocked()) {
							throw new CommonSecurityException("Account is locked.");
						}
						// The password's bytes come from the platform default charset via
						// getBytes().
						if (account.checkPassword(password.getBytes())) {
							return account;
						} else {
							throw new CommonSecurityException("Wrong password");
						}
					}
				} else {
					if (grp != null) {
						if (grp.contains(account)) {
							if (password == null) {
								return account;
							} else {
								if (account.isLocked()) {
									throw new CommonSecurityException("Account is locked.");
								}
								if (account.checkPassword(password.getBytes())) {
									return account;
								} else {
									throw new CommonSecurityException("Wrong password");
								}
							}
						}
					}
				}
			}
		}
		// Reached when no account matches the login, or none of the matches is in the named group.
		throw new CommonSecurityException("Account " + login + " does not exist in client with id " + clientId);
	}

	/**
	 * Compares ids by int value and throws, never returns null, when nothing matches.
	 */
	public Account getAccount(final Integer clientId, final Integer accountId) throws CommonSecurityException {
		final Vector<Account> accounts = this.getAccountList(clientId);
		for (final Account account : accounts) {
			if (account._accountId.intValue() == accountId.intValue()) {
				return account;
			}
		}
		throw new CommonSecurityException("Account with id " + accountId + " does not exist in client with id " + clientId);
	}

	/**
	 * Expects "<CLIENT>/<MAINGROUP>/<ACCOUNT>"; for example "1/admins/bob" gives client 1, group
	 * "admins" and account "bob". A non-numeric client part makes parseInt throw
	 * NumberFormatException. The group only has to contain the account.
	 */
	public Account getAccount(final String accountString) throws CommonSecurityException {
		final String[] split = Func.split(accountString, "/", false, true);
		if (split.length != 3) {
			throw new CommonSecurityException("Account String not in format : <CLIENT>/<MAINGROUP>/<ACCOUNT>");
		}
		final int clientId = Integer.parseInt(split[0]);
		final String groupName = split[1];
		final String accountName = split[2];
		return this.getAccount(Integer.valueOf(clientId), accountName, groupName);
	}

	/**
	 * Group names match case-sensitively, unlike account logins in getAccount.
	 */
	public Group getGroup(final Integer clientId, final String name) throws CommonSecurityException {
		final Vector<Group> groups = this.getGroupList(clientId);
		for (final Group group : groups) {
			if (group._name.equals(name)) {
				return group;
			}
		}
		throw new CommonSecurityException("Group " + name + " does not exist in client with id " + clientId);
	}

	public Group getGroup(final Integer clientId, final Integer groupId) throws CommonSecurityException {
		final Vector<Group> groups = this.getGroupList(clientId);
		for (final Group group : groups) {
			if (group._groupId.intValue() == groupId.intValue()) {
				return group;
			}
		}
		throw new CommonSecurityException("Group with id " + groupId + " does not exist in client with id " + clientId);
	}

	/**
	 * Searches only the groups the account belongs to; full is passed as updateAccount and
	 * controls whether member lists are loaded for newly built groups.
	 */
	public Group getGroup(final Integer clientId, final Integer groupId, final Integer accountId, final boolean full) throws CommonSecurityException {
		final Vector<Group> groups = this.getGroupList(clientId, accountId, full);
		for (final Group group : groups) {
			if (group._groupId.intValue() == groupId.intValue()) {
				return group;
			}
		}
		throw new CommonSecurityException("Group with id " + groupId + " does not exist in client with id " + clientId);
	}

	/**
	 * Throws when no listed client matches, instead of returning null.
	 */
	public Client getClient(final Integer clientId) throws CommonSecurityException {
		for (final Client client : this.getClientList()) {
			if (client._clientId == clientId) {
				return client;
			}
		}
		throw new CommonSecurityException("Client with id " + clientId + " not found");
	}

	public Client getClient(final String name) throws CommonSecurityException {
		for (final Client client : this.getClientList()) {
			if (client._name.equals(name)) {
				return client;
			}
		}
		throw new CommonSecurityException("Client " + name + " not found");
	}

	/**
	 * The contains check runs against the client's cached account list. The primary group must be
	 * set, because its id is read for the insert. If a link insert throws, the account row is
	 * already written and the cache is left as it was.
	 */
	public void addAccount(final Integer clientId, final Account account) throws CommonSecurityException {
		if (this.getAccountList(clientId).contains(account)) {
			return;
		}
		final String sql = "INSERT INTO " + this._dbSchema + "." + TABLE_SEC_ACCOUNT + " " + " ( " + " ACCOUNTID, " + " ACCOUNTNAME, " + " CLIENTID, " + " GIVENNAME, "
				+ " LASTNAME, " + " EMAIL, " + " TELOFFICE, " + " TELMOBILE, " + " TELPAGER, " + " LOCKED, " + " PRIMARYGROUPID, " + " PASSWORD " + " ) " + " VALUES ( " + " ?, " + " ?, " + " ?, "
				+ " ?, " + " ?, " + " ?, " + " ?, " + " ?, " + " ?, " + " ?, " + " ?, " + " ? " + " ) ";
		final Serializable[] params = { account.getId(), account.getName(), account.getClient().getId(), account.getGivenName(), account.getLastName(), account.email, account.telOffice,
				account.telMobile, account.telPager, Boolean.valueOf(account.isLocked()), account.getPrimaryGroup().getId(), account._password };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		// Each link helper first checks for an existing link row, so repeated links are not
		// inserted twice.
		for (final Group group : account.getGroups()) {
			this.linkAccountGroup(account, group);
		}
		for (final Role role : account.getRoles()) {
			this.linkAccountRole(account, role);
		}
		this.updateCache(null, null, account, null);
	}

	/**
	 * Merges one or more objects into the caches and keeps the cross-references between accounts
	 * and groups consistent. Any argument left null is skipped.
	 */
	private void updateCache(final Client client, final Group group, final Account account, final Role role) {
		if (client != null) {
			boolean found = false;
			for (int i = 0; i < this._clients.size(); i++) {
				final Client oldClient = this._clients.elementAt(i);
				if (oldClient.getId() == client.getId()) {
					// A client is replaced by the passed instance itself, not updated in place
					// with setFrom as groups, accounts and roles are.
					this._clients.setElementAt(client, i);
					found = true;
					break;
				}
			}
			if (!found) {
				this._clients.addElement(client);
			}
			// Makes sure a newly cached client has empty group and account vectors, so later
			// lookups by its id find a list.
			if (this._groups.get(client.getId()) == null) {
				this._groups.put(client.getId(), new Vector<Group>(50));
			}
			if (this._accounts.get(client.getId()) == null) {
				this._accounts.put(client.getId(), new Vector<Account>(100));
			}
		}
		if (group != null) {
			try {
				// Swaps member and role entries for their cached instances, so every list refers
				// to one object per id.
				for (int i = 0; i < group.getMembers().size(); i++) {
					final Account amember = group.getMembers().elementAt(i);
					final Account cmember = this.getCacheAccount(amember.getClient().getId(), amember.getId());
					if (cmember != null) {
						group.getMembers().setElementAt(cmember, i);
					}
				}
				for (int i = 0; i < group.getRoles().size(); i++) {
					final Role arole = group.getRoles().elementAt(i);
					final Role crole = this.getCacheRole(arole.getId());
					if (crole != null) {
						group.getRoles().setElementAt(crole, i);
					}
				}
				final Client cacheClient = this.getCacheClient(group.getClient().getId());
				if (cacheClient != null) {
					group._client = cacheClient;
				}
				Vector<Group> groups = this._groups.get(group.getClient().getId());
				if (groups == null) {
					groups = new Vector<Group>(50);
					this._groups.put(group.getClient().getId(), groups);
				}
				boolean found = false;
				for (int i = 0; i < groups.size(); i++) {
					final Group cacheGroup = groups.elementAt(i);
					if (cacheGroup.getId() == group.getId()) {
						// An existing cached group keeps its identity and copies values from the
						// new one, so references held elsewhere see the change; the new instance
						// is stored only when no cached group has its id.
						cacheGroup.setFrom(group);
						found = true;
						break;
					}
				}
				if (!found) {
					groups.addElement(group);
				}
				Vector<Account> accounts = this._accounts.get(group.getClient().getId());
				for (int i = 0; i < accounts.size(); i++) {
					final Account member = accounts.elementAt(i);
					// The three branches handle each cached account. Listed in the account but
					// missing from the group's members: dropped from the account. Listed in both:
					// the account's copy is refreshed. In the members only: added to the account.
					// An account in neither matches no group in the inner loop, so nothing
					// changes.
					if (member.isIn(group) && !group.contains(member)) {
						member.removeFromGroup(group);
					} else if (member.isIn(group) || !group.contains(member)) {
						for (int j = 0; j < member.getGroups().size(); j++) {
							final Group existing = member.getGroups().elementAt(j);
							if (group.getId() == existing.getId()) {
								member.getGroups().elementAt(j).setFrom(group);
								break;
							}
						}
					} else {
						member.addToGroup(group);
					}
				}
			} catch (final Exception ex) {
			}
		}
		if (account != null) {
			try {
				// Replaces each of the account's groups with the cached instance of the same
				// client and id, when one exists.
				for (int i = 0; i < account.getGroups().size(); i++) {
					final Group agroup = account.getGroups().elementAt(i);
					final Group cgroup = this.getCacheGroup(agroup.getClient().getId(), agroup.getId());
					if (cgroup != null) {
						account.getGroups().setElementAt(cgroup, i);
					}
					// The primary group, if any, is swapped for the cached instance only when it is
					// also one of the account's groups.
					if (cgroup != null && account.getPrimaryGroup() != null && account.getPrimaryGroup().getId() == cgroup.getId()) {
						account.setPrimaryGroup(cgroup);
					}
				}
				for (int i = 0; i < account.getRoles().size(); i++) {
					final Role arole = account.getRoles().elementAt(i);
					final Role crole = this.getCacheRole(arole.getId());
					if (crole != null) {
						account.getRoles().setElementAt(crole, i);
					}
				}
				final Client cacheClient = this.getCacheClient(account.getClient().getId());
				if (cacheClient != null) {
					account._client = cacheClient;
				}
				Vector<Account> accounts = this._accounts.get(account.getClient().getId());
				if (accounts == null) {
					accounts = new Vector<Account>(50);
					this._accounts.put(account.getClient().getId(), accounts);
				}
				boolean found = false;
				// As with groups, an existing cached account copies the new values with setFrom
				// and keeps its identity.
				for (int i = 0; i < accounts.size(); i++) {
					final Account cacheAccount = accounts.elementAt(i);
					if (cacheAccount.getId() == account.getId()) {
						accounts.elementAt(i).setFrom(account);
						found = true;
						break;
					}
				}
				if (!found) {
					accounts.addElement(account);
				}
				final Vector<Group> groups = this._groups.get(account.getClient().getId());
				for (int i = 0; i < groups.size(); i++) {
					final Group candidate = groups.elementAt(i);
					// Mirror of the group case. A cached group that lists the account while the
					// account does not list the group loses it as a member. One that lists it as a
					// member is refreshed. A group the account lists but that lacks it gains it.
					if (candidate.contains(account) && !account.isIn(candidate)) {
						candidate.delMember(account);
					} else if (candidate.contains(account) || !account.isIn(candidate)) {
						for (int j = 0; j < candidate.getMembers().size(); j++) {
							final Account existing = candidate.getMembers().elementAt(j);
							if (account.getId() == existing.getId()) {
								candidate.getMembers().elementAt(j).setFrom(account);
								break;
							}
						}
					} else {
						candidate.addMember(account);
					}
				}
			} catch (final Exception ex) {
			}
		}
		// Roles have no links to reconcile here; they are just merged by id.
		if (role != null) {
			boolean found = false;
			for (int i = 0; i < this._roles.size(); i++) {
				final Role cacheRole = this._roles.elementAt(i);
				if (cacheRole.getId() == role.getId()) {
					this._roles.elementAt(i).setFrom(role);
					found = true;
					break;
				}
			}
			if (!found) {
				this._roles.addElement(role);
			}
		}
		return;
	}

	/**
	 * Removes objects from the caches by id and strips removed groups or accounts from every
	 * cached account or group of the same client. Exceptions in the group and account parts are
	 * caught and ignored.
	 */
	private void rmFromCache(final Client client, final Group group, final Account account, final Role role) {
		if (client != null) {
			for (int i = 0; i < this._clients.size(); i++) {
				final Client oldClient = this._clients.elementAt(i);
				if (oldClient.getId() == client.getId()) {
					this._clients.removeElementAt(i);
					break;
				}
			}
			// Dropping the client's group vector means getCacheGroup returns null for all of its
			// groups.
			this._groups.remove(Integer.valueOf(client.getId()));
		}
		if (group != null) {
			try {
				Vector<Group> groups = this._groups.get(group.getClient().getId());
				for (int i = 0; i < groups.size(); i++) {
					final Group oldGroup = groups.elementAt(i);
					if (oldGroup.getId() == group.getId()) {
						groups.removeElementAt(i);
						break;
					}
				}
				Vector<Account> accounts = this._accounts.get(group.getClient().getId());
				for (int i = 0; i < accounts.size(); i++) {
					final Account member = accounts.elementAt(i);
					// Called on every cached account of the client, whether or not it lists the
					// group.
					member.removeFromGroup(group);
				}
			} catch (final Exception ex) {
			}
		}
		if (account != null) {
			try {
				Vector<Account> accounts = this._accounts.get(account.getClient().getId());
				for (int i = 0; i < accounts.size(); i++) {
					final Account oldAccount = accounts.elementAt(i);
					if (oldAccount.getId() == account.getId()) {
						accounts.removeElementAt(i);
						break;
					}
				}
				final Vector<Group> groups = this._groups.get(account.getClient().getId());
				for (int i = 0; i < groups.size(); i++) {
					final Group cachedGroup = groups.elementAt(i);
					// Called on every cached group of the client, whether or not it lists the
					// account.
					cachedGroup.delMember(account);
				}
			} catch (final Exception ex) {
			}
		}
		if (role != null) {
			for (int i = 0; i < this._roles.size(); i++) {
				final Role oldRole = this._roles.elementAt(i);
				if (oldRole.getId() == role.getId()) {
					this._roles.removeElementAt(i);
					// Returning ends the method, since the role part is the last one to run.
					return;
				}
			}
		}
	}

	/**
	 * Reads the single count value from the first row and first column; any count above zero means
	 * the link exists.
	 */
	protected boolean hasLinkAccountGroup(final int accountId, final int groupId) throws CommonSecurityException {
		final String sql = "SELECT " + " COUNT(*) FROM " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_GROUP + " " + "WHERE " + " ACCOUNTID = ? AND " + " GROUPID = ? ";
		final Serializable[] params = { accountId, groupId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		// COUNT(*) comes as a BigDecimal or a Long, depending on the database.
		return ((Number) entry.getValueAt(0, 0)).intValue() > 0;
	}

	/**
	 * The link row is inserted only when the count query finds none, so repeated calls leave one
	 * row per pair.
	 */
	protected void linkAccountGroup(final Account account, final Group group) throws CommonSecurityException {
		if (this.hasLinkAccountGroup(account.getId(), group.getId())) {
			return;
		}
		final String sql = "INSERT INTO " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_GROUP + " " + " ( " + " ACCOUNTID, " + " GROUPID " + " ) " + " VALUES ( " + " ?, "
				+ " ? " + " ) ";
		final Serializable[] params = { account.getId(), group.getId() };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
	}

	/**
	 * Does nothing when no link row exists, so unlinking an absent pair does not fail.
	 */
	protected void unLinkAccountGroup(final int accountId, final int groupId) throws CommonSecurityException {
		if (!this.hasLinkAccountGroup(accountId, groupId)) {
			return;
		}
		final String sql = "DELETE FROM " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_GROUP + " " + "WHERE " + " ACCOUNTID = ? AND " + " GROUPID = ?";
		final Serializable[] params = { accountId, groupId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
	}

	/**
	 * Same count query as hasLinkAccountGroup, against the account-role table.
	 */
	protected boolean hasLinkAccountRole(final int accountId, final int roleId) throws CommonSecurityException {
		final String sql = "SELECT " + " COUNT(*) FROM " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_ROLE + " " + "WHERE " + " ACCOUNTID = ? AND " + " ROLEID = ? ";
		final Serializable[] params = { accountId, roleId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		return ((Number) entry.getValueAt(0, 0)).intValue() > 0;
	}

	/**
	 * Telephone numbers are matched as exact strings in TELNUMBER.
	 */
	protected boolean hasLinkAccountNumber(final int accountId, final String number) throws CommonSecurityException {
		final String sql = "SELECT " + " COUNT(*) FROM " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_TELLIST + " " + "WHERE " + " ACCOUNTID = ? AND " + " TELNUMBER = ? ";
		final Serializable[] params = { accountId, number };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		return ((Number) entry.getValueAt(0, 0)).intValue() > 0;
	}

	/**
	 * Skips the insert when the account-role pair is already linked.
	 */
	protected void linkAccountRole(final Account account, final Role role) throws CommonSecurityException {
		if (this.hasLinkAccountRole(account.getId(), role.getId())) {
			return;
		}
		final String sql = "INSERT INTO " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_ROLE + " " + " ( " + " ACCOUNTID, " + " ROLEID " + " ) " + " VALUES ( " + " ?, "
				+ " ? " + " ) ";
		final Serializable[] params = { account.getId(), role.getId() };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
	}

	/**
	 * Skips the insert when the account already has this number.
	 */
	protected void linkAccountNumber(final int accountId, final String number) throws CommonSecurityException {
		if (this.hasLinkAccountNumber(accountId, number)) {
			return;
		}
		final String sql = "INSERT INTO " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_TELLIST + " " + " ( " + " ACCOUNTID, " + " TELNUMBER " + " ) " + " VALUES ( " + " ?, "
				+ " ? " + " ) ";
		final Serializable[] params = { accountId, number };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
	}

	/**
	 * Does nothing when the account-role pair is not linked.
	 */
	protected void unLinkAccountRole(final int accountId, final int roleId) throws CommonSecurityException {
		if (!this.hasLinkAccountRole(accountId, roleId)) {
			return;
		}
		final String sql = "DELETE FROM " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_ROLE + " " + "WHERE " + " ACCOUNTID = ? AND " + " ROLEID = ?";
		final Serializable[] params = { accountId, roleId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
	}

	/**
	 * Does nothing when the number is not linked to the account.
	 */
	protected void unLinkAccountNumber(final int accountId, final String number) throws CommonSecurityException {
		if (!this.hasLinkAccountNumber(accountId, number)) {
			return;
		}
		final String sql = "DELETE FROM " + this._dbSchema + "." + TABLE_SECM_ACCOUNT_TELLIST + " " + "WHERE " + " ACCOUNTID = ? AND " + " TELNUMBER = ?";
		final Serializable[] params = { accountId, number };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
	}

	/**
	 * Same count query, against the group-role table.
	 */
	protected boolean hasLinkGroupRole(final int groupId, final int roleId) throws CommonSecurityException {
		final String sql = "SELECT " + " COUNT(*) FROM " + this._dbSchema + "." + TABLE_SECM_GROUP_ROLE + " " + "WHERE " + " GROUPID = ? AND " + " ROLEID = ? ";
		final Serializable[] params = { groupId, roleId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		return ((Number) entry.getValueAt(0, 0)).intValue() > 0;
	}

	/**
	 * Skips the insert when the group-role pair is already linked.
	 */
	protected void linkGroupRole(final Group group, final Role role) throws CommonSecurityException {
		if (this.hasLinkGroupRole(group.getId(), role.getId())) {
			return;
		}
		final String sql = "INSERT INTO " + this._dbSchema + "." + TABLE_SECM_GROUP_ROLE + " " + " ( " + " GROUPID, " + " ROLEID " + " ) " + " VALUES ( " + " ?, "
				+ " ? " + " ) ";
		final Serializable[] params = { group.getId(), role.getId() };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
	}

	/**
	 * Does nothing when the group-role pair is not linked.
	 */
	protected void unLinkGroupRole(final int groupId, final int roleId) throws CommonSecurityException {
		if (!this.hasLinkGroupRole(groupId, roleId)) {
			return;
		}
		final String sql = "DELETE FROM " + this._dbSchema + "." + TABLE_SECM_GROUP_ROLE + " " + "WHERE " + " GROUPID = ? AND " + " ROLEID = ?";
		final Serializable[] params = { groupId, roleId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
	}

	/**
	 * The group row is written first. Then each member is linked to the group and each role to the
	 * group, and finally the cache is updated.
	 */
	public void addGroup(final Integer clientId, final Group group) throws CommonSecurityException {
		if (this.getGroupList(clientId).contains(group)) {
			return;
		}
		final String sql = "INSERT INTO " + this._dbSchema + "." + TABLE_SEC_GROUP + " " + " ( " + " GROUPID, " + " GROUPNAME, " + " CLIENTID, " + " EMAIL, "
				+ " TELOFFICE, " + " TELMOBILE, " + " TELPAGER " + " ) " + " VALUES ( " + " ?, " + " ?, " + " ?, " + " ?, " + " ?, " + " ?, " + " ? " + " ) ";
		final Serializable[] params = { group.getId(), group.getName(), group.getClient().getId(), group.getEmail(), group.getTelOffice(), group.getTelMobile(), group.getTelPager() };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		for (final Account account : group.getMembers()) {
			this.linkAccountGroup(account, group);
		}
		for (final Role role : group.getRoles()) {
			this.linkGroupRole(group, role);
		}
		this.updateCache(null, group, null, null);
	}

	/**
	 * Skipped when the client list already contains the client; otherwise only the id and name are
	 * stored.
	 */
	public void addClient(final Client client) throws CommonSecurityException {
		if (this.getClientList().contains(client)) {
			return;
		}
		final String sql = "INSERT INTO " + this._dbSchema + "." + TABLE_SEC_CLIENT + " " + " ( " + " CLIENTID, " + " CLIENTNAME " + " ) " + " VALUES ( " + " ?, " + " ? "
				+ " ) ";
		final Serializable[] params = { client.getId(), client.getName() };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		this.updateCache(client, null, null, null);
	}

	/**
	 * Skipped when the role list already contains the role; the four permission flags are stored
	 * as Booleans.
	 */
	public void addRole(final Role role) throws CommonSecurityException {
		if (this.getRoleList().contains(role)) {
			return;
		}
		final String sql = "INSERT INTO " + this._dbSchema + "." + TABLE_SEC_ROLE + " " + " ( " + " ROLEID, " + " ROLENAME, " + " ROLEDESCRIPTION, " + " CONNECT, "
				+ " READ, " + " WRITE, " + " ADMIN " + " ) " + " VALUES ( " + " ?, " + " ?, " + " ?, " + " ?, " + " ?, " + " ?, " + " ? " + " ) ";
		final Serializable[] params = { role.getId(), role.getName(), role.getDescription(), Boolean.valueOf(role.canConnect()), Boolean.valueOf(role.canRead()), Boolean.valueOf(role.canWrite()),
				Boolean.valueOf(role.isAdmin()) };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		this.updateCache(null, null, null, role);
	}

	/**
	 * The UPDATE keys on the old ids and never changes ACCOUNTID, while the link rows use
	 * newAccount.getId(), so both ids must be the same. Every old link is removed, then every new
	 * one is added. With old groups {1,2} and new groups {2,3}, links 1 and 2 are deleted and
	 * links 2 and 3 inserted.
	 */
	public void chAccount(final Integer clientId, final Integer accountId, final Account newAccount) throws CommonSecurityException {
		final Client client = this.getClient(clientId);
		if (client == null) {
			throw new CommonSecurityException("Client with id=" + clientId + " not found");
		}
		final Account account = this.getAccount(clientId, accountId);
		if (account == null) {
			throw new CommonSecurityException("Account with id=" + accountId + " not found");
		}
		final String sql = "UPDATE " + this._dbSchema + "." + TABLE_SEC_ACCOUNT + " SET " + " ACCOUNTNAME = ?, " + " CLIENTID = ?, " + " GIVENNAME = ?, "
				+ " LASTNAME = ?, " + " EMAIL = ?, " + " TELOFFICE = ?, " + " TELMOBILE = ?, " + " TELPAGER = ?, " + " LOCKED = ?, " + " PRIMARYGROUPID = ?, " + " PASSWORD = ? " + "WHERE "
				+ " ACCOUNTID = ? AND " + " CLIENTID  = ?";
		final Serializable[] params = { newAccount.getName(), newAccount.getClient().getId(), newAccount.getGivenName(), newAccount.getLastName(), newAccount.email, newAccount.telOffice,
				newAccount.telMobile, newAccount.telPager, Boolean.valueOf(newAccount.isLocked()), newAccount.getPrimaryGroup().getId(), newAccount._password, accountId, clientId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		for (final Group group : account.getGroups()) {
			this.unLinkAccountGroup(account.getId(), group.getId());
		}
		for (final Role role : account.getRoles()) {
			this.unLinkAccountRole(account.getId(), role.getId());
		}
		for (final Group group : newAccount.getGroups()) {
			this.linkAccountGroup(newAccount, group);
		}
		for (final Role role : newAccount.getRoles()) {
			this.linkAccountRole(newAccount, role);
		}
		for (final String number : account.getNumberList()) {
			this.unLinkAccountNumber(account.getId(), number);
		}
		for (final String number : newAccount.getNumberList()) {
			this.linkAccountNumber(newAccount.getId(), number);
		}
		// Copies the new values into the cached instance before updateCache, so objects that
		// reference that account see them.
		account.setFrom(newAccount);
		this.updateCache(null, null, newAccount, null);
	}

	/**
	 * Updates the row keyed by the old ids, then rebuilds member and role links: with old members
	 * {4,5} and new members {5,6}, links 4 and 5 go and links 5 and 6 are written.
	 */
	public void chGroup(final Integer clientId, final Integer groupId, final Group newGroup) throws CommonSecurityException {
		final Client client = this.getClient(clientId);
		if (client == null) {
			throw new CommonSecurityException("Client with id=" + clientId + " not found");
		}
		final Group group = this.getGroup(clientId, groupId);
		if (group == null) {
			throw new CommonSecurityException("Group with id=" + groupId + " not found");
		}
		final String sql = "UPDATE " + this._dbSchema + "." + TABLE_SEC_GROUP + " SET " + " GROUPNAME = ?, " + " CLIENTID = ?, " + " EMAIL = ?, " + " TELOFFICE = ?, "
				+ " TELMOBILE = ?, " + " TELPAGER = ? " + "WHERE " + " GROUPID = ? AND " + " CLIENTID  = ?";
		final Serializable[] params = { newGroup.getName(), newGroup.getClient().getId(), newGroup.getEmail(), newGroup.getTelOffice(), newGroup.getTelMobile(), newGroup.getTelPager(), groupId, clientId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		for (final Account account : group.getMembers()) {
			this.unLinkAccountGroup(account.getId(), group.getId());
		}
		for (final Role role : group.getRoles()) {
			this.unLinkGroupRole(group.getId(), role.getId());
		}
		for (final Account account : newGroup.getMembers()) {
			this.linkAccountGroup(account, newGroup);
		}
		for (final Role role : newGroup.getRoles()) {
			this.linkGroupRole(newGroup, role);
		}
		group.setFrom(newGroup);
		this.updateCache(null, newGroup, null, null);
	}

	/**
	 * Only CLIENTNAME is written; updateCache then puts newClient in place of the cached entry
	 * with the same id.
	 */
	public void chClient(final Integer clientId, final Client newClient) throws CommonSecurityException {
		final Client client = this.getClient(clientId);
		if (client == null) {
			throw new CommonSecurityException("Client with id=" + clientId + " not found");
		}
		final String sql = "UPDATE " + this._dbSchema + "." + TABLE_SEC_CLIENT + " SET " + " CLIENTNAME = ? " + "WHERE " + " CLIENTID = ? ";
		final Serializable[] params = { newClient.getName(), clientId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		this.updateCache(newClient, null, null, null);
	}

	/**
	 * Deletes the account's links and row, then removes the account from the cache and from every
	 * cached group's member list.
	 */
	public void rmAccount(final Integer clientId, final Integer accountId) throws CommonSecurityException {
		final Client client = this.getClient(clientId);
		if (client == null) {
			throw new CommonSecurityException("Client with id=" + clientId + " not found");
		}
		final Account account = this.getAccount(clientId, accountId);
		if (account == null) {
			throw new CommonSecurityException("Account with id=" + accountId + " not found");
		}
		// Link rows are deleted before the account row. If one of these deletes throws, the
		// account row and the cache stay as they were.
		for (final Group group : account.getGroups()) {
			this.unLinkAccountGroup(account.getId(), group.getId());
		}
		for (final Role role : account.getRoles()) {
			this.unLinkAccountRole(account.getId(), role.getId());
		}
		for (final String number : account.getNumberList()) {
			this.unLinkAccountNumber(account.getId(), number);
		}
		final String sql = "DELETE FROM " + this._dbSchema + "." + TABLE_SEC_ACCOUNT + " " + "WHERE " + " ACCOUNTID = ? AND " + " CLIENTID  = ?";
		final Serializable[] params = { accountId, clientId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		this.rmFromCache(null, null, account, null);
	}

	/**
	 * Members' links and role links are removed, then the group row, then the cache entries.
	 * rmFromCache also strips the group from every cached account of the client.
	 */
	public synchronized void rmGroup(final Integer clientId, final Integer groupId) throws CommonSecurityException {
		final Client client = this.getClient(clientId);
		if (client == null) {
			throw new CommonSecurityException("Client with id=" + clientId + " not found");
		}
		final Group group = this.getGroup(clientId, groupId);
		if (group == null) {
			throw new CommonSecurityException("Group with id=" + groupId + " not found");
		}
		for (final Account account : group.getMembers()) {
			this.unLinkAccountGroup(account.getId(), group.getId());
		}
		for (final Role role : group.getRoles()) {
			this.unLinkGroupRole(group.getId(), role.getId());
		}
		final String sql = "DELETE FROM " + this._dbSchema + "." + TABLE_SEC_GROUP + " " + "WHERE " + " GROUPID = ? AND " + " CLIENTID  = ?";
		final Serializable[] params = { groupId, clientId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		this.rmFromCache(null, group, null, null);
	}

	/**
	 * Refuses while the client still has accounts or groups. For example, 0 accounts and 2 groups
	 * throws "There are still 2 groups in client ...".
	 */
	public synchronized void rmClient(final Integer clientId) throws CommonSecurityException {
		final Client client = this.getClient(clientId);
		if (client == null) {
			throw new CommonSecurityException("Client with id=" + clientId + " not found");
		}
		final int numAccounts = this.getAccountList(clientId).size();
		if (numAccounts > 0) {
			throw new CommonSecurityException("There are still " + numAccounts + " accounts in client " + clientId);
		}
		final int numGroups = this.getGroupList(clientId).size();
		if (numGroups > 0) {
			throw new CommonSecurityException("There are still " + numGroups + " groups in client " + clientId);
		}
		final String sql = "DELETE FROM " + this._dbSchema + "." + TABLE_SEC_CLIENT + " " + "WHERE " + " CLIENTID  = ?";
		final Serializable[] params = { clientId };
		final SQLEntry entry = new SQLEntry(this.ID, sql, params);
		this.execute(entry);
		entry.firstResult();
		if (entry.getException() != null) {
			throw new CommonSecurityException(entry.getExceptionMessage());
		}
		this.rmFromCache(client, null, null, null);
	}

	/**
	 * Returns null while the client cache is off, so callers fall back to getClient.
	 */
	private Client getCacheClient(final int clientId) {
		if (!this.clientCacheOk) {
			return null;
		}
		for (final Client client : this._clients) {
			if (client.getId() == clientId) {
				return client;
			}
		}
		return null;
	}

	/**
	 * Returns null while the role cache is off, so callers build new Role objects.
	 */
	private Role getCacheRole(final int roleId) {
		if (!this.roleCacheOk) {
			return null;
		}
		for (final Role role : this._roles) {
			if (role.getId() == roleId) {
				return role;
			}
		}
		return null;
	}

	/**
	 * Unlike the client and role lookups, this does not check a flag, so groups put into the cache
	 * during start() are reused before groupCacheOk is set.
	 */
	private Group getCacheGroup(final int clientId, final int groupId) {
		final Vector<Group> groups = this._groups.get(Integer.valueOf(clientId));
		if (groups == null) {
			return null;
		}
		for (final Group group : groups) {
			if (group.getId() == groupId) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Also ignores the cache flag, which lets accounts built while groups load in start() be found
	 * again when accounts load.
	 */
	private Account getCacheAccount(final int clientId, final int accountId) {
		final Vector<Account> accounts = this._accounts.get(Integer.valueOf(clientId));
		if (accounts == null) {
			return null;
		}
		for (final Account account : accounts) {
			if (account.getId() == accountId) {
				return account;
			}
		}
		return null;
	}
}

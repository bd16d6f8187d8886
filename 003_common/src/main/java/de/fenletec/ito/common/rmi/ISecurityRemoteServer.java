/*
 * Remote interface that adds session handling and the administration of accounts, groups, clients
 * and roles to IRemoteServer. connect returns an Integer, and every other method here takes an
 * Integer session id first. Account, group and role calls, and one disconnect overload, also take
 * a second Integer sid, while client and session calls do not. Arguments and results cross RMI, so
 * they must be serializable or remote.
 */
package de.fenletec.ito.common.rmi;

import de.fenletec.ito.common.security.Account;
import de.fenletec.ito.common.security.Client;
import de.fenletec.ito.common.security.CommonSecurityException;
import de.fenletec.ito.common.security.Group;
import de.fenletec.ito.common.security.Role;
import de.fenletec.ito.common.security.Session;

import java.rmi.RemoteException;
import java.util.Vector;

public interface ISecurityRemoteServer extends IRemoteServer {
	/**
	 * Takes the credentials together with the client id, host and version string, and returns an
	 * Integer of the type that every other call takes as sessionId.
	 */
	public Integer connect(Integer clientId, String name, String password, String host, String version) throws RemoteException;

	public void disconnect(Integer sessionId) throws RemoteException;

	/**
	 * The overload with sid follows the same sessionId-plus-sid pattern as the account and group
	 * calls.
	 */
	public void disconnect(Integer sessionId, Integer sid) throws RemoteException;

	public boolean ping(Integer sessionId) throws RemoteException;

	/**
	 * The returned Vector is serialized whole for the caller, so every element must be
	 * serializable too.
	 */
	public Vector<Account> getAccountList(Integer sessionId, Integer sid) throws RemoteException;

	public Vector<Group> getGroupList(Integer sessionId, Integer sid) throws RemoteException;

	/**
	 * Client calls take no sid, unlike the account, group and role calls.
	 */
	public Vector<Client> getClientList(Integer sessionId) throws RemoteException;

	public Vector<Role> getRoleList(Integer sessionId, Integer sid) throws RemoteException;

	public Account getAccount(Integer sessionId, Integer id, Integer sid) throws RemoteException;

	public Account getAccount(Integer sessionId, String name, String groupName, Integer sid) throws RemoteException;

	public Group getGroup(Integer sessionId, Integer id, Integer sid) throws RemoteException;

	public Group getGroup(Integer sessionId, String name, Integer sid) throws RemoteException;

	public Client getClient(Integer sessionId, Integer id) throws RemoteException;

	public void addAccount(Integer sessionId, Account account, Integer sid) throws RemoteException;

	public void addGroup(Integer sessionId, Group group, Integer sid) throws RemoteException;

	public void addClient(Integer sessionId, Client client) throws RemoteException;

	/**
	 * Each ch method takes both the id of the existing record and the replacement object.
	 */
	public void chAccount(Integer sessionId, Integer id, Account account, Integer sid) throws RemoteException;

	public void chGroup(Integer sessionId, Integer id, Group group, Integer sid) throws RemoteException;

	public void chClient(Integer sessionId, Integer id, Client client) throws RemoteException;

	public void rmAccount(Integer sessionId, Integer id, Integer sid) throws RemoteException;

	public void rmGroup(Integer sessionId, Integer id, Integer sid) throws RemoteException;

	public void rmClient(Integer sessionId, Integer id) throws RemoteException;

	/**
	 * Overloads the no-argument stop of IRemoteServer with a session id.
	 */
	public void stop(Integer sessionId) throws RemoteException;

	/**
	 * The only method in this interface that declares CommonSecurityException besides
	 * RemoteException.
	 */
	public Session getSession(Integer sessionId) throws RemoteException, CommonSecurityException;

	public Vector<Session> getSessions(Integer sessionId) throws RemoteException;

	public int getSessionCount(Integer sessionId) throws RemoteException;
}

/*
 * Declares the user administration service: a start/stop lifecycle, listing, lookup, adding,
 * changing and removing of accounts, groups and clients, a role list and a log4j Logger. Many
 * operations take a session id, as ISessionManager.connect returns, while the client and role
 * lists, lookups by plain name and addClient take none. Every method except stop and getLogger
 * declares CommonSecurityException for its failures.
 */
package de.fenletec.ito.common.security;

import java.util.Vector;

import org.apache.log4j.Logger;

public interface IUserManager {
    public void start() throws CommonSecurityException;

    public void stop();

    public Vector<Account> getAccountList(Integer sessionId) throws CommonSecurityException;

    public Vector<Group> getGroupList(Integer sessionId) throws CommonSecurityException;

    public Vector<Client> getClientList() throws CommonSecurityException;

    public Vector<Role> getRoleList() throws CommonSecurityException;

    /**
     * Takes the password as text, unlike Account.checkPassword, which takes bytes; this overload
     * adds a host string to the name and password.
     */
    public Account getAccount(Integer sessionId, String userName, String pswd, String host)
            throws CommonSecurityException;

    public Account getAccount(Integer sessionId, String userName, String pswd) throws CommonSecurityException;

    public Account getAccount(Integer sessionId, Integer userId) throws CommonSecurityException;

    public Account getAccount(String name) throws CommonSecurityException;

    public Group getGroup(Integer sessionId, String groupName) throws CommonSecurityException;

    public Group getGroup(Integer sessionId, Integer groupId) throws CommonSecurityException;

    public Client getClient(Integer sessionId) throws CommonSecurityException;

    public Client getClient(String clientName) throws CommonSecurityException;

    public void addAccount(Integer sessionId, Account acount) throws CommonSecurityException;

    public void addGroup(Integer sessionId, Group group) throws CommonSecurityException;

    public void addClient(Client client) throws CommonSecurityException;

    /**
     * The account to change is named by its id, and the replacement data comes as a separate
     * Account object; chGroup follows the same pattern.
     */
    public void chAccount(Integer sessionId, Integer accountId, Account account) throws CommonSecurityException;

    public void chGroup(Integer sessionId, Integer groupId, Group group) throws CommonSecurityException;

    public void chClient(Integer sessionId, Client client) throws CommonSecurityException;

    public void rmAccount(Integer sessionId, Integer accountId) throws CommonSecurityException;

    public void rmGroup(Integer sessionId, Integer groupId) throws CommonSecurityException;

    public void rmClient(Integer sessionId) throws CommonSecurityException;

    public Logger getLogger();
}

/*
 * Group is a named set of accounts within a client whose roles grant rights to its members and
 * whose contact fields serve as fallbacks for Account getters. Membership is mirrored with
 * Account: addMember and delMember call Account.addToGroup and removeFromGroup, which call back
 * here, and the contains/isIn checks stop that after one round. The id is the hash of
 * "<clientId>/<name>" at construction, and equality uses that id plus the client id. Four default
 * groups, each with its default role, are cached in static fields and rebuilt when requested for a
 * different client.
 */
package de.fenletec.ito.common.security;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Eine Gruppe ist eine Verwaltungseinheit von Accounts. Also eine Gruppe
 * von Benutzern. Z.B. "Beleuchtung" ist eine Gruppe von Usern, die zustaendig
 * sind das Beleuchtungssystem zu warten.
 */
public class Group implements Serializable {
    public static final String GROUP_ADMIN = "Admin";

    public static final String GROUP_RO = "ReadOnly";

    public static final String GROUP_RW = "ReadWrite";

    public static final String GROUP_CO = "ConnectOnly";

    protected String _name;

    protected Vector<Account> _members;

    protected Client _client;

    protected Vector<Role> _roles;

    protected String email;

    protected String telOffice;

    protected String telMobile;

    protected String telPager;

    /**
     * Derived by newId at construction or passed in; together with the client id it decides
     * equals, and renameTo leaves it unchanged.
     */
    protected Integer _groupId;

    /**
     * One cached instance per default kind, each tied to the client it was last requested for.
     */
    private static Group _defaultAdminGroup;

    private static Group _defaultRwGroup;

    private static Group _defaultRoGroup;

    private static Group _defaultCoGroup;

    public Group(String name) {
        this(name, new Vector<Account>());
    }

    public Group(String name, Vector<Account> members) {
        this(name, Client.getDefaultClient(), members);
    }

    public Group(String name, Client client) {
        this(name, client, new Vector(0));
    }

    /**
     * The given vector becomes the member list as is, and the accounts in it are not told about
     * this group until addMember or Account.addToGroup runs. _name and _client must be set before
     * newId: name "Admin" in client 0 hashes "0/Admin".
     */
    public Group(String name, Client client, Vector members) {
        _name = name;
        _client = client;
        _members = members;
        _groupId = newId();
        _roles = new Vector<Role>(1);
    }

    /**
     * Takes a known id and starts with no members and no roles.
     */
    public Group(int groupId, String name, Client client) {
        _groupId = groupId;
        _name = name;
        _client = client;
        _members = new Vector<Account>(0);
        _roles = new Vector<Role>(1);
    }

    protected Integer newId() {
        return toString().hashCode();
    }

    public Client getClient() {
        return _client;
    }

    public void addRole(Role role) {
        _roles.addElement(role);
    }

    public boolean hasRole(Role aRole) {
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            if (role.equals(aRole)) {
                return true;
            }
        }
        return false;
    }

    public void rmRole(Role aRole) {
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            if (role.equals(aRole)) {
                _roles.removeElement(role);
                return;
            }
        }
    }

    /**
     * Matches by Account.equals, that is the same account id in the same client id.
     */
    public boolean contains(Account account) {
        for (Enumeration<Account> e = _members.elements(); e.hasMoreElements();) {
            Account member = e.nextElement();
            if (member.equals(account)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds to the member list if missing, then lets the account add this group; Account.addToGroup
     * then sees contains true and does not call back. If the account had no primary group, this
     * group becomes it.
     */
    public void addMember(Account account) {
        if (!contains(account)) {
            _members.addElement(account);
        }
        if (!account.isIn(this)) {
            account.addToGroup(this);
        }
    }

    /**
     * Removing from _members first makes contains false, so Account.removeFromGroup, which may
     * promote another primary group, does not call back here.
     */
    public void delMember(Account account) {
        if (_members.contains(account)) {
            _members.removeElement(account);
        }
        if (account.isIn(this)) {
            account.removeFromGroup(this);
        }
    }

    public Vector<Role> getRoles() {
        return _roles;
    }

    /**
     * Privileg access rights.
     */
    public boolean canConnect() {
        // Only this group's own roles count; the first role granting the right returns true, and a
        // group without roles gives false.
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            if (role.canConnect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Privileg access rights.
     */
    public boolean canRead() {
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            if (role.canRead()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Privileg access rights.
     */
    public boolean canWrite() {
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            if (role.canWrite()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAdmin() {
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            if (role.isAdmin()) {
                return true;
            }
        }
        return false;
    }

    public int getId() {
        return _groupId;
    }

    public String getName() {
        return _name;
    }

    /**
     * Rebuilds the Admin group with the default admin role whenever none is cached or the cached
     * one belongs to another client; alternating clients yields a fresh group each time, and
     * members added to the earlier instance are not carried over.
     */
    public static Group getDefaultAdminGroup(Client client) {
        if (_defaultAdminGroup == null || !_defaultAdminGroup.getClient().equals(client)) {
            _defaultAdminGroup = new Group(GROUP_ADMIN, client);
            Role role = Role.getDefaultAdminRole();
            _defaultAdminGroup.addRole(role);
        }
        return _defaultAdminGroup;
    }

    /**
     * Same caching rule as getDefaultAdminGroup, for the read-write group and role.
     */
    public static Group getDefaultRwGroup(Client client) {
        if (_defaultRwGroup == null || !_defaultRwGroup.getClient().equals(client)) {
            _defaultRwGroup = new Group(GROUP_RW, client);
            Role role = Role.getDefaultRwRole();
            _defaultRwGroup.addRole(role);
        }
        return _defaultRwGroup;
    }

    public static Group getDefaultRoGroup(Client client) {
        if (_defaultRoGroup == null || !_defaultRoGroup.getClient().equals(client)) {
            _defaultRoGroup = new Group(GROUP_RO, client);
            Role role = Role.getDefaultRoRole();
            _defaultRoGroup.addRole(role);
        }
        return _defaultRoGroup;
    }

    public static Group getDefaultCoGroup(Client client) {
        if (_defaultCoGroup == null || !_defaultCoGroup.getClient().equals(client)) {
            _defaultCoGroup = new Group(GROUP_CO, client);
            Role role = Role.getDefaultCoRole();
            _defaultCoGroup.addRole(role);
        }
        return _defaultCoGroup;
    }

    /**
     * Return true if this group is same as obj. Same is defined as same group
     * id, inside same client.
     */
    public boolean equals(Object obj) {
        // Identity first; otherwise another Group with the same group id and the same client id is
        // equal even under a different name.
        if (super.equals(obj)) {
            return true;
        }
        if (!(obj instanceof Group) || (((Group) obj)._groupId.intValue() != _groupId.intValue())
                || ((Group) obj).getClient().getId() != _client.getId()) {
            return false;
        }
        return true;
    }

    /**
     * create a new group similar to this, with another name.
     */
    public Group createLike(String name) {
        // The copy lives in the same client under the new name, so its derived id differs. Each
        // member is added through addMember, which also puts the new group into that account's own
        // list and makes it primary for accounts that had none; roles are shared, not duplicated.
        Group group = new Group(name, _client);
        for (Enumeration<Account> e = _members.elements(); e.hasMoreElements();) {
            Account ac = e.nextElement();
            group.addMember(ac);
        }
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            group.addRole(role);
        }
        return group;
    }

    /**
     * create a new group similar to this. But "inside" client.
     */
    public Group createLike(Client newClient) {
        // Only name and roles carry over, no members; the id is derived anew from the new client,
        // e.g. client 7 and name "Admin" hash "7/Admin".
        Group group = new Group(getName(), newClient);
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            group.addRole(role);
        }
        return group;
    }

    /**
     * Also the text newId hashes and the group part of Account.toString.
     */
    public String toString() {
        return _client + "/" + getName();
    }

    public Vector<Account> getMembers() {
        return _members;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTelOffice(String telOffice) {
        this.telOffice = telOffice;
    }

    public void setTelMobile(String telMobile) {
        this.telMobile = telMobile;
    }

    public void setTelPager(String telPager) {
        this.telPager = telPager;
    }

    public String getEmail() {
        return email;
    }

    public String getTelOffice() {
        return telOffice;
    }

    public String getTelMobile() {
        return telMobile;
    }

    public String getTelPager() {
        return telPager;
    }

    public void renameTo(String neuerName) {
        _name = neuerName;
    }

    /**
     * _members and _roles become the other group's Vector objects, so later changes through either
     * group show in both; _groupId is not copied, so equality still follows this group's own id.
     */
    public void setFrom(Group group) {
        this.setEmail(group.getEmail());
        this.setTelMobile(group.getTelMobile());
        this.setTelOffice(group.getTelOffice());
        this.setTelPager(group.getTelPager());
        this.renameTo(group.getName());
        this._client = group.getClient();
        this._members = group.getMembers();
        this._roles = group.getRoles();
    }
}

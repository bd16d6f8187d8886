/*
 * Account models a user inside a client: a name, an id derived from its printed form, a password
 * kept only as a String hash code, contact data, a lock flag, and lists of groups and roles. Group
 * membership is kept on both sides. addToGroup, removeFromGroup and setPrimaryGroup call
 * Group.addMember and Group.delMember, which call back here, and the isIn/contains checks on each
 * side end that exchange after one round. A right such as canRead is granted if any own role or
 * any group's role grants it. Contact getters fall back to the primary group when the own value is
 * null.
 */
package de.fenletec.ito.common.security;

import de.fenletec.ito.common.util.Func;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Die Account - Klasse beinhaltet Attribute die einen Benutzer
 * identifizieren.
 * 
 * @see Group
 */
public class Account implements Serializable {

    /**
     * Standard Accountname, wird verwendet wenn bei der Angabe der uebers.
     * sich kein Accountname angegeben wurde
     */
    public static String DEFAULT_ACCOUNT = "tds";

    /**
     * Standard Benutzername, wird verwendet wenn bei der Angabe der uebers.
     * sich kein Accountname angegeben wurde
     */
    public static String DEFAULT_ACCOUNT_ADMIN = "administrator";

    /**
     * Standard Patrol Benutzer
     */
    public static String DEFAULT_ACCOUNT_MONITOR = "patrol";

    /**
     * Standard Passwort, wird verwendet wenn bei der Angabe der uebers. sich
     * kein Password angegeben wurde
     */
    public static String DEFAULT_PASSWORD = "<DEFAULT_PASSWORD>";

    /**
     * Standard Account Passwort, wird verwendet wenn bei der Angabe der uebers.
     * sich kein Password angegeben wurde
     */
    public static String DEFAULT_PASSWORD_ADMIN = "<DEFAULT_PASSWORD_ADMIN>";

    /**
     * Patrol Monitor Passwort
     */
    public static String DEFAULT_PASSWORD_MONITOR = "<DEFAULT_PASSWORD_MONITOR>";

    /**
     * Set by newId from toString at construction, or passed in directly; together with the client
     * id it decides equals, and renameTo leaves it unchanged.
     */
    protected Integer _accountId;

    protected String _name;

    protected Client _client;

    protected String givenName;

    protected String lastName;

    protected String email;

    protected String telOffice;

    protected String telMobile;

    protected String telPager;

    /**
     * Order matters: setPrimaryGroup moves the primary group to index 0, and toString, and so the
     * derived id, fall back to the first element when no primary group is set.
     */
    protected Vector<Group> _groups;

    protected Group _primaryGroup;

    protected Vector<Role> _roles;

    protected boolean _locked = false;

    /**
     * Holds the String.hashCode of the password, not the password itself; checkPassword compares
     * against it.
     */
    protected Integer _password;

    private static Account _defaultAccount;

    /**
     * Public and replaced as a whole by setNumberList, so several holders may share the same
     * Vector instance.
     */
    public Vector<String> _numberList = new Vector<String>();

    public Account(String name) {
        this(name, Client.getDefaultClient());
    }

    public Account(String name, Client client) {
        // Starts with the hash of an empty password and an empty group list that addToGroup can
        // extend later.
        this(name, new byte[0], client, new Vector<Group>());
    }

    public Account(String name, byte[] password, Client client) {
        this(name, password, client, new Vector<Group>());
    }

    public Account(String name, byte[] password, Client client, Vector<Group> groups) {
        _name = name;
        _groups = groups;
        _client = client;
        // _name, _groups and _client must be assigned before this call, because newId hashes
        // toString, which reads all three while _primaryGroup is still null; with client 0 and no
        // groups the hashed text is "0/NOGROUP/<name>", with first group Admin of client 0 it is
        // "0/Admin/<name>".
        _accountId = newId();
        setPassword(password);
        _roles = new Vector<Role>(1);
        if (groups != null && groups.size() > 0) {
            // The first group already sits at index 0, so setPrimaryGroup only records it and does
            // not add this account to that group's member list.
            setPrimaryGroup(groups.firstElement());
        }
    }

    /**
     * Passing null only clears the field. A group not yet at index 0 is first taken out of
     * _groups, so isIn is false and delMember does not call removeFromGroup back, which would
     * reset the primary group; after reinserting at index 0, addMember finds isIn true and does
     * not recurse. Example: groups [A, B] and setPrimaryGroup(B) give [B, A].
     */
    public void setPrimaryGroup(Group group) {
        _primaryGroup = group;
        if (_primaryGroup != null && (_groups.size() == 0 || !_groups.firstElement().equals(_primaryGroup))) {
            _groups.removeElement(_primaryGroup);
            _primaryGroup.delMember(this);
            _groups.insertElementAt(_primaryGroup, 0);
            _primaryGroup.addMember(this);
        }
    }

    public Group getPrimaryGroup() {
        return _primaryGroup;
    }

    public Integer getPassword() {
        return _password;
    }

    /**
     * For accounts whose id and password hash are already known: no id is derived, no password is
     * hashed, and the account starts with no groups and no roles.
     */
    public Account(int accountId, String name, int password, Client client) {
        _accountId = accountId;
        _name = name;
        _groups = new Vector<Group>(1);
        _password = password;
        _client = client;
        _roles = new Vector<Role>(1);
    }

    /**
     * The id reflects the printed form at construction time only, so later renames or group
     * changes do not alter it; an override runs from the constructor before a subclass has set its
     * own fields.
     */
    protected Integer newId() {
        return toString().hashCode();
    }

    public Vector<String> getNumberList() {
        return _numberList;
    }

    /**
     * Set the user-password.
     * 
     * @param passwd
     *            byte[]
     */
    public void setPassword(byte[] passwd) {
        // Builds a String from the bytes with the platform default charset and keeps only its hash
        // code.
        _password = new Integer(new String(passwd).hashCode());
    }

    public boolean checkPassword(byte[] password) {
        // True when the hash of the given bytes equals the stored hash; every constructor here
        // sets _password, so the unboxing has a value.
        return (new String(password).hashCode() == _password.intValue());
    }

    /**
     * Uses Group.equals, so a different Group object with the same group id and client id counts
     * as a match.
     */
    public boolean isIn(Group group) {
        for (Enumeration<Group> e = _groups.elements(); e.hasMoreElements();) {
            Group grp = e.nextElement();
            if (grp.equals(group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each side is updated only where the link is missing, so the call coming from Group.addMember
     * returns without calling back. The first group joined becomes primary; later groups are
     * appended behind it.
     */
    public void addToGroup(Group group) {
        if (!isIn(group)) {
            _groups.addElement(group);
        }
        if (!group.contains(this)) {
            group.addMember(this);
        }
        if (_primaryGroup == null) {
            setPrimaryGroup(group);
        }
    }

    /**
     * Removing from _groups before delMember makes isIn false, so delMember does not call back. If
     * the removed group was primary, the first remaining one takes its place: [A, B, C] with
     * primary A, removing A, leaves [B, C] with primary B. An empty list clears the primary group.
     */
    public void removeFromGroup(Group group) {
        if (_groups.contains(group)) {
            _groups.removeElement(group);
        }
        if (group.contains(this)) {
            group.delMember(this);
        }
        if (_groups.size() == 0) {
            _primaryGroup = null;
        } else if (_primaryGroup != null && !_groups.contains(_primaryGroup)) {
            setPrimaryGroup(_groups.firstElement());
        }
    }

    public Vector<Group> getGroups() {
        return _groups;
    }

    public Vector<Role> getRoles() {
        return _roles;
    }

    public void lock() {
        _locked = true;
    }

    public void unLock() {
        _locked = false;
    }

    public String getName() {
        return _name;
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
     * Privilege access rights.
     */
    public boolean canConnect() {
        // Own roles are checked first, then each group's roles; the first grant returns true, and
        // an account with no roles and no groups gets false.
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            if (role.canConnect()) {
                return true;
            }
        }
        for (Enumeration<Group> e = _groups.elements(); e.hasMoreElements();) {
            Group group = e.nextElement();
            if (group.canConnect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Privilege access rights.
     */
    public boolean canRead() {
        // Same order as canConnect: own roles, then the roles of each group.
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            if (role.canRead()) {
                return true;
            }
        }
        for (Enumeration<Group> e = _groups.elements(); e.hasMoreElements();) {
            Group group = e.nextElement();
            if (group.canRead()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Privilege access rights.
     */
    public boolean canWrite() {
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            if (role.canWrite()) {
                return true;
            }
        }
        for (Enumeration<Group> e = _groups.elements(); e.hasMoreElements();) {
            Group group = e.nextElement();
            if (group.canWrite()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Admin rights come from an own role or any group's role; neither this nor the other rights
     * checks looks at the lock flag.
     */
    public boolean isAdmin() {
        for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
            Role role = e.nextElement();
            if (role.isAdmin()) {
                return true;
            }
        }
        for (Enumeration<Group> e = _groups.elements(); e.hasMoreElements();) {
            Group group = e.nextElement();
            if (group.isAdmin()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if this account is same as obj. Same is defined as same
     * accountId, inside same client.
     */
    @Override
    public boolean equals(Object obj) {
        // Identity first; otherwise another Account with the same id and the same client id is
        // equal even if name or password differ, which the Vector lookups in Group rely on.
        if (super.equals(obj)) {
            return true;
        }
        if (!(obj instanceof Account)
                || (((Account) obj)._accountId.intValue() != _accountId.intValue())
                || ((Account) obj).getClient().getId() != _client.getId()) {
            return false;
        }
        return true;
    }

    /**
     * create a new account similar to this, with another name and password.
     */
    public Account createLike(String accountName, byte[] password) {
        try {
            // The runtime class must declare a public (String, byte[], Client) constructor; if it
            // is missing or any step throws, the catch returns null.
            Class<? extends Account> clazz = getClass();
            // find constructor taking name, password and client.
            Constructor<? extends Account> c = clazz.getConstructor(new Class[] {String.class, byte[].class,
                    Client.class});
            Object[] param = new Object[] {accountName, password, _client};
            Account account = c.newInstance(param);
            // copy over state of this
            account._locked = _locked;
            // addToGroup also enters the copy into each group's member list, and the first group
            // copied becomes primary until setPrimaryGroup below applies this account's primary
            // group.
            for (Enumeration<Group> e = _groups.elements(); e.hasMoreElements();) {
                Group g = e.nextElement();
                account.addToGroup(g);
            }
            account.setPrimaryGroup(this.getPrimaryGroup());
            // The Role objects are shared with this account, not duplicated.
            for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
                Role role = e.nextElement();
                account.addRole(role);
            }
            return account;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * create a new account similar to this. But "inside" client.
     */
    public Account createLike(Client newClient) {
        // create instance of same class and parameters
        try {
            Class<? extends Account> clazz = getClass();
            // Needs a public (String, Client) constructor in the runtime class; that constructor
            // hashes an empty password, which the copied _password then replaces.
            Constructor<? extends Account> c = clazz.getConstructor(new Class[] {String.class, Client.class});
            Object[] param = new Object[] {getName(), newClient};
            Account account = c.newInstance(param);
            // copy over state of this
            account._password = _password;
            account._locked = _locked;
            // the groups belong to the old client; the caller puts the account into groups of the new one
            for (Enumeration<Role> e = _roles.elements(); e.hasMoreElements();) {
                Role role = e.nextElement();
                account.addRole(role);
            }
            return account;
        } catch (Exception ex) {
            return null;
        }
    }

    public int getId() {
        return _accountId.intValue();
    }

    /**
     * Creates the shared admin account on the first call only, in the default client, and adds it
     * to the given group; later calls return that instance and ignore their argument. Its id is
     * derived before the group is added, from "0/NOGROUP/administrator".
     */
    public static Account getDefaultAccount(Group group) {
        if (_defaultAccount == null) {
            _defaultAccount = new Account(DEFAULT_ACCOUNT_ADMIN, DEFAULT_PASSWORD_ADMIN.getBytes(), Client
                    .getDefaultClient());
            _defaultAccount.addToGroup(group);
        }
        return _defaultAccount;
    }

    public String toString() {
        // Prints "<group>/<name>", where a group prints as "<clientId>/<groupName>", e.g.
        // "0/Admin/<name>"; with no groups it prints "<clientId>/NOGROUP/<name>", after
        // firstElement's exception on the empty Vector has been swallowed.
        Group firstGroup = getPrimaryGroup();
        try {
            if (firstGroup == null) {
                firstGroup = _groups.firstElement();
            }
        } catch (Exception ex) {
            // Vector empty
        }
        if (firstGroup == null) {
            return _client.toString() + "/NOGROUP/" + getName();
        }
        return firstGroup + "/" + getName();
    }

    /**
     * Only the name changes; the id derived from the old name stays.
     */
    public void renameTo(String neuerName) {
        _name = neuerName;
    }

    public Client getClient() {
        return _client;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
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

    public void setNumberList(java.util.Vector<String> list) {
        _numberList = list;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * The own value wins; otherwise the primary group's value is used when any groups exist, else
     * null. The office, mobile and pager getters below follow the same rule.
     */
    public String getEmail() {
        if (email != null) {
            return email;
        }
        if (_groups.size() > 0) {
            return getPrimaryGroup().getEmail();
        }
        return email;
    }

    public String getTelOffice() {
        if (telOffice != null) {
            return telOffice;
        }
        if (_groups.size() > 0) {
            return getPrimaryGroup().getTelOffice();
        }
        return telOffice;
    }

    /**
     * Splits the mobile value with Func.split and the pattern "[:]"; a split into ["xy", "12345"]
     * gives "xy", while a single part or a first part of one character, such as ["x", "12345"],
     * gives null. Any Throwable while splitting also yields null.
     */
    public String getTelMobileProvider() {
        try {
            String[] s = Func.split(getTelMobile(), "[:]", false, true);
            if (s.length <= 1) {
                return null;
            }
            if (s[0].length() <= 1) {
                return null;
            }
            return s[0];
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * With a single part that part is normalized, otherwise the second part; an empty result makes
     * s[1] throw, which the catch turns into null.
     */
    public String getTelMobileNumber() {
        try {
            String[] s = Func.split(getTelMobile(), "[:]", false, true);
            if (s.length == 1) {
                return Func.normalizeTelnum("", s[0]);
            } else {
                return Func.normalizeTelnum("", s[1]);
            }
        } catch (Throwable ex) {
            return null;
        }
    }

    public String getTelMobile() {
        if (telMobile != null) {
            return telMobile;
        }
        if (_groups.size() > 0) {
            return getPrimaryGroup().getTelMobile();
        }
        return telMobile;
    }

    public String getTelPager() {
        if (telPager != null) {
            return telPager;
        }
        if (_groups.size() > 0) {
            return getPrimaryGroup().getTelPager();
        }
        return telPager;
    }

    /**
     * The pager value, possibly inherited from the primary group, is passed to
     * Func.normalizeTelnum with an empty first argument.
     */
    public String getTelPagerNumber() {
        return Func.normalizeTelnum("", getTelPager());
    }

    public boolean isLocked() {
        return _locked;
    }

    /**
     * setPrimaryGroup runs while _groups still holds this account's old list, so any reordering
     * and member registration touch that list; afterwards _groups and _roles become the other
     * account's own Vector objects, shared rather than copied. Id and name are not taken over.
     */
    public void setFrom(Account account) {
        // Reads the raw fields rather than the getters, so values the other account only inherits
        // from a group are not copied in as own values.
        this.setEmail(account.email);
        this.setGivenName(account.getGivenName());
        this.setLastName(account.getLastName());
        this.setNumberList(account.getNumberList());
        this._password = account._password;
        this.setPrimaryGroup(account.getPrimaryGroup());
        this.setTelMobile(account.telMobile);
        this.setTelOffice(account.telOffice);
        this.setTelPager(account.telPager);
        this._client = account.getClient();
        this._groups = account.getGroups();
        this._roles = account.getRoles();
        this._locked = account._locked;
    }
}

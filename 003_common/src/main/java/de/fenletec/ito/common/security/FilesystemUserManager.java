/*
 * Keeps clients, groups, accounts and roles in four in-memory vectors and mirrors every change
 * into an XML DOM handled by the FileXML base class, writing the file after each mutation. start
 * reads the file and then seeds default roles, a default client, default groups and a default
 * account when those collections are nearly or fully empty. parse builds the model from the DOM,
 * which may hold accounts nested under groups or, in the older layout, groups nested under
 * client-level accounts. Each add, change and remove method updates the vectors first, then the
 * matching elements (including the flat copies nested under related groups or accounts), then
 * calls save.
 */
package de.fenletec.ito.common.security;

import de.fenletec.ito.common.util.Func;
import de.fenletec.ito.common.xml.FileXML;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Class to manage clients, groups and users in XMLFormat
 */
public class FilesystemUserManager
        extends FileXML implements IUserManager {
    /**
     * Name of the document root handed to the FileXML constructor; existing files must use the
     * same root name.
     */
    protected static final String ROOT_ELEMENT_NAME = "FilesystemUserManager";

    /**
     * Element names for the four entity kinds. The same constants are used both when parsing and
     * when writing, so renaming one makes previously saved files unreadable to parse.
     */
    protected static final String ACCOUNT_ELEMENT_NAME = "Account";
    protected static final String GROUP_ELEMENT_NAME = "Group";
    protected static final String CLIENT_ELEMENT_NAME = "Client";
    protected static final String ROLE_ELEMENT_NAME = "Role";

    /**
     * Attribute names shared by every element kind. Class holds the fully qualified runtime class
     * name, which parse loads by reflection, so subclasses of Client, Group, Account and Role
     * round-trip through the file.
     */
    protected static final String ID = "Id";
    protected static final String NAME = "Name";
    protected static final String CLASS = "Class";
    protected static final String PASSWORD = "Password";

    /**
     * Written as the text of a boolean; on reading, Boolean.parseBoolean turns a missing attribute
     * (empty string) into false, leaving the account unlocked.
     */
    protected static final String LOCKED = "Locked";

    protected static final String DESCRIPTION = "Description";

    protected static final String GIVEN_NAME = "GivenName";
    protected static final String LAST_NAME = "LastName";

    protected static final String EMAIL = "Email";

    protected static final String TEL_OFFICE = "TelOffice";

    protected static final String TEL_MOBILE = "TelMobile";

    protected static final String TEL_PAGER = "TelPager";

    /**
     * Role permission flags, stored as "true"/"false"; any other text, including an absent
     * attribute, parses as false.
     */
    protected static final String CONNECT = "Connect";
    protected static final String READ = "Read";
    protected static final String WRITE = "Write";
    protected static final String ADMIN = "Admin";

    /**
     * Directory that start creates before reading; joined with _filename by getFilename.
     */
    protected String _basedir;

    protected String _filename;

    /**
     * In-memory model. Every public mutator changes these vectors and the DOM together, and the
     * lookup methods search only these vectors, never the DOM. Duplicate checks use contains, so
     * they depend on the equals methods of the element classes.
     */
    protected Vector<Client> _clients = new Vector<Client>(3);
    protected Vector<Group> _groups = new Vector<Group>(8);
    protected Vector<Account> _accounts = new Vector<Account>(100);
    protected Vector<Role> _roles = new Vector<Role>(10);

    // Set up a simple configuration that logs on the console.
    static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(FilesystemUserManager.class);
    /**
     * Pattern prints date and time (joined by a non-breaking space), the level padded to five
     * characters, the calling class and thread, then the message.
     */
    static ConsoleAppender console = new ConsoleAppender( //create appender
                                                          new PatternLayout("%d{yyyy-MM-dd\u00a0HH:mm:ss} %-5p [%C %t] - %m%n"));

    static {
        // Root logger is limited to ERROR, while this class's logger keeps only the console
        // appender at INFO; with additivity off, its messages are not passed on to the root
        // appenders as well.
        Logger.getRootLogger().setLevel(Level.ERROR);
        logger.removeAllAppenders();

        logger.addAppender(console);
        logger.setLevel(Level.INFO);
        logger.setAdditivity(false);
    }

    /**
     * Accessor for the static class logger; start writes its missing-file warning through this.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Only records the location; nothing is read until start is called, so lookups before start
     * see empty vectors.
     */
    public FilesystemUserManager(String basedir, String filename) throws IOException, SAXException, Exception {
        super(ROOT_ELEMENT_NAME);
        this._basedir = basedir;
        this._filename = filename;
    }

    /**
     * Nothing to release: each mutation has already been written by save.
     */
    public void stop() {
    }

    /**
     * Loads the file, then seeds defaults. A missing file is only logged, so the manager starts
     * empty and the default seeding below writes a new file. Any other failure, including a
     * NumberFormatException from a non-numeric Id or Password attribute, is wrapped in
     * CommonSecurityException and stops start before defaults are added.
     */
    public void start() throws CommonSecurityException {
        // Load file
        try {
            // Make sure that directories exists
            try {
                // Failures creating the directory are ignored here; if the directory is truly
                // unusable, the read fails next or a later save fails.
                new java.io.File(_basedir).mkdirs();
            }
            catch (Exception e) {
            }

            // Reads the file named by getFilename, e.g. basedir "conf" and filename "users.xml"
            // give "conf/users.xml" on a system whose separator is "/".
            super.readAndParseFile(getFilename());
        }
        catch (FileNotFoundException ex) {
            getLogger().warn("Configuration File not found starting with new file", ex);
        }
        catch (Exception ex) {
            throw new CommonSecurityException("Failed to load and parse accounts", ex);
        }

        // Create Empty System file (if clients are null)

        // add roles
        if (_roles.size() < 4) {
            // With fewer than four roles all four defaults are appended, so a file holding two
            // roles ends with six entries. These go only into _roles and are not written to the
            // DOM here.
            _roles.addElement(Role.getDefaultAdminRole());
            _roles.addElement(Role.getDefaultRwRole());
            _roles.addElement(Role.getDefaultRoRole());
            _roles.addElement(Role.getDefaultCoRole());
        }

        // add clients
        if (_clients.size() == 0) {
            // addClient must run before any addGroup or addAccount, because those look up the
            // client element by id and throw if it is absent.
            Client client = Client.getDefaultClient();
            addClient(client);

            // Default groups are created only together with the default client; the admin group
            // comes first so that the default account, built from it, can be linked to an existing
            // group element.
            if (_groups.size() < 4) {
                Group group = Group.getDefaultAdminGroup(client);
                addGroup(client.getId(), group);
                // The account is seeded only when no accounts were loaded at all.
                if (_accounts.size() == 0) {
                    Account account = Account.getDefaultAccount(group);
                    addAccount(client.getId(), account);
                }

                // The remaining defaults follow the account; each addGroup call writes the file
                // again.
                addGroup(client.getId(), Group.getDefaultRwGroup(client));
                addGroup(client.getId(), Group.getDefaultRoGroup(client));
                addGroup(client.getId(), Group.getDefaultCoGroup(client));
            }
        }
    }

    /**
     * save XMLFile
     */
    protected synchronized void save() {
        // Writes the whole DOM to the file; synchronized so that concurrent mutators cannot
        // interleave writes.
        super.saveFile(getFilename());
    }

    /**
     * Built on each call from the two constructor arguments using the platform separator.
     */
    protected String getFilename() {
        return _basedir + File.separator + _filename;
    }

    /**
     * parse DomTree
     */
    protected void parse() throws Exception {
        // Walks each Client element and, inside it, the group-nested layout first and then the
        // client-level account layout. Every object is created by reflection from its Class
        // attribute with a fixed constructor signature, so a class without that constructor throws
        // and the load fails. contains checks keep one instance per equal object; after adding,
        // the code fetches the stored instance again so the following setters change the object
        // held in the vectors.
        Element[] clientElements = super.getElements(CLIENT_ELEMENT_NAME);
        for (Element clientElement : clientElements) {
            // An absent Id attribute reads as an empty string, and Integer.parseInt then throws,
            // failing the whole load.
            int clientId = Integer.parseInt(clientElement.getAttribute(ID));
            String clientName = clientElement.getAttribute(NAME);
            String clientClass = clientElement.getAttribute(CLASS);

            // Client subclasses need a public (int, String) constructor.
            Class c = Class.forName(clientClass);
            Client client = (Client) c.getConstructor(new Class[]{Integer.TYPE, String.class}).newInstance(new Object[]{clientId, clientName});

            // Even when an equal client already exists, the freshly built instance, not the stored
            // one, is passed to the groups and accounts below.
            if (!_clients.contains(client)) {
                _clients.addElement(client);
            }

            // read clientGroups
            Element[] groupElements = super.getElements(clientElement, GROUP_ELEMENT_NAME);
            // Group subclasses need an (int, String, Client) constructor.
            for (Element groupElement : groupElements) {
                int groupId = Integer.parseInt(groupElement.getAttribute(ID));
                String groupName = groupElement.getAttribute(NAME);
                String groupClass = groupElement.getAttribute(CLASS);

                Class g = Class.forName(groupClass);
                Group group = (Group) g.getConstructor(new Class[]{Integer.TYPE, String.class,
                        Client.class}).newInstance(new Object[]{groupId, groupName, client});
                if (!_groups.contains(group)) {
                    _groups.addElement(group);
                }
                // Lookup by client id and group id returns the instance already held in _groups,
                // so a group met a second time in the file receives the contact data from its
                // latest element.
                group = getGroup(clientId, groupId);

                // Group contact values are stored as read, so an absent attribute becomes an empty
                // string, whereas account contact values below are turned into null when empty.
                String groupEmail = groupElement.getAttribute(EMAIL);
                String groupTelOffice = groupElement.getAttribute(TEL_OFFICE);
                String groupTelMobile = groupElement.getAttribute(TEL_MOBILE);
                String groupTelPager = groupElement.getAttribute(TEL_PAGER);
                group.setEmail(groupEmail);
                group.setTelOffice(groupTelOffice);
                group.setTelMobile(groupTelMobile);
                group.setTelPager(groupTelPager);

                // read groupRoles
                Element[] groupRoleElements = super.getElements(groupElement, ROLE_ELEMENT_NAME);
                for (Element roleElement : groupRoleElements) {
                    int roleId = Integer.parseInt(roleElement.getAttribute(ID));
                    String roleName = roleElement.getAttribute(NAME);
                    String roleDescription = roleElement.getAttribute(DESCRIPTION);
                    // Every role attribute of a group is read into a new Role, which is attached
                    // to the group; the role is added to _roles only if no equal role is there
                    // yet.
                    boolean connect = Boolean.parseBoolean(roleElement.getAttribute(CONNECT));
                    boolean read = Boolean.parseBoolean(roleElement.getAttribute(READ));
                    boolean write = Boolean.parseBoolean(roleElement.getAttribute(WRITE));
                    boolean admin = Boolean.parseBoolean(roleElement.getAttribute(ADMIN));
                    String roleClass = roleElement.getAttribute(CLASS);

                    // Role subclasses need an (int, String, String) constructor taking id, name
                    // and description.
                    Class r = Class.forName(roleClass);
                    Role role = (Role) r.getConstructor(new Class[]{Integer.TYPE, String.class,
                            String.class}).newInstance(new Object[]{roleId, roleName, roleDescription});
                    role.setConnect(connect);
                    role.setRead(read);
                    role.setWrite(write);
                    role.setAdmin(admin);
                    group.addRole(role);
                    if (!_roles.contains(role)) {
                        _roles.addElement(role);
                    }
                }

                // read accountMembers
                Element[] accountElements = super.getElements(groupElement, ACCOUNT_ELEMENT_NAME);
                // Accounts nested under a group are members of that group; each is created or
                // fetched like the groups above and then added to the group.
                for (Element accountElement : accountElements) {
                    int accountId = Integer.parseInt(accountElement.getAttribute(ID));
                    String accountName = accountElement.getAttribute(NAME);
                    // The Password attribute is parsed as an int and handed to the Account
                    // constructor as is.
                    int password = Integer.parseInt(accountElement.getAttribute(PASSWORD));
                    String accountClass = accountElement.getAttribute(CLASS);

                    Class a = Class.forName(accountClass);
                    Account account = (Account) a.getConstructor(new Class[]{Integer.TYPE, String.class, Integer.TYPE,
                            Client.class}).newInstance(new Object[]{accountId, accountName, password, client});
                    if (!_accounts.contains(account)) {
                        _accounts.addElement(account);
                    }
                    // Continues with the stored instance, so attributes and roles from a repeated
                    // account element accumulate on one object.
                    account = getAccount(clientId, accountId);

                    // Locking only happens for "true"; a stored account that is already locked is
                    // never unlocked here.
                    boolean locked = Boolean.parseBoolean(accountElement.getAttribute(LOCKED));
                    if (locked) {
                        account.lock();
                    }

                    String accountGivenName = accountElement.getAttribute(GIVEN_NAME);
                    String accountLastName = accountElement.getAttribute(LAST_NAME);
                    String accountEmail = accountElement.getAttribute(EMAIL);
                    String accountTelOffice = accountElement.getAttribute(TEL_OFFICE);
                    String accountTelMobile = accountElement.getAttribute(TEL_MOBILE);
                    String accountTelPager = accountElement.getAttribute(TEL_PAGER);
                    account.setGivenName(accountGivenName);
                    account.setLastName(accountLastName);
                    // Empty contact attributes become null, which is also the value
                    // addAccountElement later writes back.
                    account.setEmail(accountEmail.isEmpty() ? null : accountEmail);
                    account.setTelOffice(accountTelOffice.isEmpty() ? null : accountTelOffice);
                    account.setTelMobile(accountTelMobile.isEmpty() ? null : accountTelMobile);
                    account.setTelPager(accountTelPager.isEmpty() ? null : accountTelPager);

                    // read accountRoles
                    Element[] accountRoleElements = super.getElements(accountElement, ROLE_ELEMENT_NAME);
                    // Roles written directly under the account element belong to the account
                    // itself and are also collected into _roles.
                    for (Element roleElement : accountRoleElements) {
                        int roleId = Integer.parseInt(roleElement.getAttribute(ID));
                        String roleName = roleElement.getAttribute(NAME);
                        String roleDescription = roleElement.getAttribute(DESCRIPTION);
                        boolean connect = Boolean.parseBoolean(roleElement.getAttribute(CONNECT));
                        boolean read = Boolean.parseBoolean(roleElement.getAttribute(READ));
                        boolean write = Boolean.parseBoolean(roleElement.getAttribute(WRITE));
                        boolean admin = Boolean.parseBoolean(roleElement.getAttribute(ADMIN));
                        String roleClass = roleElement.getAttribute(CLASS);

                        Class r = Class.forName(roleClass);
                        Role role = (Role) r.getConstructor(new Class[]{Integer.TYPE, String.class,
                                String.class}).newInstance(new Object[]{roleId, roleName, roleDescription});
                        role.setConnect(connect);
                        role.setRead(read);
                        role.setWrite(write);
                        role.setAdmin(admin);
                        account.addRole(role);
                        if (!_roles.contains(role)) {
                            _roles.addElement(role);
                        }
                    }

                    // Links the shared account instance into the group's member list.
                    group.addMember(account);
                }
            }

            // for compatibility read clientAccounts
            Element[] accountElements = super.getElements(clientElement, ACCOUNT_ELEMENT_NAME);
            // Older layout: accounts placed directly under the client, each carrying its own roles
            // and nested Group elements. Accounts are resolved exactly as in the nested path, so
            // an account present in both layouts ends up as one instance.
            for (Element accountElement : accountElements) {
                int accountId = Integer.parseInt(accountElement.getAttribute(ID));
                String accountName = accountElement.getAttribute(NAME);
                int password = Integer.parseInt(accountElement.getAttribute(PASSWORD));
                String accountClass = accountElement.getAttribute(CLASS);

                Class a = Class.forName(accountClass);
                Account account = (Account) a.getConstructor(new Class[]{Integer.TYPE, String.class, Integer.TYPE,
                        Client.class}).newInstance(new Object[]{accountId, accountName, password, client});
                if (!_accounts.contains(account)) {
                    _accounts.addElement(account);
                }
                // Returns the first stored account with this id in the client, so data from this
                // element goes onto any instance created earlier in the group-nested pass.
                account = getAccount(clientId, accountId);

                boolean locked = Boolean.parseBoolean(accountElement.getAttribute(LOCKED));
                if (locked) {
                    account.lock();
                }

                String accountGivenName = accountElement.getAttribute(GIVEN_NAME);
                String accountLastName = accountElement.getAttribute(LAST_NAME);
                String accountEmail = accountElement.getAttribute(EMAIL);
                String accountTelOffice = accountElement.getAttribute(TEL_OFFICE);
                String accountTelMobile = accountElement.getAttribute(TEL_MOBILE);
                String accountTelPager = accountElement.getAttribute(TEL_PAGER);
                account.setGivenName(accountGivenName);
                account.setLastName(accountLastName);
                account.setEmail(accountEmail.isEmpty() ? null : accountEmail);
                account.setTelOffice(accountTelOffice.isEmpty() ? null : accountTelOffice);
                account.setTelMobile(accountTelMobile.isEmpty() ? null : accountTelMobile);
                account.setTelPager(accountTelPager.isEmpty() ? null : accountTelPager);

                // read accountRoles
                Element[] accountRoleElements = super.getElements(accountElement, ROLE_ELEMENT_NAME);
                // In this layout the account's roles are attached to the account only; the loop
                // does not add them to _roles.
                for (Element roleElement : accountRoleElements) {
                    int roleId = Integer.parseInt(roleElement.getAttribute(ID));
                    String roleName = roleElement.getAttribute(NAME);
                    String roleDescription = roleElement.getAttribute(DESCRIPTION);
                    boolean connect = Boolean.parseBoolean(roleElement.getAttribute(CONNECT));
                    boolean read = Boolean.parseBoolean(roleElement.getAttribute(READ));
                    boolean write = Boolean.parseBoolean(roleElement.getAttribute(WRITE));
                    boolean admin = Boolean.parseBoolean(roleElement.getAttribute(ADMIN));
                    String roleClass = roleElement.getAttribute(CLASS);

                    Class r = Class.forName(roleClass);
                    Role role = (Role) r.getConstructor(new Class[]{Integer.TYPE, String.class,
                            String.class}).newInstance(new Object[]{roleId, roleName, roleDescription});
                    role.setConnect(connect);
                    role.setRead(read);
                    role.setWrite(write);
                    role.setAdmin(admin);
                    account.addRole(role);

                }

                // read accountGroups
                groupElements = super.getElements(accountElement, GROUP_ELEMENT_NAME);
                // Group elements under an account name the groups it belongs to; each is created
                // or fetched, refreshed and then given the account as a member.
                for (Element groupElement : groupElements) {
                    int groupId = Integer.parseInt(groupElement.getAttribute(ID));
                    String groupName = groupElement.getAttribute(NAME);
                    String groupClass = groupElement.getAttribute(CLASS);

                    Class g = Class.forName(groupClass);
                    Group group = (Group) g.getConstructor(new Class[]{Integer.TYPE, String.class,
                            Client.class}).newInstance(new Object[]{groupId, groupName, client});
                    if (!_groups.contains(group)) {
                        _groups.addElement(group);
                    }
                    group = getGroup(clientId, groupId);

                    String groupEmail = groupElement.getAttribute(EMAIL);
                    String groupTelOffice = groupElement.getAttribute(TEL_OFFICE);
                    String groupTelMobile = groupElement.getAttribute(TEL_MOBILE);
                    String groupTelPager = groupElement.getAttribute(TEL_PAGER);
                    group.setEmail(groupEmail);
                    group.setTelOffice(groupTelOffice);
                    group.setTelMobile(groupTelMobile);
                    group.setTelPager(groupTelPager);

                    // read groupRoles
                    Element[] groupRoleElements = super.getElements(groupElement, ROLE_ELEMENT_NAME);
                    for (Element roleElement : groupRoleElements) {
                        int roleId = Integer.parseInt(roleElement.getAttribute(ID));
                        String roleName = roleElement.getAttribute(NAME);
                        String roleDescription = roleElement.getAttribute(DESCRIPTION);
                        boolean connect = Boolean.parseBoolean(roleElement.getAttribute(CONNECT));
                        boolean read = Boolean.parseBoolean(roleElement.getAttribute(READ));
                        boolean write = Boolean.parseBoolean(roleElement.getAttribute(WRITE));
                        boolean admin = Boolean.parseBoolean(roleElement.getAttribute(ADMIN));
                        String roleClass = roleElement.getAttribute(CLASS);

                        Class r = Class.forName(roleClass);
                        Role role = (Role) r.getConstructor(new Class[]{Integer.TYPE, String.class,
                                String.class}).newInstance(new Object[]{roleId, roleName, roleDescription});
                        role.setConnect(connect);
                        role.setRead(read);
                        role.setWrite(write);
                        role.setAdmin(admin);
                        group.addRole(role);
                    }

                    // Membership comes from the nesting; an account listed under several groups is
                    // added to each.
                    group.addMember(account);

                }

            }

        }
    }

    /**
     * Writes an Account element under the parent. With addGroupElements false only the attributes
     * are written, giving the flat copy placed under a group; with true, role and group children
     * follow. Group children are written with false so the nesting stops at one level instead of
     * recursing through members and their groups.
     */
    protected Element addAccountElement(Element parentElement, boolean addGroupElements, Account account) {
        Element accountElement = super.addElement(parentElement, ACCOUNT_ELEMENT_NAME);
        // Ids and flags are turned into text by string concatenation, e.g. id 7 becomes "7" and a
        // lock state of true becomes "true".
        accountElement.setAttribute(ID, account.getId() + "");
        accountElement.setAttribute(NAME, account.getName());
        accountElement.setAttribute(PASSWORD, account._password + "");
        accountElement.setAttribute(LOCKED, account.isLocked() + "");
        accountElement.setAttribute(CLASS, account.getClass().getName());

        accountElement.setAttribute(GIVEN_NAME, account.getGivenName());
        accountElement.setAttribute(LAST_NAME, account.getLastName());
        accountElement.setAttribute(EMAIL, account.email);
        accountElement.setAttribute(TEL_OFFICE, account.telOffice);
        accountElement.setAttribute(TEL_MOBILE, account.telMobile);
        accountElement.setAttribute(TEL_PAGER, account.telPager);

        // Flat copies stop here, without role or group children.
        if (!addGroupElements) {
            return accountElement;
        }

        // Clears any Role children before writing the account's current roles, so repeated writes
        // do not duplicate them.
        super.removeElement(accountElement, ROLE_ELEMENT_NAME);
        for (Role role : account._roles) {
            addRoleElement(accountElement, role);
        }

        super.removeElement(accountElement, GROUP_ELEMENT_NAME);
        // Each group is written flat, with contact data but without its roles or members.
        for (Group group : account._groups) {
            addGroupElement(accountElement, false, group);
        }

        return accountElement;
    }

    /**
     * Removes the direct Account child of the parent whose Id matches the account. The first two
     * passes strip the Role and Group children of every matching element; the last pass detaches
     * only the first match and returns it. Returns null when no direct child has that id.
     */
    protected Element rmAccountElement(Element parentElement, Account account) {
        Element[] accountElements = super.getChildElements(parentElement, ACCOUNT_ELEMENT_NAME);
        // Only direct children are examined, so nested copies under groups must be removed by
        // calling this with each group element as parent.
        for (int i = 0; i < accountElements.length; i++) {
            Element accountElement = accountElements[i];
            int accountElementId = Integer.parseInt(accountElement.getAttribute(ID));
            if (accountElementId == account.getId()) {
                super.removeElement(accountElement, ROLE_ELEMENT_NAME);
            }
        }

        accountElements = super.getChildElements(parentElement, ACCOUNT_ELEMENT_NAME);
        for (int i = 0; i < accountElements.length; i++) {
            Element accountElement = accountElements[i];
            int accountElementId = Integer.parseInt(accountElement.getAttribute(ID));
            if (accountElementId == account.getId()) {
                super.removeElement(accountElement, GROUP_ELEMENT_NAME);
            }
        }

        // Detaches through the element's own parent, which is the given parent element for a
        // direct child.
        accountElements = super.getChildElements(parentElement, ACCOUNT_ELEMENT_NAME);
        for (int i = 0; i < accountElements.length; i++) {
            Element accountElement = accountElements[i];
            int accountElementId = Integer.parseInt(accountElement.getAttribute(ID));
            if (accountElementId == account.getId()) {
                super.removeElement((Element) accountElement.getParentNode(), accountElement);
                return accountElement;
            }
        }

        // Callers in this file ignore the result, so a missing element is silently skipped.
        return null;
    }

    /**
     * Writes one Role child carrying id, name, description, the four permission flags and the
     * runtime class name, i.e. every attribute parse reads back.
     */
    protected Element addRoleElement(Element parentElement, Role role) {
        Element roleElement = super.addElement(parentElement, ROLE_ELEMENT_NAME);
        roleElement.setAttribute(ID, role.getId() + "");
        roleElement.setAttribute(NAME, role.getName());
        roleElement.setAttribute(DESCRIPTION, role.getDescription());
        roleElement.setAttribute(CONNECT, role.canConnect() + "");
        roleElement.setAttribute(READ, role.canRead() + "");
        roleElement.setAttribute(WRITE, role.canWrite() + "");
        roleElement.setAttribute(ADMIN, role.isAdmin() + "");
        roleElement.setAttribute(CLASS, role.getClass().getName());
        return roleElement;
    }

    /**
     * Mirror of addAccountElement for groups: attributes always, then with addAccountElement true
     * the group's roles and flat copies of its members. Members are written flat so the account
     * copies do not repeat their groups.
     */
    protected Element addGroupElement(Element parentElement, boolean addAccountElement, Group group) {
        Element groupElement = super.addElement(parentElement, GROUP_ELEMENT_NAME);
        groupElement.setAttribute(ID, group.getId() + "");
        groupElement.setAttribute(NAME, group.getName());
        groupElement.setAttribute(CLASS, group.getClass().getName());
        groupElement.setAttribute(EMAIL, group.getEmail());
        groupElement.setAttribute(TEL_OFFICE, group.getTelOffice());
        groupElement.setAttribute(TEL_MOBILE, group.getTelMobile());
        groupElement.setAttribute(TEL_PAGER, group.getTelPager());

        // Flat copy used under an account element; no roles or members.
        if (!addAccountElement) {
            return groupElement;
        }

        super.removeElement(groupElement, ROLE_ELEMENT_NAME);
        for (Role role : group._roles) {
            addRoleElement(groupElement, role);
        }

        super.removeElement(groupElement, ACCOUNT_ELEMENT_NAME);
        // Writes the members held in the group's own member list at the time of the call.
        for (Account account : group._members) {
            addAccountElement(groupElement, false, account);
        }

        return groupElement;
    }

    /**
     * Same three-pass removal as rmAccountElement, applied to direct Group children: strip Role
     * and Account children of every match, then detach the first match and return it, or null if
     * none matched.
     */
    protected Element rmGroupElement(Element parentElement, Group group) {
        Element[] groupElements = super.getChildElements(parentElement, GROUP_ELEMENT_NAME);
        for (int i = 0; i < groupElements.length; i++) {
            Element groupElement = groupElements[i];
            int groupElementId = Integer.parseInt(groupElement.getAttribute(ID));
            if (groupElementId == group.getId()) {
                super.removeElement(groupElement, ROLE_ELEMENT_NAME);
            }
        }

        groupElements = super.getChildElements(parentElement, GROUP_ELEMENT_NAME);
        for (int i = 0; i < groupElements.length; i++) {
            Element groupElement = groupElements[i];
            int groupElementId = Integer.parseInt(groupElement.getAttribute(ID));
            if (groupElementId == group.getId()) {
                super.removeElement(groupElement, ACCOUNT_ELEMENT_NAME);
            }
        }

        // The removed element is returned detached; nothing here re-inserts it.
        groupElements = super.getChildElements(parentElement, GROUP_ELEMENT_NAME);
        for (int i = 0; i < groupElements.length; i++) {
            Element groupElement = groupElements[i];
            int groupElementId = Integer.parseInt(groupElement.getAttribute(ID));
            if (groupElementId == group.getId()) {
                super.removeElement((Element) groupElement.getParentNode(), groupElement);
                return groupElement;
            }
        }

        return null;
    }

    /**
     * Creates a Client element through the base class's one-argument addElement and fills its
     * three attributes; groups and accounts are added under it later by addGroup and addAccount.
     */
    protected Element addClientElement(Client client) {
        Element clientElement = super.addElement(CLIENT_ELEMENT_NAME);
        clientElement.setAttribute(ID, client.getId() + "");
        clientElement.setAttribute(NAME, client.getName());
        clientElement.setAttribute(CLASS, client.getClass().getName());
        return clientElement;
    }

    /**
     * Overwrites the attributes of an existing element in place, so its child Group and Account
     * elements stay where they are.
     */
    protected Element setClientElement(Element clientElement, Client client) {
        clientElement.setAttribute(ID, client.getId() + "");
        clientElement.setAttribute(NAME, client.getName());
        clientElement.setAttribute(CLASS, client.getClass().getName());
        return clientElement;
    }

    /**
     * Removes the element through the base class and returns it for the caller's convenience.
     */
    protected Element rmClientElement(Element clientElement) {
        super.removeElement(clientElement);
        return clientElement;
    }

    /**
     * Returns a new vector holding every account whose client id equals the argument; changing the
     * returned vector does not change _accounts, but the accounts inside are the shared instances.
     */
    public synchronized Vector<Account> getAccountList(Integer clientId) throws CommonSecurityException {
        Vector<Account> accounts = new Vector<Account>(5);
        for (Account account : _accounts) {
            if (account.getClient().getId() == clientId.intValue()) {
                accounts.addElement(account);
            }
        }
        return accounts;
    }

    public synchronized Vector<Group> getGroupList(Integer clientId) throws CommonSecurityException {
        Vector<Group> groups = new Vector<Group>(5);
        for (Group group : _groups) {
            if (group.getClient().getId() == clientId.intValue()) {
                groups.addElement(group);
            }
        }
        return groups;
    }

    /**
     * Returns the internal vector itself, so additions or removals by the caller change the
     * manager's role list directly.
     */
    public synchronized Vector<Role> getRoleList() throws CommonSecurityException {
        return _roles;
    }

    public synchronized Vector<Client> getClientList() throws CommonSecurityException {
        return _clients;
    }

    /**
     * Lookup without a password: neither lock state nor password is checked.
     */
    public Account getAccount(final Integer clientId, final String login, final String group) throws CommonSecurityException {
        return getAccount(clientId, login, null, group);
    }

    /**
     * Login names match case-insensitively, while the group name is matched exactly by getGroup.
     * With a password, a locked account or a wrong password throws immediately, without trying
     * later accounts of the same name. With a group, an account of the right name that is not a
     * member is skipped and the search goes on. Not synchronized itself, but getAccountList and
     * getGroup are.
     */
    public Account getAccount(final Integer clientId, final String login, final String password, final String group) throws CommonSecurityException {
        Vector<Account> accounts = getAccountList(clientId);

        for (Account account : accounts) {
            // Accounts are scanned in list order, so with duplicate names the first one that
            // qualifies decides the result.
            if (account._name.equalsIgnoreCase(login)) {
                // Without a group, any account of the client with this login qualifies.
                if (group == null) {
                    if (password == null) {
                        return account;
                    }
                    else {
                        // The lock check comes before the password check, so a locked account is
                        // reported as locked even when the password is wrong.
                        if (account.isLocked()) {
                            throw new CommonSecurityException("Account is locked.");
                        }
                        else {
                            if (account.checkPassword(password.getBytes())) {
                                return account;
                            }
                            else {
                                throw new CommonSecurityException("Wrong password");
                            }
                        }
                    }
                }
                else {
                    // getGroup throws when no group of that name exists, which aborts the whole
                    // lookup rather than moving on to the next account.
                    Group grp = getGroup(clientId, group);
                    if (grp != null && grp.contains(account)) {
                        if (password == null) {
                            return account;
                        }
                        else {
                            if (account.isLocked()) {
                                throw new CommonSecurityException("Account is locked.");
                            }
                            else {
                                if (account.checkPassword(password.getBytes())) {
                                    return account;
                                }
                                else {
                                    throw new CommonSecurityException("Wrong password");
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when no account matched the login, or none of the matching ones was in the
        // requested group.
        throw new CommonSecurityException("Account " + login + " does not exist in client with id " + clientId);
    }

    /**
     * Matches on the numeric account id within one client; throws instead of returning null when
     * nothing matches.
     */
    public synchronized Account getAccount(final Integer clientId, final Integer accountId) throws CommonSecurityException {
        Vector<Account> accounts = getAccountList(clientId);

        for (Account account : accounts) {
            if (account._accountId.intValue() == accountId.intValue()) {
                return account;
            }
        }

        throw new CommonSecurityException("Account with id " + accountId + " does not exist in client with id " + clientId);
    }

    /**
     * Parses "client/group/account", e.g. "1/Admins/jdoe" gives client id 1, group "Admins" and
     * login "jdoe", then looks the account up without a password. A non-numeric client part throws
     * NumberFormatException rather than CommonSecurityException.
     */
    public Account getAccount(String accountString) throws CommonSecurityException {
        String[] split = Func.split(accountString, "/", false, true);

        // Any other number of parts, such as "1/jdoe", is rejected.
        if (split.length != 3) {
            throw new CommonSecurityException("Account String not in format : <CLIENT>/<MAINGROUP>/<ACCOUNT>");
        }

        // The int is boxed to Integer for the three-argument getAccount.
        int clientId = Integer.parseInt(split[0]);
        String groupName = split[1];
        String accountName = split[2];

        return getAccount(clientId, accountName, groupName);
    }

    /**
     * Searches Account elements obtained through getElements below the client's element and
     * returns the first whose Id matches; callers get an exception, never null, when nothing is
     * found.
     */
    protected Element getAccountElement(Integer clientId, Integer accountId) throws CommonSecurityException {
        Element[] accountElements = super.getElements(getClientElement(clientId), ACCOUNT_ELEMENT_NAME);
        for (Element accountElement : accountElements) {
            int aAccountId = Integer.parseInt(accountElement.getAttribute(ID));
            if (aAccountId == accountId.intValue()) {
                return accountElement;
            }
        }
        throw new CommonSecurityException("Account with id " + accountId + " does not exist in client with id " + clientId);
    }

    /**
     * Group names are compared exactly, including case, unlike account logins.
     */
    public synchronized Group getGroup(final Integer clientId, final String name) throws CommonSecurityException {
        Vector<Group> groups = getGroupList(clientId);
        for (Group group : groups) {
            // The first group with that name within the client is returned.
            if (group._name.equals(name)) {
                return group;
            }
        }

        throw new CommonSecurityException("Group " + name + " does not exist in client with id " + clientId);
    }

    /**
     * Used by parse and by getAccount's group check; throws when the id is unknown in that client.
     */
    public synchronized Group getGroup(final Integer clientId, final Integer groupId) throws CommonSecurityException {
        Vector<Group> groups = getGroupList(clientId);
        for (Group group : groups) {
            if (group._groupId.intValue() == groupId.intValue()) {
                return group;
            }
        }

        throw new CommonSecurityException("Group with id " + groupId + " does not exist in client with id " + clientId);
    }

    /**
     * Returns the first Group element found below the client element with the given Id, or throws;
     * addAccount uses it to place flat account copies.
     */
    protected Element getGroupElement(Integer clientId, Integer groupId) throws CommonSecurityException {
        Element[] groupElements = super.getElements(getClientElement(clientId), GROUP_ELEMENT_NAME);
        for (Element groupElement : groupElements) {
            int aGroupId = Integer.parseInt(groupElement.getAttribute(ID));
            if (aGroupId == groupId.intValue()) {
                return groupElement;
            }
        }
        throw new CommonSecurityException("Group with id " + groupId + " does not exist in client with id " + clientId);
    }

    /**
     * Compares the public numeric id field of each client with the argument and returns the first
     * match.
     */
    public synchronized Client getClient(Integer clientId) throws CommonSecurityException {
        for (Client client : _clients) {
            if (client._clientId == clientId.intValue()) {
                return client;
            }
        }
        throw new CommonSecurityException("Client with id " + clientId + " not found");
    }

    /**
     * Finds the Client element among those the base class returns for the Client name. Every
     * method that writes below a client goes through this and fails with CommonSecurityException
     * when the client has no element.
     */
    protected Element getClientElement(Integer clientId) throws CommonSecurityException {
        Element[] clientElements = super.getElements(CLIENT_ELEMENT_NAME);
        for (Element clientElement : clientElements) {
            int aClientId = Integer.parseInt(clientElement.getAttribute(ID));
            if (aClientId == clientId.intValue()) {
                return clientElement;
            }
        }
        throw new CommonSecurityException("Client with id " + clientId + " not found");
    }

    /**
     * Exact, case-sensitive match on the client name.
     */
    public synchronized Client getClient(String name) throws CommonSecurityException {
        for (Client client : _clients) {
            if (client._name.equals(name)) {
                return client;
            }
        }
        throw new CommonSecurityException("Client " + name + " not found");
    }

    /**
     * An account already present (by equals) is ignored without saving. Otherwise it is appended,
     * written in full under the client, copied flat under each of its groups and its roles are
     * registered before one save. If a lookup throws partway, earlier in-memory and DOM changes
     * stay in place and the file is not written.
     */
    public synchronized void addAccount(Integer clientId, Account account) throws CommonSecurityException {
        if (_accounts.contains(account)) {
            return;
        }
        _accounts.addElement(account);
        // Full element with role and group children goes directly under the client.
        addAccountElement(getClientElement(clientId), true, account);

        // Groups are matched by id alone across all entries of _groups, so every stored group with
        // that id gets the account as a member and a flat copy is added under the group element of
        // this client.
        for (Group agroup : account.getGroups()) {
            int groupId = agroup.getId();
            for (Group group : _groups) {
                if (group.getId() == groupId) {
                    group.addMember(account);
                    // getGroupElement throws when the client has no group element with this id,
                    // ending the method before save.
                    Element parentGroupElement = getGroupElement(clientId, groupId);
                    if (parentGroupElement == null) {
                        throw new CommonSecurityException("Group " + group.getName() + " does not exist.");
                    }
                    addAccountElement(parentGroupElement, false, account);
                }
            }
        }

        // Roles are added to _roles only if no equal role is there yet.
        for (Role role : account.getRoles()) {
            if (!_roles.contains(role)) {
                _roles.addElement(role);
            }
        }

        // One write after all DOM changes.
        save();
    }

    /**
     * Counterpart of addAccount: ignores duplicates, appends the group, writes it with roles and
     * flat member copies under the client, then registers the group in each matching account and
     * adds a flat group copy under that account's element, and finally saves.
     */
    public synchronized void addGroup(Integer clientId, Group group) throws CommonSecurityException {
        if (_groups.contains(group)) {
            return;
        }
        _groups.addElement(group);
        addGroupElement(getClientElement(clientId), true, group);

        // Each member of the new group is matched to stored accounts by id, so those accounts list
        // the group too.
        for (Account anAccount : group._members) {
            int accountId = anAccount.getId();
            for (Account account : _accounts) {
                if (account.getId() == accountId) {
                    account.addToGroup(group);
                    Element parentAccountElement = getAccountElement(clientId, accountId);
                    if (parentAccountElement == null) {
                        throw new CommonSecurityException("Account " + account.getName() + " does not exist.");
                    }
                    addGroupElement(parentAccountElement, false, group);
                }
            }
        }

        for (Role role : group.getRoles()) {
            if (!_roles.contains(role)) {
                _roles.addElement(role);
            }
        }

        save();
    }

    /**
     * A client already present is ignored; otherwise it is appended, its empty element is written
     * and the file saved.
     */
    public synchronized void addClient(Client client) throws CommonSecurityException {
        if (_clients.contains(client)) {
            return;
        }
        _clients.addElement(client);
        addClientElement(client);
        save();
    }

    /**
     * Implemented as removal then insertion, so the new account is appended at the end of the list
     * and of the client element. If the old account does not exist, rmAccount throws and nothing
     * is added.
     */
    public synchronized void chAccount(final Integer clientId, final Integer accountId, Account newAccount) throws CommonSecurityException {
        rmAccount(clientId, accountId);
        addAccount(clientId, newAccount);
    }

    /**
     * Besides rm plus add, restores the group's primary role for accounts and the element's
     * position among the client's children.
     */
    public synchronized void chGroup(final Integer clientId, final Integer groupId, Group newGroup) throws CommonSecurityException {
        // The group keeps its place in the file, and the members whose primary group it is keep it.
        Vector<Account> primaryMembers = new Vector<Account>();
        // Collected before rmGroup, because removing the group from the accounts may change what
        // getPrimaryGroup returns.
        for (Account account : _accounts) {
            if (account.getPrimaryGroup() != null && account.getPrimaryGroup().getId() == groupId.intValue()) {
                primaryMembers.addElement(account);
            }
        }
        // Remembers the node that followed the old Group element; after removal and re-insertion
        // the new element is moved in front of it. When the old element was the last child, next
        // stays null and the new element is left at the end, which is the same place.
        Node next = null;
        for (Element groupElement : super.getChildElements(getClientElement(clientId), GROUP_ELEMENT_NAME)) {
            if (Integer.parseInt(groupElement.getAttribute(ID)) == groupId.intValue()) {
                next = groupElement.getNextSibling();
            }
        }
        // rmGroup throws if the group id is unknown, so nothing is added or reordered in that
        // case.
        rmGroup(clientId, groupId);
        addGroup(clientId, newGroup);
        // Only accounts that belong to the new group get it as their primary group again.
        for (Account account : primaryMembers) {
            if (account.isIn(newGroup)) {
                account.setPrimaryGroup(newGroup);
            }
        }
        // addGroup appended the new element last, so the last Group child is the one to move.
        // addGroup has already saved; this save persists only the reordering.
        Element[] groupElements = super.getChildElements(getClientElement(clientId), GROUP_ELEMENT_NAME);
        if (next != null) {
            getClientElement(clientId).insertBefore(groupElements[groupElements.length - 1], next);
            save();
        }
    }

    /**
     * Replaces the Client object in the list and rewrites the element's attributes in place, so
     * groups and accounts written under the element stay. The new client is appended at the end of
     * _clients. getClientElement throws first when the id is unknown.
     */
    public synchronized void chClient(final Integer clientId, Client newClient) throws CommonSecurityException {
        Element clientElement = getClientElement(clientId);
        Client client = getClient(clientId);

        if (clientElement == null) {
            throw new CommonSecurityException("Client with id=" + clientId + " not found");
        }

        // Removal relies on Client.equals; the new instance goes at the end of the list.
        _clients.remove(client);
        setClientElement(clientElement, newClient);
        _clients.addElement(newClient);

        save();
    }

    /**
     * Removes the account from _accounts, its element under the client, its membership in every
     * group, and the flat copy under each group element, then saves. getAccount throws first when
     * the id is unknown in the client.
     */
    public synchronized void rmAccount(final Integer clientId, final Integer accountId) throws CommonSecurityException {
        Account oldAccount = getAccount(clientId, accountId);

        if (getClientElement(clientId) == null || oldAccount == null) {
            throw new CommonSecurityException("Account with id=" + accountId + " (client=" + clientId + ") not found.");
        }

        // Removing Account
        _accounts.removeElement(oldAccount);

        // Removing Account in XML
        rmAccountElement(getClientElement(clientId), oldAccount);

        // Removing Account in Groups
        for (int i = 0; i < _groups.size(); i++) {
            Group group = _groups.elementAt(i);
            group.delMember(oldAccount);
        }

        // Removing in group subTree
        Element[] groupElements = super.getElements(getClientElement(clientId), GROUP_ELEMENT_NAME);
        for (int i = 0; i < groupElements.length; i++) {
            Element groupElement = groupElements[i];
            rmAccountElement(groupElement, oldAccount);
        }

        save();
    }

    /**
     * Mirror of rmAccount for groups: removes the group from _groups, its element (with roles and
     * member copies) under the client, its entry in every account, and the flat copies under each
     * account element, then saves.
     */
    public synchronized void rmGroup(final Integer clientId, final Integer groupId) throws CommonSecurityException {
        Element clientElement = getClientElement(clientId);
        Group oldGroup = getGroup(clientId, groupId);

        if (clientElement == null || oldGroup == null) {
            throw new CommonSecurityException("Group with id=" + groupId + " (client=" + clientId + ") not found.");
        }

        // Removing group from internal list
        _groups.removeElement(oldGroup);

        // Removing group from XML

        // Remove Group childelements like Accounts,Roles
        rmGroupElement(clientElement, oldGroup);

        // Removing from all Accounts
        for (int i = 0; i < _accounts.size(); i++) {
            Account account = _accounts.elementAt(i);
            account.removeFromGroup(oldGroup);
        }

        // Removing from subtree
        Element[] accountElements = super.getElements(clientElement, ACCOUNT_ELEMENT_NAME);
        for (int i = 0; i < accountElements.length; i++) {
            Element accountElement = accountElements[i];
            rmGroupElement(accountElement, oldGroup);
        }

        save();
    }

    /**
     * Removes only the Client from _clients and its element, with everything nested under it, from
     * the DOM; entries of _groups and _accounts that refer to the client are not touched here.
     */
    public synchronized void rmClient(final Integer clientId) throws CommonSecurityException {
        Element clientElement = getClientElement(clientId);
        Client client = getClient(clientId);

        if (clientElement == null || client == null) {
            throw new CommonSecurityException("Client with id=" + clientId + " not found.");
        }

        // List removal uses Client.equals; the element is removed through rmClientElement before
        // the file is saved.
        _clients.remove(client);
        rmClientElement(clientElement);

        save();
    }
}

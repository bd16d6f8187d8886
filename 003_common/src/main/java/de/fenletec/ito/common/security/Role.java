package de.fenletec.ito.common.security;

import java.io.Serializable;

/**
 * Holds four independent permission flags. The default roles grant nested sets: admin adds admin
 * rights to read/write, which adds write to read only, which adds read to connect only.
 */
public class Role implements Serializable {
  private static final String DEFAULT_ADMIN_ROLE = "ADMIN";
  private static final String DEFAULT_RW_ROLE = "READ/WRITE";
  private static final String DEFAULT_RO_ROLE = "READ ONLY";
  private static final String DEFAULT_CO_ROLE = "CONNECT ONLY";

  /**
   * database id
   */
  protected int _roleId = 100;
  /**
   * role name
   */
  protected String _name = "";
  /**
   * role description
   */
  protected String _description = "";
  /**
   * role can connect to server
   */
  private boolean _connect = false;
  /**
   * role can read
   */
  private boolean _read = false;
  /**
   * role can write
   */
  private boolean _write = false;
  /**
   * role is an admin
   */
  private boolean _admin = false;

  /**
   * Each default role is created on its first request and then shared, so changing the flags of a
   * returned instance changes them for every caller.
   */
  private static Role defaultAdminRole;
  private static Role defaultRwRole;
  private static Role defaultRoRole;
  private static Role defaultCoRole;

  public Role() {
  }

  /**
   * A null name fails with NullPointerException, because newId hashes the name.
   */
  public Role(String name) {
    this(name, "");
  }

  public Role(String name, String description) {
    _name = name;
    _description = description;
    // Runs after _name is assigned because newId hashes the name. Two roles with the same name
    // therefore get the same id and compare equal.
    _roleId = newId();
  }

  public Role(int roleId, String name, String description) {
    _roleId = roleId;
    _name = name;
    _description = description;
  }

  /**
   * Provides a role with admin privileges.
   *
   * @return the default admin role
   */
  public static Role getDefaultAdminRole() {
    if(defaultAdminRole == null) {
      defaultAdminRole = new Role(DEFAULT_ADMIN_ROLE, "Default Administration Role");
      defaultAdminRole.setAdmin(true);
      defaultAdminRole.setWrite(true);
      defaultAdminRole.setRead(true);
      defaultAdminRole.setConnect(true);
    }
    return defaultAdminRole;
  }

  /**
   * Provides a Role with write and read permissions.
   *
   * @return the default read write role
   */
  public static Role getDefaultRwRole() {
    if(defaultRwRole == null) {
      defaultRwRole = new Role(DEFAULT_RW_ROLE, "Default Read/Write Role");
      defaultRwRole.setWrite(true);
      defaultRwRole.setRead(true);
      defaultRwRole.setConnect(true);
    }
    return defaultRwRole;
  }

  /**
   * Provdes a Role with read permissions.
   *
   * @return the default read only role
   */
  public static Role getDefaultRoRole() {
    if(defaultRoRole == null) {
      defaultRoRole = new Role(DEFAULT_RO_ROLE, "Default Read only Role");
      defaultRoRole.setRead(true);
      defaultRoRole.setConnect(true);
    }
    return defaultRoRole;
  }

  /**
   * Default access to server.
   *
   * @return the default connect only role
   */
  public static Role getDefaultCoRole() {
    if(defaultCoRole == null) {
      defaultCoRole = new Role(DEFAULT_CO_ROLE, "Default Connect only Role");
      defaultCoRole.setConnect(true);
    }
    return defaultCoRole;
  }

  /**
   * creates a new database id.
   *
   * @return a new database id
   */
  protected Integer newId() {
    return _name.hashCode();
  }

  /**
   * sets a new description @param new description
   */
  public void setDescription(String description) {
    _description = description;
  }

  /**
   * Returns the role database id.
   *
   * @return the role database id
   */
  public int getId() {
    return _roleId;
  }

  /**
   * Sets the role name.
   *
   * @param new name
   */
  public void setName(String name) {
    // The id is not recomputed, so a renamed role keeps the id derived from its earlier name.
    _name = name;
  }

  /**
   * Returns the role name.
   *
   * @return the role name
   */
  public String getName() {
    return _name;
  }

  /**
   * Specifies if the role can connect to server.
   *
   * @param true if role can connect to server false otherwise
   */
  public void setConnect(boolean connect) {
    _connect = connect;
  }

  /**
   * Returns if the connection from client to server can be opened.
   *
   * @return if the connection from client to server can be opened
   */
  public boolean canConnect() {
    return _connect;
  }

  /**
   * Specifies if the role can read.
   *
   * @param true if the role can read false otherwise
   */
  public void setRead(boolean read) {
    _read = read;
  }

  /**
   * Returns if the role combined with the user can read information from client and server.
   *
   * @return if the role combined with the user can read
   */
  public boolean canRead() {
    return _read;
  }

  /**
   * Specifies if the role can be combined with a account to give write permissions
   *
   * @param true if the role can write information to client server
   */
  public void setWrite(boolean write) {
    _write = write;
  }

  /**
   * returns if the role combined with a account can write information
   *
   * @return if the role combined with a account can write information to client and server
   */
  public boolean canWrite() {
    return _write;
  }

  /**
   * indicates if the role has admin privileges
   *
   * @param true if the role can be combined with a account to have admin privileges
   */
  public void setAdmin(boolean admin) {
    _admin = admin;
  }

  /**
   * Returns if the role can be combined with a account to give admin status to user.
   *
   * @return if the role can be combined with a account to give admin status to user
   */
  public boolean isAdmin() {
    return _admin;
  }

  /**
   * Returns the role description.
   *
   * @return the role description
   */
  public String getDescription() {
    return _description;
  }

  /**
   * Compares two roles for equality.
   *
   * @param obj role to compare
   */
  public boolean equals(Object obj) {
    // Another Role with the same id counts as equal even if its name, description and flags
    // differ.
    if (super.equals(obj)) {
      return true;
    } else if (
      (obj instanceof Role) &&
      (((Role)obj)._roleId == _roleId)

      ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Equal roles have the same id, and so the same hash code.
   */
  public int hashCode() {
    return _roleId;
  }

  /**
   * Returns a human readable string representing the role object.
   */
  public String toString() {
    return getName();
  }

  /**
   * Sets all properties of another role object to this one.
   */
  public void setFrom(Role role) {
    // Copies name, description and flags but not the id, so this role keeps its own identity for
    // equals.
    setAdmin(role.isAdmin());
    setConnect(role.canConnect());
    setDescription(role.getDescription());
    setName(role.getName());
    setRead(role.canRead());
    setWrite(role.canWrite());
  }
}

package de.fenletec.ito.common.security;

import com.novell.ldap.LDAPException;

import de.fenletec.ito.common.ldap.LDAPUtils;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class LDAPAccount extends Account {
    transient LDAPUtils _ldap;

    public LDAPAccount(String name, Client client) {
        this(name, new byte[0], client, new Vector<Group>());
    }

    public LDAPAccount(String name, byte[] password, Client client) {
        this(name, password, client, new Vector<Group>());
    }

    public LDAPAccount(String name, byte[] password, Client client, Vector<Group> groups) {
        super(name, password, client, groups);
        _password = -1;

        updateFromLDAP();
    }

    public LDAPAccount(int accountId, String name, int password, Client client) {
        super(accountId, name, -1, client);
    }

    protected void updateFromLDAP() {
        if (_ldap == null) {
            ldapinit();
        }
        try {
            _ldap.ldapConnect();
            Vector<Vector> userInfos = _ldap.ldapTableSearch(null, "(uid=" + escapeFilterValue(getName()) + ")",
                    new String[] { "givenName", "sn", "mail", "telephoneNumber", "mobile" });
            if (userInfos.size() > 0) {
                Vector userInfo = userInfos.firstElement();
                setGivenName((String) userInfo.elementAt(0));
                setLastName((String) userInfo.elementAt(1));
                setEmail((String) userInfo.elementAt(2));
                setTelOffice((String) userInfo.elementAt(3));
                setTelMobile((String) userInfo.elementAt(4));
            }
            _ldap.ldapDisconnect();
        } catch (UnsupportedEncodingException ex) {
        } catch (LDAPException ex) {
        }
    }

    /**
     * Escapes the characters that have a meaning inside an LDAP search filter.
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\u0000':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    public void setPassword(byte[] pswd) {
        // can't set password in ldap
    }

    public boolean checkPassword(byte[] pswd) {
        if (_ldap == null) {
            ldapinit();
        }
        try {
            return _ldap.ldapConnect(getName(), new String(pswd));
        } catch (UnsupportedEncodingException ex) {
            return false;
        } catch (LDAPException ex) {
            return false;
        }
    }

    private void ldapinit() {
        _ldap = new LDAPUtils();
    }
}

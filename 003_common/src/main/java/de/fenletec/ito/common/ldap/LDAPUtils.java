/*
 * Wraps one LDAP connection for looking up employee entries and authenticating users against a
 * directory. Settings come either from system properties or from the four-argument constructor.
 * ldapConnect must run before any search, because every query goes through the shared _lc
 * connection and connecting also loads the distinct location list into _locations. The
 * per-attribute getters build a filter on objectClass tdsEmployee, escape the identifier and pass
 * it to ldapSearch, returning a value only when exactly one entry matches. ldapTableSearch instead
 * flattens results into rows of string columns.
 */
package de.fenletec.ito.common.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;
import com.novell.ldap.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class LDAPUtils {

	public final String DEFAULT_LDAP_HOST = "ldap.corp.example";
	public final int DEFAULT_LDAP_PORT = 389;
	public final int DEFAULT_SEARCH_SCOPE = LDAPConnection.SCOPE_SUB;
	public final String DEFAULT_SEARCH_BASE = "o=TDS";

	/**
	 * Each of these fields starts at its default and may be replaced by a constructor; _lc and
	 * _locations stay null until ldapConnect runs.
	 */
	String _ldapHost = DEFAULT_LDAP_HOST;

	int _ldapPort = DEFAULT_LDAP_PORT;

	int _searchScope = DEFAULT_SEARCH_SCOPE;

	int _ldapVersion = LDAPConnection.LDAP_V3;

	String _searchBase = DEFAULT_SEARCH_BASE;

	LDAPConnection _lc;

	Vector _locations;

	/**
	 * Reads ldapHost, ldapPort, ldapSearchScope, ldapVersion and ldapSearchBase from system
	 * properties, falling back to the current field values; a non-numeric port, scope or version
	 * property makes Integer.parseInt throw NumberFormatException.
	 */
	public LDAPUtils() {
		_ldapHost = System.getProperties()
				.getProperty("ldapHost", _ldapHost);
		_ldapPort = Integer
				.parseInt(System.getProperties().getProperty("ldapPort",
						Integer.toString(_ldapPort)));
		_searchScope = Integer.parseInt(System.getProperties().getProperty(
				"ldapSearchScope", Integer.toString(_searchScope)));
		_ldapVersion = Integer
				.parseInt(System.getProperties().getProperty("ldapVersion",
						Integer.toString(_ldapVersion)));
		_searchBase = System.getProperties().getProperty("ldapSearchBase",
				_searchBase);
	}

	/**
	 * Leaves _searchBase at its default, since no base is taken here.
	 */
	public LDAPUtils(String ldapHost, int ldapPort, int searchScope,
			int ldapVersion) {
		this._ldapHost = ldapHost;
		this._ldapPort = ldapPort;
		this._searchScope = searchScope;
		this._ldapVersion = ldapVersion;
	}

	public void ldapConnect() throws LDAPException,
			UnsupportedEncodingException {
		_lc = new LDAPConnection();
		_lc.connect(_ldapHost, _ldapPort);
		// The location search runs right after connect, before any bind.
		_locations = getLocationsFromLdap();
	}

	public void ldapDisconnect() throws LDAPException {
		if (_lc != null)
			_lc.disconnect();
	}

	/**
	 * Returns false when the uid does not resolve to exactly one entry or the password is null or
	 * empty; a failed bind is reported by the LDAPException thrown from bind, not by false.
	 */
	public boolean ldapConnect(String login, String password) throws LDAPException, UnsupportedEncodingException {
		_lc = new LDAPConnection();
		_lc.connect(_ldapHost, _ldapPort);
		_locations = getLocationsFromLdap();
		final String dn = getDN(null, login);
		if (dn==null) { // attempt to find an 'uid' object
			return false;
		}
		if (password == null || password.length() == 0) { // has to have a password
			return false;
		}
		_lc.bind(_ldapVersion, dn, password.getBytes()); // this will raise an exception, if authentication fails
		return true;
	}

	/**
	 * The uid is escaped before it goes into the filter. Both zero and several matches yield null,
	 * so callers cannot tell "not found" from "ambiguous". The DN is read from the entry itself,
	 * not from an attribute.
	 */
	public String getDN(String searchBase, String uid) throws LDAPException, UnsupportedEncodingException {
		Vector<LDAPEntry> dns = ldapSearch(searchBase,
				"(&(objectClass=tdsEmployee)(uid=" + escapeFilterValue(uid) + "))",
				new String[] { "dn" });

		if (dns.size() != 1)
			return null;
		return dns.firstElement().getDN();

	}

	// escapes the special characters of an LDAP filter value (RFC 4515)
	private static String escapeFilterValue(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Splits on commas and returns the value of the first component starting with "uid=", so
	 * "uid=jdoe,ou=people,o=TDS" gives "jdoe"; returns null when no component matches. Components
	 * are not trimmed, so " uid=x" after a comma and space is not matched.
	 */
	public String getUID(String dn) throws LDAPException, UnsupportedEncodingException {
		String[] s = dn.split(",");
		if (s.length<1) {
			return null;
		}
		for (int i=0;i<s.length;i++) {
			if (s[i].startsWith("uid=")){
				// A component that is just "uid=" splits into one element, and index 1 then throws
				// ArrayIndexOutOfBoundsException.
				String u = s[i].split("=")[1];
				return u;
			}
		}
		return null;
	}

	/**
	 * The filter text is inserted as given, so a pattern such as "jo*" matches across uid, dn and
	 * cn; the result holds the raw entries, not DN strings.
	 */
	public Vector getDNs(String searchBase, String filter)
			throws LDAPException, UnsupportedEncodingException {
		Vector<LDAPEntry> dns = ldapSearch(searchBase,
				"(&(objectClass=tdsEmployee)(|(uid=" + filter + ")(dn="
						+ filter + ")(cn=" + filter + ")))",
				new String[] { "dn" });

		return dns;

	}

	/**
	 * Same search as getDNs, but the server returns only the uid attribute; callers read it from
	 * each entry.
	 */
	public Vector getUIDs(String searchBase, String filter)
			throws LDAPException, UnsupportedEncodingException {
		Vector<LDAPEntry> uids = ldapSearch(searchBase,
				"(&(objectClass=tdsEmployee)(|(uid=" + filter + ")(dn="
						+ filter + ")(cn=" + filter + ")))",
				new String[] { "uid" });

		return uids;

	}

	/**
	 * Matches the identifier against uid or dn and returns sn only when exactly one entry matches.
	 * If that entry has no sn attribute, getAttribute returns null and the call throws
	 * NullPointerException. The next four getters follow the same pattern for other attributes.
	 */
	public String getLastname(String searchBase, String uidOrDn)
			throws LDAPException, UnsupportedEncodingException {
		Vector<LDAPEntry> sns = ldapSearch(searchBase,
				"(&(objectClass=tdsEmployee)(|(uid=" + escapeFilterValue(uidOrDn) + ")(dn="
						+ escapeFilterValue(uidOrDn) + ")))", new String[] { "sn" });

		if (sns.size() != 1)
			return null;
		return sns.firstElement().getAttribute("sn").getStringValue();

	}

	public String getGivenName(String searchBase, String uidOrDn)
			throws LDAPException, UnsupportedEncodingException {
		Vector<LDAPEntry> names = ldapSearch(searchBase,
				"(&(objectClass=tdsEmployee)(|(uid=" + escapeFilterValue(uidOrDn) + ")(dn="
						+ escapeFilterValue(uidOrDn) + ")))", new String[] { "givenName" });

		if (names.size() != 1)
			return null;
		return names.firstElement().getAttribute("givenName").getStringValue();

	}

	public String getEmail(String searchBase, String uidOrDn)
			throws LDAPException, UnsupportedEncodingException {
		Vector<LDAPEntry> mails = ldapSearch(searchBase,
				"(&(objectClass=tdsEmployee)(|(uid=" + escapeFilterValue(uidOrDn) + ")(dn="
						+ escapeFilterValue(uidOrDn) + ")))", new String[] { "mail" });

		if (mails.size() != 1)
			return null;
		return mails.firstElement().getAttribute("mail").getStringValue();

	}

	public String getPhone(String searchBase, String uidOrDn)
			throws LDAPException, UnsupportedEncodingException {
		Vector<LDAPEntry> numbers = ldapSearch(searchBase,
				"(&(objectClass=tdsEmployee)(|(uid=" + escapeFilterValue(uidOrDn) + ")(dn="
						+ escapeFilterValue(uidOrDn) + ")))", new String[] { "telephoneNumber" });

		if (numbers.size() != 1)
			return null;
		return numbers.firstElement().getAttribute("telephoneNumber")
				.getStringValue();

	}

	public String getMobile(String searchBase, String uidOrDn)
			throws LDAPException, UnsupportedEncodingException {
		Vector<LDAPEntry> mobiles = ldapSearch(searchBase,
				"(&(objectClass=tdsEmployee)(|(uid=" + escapeFilterValue(uidOrDn) + ")(dn="
						+ escapeFilterValue(uidOrDn) + ")))", new String[] { "mobile" });

		if (mobiles.size() != 1)
			return null;
		return mobiles.firstElement().getAttribute("mobile").getStringValue();

	}

	/**
	 * Null until ldapConnect has run; afterwards each distinct location value appears once.
	 */
	public Vector getLocations() {
		return _locations;
	}

	public static LDAPAttributeSet getAttributes(LDAPEntry entry) {
		return (entry.getAttributeSet());
	}

	/**
	 * Searches one level below _searchBase, ignoring the configured scope, for entries with any l
	 * attribute and collects each value decoded as UTF-8. Any exception while reading results ends
	 * the loop quietly and returns what was gathered so far, while the initial search call can
	 * still throw LDAPException.
	 */
	private Vector getLocationsFromLdap() throws LDAPException {
		Vector retval = new Vector();

		String searchFilter = "(l=*)";
		LDAPSearchResults searchResults = null;
		String attributeValue;

		searchResults = _lc.search(_searchBase, LDAPConnection.SCOPE_ONE,
				searchFilter, null, false);

		try {

			while (searchResults.hasMore()) {
				LDAPEntry firstEntry = searchResults.next();
				LDAPAttribute attribute = firstEntry.getAttribute("l");
				attributeValue = new String(attribute.getByteValue(), "UTF-8");
				// The value is replaced by its Base64 decoding only when decoding succeeds and the
				// decoded text passes isLDIFSafe; otherwise the raw text is kept.
				try {
					// the location may be base64 encoded.. try to decode
					String decAttributeValue = new String(Base64
							.decode(attributeValue), "UTF-8");
					if (Base64.isLDIFSafe(decAttributeValue) == true) {
						attributeValue = decAttributeValue;
					}
				} catch (Exception ex) {
					// nothing | it was not encoded in base64
				}
				// contains compares with equals, so duplicates are dropped by exact text and
				// values keep their first-seen order.
				if (!retval.contains(attributeValue))
					retval.addElement(attributeValue);

			}
		} catch (Exception e) {
		}
		return retval;
	}

	/**
	 * A null base falls back to _searchBase. Each row holds one string per requested column in the
	 * same order, with null where the entry lacks that attribute: for columns {"cn","mail"}, an
	 * entry with only cn gives [cn value, null]. columns must not be null, since its length sizes
	 * each row.
	 */
	public Vector ldapTableSearch(String searchBase, String select,
			String[] columns) throws LDAPException,
			UnsupportedEncodingException {
		if (searchBase == null)
			searchBase = _searchBase;
		Vector result = new Vector();
		LDAPSearchResults searchResults = null;

		// A filter that fails isLDIFSafe yields an empty result without contacting the server.
		if (Base64.isLDIFSafe(select) == false)
			return result;
		searchResults = _lc.search(searchBase, _searchScope, select, columns,
				false);

		while (searchResults.hasMore()) {
			try {

				LDAPEntry entry = searchResults.next();
				Vector row = new Vector(columns.length);

				for (int i = 0; i < columns.length; i++) {
					if (entry.getAttribute(columns[i]) != null) {
						row.addElement(entry.getAttribute(
								columns[i]).getStringValue());
					} else {
						row.addElement(null);
					}
				}
				result.addElement(row);
			} catch (LDAPException ex) {
				break;
			}
		}
		return result;
	}

	/**
	 * Like ldapTableSearch but returns the entries themselves; every getter above goes through
	 * here with the shared scope.
	 */
	public Vector<LDAPEntry> ldapSearch(String searchBase,
			String select, String[] columns) throws LDAPException,
			UnsupportedEncodingException {
		if (searchBase == null)
			searchBase = _searchBase;
		Vector result = new Vector();
		LDAPSearchResults searchResults = null;

		if (Base64.isLDIFSafe(select) == false)
			return result;
		searchResults = _lc.search(searchBase, _searchScope, select, columns,
				false);

		while (searchResults.hasMore()) {
			try {
				result.addElement(searchResults.next());
			} catch (LDAPException ex) {
				break;
			}
		}
		return result;
	}

	/**
	 * Binds with the login and password given as the first two arguments, then loops without end,
	 * printing whatever findUID returns from an LDAPSearchDialog built on this connection.
	 */
	public static void main(String[] args) {
		LDAPUtils ldap = new LDAPUtils();
		try {
			ldap.ldapConnect(args[0], args[1]);
			LDAPSearchDialog dialog = new LDAPSearchDialog(null, ldap);
			while (true) {
				System.out.println(dialog.findUID(""));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}

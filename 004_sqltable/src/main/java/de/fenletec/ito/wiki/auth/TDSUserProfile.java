package de.fenletec.ito.wiki.auth;

import com.ecyrd.jspwiki.auth.user.UserProfile;

import tds.csbetrieb.client.PassdbInterface;

/**
 * The wiki profile of a user who has a password database: the wiki's user database hands it out
 * for the logged-in user.
 */
public class TDSUserProfile implements UserProfile {
	private final String loginName;

	public TDSUserProfile(String loginName) {
		this.loginName = loginName;
	}

	public String getFullname() {
		return loginName;
	}

	/** A new client of the user's password database; the caller closes it. */
	public PassdbInterface getPassdb() {
		return new PassdbInterface(loginName);
	}
}

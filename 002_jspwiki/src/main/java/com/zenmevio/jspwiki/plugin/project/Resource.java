/*
 * Holds contact details for one person: wiki page name, proper name, email, URL and IM handle.
 * Each field starts as an empty string, so getters return "" until set, but the setters store
 * whatever they are given, null included. toString joins all five labelled values on one line.
 */
package com.zenmevio.jspwiki.plugin.project;

import java.io.Serializable;

/** Bean to store resource info
 * 
 *
 */
public class Resource implements Serializable {

	private static final long serialVersionUID = 2759717142966475348L;
	private String name = "";
	private String wikiName = "";
	private String emailAddress = "";
	private String URL = "";
	private String IM = "";

	
	public Resource() {
	}
	
	/** Full constructor
	 * 
	 * @param inWikiName name of page on the wiki
	 * @param inName the proper name of this resource
	 * @param inEmailAddress
	 * @param inURL
	 * @param inIM
	 */
	public Resource(String inWikiName, String inName, String inEmailAddress, 
			String inURL, String inIM) {
		// The parameters arrive as wikiName, name, email, URL, IM, but each one goes to its own
		// setter, so the order of these calls does not matter.
		setName(inName);
		setEmailAddress(inEmailAddress);
		setIM(inIM);
		setURL(inURL);
		setWikiName(inWikiName);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name: " + getName());
		sb.append(" wikiName: " + getWikiName());
		sb.append(" emailAddress: " + getEmailAddress());
		sb.append(" URL: " + getURL());
		sb.append(" im: " + getIM());
		return sb.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWikiName() {
		return wikiName;
	}

	public void setWikiName(String wikiName) {
		this.wikiName = wikiName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String url) {
		URL = url;
	}

	public String getIM() {
		return IM;
	}

	public void setIM(String im) {
		IM = im;
	}
	
	
	
	
}

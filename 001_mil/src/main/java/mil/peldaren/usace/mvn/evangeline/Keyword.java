/*
 * Holds a keyword with its domain and thesaurus, ordered by the joined text keyword@domain. The
 * thesaurus plays no part in the ordering.
 */
package mil.peldaren.usace.mvn.evangeline;

public class Keyword implements Comparable {
	private String keyword;
	private String domain;
	private String thesaurus;
	public String getKeyword() {
		return keyword;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getThesaurus() {
		return thesaurus;
	}
	public void setThesaurus(String thesaurus) {
		this.thesaurus = thesaurus;
	}
	/**
	 * Null fields become "null" in the key. Two keywords with equal text and domain compare as 0,
	 * so a TreeSet keeps only one of them.
	 */
	public int compareTo(Object o) {
		Keyword other = (Keyword) o;
		String thisKey = keyword + "@" + domain;
		String otherKey = other.getKeyword() + "@" + other.getDomain();
		return thisKey.compareTo(otherKey);
	}
	@Override
	public String toString() {
		return this.getKeyword() + " , " + this.getDomain() + " , " + this.getThesaurus();
	}
}

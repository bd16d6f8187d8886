package de.fenviza.jspwiki.providers;

import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.WikiProvider;
import com.ecyrd.jspwiki.providers.ProviderException;
import com.ecyrd.jspwiki.providers.WikiPageProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;

/**
 * This is the page provider which uses Subversion as the data source.
<br>
 * You need to specify <code>
 * com.ecyrd.jspwiki.providers.WikiPageProvider=de.fenviza.jspwiki.providers.SubversionPageProvider
 * </code> in jspwiki.properties to activate this provider.
 * <p>Subversion specifics: The <code>WikiPageProvider.getVersionHistory</code>
 * call is slow on subversion, as the information of every revision of the page
 * has to be retrieved.
 */
public class SubversionPageProvider extends AbstractSubversionProvider implements WikiPageProvider {
	/** Use & log to the log4j Logger **/
	static final Logger log = Logger.getLogger(SubversionPageProvider.class);

	/**
	 * Deletes an page from the repository.
	 * 
	 * @throws ProviderException
	 *             if a Subversion related error occurs.
	 */
	public void deletePage(String page) throws ProviderException {
		if (log.isDebugEnabled())
			log.debug("deletePage(" + page + ")");

		File file = getFile(page);
		WikiPage pageInfo = getPageInfo(page, WikiProvider.LATEST_VERSION);
		String logMessage = (String) pageInfo.getAttribute(WikiPage.CHANGENOTE);
		super.deletePage(page);

		// delete
		try {
			clientManager.getWCClient().doDelete(file, false, false);

			// set authenticator
			if (sshAuth != null) {
				// Deletion has no WikiPage carrying an author, so the author is looked up by page
				// name.
				SVNUserNameAuthentication userNameAuth = new SVNUserNameAuthentication(getAuthor(page), false);
				SVNAuthentication[] credentials = new SVNAuthentication[] { sshAuth, userNameAuth };
				authManager.setAuthentications(credentials);
				// Open connections are dropped so that later connections are made with the
				// credentials just set.
				clientManager.shutdownConnections(true); // reset connections for future use
			}

			// commit
			clientManager.getCommitClient().doCommit(new File[] { file }, false, logMessage, false, false);
			// The page's entries in authors and versions are removed only after the commit
			// succeeded; on failure they stay.
			authors.remove(page);
			versions.remove(page);
		} catch (SVNException e) {
			log.error("can't delete page " + page + "!", e);
			throw new ProviderException("can't delete page " + page + ": " + e.getMessage());
		}
	}

	/**
	 * Deleting a single version of a Wiki page is not supported.
	 * 
	 * @throws ProviderException
	 *             always
	 */
	public void deleteVersion(String page, int version) throws ProviderException {
		throw new ProviderException("AbstractSubversionProvider does not support deletion of individual versions!");
	}

	protected File findPage(String page) {
		if (log.isDebugEnabled())
			log.debug("findPage(" + page + ")");
		// bring the working copy up to date
		update(page);
		return getFile(page);
	}

	/**
	 * Updates the working copy before searching the pages.
	 */
	public Collection findPages(QueryItem[] query) {
		if (log.isDebugEnabled())
			log.debug("findPages()");
		// The whole working copy is updated, since a search spans all pages.
		update();
		return super.findPages(query);
	}

	/**
	 * Returns all WikiPages changed since a given date.
	 */
	public Collection getAllChangedSince(Date date) {
		if (log.isDebugEnabled())
			log.debug("getAllChangedSince(" + date + ")");
		update();
		return super.getAllChangedSince(date);
	}

	/**
	 * Returns a list of WikiPages known to the repo for this WikiProvider
	 */
	public Collection getAllPages() throws ProviderException {
		if (log.isDebugEnabled())
			log.debug("getAllPages()");
		update(); // bring the working copy up to date
		return super.getAllPages();
	}

	public int getPageCount() {
		if (log.isDebugEnabled())
			log.debug("getPageCount()");
		update(); // bring the working copy up to date
		return super.getPageCount();
	}

	public WikiPage getPageInfo(String page, int version) throws ProviderException {
		if (log.isDebugEnabled())
			log.debug("getPageInfo(" + page + ", " + version + ")");

		// Attachment names are not pages for this provider.
		if (isAttachment(page))
			return null;

		WikiPage result = null;

		// the latest version is read from the working copy
		if (isLatest(page, version)) {
			update(page);
			File file = getFile(page);
			if (file.exists()) {
				result = new WikiPage(m_engine, page);
				result.setAuthor(getAuthor(page));
				result.setVersion(getLatestVersion(page));
				result.setSize(file.length());
				result.setLastModified(new Date(file.lastModified()));
			}
		} else {
			if (log.isDebugEnabled())
				log.debug("retrieving page info for page " + page + " r" + version);
			if (!getFile(page).exists())
				return null;

			// version 1 denotes the first revision of the page
			int revision = version != 1 ? version : getFirstVersion(page);
			result = new WikiPage(m_engine, page);
			result.setAuthor(getAuthor(page, revision));
			result.setVersion(revision);
			result.setSize(getSize(page, revision));
			result.setLastModified(getLastModified(page, revision));
		}

		if (log.isDebugEnabled() && result != null)
			log.debug("PageInfo: name=" + result.getName() + "; version=" + result.getVersion() + 
					"; author=" + result.getAuthor() + "; size=" + result.getSize() + "; modified=" + result.getLastModified());
		
		return result;
	}

	public String getPageText(String page, int version) throws ProviderException {
		if (log.isDebugEnabled())
			log.debug("getPageText(" + page + ", " + version + ")");

		if (isAttachment(page))
			return null;

		File file = getFile(page);

		// Latest is easy.
		if (isLatest(page, version)) {
			// The latest text comes from the working copy through the superclass, with no update
			// here.
			return super.getPageText(page, version);
		}

		try {

			if (log.isDebugEnabled())
				log.debug("retrieving page content for page " + page);
			SVNRevision rev = SVNRevision.create(version != 1 ? version : getFirstVersion(page));

			ByteArrayOutputStream text = new ByteArrayOutputStream();
			// The path is traced back from the working copy (peg revision BASE) to the requested
			// revision, so a renamed page still finds its older versions.
			clientManager.getWCClient().doGetFileContents(file, SVNRevision.BASE, rev, false, text);
			return text.toString(m_encoding);
		} catch (SVNException e) {
			// A revision in which the file did not exist ends here; null is returned and the
			// failure is only logged at debug level.
			if (log.isDebugEnabled())
				log.debug("can't read contents of revision " + version + " of page " + page + "!");
			return null;
		} catch (UnsupportedEncodingException e) {
			log.error("can't convert contents of version " + version + " of page " + page + " to unicode!", e);
			throw new ProviderException("can't convert contents of version " + version + " of page " + page + " to unicode: " + e.getMessage());
		}
	}

	public void putPageText(WikiPage wikiPage, String text) throws ProviderException {
		if (log.isDebugEnabled())
			log.debug("putPageText(" + wikiPage.getName() + ")");
		// The superclass writes the text to the working copy first; the status check and size
		// below depend on that file.
		super.putPageText(wikiPage, text);
		String page = wikiPage.getName();
		String author = wikiPage.getAuthor();
		File file = getFile(page);

		try {
			// Unlike attachments, an unchanged page has no early return; properties are set and
			// the commit attempted on every save.
			if (SVNStatusType.STATUS_UNVERSIONED.equals(clientManager.getStatusClient().doStatus(file, false).getContentsStatus())) {
				if (log.isDebugEnabled())
					log.debug("adding new page " + page);
				clientManager.getWCClient().doAdd(file, false, false, false, false);
			}

			if (log.isDebugEnabled())
				log.debug("committing page " + page + " to subversion");
			clientManager.getWCClient().doSetProperty(file, SVN_JSPWIKI_AUTHOR, SVNPropertyValue.create(author), false, false, null);
			clientManager.getWCClient().doSetProperty(file, SVN_JSPWIKI_FILE_SIZE, SVNPropertyValue.create(Long.toString(file.length())), false, false, null);

			// set authenticator
			if (sshAuth != null) {
				SVNUserNameAuthentication userNameAuth = new SVNUserNameAuthentication(author, false);
				SVNAuthentication[] credentials = new SVNAuthentication[] { sshAuth, userNameAuth };
				authManager.setAuthentications(credentials);
				clientManager.shutdownConnections(true); // reset connections for future use
			}

			// commit
			String logMessage = (String) wikiPage.getAttribute(WikiPage.CHANGENOTE);
			clientManager.getCommitClient().doCommit(new File[] { file }, false, logMessage, false, false);
			// After a successful commit the author is recorded and the version entry dropped.
			authors.put(page, author);
			versions.remove(page);
		} catch (SVNException e) {
			log.error("can't save page " + page + "!", e);
			throw new ProviderException("can't save page " + page + ": " + e.getMessage());
		}
	}

	public String getProviderInfo() {
		return "SubversionPageProvider by Alex Example";
	}

	/**
	 * Gets version history for particular WikiPage.
	 * <p>
	 * Warning: might be slow, since information is retrieved for every
	 * revision of the page.
	 * 
	 * @param page
	 *            the name of the page
	 * @throws ProviderException
	 *             if the revisions of the page can't be retrieved
	 * @return List of WikiPage objects, one for each available version, or
	 *         <code>null</code> for attachments.
	 * @see #getPageInfo
	 * @see #getPageText
	 */
	public List getVersionHistory(String page) throws ProviderException {
		if (log.isDebugEnabled())
			log.debug("getVersionHistory(" + page + ")");

		if (isAttachment(page))
			return null;

		File file = getFile(page);

		// retrieve a list of revisions for this file
		final List revs = new ArrayList();
		List pages = new ArrayList();
		try {
			clientManager.getLogClient().doLog(new File[] { file }, SVNRevision.UNDEFINED, SVNRevision.UNDEFINED, false, false, 0, new ISVNLogEntryHandler() {
				public void handleLogEntry(SVNLogEntry logEntry) {
					revs.add(new Integer((int) logEntry.getRevision()));
				}
			});
		} catch (SVNException e) {
			log.error("can't get revisions of page " + page + "!", e);
			throw new ProviderException("can't get revisions of page " + page + ": " + e.getMessage());
		}
		
		// get the page info for each revision and return a list of all of them
		Iterator iter = revs.iterator();
		while (iter.hasNext()) {
			int version = ((Integer) iter.next()).intValue();
			// Each revision needs its own getPageInfo call with several repository lookups, which
			// is why long histories are slow.
			pages.add(getPageInfo(page, version));
		}

		return pages;
	}
}

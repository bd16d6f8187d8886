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
 * Stores pages in a subversion repository. This implementation allows for
 * detailed version history and page tracking.
 * 
 */
public class SubversionPageProvider extends AbstractSubversionProvider implements WikiPageProvider {
	static final Logger log = Logger.getLogger(SubversionPageProvider.class);

	/** {@inheritDoc} */
	public void deletePage(String page) throws ProviderException {
		if (log.isDebugEnabled()) log.debug("deletePage(" + page + ")");

		// The superclass deletion runs before the working-copy delete and the commit.
		File file = getFile(page);

		// store delete comment in log message if it has one
		WikiPage pageInfo = getPageInfo(page, WikiProvider.LATEST_VERSION);
		String logMessage = (String) pageInfo.getAttribute(WikiPage.CHANGENOTE);

		// call super type
		super.deletePage(page);

		try {
			// schedule the file for deletion
			clientManager.getWCClient().doDelete(file, false, false);

			// set authentication id
			if (sshAuth != null) {
				SVNUserNameAuthentication userNameAuth = new SVNUserNameAuthentication(getAuthor(page), false);
				SVNAuthentication[] credentials = new SVNAuthentication[] { sshAuth, userNameAuth };
				authManager.setAuthentications(credentials);
				// Open connections are closed so that the commit that follows connects again with
				// the credentials just set.
				clientManager.shutdownConnections(true);
			}

			clientManager.getCommitClient().doCommit(new File[] { file }, false, logMessage, false, false);
			// The cached author and version are dropped only after a successful commit. A failed
			// commit leaves them as they were.
			authors.remove(page);
			versions.remove(page);
		} catch (SVNException e) {
			log.error("can't delete page " + page + "!", e);
			throw new ProviderException("can't delete page " + page + ": " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	public void deleteVersion(String page, int version) throws ProviderException {
		// TODO not implemented
		throw new ProviderException("AbstractSubversionProvider does not support deletion of individual versions!");
	}

	/** {@inheritDoc} */
	protected File findPage(String page) {
		// The page is updated from the repository before its local file is returned.
		if (log.isDebugEnabled()) log.debug("findPage(" + page + ")");

		// ensure latest page is in our local filesystem
		update(page);
		return getFile(page);
	}

	/** {@inheritDoc} */
	public Collection findPages(QueryItem[] query) {
		if (log.isDebugEnabled()) log.debug("findPages()");

		// ensure latest pages are in our local filesystem
		update();
		// The whole working copy is updated first, so the superclass reads the latest files.
		return super.findPages(query);
	}

	/** {@inheritDoc} */
	public Collection getAllChangedSince(Date date) {
		if (log.isDebugEnabled()) log.debug("getAllChangedSince(" + date + ")");

		// ensure latest pages are in our local filesystem
		update();
		return super.getAllChangedSince(date);
	}

	/** {@inheritDoc} */
	public Collection getAllPages() throws ProviderException {
		if (log.isDebugEnabled()) log.debug("getAllPages()");

		// ensure latest pages are in our local filesystem
		update();
		return super.getAllPages();
	}

	/** {@inheritDoc} */
	public int getPageCount() {
		if (log.isDebugEnabled()) log.debug("getPageCount()");

		// ensure latest pages are in our local filesystem
		update();
		return super.getPageCount();
	}

	/** {@inheritDoc} */
	public WikiPage getPageInfo(String page, int version) throws ProviderException {
		if (log.isDebugEnabled()) log.debug("getPageInfo(" + page + ", " + version + ")");

		// ignore attachments
		if (isAttachment(page)) return null;

		// init result
		WikiPage result = null;

		if (isLatest(page, version)) {
			// SVN Style! Update always to get all latest info
			update(page);

			File file = getFile(page);
			if (file.exists()) {
				// construct result
				result = new WikiPage(m_engine, page);
				result.setAuthor(getAuthor(page));
				result.setVersion(getLatestVersion(page));
				result.setSize(file.length());
				result.setLastModified(new Date(file.lastModified()));
			}
		} else {
			// find out which revision to fetch
			if (log.isDebugEnabled()) log.debug("retrieving page info for page " + page + " r" + version);
			if (!getFile(page).exists())
				return null;
			// Wiki version 1 stands for the page's first commit. Subversion revisions are
			// repository-wide, so a page first committed in revision 57 and asked for as version 1
			// is read at revision 57. Every other version is used directly as a revision number.
			int revision = version != 1 ? version : getFirstVersion(page);

			// construct result
			result = new WikiPage(m_engine, page);
			result.setAuthor(getAuthor(page, revision));
			result.setVersion(revision);
			result.setSize(getSize(page, revision));
			result.setLastModified(getLastModified(page, revision));
		}

		if (log.isDebugEnabled() && result != null)
			log.debug("PageInfo: name=" + result.getName() + "; version=" + result.getVersion() + "; author="
				+ result.getAuthor() + "; size=" + result.getSize() + "; modified=" + result.getLastModified());
		return result;
	}

	/** {@inheritDoc} */
	public String getPageText(String page, int version) throws ProviderException {
		if (log.isDebugEnabled()) log.debug("getPageText(" + page + ", " + version + ")");

		// ignore attachments
		if (isAttachment(page)) return null;

		File file = getFile(page);
		// The latest text is read from the local file. Older versions are fetched from the
		// repository at that revision.
		if (isLatest(page, version))
			return super.getPageText(page, version);
		else
			try {
				if (log.isDebugEnabled()) log.debug("retrieving page content for page " + page);

				SVNRevision rev = SVNRevision.create(version != 1 ? version : getFirstVersion(page));
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				clientManager.getWCClient().doGetFileContents(file, SVNRevision.BASE, rev, false, text);
				// Content is decoded in jspwiki.encoding. A Subversion error, such as a revision where the
				// page does not exist, returns null rather than throwing.
				return text.toString(m_encoding);
			} catch (SVNException e) {
				if (log.isDebugEnabled()) log.debug("can't read contents of revision " + version + " of page " + page + "!");
				return null;
			} catch (UnsupportedEncodingException e) {
				log.error("can't convert contents of version " + version + " of page " + page + " to unicode!", e);
				throw new ProviderException("can't convert contents of version " + version + " of page " + page
					+ " to unicode: " + e.getMessage());
			}
	}

	/** {@inheritDoc} */
	public void putPageText(WikiPage wikiPage, String text) throws ProviderException {
		if (log.isDebugEnabled()) log.debug("putPageText(" + wikiPage.getName() + ")");

		// The superclass writes the local file first. Its length is recorded below as
		// JSPWiki_size.
		super.putPageText(wikiPage, text);
		String page = wikiPage.getName();
		String author = wikiPage.getAuthor();
		File file = getFile(page);

		try {
			// check if file is already in the repository
			// add the file if it is not
			SVNStatusType status = clientManager.getStatusClient().doStatus(file, false).getContentsStatus();
			// The constant is on the left, so a null status is treated as versioned instead of
			// throwing.
			if (SVNStatusType.STATUS_UNVERSIONED.equals(status)) {
				if (log.isDebugEnabled()) log.debug("adding new page " + page);
				clientManager.getWCClient().doAdd(file, false, false, false, false);
			}

			if (log.isDebugEnabled()) log.debug("committing page " + page + " to subversion");
			clientManager.getWCClient().doSetProperty(file, SVN_JSPWIKI_AUTHOR, SVNPropertyValue.create(author), false,
				false, null);
			clientManager.getWCClient().doSetProperty(file, SVN_JSPWIKI_FILE_SIZE,
				SVNPropertyValue.create(Long.toString(file.length())), false, false, null);

			// set authentication id
			if (sshAuth != null) {
				SVNUserNameAuthentication userNameAuth = new SVNUserNameAuthentication(author, false);
				SVNAuthentication[] credentials = new SVNAuthentication[] { sshAuth, userNameAuth };
				authManager.setAuthentications(credentials);
				clientManager.shutdownConnections(true);
			}

			// store change comment in log message
			String logMessage = (String) wikiPage.getAttribute(WikiPage.CHANGENOTE);

			// SVN commit
			clientManager.getCommitClient().doCommit(new File[] { file }, false, logMessage, false, false);
			// After the commit, the author cache is set to the new author. The cached version is
			// removed, so it is looked up again on the next read.
			authors.put(page, author);
			versions.remove(page);
		} catch (SVNException e) {
			log.error("can't save page " + page + "!", e);
			throw new ProviderException("can't save page " + page + ": " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	public String getProviderInfo() {
		return "SubversionPageProvider by Max Mustermann";
	}

	/** {@inheritDoc} */
	public List getVersionHistory(String page) throws ProviderException {
		if (log.isDebugEnabled()) log.debug("getVersionHistory(" + page + ")");

		// ignore attachments
		if (isAttachment(page)) return null;

		File file = getFile(page);
		final List revs = new ArrayList();
		List pages = new ArrayList();

		// get a list of all revisions
		try {
			// The whole log of the file is read. Each revision found becomes one WikiPage through
			// getPageInfo.
			clientManager.getLogClient().doLog(new File[] { file }, SVNRevision.UNDEFINED, SVNRevision.UNDEFINED, false,
				false, 0, new ISVNLogEntryHandler() {
					public void handleLogEntry(SVNLogEntry logEntry) {
						revs.add(new Integer((int) logEntry.getRevision()));
					}
				});
		} catch (SVNException e) {
			log.error("can't get revisions of page " + page + "!", e);
			throw new ProviderException("can't get revisions of page " + page + ": " + e.getMessage());
		}

		// create WikiPage instances
		Iterator iter = revs.iterator();
		while (iter.hasNext()) {
			int version = ((Integer) iter.next()).intValue();
			pages.add(getPageInfo(page, version));
		}

		return pages;
	}
}

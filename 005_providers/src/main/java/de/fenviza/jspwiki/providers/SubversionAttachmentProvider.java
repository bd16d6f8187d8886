package de.fenviza.jspwiki.providers;

import com.ecyrd.jspwiki.InternalWikiException;
import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.WikiProvider;
import com.ecyrd.jspwiki.attachment.Attachment;
import com.ecyrd.jspwiki.providers.ProviderException;
import com.ecyrd.jspwiki.providers.WikiAttachmentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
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
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;

/**
 * Attachment provider which stores attachments in a Subversion working copy.
 * 
 * <ul>
 * <li><code>parentName</code> is turned into a directory name which serves as a
 * "namespace" for the attachments of this page.</li>
 * <li><code>fileName</code> is used literally as the Subversion file name</li>
 * <li><code>version</code> corresponds to a Subversion revision.</li>
 * </ul>
 * 
 * <p>
 * This implies that storing more than one page with the same name but using
 * different case will cause problems when deploying to Windows because Windows
 * file names are case insensitive.
 * 
 * @see com.ecyrd.jspwiki.providers.WikiAttachmentProvider
 */
public class SubversionAttachmentProvider extends AbstractSubversionProvider implements WikiAttachmentProvider {
	private static final Logger log = Logger.getLogger(SubversionAttachmentProvider.class);

	/**
	 * Writes the attachment data into the working copy, adds it to subversion
	 * if it is not yet versioned and commits it. Nothing is committed if the
	 * file is unchanged.
	 * <p>
	 * It is inefficient to use that method to add a bunch of resources to the
	 * repository since a <code>svn commit</code> is done as a result of this
	 * call.
	 * 
	 * @param att
	 *            represents the resource (a File) to be added to the
	 *            repository.
	 * @param data
	 *            an InputStream containing the bytes for the actual resource.
	 * @throws ProviderException
	 *             if a Subversion related error occurs.
	 * @throws IOException
	 *             if an IO error occurs while writing the file.
	 */
	public void putAttachmentData(Attachment att, InputStream data) throws ProviderException, IOException {
		if (log.isDebugEnabled()) {
			log.debug("putAttachmentData(" + att.getParentName() + "/" + att.getFileName() + ")");
		}

		// Only SVNException is caught here; an IOException from writing the file propagates
		// unchanged to the caller.
		try {
			File file = getFile(att);

			// create directory to contain attachments for this parent
			File dir = file.getParentFile();
			// mkdirs returns false when the directory already exists, so its result is ignored; if
			// creation really fails, opening the FileOutputStream below throws an IOException.
			dir.mkdirs();

			// create file data
			FileOutputStream fos = new FileOutputStream(file);
			// read returns -1 only at end of stream and may fill less than the 1024-byte buffer,
			// so exactly len bytes are written per round; a read of 0 simply loops again.
			byte[] buf = new byte[1024];
			int len = data.read(buf);
			while (len >= 0) {
				fos.write(buf, 0, len);
				len = data.read(buf);
			}
			fos.close();

			// add to repository if necessary
			SVNStatusType status = clientManager.getStatusClient().doStatus(dir, false).getContentsStatus();
			// The directory has to be under version control before the file inside it can be
			// added, so it is added first when it is still unversioned.
			if (status.equals(SVNStatusType.STATUS_UNVERSIONED)) {
				clientManager.getWCClient().doAdd(dir, false, false, false, false);
			}

			status = clientManager.getStatusClient().doStatus(file, false).getContentsStatus();
			// Any other status, such as modified, falls through to the commit. STATUS_NORMAL means
			// the written bytes equal the committed ones, so returning here avoids a commit and
			// leaves the properties as they were.
			if (status.equals(SVNStatusType.STATUS_UNVERSIONED)) {
				clientManager.getWCClient().doAdd(file, false, false, false, false);
			} else if (status.equals(SVNStatusType.STATUS_NORMAL)) {
				// unchanged, nothing to commit
				return;
			}

			// set properties
			clientManager.getWCClient().doSetProperty(file, SVN_JSPWIKI_AUTHOR, SVNPropertyValue.create(att.getAuthor()), false, false, null);
			// The size is read from the file after it was closed, so it matches the bytes being
			// committed.
			clientManager.getWCClient().doSetProperty(file, SVN_JSPWIKI_FILE_SIZE, SVNPropertyValue.create(Long.toString(file.length())), false, false, null);

			// set authenticator
			if (sshAuth != null) {
				// The shared SSH credentials open the connection while the user name is the wiki
				// author, so the commit carries that author. The manager keeps these
				// authentications for every later operation too. Without sshAuth the configured
				// authentication is used unchanged.
				SVNUserNameAuthentication userNameAuth = new SVNUserNameAuthentication(att.getAuthor(), false);
				SVNAuthentication[] credentials = new SVNAuthentication[] { sshAuth, userNameAuth };
				authManager.setAuthentications(credentials);
			}

			// commit
			String logMessage = (String) att.getAttribute(WikiPage.CHANGENOTE);
			// The directory is committed together with the file so that a newly added directory
			// lands in the same revision as its first attachment.
			clientManager.getCommitClient().doCommit(new File[] { dir, file }, false, logMessage, false, false);
			authors.put(att.getName(), att.getAuthor());
			versions.remove(att.getName());
		} catch (SVNException e) {
			// Every Subversion failure, from status, add, property or commit, is turned into a
			// ProviderException.
			log.error("can't get attachment " + att.getFileName() + " of page " + att.getParentName() + "!", e);
			throw new ProviderException("can't get attachment " + att.getFileName() + " of page " + att.getParentName() + ": " + e.getMessage());
		}
	}

	/**
	 * Retrieves an InputStream for the given Attachment.
	 * <p>
	 * Note that the caller is responsible for closing the
	 * <code>InputStream</code> after reading!
	 * <p>
	 * The working copy is updated before the attachment data is read.
	 * 
	 * @param att
	 *            represents the resource (a File) to be retrieved from the
	 *            repository.
	 * @throws ProviderException
	 *             if a Subversion related error occurs.
	 * @throws IOException
	 *             if the file can't be opened.
	 */
	public InputStream getAttachmentData(Attachment att) throws ProviderException, IOException {
		if (log.isDebugEnabled()) {
			log.debug("getAttachmentData(" + att.getParentName() + "/" + att.getFileName() + ")");
		}

		// The update runs first so the stream reflects the repository head rather than a stale
		// working copy. If the file is still missing afterwards, FileInputStream throws
		// FileNotFoundException.
		update(att);
		return new FileInputStream(getFile(att));
	}

	/**
	 * Returns a collection of Attachment objects that are tied to a particular
	 * page. If there are no attachments, will return a zero-length Collection.
	 * <code>update(parent)</code> is called before attempting to retrieve
	 * the child objects.
	 * 
	 * @param page
	 *            the WikiPage for which attachments are requested
	 * @return a Collection of Attachments. Ordering is undefined.
	 * @throws ProviderException
	 *             if the attachment information can't be retrieved
	 */
	public Collection listAttachments(WikiPage page) throws ProviderException {
		if (log.isDebugEnabled()) {
			log.debug("listAttachments(" + page.getName() + ")");
		}

		// make sure directory is up to date
		update(page.getName());

		String dirname = mangleName(page.getName());
		File attDir = new File(pageDirectoryName, dirname);
		// A missing directory means the page has no attachments; an empty list is returned, never
		// null.
		if (attDir.exists() && attDir.isDirectory()) {
			List result = new ArrayList();
			String[] attachments = attDir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File file = new File(dir, name);
					// Only plain files count, so subdirectories, the .svn administrative area
					// among them, never appear as attachments.
					return file.isFile() && !".svn".equalsIgnoreCase(name);
				}

			});

			int len = attachments.length;
			for (int i = 0; i < len; i++) {
				// Version -1 asks for the latest version, and each call updates the page directory
				// again, so listing 5 attachments costs 6 updates.
				result.add(getAttachmentInfo(page, attachments[i], WikiProvider.LATEST_VERSION));
			}
			return result;
		}

		return new ArrayList();
	}

	/**
	 * Used for searching attachments.
	 * <p>
	 * This implementation simply returns an empty result.
	 */
	public Collection findAttachments(QueryItem[] query) {
		return new ArrayList();
	}

	/**
	 * Return a list of all changed attachments since given date and timestamp.
	 * <p>
	 * This implementation simply returns an empty result.
	 * 
	 * @param timestamp
	 *            the earliest date for which changes are returned
	 */
	public List listAllChanged(Date timestamp) throws ProviderException {
		return new ArrayList();
	}

	/**
	 * Retrieves an Attachment object with information about an attachment. If
	 * the latest version is requested and the file does not exist, returns
	 * <code>null</code>.
	 * <p>
	 * For the latest version the working copy is updated first.
	 * 
	 * @param page
	 *            the parent page of the attachment
	 * @param name
	 *            the name of the attachment and it's filename
	 * @param version
	 *            the version of the attachment
	 * @throws ProviderException
	 *             if the SVN update call returned any error
	 */
	public Attachment getAttachmentInfo(WikiPage page, String name, int version) throws ProviderException {
		if (log.isDebugEnabled()) {
			log.debug("getAttachmentInfo(" + page.getName() + "/" + name + ", " + version + ")");
		}

		Attachment result = new Attachment(m_engine, page.getName(), name);
		// The latest version is read from the working copy after an update; any other version is
		// looked up in the repository history by that number.
		if (isLatest(result, version)) {
			update(page.getName());
			File file = getFile(result);
			if (file.exists()) {
				result.setAuthor(getAuthor(result, version));
				result.setVersion(getLatestVersion(result));
				result.setSize(file.length());
				result.setLastModified(new Date(file.lastModified()));
			} else {
				// A missing latest file yields null rather than an exception.
				result = null;
			}
		} else {
			if (!getFile(result).exists()) {
				return null;
			}
			result.setAuthor(getAuthor(result, version));
			// The requested version is used directly as the Subversion revision number.
			result.setVersion(version);
			result.setSize(getSize(result, version));
			result.setLastModified(getLastModified(result, version));
		}

		if (log.isDebugEnabled() && result != null) {
			log.debug("AttachmentInfo: parent=" + result.getParentName() + "; filename=" + result.getFileName() + "; version=" + result.getVersion() + "; author="
					+ result.getAuthor() + "; size=" + result.getSize() + "; modified=" + result.getLastModified());
		}
		return result;
	}

	/**
	 * Gets version history for particular Attachment.
	 * <p>
	 * Warning: might be slow, since information is retrieved for every
	 * revision of the attachment.
	 * 
	 * @param att
	 *            represents the resource (a File) to be retrieved from the
	 *            repository.
	 * @throws InternalWikiException
	 *             if the revisions or their information can't be retrieved
	 * @return List of Attachment objects, one for each available version.
	 * @see #getAttachmentInfo
	 * @see #getAttachmentData
	 */
	public List getVersionHistory(Attachment att) {
		if (log.isDebugEnabled()) {
			log.debug("getVersionHistory(" + att.getParentName() + "/" + att.getFileName() + ")");
		}

		File file = getFile(att);
		
		// retrieve a list of revisions for this file
		final List revs = new ArrayList();
		List result = new ArrayList();
		try {
			// Each log entry is one revision that changed the file.
			clientManager.getLogClient().doLog(new File[] { file }, SVNRevision.UNDEFINED, SVNRevision.UNDEFINED, false, false, 0, new ISVNLogEntryHandler() {
				public void handleLogEntry(SVNLogEntry logEntry) {
					// Revisions are longs and are narrowed to int because wiki versions are ints.
					revs.add(new Integer((int) logEntry.getRevision()));
				}
			});
			
			// get AttachmentInfo for each revision and return a list of all AttachmentInfo objects
			Iterator iter = revs.iterator();
			// The parent page info is fetched once, at its latest version, and reused for every
			// revision.
			WikiPage page = getPageInfo(att.getParentName(), WikiProvider.LATEST_VERSION);
			while (iter.hasNext()) {
				int version = ((Integer) iter.next()).intValue();
				result.add(getAttachmentInfo(page, att.getFileName(), version));
			}
		} catch (Exception e) {
			log.error("can't get revisions of attachment " + att.getFileName() + "!", e);
			throw new InternalWikiException("can't get revisions of attachement " + att.getFileName() + ": " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Deleting individual versions is not supported.
	 * 
	 * @throws ProviderException
	 *             always.
	 */
	public void deleteVersion(Attachment att) throws ProviderException {
		throw new ProviderException("AbstractSubversionProvider does not support deletion of individual versions!");
	}

	/**
	 * Deletes an attachment from the repository.
	 * 
	 * @throws ProviderException
	 *             if a Subversion related error occurs.
	 */
	public void deleteAttachment(Attachment att) throws ProviderException {
		if (log.isDebugEnabled()) {
			log.debug("deleteAttachment(" + att.getParentName() + "/" + att.getFileName() + ")");
		}

		File file = getFile(att);

		// delete
		try {
			// This schedules the deletion and removes the working copy file; nothing reaches the
			// repository until the commit below.
			clientManager.getWCClient().doDelete(file, false, false);

			// set authenticator
			if (sshAuth != null) {
				SVNUserNameAuthentication userNameAuth = new SVNUserNameAuthentication(att.getAuthor(), false);
				SVNAuthentication[] credentials = new SVNAuthentication[] { sshAuth, userNameAuth };
				authManager.setAuthentications(credentials);
			}

			// commit
			String logMessage = (String) att.getAttribute(WikiPage.CHANGENOTE);
			// Only the file is committed; the page's attachment directory stays in place even when
			// it becomes empty.
			clientManager.getCommitClient().doCommit(new File[] { file }, false, logMessage, false, false);
			authors.remove(att.getName());
			versions.remove(att.getName());
		} catch (SVNException e) {
			log.error("can't delete attachment " + att.getFileName() + " of page " + att.getParentName() + "!", e);
			throw new ProviderException("can't delete attachment " + att.getFileName() + " of page " + att.getParentName() + ": " + e.getMessage());
		}
	}

	/**
	 * Move all Attachments for a given WikiPage to another parent.
	 * <p>
	 * The attachment directory is copied in the repository as a whole and the
	 * working copy is updated afterwards. Nothing happens if the old parent
	 * has no attachment directory.
	 * 
	 * @param oldParent name of the page the attachments belong to
	 * @param newParent name of page to move to
	 */
	public void moveAttachmentsForPage(String oldParent, String newParent) throws ProviderException {
		File f = new File(pageDirectory, mangleName(oldParent));
		// A page without an attachment directory has nothing to move and is not an error.
		if (!f.exists() || !f.isDirectory())
			return;
		SVNURL fromURL;
		SVNURL toURL;
		try {
			fromURL = repoPath.appendPath(mangleName(oldParent), false);
			toURL = repoPath.appendPath(mangleName(newParent), false);
		} catch (SVNException e) {
			log.fatal("Subversion could not create URL: ", e);
			throw new ProviderException("Subversion could not create URL: " + e.getMessage());
		}
		try {
			// The copy works on repository URLs at HEAD, so uncommitted working copy changes are
			// not part of it; the working copy only sees the result after doUpdate.
			doCopy(clientManager, fromURL, SVNRevision.HEAD, toURL, false, SVN_CHANGELOG);
			doUpdate();
		} catch (SVNException e) {
			log.fatal("Subversion folder move failed - from: '" + fromURL.getURIEncodedPath() + "' to '" + toURL.getURIEncodedPath() + "'", e);
			throw new ProviderException("Subversion folder move failed - from: '" + fromURL.getURIEncodedPath() + "' to '" + toURL.getURIEncodedPath() + "' - "
					+ e.getMessage());
		}
	}
}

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
 * Stores attachments in a subversion repository. This implementation allows for
 * detailed version history and attachment tracking.
 * 
 */
public class SubversionAttachmentProvider extends AbstractSubversionProvider implements WikiAttachmentProvider {
	private static final Logger log = Logger.getLogger(SubversionAttachmentProvider.class);

	/** {@inheritDoc} */
	public void putAttachmentData(Attachment att, InputStream data) throws ProviderException, IOException {
		if (log.isDebugEnabled()) log.debug("putAttachmentData(" + att.getParentName() + "/" + att.getFileName() + ")");

		try {
			// create the file
			File file = getFile(att);

			// create directory if it does not exists
			File dir = file.getParentFile();
			dir.mkdirs();

			// copy data to file
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			// read returns -1 at end of stream, so a zero-length read still loops and only a
			// negative value stops the copy. The caller's stream is read to the end but not closed
			// here.
			int len = data.read(buf);
			while (len >= 0) {
				fos.write(buf, 0, len);
				len = data.read(buf);
			}
			fos.close();

			// check if dir is already in the repository. Add it if it is not
			SVNStatusType status = clientManager.getStatusClient().doStatus(dir, false).getContentsStatus();
			// Subversion can only add a file whose parent directory is versioned, so the directory
			// is added before the file. The add is non-recursive, so other files in the directory
			// are left alone.
			if (status.equals(SVNStatusType.STATUS_UNVERSIONED)) clientManager.getWCClient().doAdd(dir, false, false, false, false);

			// check if file is already in the repository. Add it if it is not,
			// skip the commit if it is unchanged
			status = clientManager.getStatusClient().doStatus(file, false).getContentsStatus();
			// STATUS_NORMAL means the file matches its committed content. The method returns
			// before the properties are set, so no empty commit is made. Any other status, such as
			// modified, falls through to the commit.
			if (status.equals(SVNStatusType.STATUS_UNVERSIONED))
				clientManager.getWCClient().doAdd(file, false, false, false, false);
			else if (status.equals(SVNStatusType.STATUS_NORMAL)) return;

			// commit to repository
			clientManager.getWCClient().doSetProperty(file, SVN_JSPWIKI_AUTHOR, SVNPropertyValue.create(att.getAuthor()), false,
				false, null);
			// The size is stored as the decimal byte length of the written file, for example
			// "2048" for 2048 bytes.
			clientManager.getWCClient().doSetProperty(file, SVN_JSPWIKI_FILE_SIZE,
				SVNPropertyValue.create(Long.toString(file.length())), false, false, null);

			// set authentication id
			if (sshAuth != null) {
				// The SSH credentials come first. The user-name entry carries the wiki author, so
				// the commit is recorded under that name. This replaces the credential set held by
				// authManager for every later operation.
				SVNUserNameAuthentication userNameAuth = new SVNUserNameAuthentication(att.getAuthor(), false);
				SVNAuthentication[] credentials = new SVNAuthentication[] { sshAuth, userNameAuth };
				authManager.setAuthentications(credentials);
			}

			// store change comment in log message
			String logMessage = (String) att.getAttribute(WikiPage.CHANGENOTE);
			// The directory and the file are committed together, non-recursively. The log message
			// is null when the attachment has no change note.
			clientManager.getCommitClient().doCommit(new File[] { dir, file }, false, logMessage, false, false);
			authors.put(att.getName(), att.getAuthor());
			versions.remove(att.getName());
		} catch (SVNException e) {
			log.error("can't get attachment " + att.getFileName() + " of page " + att.getParentName() + "!", e);
			throw new ProviderException("can't get attachment " + att.getFileName() + " of page " + att.getParentName()
				+ ": " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	public InputStream getAttachmentData(Attachment att) throws ProviderException, IOException {
		// The working copy is updated before the file is opened. The caller owns the returned
		// stream and must close it.
		if (log.isDebugEnabled()) log.debug("getAttachmentData(" + att.getParentName() + "/" + att.getFileName() + ")");

		// SVN Style! Update always in the case someone else updated.
		update(att);

		// return file
		return new FileInputStream(getFile(att));
	}

	/** {@inheritDoc} */
	public Collection listAttachments(WikiPage page) throws ProviderException {
		// Returns an empty list when the page has no attachment directory.
		if (log.isDebugEnabled()) log.debug("listAttachments(" + page.getName() + ")");

		// ensures the latest version in our local copy
		update(page.getName());
		String dirname = mangleName(page.getName());

		// list the attachments for the page
		File attDir = new File(pageDirectoryName, dirname);
		if (attDir.exists() && attDir.isDirectory()) {
			List result = new ArrayList();
			// Only regular files are listed, so subdirectories, including the .svn metadata
			// directory, never appear as attachments.
			String[] attachments = attDir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File file = new File(dir, name);
					return file.isFile() && !".svn".equalsIgnoreCase(name);
				}
			});

			int len = attachments.length;
			for (int i = 0; i < len; i++) {
				// Each entry is built as the latest version. getAttachmentInfo then runs another
				// update, once per attachment.
				result.add(getAttachmentInfo(page, attachments[i], WikiProvider.LATEST_VERSION));
			}

			return result;
		} else
			return new ArrayList();
	}

	/** {@inheritDoc} */
	public Collection findAttachments(QueryItem[] query) {
		// TODO findAttachments() not implemented yet
		return new ArrayList();
	}

	/** {@inheritDoc} */
	public List listAllChanged(Date timestamp) throws ProviderException {
		// TODO listAllChanged() not implemented yet
		return new ArrayList();
	}

	/** {@inheritDoc} */
	public Attachment getAttachmentInfo(WikiPage page, String name, int version) throws ProviderException {
		if (log.isDebugEnabled()) log.debug("getAttachmentInfo(" + page.getName() + "/" + name + ", " + version + ")");

		// For the latest version, metadata comes from the local file, and null is returned if the
		// file is missing. For older versions, metadata comes from the repository history.
		Attachment result = new Attachment(m_engine, page.getName(), name);

		if (isLatest(result, version)) {
			// SVN Style! Update with last HEAD, always
			update(page.getName());
			File file = getFile(result);

			if (file.exists()) {
				result.setAuthor(getAuthor(result, version));
				result.setVersion(getLatestVersion(result));
				result.setSize(file.length());
				result.setLastModified(new Date(file.lastModified()));
			} else {
				// No attachment present at all, of any version
				result = null;
			}
		} else {
			// We assume the attachment is up to date, since this is an pseudo-
			// attachment
			// for a non-latest version.
			if (!getFile(result).exists()) {
				return null;
			}
			result.setAuthor(getAuthor(result, version));
			// An older version number is used exactly as given. It is taken as a Subversion
			// revision without being checked.
			result.setVersion(version);
			result.setSize(getSize(result, version));
			result.setLastModified(getLastModified(result, version));
		}

		if (log.isDebugEnabled() && result != null)
			log.debug("AttachmentInfo: parent=" + result.getParentName() + "; filename=" + result.getFileName()
				+ "; version=" + result.getVersion() + "; author=" + result.getAuthor() + "; size=" + result.getSize()
				+ "; modified=" + result.getLastModified());
		return result;
	}

	/** {@inheritDoc} */
	public List getVersionHistory(Attachment att) {
		if (log.isDebugEnabled()) log.debug("getVersionHistory(" + att.getParentName() + "/" + att.getFileName() + ")");

		File file = getFile(att);
		final List revs = new ArrayList();
		List result = new ArrayList();

		// get a list of all revisions
		try {
			// Undefined start and end revisions with a limit of 0 request the file's whole log.
			// Revision numbers are narrowed from long to int.
			clientManager.getLogClient().doLog(new File[] { file }, SVNRevision.UNDEFINED, SVNRevision.UNDEFINED, false,
				false, 0, new ISVNLogEntryHandler() {
					public void handleLogEntry(SVNLogEntry logEntry) {
						revs.add(new Integer((int) logEntry.getRevision()));
					}
				});

			// create WikiPage instances
			Iterator iter = revs.iterator();

			// get version history of parent page
			WikiPage page = getPageInfo(att.getParentName(), WikiProvider.LATEST_VERSION);
			while (iter.hasNext()) {
				int version = ((Integer) iter.next()).intValue();
				result.add(getAttachmentInfo(page, att.getFileName(), version));
			}

			return result;
		} catch (Exception e) {
			log.error("can't get revisions of attachment " + att.getFileName() + "!", e);
			throw new InternalWikiException("can't get revisions of attachement " + att.getFileName() + ": " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	public void deleteVersion(Attachment att) throws ProviderException {
		// Always throws, because single versions cannot be removed from Subversion history.
		throw new ProviderException("AbstractSubversionProvider does not support deletion of individual versions!");
	}

	/** {@inheritDoc} */
	public void deleteAttachment(Attachment att) throws ProviderException {
		if (log.isDebugEnabled()) log.debug("deleteAttachment(" + att.getParentName() + "/" + att.getFileName() + ")");

		File file = getFile(att);

		// Delete asset from subversion
		try {
			// This only schedules the deletion in the working copy. The commit below makes it
			// permanent.
			clientManager.getWCClient().doDelete(file, false, false);

			// set authentication id
			if (sshAuth != null) {
				SVNUserNameAuthentication userNameAuth = new SVNUserNameAuthentication(att.getAuthor(), false);
				SVNAuthentication[] credentials = new SVNAuthentication[] { sshAuth, userNameAuth };
				authManager.setAuthentications(credentials);
			}

			// store delete comment in log message if it has one
			String logMessage = (String) att.getAttribute(WikiPage.CHANGENOTE);
			clientManager.getCommitClient().doCommit(new File[] { file }, false, logMessage, false, false);
			authors.remove(att.getName());
			versions.remove(att.getName());
		} catch (SVNException e) {
			log.error("can't delete attachment " + att.getFileName() + " of page " + att.getParentName() + "!", e);
			throw new ProviderException("can't delete attachment " + att.getFileName() + " of page " + att.getParentName()
				+ ": " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	public void moveAttachmentsForPage(String oldParent, String newParent) throws ProviderException {
		// Nothing happens unless the old page's attachment directory exists locally.
		File dir = new File(pageDirectory, mangleName(oldParent));

		// only do subversion actions if folder exists
		if (dir.exists() && dir.isDirectory()) {
			// lets create the correct SVNURL pair to send to the
			// update client
			SVNURL fromURL;
			SVNURL toURL;

			// The URLs are built in a separate try, so both are assigned before the copy's error
			// handler reads them. A failure here ends the method by throwing.
			try {
				fromURL = repoPath.appendPath(mangleName(oldParent), false);
				toURL = repoPath.appendPath(mangleName(newParent), false);
			} catch (SVNException e) {
				log.fatal("Subversion could not create URL: ", e);
				throw new ProviderException("Subversion could not create URL: " + e.getMessage());
			}

			// lets do the move for the attachments folder
			try {
				// do the copy to the remote repository
				doCopy(clientManager, fromURL, SVNRevision.HEAD, toURL, false, SVN_CHANGELOG);

				// discover what the latest version of things is after
				// this
				// merge - do so by updating the local repository
				doUpdate();
			} catch (SVNException e) {
				// throw it up the line
				log.fatal("Subversion folder move failed - from: '" + fromURL.getURIEncodedPath() + "' to '"
					+ toURL.getURIEncodedPath() + "'", e);
				throw new ProviderException("Subversion folder move failed - from: '" + fromURL.getURIEncodedPath()
					+ "' to '" + toURL.getURIEncodedPath() + "' - " + e.getMessage());
			}
		}
	}

}

package de.fenviza.jspwiki.providers;

import com.ecyrd.jspwiki.InternalWikiException;
import com.ecyrd.jspwiki.NoRequiredPropertyException;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiProvider;
import com.ecyrd.jspwiki.attachment.Attachment;
import com.ecyrd.jspwiki.providers.AbstractFileProvider;
import com.ecyrd.jspwiki.providers.ProviderException;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.ISVNPropertyHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public abstract class AbstractSubversionProvider extends AbstractFileProvider
{
	protected static final String SVN_CHANGELOG = "Changed by JSPWiki";
	protected static final String SVN_JSPWIKI_AUTHOR = "JSPWiki_author";
	protected static final String SVN_JSPWIKI_FILE_SIZE = "JSPWiki_size";

	public static final String PROP_SVN_REPO = "jspwiki.subversionProvider.repoPath";
	public static final String PROP_SVN_USER = "jspwiki.subversionProvider.username";
	public static final String PROP_SVN_PASSWORD = "jspwiki.subversionProvider.password";
	public static final String PROP_SSH_USER = "jspwiki.subversionProvider.sshUser";
	public static final String PROP_SSH_KEY = "jspwiki.subversionProvider.sshKey";
	public static final String PROP_SSH_PORT = "jspwiki.subversionProvider.sshPort";
	public static final String PROP_SSH_KEY_PASSPHRASE = "jspwiki.subversionProvider.sshKey.passphrase";

	public static final String PROP_SVN_UPDATE_INTERVAL = "jspwiki.subversionProvider.updateInterval";

	private static final Logger log = Logger.getLogger(AbstractSubversionProvider.class);

	protected String pageDirectoryName;

	// The checkupdate interval in milliseconds. Default is 60 seconds.
	protected long m_update_interval;

	// The time stamp of the last update of the repository.
	private long m_lastUpdate = 0;

	private Map m_updates = new HashMap();

	protected Map authors = new HashMap();
	protected Map versions = new HashMap();

	protected SVNClientManager clientManager;
	protected File pageDirectory;
	protected SVNURL repoPath;
	protected SVNSSHAuthentication sshAuth;
	protected BasicAuthenticationManager authManager;

	// helper function, to check if we need to update the repository
	protected boolean checkupdate()
	{
		boolean result;
		if (m_update_interval < 0)
		{
			// update disabled
			result = false;
		}
		else
		{
			// The first call after initialize waits a full interval, because initialize sets
			// m_lastUpdate.
			result = (System.currentTimeMillis() - m_lastUpdate) > m_update_interval;
		}
		return result;
	}

	// helper function, to check if we need to update the file
	protected boolean checkupdate(Object key)
	{
		boolean result = checkupdate();
		if (result)
		{
			// A key with no timestamp of its own follows the repository-wide answer. A key only
			// gets a timestamp from update(String), and doUpdate clears them all.
			Long lastUpdate = (Long) m_updates.get(key);
			if (lastUpdate != null)
			{
				result = (System.currentTimeMillis() - lastUpdate) > m_update_interval;
			}
		}
		return result;
	}

	// helper function, updates the repository from subversion
	protected void update()
	{
		try
		{
			if (checkupdate())
			{
				doUpdate();
			}
		}
		catch (SVNException e)
		{
			log.error("can't update form Subversion repository!", e);
			// Failures surface as the unchecked InternalWikiException.
			throw new InternalWikiException("can't update form Subversion repository: " + e.getMessage());
		}
	}

	protected void doUpdate() throws SVNException
	{
		clientManager.getUpdateClient().doUpdate(pageDirectory, SVNRevision.HEAD, true);
		authors.clear();
		versions.clear();
		// The working copy may have changed, so every cached author and version and every per-page
		// timestamp is dropped.
		m_updates.clear();
		m_lastUpdate = System.currentTimeMillis();
	}

	// helper function, updates a page from subversion
	protected void update(String page)
	{
		try
		{
			if (checkupdate(page))
			{
				File file = getFile(page);
				if (file.exists())
				{
					clientManager.getUpdateClient().doUpdate(file, SVNRevision.HEAD, false);
					authors.remove(page);
					versions.remove(page);
					// Only this page's timestamp is recorded. The repository-wide timestamp is
					// left unchanged.
					m_updates.put(page, new Long(System.currentTimeMillis()));
					
					// Attachments live in a directory named after the mangled page name. It is
					// updated recursively along with the page.
					File dir = new File(pageDirectory, mangleName(page));
					if (dir.exists() && dir.isDirectory())
					{
						clientManager.getUpdateClient().doUpdate(dir, SVNRevision.HEAD, true);
					}
				}
			}
		}
		catch (SVNException e)
		{
			log.error("can't update page " + page + "!", e);
			throw new InternalWikiException("can't update page " + page + ": " + e.getMessage());
		}
	}

	// helper function, updates a page from subversion
	protected void update(Attachment att)
	{
		// Attachments are keyed as "parent/file", the same form isAttachment and getFile expect.
		update(att.getParentName() + "/" + att.getFileName());
	}

	// checks if the page/version is the latest version
	public boolean isLatest(String page, int version)
	{
		return version == WikiProvider.LATEST_VERSION || version == getLatestVersion(page);
	}

	// checks if the page/version is the latest version
	public boolean isLatest(Attachment att, int version)
	{
		return version == WikiProvider.LATEST_VERSION || version == getLatestVersion(att);
	}

	// checks if we're dealing with a Attachment (subdir) or page (file)
	public boolean isAttachment(String page)
	{
		// Any '/' marks an attachment key in the form "parent/file".
		return page.indexOf('/') >= 0;
	}

	// Returns a java File object to a page based on WikiName
	public File getFile(String page)
	{
		File result;
		if (isAttachment(page))
		{
			int x = page.indexOf('/');
			String dirname = page.substring(0, x);
			// The leading slash is kept in fileName. File(parent, child) still resolves it as a
			// child of dir.
			String fileName = page.substring(x);
			File dir = new File(pageDirectory, mangleName(dirname));
			result = new File(dir, fileName);
		}
		else
		{
			String fileName = mangleName(page) + ".txt";
			result = new File(pageDirectory, fileName);
		}
		
		try
		{
			// Canonicalizing collapses "..", and the check rejects any name that would resolve
			// outside the page directory.
			result = result.getCanonicalFile();
			if (!isInside(pageDirectory.getCanonicalFile(), result))
			{
				throw new InternalWikiException("invalid page name: " + page);
			}
		}
		catch (IOException e)
		{
			log.error("can't get canonical file", e);
		}
		return result;
	}

	// checks if file is located below the base directory
	private static boolean isInside(File base, File file)
	{
		// The walk starts at the parent, so the base directory itself is never counted as inside
		// it. Any depth below it is.
		for (File f = file.getParentFile(); f != null; f = f.getParentFile())
		{
			if (f.equals(base))
			{
				return true;
			}
		}
		return false;
	}

	protected SVNURL getURL(String page)
	{
		String result;
		if (isAttachment(page))
		{
			result = page;
		}
		else
		{
			result = mangleName(page) + ".txt";
		}

		try
		{
			// The mangled name is the file name itself, so its % signs are encoded for the URL.
			return repoPath.appendPath(result, false);
		}
		catch (SVNException e)
		{
			log.error("can't create URL from " + page + "!", e);
			throw new InternalWikiException("can't create URL from " + page + ": " + e.getMessage());
		}
	}

	// Returns a java File object to a Attachment based on WikiName
	public File getFile(Attachment att)
	{
		return getFile(att.getParentName() + "/" + att.getFileName());
	}
	
	public String getAuthor(String page)
	{
		return getAuthor(page, WikiProvider.LATEST_VERSION);
	}

	// Get the author of a page/version from subversion metadata
	public String getAuthor(String page, int version)
	{
		String result = null;
		SVNRevision rev;
		// Authors are cached only for the latest version, and older versions are read from the
		// repository each time. update(String) and doUpdate invalidate the cache.
		boolean latest = isLatest(page, version);

		// we cache the author name on adhoc basis per page
		if (latest)
		{
			result = (String) authors.get(page);
			if (result != null)
				return result;
			
			// else retrieve the unversioned author name
			if (log.isDebugEnabled())
			{
				log.debug("retrieving working author for page " + page);
			}
			// WORKING reads the property from the local working copy.
			rev = SVNRevision.WORKING;
		}
		else
		{
			// version <> latest
			rev = SVNRevision.create(version);
		}

		File file = getFile(page);
		// A missing file returns null rather than "unknown", and nothing is cached.
		if (file.exists())
		{
			SVNPropertyValue val = (SVNPropertyValue) getProperties(file, rev).get(SVN_JSPWIKI_AUTHOR);

			if (val == null)
			{
				result = "unknown";
			}
			else
			{
				result = SVNPropertyValue.getPropertyAsString(val);
				if (result == null)
				{
					result = "unknown";
				}
			}
			
			if (latest)
			{
				authors.put(page, result);
			}
		}

		return result;
	}

	// Get the author of a page/version from subversion metadata
	public String getAuthor(Attachment att, int version)
	{
		return getAuthor(att.getParentName() + "/" + att.getFileName(), version);
	}

	// Get the version number for a page from subversion metadata
	public int getLatestVersion(String page)
	{
		Integer result = (Integer) versions.get(page);
		if (result == null)
		{
			try
			{
				if (log.isDebugEnabled())
				{
					log.debug("retrieving working revision for page " + page);
				}

				SVNInfo info = clientManager.getWCClient().doInfo(getFile(page), SVNRevision.WORKING);
				if (info != null)
				{
					SVNRevision rev = info.getCommittedRevision();
					// The committed revision is the last revision that changed this file, not the
					// revision of the working copy.
					result = new Integer((int) rev.getNumber());
					versions.put(page, result);
				}
			}
			catch (SVNException e)
			{
				log.error("can't retrieve version for page " + page, e);
			}
		}

		return result == null ? -1 : result.intValue();
	}

	public int getFirstVersion(String page)
	{
		// Returns 1 if the log yields no entry or fails.
		final MutableInt revision = new MutableInt(1);
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("retrieving working revision for page " + page);
			}

			// The log runs ascending from revision 0 to BASE with a limit of 1, so the single
			// entry handled is the oldest revision that touched the file.
			clientManager.getLogClient().doLog(new File[] { getFile(page) }, SVNRevision.create(0), SVNRevision.BASE, false, false, 1, new ISVNLogEntryHandler()
			{
				public void handleLogEntry(SVNLogEntry logEntry) throws SVNException
				{
					revision.setValue((int) logEntry.getRevision());
				}
			});
		}
		catch (SVNException e)
		{
			log.error("can't retrieve first version for page " + page, e);
		}

		return revision.intValue();
	}

	// Get the version number for an Attachment from subversion metadata
	public int getLatestVersion(Attachment att)
	{
		return getLatestVersion(att.getParentName() + "/" + att.getFileName());
	}

	// Get the size of a page/version from filesystem metadata
	public long getSize(String page)
	{
		return getSize(page, WikiProvider.LATEST_VERSION);
	}

	// The result may be unreliable, as it uses the filesystem size of the file,
	// which may not be equal to the size of the String, due to different
	// encodings.
	public long getSize(String page, int version)
	{
		// -1 means the size is unknown.
		long result = -1;
		File file = getFile(page);

		if (isLatest(page, version))
		{
			// The latest size is the on-disk byte length.
			result = file.length();
		}
		else
		{
			String size = "";
			try
			{
				size = SVNPropertyValue.getPropertyAsString((SVNPropertyValue) getProperties(file, SVNRevision.create(version)).get(SVN_JSPWIKI_FILE_SIZE));
				
			}
			catch (ClassCastException cce)
			{
				// property value is not an SVNPropertyValue
			}
				
			// An absent, empty or non-numeric property leaves the result at -1.
			if (size != null && size.length() > 0)
			{
				try
				{
					result = Long.parseLong(size);
				}
				catch (NumberFormatException e)
				{
					// size didn't parse to a number.
					result = -1;
				}
			}
		}

		return result;
	}
	
	private Map getProperties(File file, SVNRevision rev)
	{
		final Map result = new HashMap();
		try
		{
			// A null property name requests all properties, non-recursively. On failure the map
			// stays empty, so callers see every property as missing.
			clientManager.getWCClient().doGetProperty(file, null, SVNRevision.BASE, rev, false, new ISVNPropertyHandler()
			{
				public void handleProperty(File path, SVNPropertyData property) throws SVNException
				{
					result.put(property.getName(), property.getValue());
				}

				public void handleProperty(SVNURL url, SVNPropertyData property) throws SVNException
				{
					result.put(property.getName(), property.getValue());
				}

				public void handleProperty(long revision, SVNPropertyData property) throws SVNException
				{
					result.put(property.getName(), property.getValue());
				}
			});
		}
		catch (SVNException e)
		{
			log.error("can't retrieve properties of file " + file, e);
		}	
		return result;
	}
	
	// Get the size of an Attachment/version from filesystem metadata
	public long getSize(Attachment att, int version)
	{
		return getSize(att.getParentName() + "/" + att.getFileName(), version);
	}

	public Date getLastModified(String page)
	{
		return getLastModified(page, WikiProvider.LATEST_VERSION);
	}

	// Get the subversion modify date of a page/version from subversion metadata
	public Date getLastModified(String page, int version)
	{
		// The epoch is returned if no log entry is found or the log fails.
		final Date result = new Date(0);
		final File file = getFile(page);
		// The latest version is the last revision that changed the file
		SVNRevision rev = SVNRevision.create(version == WikiProvider.LATEST_VERSION ? getLatestVersion(page) : version);
		
		try
		{
			// The log runs ascending from the requested revision to HEAD with a limit of 1. Only
			// the first matching entry sets the date.
			clientManager.getLogClient().doLog(new File[] { file }, rev, SVNRevision.HEAD, false, false, 1, new ISVNLogEntryHandler()
			{
				public void handleLogEntry(SVNLogEntry logEntry) throws SVNException
				{
					result.setTime(logEntry.getDate().getTime());
					if (log.isDebugEnabled())
					{
						log.debug("Page modify date " + result);
					}
				}
			});
		}
		catch (SVNException e)
		{
			log.error("can't retrieve modify date of page " + page, e);
		}
		return result;
	}

	// Get the subversion modify date of an Attachment/version from subversion
	// metadata
	public Date getLastModified(Attachment att, int version)
	{
		return getLastModified(att.getParentName() + "/" + att.getFileName(), version);
	}

	@Override
	public void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException
	{
		super.initialize(engine, properties);
		if (log.isDebugEnabled())
		{
			log.debug("Initing AbstractSubversionProvider");
		}

		pageDirectoryName = WikiEngine.getRequiredProperty(properties, "jspwiki.fileSystemProvider.pageDir");
		pageDirectory = new File(pageDirectoryName);

		String repoPathName = WikiEngine.getRequiredProperty(properties, PROP_SVN_REPO);
		String username = properties.getProperty(PROP_SVN_USER);
		String password = properties.getProperty(PROP_SVN_PASSWORD);
		String sshKey = properties.getProperty(PROP_SSH_KEY);
		String sshUser = properties.getProperty(PROP_SSH_USER);

		// determine update interval
		m_update_interval = Long.parseLong(properties.getProperty(PROP_SVN_UPDATE_INTERVAL, "60")) * 1000;
		if (log.isDebugEnabled())
		{
			log.debug("update interval " + m_update_interval);
		}

		try
		{
			// initializing SVN access
			DAVRepositoryFactory.setup();
			SVNRepositoryFactoryImpl.setup();
			FSRepositoryFactory.setup();
			repoPath = SVNURL.parseURIEncoded(repoPathName);

			// SSH key authentication takes precedence over username and password when both key and
			// user are set.
			if (sshKey != null && sshUser != null)
			{
				// Access via SSH as sshUser (use private key auth)
				String sshKeyPassphrase = properties.getProperty(PROP_SSH_KEY_PASSPHRASE);
				String sshPort = properties.getProperty(PROP_SSH_PORT);
				// Port 22 is used when no port is given or the value does not parse.
				int portNumber = 22;
				if (sshPort != null)
				{
					try
					{
						portNumber = Integer.parseInt(sshPort);
					}
					catch (NumberFormatException nfe)
					{
						// port didn't parse to a number. Assume default port.
					}
				}

				File privateKeyFile = new File(sshKey);
				sshAuth = new SVNSSHAuthentication(sshUser, privateKeyFile, sshKeyPassphrase, portNumber, false);
				authManager = new BasicAuthenticationManager(sshUser, privateKeyFile, sshKeyPassphrase, portNumber);
				clientManager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(false), authManager);
			}
			else
			{
				if (username != null && password != null)
				{
					// Access as username with password
					if (log.isDebugEnabled())
					{
						log.debug("Creating client manager for user " + username);
					}
					authManager = new BasicAuthenticationManager(username, password);
					clientManager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(false), authManager);
				}
				else
				{
					// Anonymous access
					if (log.isDebugEnabled())
					{
						log.debug("Creating anonymous client manager");
					}

					clientManager = SVNClientManager.newInstance();
				}
			}

			// An existing .svn directory decides between updating and a fresh checkout.
			File svnDir = new File(pageDirectory, ".svn");
			if (svnDir.exists() && svnDir.isDirectory())
			{
				// A working copy already exists; update it.
				if (log.isDebugEnabled())
				{
					log.debug("Initial update of workspace from subversion");
				}
				
				clientManager.getUpdateClient().doUpdate(pageDirectory, SVNRevision.HEAD, true);
			}
			else
			{
				// No working copy yet; we'll have to get everything from the
				// repository
				if (log.isDebugEnabled())
				{
					log.debug("Initial checkout of workspace from subversion");
				}

				clientManager.getUpdateClient().doCheckout(repoPath, pageDirectory, SVNRevision.HEAD, SVNRevision.HEAD, true);
			}

			// remember time of update
			m_lastUpdate = System.currentTimeMillis();
		}
		catch (SVNException e)
		{
			log.error("Can't conntect to Subversion repository!", e);
			// Only the message is carried over; the SVNException is logged above.
			throw new IOException("Can't conntect to Subversion repository!");
		}
	}

	public void movePage(String from, String to) throws ProviderException
	{
		SVNURL fromURL = getURL(from);
		SVNURL toURL = getURL(to);

		if (log.isDebugEnabled())
		{
			log.debug("Moving Page - from: '" + from + "' to '" + to + "'");
			log.debug("Moving Subversion - from: '" + fromURL.getURIEncodedPath() + "' to '" + toURL.getURIEncodedPath() + "'");
		}

		try
		{
			// Move the page in the repository
			doCopy(clientManager, fromURL, SVNRevision.HEAD, toURL, true, null);
			doUpdate();
		}
		catch (SVNException e)
		{
			log.fatal("Subversion move failed - from: '" + fromURL.getURIEncodedPath() + "' to '" + toURL.getURIEncodedPath() + "'", e);
			throw new ProviderException("Subversion move failed - from: '" + fromURL.getURIEncodedPath() + "' to '" + toURL.getURIEncodedPath() + "' - " + e.getMessage());
		}
	}

	static void doCopy(final SVNClientManager clientManager, final SVNURL fromURL, final SVNRevision head, final SVNURL toUrl, final boolean failWhenDstExists,
		final String commitMessage) throws SVNException
	{
		final SVNCopySource copySource = new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, fromURL);
		// The two true flags request a move and the creation of missing parent directories.
		clientManager.getCopyClient().doCopy(new SVNCopySource[] { copySource }, toUrl, true, true, failWhenDstExists, commitMessage, null);
	}
}

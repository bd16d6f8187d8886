/*
 * Backs JSPWiki pages and attachments with a Subversion working copy kept in the page directory.
 * initialize reads the properties, builds a client manager that signs in with an SSH key, a
 * username and password, or anonymously, and then checks out or updates that directory. Page names
 * map to a mangled ".txt" file, and attachment names map to a file inside a directory named after
 * the mangled parent page; every such path is checked so it stays inside the page directory. The
 * latest author and latest revision are cached per name, and the caches are cleared by updates
 * that run only after the configured interval has passed. A page move is a server-side copy with
 * source removal, followed by a full update of the working copy.
 */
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

/**
 * Abstract class for all Subversion providers.
 */

public abstract class AbstractSubversionProvider extends AbstractFileProvider {

    /**
     * Shared by every subclass instance because it is static.
     */
    private final static Logger log = Logger.getLogger(AbstractSubversionProvider.class);

    /**
     * Set only in initialize and used for every Subversion operation, so no other method may be
     * called before initialize.
     */
    protected SVNClientManager clientManager;
    /**
     * Root of the working copy; every resolved page or attachment file must lie beneath it.
     */
    protected File pageDirectory;
    /**
     * Repository root URL; getURL appends page paths to it.
     */
    protected SVNURL repoPath;
    /**
     * Assigned only when SSH key login is configured; the client manager is built from authManager
     * instead.
     */
    protected SVNSSHAuthentication sshAuth;
    protected BasicAuthenticationManager authManager ;
    protected String pageDirectoryName;

    protected static final String SVN_CHANGELOG                         = "Changed by JSPWiki";
    protected static final String SVN_JSPWIKI_AUTHOR                    = "JSPWiki_author";
    protected static final String SVN_JSPWIKI_FILE_SIZE                 = "JSPWiki_size";

    public static final String PROP_SVN_REPO                            = "jspwiki.subversionProvider.repoPath";
    public static final String PROP_SVN_USER                            = "jspwiki.subversionProvider.username";
    public static final String PROP_SVN_PASSWORD                        = "jspwiki.subversionProvider.password";
    public static final String PROP_SSH_USER                            = "jspwiki.subversionProvider.sshUser";
    public static final String PROP_SSH_KEY                             = "jspwiki.subversionProvider.sshKey";
    public static final String PROP_SSH_PORT                            = "jspwiki.subversionProvider.sshPort";
    public static final String PROP_SSH_KEY_PASSPHRASE                  = "jspwiki.subversionProvider.sshKey.passphrase";
    public static final String PROP_SVN_UPDATE_INTERVAL                 = "jspwiki.subversionProvider.updateInterval";
    /**
     * Interval in milliseconds, taken from the configured value in seconds; a negative value turns
     * off every interval-driven update.
     */
    protected long m_update_interval;
    /**
     * Time of the last full update or of the first checkout, in epoch milliseconds; it is the base
     * for the global interval check.
     */
    private long m_lastUpdate = 0;
    /**
     * Per-name time of the last single-page update; it is emptied by each full update.
     */
    private Map m_updates = new HashMap();

    /**
     * Cache of the latest author per page name, where attachments use "parent/file" as the key;
     * only latest-version lookups fill it.
     */
    protected Map authors = new HashMap();
    /**
     * Cache of the latest committed revision per page name, as an Integer; a lookup that fails is
     * not stored, so it is tried again next time.
     */
    protected Map versions = new HashMap();

    /**
     * Returns true when more than the update interval has passed since the last full update, and
     * false whenever the interval is negative.
     */
    protected boolean checkupdate() {
        boolean result;

        if (m_update_interval < 0)
        {
            result = false;
        } else {
            result = ((System.currentTimeMillis() - m_lastUpdate) > m_update_interval);
        }

        return result;
    }

    /**
     * The global interval must have elapsed first, and then the name's own last update must also
     * be older than the interval. For example, with a 60000 ms interval, a full update 100 s ago
     * and this page updated 10 s ago, the result is false. A name with no recorded update follows
     * the global check alone.
     */
    protected boolean checkupdate(Object key) {
        boolean result = checkupdate();

        if (result)
        {
            Long lastUpdate = (Long) m_updates.get(key);

            if (lastUpdate != null)
            {
                result = (System.currentTimeMillis() - lastUpdate) > m_update_interval;
            }
        }

        return result;
    }

    protected void update() {
        try {
            // Does nothing until the interval has elapsed, so callers can invoke this on every
            // access.
            if (checkupdate()) {
                doUpdate();
            }
        } catch (SVNException e) {
            log.error("can't update form Subversion repository!", e);
            // Turns the checked SVNException into an unchecked wiki exception, so the failure
            // reaches the caller.
            throw new InternalWikiException("can't update form Subversion repository: " + e.getMessage());
        }
    }

    /**
     * Recursively updates the whole working copy to HEAD, then drops every cached author, revision
     * and per-page timestamp, because any of them may now be stale.
     */
    protected void doUpdate() throws SVNException {
        clientManager.getUpdateClient().doUpdate(pageDirectory, SVNRevision.HEAD, true);
        authors.clear();
        versions.clear();
        m_updates.clear();
        // Resets the global interval only after a successful update; if doUpdate throws, the next
        // call tries again.
        m_lastUpdate = System.currentTimeMillis();

    }

    protected void update(String page) {
       try {
            if (checkupdate(page)) {
                File file = getFile(page);

                // A page with no local file is skipped; it is not fetched from the repository
                // here.
                if (file.exists()) {
                    // update the file
                    clientManager.getUpdateClient().doUpdate(file, SVNRevision.HEAD, false);
                    // Only this page's cache entries are dropped, so other pages keep their cached
                    // author and revision.
                    authors.remove(page);
                    versions.remove(page);
                    m_updates.put(page, new Long(System.currentTimeMillis()));
                    
                    // Retrieve Attachments, if any
                    File dir = new File(pageDirectory, mangleName(page));

                    // A page's attachments live in a directory named after the mangled page, and
                    // that directory is updated recursively when it exists.
                    if (dir.exists() && dir.isDirectory()) {
                        clientManager.getUpdateClient().doUpdate(dir, SVNRevision.HEAD, true);
                    }
                }
            }
        } catch (SVNException e) {
            log.error("can't update page " + page + "!", e);
            throw new InternalWikiException("can't update page " + page + ": " + e.getMessage());
        }
    }

    protected void update(Attachment att) {
        // Attachments are addressed by the "parent/file" name, which isAttachment recognises by
        // its slash.
        update(att.getParentName() + "/" + att.getFileName());
    }

    public boolean isLatest(String page, int version) {
        // Matches either the LATEST_VERSION marker or the current committed revision, and the
        // second check may query the working copy through getLatestVersion.
        return version == WikiProvider.LATEST_VERSION || version == getLatestVersion(page);
    }

    public boolean isLatest(Attachment att, int version) {
        return version == WikiProvider.LATEST_VERSION || version == getLatestVersion(att);
    }

    public boolean isAttachment(String page) {
        // Any slash marks an attachment name, so a page name itself can never contain one.
        return page.indexOf('/') >= 0;
    }

    public File getFile(String page) {
        File result;

        if (isAttachment(page)) {
            // attachment
            int x = page.indexOf('/');
            // Only the part before the first slash is mangled; the substring used as the file name
            // keeps its leading slash and is not mangled.
            String dirname = page.substring(0, x);
            String fileName = page.substring(x);

            File dir = new File(pageDirectory, mangleName(dirname));
            result = new File(dir, fileName);
        } else {
            // page
            String fileName = mangleName(page) + ".txt";
            result = new File(pageDirectory, fileName);
        }

        try {
            // Canonicalising resolves ".." and links, so the containment check below sees the real
            // location; if this fails, the error is logged and the uncanonicalised path is checked
            // instead.
            result = result.getCanonicalFile();
        } catch (IOException e) {
            log.error("can't get canonical file", e);
        }

        // Refuses any name that resolves outside the page directory, by throwing an unchecked
        // exception instead of returning.
        if (!isInsidePageDirectory(result)) {
            log.error("page " + page + " resolves outside of the page directory");
            throw new InternalWikiException("invalid page name " + page);
        }

        return result;
    }

    private boolean isInsidePageDirectory(File file) {
        String basePath;
        try {
            basePath = pageDirectory.getCanonicalPath();
        } catch (IOException e) {
            basePath = pageDirectory.getAbsolutePath();
        }
        // The trailing separator stops a sibling such as "pages2" from passing as being inside
        // "pages".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getAbsolutePath().startsWith(basePath);
    }

    protected SVNURL getURL(String page) {
        String result;

        if (isAttachment(page)) {
            // attachment
            getFile(page);
            // The attachment URL uses the raw "parent/file" name, with no mangling, while pages
            // use the mangled ".txt" name.
            result = page;
        } else {
            // page
            result = mangleName(page) + ".txt";
        }

        try {
            return repoPath.appendPath(result, false);
        } catch (SVNException e) {
            log.error("can't create URL from " + page + "!", e);
            throw new InternalWikiException("can't create URL from " + page + ": " + e.getMessage());
        }
    }

    public File getFile(Attachment att) {
        return getFile(att.getParentName() + "/" + att.getFileName());
    }

    public String getAuthor(String page) {
        return getAuthor(page, WikiProvider.LATEST_VERSION);
    }

    public String getAuthor(String page, int version) {
        // Stays null when the file does not exist, and in that case null is returned.
        String result = null;
        boolean latest = isLatest(page, version);
        SVNRevision rev;

        if (latest) {
            // A cache hit avoids reading properties from the working copy.
            result = (String)authors.get(page);

            if (result != null) {
                return result;
            }

            if (log.isDebugEnabled()) {
                log.debug("retrieving working author for page " + page);
            }

            // The latest author is read from the working revision's properties; older versions are
            // read at that revision number.
            rev = SVNRevision.WORKING;
        } else {
            rev = SVNRevision.create(version);
        }

        File file = getFile(page);

        if (file.exists()) {
            SVNPropertyValue val = (SVNPropertyValue)getProperties(file, rev).get(SVN_JSPWIKI_AUTHOR);
            if (val == null) {
                // A file without the author property reports "unknown" rather than null.
                result = "unknown";
            }
            else {
                result = SVNPropertyValue.getPropertyAsString(val);
                if (result == null) {
                    result = "unknown";
                }
            }

            // Only latest-version lookups are cached, because the cache is keyed by page alone.
            if (latest) {
                authors.put(page, result);
            }
        }

        return result;
    }

    public String getAuthor(Attachment att, int version) {
        return getAuthor(att.getParentName() + "/" + att.getFileName(), version);
    }

    public int getLatestVersion(String page) {
        Integer result = (Integer)versions.get(page);

        if (result == null)
         {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("retrieving working revision for page " + page);
                }

                // Uses the last committed revision of the working file, which can be lower than
                // the working copy's own revision number.
                SVNInfo info = clientManager.getWCClient().doInfo(getFile(page), SVNRevision.WORKING);

                if (info != null) {
                    SVNRevision rev = info.getCommittedRevision();
                    result = new Integer((int)rev.getNumber());

                    versions.put(page, result);
                }
            } catch (SVNException e) {
                log.error("can't retrieve version for page " + page, e);
            }
        }

        // Returns -1 when the revision could not be found, for example when doInfo throws.
        return result == null ? -1 : result.intValue();
    }

    public int getFirstVersion(String page) {
        // Stays 1 if the log call fails or yields no entry.
        final MutableInt revision = new MutableInt(1);

        try {
            if (log.isDebugEnabled()) {
                log.debug("retrieving working revision for page " + page);
            }

            // The log runs from revision 0 up to BASE with a limit of 1, so the single entry
            // delivered is the earliest revision that touched the file.
            clientManager.getLogClient().doLog(new File[] { getFile(page) }, SVNRevision.create(0L), SVNRevision.BASE,
                    false, false, 1, new ISVNLogEntryHandler() {
                public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
                    revision.setValue((int)logEntry.getRevision());
                }
            });
        } catch (SVNException e) {
            log.error("can't retrieve first version for page " + page, e);
        }

        return revision.intValue();
    }

    public int getLatestVersion(Attachment att) {
        return getLatestVersion(att.getParentName() + "/" + att.getFileName());
    }

    public long getSize(String page) {
        return getSize(page, WikiProvider.LATEST_VERSION);
    }

    public long getSize(String page, int version) {
        long result = -1L;
        File file = getFile(page);

        if (isLatest(page, version)) {
            // retrieve most recent file size
            result = file.length();
        } else {
            // This pre-set value covers the case where the property cast fails and is swallowed.
            String size = "";
            
            try {
                // Older sizes come from the JSPWiki_size property stored at that revision, and the
                // result stays -1 when the property is absent, empty or not a number.
                size = SVNPropertyValue.getPropertyAsString((SVNPropertyValue) getProperties(file, SVNRevision.create(version)).get(SVN_JSPWIKI_FILE_SIZE));
            }
            catch (ClassCastException cce) {
                // do nothing here
            }
            if (size != null && size.length() > 0) {
                try {
                    result = Long.parseLong(size);
                } catch (NumberFormatException e) {
                    result = -1L;
                }
            }
        }

        return result;
    }

    /**
     * Returns all svn properties for a given file & version.
     */
    private Map getProperties(File file, SVNRevision rev) {
        // Fails soft: on an SVNException the error is logged and an empty map is returned, so
        // callers see missing properties instead of an exception.
        final Map result = new HashMap();

        try {
            // A null property name asks for every property of the file, at the given revision with
            // BASE as the peg revision, without recursion. Each of the three handler overloads
            // stores name to value, so the map holds whichever callback the client uses.
            clientManager.getWCClient().doGetProperty(file, null, SVNRevision.BASE, rev, false, new ISVNPropertyHandler() {
                public void handleProperty(File path, SVNPropertyData property) throws SVNException {
                    result.put(property.getName(), property.getValue());
                }

                public void handleProperty(SVNURL url, SVNPropertyData property) throws SVNException {
                    result.put(property.getName(), property.getValue());
                }

                public void handleProperty(long revision, SVNPropertyData property) throws SVNException {
                    result.put(property.getName(), property.getValue());
                }
            });
        } catch (SVNException e) {
            log.error("can't retrieve properties of file " + file, e);
        }

        return result;
    }

    public long getSize(Attachment att, int version) {
        return getSize(att.getParentName() + "/" + att.getFileName(), version);
    }

    public Date getLastModified(String page) {
        return getLastModified(page, WikiProvider.LATEST_VERSION);
    }

    public Date getLastModified(String page, int version) {
        // Starts at the epoch, and that value is returned when no log entry arrives or the log
        // call fails.
        final Date result = new Date(0L);
        File file = getFile(page);
        // The latest version is the last revision that changed the file.
        SVNRevision rev = SVNRevision.create(version == WikiProvider.LATEST_VERSION ? getLatestVersion(page) : version);

        try {
            // The log runs from the requested revision toward HEAD with a limit of 1, so it
            // reports the date of the first commit to the file at or after that revision.
            clientManager.getLogClient().doLog(new File[] { file }, rev, SVNRevision.HEAD, false, false, 1,
                    new ISVNLogEntryHandler() {
                public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
                    result.setTime(logEntry.getDate().getTime());

                    if (log.isDebugEnabled()) {
                        log.debug("Page modify date " + result);
                    }
                }
            });
        } catch (SVNException e) {
            log.error("can't retrieve modify date of page " + page, e);
        }

        return result;
    }

    public Date getLastModified(Attachment att, int version) {
        return getLastModified(att.getParentName() + "/" + att.getFileName(), version);
    }

    @Override
    public void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException {
        // The parent class is initialised first, before this method replaces the page directory
        // fields with its own.
        super.initialize(engine, properties);

        if (log.isDebugEnabled()) {
            log.debug("Initing AbstractSubversionProvider");
        }

        // The page directory comes from the file system provider's property, and a missing value
        // throws NoRequiredPropertyException.
        pageDirectoryName = WikiEngine.getRequiredProperty(properties, "jspwiki.fileSystemProvider.pageDir");
        pageDirectory = new File(pageDirectoryName);
        String repoPathName = WikiEngine.getRequiredProperty(properties, PROP_SVN_REPO);
        String username = properties.getProperty(PROP_SVN_USER);
        String password = properties.getProperty(PROP_SVN_PASSWORD);
        String sshKey = properties.getProperty(PROP_SSH_KEY);
        String sshUser = properties.getProperty(PROP_SSH_USER);

        // The value is in seconds with a default of 60, so the default gives 60000 ms; a
        // non-numeric value throws NumberFormatException out of initialize.
        m_update_interval = Long.parseLong(properties.getProperty(PROP_SVN_UPDATE_INTERVAL, "60")) * 1000;

        if (log.isDebugEnabled()) {
            log.debug("update interval " + m_update_interval);
        }

        try {
            // Register the SVN URL types
            DAVRepositoryFactory.setup();
            // The three setup calls register the http/https, svn and file URL schemes, and they
            // must run before the URL is parsed or any repository is contacted.
            SVNRepositoryFactoryImpl.setup();
            FSRepositoryFactory.setup();
            repoPath = SVNURL.parseURIEncoded(repoPathName);

            // Key login is used only when both key and user are set, and it takes priority over
            // username and password.
            if ((sshKey != null) && (sshUser != null)) {
                String sshKeyPassphrase = properties.getProperty(PROP_SSH_KEY_PASSPHRASE);
                String sshPort = properties.getProperty(PROP_SSH_PORT);
                int portNumber = 22;

                if (sshPort != null) {
                    try {
                        // A port that does not parse leaves the default of 22.
                        portNumber = Integer.parseInt(sshPort);
                    } catch (NumberFormatException nfe) {
                        // go with default port number
                    }
                }

                // authenticate with private key
                File privateKeyFile = new File(sshKey);
                sshAuth = new SVNSSHAuthentication(sshUser, privateKeyFile, sshKeyPassphrase, portNumber, false);
                authManager = new BasicAuthenticationManager(sshUser, privateKeyFile, sshKeyPassphrase, portNumber);

                // create client manager
                clientManager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(false), authManager);
            } else if ((username != null) && (password != null)) {

                // authenticate with username and password
                if (log.isDebugEnabled()) {
                    log.debug("Creating client manager for user " + username);
                }

                authManager = new BasicAuthenticationManager(username, password);

                // create client manager
                clientManager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(false), authManager);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Creating anonymous client manager");
                }

                clientManager = SVNClientManager.newInstance();
            }

            // A ".svn" directory is taken as proof of an existing working copy; otherwise a
            // recursive HEAD checkout creates it.
            File svnDir = new File(pageDirectory, ".svn");
            if (svnDir.exists() && svnDir.isDirectory()) {
                // we have a valid repo - do initial update
                if (log.isDebugEnabled()) {
                    log.debug("Initial update of workspace from subversion");
                }

                clientManager.getUpdateClient().doUpdate(pageDirectory, SVNRevision.HEAD, true);
            } else {
                // no working copy yet - do initial checkout
                if (log.isDebugEnabled()) {
                    log.debug("Initial checkout of workspace from subversion");
                }

                clientManager.getUpdateClient().doCheckout(repoPath, pageDirectory, SVNRevision.HEAD, SVNRevision.HEAD,
                        true);
            }

           // Recording this time means the first interval-driven update waits one full interval
           // after startup.
           m_lastUpdate = System.currentTimeMillis();
        } catch (SVNException e) {
            log.error("Can't conntect to Subversion repository!", e);
            // The SVNException is replaced by an IOException that carries only this fixed message.
            throw new IOException("Can't conntect to Subversion repository!");
        }
    }

    public void movePage(String from, String to) throws ProviderException {
        // Each call to getURL also checks that the name resolves inside the page directory, so an
        // invalid name throws before anything is changed.
        SVNURL fromURL = getURL(from);
        SVNURL toURL = getURL(to);

        if (log.isDebugEnabled()) {
            log.debug("Moving Page - from: '" + from + "' to '" + to + "'");
            log.debug("Moving Subversion - from: '" + fromURL.getURIEncodedPath() + "' to '"
                    + toURL.getURIEncodedPath() + "'");
        }

        try {
            // The move is committed directly in the repository, fails when the target exists, and
            // uses a null commit message.
            doCopy(clientManager, fromURL, SVNRevision.HEAD, toURL, true, null);
            // The working copy is not touched by the copy, so a full update pulls in the move and
            // clears all cached metadata.
            doUpdate();
        } catch (SVNException e) {
            log.fatal("Subversion move failed - from: '" + fromURL.getURIEncodedPath() + "' to '"
                    + toURL.getURIEncodedPath() + "'", e);
            throw new ProviderException("Subversion move failed - from: '" + fromURL.getURIEncodedPath() + "' to '"
                    + toURL.getURIEncodedPath() + "' - " + e.getMessage());
        }
    }

    // Moves fromURL to toUrl in the repository (copy with source removal)
    static void doCopy(SVNClientManager clientManager, SVNURL fromURL, SVNRevision head, SVNURL toUrl, boolean failWhenDstExists, String commitMessage) throws SVNException {
        // Both the source and peg revisions are HEAD, so the latest repository state is moved.
        SVNCopySource copySource = new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, fromURL);
        clientManager.getCopyClient().doCopy(new SVNCopySource[]{copySource},
                                             toUrl,
                                             true, // move
                                             true, // make parents
                                             failWhenDstExists, // fail when dst exists
                                             commitMessage, // commit message
                                             null); // no revision properties
    }
}

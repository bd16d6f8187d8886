/*
 * Exercises the Subversion page and attachment providers end to end against a fresh local
 * repository made in a temporary folder for each test. The engine is built from properties that
 * name both providers and point them at that repository. Helpers save pages and attachments
 * through the providers with an author, and the tests then read back text, metadata and histories.
 * They often do so through a second engine with its own working copy, so only what reached the
 * repository is seen. The props field is shared and changed in place, so wiki() must be called
 * after any property it should see is set.
 */
package de.fenviza.jspwiki.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.attachment.Attachment;
import com.ecyrd.jspwiki.providers.WikiAttachmentProvider;
import com.ecyrd.jspwiki.providers.WikiPageProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/** Runs against the copy of the providers in the module that builds it (005_providers, and 001_mil). */
public class SubversionProvidersTest
{
	/**
	 * Gives each test a new root folder, so neither the repository nor any working copy carries
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Properties props = new Properties();
	private WikiEngine engine;
	private WikiPageProvider pages;
	private WikiAttachmentProvider atts;

	@Before
	public void makeRepository() throws Exception
	{
		// Creates an empty file-based repository; its URL string becomes the repoPath that both
		// providers commit to.
		SVNURL repo = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
		props.setProperty("jspwiki.pageProvider", SubversionPageProvider.class.getName());
		props.setProperty("jspwiki.attachmentProvider", SubversionAttachmentProvider.class.getName());
		props.setProperty("jspwiki.subversionProvider.repoPath", repo.toString());
		// The engine creates and initializes both providers from props, so every provider setting
		// must be in place before this call.
		engine = wiki("pages");
		pages = engine.getPageProvider();
		atts = engine.getAttachmentManager().getCurrentProvider();
	}

	/** A wiki with its own working copy of the repository. */
	private WikiEngine wiki(String workingCopy) throws Exception
	{
		// Each call overwrites the shared pageDir, so each new name gives a separate working copy
		// of the same repository.
		props.setProperty("jspwiki.fileSystemProvider.pageDir", new File(tmp.getRoot(), workingCopy).getPath());
		return new WikiEngine(props);
	}

	private void save(String name, String author, String text) throws Exception
	{
		WikiPage page = new WikiPage(engine, name);
		page.setAuthor(author);
		page.setAttribute(WikiPage.CHANGENOTE, "saved by " + author);
		pages.putPageText(page, text);
	}

	private void attach(String parent, String file, String author, String data) throws Exception
	{
		Attachment att = new Attachment(engine, parent, file);
		att.setAuthor(author);
		atts.putAttachmentData(att, new ByteArrayInputStream(data.getBytes("UTF-8")));
	}

	private static String read(InputStream in) throws Exception
	{
		try (InputStream s = in)
		{
			return new String(s.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Takes both WikiPage items and plain strings, since getAllPages and listAttachments give
	 * pages while findPages gives names; an attachment's name is parent/file, as in "Main
	 * Page/a.txt".
	 */
	private static List<String> names(Collection items)
	{
		List<String> result = new ArrayList<String>();
		for (Object item : items)
		{
			result.add(item instanceof WikiPage ? ((WikiPage) item).getName() : (String) item);
		}
		return result;
	}

	private static String describe(WikiPage p)
	{
		// Packs version, author and size into one string, so "3 bob 17" means version 3, saved by
		// bob, 17 bytes long.
		return p.getVersion() + " " + p.getAuthor() + " " + p.getSize();
	}

	private static List<String> describe(List versions)
	{
		List<String> result = new ArrayList<String>();
		for (Object p : versions)
		{
			result.add(describe((WikiPage) p));
		}
		return result;
	}

	@Test
	public void savedPageReadsBackWithAuthorsAndVersions() throws Exception
	{
		save("Other", "carol", "Another page first");
		save("Main", "alice", "Hello wiki");
		save("Main", "bob", "Hello again, wiki");

		// A second wiki with its own working copy sees only what was committed, so these reads
		// show that the saves reached the repository.
		WikiPageProvider again = wiki("other").getPageProvider();
		assertEquals("Hello again, wiki", again.getPageText("Main", -1));
		// Versions count commits across the whole repository: Other took version 1, so alice's
		// save is 2 and bob's is 3; "Hello again, wiki" is 17 bytes.
		assertEquals("3 bob 17", describe(again.getPageInfo("Main", -1)));
		// Asking for version 1 returns Main's first save, which is reported as version 2.
		assertEquals("Hello wiki", again.getPageText("Main", 1));
		assertEquals("2 alice 10", describe(again.getPageInfo("Main", 1)));
		long now = System.currentTimeMillis();
		// Allows up to 60 seconds between the commit time and the clock reading taken here.
		assertTrue(Math.abs(((AbstractSubversionProvider) again).getLastModified("Main").getTime() - now) < 60000);
	}

	@Test
	public void pagesAreListedSearchedAndCounted() throws Exception
	{
		save("Main", "alice", "apples and pears");
		save("Other", "bob", "only pears");
		QueryItem apples = new QueryItem();
		apples.word = "apples";
		apples.type = QueryItem.REQUIRED;

		assertEquals(2, pages.getPageCount());
		assertEquals(2, pages.getAllPages().size());
		assertEquals(List.of("Main"), names(pages.findPages(new QueryItem[] { apples })));
	}

	@Test
	public void historyListsEveryVersionWithAuthorAndSize() throws Exception
	{
		save("Main", "alice", "one");
		save("Other", "carol", "unrelated");
		save("Main", "bob", "three");

		// Newest first; there is no version 2 because that commit saved Other.
		assertEquals(List.of("3 bob 5", "1 alice 3"), describe(pages.getVersionHistory("Main")));
	}

	@Test
	public void renameMovesPageAndAttachmentsWithTheirOlderVersions() throws Exception
	{
		save("Main Page", "alice", "text");
		attach("Main Page", "a.txt", "alice", "data");
		save("Main Page", "bob", "new text");
		attach("Main Page", "a.txt", "bob", "new data");

		// Pages and attachments are moved by separate calls, each given the old and the new page
		// name; the new name is non-ASCII and the old one has a space.
		pages.movePage("Main Page", "Über");
		atts.moveAttachmentsForPage("Main Page", "Über");

		assertEquals(List.of("Über"), names(pages.getAllPages()));
		assertEquals("new text", pages.getPageText("Über", -1));
		assertEquals("text", pages.getPageText("Über", 1));
		List<String> pageHistory = describe(pages.getVersionHistory("Über"));
		List<String> attHistory = describe(atts.getVersionHistory(new Attachment(engine, "Über", "a.txt")));
		// The oldest entries keep their first author and numbers: the page's first save was commit
		// 1 and the first upload was commit 2.
		assertEquals("1 alice 4", pageHistory.get(pageHistory.size() - 1));
		assertEquals("2 alice 4", attHistory.get(attHistory.size() - 1));
		assertEquals(List.of("Über/a.txt"), names(atts.listAttachments(new WikiPage(engine, "Über"))));
	}

	@Test
	public void deletedPageIsGoneFromTheRepository() throws Exception
	{
		save("Main", "alice", "text");
		save("Other", "bob", "text");

		pages.deletePage("Main");

		assertFalse(pages.pageExists("Main"));
		// Listing through a new working copy checks that the deletion was committed and not only
		// removed locally.
		assertEquals(List.of("Other"), names(wiki("other").getPageProvider().getAllPages()));
	}

	@Test
	public void attachmentsAreStoredListedVersionedAndDeleted() throws Exception
	{
		save("Main Page", "alice", "text");
		attach("Main Page", "a.txt", "alice", "first");
		attach("Main Page", "a.txt", "bob", "second!");
		WikiPage page = new WikiPage(engine, "Main Page");

		assertEquals(List.of("Main Page/a.txt"), names(atts.listAttachments(page)));
		// Version 3 because the page save was commit 1 and alice's upload commit 2; "second!" is 7
		// bytes.
		assertEquals("3 bob 7", describe(atts.getAttachmentInfo(page, "a.txt", -1)));
		assertEquals("second!", read(atts.getAttachmentData(new Attachment(engine, "Main Page", "a.txt"))));
		assertEquals(List.of("3 bob 7", "2 alice 5"), describe(atts.getVersionHistory(new Attachment(engine, "Main Page", "a.txt"))));

		atts.deleteAttachment(new Attachment(engine, "Main Page", "a.txt"));
		assertTrue(atts.listAttachments(page).isEmpty());
		// A fresh wiki's attachment manager must also list none, so the delete reached the
		// repository.
		assertTrue(wiki("other").getAttachmentManager().listAttachments(page).isEmpty());
	}

	@Test
	public void unknownVersionsAreNull() throws Exception
	{
		save("Main", "alice", "text");

		// An unknown page gives null both for a given version and for the latest (-1).
		assertNull(pages.getPageInfo("NoSuchPage", 5));
		assertNull(pages.getPageInfo("NoSuchPage", -1));
		assertNull(atts.getAttachmentInfo(new WikiPage(engine, "Main"), "none.txt", 7));
	}

	@Test
	public void olderVersionsAreReadInTheWikiEncoding() throws Exception
	{
		// Must be set before wiki() builds the new engine; engine and pages are then replaced so
		// that save() writes to this wiki.
		props.setProperty("jspwiki.encoding", "ISO-8859-1");
		engine = wiki("latin1");
		pages = engine.getPageProvider();
		save("Main", "alice", "Grüße");
		save("Main", "bob", "Adieu");

		// Version 1 is read from the repository's history; its umlaut and ß check that older text
		// is decoded in the wiki's encoding too.
		assertEquals("Grüße", pages.getPageText("Main", 1));
	}
}

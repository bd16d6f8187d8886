package de.fenviza.jspwiki.providers;

import static org.junit.Assert.assertEquals;

import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.providers.WikiPageProvider;

import java.io.File;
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
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Properties props = new Properties();

	@Before
	public void makeRepository() throws Exception
	{
		SVNURL repo = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
		props.setProperty("jspwiki.pageProvider", SubversionPageProvider.class.getName());
		props.setProperty("jspwiki.attachmentProvider", SubversionAttachmentProvider.class.getName());
		props.setProperty("jspwiki.fileSystemProvider.pageDir", new File(tmp.getRoot(), "pages").getPath());
		props.setProperty("jspwiki.subversionProvider.repoPath", repo.toString());
	}

	private static WikiPage save(WikiPageProvider provider, String name, String author, String text) throws Exception
	{
		WikiPage page = new WikiPage(null, name);
		page.setAuthor(author);
		page.setAttribute(WikiPage.CHANGENOTE, "saved by " + author);
		provider.putPageText(page, text);
		return page;
	}

	@Test
	public void savedPageReadsBack() throws Exception
	{
		WikiPageProvider pages = new WikiEngine(props).getPageProvider();
		save(pages, "Main", "alice", "Hello wiki");

		WikiPageProvider again = new WikiEngine(props).getPageProvider();
		assertEquals("Hello wiki", again.getPageText("Main", -1));
		assertEquals(1, again.getPageInfo("Main", -1).getVersion());
	}
}

/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.providers;

import com.ecyrd.jspwiki.NoRequiredPropertyException;
import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/** Keeps each page as pageDir/mangleName(name).txt in the configured encoding. */
public abstract class AbstractFileProvider implements WikiPageProvider
{
    public static final String PROP_PAGEDIR = "jspwiki.fileSystemProvider.pageDir";
    public static final String FILE_EXT = ".txt";

    protected WikiEngine m_engine;
    private File m_pageDir;
    protected String m_encoding;

    public void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException
    {
        m_engine = engine;
        m_pageDir = new File(WikiEngine.getRequiredProperty(properties, PROP_PAGEDIR));
        if (!m_pageDir.exists() && !m_pageDir.mkdirs())
        {
            throw new IOException("can't create page directory " + m_pageDir);
        }
        m_encoding = properties.getProperty("jspwiki.encoding", "ISO-8859-1");
    }

    protected String mangleName(String pagename)
    {
        try
        {
            String result = URLEncoder.encode(pagename, m_encoding);
            return result.startsWith(".") ? "%2E" + result.substring(1) : result;
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    protected String unmangleName(String filename)
    {
        try
        {
            return URLDecoder.decode(filename, m_encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    protected File findPage(String page)
    {
        return new File(m_pageDir, mangleName(page) + FILE_EXT);
    }

    public boolean pageExists(String page)
    {
        return findPage(page).exists();
    }

    public String getPageText(String page, int version) throws ProviderException
    {
        File file = findPage(page);
        try
        {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), m_encoding) : null;
        }
        catch (IOException e)
        {
            throw new ProviderException("can't read page " + page + ": " + e.getMessage());
        }
    }

    public void putPageText(WikiPage page, String text) throws ProviderException
    {
        try
        {
            Files.write(findPage(page.getName()).toPath(), text.getBytes(m_encoding));
        }
        catch (IOException e)
        {
            throw new ProviderException("can't save page " + page.getName() + ": " + e.getMessage());
        }
    }

    public void deletePage(String page) throws ProviderException
    {
        File file = findPage(page);
        if (file.exists() && !file.delete())
        {
            throw new ProviderException("can't delete page " + page);
        }
    }

    public WikiPage getPageInfo(String page, int version) throws ProviderException
    {
        File file = findPage(page);
        if (!file.exists())
        {
            return null;
        }
        WikiPage result = new WikiPage(m_engine, page);
        result.setLastModified(new Date(file.lastModified()));
        result.setSize(file.length());
        return result;
    }

    private List pageNames()
    {
        List result = new ArrayList();
        File[] files = m_pageDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            String name = files[i].getName();
            if (files[i].isFile() && name.endsWith(FILE_EXT))
            {
                result.add(unmangleName(name.substring(0, name.length() - FILE_EXT.length())));
            }
        }
        return result;
    }

    public Collection getAllPages() throws ProviderException
    {
        List result = new ArrayList();
        for (Object name : pageNames())
        {
            WikiPage page = getPageInfo((String) name, -1);
            if (page != null)
            {
                result.add(page);
            }
        }
        return result;
    }

    public int getPageCount()
    {
        return pageNames().size();
    }

    /** The names of the pages that hold every required word, no forbidden word and at least one word asked for. */
    public Collection findPages(QueryItem[] query)
    {
        // Returns bare page names with no ranking; JSPWiki's file provider returns SearchResult
        // objects scored by how well each page matches.
        List result = new ArrayList();
        for (Object name : pageNames())
        {
            String text;
            try
            {
                text = getPageText((String) name, -1);
            }
            catch (ProviderException e)
            {
                continue;
            }
            boolean found = false;
            boolean ok = text != null;
            String lower = ok ? text.toLowerCase() : "";
            for (int i = 0; ok && i < query.length; i++)
            {
                boolean has = lower.contains(query[i].word.toLowerCase());
                ok = query[i].type == QueryItem.FORBIDDEN ? !has : has || query[i].type != QueryItem.REQUIRED;
                found |= has && query[i].type != QueryItem.FORBIDDEN;
            }
            if (ok && found)
            {
                result.add(name);
            }
        }
        return result;
    }

    public Collection getAllChangedSince(Date date)
    {
        return new ArrayList();
    }

    public List getVersionHistory(String page) throws ProviderException
    {
        // Always empty in this stub; JSPWiki's AbstractFileProvider returns a list holding the
        // page's latest info.
        return new ArrayList();
    }

    public void deleteVersion(String page, int version) throws ProviderException
    {
        throw new ProviderException("versions are not kept");
    }

    public String getProviderInfo()
    {
        return getClass().getName();
    }
}

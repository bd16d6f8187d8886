/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WikiPage
{
    public static final String CHANGENOTE = "changenote";

    private final String m_name;
    private String m_author;
    private int m_version = WikiProvider.LATEST_VERSION;
    private long m_size = -1;
    private Date m_lastModified;
    private final Map m_attributes = new HashMap();

    public WikiPage(WikiEngine engine, String name)
    {
        // The engine argument is ignored in this stub; JSPWiki's WikiPage keeps it.
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public String getAuthor()
    {
        return m_author;
    }

    public void setAuthor(String author)
    {
        m_author = author;
    }

    public int getVersion()
    {
        return m_version;
    }

    public void setVersion(int version)
    {
        m_version = version;
    }

    public long getSize()
    {
        return m_size;
    }

    public void setSize(long size)
    {
        m_size = size;
    }

    public Date getLastModified()
    {
        return m_lastModified;
    }

    public void setLastModified(Date date)
    {
        m_lastModified = date;
    }

    public Object getAttribute(String key)
    {
        return m_attributes.get(key);
    }

    public void setAttribute(String key, Object value)
    {
        m_attributes.put(key, value);
    }

    public String toString()
    {
        return m_name + " v" + m_version + " by " + m_author + ", " + m_size + " bytes, " + m_lastModified;
    }
}

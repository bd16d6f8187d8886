/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.attachment;

import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;

public class Attachment extends WikiPage
{
    private final String m_parentName;
    private final String m_fileName;

    public Attachment(WikiEngine engine, String parentName, String fileName)
    {
        super(engine, parentName + "/" + fileName);
        m_parentName = parentName;
        m_fileName = fileName;
    }

    public String getParentName()
    {
        return m_parentName;
    }

    public String getFileName()
    {
        return m_fileName;
    }
}

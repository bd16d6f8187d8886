/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.attachment;

import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.providers.ProviderException;
import com.ecyrd.jspwiki.providers.WikiAttachmentProvider;

import java.util.ArrayList;
import java.util.Collection;

/** Hands attachment calls on to the attachment provider configured in jspwiki.properties. */
public class AttachmentManager
{
    private final WikiAttachmentProvider m_provider;

    public AttachmentManager(WikiAttachmentProvider provider)
    {
        m_provider = provider;
    }

    public WikiAttachmentProvider getCurrentProvider()
    {
        return m_provider;
    }

    public Collection listAttachments(WikiPage page) throws ProviderException
    {
        return m_provider == null ? new ArrayList() : m_provider.listAttachments(page);
    }
}

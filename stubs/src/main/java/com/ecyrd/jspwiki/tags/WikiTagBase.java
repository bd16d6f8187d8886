/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.tags;

import com.ecyrd.jspwiki.WikiContext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public abstract class WikiTagBase extends TagSupport
{
    public static final String ATTR_CONTEXT = "jspwiki.context";

    protected WikiContext m_wikiContext;

    public abstract int doWikiStartTag() throws Exception;

    public int doStartTag() throws JspException
    {
        m_wikiContext = (WikiContext) pageContext.getRequest().getAttribute(ATTR_CONTEXT);
        if (m_wikiContext == null)
        {
            throw new JspException("no WikiContext in the request attribute " + ATTR_CONTEXT);
        }
        try
        {
            return doWikiStartTag();
        }
        catch (Exception e)
        {
            throw new JspException(e.getMessage(), e);
        }
    }
}

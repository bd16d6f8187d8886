/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki;

import javax.servlet.http.HttpServletRequest;

public class WikiContext
{
    private final WikiEngine m_engine;
    private final HttpServletRequest m_request;
    private final WikiPage m_page;
    private final WikiSession m_session;

    public WikiContext(WikiEngine engine, HttpServletRequest request, WikiPage page, WikiSession session)
    {
        m_engine = engine;
        m_request = request;
        m_page = page;
        m_session = session;
    }

    public WikiEngine getEngine()
    {
        return m_engine;
    }

    public String getTemplate()
    {
        return "default";
    }

    public HttpServletRequest getHttpRequest()
    {
        return m_request;
    }

    public WikiPage getPage()
    {
        return m_page;
    }

    public WikiSession getWikiSession()
    {
        return m_session;
    }

    public String getRequestContext()
    {
        // Fixed at "view" in this stub; JSPWiki returns the request context that the WikiContext
        // was created for.
        return "view";
    }
}

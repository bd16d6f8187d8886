/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki;

import java.security.Principal;

public class WikiSession
{
    private Principal m_user;

    public WikiSession(Principal user)
    {
        m_user = user;
    }

    public Principal getUserPrincipal()
    {
        return m_user;
    }
}

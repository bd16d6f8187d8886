/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.auth;

import com.ecyrd.jspwiki.WikiSession;
import com.ecyrd.jspwiki.auth.user.UserProfile;

import java.util.HashMap;
import java.util.Map;

/** The wiki's user database: one profile per login name. */
public class UserManager
{
    private final Map m_profiles = new HashMap();

    public void setUserProfile(String loginName, UserProfile profile)
    {
        m_profiles.put(loginName, profile);
    }

    public UserProfile getUserProfile(WikiSession session)
    {
        return session == null || session.getUserPrincipal() == null ? null : (UserProfile) m_profiles.get(session.getUserPrincipal().getName());
    }
}

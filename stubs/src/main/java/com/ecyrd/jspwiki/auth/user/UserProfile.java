/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.auth.user;

public interface UserProfile
{
    String getFullname();
}

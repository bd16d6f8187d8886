/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.plugin;

import com.ecyrd.jspwiki.WikiException;

public class PluginException extends WikiException
{
    public PluginException(String message)
    {
        super(message);
    }
}

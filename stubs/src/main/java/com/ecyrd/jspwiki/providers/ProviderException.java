/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.providers;

import com.ecyrd.jspwiki.WikiException;

public class ProviderException extends WikiException
{
    public ProviderException(String message)
    {
        super(message);
    }
}

/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki;

public class InternalWikiException extends RuntimeException
{
    public InternalWikiException(String message)
    {
        super(message);
    }
}

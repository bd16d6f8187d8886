/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki;

public class WikiException extends Exception
{
    public WikiException(String message)
    {
        super(message);
    }
}

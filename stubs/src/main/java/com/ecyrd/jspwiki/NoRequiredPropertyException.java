/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki;

public class NoRequiredPropertyException extends WikiException
{
    public NoRequiredPropertyException(String message)
    {
        super(message);
    }
}

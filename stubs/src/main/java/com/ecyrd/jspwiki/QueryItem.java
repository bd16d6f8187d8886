/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki;

/** One word of a search: the page must hold it (REQUIRED), must not (FORBIDDEN), or may (REQUESTED). */
public class QueryItem
{
    public static final int REQUIRED = 1;
    public static final int FORBIDDEN = -1;
    public static final int REQUESTED = 0;

    public String word;
    public int type;
}

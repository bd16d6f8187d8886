/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class TextUtil
{
    private TextUtil()
    {
    }

    public static String replaceEntities(String src)
    {
        return src.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String urlDecodeUTF8(String data)
    {
        try
        {
            return URLDecoder.decode(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new InternalWikiException(e.getMessage());
        }
    }
}

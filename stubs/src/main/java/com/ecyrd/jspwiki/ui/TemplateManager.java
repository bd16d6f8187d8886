/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.ui;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.jsp.PageContext;

public class TemplateManager
{
    /** The names of the folders under the webapp's /templates/&lt;template&gt;/skins/. */
    public Set listSkins(PageContext pageContext, String template)
    {
        Set result = new TreeSet();
        String path = pageContext.getServletContext().getRealPath("/templates/" + template + "/skins/");
        File[] files = path == null ? null : new File(path).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                result.add(files[i].getName());
            }
        }
        return result;
    }
}

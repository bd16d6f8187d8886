/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.plugin;

import com.ecyrd.jspwiki.WikiContext;

import java.util.Map;

public interface WikiPlugin
{
    String execute(WikiContext context, Map params) throws PluginException;
}

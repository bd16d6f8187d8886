/*
 * Emits the closing tbody and table tags that end the table left open by Project; it reads neither
 * the context nor any parameter, so every call returns the same text.
 */
package com.zenmevio.jspwiki.plugin.project;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;
import com.zenmevio.jspwiki.plugin.Plugin;

import java.util.Map;

/**
 * 
 * Plugin to close the table opened by {@link Project}
 * 
 *
 */
public class ProjectEnd extends Plugin implements WikiPlugin {

	

	
	public String execute(WikiContext context, Map params) throws PluginException {
		StringBuffer project = new StringBuffer();
		project.append("\n</tbody>\n");
		project.append("</table>");		
		return project.toString();
	}
	
	

}

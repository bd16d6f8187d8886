package com.zenmevio.jspwiki.plugin.project;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.plugin.PluginException;

import java.util.Map;

/**
 * 
 * Table plugin
 * 
 * renders a task row without wrapping it in its own table
 *
 */
public class MultiTask extends Task {


	
	public String execute(WikiContext context, Map params) throws PluginException {
		setContext(context);
		handleParams(params);
		StringBuffer task = new StringBuffer();
		task.append(getTask(params));
		return task.toString();
	}

}

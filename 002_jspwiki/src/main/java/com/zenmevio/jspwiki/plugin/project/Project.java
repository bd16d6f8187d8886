/*
 * Emits the opening markup of a project table: a description row with icon, name, start date and
 * status, then a header row naming eight task columns, then an open tbody. execute first stores
 * the context and runs handleParams, which rejects a missing name or start, checks the start date,
 * and copies the optional image directory, icon and CSS class into fields. The image directory is
 * applied before the icon so the icon path uses it. The table and tbody are left open for task
 * rows and are closed by the markup ProjectEnd emits.
 */
package com.zenmevio.jspwiki.plugin.project;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;
import com.zenmevio.jspwiki.plugin.Plugin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/** 
 * 
 * Table Plugin
 * 
 * Must be used inside a wiki page before any calls to {@link Task}
 * 
 * 
 *
 */

public class Project extends Plugin implements WikiPlugin {

	//general attributes
	protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static final String PARAM_STATUS = "status";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_START = "start";
	public static final String PARAM_ICON = "icon"; //defaults to &nbsp;
	public static final String PARAM_CLASS = "class";  //defaults to 'project'
	public static final String PARAM_IMAGEDIR = "images"; //defaults to 'images'
	/**
	 * An HTML entity written unescaped into the first cell, so that cell is never empty when no
	 * icon is given.
	 */
	private String icon = "&nbsp;";
	private String cssClass = "project";
	private String imageDir = "images";

	
	/** Creates the header for the table that follows.
	 * 
	 */
	public String execute(WikiContext context, Map params) throws PluginException {
		setContext(context);
		handleParams(params);
		StringBuffer project = new StringBuffer();
		// Only the class value is escaped; the surrounding attributes are fixed text.
		project.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"1\" class=\"" + StringEscapeUtils.escapeHtml(getCssClass()) + "\">");
		project.append("\n<thead>");
		project.append("\n<tr class=\"projectDescription\">\n");
		project.append("<td>");
		project.append(getIcon());
		project.append("</td>");
		// The icon cell plus seven spanned cells match the eight header cells below.
		project.append("<td colspan=\"7\">");
		project.append("Name: ");
		// handleParams has already rejected a null name or start, so these values reach escapeHtml
		// non-null.
		project.append(StringEscapeUtils.escapeHtml((String)params.get(PARAM_NAME)));
		project.append(" / ");
		project.append("Started: ");
		project.append(StringEscapeUtils.escapeHtml((String)params.get(PARAM_START)));
		project.append(" / ");
		project.append("Status: ");
		// Status is optional; defaultString turns a missing value into an empty string, so the
		// label is still shown.
		project.append(StringEscapeUtils.escapeHtml(StringUtils.defaultString((String)params.get(PARAM_STATUS))));
		project.append("</td>");
		project.append("\n</tr>");
		project.append("\n<tr>\n");
		project.append("<th>");
		project.append("</th>");
		project.append("<th>");
		project.append("Task");
		project.append("</th>");
		project.append("<th>");
		project.append("Starting");
		project.append("</th>");
		project.append("<th>");
		project.append("Ending");
		project.append("</th>");
		project.append("<th>");
		project.append("Work");
		project.append("</th>");
		project.append("<th>");
		project.append("Progress");
		project.append("</th>");
		project.append("<th>");
		project.append("Resources");
		project.append("</th>");
		project.append("<th>");
		project.append("Cost");
		project.append("</th>");
		project.append("\n</tr>\n");
		project.append("</thead>");
		// The tbody is left open so the task rows that follow land inside it.
		project.append("\n<tbody>");
		return project.toString();
	}
	
	
	/**	Do some fairly loose validation on input parameters
	 * 	in order to allow flexibility but not too much
	 * 	and build a nice exception in case of invalid inputs 	 * 
	 * @param params
	 * @throws PluginException
	 */
	protected void handleParams(Map params) throws PluginException {
		if(params.get(PARAM_NAME) == null) {
			throw new PluginException("Attribute: " + PARAM_NAME + "  is required.");
		}
		if(params.get(PARAM_START) == null) {
			throw new PluginException("Attribute: " + PARAM_START + " is required.");
		} else {
			try {
				// The parsed date is discarded and only the check matters; parse(String) may stop
				// before the end of the text, so a valid date followed by extra characters still
				// passes.
				dateFormat.parse((String)params.get(PARAM_START));
			} catch (ParseException e) {
				throw new PluginException("Attribute: " + PARAM_START + " should be a date in this form: 2007-01-01.");
			}
		}

		// Must run before the icon step, because the icon path is built from getImageDir().
		if(params.get(PARAM_IMAGEDIR) != null) {
			setImageDir((String)params.get(PARAM_IMAGEDIR));
		}
		if(params.get(PARAM_ICON) != null) {
			// The whole path is escaped and stored as a finished img tag, which is why execute
			// writes getIcon() without escaping it again.
			setIcon("<img src=\"" + StringEscapeUtils.escapeHtml(getImageDir() + "/" + (String)params.get(PARAM_ICON)) + "\" alt=\"\"/>");
		}
		if(params.get(PARAM_CLASS) != null) {
			// Stored raw; execute escapes it when writing the class attribute.
			setCssClass((String)params.get(PARAM_CLASS));
		}

	}
	

	
	//bean methods below here
	
	
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		// The value is treated as ready HTML and is written into the cell unescaped.
		this.icon = icon;
	}


	public String getCssClass() {
		return cssClass;
	}


	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}


	public String getImageDir() {
		return imageDir;
	}


	public void setImageDir(String imageDir) {
		this.imageDir = imageDir;
	}
	
	






}

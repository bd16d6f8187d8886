package com.zenmevio.jspwiki.plugin.project;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;
import com.zenmevio.jspwiki.plugin.Plugin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/** 
 * 
 * Takes all the necessary fields and draws a row in the result table
 * The row has an icon and a progress bar
 * 
 *
 */
public class Task extends Plugin implements WikiPlugin {

	//input parameter names
	protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static final String PARAM_COMPLETED = "completed";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_START = "start";
	public static final String PARAM_FINISH = "finish";
	public static final String PARAM_WORK = "work";
	public static final String PARAM_COST = "cost";
	public static final String PARAM_PRIORITY = "priority";
	public static final String PARAM_ICON = "icon";
	public static final String PARAM_STYLE = "style";
	public static final String PARAM_CLASS = "class";  //CSS style name
	public static final String PARAM_REMAINING = "right";
	public static final String PARAM_COMPLETE = "left";
	public static final String PARAM_IMAGEDIR = "images";
	public static final String PARAM_WIDTH = "width";
	public static final String PARAM_HEIGHT = "height";
	
	
	
	//plugin settings
	private String name;
	protected String imageDir = "images";
	protected String icon = "&nbsp;";
	protected Integer width = 20; //estimated days * width is actual width
	protected Integer height = 12; //pixels
	protected Integer completed = 0;
	protected String leftImage = "images/complete.png";
	protected String rightImage = "images/remaining.png";
	protected String taskClass = "task";
	protected String priority = "normal";
	protected List<Resource> resourceList; //these types are used to build the resources list.
	
	
	
	public String execute(WikiContext context, Map params) throws PluginException {
		setContext(context);
		handleParams(params);
		StringBuffer task = new StringBuffer();
		task.append("<div>");
		task.append("<table class=\"" + StringEscapeUtils.escapeHtml(getTaskClass()) + "\">");
		task.append(getTask(params));
		task.append("\n</table>");
		task.append("\n</div>");
		if(isDebug()){
			task.append(getDebugInfo());
		}
		return task.toString();
	}

	/**
	 * Helps with Multitask functionality.
	 * 
	 * @param params
	 * 
	 * @return task string.
	 */
	protected String getTask(Map params) {
		StringBuffer task = new StringBuffer();
		task.append("\n  ");
		task.append("<tr class=\"" + StringEscapeUtils.escapeHtml(getPriority()) + "\">\n    ");
		task.append("<td>");
		task.append(getIcon());
		task.append("</td>");
		task.append("<td class=\"taskName\">");
		task.append(getName());
		task.append("</td>");
		task.append("<td align=\"center\">");
		task.append(StringEscapeUtils.escapeHtml((String)params.get(PARAM_START)));
		task.append("</td>");
		task.append("<td align=\"center\">");
		task.append((String)params.get(PARAM_FINISH));
		task.append("</td>");
		task.append("<td align=\"center\">");
		task.append((String)params.get(PARAM_WORK) + "d");
		task.append("</td>");
		task.append("<td>");
		task.append(getProgressBar());
		task.append("</td>");
		task.append("<td>");
		task.append(getResources());
		task.append("</td>");
		task.append("<td align=\"right\">");
		task.append((String)params.get(PARAM_COST));
		task.append("</td>");
		task.append("\n  ");
		task.append("</tr>");
		return task.toString();
	}
	
	
	/**	Do some fairly loose validation on input parameters
	 * in order to allow flexibility but not too much
	 * and build a nice exception in case of invalid inputs 	 * 
	 * @param params
	 * @throws PluginException
	 */
	protected void handleParams(Map params) throws PluginException {
		WikiEngine engine = getContext().getEngine();
		
		//pass in attribute: debug="y" to help with development...
		if(params.get(PARAM_DEBUG) != null) {
			setDebug(true);
		}
		//name is required
		if(params.get(PARAM_NAME) == null) {
			throw new PluginException("Your task needs a name.");
		}
		setName(engine.textToHTML(getContext(), "[" + (String)params.get(PARAM_NAME) + "]"));

		//start is required in the format yyyy-MM-dd
		if(params.get(PARAM_START) == null) {
			throw new PluginException("Your task needs a start date e.g. 2007-01-10.");
		} else {
			try {
				dateFormat.parse((String)params.get(PARAM_START));
			} catch (ParseException e) {
				throw new PluginException("Invalid start date, try this form: 2007-01-10.");
			}
		}
		
		//work days is required and should be an integer between 1 and 30
		if(params.get(PARAM_WORK) == null) {
			throw new PluginException("Estimated days of work is required.");
		} else {
			try {
				int i = Integer.parseInt((String)params.get(PARAM_WORK));
				if((i<1) || (i>30))
					throw new PluginException("Work estimate makes no sense! " + i + "days?");
				setWidth(getWidth()*i); //try and make the work bar the right width within reason!
			} catch (NumberFormatException e) {
				throw new PluginException("Estimated days of work must be an integer value.");
			}
		}

		//finish defaults to &nbsp;
		if(params.get(PARAM_FINISH) == null) {
			params.put(PARAM_FINISH, "&nbsp;");
		} else {
			try {
				dateFormat.parse((String)params.get(PARAM_FINISH));
			} catch (ParseException e) {
				throw new PluginException("Invalid finish date, try this form: 2007-01-10.");
			}
			params.put(PARAM_FINISH, StringEscapeUtils.escapeHtml((String)params.get(PARAM_FINISH)));
		}
		
		//completed:  should be an integer but between 0 and 100
		if(params.get(PARAM_COMPLETED) != null) {
			try {
				int p = Integer.parseInt((String)params.get(PARAM_COMPLETED));
				if((p<0) || (p>100))
					throw new PluginException("Percentage must be an integer between 0 and 100");
				setCompleted(new Integer(p));
			} catch (NumberFormatException e) {
				throw new PluginException("Percentage is not a valid integer");
			}
		}

		if(params.get(PARAM_IMAGEDIR) != null) {
			setImageDir((String)params.get(PARAM_IMAGEDIR));
		}
		if(params.get(PARAM_ICON) != null) {
			setIcon("<img src=\"" + StringEscapeUtils.escapeHtml(getImageDir() + "/" + (String)params.get(PARAM_ICON)) + "\" alt=\"\"/>");
		}
		
		//cost should be an integer value
		if(params.get(PARAM_COST) == null) {
			params.put(PARAM_COST, "&nbsp;"); 
		} else {
			try {
				Integer.parseInt((String) params.get(PARAM_COST));
			} catch (NumberFormatException e) {
				throw new PluginException("Cost should be an integer, e.g. 5000");
			}
		}

		//right and left are file URI's allow them to be set independently of the page.
		if(params.get(PARAM_REMAINING) != null) {
			setRightImage((String)params.get(PARAM_REMAINING));
		}
		if(params.get(PARAM_COMPLETE) != null) {
			setLeftImage((String)params.get(PARAM_COMPLETE));
		}
		
		//width parameter overrides PARAM_WORK !! This is for image tweaking. 
		if(params.get(PARAM_WIDTH) != null) {
			try {
				int i = Integer.parseInt((String)params.get(PARAM_WIDTH));
				setWidth(i);
			} catch(NumberFormatException e) {
				throw new PluginException("Width parameter must be an integer value, e.g. 200." );
			}
		}
		//height parameter is for image tweaking. 
		if(params.get(PARAM_HEIGHT) != null) {
			try {
				int i = Integer.parseInt((String)params.get(PARAM_HEIGHT));
				setHeight(i);
			} catch(NumberFormatException e) {
				throw new PluginException("Height parameter must be an integer value, e.g. 12." );
			}
		}
		
		//defaults to 'task'
		if(params.get(PARAM_CLASS) != null) {
			setTaskClass((String)params.get(PARAM_CLASS));
		}

		//defaults to 'normal'
		if(params.get(PARAM_PRIORITY) != null) {
			setPriority((String)params.get(PARAM_PRIORITY));
		}
		
		//resources are listed in the plugin body
		if(params.get(PARAM_BODY) != null) {
			handleResources((String)params.get(PARAM_BODY));
		}
		

		
	}
	
	
	/** Concat the left and right images to produce a progress bar that can be styled using CSS.
	 * 
	 * Also we are wrapping in a span to prevent <br> and <p> from coming out.
	 * 
	 * @return html image tags for the completed and remaining parts of the bar.
	 */
	protected String getProgressBar(){
		Integer leftWidth = getWidth() * getCompleted() / 100; //complete portion should represent percentage of total, e.g. 2wk project 50% complete == 1wk's worth
		Integer rightWidth = getWidth() - leftWidth;
		StringBuffer pbar = new StringBuffer();
		pbar.append("<span class=\"pbar\"" + " style=\"white-space: nowrap\">");
		pbar.append("<img src=\"" + StringEscapeUtils.escapeHtml(getLeftImage()) + "\" ");
		pbar.append("width=\"" + leftWidth.toString() + "\" ");
		pbar.append("height=\"" + getHeight().toString() + "\" ");
		pbar.append("alt=\"completed\" class=\"pbarLeft\"/>");
		pbar.append("<img src=\"" + StringEscapeUtils.escapeHtml(getRightImage()) + "\" ");
		pbar.append("width=\"" + rightWidth.toString() + "\" ");
		pbar.append("height=\"" + getHeight().toString() + "\" ");
		pbar.append("alt=\"remaining\" class=\"pbarRight\"/>");
		pbar.append("</span>");
		return pbar.toString();
	}
	
	protected void handleResources(String resourceString) {
		//comma separated list of:
		//WikiName,Full Name,E-mail address,URL,IM address
		//fields can be empty, but must be separated...
		//first row should define the columns.

		String[] fullResources = resourceString.split("\\n");

		List<Resource> resources = new ArrayList<Resource>();
		//skip the first row start at 1
		for(int i=1;i<fullResources.length;i++) {
			Resource res = new Resource();
			String[] parts = fullResources[i].split(",");
			if((parts.length > 0) && (parts[0] != null)) {
				try{
					res.setWikiName(parts[0]);
					res.setName(parts[1]);
					res.setEmailAddress(parts[2]);
					res.setURL(parts[3]);
					res.setIM(parts[4]);
				} catch (Exception e) {
					//don't worry about partial failures.
				}
				resources.add(res);
			}
		}
		setResourceList(resources);
	}

	/**
	 * @return html string, wiki text converted to HTML must provide links and mailto links.
	 */
	public String getResources() {
		WikiEngine e = getContext().getEngine();
		StringBuffer sb = new StringBuffer("");
		if(getResourceList()!=null) {
			for(Resource r: getResourceList()){
				if(StringUtils.isNotBlank(r.getWikiName()))
					sb.append("[" + r.getWikiName() + "]");
				else if(StringUtils.isNotBlank(r.getName())) {
					if(StringUtils.isNotBlank(r.getURL())) { 
						sb.append("[" + r.getName() + "|" + r.getURL() + "]");
					} else if(StringUtils.isNotBlank(r.getEmailAddress())) {
						sb.append("[" + r.getName() + "|mailto:" + r.getEmailAddress() + "]");
					} else {
						sb.append(r.getName());
					}
					if(StringUtils.isNotBlank(r.getIM())) {
						sb.append(" IM:" + r.getIM());
					}
				}
				sb.append(", ");
			}
			//drop the trailing separator, if any
			if(sb.lastIndexOf(",") >= 0) {
				sb.delete(sb.lastIndexOf(","), sb.length());
			}
		}
		return e.textToHTML(getContext(), sb.toString());
	}
	
	protected String getDebugInfo() {
		StringBuffer sb = new StringBuffer("");
		if(getResourceList() != null) {
			for(Resource r:getResourceList()) {
				sb.append(StringEscapeUtils.escapeHtml(r.toString()) + "<br/>\n");
			}
		}
		return sb.toString();
	}
	

	
	
	
	//bean methods below here
	
	public String getImageDir() {
		return imageDir;
	}

	public void setImageDir(String imageDir) {
		this.imageDir = imageDir;
	}

	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public Integer getWidth() {
		return width;
	}
	public void setWidth(Integer width) {
		this.width = width;
	}
	public String getLeftImage() {
		return leftImage;
	}
	public void setLeftImage(String leftImage) {
		this.leftImage = leftImage;
	}
	public String getRightImage() {
		return rightImage;
	}
	public void setRightImage(String rightImage) {
		this.rightImage = rightImage;
	}
	public Integer getCompleted() {
		return completed;
	}
	public void setCompleted(Integer completed) {
		this.completed = completed;
	}


	public Integer getHeight() {
		return height;
	}


	public void setHeight(Integer height) {
		this.height = height;
	}


	public String getTaskClass() {
		return taskClass;
	}


	public void setTaskClass(String taskClass) {
		this.taskClass = taskClass;
	}


	public List<Resource> getResourceList() {
		return resourceList;
	}


	public void setResourceList(List<Resource> resources) {
		this.resourceList = resources;
	}


	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}

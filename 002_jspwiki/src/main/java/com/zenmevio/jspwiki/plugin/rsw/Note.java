package com.zenmevio.jspwiki.plugin.rsw;

import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;

import java.util.Map;

/**
 * Renders a highlighted note block.
 * 
 */
public class Note implements WikiPlugin
{
    /**
     * Parameter name for the icon URL.
     */
    public static final String PARAM_ICON = "icon";

    /**
     * Parameter name for the CSS class.
     */
    public static final String PARAM_CSS_CLASS = "cssclass";

    /**
     * Parameter name for the wiki text body.
     */
    public static final String PARAM_BODY = "_body";

    /**
     * Parameter name for the text label.
     */
    public static final String PARAM_LABEL = "label";

    private String label = "NOTE: ";
    
    private String icon = "images/emblem-note.png";
    
    private String cssClass = "rswNote";
    
    /**
     * Implement the execute method from the WikiPlugin interface.
     * 
     * @param context WikiContext of the current request
     * @param params Parameters from the plugin invocation
     * @return HTML for the note block
     * @throws PluginException
     */
    public String execute( WikiContext context, Map params ) throws PluginException
    {
        WikiEngine engine = context.getEngine();
        String note = (String) params.get( PARAM_BODY );
        
        if ( params.get( PARAM_ICON ) != null ) {
            setIcon( TextUtil.replaceEntities( (String) params.get( PARAM_ICON ) ));
        }
        
        if ( params.get( PARAM_CSS_CLASS ) != null )
            setCssClass( TextUtil.replaceEntities( (String) params.get( PARAM_CSS_CLASS ) ));
        
        if ( params.get( PARAM_LABEL ) != null ) {
            setLabel( TextUtil.replaceEntities( (String) params.get( PARAM_LABEL ) ));
        }
        
        StringBuffer result = new StringBuffer();
        result.append( "<table class=\"" + this.getCssClass() + "\">");
        result.append( "<tr><td width=\"32\" valign=\"top\"><img src=\"" + this.getIcon() + "\" alt=\"Todo\"/></td>");
        result.append( "<td valign=\"top\"><span class=\"rswLabel\">" + this.getLabel() + "</span>");
        result.append( engine.textToHTML( context, note ));
        result.append( "</td></tr></table>");
        
        return result.toString();
        
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * @return the icon
     */
    public String getIcon()
    {
        return icon;
    }

    /**
     * @param icon the icon to set
     */
    public void setIcon( String icon )
    {
        this.icon = icon;
    }

    /**
     * @return the cssClass
     */
    public String getCssClass()
    {
        return cssClass;
    }

    /**
     * @param cssClass the cssClass to set
     */
    public void setCssClass( String cssClass )
    {
        this.cssClass = cssClass;
    }

}

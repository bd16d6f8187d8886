/*
 * Emits HTML for an embedded Flash widget that shows a given user's profile, chosen by a numeric
 * mode parameter. execute checks that who and mode are present and then calls one of three
 * builders. Each builder wraps a fixed embed tag around the URL-encoded user name. The builders
 * differ only in the player file and the box size.
 */
package com.zenmevio.jspwiki.plugin;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class MiniMugShot implements WikiPlugin {        
      // plugin parameters
      private static final String PARAM_MODE = "mode";
      private static final String PARAM_WHO  = "who";
      
      public String execute(WikiContext context, Map params)
      throws PluginException {
            String miniMugShot = "";
            
            // who is checked before mode, so a call missing both reports the missing who
            // parameter.
            if(params.containsKey(PARAM_WHO)) {
                  if(params.containsKey(PARAM_MODE)) {
                        // A mode that is not an integer throws NumberFormatException here rather
                        // than a PluginException. Only 1, 2 and 3 are accepted, and any other
                        // integer gets "Unknown mode!".
                        int mode = Integer.parseInt((String)params.get(PARAM_MODE));
                        if(mode == 1)
                              miniMugShot = this.listeningTo((String)params.get(PARAM_WHO));
                        else if(mode == 2)
                              miniMugShot = this.tinyMug((String)params.get(PARAM_WHO));
                        else if(mode == 3)
                              miniMugShot = this.mediumMug((String)params.get(PARAM_WHO));
                        else
                              throw new PluginException("Unknown mode!");
                  } else {
                        throw new PluginException("Need to specify the mode parameter");
                  }     
            } else {
                  throw new PluginException("Missing parameter: " + PARAM_WHO + "!");
            }
            
            return(miniMugShot);
      }
       
      /**
       * Mode 1 is a 440 by 120 box that loads the now-playing player for the user.
       */
      private String listeningTo(String who) {
            StringBuilder minims = new StringBuilder();
            
            minims.append("<div align=\"center\">\n");
            minims.append("<embed quality=\"high\" wmode=\"transparent\" bgcolor=\"#0099cc\" ");
            minims.append("width=\"440\" height=\"120\" align=\"middle\" ");
            minims.append("allowScriptAccess=\"always\" type=\"application/x-shockwave-flash\" ");
            minims.append("pluginspage=\"http://www.macromedia.com/go/getflashplayer\" ");
            minims.append("src=\"http://mugshot.org/flash/nowPlaying.swf?who=");
            minims.append(encodeWho(who));
            // The ampersand is written as &amp; because the query string sits inside an HTML
            // attribute. The base URL is already percent-encoded.
            minims.append("&amp;baseUrl=http%3A%2F%2Fmugshot.org\" />\n");
            minims.append("</div>\n");
                                     
            return(minims.toString());
      }
      
      /**
       * Mode 2 is a 250 by 74 box that loads the user-summary player. It differs from mode 3 only
       * in height.
       */
      private String tinyMug(String who) {
            StringBuilder minims = new StringBuilder();
            
            minims.append("<div align=\"center\">\n");
            minims.append("<embed quality=\"high\" wmode=\"transparent\" bgcolor=\"#0099cc\" ");
            minims.append("width=\"250\" height=\"74\" align=\"middle\" ");
            minims.append("allowScriptAccess=\"always\" type=\"application/x-shockwave-flash\" ");
            minims.append("pluginspage=\"http://www.macromedia.com/go/getflashplayer\" ");
            minims.append("src=\"http://mugshot.org/flash/userSummary.swf?who=");
            minims.append(encodeWho(who));
            minims.append("&amp;baseUrl=http%3A%2F%2Fmugshot.org\" />");
            minims.append("</div>\n");
                                     
            return(minims.toString());
      }
      
      /**
       * Mode 3 uses the same user-summary player as mode 2, in a taller 250 by 180 box.
       */
      private String mediumMug(String who) {
            StringBuilder minims = new StringBuilder();
            
            minims.append("<div align=\"center\">\n");
            minims.append("<embed quality=\"high\" wmode=\"transparent\" bgcolor=\"#0099cc\" ");
            minims.append("width=\"250\" height=\"180\" align=\"middle\" ");
            minims.append("allowScriptAccess=\"always\" type=\"application/x-shockwave-flash\" ");
            minims.append("pluginspage=\"http://www.macromedia.com/go/getflashplayer\" ");
            minims.append("src=\"http://mugshot.org/flash/userSummary.swf?who=");
            minims.append(encodeWho(who));
            minims.append("&amp;baseUrl=http%3A%2F%2Fmugshot.org\" />\n");
            minims.append("</div>\n");
                                     
            return(minims.toString());
      }
      
      /**
       * Percent-encodes the name for use as a query value, so "jane doe" becomes "jane+doe" and
       * "a&b" becomes "a%26b", which keeps the name from ending the who value early. Every Java
       * platform must support UTF-8, so the catch only turns a checked exception that cannot occur
       * into an unchecked one.
       */
      private static String encodeWho(String who) {
            try {
                  return URLEncoder.encode(who, "UTF-8");
            } catch(UnsupportedEncodingException e) {
                  throw new IllegalStateException(e);
            }
      }
}

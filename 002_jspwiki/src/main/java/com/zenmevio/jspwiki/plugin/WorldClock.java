package com.zenmevio.jspwiki.plugin;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Show the time in major cities based on their offsets to UTC/GMT.
 */
public class WorldClock extends Plugin implements WikiPlugin {
   // plugin parameters
   private static final String PARAM_CLASS= "class"; 
   private static final String PARAM_ID   = "id";
   private static final String PARAM_STYLE= "style";
   
   // default parameter values
   private static final String DEFAULT_CLASS = "time";
   
   // member variables to store the wiki plugin config
   private String wcClass = DEFAULT_CLASS;
   private String wcStyle;
   private String wcId;
   
   // key is the city name, value the offset to UTC/GMT in minutes
   // offset >0 for Eastern Hemisphere, <0 for Western
   private Map<String, Integer> cities = new LinkedHashMap<String, Integer>();
      
   public WorldClock() {
   }

   @Override
   public String execute(WikiContext context, Map params) 
   throws PluginException {
      cleanParams(params);
      
      if(params.containsKey(PARAM_CLASS))
         this.setWcClass((String) params.get(PARAM_CLASS));
      
      if(params.containsKey(PARAM_ID))
         this.setWcId((String) params.get(PARAM_ID));
           
      if(params.containsKey(PARAM_STYLE))
         this.setWcStyle((String) params.get(PARAM_STYLE));
      
      if(params.get(PARAM_BODY) == null)
         throw new PluginException("You need to specify at least one city and time offset.");
      else
         this.parseCities((String)params.get(PARAM_BODY));
      
      return(this.renderClock());
   }
   
   /**
    * Parses the wiki plugin body and puts cities and
    * time offsets into a hash map.  Note that DST is 
    * not automatically included (the time in the Southern
    * hemisphere will not be correct for about half the year
    * if DST is ignored).
    * 
    *  Input data:
    *  
    *  [{WorldClock
    *  Honolulu, -10
    *  New York, -5
    *  London, 0
    *  Vienna, 1
    *  Dubai, 3.5
    *  New Delhi, 5.5
    *  Beijing, 8
    *  Tokyo, 9
    *  Brisbane, 10
    *  Wellington, 12
    *  Apia, 13
    *  }]
    *  
    * Populates the HashMap cities with the city names as
    * keys and the offsets in minutes as values.
    *  
    */
   private void parseCities(String inCities) {
      String[] citiesArray = inCities.trim().split("\\n");
      
      for(int i = 0; i < citiesArray.length; i++) {
         // an empty line holds no city
         if(citiesArray[i].trim().length() == 0)
            continue;
         String[] cityTime = citiesArray[i].trim().split(",");
         // offsets may be fractional hours, e.g. 5.5
         Integer time = (int) Math.round(Double.parseDouble(cityTime[1].trim()) * 60);
         this.getCities().put(cityTime[0].trim(), time);
      }  
   }
   
   private String renderClock() {
      StringBuilder sb = new StringBuilder();
      
      sb.append("<div class=\"");
      sb.append(this.getWcClass());
      sb.append("\"");
      
      if(this.getWcId() != null) {
         sb.append(" id=\"");
         sb.append(this.getWcId());
         sb.append("\"");
      }
      
      if(this.getWcStyle() != null) {
         sb.append(" style=\"");
         sb.append(this.getWcStyle());
         sb.append("\"");
      }
      
      sb.append(">\n");
      sb.append("<script type=\"text/javascript\">\n");
      
      sb.append("document.write('<table>');");
      
      for(String city : this.getCities().keySet()) {
         sb.append("document.write('<tr><td>");
         sb.append(escapeJavaScript(city));
         sb.append("</td><td>');serverClock(");
         sb.append(this.getCities().get(city));
         sb.append(");document.write('</td></tr>');");
      }
      
      sb.append("document.write('</table>');\n");
      sb.append("</script>\n");
      sb.append("</div>\n");
      
      return(sb.toString());
   }
   
   private static String escapeJavaScript(String s) {
      StringBuilder out = new StringBuilder();
      for(char c : s.toCharArray()) {
         switch(c) {
            case '\\': out.append("\\\\"); break;
            case '\'': out.append("\\'"); break;
            case '"': out.append("\\\""); break;
            case '\n': out.append("\\n"); break;
            case '\r': out.append("\\r"); break;
            case '<': out.append("\\u003c"); break;
            case '>': out.append("\\u003e"); break;
            case '&': out.append("\\u0026"); break;
            default: out.append(c);
         }
      }
      return out.toString();
   }

   public String getWcClass() {
      return wcClass;
   }

   public void setWcClass(String wcClass) {
      this.wcClass = wcClass;
   }

   public String getWcStyle() {
      return wcStyle;
   }

   public void setWcStyle(String wcStyle) {
      this.wcStyle = wcStyle;
   }

   public String getWcId() {
      return wcId;
   }

   public void setWcId(String wcId) {
      this.wcId = wcId;
   }

   public Map<String, Integer> getCities() {
      return cities;
   }

   public void setCities(Map<String, Integer> cities) {
      this.cities = cities;
   }  
}

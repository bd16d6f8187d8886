/*
 * A JSP tag that parses the JSPWikiUserPrefs cookie into four session attributes (skin, date
 * format, time zone, edit area height), using defaults for absent or empty fields. It then prints
 * an alternate stylesheet link for each skin the template manager lists for the current template.
 * If the cookie named a skin, it also prints a primary stylesheet link for that skin.
 */
package com.zenmevio.jspwiki.tags;

import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.tags.WikiTagBase;
import com.ecyrd.jspwiki.ui.TemplateManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Reads the user preferences cookie into the session and writes
 * stylesheet links for the available skins of the current template.
 */

public class SkinsTag extends WikiTagBase
{
    private static final long serialVersionUID = 8511255397619542980L;

	public final int doWikiStartTag() throws IOException {

          WikiEngine engine = m_wikiContext.getEngine();
          HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
          HttpSession session = req.getSession();

          // Fields are separated by a non-breaking space; an empty field keeps its default.
          String DELIM = "\u00A0";

          String prefSkinName = null;
          String prefDateFormat = "HH:mm dd-MMM-yyyy";
          // Uses the JVM's default zone ID when the cookie has no non-empty third field.
          String prefTimeZone = TimeZone.getDefault().getID();
          String prefEditAreaHeight = "24";

          Cookie[] cookies = req.getCookies();
          String name;

          if( cookies != null )
          {
            for( int i = 0; i < cookies.length; i++ )
            {
              name = cookies[i].getName();
              if( "JSPWikiUserPrefs".equals(name) )
              {
                  String value = TextUtil.urlDecodeUTF8(cookies[i].getValue());

                  // The -1 limit keeps trailing empty fields, so "skin", "", "zone" stay three
                  // entries: the empty second field keeps the default date format and the missing
                  // fourth keeps "24".
                  String[] st = value.split(DELIM, -1);

                  if( st.length > 0 && st[0].length() > 0 )
                      prefSkinName = st[0];
                  if( st.length > 1 && st[1].length() > 0 )
                      prefDateFormat = st[1];
                  if( st.length > 2 && st[2].length() > 0 )
                      prefTimeZone = st[2];
                  if( st.length > 3 && st[3].length() > 0 )
                      prefEditAreaHeight = st[3];
                  // Only the first cookie with this name is read.
                  break;
              }
            }
          }

          // All four attributes are set on every request, so without the cookie prefSkinName is
          // reset to null and the rest to defaults, replacing earlier session values.
          session.setAttribute("prefSkinName", prefSkinName);
          session.setAttribute("prefDateFormat", prefDateFormat);
          session.setAttribute("prefTimeZone", prefTimeZone);
          session.setAttribute("prefEditAreaHeight", prefEditAreaHeight);

          // Each skin's skin.css sits in a folder named after the skin under this path.
          String skinsPath = req.getContextPath() + "/templates/" + m_wikiContext.getTemplate() + "/skins/";

          TemplateManager mgr = engine.getTemplateManager();
          Set skins = mgr.listSkins(pageContext, m_wikiContext.getTemplate());
          
          for( Iterator i = skins.iterator(); i.hasNext(); )
          {
            String skinName = (String)i.next();
            pageContext.getOut().print("<link rel=\"alternate stylesheet\" type=\"text/css\" href=\"" + skinsPath + skinName + "/skin.css\" title=\"" + skinName + "\"/>");
          }

          // the skin name comes from the cookie, so it is escaped before output
          if (prefSkinName != null)
            pageContext.getOut().print("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + skinsPath + TextUtil.replaceEntities(prefSkinName) + "/skin.css\"/>");

        // The tag's body is never evaluated.
        return SKIP_BODY;
    }

}

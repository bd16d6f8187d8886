/*
 * Turns a wiki plugin body into a pre block that the SyntaxHighlighter script library highlights
 * in the browser. execute turns the code parameter into a brush name and builds the script
 * directory from the current template. It then emits the pre block, followed by script tags for
 * the core script and the brush for that language, and an inline HighlightAll call with the
 * block's name.
 */
package com.zenmevio.jspwiki.plugin;

import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;

import java.util.Map;

/**
 * JSPWiki plugin that wraps syntax highlighting by
 * SyntaxHighlighter.
 *
 */
public class SyntaxHighlighter implements WikiPlugin {
      
      /**
       * JSPWiki wikitext-based parameters.
       */
      private static final String PARAM_NAME = "name";
      private static final String PARAM_CODE = "code";
      private static final String PARAM_BODY = "_body";
      
      public SyntaxHighlighter() {
            super();
      }
      
      /**
       * @see com.ecyrd.jspwiki.plugin.WikiPlugin#execute(com.ecyrd.jspwiki.WikiContext, java.util.Map)
       */
      public String execute(WikiContext context, Map params) throws PluginException {  
            // first letter is upper case, the rest lower
            String lang = ((String)params.get(PARAM_CODE)).toLowerCase().trim();
            // Requires a non-empty code value. Example: " JAVA " is lowercased and trimmed to
            // "java", and upper-casing the first letter gives "Java", which selects
            // shBrushJava.js. The class attribute below gets the raw, untrimmed value.
            char firstLetter = Character.toUpperCase(lang.charAt(0));
            StringBuilder lb = new StringBuilder();
            lb.append(firstLetter);
            lb.append(lang.substring(1, lang.length()));
            
            StringBuilder jsdir = new StringBuilder();
            jsdir.append("templates/");
            jsdir.append(context.getTemplate());
            jsdir.append("/lib/syntaxhighlighter-1.5.1/Scripts");
            
            // String.valueOf turns a missing name into the text "null". That text is then used
            // both as the pre name and as the HighlightAll argument, so the two still match.
            String name = String.valueOf(params.get(PARAM_NAME));
            
            StringBuilder sb = new StringBuilder();
            sb.append("<pre name=\"");
            sb.append(TextUtil.replaceEntities(name));
            sb.append("\" class=\"");
            sb.append(TextUtil.replaceEntities(String.valueOf(params.get(PARAM_CODE))));
            sb.append("\">\n");
            sb.append(TextUtil.replaceEntities(String.valueOf(params.get(PARAM_BODY))));
            sb.append("\n</pre>\n");
            sb.append("<script type=\"text/javascript\" src=\"");
            sb.append(jsdir);
            sb.append("/shCore.js\"></script>\n");
            sb.append("<script type=\"text/javascript\" src=\"");
            sb.append(jsdir);
            sb.append("/shBrush");
            sb.append(TextUtil.replaceEntities(lb.toString()));
            sb.append(".js\"></script>\n");
            sb.append("<script type=\"text/javascript\">\n");
            sb.append("dp.SyntaxHighlighter.ClipboardSwf = '");
            sb.append(jsdir);
            sb.append("/clipboard.swf';\n");
            sb.append("dp.SyntaxHighlighter.HighlightAll('");
            // The name goes inside a single-quoted JavaScript string, so it needs JavaScript
            // escaping rather than HTML entities.
            sb.append(escapeJavaScript(name));
            sb.append("');\n");
            sb.append("</script>");
            
            return sb.toString();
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
}

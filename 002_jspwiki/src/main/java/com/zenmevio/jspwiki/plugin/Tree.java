package com.zenmevio.jspwiki.plugin;

import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Tree extends Plugin implements WikiPlugin {
   // plugin parameters
   private static final String PARAM_CLASS= "class"; 
   private static final String PARAM_ID   = "id";
   private static final String PARAM_STYLE= "style";
   
   // default parameter values
   private static final String DEFAULT_CLASS = "tree"; 
   
   // utility class to store one node of the tree
   private class TreeNode {
      int id;
      int parent;
      String wikiText;
      boolean expanded  = false;
      
      public boolean isLink() {
         boolean result = false;
         
         if(wikiText.startsWith("[") && wikiText.endsWith("]"))
            result = true;
         
         return(result);         
      }
      
      public String getLabel() {
         String label = wikiText;
         
         if(isLink()) {
            if(wikiText.indexOf("|") == -1)
               label = wikiText.substring(wikiText.indexOf("[")
                     + 1, wikiText.lastIndexOf("]"));
            else
               label = wikiText.substring(wikiText.indexOf("[")
                     + 1, wikiText.indexOf("|"));
         } 
         
         return(label);
      }
      
      public String getUrl() {
         String urlHtml  = context.getEngine().textToHTML(context, wikiText);
         String url = urlHtml.substring(
               urlHtml.indexOf("href=\"") + 6, urlHtml.indexOf("\"",
                     urlHtml.indexOf("href=\"") + 6));        
         return(url);
      }
   }
   
   public String execute(WikiContext context, Map params) 
   throws PluginException {
      this.context = context;
      
      List<TreeNode> nodes = new LinkedList<TreeNode>();      
      
      if(params.get(PARAM_BODY) != null) {
         String[] mlNodes = ((String)params.get(PARAM_BODY)).trim().split("\\n");
         int lastDepth = 1;
         int lastParent = 1;
         Map<Integer, Integer> lastIdAtDepth = new HashMap<Integer, Integer>();
         
         for(int i = 0; i < mlNodes.length; i++) {               
            // an empty line holds no node
            if(mlNodes[i].trim().length() == 0)
               continue;
            int depth = 0;
            TreeNode tn = new TreeNode();    
            tn.id = i + 1;
            char [] ch = mlNodes[i].toCharArray();
            for(int c = 0; c < ch.length; c++) {
               if(ch[c] == '*' || ch[c] == '#')
                  depth++;
               else
                  break;
            }
            if(mlNodes[i].charAt(0) == '#')
               tn.expanded = true;
            
            // set the text for the node
            tn.wikiText = mlNodes[i].substring(depth).trim();
            
            // set the node's parent
            // special case for the root node
            if(tn.id == 1) {
               tn.parent = 0;
               
            // forward & backward depth traversals are easier
            // as we simply take the last node's id or the 
            // last added node's parent
            } else if(depth > lastDepth) {
               // forward depth traversal: this node is a child
               // of the last node we added to the tree
               tn.parent = nodes.get(nodes.size()-1).id;
               lastParent = tn.parent;
            } else if(depth < lastDepth) {
               // backward traversal: this node's parent is the
               // last node added one level up
               tn.parent = depth > 1 ? lastIdAtDepth.get(depth - 1) : 0;
               lastParent = tn.parent;
            } else {
               // what we added last has the same parent
               tn.parent = lastParent;
            }
            
            lastDepth = depth;
            
            // we're done, add node
            nodes.add(tn);
            lastIdAtDepth.put(depth, tn.id);
         }  
         
         return(renderTree((String)params.get(PARAM_ID),
               (String)params.get(PARAM_CLASS),
               (String)params.get(PARAM_STYLE), nodes));
         
      } else {
         throw new PluginException("No data for tree supplied!");
      }     
   }
   
   /**
    * Renders the whole Yahoo! UI tree based on parameters passed in
    * by the JSPWiki parser.
    * @param id JSPWiki parameter id
    * @param cssClass JSPWiki parameter class
    * @param style JSPWiki parameter style
    * @param nodes List of node definitions for the tree
    * @return (X)HTML that generates the tree
    */
   private String renderTree(String id, String cssClass, String style,
         List<TreeNode> nodes) {
      StringBuilder sb = new StringBuilder();
      
      sb.append("<div id=\"");
      sb.append(TextUtil.replaceEntities(String.valueOf(id)));
      sb.append("\" ");
      sb.append("class=\"");
      if(cssClass != null)
         sb.append(TextUtil.replaceEntities(cssClass));
      else
         sb.append(DEFAULT_CLASS);
      sb.append("\" ");
      if(style != null) {
         sb.append("style=\"");
         sb.append(TextUtil.replaceEntities(style));
         sb.append(";\"");
      }
      sb.append("></div>\n");
      
      // the script is wrapped in <![CDATA[ ... ]]>
      sb.append("<script type=\"text/javascript\">\n");
      sb.append("//<![CDATA[\n");
      sb.append("(function() {\n");
      sb.append("  var tree;\n");
      sb.append("  function treeInit() {\n");
      sb.append("    buildTextNodeTree();\n");
      sb.append("    YAHOO.util.Event.on(\"collapse\", \"click\", function(e) {\n");
      sb.append("    tree.collapseAll();\n");
      sb.append("    YAHOO.util.Event.preventDefault(e);\n");
      sb.append("  });\n");
      sb.append("}\n");
      
      sb.append("function buildTextNodeTree() {\n");
      sb.append("  tree = new YAHOO.widget.TreeView(\"");
      sb.append(escapeJavaScript(String.valueOf(id)));
      sb.append("\");\n");
      
      for(TreeNode tn : nodes) {
         String parent = "tree.getRoot()";
         if(tn.parent != 0) {
            parent = "node".concat(new Integer(tn.parent).toString());
         }
         
         String nodeLabel = "\"" + escapeJavaScript(TextUtil.replaceEntities(tn.wikiText)) + "\"";
         
         if(tn.isLink()) {
            sb.append("  var obj");
            sb.append(tn.id);
            sb.append("= { label: \"");
            sb.append(escapeJavaScript(TextUtil.replaceEntities(tn.getLabel())));
            sb.append("\", href: \"");
            sb.append(escapeJavaScript(tn.getUrl()));
            sb.append("\" };\n");
            nodeLabel = "obj".concat(new Integer(tn.id).toString());
         }
         
         sb.append("  var node");
         sb.append(tn.id);
         sb.append(" = new YAHOO.widget.TextNode(");
         sb.append(nodeLabel);
         sb.append(",");
         sb.append(parent);
         if(tn.expanded)
            sb.append(", true);\n");
         else
            sb.append(", false);\n");         
      }
      
      sb.append("  tree.draw();\n");        
      sb.append("}\n");
      sb.append("YAHOO.util.Event.onDOMReady(treeInit);\n");
      sb.append("})();\n");
      sb.append("//]]>\n");
      sb.append("</script>\n");
      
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
}

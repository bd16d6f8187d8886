/*
 * Renders, as a wiki plugin, the last-modification time of a file under the wiki engine's root
 * path, using a SimpleDateFormat pattern. execute stores the file and the optional format in
 * fields, and lastModified then reads them. A format set by an earlier call therefore stays in
 * effect when a later call on the same instance omits it.
 */
package com.zenmevio.jspwiki.plugin;

import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class LastModified implements WikiPlugin {
      private static final long serialVersionUID = 1L;
      private String file;
      private String format = "yyyy-MM-dd @ HH:mm:ss z";
      
      private static final String FILE = "file";
      private static final String FORMAT = "format";
      
      public String execute(WikiContext context, Map params) throws PluginException {
            if(params.get(FILE) != null) {
                  setFile((String)params.get(FILE));
                  if(params.get(FORMAT) != null)
                        setFormat((String)params.get(FORMAT));
                  return TextUtil.replaceEntities(lastModified(context.getEngine().getRootPath()));
            } else {
                  throw new PluginException("attribute file='filename' is required.");
            }
      }
      
      public String lastModified(String rootPath) {
            SimpleDateFormat sdf = new SimpleDateFormat(this.getFormat());
            // The root path and file name are joined with no separator added, so file must start
            // with one unless the root path ends with one. A missing file reports 0, which formats
            // as the epoch instant.
            File f = new File(rootPath + this.getFile());
            Date d = new Date(f.lastModified());
            return sdf.format(d);
      }
      
      public String getFile() {
            return file;
      }
      public void setFile(String file) {
            this.file = file;
      }
      public String getFormat() {
            return format;
      }
      public void setFormat(String format) {
            this.format = format;
      }
}

/*
 * Provides a shared base for this package's wiki plugins: the debug and body parameter keys, a
 * context and debug flag for subclasses to fill, and cleanParams. WorldClock calls cleanParams to
 * entity-escape its parameters before reading them.
 */
package com.zenmevio.jspwiki.plugin;

import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;

import java.util.Map;
import java.util.Set;

public abstract class Plugin {
      public static final String PARAM_DEBUG = "debug";
      public static final String PARAM_BODY  = "_body";   
      protected WikiContext context;
      protected boolean debug = false;
      
      
      /**
       * Replaces the entities in all String-valued parameters;
       * values of other types are left untouched.
       * @param params A Map of parameters.
       */
      public static final void cleanParams(Map params) {
            Set<String> keys = params.keySet();
            
            // Each value is cast to String first. A non-String value throws on the cast, and the
            // loop moves on without writing that key.
            for(String key : keys) {
                  try {
                        String temp = (String) params.get(key);
                        params.put(key, TextUtil.replaceEntities(temp));
                  } catch(ClassCastException e) {
                        continue;
                  }
            }
      }

      public WikiContext getContext() {
            return context;
      }

      public void setContext(WikiContext context) {
            this.context = context;
      }

      public boolean isDebug() {
            return debug;
      }

      public void setDebug(boolean debug) {
            this.debug = debug;
      }  
}

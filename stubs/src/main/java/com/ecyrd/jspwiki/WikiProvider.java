/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki;

import java.io.IOException;
import java.util.Properties;

public interface WikiProvider
{
    int LATEST_VERSION = -1;

    void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException;

    String getProviderInfo();
}

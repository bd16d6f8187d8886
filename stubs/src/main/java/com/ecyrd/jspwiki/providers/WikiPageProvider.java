/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.providers;

import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.WikiProvider;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface WikiPageProvider extends WikiProvider
{
    void putPageText(WikiPage page, String text) throws ProviderException;

    boolean pageExists(String page);

    Collection findPages(QueryItem[] query);

    WikiPage getPageInfo(String page, int version) throws ProviderException;

    Collection getAllPages() throws ProviderException;

    Collection getAllChangedSince(Date date);

    int getPageCount() throws ProviderException;

    List getVersionHistory(String page) throws ProviderException;

    String getPageText(String page, int version) throws ProviderException;

    void deleteVersion(String pageName, int version) throws ProviderException;

    void deletePage(String pageName) throws ProviderException;

    void movePage(String from, String to) throws ProviderException;
}

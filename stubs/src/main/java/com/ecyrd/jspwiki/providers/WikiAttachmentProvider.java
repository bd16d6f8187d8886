/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki.providers;

import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.WikiProvider;
import com.ecyrd.jspwiki.attachment.Attachment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface WikiAttachmentProvider extends WikiProvider
{
    void putAttachmentData(Attachment att, InputStream data) throws ProviderException, IOException;

    InputStream getAttachmentData(Attachment att) throws ProviderException, IOException;

    Collection listAttachments(WikiPage page) throws ProviderException;

    Collection findAttachments(QueryItem[] query);

    List listAllChanged(Date timestamp) throws ProviderException;

    Attachment getAttachmentInfo(WikiPage page, String name, int version) throws ProviderException;

    List getVersionHistory(Attachment att);

    void deleteVersion(Attachment att) throws ProviderException;

    void deleteAttachment(Attachment att) throws ProviderException;

    void moveAttachmentsForPage(String oldParent, String newParent) throws ProviderException;
}

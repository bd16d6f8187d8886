/* Stand-in for JSPWiki 2.x (no registry serves it): only the members this project calls. */
package com.ecyrd.jspwiki;

import com.ecyrd.jspwiki.attachment.AttachmentManager;
import com.ecyrd.jspwiki.auth.UserManager;
import com.ecyrd.jspwiki.providers.WikiAttachmentProvider;
import com.ecyrd.jspwiki.providers.WikiPageProvider;
import com.ecyrd.jspwiki.ui.TemplateManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Made from the settings of a jspwiki.properties: jspwiki.pageProvider and jspwiki.attachmentProvider name
 * the provider classes, jspwiki.rootPath the webapp's folder and jspwiki.baseURL its address.
 */
public class WikiEngine
{
    private static final Pattern LINK = Pattern.compile("\\[([^\\]|]+)(?:\\|([^\\]]+))?\\]");

    private final String m_rootPath;
    private final String m_baseURL;
    private final WikiPageProvider m_pageProvider;
    private final AttachmentManager m_attachmentManager;
    private final TemplateManager m_templateManager = new TemplateManager();
    private final UserManager m_userManager = new UserManager();

    public WikiEngine(Properties properties) throws WikiException, IOException
    {
        String root = new File(properties.getProperty("jspwiki.rootPath", ".")).getAbsolutePath();
        m_rootPath = root.endsWith("/") ? root : root + "/";
        String base = properties.getProperty("jspwiki.baseURL", "http://localhost:8080/JSPWiki/");
        m_baseURL = base.endsWith("/") ? base : base + "/";
        m_pageProvider = (WikiPageProvider) newProvider(properties, "jspwiki.pageProvider");
        m_attachmentManager = new AttachmentManager((WikiAttachmentProvider) newProvider(properties, "jspwiki.attachmentProvider"));
    }

    /** Makes the provider named by a setting with its no-argument constructor and initializes it; null when none is named. */
    private WikiProvider newProvider(Properties properties, String key) throws WikiException, IOException
    {
        String className = properties.getProperty(key);
        if (className == null)
        {
            return null;
        }
        try
        {
            // Needs a fully qualified class name here; JSPWiki also finds a bare name such as
            // FileSystemProvider in its providers package.
            WikiProvider provider = (WikiProvider) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            provider.initialize(this, properties);
            return provider;
        }
        catch (ReflectiveOperationException e)
        {
            throw new WikiException("can't load " + key + " " + className + ": " + e);
        }
    }

    public static String getRequiredProperty(Properties props, String key) throws NoRequiredPropertyException
    {
        String value = props.getProperty(key);
        if (value == null)
        {
            throw new NoRequiredPropertyException("required property " + key + " is missing");
        }
        return value;
    }

    public String getRootPath()
    {
        return m_rootPath;
    }

    public String getBaseURL()
    {
        return m_baseURL;
    }

    public WikiPageProvider getPageProvider()
    {
        return m_pageProvider;
    }

    public AttachmentManager getAttachmentManager()
    {
        return m_attachmentManager;
    }

    public TemplateManager getTemplateManager()
    {
        return m_templateManager;
    }

    public UserManager getUserManager()
    {
        return m_userManager;
    }

    /** Escapes the text and turns [Page], [text|Page], [text|http://...] and [text|mailto:...] into links. */
    public String textToHTML(WikiContext context, String text)
    {
        // Only bracketed links become HTML in this stub; JSPWiki's textToHTML renders the full
        // wiki markup, such as headings, lists and bold text.
        StringBuilder sb = new StringBuilder();
        Matcher m = LINK.matcher(text);
        int last = 0;
        while (m.find())
        {
            sb.append(TextUtil.replaceEntities(text.substring(last, m.start())));
            String label = m.group(1).trim();
            String target = m.group(2) == null ? label : m.group(2).trim();
            boolean external = target.matches("(?i)(https?|ftp|mailto):.*");
            String href = external ? target : m_baseURL + "Wiki.jsp?page=" + urlEncode(target);
            sb.append("<a class=\"").append(external ? "external" : "wikipage").append("\" href=\"").append(TextUtil.replaceEntities(href))
                .append("\">").append(TextUtil.replaceEntities(label)).append("</a>");
            last = m.end();
        }
        return sb.append(TextUtil.replaceEntities(text.substring(last))).toString();
    }

    private static String urlEncode(String s)
    {
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new InternalWikiException(e.getMessage());
        }
    }
}

/*
 * Example host, not part of the project: plays JSPWiki's part from the command line. It reads a
 * jspwiki.properties, lets the engine make the configured providers by class name as the wiki does, and
 * makes the provider calls that the wiki's pages make. It renders pages with their plug-ins and runs JSP
 * tags as the wiki's templates do; spring-test's mocks stand in for the servlet container.
 */
package example;

import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.attachment.Attachment;
import com.ecyrd.jspwiki.auth.user.UserProfile;
import com.ecyrd.jspwiki.providers.WikiAttachmentProvider;
import com.ecyrd.jspwiki.providers.WikiPageProvider;

import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiSession;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.Tag;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

public class WikiExample
{
    private static final String USAGE = "usage: WikiExample jspwiki.properties command [args]\n"
        + "  save PAGE FILE AUTHOR [NOTE] | text PAGE [VERSION] | info PAGE [VERSION] | history PAGE\n"
        + "  list | search WORD... | rename FROM TO | delete PAGE\n"
        + "  attach PAGE FILE AUTHOR [NOTE] | attachments PAGE | atthistory PAGE NAME | attdata PAGE NAME | attdelete PAGE NAME\n"
        + "  render PAGE|FILE | tag CLASS [JSPWikiUserPrefs-cookie]";

    private static final Pattern PLUGIN = Pattern.compile("\\[\\{(.*?)\\}\\]", Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|(\\S+))");

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println(USAGE);
            System.exit(2);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[0]))
        {
            props.load(in);
        }
        bindDataSources(props);
        run(new WikiEngine(props), props, Arrays.copyOfRange(args, 1, args.length), System.out);
    }

    /**
     * Binds a DataSource under java:comp/env for each setting example.jndi.NAME.url (with .user and
     * .password), as the servlet container would.
     */
    public static void bindDataSources(Properties props) throws NamingException
    {
        SimpleNamingContextBuilder builder = null;
        for (String key : props.stringPropertyNames())
        {
            if (key.startsWith("example.jndi.") && key.endsWith(".url"))
            {
                builder = builder != null ? builder : SimpleNamingContextBuilder.emptyActivatedContextBuilder();
                String name = key.substring("example.jndi.".length(), key.length() - ".url".length());
                builder.bind("java:comp/env/" + name, new DriverManagerDataSource(props.getProperty(key),
                    props.getProperty("example.jndi." + name + ".user"), props.getProperty("example.jndi." + name + ".password")));
            }
        }
    }

    public static void run(WikiEngine engine, Properties props, String[] a, PrintStream out) throws Exception
    {
        WikiPageProvider pages = engine.getPageProvider();
        WikiAttachmentProvider atts = engine.getAttachmentManager().getCurrentProvider();
        String cmd = a[0];
        int version = a.length > 2 && a[2].matches("-?\\d+") ? Integer.parseInt(a[2]) : WikiPageProvider.LATEST_VERSION;
        if (cmd.equals("save"))
        {
            pages.putPageText(newPage(engine, new WikiPage(engine, a[1]), a), new String(Files.readAllBytes(Paths.get(a[2])), Charset.defaultCharset()));
        }
        else if (cmd.equals("text"))
        {
            out.println(pages.getPageText(a[1], version));
        }
        else if (cmd.equals("info"))
        {
            out.println(pages.getPageInfo(a[1], version));
        }
        else if (cmd.equals("history"))
        {
            printAll(pages.getVersionHistory(a[1]), out);
        }
        else if (cmd.equals("list"))
        {
            printAll(pages.getAllPages(), out);
        }
        else if (cmd.equals("search"))
        {
            QueryItem[] query = new QueryItem[a.length - 1];
            for (int i = 0; i < query.length; i++)
            {
                query[i] = new QueryItem();
                query[i].word = a[i + 1];
                query[i].type = QueryItem.REQUIRED;
            }
            printAll(pages.findPages(query), out);
        }
        else if (cmd.equals("rename"))
        {
            pages.movePage(a[1], a[2]);
            atts.moveAttachmentsForPage(a[1], a[2]);
        }
        else if (cmd.equals("delete"))
        {
            pages.deletePage(a[1]);
        }
        else if (cmd.equals("attach"))
        {
            String file = Paths.get(a[2]).getFileName().toString();
            try (InputStream in = new FileInputStream(a[2]))
            {
                atts.putAttachmentData((Attachment) newPage(engine, new Attachment(engine, a[1], file), a), in);
            }
        }
        else if (cmd.equals("attachments"))
        {
            printAll(atts.listAttachments(new WikiPage(engine, a[1])), out);
        }
        else if (cmd.equals("atthistory"))
        {
            printAll(atts.getVersionHistory(new Attachment(engine, a[1], a[2])), out);
        }
        else if (cmd.equals("attdata"))
        {
            try (InputStream in = atts.getAttachmentData(new Attachment(engine, a[1], a[2])))
            {
                in.transferTo(out);
            }
            out.flush();
        }
        else if (cmd.equals("attdelete"))
        {
            atts.deleteAttachment(new Attachment(engine, a[1], a[2]));
        }
        else if (cmd.equals("render"))
        {
            File file = new File(a[1]);
            String name = file.isFile() ? file.getName().replaceFirst("\\.txt$", "") : a[1];
            String text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : pages.getPageText(name, WikiPageProvider.LATEST_VERSION);
            out.println(render(context(engine, props, name, request(engine)), props, text));
        }
        else if (cmd.equals("tag"))
        {
            MockHttpServletRequest request = request(engine);
            if (a.length > 2)
            {
                request.setCookies(new Cookie("JSPWikiUserPrefs", a[2]));
            }
            request.setAttribute("jspwiki.context", context(engine, props, "Main", request));
            MockHttpServletResponse response = new MockHttpServletResponse();
            MockPageContext pageContext = new MockPageContext(request.getServletContext(), request, response);
            Tag tag = (Tag) Class.forName(a[1]).getDeclaredConstructor().newInstance();
            tag.setPageContext(pageContext);
            tag.doStartTag();
            tag.doEndTag();
            pageContext.getOut().flush();
            out.println(response.getContentAsString());
        }
        else
        {
            throw new IllegalArgumentException(USAGE);
        }
    }

    /** A request to the wiki's page Wiki.jsp, in a servlet context whose folder is the wiki's root. */
    public static MockHttpServletRequest request(WikiEngine engine)
    {
        MockServletContext servletContext = new MockServletContext("file:" + engine.getRootPath(), new FileSystemResourceLoader());
        servletContext.setContextPath("/JSPWiki");
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/JSPWiki/Wiki.jsp");
        request.setContextPath("/JSPWiki");
        request.setServletPath("/Wiki.jsp");
        return request;
    }

    /**
     * The context of a page viewed by the user named in example.user, logged in with a profile of the class
     * named in example.userProfile (made with the user's name) where one is named.
     */
    public static WikiContext context(WikiEngine engine, Properties props, String page, HttpServletRequest request) throws Exception
    {
        final String user = props.getProperty("example.user", "guest");
        if (props.getProperty("example.userProfile") != null)
        {
            engine.getUserManager().setUserProfile(user,
                (UserProfile) Class.forName(props.getProperty("example.userProfile")).getConstructor(String.class).newInstance(user));
        }
        return new WikiContext(engine, request, new WikiPage(engine, page), new WikiSession(new Principal()
        {
            public String getName()
            {
                return user;
            }
        }));
    }

    /**
     * Replaces each [{Plugin param='value' ...}] with what the plug-in returns; the rest of the text goes
     * through textToHTML. The plug-in's body is the text after the first empty line inside the braces.
     */
    public static String render(WikiContext context, Properties props, String text) throws Exception
    {
        StringBuilder html = new StringBuilder();
        Matcher m = PLUGIN.matcher(text);
        int last = 0;
        while (m.find())
        {
            html.append(context.getEngine().textToHTML(context, text.substring(last, m.start())));
            String call = m.group(1).replace("\r\n", "\n");
            int blank = call.indexOf("\n\n");
            String cmdline = (blank < 0 ? call : call.substring(0, blank)).trim();
            String[] nameAndArgs = cmdline.split("\\s+", 2);
            Map params = new HashMap();
            params.put("_cmdline", nameAndArgs.length > 1 ? nameAndArgs[1] : "");
            for (Matcher p = PARAM.matcher((String) params.get("_cmdline")); p.find();)
            {
                params.put(p.group(1), p.group(2) != null ? p.group(2) : p.group(3));
            }
            if (blank >= 0)
            {
                params.put("_body", call.substring(blank + 2));
            }
            try
            {
                html.append(plugin(props, nameAndArgs[0]).execute(context, params));
            }
            catch (PluginException e)
            {
                html.append("<span class=\"error\">").append(TextUtil.replaceEntities(String.valueOf(e.getMessage()))).append("</span>");
            }
            last = m.end();
        }
        return html.append(context.getEngine().textToHTML(context, text.substring(last))).toString();
    }

    /** A new plug-in of the class named, or of that name in a package of jspwiki.plugin.searchPath. */
    private static WikiPlugin plugin(Properties props, String name) throws Exception
    {
        // Unlike JSPWiki's own plug-in manager, which also looks for the name in its default
        // package com.ecyrd.jspwiki.plugin, this lookup tries only the name as given and then the
        // packages listed in jspwiki.plugin.searchPath.
        List<String> candidates = new ArrayList<String>();
        candidates.add(name);
        for (String pkg : props.getProperty("jspwiki.plugin.searchPath", "").split(","))
        {
            candidates.add(pkg.trim() + "." + name);
        }
        for (String candidate : candidates)
        {
            try
            {
                return (WikiPlugin) Class.forName(candidate).getDeclaredConstructor().newInstance();
            }
            catch (ClassNotFoundException e)
            {
                // try the next package
            }
        }
        throw new PluginException("no plug-in " + name);
    }

    /** Sets the author (a[3]) and the change note (a[4]) of a page to be saved. */
    private static WikiPage newPage(WikiEngine engine, WikiPage page, String[] a)
    {
        page.setAuthor(a[3]);
        page.setAttribute(WikiPage.CHANGENOTE, a.length > 4 ? a[4] : "");
        return page;
    }

    private static void printAll(Iterable items, PrintStream out)
    {
        for (Object item : items)
        {
            out.println(item);
        }
    }
}

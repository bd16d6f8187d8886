/*
 * Example host, not part of the project: plays JSPWiki's part from the command line. It reads a
 * jspwiki.properties, lets the engine make the configured providers by class name as the wiki does, and
 * makes the provider calls that the wiki's pages make.
 */
package example;

import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.attachment.Attachment;
import com.ecyrd.jspwiki.providers.WikiAttachmentProvider;
import com.ecyrd.jspwiki.providers.WikiPageProvider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

public class WikiExample
{
    private static final String USAGE = "usage: WikiExample jspwiki.properties command [args]\n"
        + "  save PAGE FILE AUTHOR [NOTE] | text PAGE [VERSION] | info PAGE [VERSION] | history PAGE\n"
        + "  list | search WORD... | rename FROM TO | delete PAGE\n"
        + "  attach PAGE FILE AUTHOR [NOTE] | attachments PAGE | atthistory PAGE NAME | attdata PAGE NAME | attdelete PAGE NAME";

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
        run(new WikiEngine(props), Arrays.copyOfRange(args, 1, args.length), System.out);
    }

    public static void run(WikiEngine engine, String[] a, PrintStream out) throws Exception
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
        else
        {
            throw new IllegalArgumentException(USAGE);
        }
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

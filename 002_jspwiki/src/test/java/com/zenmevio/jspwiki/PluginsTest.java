/*
 * Renders plugin markup, and runs one JSP tag, through WikiExample against a JSPWiki engine rooted
 * at a fresh temporary webapp folder for each test. makeWiki gives that folder a WEB-INF
 * directory, so code that finds the webapp root by that directory stops there. render wraps text
 * in a context for page Main that has an HTTP request, which LazyGallery needs to produce any
 * output. Most checks compare output strings; the gallery test also checks the files the plugin
 * leaves in the image folder.
 */
package com.zenmevio.jspwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;

import example.WikiExample;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plug-ins and the tag of 002_jspwiki, rendered by the wiki example as the wiki calls them. */
public class PluginsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Properties props = new Properties();
    private File webapp;
    private WikiEngine engine;

    @Before
    public void makeWiki() throws Exception {
        webapp = tmp.newFolder("webapp");
        new File(webapp, "WEB-INF").mkdir();
        props.setProperty("jspwiki.rootPath", webapp.getPath());
        // These packages are searched, so short plugin names such as LastModified resolve.
        props.setProperty("jspwiki.plugin.searchPath", "com.zenmevio.jspwiki.plugin,com.zenmevio.jspwiki.plugin.project,com.zenmevio.jspwiki.plugin.rsw");
        engine = new WikiEngine(props);
    }

    private String render(String text) throws Exception {
        return WikiExample.render(WikiExample.context(engine, props, "Main", WikiExample.request(engine)), props, text);
    }

    @Test
    public void lastModifiedShowsTheFilesDate() throws Exception {
        File file = new File(webapp, "a.txt");
        Files.write(file.toPath(), "x".getBytes());
        file.setLastModified(1262347200000L); // 2010-01-01 12:00 UTC

        // The file name is taken relative to the root path, and only the year is formatted.
        assertEquals("2010", render("[{LastModified file='a.txt' format='yyyy'}]"));
    }

    @Test
    public void syntaxHighlighterEscapesTheCode() throws Exception {
        // Text after the blank line is the code to show, and its "<" must come out as "&lt;".
        String html = render("[{SyntaxHighlighter code='java' name='c1'\n\nif (a < b) {}}]");

        assertTrue(html, html.startsWith("<pre name=\"c1\" class=\"java\">\nif (a &lt; b) {}\n</pre>"));
        // code='java' selects the Java brush script.
        assertTrue(html, html.contains("/shBrushJava.js\"></script>"));
    }

    @Test
    public void miniMugShotSeparatesItsAttributes() throws Exception {
        String html = render("[{MiniMugShot who='me' mode='1'}]");

        // The attributes must be separated by spaces, in this order.
        assertTrue(html, html.contains("bgcolor=\"#0099cc\" width=\"440\" height=\"120\" align=\"middle\" allowScriptAccess"));
        assertTrue(html, html.contains("nowPlaying.swf?who=me"));
    }

    @Test
    public void worldClockKeepsTheBodysOrder() throws Exception {
        // Each body line is "City, offset". The blank line in the middle is skipped, and the
        // cities must appear in body order, not sorted by offset.
        String html = render("[{WorldClock id='w'\n\nZurich, 1\nAuckland, 12\n\nLima, -5\nBerlin, 1\nTokyo, 9}]");

        int zurich = html.indexOf("Zurich</td>");
        int auckland = html.indexOf("Auckland</td>");
        int lima = html.indexOf("Lima</td>");
        int berlin = html.indexOf("Berlin</td>");
        int tokyo = html.indexOf("Tokyo</td>");
        assertTrue(html, 0 < zurich && zurich < auckland && auckland < lima && lima < berlin && berlin < tokyo);
        assertTrue(html, html.contains("serverClock(720)"));
    }

    @Test
    public void treeNodesHangUnderTheirParents() throws Exception {
        // The number of asterisks gives the depth, and a link item is built from an object (obj4)
        // rather than from plain text.
        String html = render("[{Tree id='t'\n\n* Root\n** A\n*** A1\n** [B|PageB]\n*** B1\n**** B1a\n*** B2}]");

        assertTrue(html, html.contains("href: \"http://localhost:8080/JSPWiki/Wiki.jsp?page=PageB\""));
        // B is at depth 2, so it hangs under Root (node1), even though A1 comes before it.
        assertTrue(html, html.contains("node4 = new YAHOO.widget.TextNode(obj4,node1"));
        assertTrue(html, html.contains("node6 = new YAHOO.widget.TextNode(\"B1a\",node5"));
        // Going back from depth 4 to depth 3 attaches B2 to B (node4), not to B1.
        assertTrue(html, html.contains("node7 = new YAHOO.widget.TextNode(\"B2\",node4"));
        html = render("[{Tree id='e'\n\n* Root\n\n** A}]");
        // The blank line still uses up a node number, since A is node3, yet A still hangs under
        // Root.
        assertTrue(html, html.contains("node3 = new YAHOO.widget.TextNode(\"A\",node1"));
    }

    /** A small JPEG that carries an EXIF block naming its camera's maker. */
    private static byte[] jpegWithExif() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        // The EXIF block that is inserted into the JPEG, kept as given.
        byte[] tiff = { 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x0F, 0, 2, 0, 0, 0, 4, 'A', 'B', 'C', 0, 0, 0, 0, 0 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The new segment goes right after the first two bytes the JPEG writer produced, ahead of
        // everything else it wrote.
        out.write(plain, 0, 2);
        // The length byte counts the two length bytes themselves, the six header bytes and the
        // block: 2 + 6 + 26 = 34 here.
        out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, 0, (byte) (2 + 6 + tiff.length), 'E', 'x', 'i', 'f', 0, 0 });
        out.write(tiff);
        out.write(plain, 2, plain.length - 2);
        return out.toByteArray();
    }

    @Test
    public void lazyGalleryShowsThumbnailsOfTheFolder() throws Exception {
        File dir = new File(webapp, "images/trip");
        dir.mkdirs();
        // Two PNGs without EXIF and one JPEG with it, sized so that each bound gets tested.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "a.png"));
        ImageIO.write(new BufferedImage(900, 1200, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "b.png"));
        Files.write(new File(dir, "c.jpg").toPath(), jpegWithExif());

        // With three images and thumbsPerRow 2, the gallery gets one padding cell, and the body
        // text follows the table.
        String html = render("[{LazyGallery imageDir='/trip' thumbsPerRow='2'\n\nOur trip}]");

        // A thumbnail links to its preview, grouped for the lightbox by the imageDir value.
        assertTrue(html, html.contains("<a href=\"/JSPWiki/images/trip/previews/a.png\" rel=\"lightbox[/trip]\"><img src=\"/JSPWiki/images/trip/thumbs/a.png\""));
        assertTrue(html, html.contains("<a href=\"/JSPWiki/images/trip/c.jpg\">"));
        // split with limit -1 keeps a trailing empty piece, so pieces minus one counts the
        // occurrences. Only the JPEG gets an EXIF link.
        assertEquals(1, html.split("\\.exif\"", -1).length - 1);
        assertTrue(html, html.contains("<a href=\"/JSPWiki/images/trip/previews/c.jpg.exif\">"));
        assertTrue(html, html.contains("<td>&nbsp;</td></tr></table>\nOur trip"));
        // 400 wide at scale 0.3 gives 120.
        assertEquals(120, ImageIO.read(new File(dir, "thumbs/a.png")).getWidth());
        // 1200 high at scale 0.5 gives 600.
        assertEquals(600, ImageIO.read(new File(dir, "previews/b.png")).getHeight());
        // The tag text from the inserted block has to show up in the file.
        assertTrue(new String(Files.readAllBytes(new File(dir, "previews/c.jpg.exif").toPath())).contains("ABC"));
    }

    @Test
    public void lazyGalleryNeedsARequest() throws Exception {
        WikiContext noRequest = WikiExample.context(engine, props, "Main", null);

        // Without a request, the plugin renders an empty string.
        assertEquals("", WikiExample.render(noRequest, props, "[{LazyGallery imageDir='/trip'}]"));
    }

    @Test
    public void projectTableWithTasks() throws Exception {
        // All four plugins are in one text because they build one shared table that ProjectEnd
        // closes. The Task body is CSV with a header line, and the quotes and ampersands check the
        // escaping.
        String html = render("[{Project name='R&D \"X\"' start='2026-01-05' class='plan' icon='a&b.png'}]"
                + "[{Task name='Design' start='2026-01-05' finish='2026-02-01' work='5' completed='50' cost='100' debug='y'\n\n"
                + "WikiName,Full Name,E-mail address,URL,IM address\nAlice,Alice & Co,,,}]"
                + "[{MultiTask name='Build' start='2026-02-02' work='3'}][{ProjectEnd}]");

        assertTrue(html, html.startsWith("<table border=\"0\" cellspacing=\"0\" cellpadding=\"1\" class=\"plan\">"));
        assertTrue(html, html.contains("<img src=\"images/a&amp;b.png\" alt=\"\"/>"));
        // The project name is HTML-escaped in the status line.
        assertTrue(html, html.contains("Name: R&amp;D &quot;X&quot; / Started: 2026-01-05 / Status: </td>"));
        assertTrue(html, html.contains("page=Design\">Design</a>"));
        assertTrue(html, html.contains("page=Alice\">Alice</a>"));
        // The wiki name becomes a link, and the full name is escaped.
        assertTrue(html, html.contains("name: Alice &amp; Co wikiName: Alice"));
        // completed='50' sets the width of the progress image.
        assertTrue(html, html.contains("width=\"50\" height=\"12\" alt=\"completed\""));
        assertTrue(html, html.contains("page=Build\">Build</a>"));
        assertTrue(html, html.endsWith("</tbody>\n</table>"));
    }

    @Test
    public void taskRefusesABadFinishDate() throws Exception {
        // A finish date that cannot be parsed is reported in the page, not thrown.
        String html = render("[{Task name='Design' start='2026-01-05' finish='garbage' work='5'}]");

        assertTrue(html, html.contains("Invalid finish date"));
    }

    @Test
    public void notesAreBoxedWithTheirBodyAsWikiText() throws Exception {
        // Each body is rendered as wiki text, so [Main] becomes a page link. Tip's label replaces
        // the default label and is escaped like the body.
        String html = render("[{Note\n\nSee [Main]}][{Tip label='Fish & Chips: '\n\na < b}][{Todo\n\nx}][{Process\n\ny}]");

        assertTrue(html, html.contains("<span class=\"rswLabel\">NOTE: </span>See <a class=\"wikipage\" href=\"http://localhost:8080/JSPWiki/Wiki.jsp?page=Main\">Main</a>"));
        assertTrue(html, html.contains("<span class=\"rswLabel\">Fish &amp; Chips: </span>a &lt; b"));
        assertTrue(html, html.contains("<table class=\"rswTodo\">"));
        assertTrue(html, html.contains("<span class=\"rswLabel\">PROCESS: </span>y"));
    }

    @Test
    public void skinsTagLinksEverySkinAndTheChosenOne() throws Exception {
        // Two skin folders, so both must be linked whichever one is chosen.
        new File(webapp, "templates/default/skins/Plain").mkdirs();
        new File(webapp, "templates/default/skins/Dark").mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // In "tag" mode the named tag class is run. The third argument starts with the chosen
        // skin, and the second run leaves that part empty.
        WikiExample.run(engine, props, new String[] { "tag", "com.zenmevio.jspwiki.tags.SkinsTag", "Dark%C2%A0HH:mm%C2%A0UTC%C2%A020" },
                new PrintStream(out, true, "UTF-8"));

        String html = out.toString("UTF-8");
        assertTrue(html, html.contains("href=\"/JSPWiki/templates/default/skins/Dark/skin.css\" title=\"Dark\""));
        assertTrue(html, html.contains("href=\"/JSPWiki/templates/default/skins/Plain/skin.css\" title=\"Plain\""));
        assertTrue(html, html.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"/JSPWiki/templates/default/skins/Dark/skin.css\"/>"));
        // No link may be built from a missing skin name.
        assertFalse(html, html.contains("skins/null"));

        out.reset();
        WikiExample.run(engine, props, new String[] { "tag", "com.zenmevio.jspwiki.tags.SkinsTag", "%C2%A0HH:mm%C2%A0UTC%C2%A020" },
                new PrintStream(out, true, "UTF-8"));
        html = out.toString("UTF-8");
        assertTrue(html, html.contains("title=\"Dark\""));
        // Without a chosen skin, every skin is still linked but no stylesheet is loaded directly.
        assertFalse(html, html.contains("rel=\"stylesheet\""));
    }
}

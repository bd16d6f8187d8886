/*
 * Tests two entry points over the same sample layer files in src/test/layers: the wiki plugin,
 * rendered through WikiExample by a JSPWiki engine whose attachments are kept in a temporary local
 * Subversion repository, and the RSS servlet, served by an embedded Jetty. feed starts a fresh
 * server for every call, points the servlet's layersPath at the sample folder through an extra
 * descriptor, fetches one URL and stops the server again. It hands back only the parsed root
 * element, so the HTTP status comes back through a one-element array. item picks a channel item by
 * its title.
 */
package mil.peldaren.usace.mvn.evangeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.attachment.Attachment;

import de.fenviza.jspwiki.providers.SubversionAttachmentProvider;

import example.WikiExample;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/** EvangelinePlugin in the wiki example, and RSSServlet in Jetty over the sample layers of src/test/layers. */
public class EvangelineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pluginListsThePagesLayers() throws Exception {
        Properties props = new Properties();
        // The attachment and page stores both live in the temporary folder, so every run starts
        // with no pages and no attachments.
        props.setProperty("jspwiki.attachmentProvider", SubversionAttachmentProvider.class.getName());
        props.setProperty("jspwiki.fileSystemProvider.pageDir", tmp.newFolder("pages").getPath());
        // A new local repository is created in the temporary folder, and its URL string becomes
        // the repository path.
        props.setProperty("jspwiki.subversionProvider.repoPath", SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false).toString());
        WikiEngine engine = new WikiEngine(props);
        // The two layer names differ in the case of their extension, and the text file is one that
        // must not be listed.
        for (String name : new String[] { "levee.lyr", "Floodwall.LYR", "readme.txt" }) {
            Attachment att = new Attachment(engine, "Layers", name);
            att.setAuthor("alice");
            try (InputStream in = new FileInputStream(new File("src/test/layers", name))) {
                // The data goes straight to the current provider, which stores the file's bytes as
                // the attachment.
                engine.getAttachmentManager().getCurrentProvider().putAttachmentData(att, in);
            }
        }

        // The plugin is rendered on page Layers with no HTTP request.
        String html = WikiExample.render(WikiExample.context(engine, props, "Layers", null), props, "[{mil.peldaren.usace.mvn.evangeline.EvangelinePlugin}]");

        // Splitting on "<tr>" yields the text before the first row plus one piece per row, so 3
        // pieces means exactly two rows, one per layer file.
        assertEquals(3, html.split("<tr>").length);
        assertTrue(html, html.contains("<td>levee.lyr</td><td><a href=\"http://localhost:8080/JSPWiki/attach/Layers/levee.lyr\">Download Layer</a></td>"));
        // The metadata link appends ".xml" to the attachment name and keeps its case, and the "&"
        // of the query shows up as "&amp;".
        assertTrue(html, html.contains("viewMetadata.jsp?page=Layers&amp;name=Floodwall.LYR.xml\">View Metadata</a>"));
        assertFalse(html, html.contains("readme.txt"));
    }

    /** Serves the webapp of src/main/webapp with the servlet's layersPath set to the sample layers. */
    private Element feed(String query, int[] status) throws Exception {
        // The override descriptor sets only the layersPath init parameter of RSSServlet, and Jetty
        // lays it over the webapp's own web.xml.
        File override = new File(tmp.newFolder(), "override-web.xml");
        Files.write(override.toPath(), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><servlet><servlet-name>RSSServlet</servlet-name>"
                + "<init-param><param-name>layersPath</param-name><param-value>" + new File("src/test/layers").getAbsolutePath()
                + "</param-value></init-param></servlet></web-app>").getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, and the port actually used is read from the
        // connector once the server has started.
        Server server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/evangeline");
        webapp.setOverrideDescriptors(List.of(override.getPath()));
        server.setHandler(webapp);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/evangeline/rss" + query).openConnection();
            // The status is stored before the body is read, so the caller still sees it when null
            // is returned.
            status[0] = con.getResponseCode();
            // Only a 200 body is parsed, because HttpURLConnection.getInputStream throws for error
            // statuses.
            return status[0] == 200 ? new SAXBuilder().build(con.getInputStream()).getRootElement() : null;
        } finally {
            // The server is stopped even when the request or the parsing throws, so the next call
            // can start its own server.
            server.stop();
        }
    }

    private static Element item(Element rss, String title) {
        // JDOM returns a raw List here, so each child is cast. When no title matches, null is
        // returned.
        for (Object item : rss.getChild("channel").getChildren("item")) {
            if (title.equals(((Element) item).getChildText("title"))) {
                return (Element) item;
            }
        }
        return null;
    }

    @Test
    public void feedHasAnItemPerLayer() throws Exception {
        int[] status = new int[1];
        Element rss = feed("?channel=layers", status);

        assertEquals("2.0", rss.getAttributeValue("version"));
        // Two items means one per layer file, with the text file left out.
        assertEquals(2, rss.getChild("channel").getChildren("item").size());
        Element levee = item(rss, "Levee Centerlines");
        assertEquals("Centerlines of the levees of the district.", levee.getChildText("description"));
        assertTrue(levee.getChildText("link").endsWith("/evangeline/layers/levee.lyr"));
        assertTrue(levee.getChild("enclosure").getAttributeValue("url").endsWith("/evangeline/layers/levee.lyr.xml"));
        // The expected pubDate is formatted in the JVM's default zone and locale with no zone
        // suffix, so the servlet has to format it the same way for the values to match.
        String modified = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss").format(new File("src/test/layers/levee.lyr").lastModified());
        assertEquals(modified, levee.getChildText("pubDate"));
        // The order matters: the second category carries a domain and the third carries none.
        List categories = levee.getChildren("category");
        assertEquals(3, categories.size());
        Element mapped = (Element) categories.get(1);
        assertEquals("inlandWaters", mapped.getText());
        assertEquals("Hydrology", mapped.getAttributeValue("domain"));
        assertNull(((Element) categories.get(2)).getAttributeValue("domain"));
        assertTrue(item(rss, "Floodwalls").getChildren("category").isEmpty());
    }

    @Test
    public void otherChannelsHaveNoLayersAndUnknownOnesAreRefused() throws Exception {
        int[] status = new int[1];
        // "maps" is accepted as a channel but lists no layers.
        assertTrue(feed("?channel=maps", status).getChild("channel").getChildren("item").isEmpty());
        // A request without a channel behaves like channel=layers.
        assertEquals(2, feed("", status).getChild("channel").getChildren("item").size());
        // The channel name is case-sensitive: "Layers" gets status 500, so feed returns null.
        assertNull(feed("?channel=Layers", status));
        assertEquals(500, status[0]);
    }
}

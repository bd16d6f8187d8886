/*
 * Renders SqlTablePlugin calls in wiki pages through a JSPWiki engine against a MySQL-type test
 * database, and checks the HTML or CSV text they produce. Tables are set up with the sql helper,
 * which goes through SqlExecutor outside the plugin. Each test builds a fresh engine with the
 * plugin package on the search path and a logged-in user whose profile is TDSUserProfile, so a
 * call without a password can take it from that user's password database. Cached results sit in
 * the plugin's static siteCache, which outlives any single page or test.
 */
package de.fenletec.ito.wiki.sqltable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;

import de.fenletec.ito.common.database.DatabaseManager;
import de.fenletec.ito.common.database.SQLEntry;
import de.fenletec.ito.common.database.SqlExecutor;
import de.fenletec.ito.wiki.auth.TDSUserProfile;

import example.WikiExample;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SqlTablePlugin on the MariaDB test database (settings db.host, db.port, db.name, db.user, db.password). */
public class SqlTablePluginTest {
    static final String HOST = System.getProperty("db.host", "127.0.0.1");
    static final String PORT = System.getProperty("db.port", "3306");
    static final String DB = System.getProperty("db.name", "testdb");
    static final String USER = System.getProperty("db.user", "test");
    static final String PASSWORD = System.getProperty("db.password", "test");
    /**
     * Every connection parameter except password, which each test adds or leaves out on purpose.
     */
    static final String CONNECTION = "type=mysql server=" + HOST + " port=" + PORT + " db=" + DB + " login=" + USER;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Properties props = new Properties();
    private WikiEngine engine;

    /**
     * Runs the statements in order on a new data source, with a null parameter entry for each
     * statement.
     */
    static void sql(String... statements) throws Exception {
        DataSource source = DatabaseManager.getDatasource("mysql", HOST, Integer.parseInt(PORT), DB, "-", USER, PASSWORD);
        SqlExecutor.execute(source, new SQLEntry(0, statements, new Object[statements.length][]), null);
    }

    @BeforeClass
    public static void makeTable() throws Exception {
        // Made once for the class; the tests only read it.
        sql("drop table if exists sqltable_t", "create table sqltable_t (id int, name varchar(20))",
                "insert into sqltable_t values (1, 'Main'), (2, 'Other Page')");
    }

    @Before
    public void makeWiki() throws Exception {
        props.setProperty("jspwiki.plugin.searchPath", "de.fenletec.ito.wiki.sqltable");
        props.setProperty("example.user", "alice");
        props.setProperty("example.userProfile", TDSUserProfile.class.getName());
        engine = new WikiEngine(props);
    }

    private WikiContext page(String name) throws Exception {
        return WikiExample.context(engine, props, name, null);
    }

    private String render(WikiContext page, String text) throws Exception {
        return WikiExample.render(page, props, text);
    }

    @Test
    public void tableOfAQuery() throws Exception {
        // cache=0 keeps tests from reading each other's cached results; the query follows the
        // parameters after a blank line as the plugin body.
        String html = render(page("Table"), "[{SqlTablePlugin " + CONNECTION + " password=" + PASSWORD + " sortable=true cache=0\n\nselect id, name from sqltable_t order by id}]");

        assertTrue(html, html.startsWith("<div class=\"sortable\">  <table class=\"wikitable\">\n    <tr class=\"odd\">\n     <th>id</th><th>name</th>"));
        assertTrue(html, html.contains("<td >1</td><td >Main</td>"));
        assertTrue(html, html.contains("<td >2</td><td >Other Page</td>"));
        assertTrue(html, html.endsWith("  </table>\n </div>"));
    }

    @Test
    public void csvWithATypedHeader() throws Exception {
        String csv = render(page("Csv"), "[{SqlTablePlugin " + CONNECTION + " password=" + PASSWORD + " format=csvh cache=0 sql='select id, name from sqltable_t order by id'}]");

        String nl = System.getProperty("line.separator");
        // Expected as a header line ':id,name|String', then one line per row such as '1, Main',
        // joined by the platform line separator.
        assertEquals(":id,name|String" + nl + "1, Main" + nl + "2, Other Page", csv);
    }

    @Test
    public void eachRequiredParameterIsAskedFor() throws Exception {
        String[] required = { "type=mysql", "db=" + DB, "server=" + HOST, "port=" + PORT, "login=" + USER };
        // Each pass leaves out one required parameter in turn; for i = 2 the call lacks server and
        // the error must name server.
        for (int i = 0; i < required.length; i++) {
            StringBuilder call = new StringBuilder("[{SqlTablePlugin sql='select 1' cache=0");
            for (int j = 0; j < required.length; j++) {
                call.append(i == j ? "" : " " + required[j]);
            }
            // The part before '=' gives the bare name, for example port from port=3306.
            String name = required[i].substring(0, required[i].indexOf('='));
            assertEquals("MISSING_PARAM=" + name, render(page("Missing"), call + " password=x}]"));
        }
        // With everything else present, a missing query and a missing password each get their own
        // message.
        assertEquals("MISSING_PARAM_SQL or PARAM_BODY", render(page("Missing"), "[{SqlTablePlugin " + CONNECTION + " password=x cache=0}]"));
        assertEquals("MISSING_PARAM=password", render(page("Missing"), "[{SqlTablePlugin " + CONNECTION + " sql='select 1' cache=0}]"));
    }

    @Test
    public void resultsAreCachedPerPageVersionUntilTheyExpire() throws Exception {
        sql("drop table if exists cache_t", "create table cache_t (n int)", "insert into cache_t values (1)");
        String call = "[{SqlTablePlugin " + CONNECTION + " password=" + PASSWORD + " format=csv id=c1 cache=10 sql='select n from cache_t'}]";
        WikiContext page = page("Cached");
        // Entries are keyed by page name plus id, here Cachedc1; the same page version within
        // cache=10 minutes gives the old value, and a new version queries again.
        page.getPage().setVersion(1);
        assertEquals("1", render(page, call));

        sql("update cache_t set n = 2");
        assertEquals("1", render(page, call));

        page.getPage().setVersion(2);
        assertEquals("2", render(page, call));

        sql("update cache_t set n = 3");
        // Moving the stored time back 11 minutes puts it past the 10-minute limit, so the value 3
        // is read without a new page version.
        SqlTablePlugin.siteCache.get("Cachedc1").cal.add(Calendar.MINUTE, -11);
        assertEquals("3", render(page, call));

        sql("drop table if exists later_t");
        String later = "[{SqlTablePlugin " + CONNECTION + " password=" + PASSWORD + " format=csv id=c2 cache=10 sql='select n from later_t'}]";
        // The error text names the missing table; once the table exists the next render shows 5,
        // so the failed result was not kept in the cache.
        assertTrue(render(page, later).contains("later_t"));
        sql("create table later_t (n int)", "insert into later_t values (5)");
        assertEquals("5", render(page, later));
    }

    @Test
    public void linkColumnsLinkToPagesOrUrlsAndNullShowsAsNull() throws Exception {
        // Column 2 links to a wiki page and column 1 to a URL where %cell% becomes the cell value;
        // the page name loses its space, so Other Page links to OtherPage, and a null cell is
        // shown and linked as NULL.
        String html = render(page("Links"), "[{SqlTablePlugin " + CONNECTION + " password=" + PASSWORD
                + " cache=0 linkcols='2,1 http://localhost/item?id=%cell%' sql='select id, name from sqltable_t union all select 3, null order by id'}]");

        assertTrue(html, html.contains("<td ><a href=\"http://localhost/item?id=2\">2</a></td><td ><a href=\"Wiki.jsp?page=OtherPage\">Other Page</a></td>"));
        assertTrue(html, html.contains("<td ><a href=\"http://localhost/item?id=3\">3</a></td><td ><a href=\"Wiki.jsp?page=NULL\">NULL</a></td>"));
    }

    @Test
    public void passwordComesFromTheUsersPasswordDatabase() throws Exception {
        // Keys have the form user.number.field, and the password is the Base64 of its UTF-8 bytes;
        // the second user's entries have no password.
        File store = tmp.newFile("passdb.properties");
        Files.write(store.toPath(), ("alice.7.server=" + HOST + "\nalice.7.login=" + USER + "\nalice.7.password="
                + Base64.getEncoder().encodeToString(PASSWORD.getBytes("UTF-8")) + "\nbob.8.server=" + HOST + "\nbob.8.login=other\n").getBytes("UTF-8"));
        // Cleared in finally so the store setting cannot reach other tests.
        System.setProperty("passdb.store", store.getPath());
        try {
            String html = render(page("Passdb"), "[{SqlTablePlugin " + CONNECTION + " cache=0 sql='select name from sqltable_t where id = 1'}]");
            assertTrue(html, html.contains("<td >Main</td>"));

            // props is read again when the next context is made, so the other user, who has no
            // stored password, gets the usual missing-password message.
            props.setProperty("example.user", "bob");
            assertEquals("MISSING_PARAM=password", render(page("Passdb"), "[{SqlTablePlugin " + CONNECTION + " cache=0 sql='select 1'}]"));
        } finally {
            System.clearProperty("passdb.store");
        }
    }
}

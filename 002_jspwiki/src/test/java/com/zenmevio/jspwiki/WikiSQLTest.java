/*
 * Runs WikiSQL markup against a real MariaDB database, reached through a JNDI data source that
 * WikiExample binds from the example.jndi.* properties. bindDataSource runs once for the class: it
 * binds the source, then rebuilds topic_view with three rows that cover null titles and null date
 * and time values. render creates a new engine for every call and uses a context without a
 * request. The tests check the HTML table and script outputs, escaping, the one-statement rule,
 * and that failed queries give back their connections.
 */
package com.zenmevio.jspwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ecyrd.jspwiki.WikiEngine;

import example.WikiExample;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/** WikiSQL on the MariaDB test database (settings db.host, db.port, db.name, db.user, db.password), found through JNDI. */
public class WikiSQLTest {
    static final Properties props = new Properties();

    @BeforeClass
    public static void bindDataSource() throws Exception {
        props.setProperty("jspwiki.plugin.searchPath", "com.zenmevio.jspwiki.plugin.sql");
        // Each db.* system property falls back to a default when it is not set.
        props.setProperty("example.jndi.jdbc/exampledb.url", "jdbc:mysql://" + System.getProperty("db.host", "127.0.0.1") + ":"
                + System.getProperty("db.port", "3306") + "/" + System.getProperty("db.name", "testdb"));
        props.setProperty("example.jndi.jdbc/exampledb.user", System.getProperty("db.user", "test"));
        props.setProperty("example.jndi.jdbc/exampledb.password", System.getProperty("db.password", "test"));
        WikiExample.bindDataSources(props);
        DataSource source = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/exampledb");
        try (Connection c = source.getConnection(); Statement s = c.createStatement()) {
            // Dropping the table first means every run starts from the same three rows.
            s.execute("drop table if exists topic_view");
            s.execute("create table topic_view (title varchar(20), views int, seen date, tm time, ts datetime)");
            s.execute("insert into topic_view (title, views, seen, tm, ts) values ('Main', 10, '2026-01-02', '15:45:10', '2026-01-02 15:45:10'),"
                    + " ('Other', 3, null, null, null), (null, 7, '2026-03-04', null, null)");
        }
    }

    private static String render(String text) throws Exception {
        // A new engine per render, so no state is carried between the markup of different tests.
        WikiEngine engine = new WikiEngine(props);
        return WikiExample.render(WikiExample.context(engine, props, "Main", null), props, text);
    }

    @Test
    public void selectShowsAsTable() throws Exception {
        // The SQL is the body after the blank line and may span several lines.
        String html = render("[{WikiSQL name='top'\n\nselect title, views, seen from topic_view\nwhere views > 5 order by views desc}]");

        assertTrue(html, html.startsWith("<table id=\"top\" class=\"wikitable\">\n<thead>\n<tr><th>title</th><th>views</th><th>seen</th>"));
        assertTrue(html, html.contains("<tr class=\"odd\">\n<td>Main</td><td>10</td><td>2026-01-02</td>"));
        // Rows alternate between the odd and even classes, and a null title shows as an empty
        // cell.
        assertTrue(html, html.contains("<tr class=\"even\">\n<td></td><td>7</td><td>2026-03-04</td>"));
        // Other has 3 views, so the where clause drops it.
        assertFalse(html, html.contains("Other"));
    }

    @Test
    public void datesAndTimesShowOnA24HourClockAndNullAsEmpty() throws Exception {
        // Excluding views 7 and ordering by views gives Other (3), whose values are all null,
        // first, then Main (10).
        String html = render("[{WikiSQL\n\nselect seen, tm, ts from topic_view where views <> 7 order by views}]");

        assertTrue(html, html.contains("<td></td><td></td><td></td>"));
        assertTrue(html, html.contains("<td>2026-01-02</td><td>15:45:10</td><td>2026-01-02 15:45:10</td>"));
    }

    @Test
    public void twoScriptTablesKeepTheirOwnData() throws Exception {
        String html = render("[{WikiSQL ajax='true' name='first'\n\nselect title from topic_view where views > 5}]"
                + "[{WikiSQL ajax='true' name='second'\n\nselect views from topic_view where views < 5}]");

        // Each table gets its own data variable named after its name parameter, and a null title
        // becomes "".
        assertTrue(html, html.contains("YAHOO.example.Data.first = [\n{\"title\":\"Main\"},\n{\"title\":\"\"}\n];"));
        assertTrue(html, html.contains("YAHOO.example.Data.second = [\n{\"views\":\"3\"}\n];"));
        assertFalse(html, html.contains("YAHOO.example.Data = {"));
        // The grid container's id is "wiki.grid." followed by the name.
        assertTrue(html, html.contains("new YAHOO.widget.DataTable(\"wiki.grid.second\""));
    }

    @Test
    public void emptyResultKeepsItsColumns() throws Exception {
        String html = render("[{WikiSQL\n\nselect title from topic_view where views > 100}]");
        String script = render("[{WikiSQL ajax='true'\n\nselect title from topic_view where views > 100}]");

        // With no rows, the header row is still written from the result's column list.
        assertTrue(html, html.contains("<tr><th>title</th>\n</tr>\n</thead>\n<tbody>\n</tbody>"));
        assertTrue(script, script.contains("{key: \"title\", sortable:true, resizeable:true }"));
    }

    @Test
    public void columnNamesAreEscaped() throws Exception {
        String html = render("[{WikiSQL\n\nselect views > 5 from topic_view where views = 10}]");
        String script = render("[{WikiSQL ajax='true'\n\nselect views > 5 from topic_view where views = 10}]");

        // A column label with ">" is escaped in HTML but stays raw as a JSON key, and the
        // comparison's value shows as 1.
        assertTrue(html, html.contains("<th>views &gt; 5</th>"));
        assertTrue(script, script.contains("{\"views > 5\":\"1\"}"));
        // For script output, a name with a space is refused with a message about the allowed
        // characters.
        assertTrue(render("[{WikiSQL ajax='true' name='top list'\n\nselect title from topic_view}]").contains("letters, digits and underscores"));
    }

    @Test
    public void onlyOneStatementRuns() throws Exception {
        String html = render("[{WikiSQL\n\nselect title from topic_view; select 1}]");
        String quoted = render("[{WikiSQL\n\nselect title from topic_view where title <> 'a;b' and views = 10;}]");

        // A second statement after a semicolon makes the whole text refused.
        assertTrue(html, html.contains("Only select statements are allowed"));
        // A semicolon inside a quoted literal, and a trailing one, still let the statement run.
        assertTrue(quoted, quoted.contains("<td>Main</td>"));
    }

    private static int connections(Statement s) throws Exception {
        // Threads_connected is the server's count of open connections, and column 2 holds the
        // value.
        try (ResultSet rs = s.executeQuery("show status like 'Threads_connected'")) {
            rs.next();
            return rs.getInt(2);
        }
    }

    @Test
    public void aFailedQueryClosesItsConnection() throws Exception {
        DataSource source = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/exampledb");
        try (Connection c = source.getConnection(); Statement s = c.createStatement()) {
            // The baseline includes this test's own open connection.
            int before = connections(s);
            for (int i = 0; i < 3; i++) {
                assertTrue(render("[{WikiSQL\n\nselect no_such_column from topic_view}]").contains("Query failed"));
            }
            // Waits up to 50 x 100 ms = 5 s for the count to drop back, because the server can
            // take a moment to register closed connections.
            for (int i = 0; i < 50 && connections(s) > before; i++) {
                Thread.sleep(100);
            }
            assertEquals(before, connections(s));
        }
    }
}

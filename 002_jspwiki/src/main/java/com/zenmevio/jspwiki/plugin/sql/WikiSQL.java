package com.zenmevio.jspwiki.plugin.sql;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;
import com.zenmevio.jspwiki.plugin.Plugin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Wiki Plugin for displaying the results of SQL select statements. Requires a
 * connection to a database, configured via JNDI.
 * <p>
 * Syntax:
 * <p><code>[{WikiSQL <italic>parameters</italic>
 *            
 * QUERY
 * }]</code></p>
 * <p>Only queries starting with "select " are accepted; a ";" may only end
 * the query.</p>
 * <p>The plugin uses a number of parameters:</p>
 * <ul>
 * <li><strong>source</strong> JNDI name of datasource, looked up below
 * <em>java:comp/env</em> (Default <em>jdbc/exampledb</em>)</li>
 * <li><strong>rows</strong> Integer value; it is parsed but not applied to
 * the query</li>
 * <li><strong>ajax</strong> If "true", the output is rendered as a YUI
 * DataTable built with JavaScript. Default is "false".</li>
 * <li><strong>class</strong> HTML <em>class</em> string to be 
 * given to the resulting table (Default <em>wikitable</em>)</li>
 * <li><strong>name</strong> Name of the resulting table (Default
 * <em>wikiSql</em>), letters, digits and underscores only. If you use
 * several queries on the same wiki page,
 * give each query its own name.</li>
 * <li><strong>dateFormat</strong> Format for date columns (Default
 * <em>yyyy-MM-dd</em>)</li>
 * <li><strong>timeFormat</strong> Format for time columns (Default
 * <em>HH:mm:ss</em>)</li>
 * <li><strong>debug</strong> Turns the debug flag of the plugin on or off.</li>
 * </ul>
 * <p>e.g.
 * <p><code>
 * [{WikiSQL source=jdbc/exampledb ajax=false name=topViews
 * <br/>  select title, views from topic_view order by views desc
 * <br/>}]
 * </code></p>
 */
public class WikiSQL extends Plugin implements WikiPlugin
{
    /**
     * Readable name of data source to use for the report
     */
    private static String PARAM_DATASOURCE = "source";

    /**
     * Whether to display results using AJAX
     */
    private static String PARAM_AJAX = "ajax";

    /**
     * Parameter name for the rows value.
     */
    private static String PARAM_ROWS = "rows";

    /**
     * Date format for use with dates
     */
    private static String PARAM_DATEFORMAT = "dateFormat";

    /**
     * Time format for use with times
     */
    private static String PARAM_TIMEFORMAT = "timeFormat";

    /**
     * Style class parameter name.
     */
    private static String PARAM_CLASS = "class";

    /**
     * Name of the output table
     */
    private static String PARAM_NAME = "name";

    /**
     * Query that will be run
     */
    private String query;

    /**
     * Name of the JNDI datasource
     */
    private String dataSourceName = "jdbc/exampledb";

    /**
     * DataSource object used to run the query
     */
    private DataSource dataSource;

    /**
     * Value of the rows parameter
     */
    private Integer rows;

    /**
     * Results from the SQL query
     */
    private List<Map<String, String>> results;

    /**
     * The columns of the result, as keys of a row.
     */
    private Map<String, String> columns = new LinkedHashMap<String, String>();

    /**
     * Used to format SQL Date objects
     */

    private DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
    /**
     * Used to format SQL Time objects
     */

    private DateFormat timeFormat = new SimpleDateFormat( "HH:mm:ss" );
    /**
     * Used to format SQL Date time timestamps
     */

    private DateFormat dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

    /**
     * Class for styling the HTML table (if applicable)
     */
    private String styleClass = "wikitable";

    /**
     * Whether to display the output using AJAX (or not)
     */
    private boolean ajax = false;

    /**
     * Name of the resulting table (when rendered to the document).
     */
    private String tableName = "wikiSql";

    /**
     * Method that gets executed for this plugin.
     * 
     * @param context
     *            WikiContext for the current HTTP exchange
     * @param params
     *            Parameters from the Plugin invocation
     * @return String of HMTL for output
     * @exception PluginException
     *                if there is a problem
     */
    public String execute( WikiContext context, Map params ) throws PluginException
    {
        setContext( context );

        // Clean up the params; the body is the query and stays as written
        Object body = params.get( PARAM_BODY );
        cleanParams( params );
        params.put( PARAM_BODY, body );

        // Read the parameters and set up query, datasource, etc
        handleParams( params );

        // Associate DataSource and JNDI name
        setupDataSource();

        // Run query and get result set
        executeQuery();

        String table = "";
        if ( isAjax() ) {
            table = generateJavaScriptTable();
        } else {        
            table = generateHTMLTable();     
        }

        return table;

    }

    /**
     * Reads the parameters and assigns values to them.
     * 
     * @param params
     * @throws PluginException
     */
    private void handleParams( Map params ) throws PluginException
    {
        // Flag to turn debugging info on/off
        if ( params.get( PARAM_DEBUG ) != null ) {
            setDebug( Boolean.parseBoolean( (String) params.get( PARAM_DEBUG ) ) );
        }

        // If we want to chose a different data source from the default
        if ( params.get( PARAM_DATASOURCE ) != null ) {
            setDataSourceName( (String) params.get( PARAM_DATASOURCE ) );
        }

        // Read the rows value, which must be an integer
        if ( params.get( PARAM_ROWS ) != null ) {
            try {
                setRows( new Integer( (String) params.get( PARAM_ROWS ) ) );
            } catch ( NumberFormatException e ) {
                throw new PluginException( "Value of rows must be an integer: " + e );
            }
        }

        // Whether to use a specific CSS class to style the output
        if ( params.get( PARAM_CLASS ) != null ) {
            setStyleClass( (String) params.get( PARAM_CLASS ) );
        }

        // Was an AJAX feature turned on?
        if ( params.get( PARAM_AJAX ) != null ) {
            setAjax( Boolean.parseBoolean( (String) params.get( PARAM_AJAX ) ) );
        }

        // Make sure we have something in the body to set the query
        if ( params.get( PARAM_BODY ) == null ) {

            throw new PluginException( "You need to specify an SQL query in the body of the plugin." );

        } else {
            setQuery( buildQuery( (String) params.get( PARAM_BODY ) ) );
        }

        // Within a page, does this table have a distinct name? (useful for AJAX
        // when multiple tables are used on a page) The name is also a script
        // identifier, so it is a word.
        if ( params.get( PARAM_NAME ) != null ) {
            if ( !( (String) params.get( PARAM_NAME ) ).matches( "\\w+" ) ) {
                throw new PluginException( "The name may hold letters, digits and underscores only: " + params.get( PARAM_NAME ) );
            }
            setTableName( (String) params.get( PARAM_NAME ) );
        }

        // Set up the date formatting object
        if ( params.get( PARAM_DATEFORMAT ) != null ) {
            dateFormat = new SimpleDateFormat( (String) params.get( PARAM_DATEFORMAT ) );
        }

        // Set up the time formatting object
        if ( params.get( PARAM_TIMEFORMAT ) != null ) {
            timeFormat = new SimpleDateFormat( (String) params.get( PARAM_TIMEFORMAT ) );
        }

    }

    /**
     * Takes in a query and formats it for use against the database
     * 
     * @param inBody
     *            String given in the body of the plugin as SQL query
     * @return Potentially multi-line query combined into a single String.
     * @throws PluginException
     */
    private String buildQuery( String inBody ) throws PluginException
    {
        // Some reports might have a big multi-line select statement that
        // format better like this... so multiple lines are ok, but we'll need
        // to combine them into a single query later.
        String[] multiLineQuery = inBody.trim().split( "\\n" );
        StringBuffer myquery = new StringBuffer();

        // Now pull the multi-line query into a single string
        for ( int i = 0; i < multiLineQuery.length; i++ ) {
            myquery.append( multiLineQuery[i] );
            myquery.append( " " );
        }

        // Trim and compare in lowercase (for "SELECT" or "select") to
        // make sure the statement is a select; a separator may only end it
        // (separators inside quotes are text)
        String queryString = myquery.toString().trim();
        String unquoted = queryString.replaceAll( "'[^']*'|\"[^\"]*\"", "" ).trim();
        if ( !queryString.toLowerCase().startsWith( "select " ) || !unquoted.matches( "[^;]*;?" ) ) {
            throw new PluginException( "Only select statements are allowed: " + queryString );
        }

        return queryString;
    }

    /**
     * Attempts to look up the datasource via JNDI
     * 
     * @throws PluginException
     */
    private void setupDataSource() throws PluginException
    {
        try {
            Context initCtx = new InitialContext();
            Context envCtx = (Context) initCtx.lookup( "java:comp/env" );
            setDataSource( (DataSource) envCtx.lookup( getDataSourceName() ) );
        } catch ( NamingException e ) {
            throw new PluginException( "Failed to find JNDI datasource: " + e.getMessage() );
        }
    }

    /**
     * Executes the select query against a datasource
     * 
     * @throws PluginException
     */
    private void executeQuery() throws PluginException
    {
        Connection c = null;
        try {

            // Create connection
            c = getDataSource().getConnection();

            // Create statement
            Statement s = c.createStatement();

            // And finally execut the statement to get a result set (aka a
            // table :)
            ResultSet rs = s.executeQuery( getQuery() );

            // We need to use the metadata object to figure out the number of
            // columns
            ResultSetMetaData rsmd = rs.getMetaData();
            int columns = rsmd.getColumnCount();
            for ( int i = 1; i <= columns; i++ ) {
                this.columns.put( rsmd.getColumnName( i ), "" );
            }

            // This is where we stash the results.
            List<Map<String, String>> result = new ArrayList<Map<String, String>>();

            // Loop through the result set and add to our results
            // tree.
            while ( rs.next() ) {
                Map<String, String> row = new LinkedHashMap<String, String>();

                // We can find out the types of each column in the table and
                // format them accordingly for the output.
                for ( int i = 1; i <= columns; i++ ) {

                    int type = rsmd.getColumnType( i );
                    // A NULL date or time goes to the last branch and shows as an empty cell.
                    if ( type == Types.DATE && rs.getDate( i ) != null ) {

                        // Dates use dateFormat (default YYYY-MM-DD, easier for
                        // sorting using JavaScript later)
                        row.put( rsmd.getColumnName( i ), dateFormat.format( rs.getDate( i ) ) );

                    } else if ( type == Types.TIME && rs.getTime( i ) != null ) {

                        // Times use timeFormat (default HH:mm:ss)
                        row.put( rsmd.getColumnName( i ), timeFormat.format( rs.getTime( i ) ) );

                    } else if ( type == Types.TIMESTAMP && rs.getTimestamp( i ) != null ) {

                        // For timestamps, we use YYYY-MM-DD HH:mm:ss
                        row.put( rsmd.getColumnName( i ), dateTimeFormat.format( rs.getTimestamp( i ) ) );

                    } else {
                        row.put( rsmd.getColumnName( i ), Objects.toString( rs.getObject( i ), "" ) );
                    }
                }

                result.add( row );

            }

            // Now save the results in the WikiSQL bean so they can be used by
            // other methods in the task
            setResults( result );

        } catch ( SQLException e ) {
            throw new PluginException( "Query failed: " + e );
        } finally {
            // The connection is closed as it leaves the query method, with its
            // statement and result set, also after an error
            try {
                if ( c != null ) {
                    c.close();
                }
            } catch ( SQLException e ) {
                // nothing more to release
            }
        }

    }

    /**
     * Takes the resulting data object and creates a string of HTML.
     */
    public String generateHTMLTable()
    {
        StringBuffer table = new StringBuffer();

        // Open the table
        table.append( "<table id=\"" + getTableName() + "\" class=\"" + getStyleClass() + "\">\n" );

        // Table headers
        table.append( "<thead>\n<tr>" );
        
        Iterator<String> columnNames =  columns.keySet().iterator();
        while ( columnNames.hasNext() ) {
            table.append( "<th>" + StringEscapeUtils.escapeHtml( columnNames.next() ) + "</th>" );
        }

        table.append( "\n</tr>\n</thead>\n" );

        // Loop through the rows and create HTML
        table.append( "<tbody>\n" );

        int count = 1;
        for ( Map<String, String> row : getResults() ) {

            String style = "odd";
            if ( count % 2 == 0 ) {
                style = "even";
            }
            
            table.append( "\n<tr class=\"" + style + "\">\n" );

            Iterator<String> i = row.values().iterator();
            while ( i.hasNext() ) {
                table.append( "<td>" + context.getEngine().textToHTML( context, i.next() ) + "</td>" );

            }
            table.append( "\n</tr>\n" );
            count++;

        }
        
        table.append( "</tbody>" );
        table.append( "\n</table>\n" );
        
        return table.toString();
    }

    /**
     * Generates an HTML table that uses Ext.grid to render the results as a
     * data grid.
     */
    public String generateExtJavaScriptTable()
    {
        StringBuffer jstable = new StringBuffer();
        jstable.append( "\n<script type=\"text/javascript\">" );
        jstable.append( "\nvar " + getTableName() + " = {" );
        jstable.append( "\ninit : function() {" );
        jstable.append( "\nvar myData = [" );

        // Loop through the rows and build the appropriate data items.
        int count = 0;
        for ( Map<String, String> m : getResults() ) {

            jstable.append( "\n[" );

            Iterator<String> i = m.values().iterator();
            int columns = 0;
            while ( i.hasNext() ) {
                jstable
                        .append( "'"
                                + StringEscapeUtils.escapeJavaScript( context.getEngine().textToHTML( context, i
                                        .next() ) ) + "'" );
                columns++;

                if ( i.hasNext() ) {
                    jstable.append( "," );
                }
            }

            jstable.append( "]" );
            count++;
            if ( count < getResults().size() ) {
                jstable.append( "," );
            }

        }

        jstable.append( "\n];" );

        // Create a datastore to fill the grid with values
        jstable.append( "\nvar ds = new Ext.data.Store({" );
        jstable.append( "\nproxy: new Ext.data.MemoryProxy(myData)," );
        jstable.append( "\nreader: new Ext.data.ArrayReader({}, [" );

        // Loop through the columns and add in a line for each column definition
        Map<String, String> m = columns;
        Iterator<String> keys = m.keySet().iterator();
        while ( keys.hasNext() ) {
            
            String key = keys.next();
            jstable.append( "\n{ name: '" + StringEscapeUtils.escapeJavaScript( key ) + "' }");
            if ( keys.hasNext() ) {
                jstable.append( "," );
            }
        }

        jstable.append( "\n])" );
        jstable.append( "\n});" );

        jstable.append( "\nds.load();" );

        // Set up the column model now.. by looping through them again.
        jstable.append( "\nvar colModel = new Ext.grid.ColumnModel([" );

        m = columns;
        keys = m.keySet().iterator();
        while ( keys.hasNext() ) {
            
            String key = keys.next();
            key = StringEscapeUtils.escapeJavaScript( key );
            jstable.append( "\n{ header: \"" + key + "\", sortable: true, locked:false, dataIndex: '" + key + "' }" );
            if ( keys.hasNext() ) {
                jstable.append( "," );
            }
        }

        jstable.append( "\n ]);" );
        jstable.append( "\nvar grid = new Ext.grid.Grid('wiki.grid." + getTableName() + "', { ds: ds, cm: colModel });" );
        jstable.append( "\ngrid.render();" );
        jstable.append( "\ngrid.getSelectionModel().selectFirstRow();" );
        jstable.append( "\n}" );
        jstable.append( "\n};" );
        jstable.append( "\nExt.onReady(" + getTableName() + ".init, " + getTableName() + ");" );
        jstable.append( "\n</script>" );
        jstable.append( "\n<div id=\"wiki.grid." + getTableName() + "\"></div>" );
        jstable.append( "\n</div>" );
        return jstable.toString();
    }

    /**
     * Generates an HTML table with the results from the query. The table is
     * generated using JavaScript, and then annotated using YUI.
     */
    public String generateJavaScriptTable()
    {
        StringBuffer jstable = new StringBuffer();
        jstable.append( "\n<script type=\"text/javascript\">" );
        jstable.append( "\nYAHOO.example.Data = YAHOO.example.Data || {};" );
        jstable.append( "\nYAHOO.example.Data." + getTableName() + " = [" );

        // Now loop through the table data building the correct
        // table setup.
        int count = 0;
        for ( Map<String, String> m : getResults() ) {

            jstable.append( "\n{" );

            Iterator<String> k = m.keySet().iterator();
            int columns = 0;
            while ( k.hasNext() ) {                
                String key = k.next();               
                jstable.append( "\"" + StringEscapeUtils.escapeJavaScript( key ) + "\":\""
                        + StringEscapeUtils
                                .escapeJavaScript( context.getEngine().textToHTML( context, m.get( key ) ) )
                        + "\"" );
                columns++;

                if ( k.hasNext() ) {
                    jstable.append( ", " );
                }
            }

            jstable.append( "}" );
            count++;
            if ( count < getResults().size() ) {
                jstable.append( "," );
            }

        }

        jstable.append( "\n];" );

        jstable.append( "\nYAHOO.util.Event.addListener(window, \"load\", function() {" );
        jstable.append( "\nYAHOO.example.Basic = new function() {" );

        // Loop through the columns and get their names
        jstable.append( "\nvar myColumnDefs = [" );
        Map<String, String> m = columns;
        
        Iterator<String> keys = m.keySet().iterator();     
        while ( keys.hasNext() ) {
            jstable.append( "\n{key: \"" + StringEscapeUtils.escapeJavaScript( keys.next() ) + "\", sortable:true, resizeable:true }" );
            if ( keys.hasNext() ) {
                jstable.append( "," );
            }
        }

        jstable.append( "\n];" );

        // Set up the data source to pull from the JavaScript table
        jstable.append( "\nthis.myDataSource = new YAHOO.util.DataSource(YAHOO.example.Data."
                + getTableName()
                + ");" );
        jstable.append( "\nthis.myDataSource.responseType = YAHOO.util.DataSource.TYPE_JSARRAY;" );
        jstable.append( "\nthis.myDataSource.responseSchema = {" );
        jstable.append( "\n fields: [" );

        m = columns;
        keys = m.keySet().iterator();     
        while ( keys.hasNext() ) {
            String key = keys.next();
            jstable.append( "\"" + StringEscapeUtils.escapeJavaScript( key ) + "\"");
            if ( keys.hasNext() ) {
                jstable.append( ", " );
            }
        }

        jstable.append( "]" );

        jstable.append( "\n};" );

        // Annotate the data now
        jstable.append( "this.myDataTable = new YAHOO.widget.DataTable(\"wiki.grid." + getTableName() + "\"," );
        jstable.append( "  myColumnDefs, this.myDataSource);" );
        jstable.append( "};" );
        jstable.append( "});" );

        jstable.append( "\n</script>" );
        jstable.append( "\n<div class=\"yui-skin-sam\">" );
        jstable.append( "\n<div id=\"wiki.grid." + getTableName() + "\"></div>" );
        jstable.append( "\n</div>" );

        return jstable.toString();
    }

    /**
     * @return the query
     */
    public String getQuery()
    {
        return query;
    }

    /**
     * @param query
     *            the query to set
     */
    public void setQuery( String query )
    {
        this.query = query;
    }

    /**
     * @return the dataSource
     */
    public DataSource getDataSource()
    {
        return dataSource;
    }

    /**
     * @param dataSource
     *            the dataSource to set
     */
    public void setDataSource( DataSource dataSource )
    {
        this.dataSource = dataSource;
    }

    /**
     * @return the dataSourceName
     */
    public String getDataSourceName()
    {
        return dataSourceName;
    }

    /**
     * @param dataSourceName
     *            the dataSourceName to set
     */
    public void setDataSourceName( String dataSourceName )
    {
        this.dataSourceName = dataSourceName;
    }

    /**
     * @return the rows
     */
    public Integer getRows()
    {
        return rows;
    }

    /**
     * @param rows
     *            the rows to set
     */
    public void setRows( Integer rows )
    {
        this.rows = rows;
    }

    /**
     * @return the results
     */
    public List<Map<String, String>> getResults()
    {
        return results;
    }

    /**
     * @param results
     *            the results to set
     */
    public void setResults( List<Map<String, String>> results )
    {
        this.results = results;
    }

    /**
     * @return the styleClass
     */
    public String getStyleClass()
    {
        return styleClass;
    }

    /**
     * @param styleClass
     *            the styleClass to set
     */
    public void setStyleClass( String styleClass )
    {
        this.styleClass = styleClass;
    }

    /**
     * @return the ajax
     */
    public boolean isAjax()
    {
        return ajax;
    }

    /**
     * @param ajax
     *            the ajax to set
     */
    public void setAjax( boolean ajax )
    {
        this.ajax = ajax;
    }

    /**
     * @return the tableName
     */
    public String getTableName()
    {
        return tableName;
    }

    /**
     * @param tableName
     *            the tableName to set
     */
    public void setTableName( String tableName )
    {
        this.tableName = tableName;
    }

}

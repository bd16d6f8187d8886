package de.fenletec.ito.wiki.sqltable;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.WikiSession;
import com.ecyrd.jspwiki.auth.user.UserProfile;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;

import de.fenletec.ito.common.database.DatabaseManager;
import de.fenletec.ito.common.database.SQLEntry;
import de.fenletec.ito.common.database.SQLQueryHandler;
import de.fenletec.ito.common.database.SqlExecutor;
import de.fenletec.ito.common.util.Func;
import de.fenletec.ito.wiki.auth.TDSUserProfile;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import tds.csbetrieb.client.PassdbInterface;

/**
 *
 * HTML Tabelle mit verschiedenen Formatierungsoptionen für eine SQL-Abfrage.
 * Die SQL Abfrage kann entweder als Attribut "sql" übergeben werden oder als Plugin-Body.
 * Alternativ kann das Ergebnis als CSV ausgegeben werden.
 */
public class SqlTablePlugin implements WikiPlugin {
	
	private static Logger log = Logger.getLogger( SqlTablePlugin.class );
	
	/** To set Loglevel of Plugin
	*/
	final public static String PARAM_DEBUG_LEVEL = "debugLevel";
	/** Parameter: params for the table HTML tag (e.G. style="red")
	*/
	final public static String PARAM_TABLEPARAM = "tableparam";
	/** Parameter: static parameters for the row tag
	*/
	final public static String PARAM_ROWPARAM = "rowparam";
	/** Parameter: static parameters for the column tag
	*/
	final public static String PARAM_COLUMNPARAM = "columnparam";
	/** Parameter: comma separated column numbers whose cells are shown as links,
	*	 each optionally followed by a space and an URL in which %cell% is replaced by the cell value
	*/
	final public static String PARAM_LINKCOLS = "linkcols";
	/** Parameter: type of RDBMS
	*/
	final public static String PARAM_TYPE = "type";
	/** Parameter: name of the database
	*/
	final public static String PARAM_DB = "db";
	/** Parameter: the server to connect to
	*/
	final public static String PARAM_SERVER = "server";
	/** Parameter: the database-server port
	*/
	final public static String PARAM_PORT = "port";
	/** Parameter: the SQL statement to execute, if missing the plugin body is used
	*/
	final public static String PARAM_SQL = "sql";
	/** Parameter: DB-user login
	*/
	final public static String PARAM_LOGIN = "login";
	/** Parameter: DB-user password, if missing it is taken from the password database of the user
	*/
	final public static String PARAM_PASSWORD = "password";
	/** Parameter: maximum number of rows that are read and returned, default is 100
	*/
	final public static String PARAM_TOP = "top";
	/** true | false <br> <br>
	 * Parameter: makes the table sortable
	*/
	final public static String PARAM_SORTABLE = "sortable";
	/** true | false
	*	 Parameter: this parameter makes a search-field where you can filter the table results
	*/
	final public static String PARAM_FILTER = "filter";
	/** csv | csvh
	*	 Parameter: changes output to CSV, csvh adds a header line
	*/
	final public static String PARAM_FORMAT = "format";
	/** Parameter: defines the cache time in minutes, default is 120 minutes, values below 1 disable it
	*/
	final public static String PARAM_CACHE = "cache";
	/** Parameter: distinguishes several plugins on the same page in the cache
	*/
	final public static String PARAM_PLUGIN_ID = "id";
	
	final public static Integer ID = new Integer(1);
	
	/** contains the site cache, hashtable is thread safe, but not the objects stored inside it, we have to take care of this
	 * by ourself
	 */
	public static Hashtable<String, MetaPage> siteCache = new Hashtable<String, MetaPage>(1000);

	/** The system dependant line-separator.
     */
    public static final String LINE_SEPARATOR =
        System.getProperty( "line.separator" );

    /**
	 * Used to keep the pages latest version information.
	 */
	class MetaPage
	{
		/** page version the content was generated for */
		int version;
		
		/** when was this page generated */
		GregorianCalendar cal;
		
		/** full body */
		String content;
	}

	/**
	 * Parses all parameters and executes the sql statement.
	 */
    @SuppressWarnings("unchecked")
	public String execute( WikiContext context, Map params )
	    throws PluginException 
	{
    	
        String debugLevel = (String) params.get( PARAM_DEBUG_LEVEL );
        if (debugLevel != null)
        {
        	log.setLevel(Level.toLevel(debugLevel));
        }

		// return value of the plugin
		StringBuffer sb = new StringBuffer();
		// SQLEntry to handle format and exeptions, initialise here for exception handling
		SQLEntry sqlEntry = null;
		
		// initialise
		String tableparam = "";
        String rowparam = "";
        String columnparam = "";
        String linkcolss = null;
        Vector<Integer> linkcols = new Vector<Integer>(10);
        Hashtable<Integer, String> linkurls = new Hashtable<Integer, String>(10);
        boolean sortable = false;
        boolean filter = false;
        boolean csv = false;
        boolean csvh = false;
        int top = 100;
        int port = 0;
        int cache = 120;
        String pluginId = "0";
        
        WikiPage page = context.getPage();
		String pageName = page.getName();

        try
        {
			log.debug("SqlTable:collecting params...");
	        // Put options as variables for constant accessing
			if (params.get(PARAM_SORTABLE)!=null 
					&& ((String)params.get(PARAM_SORTABLE)).equalsIgnoreCase("true"))
				sortable = true;
			if (params.get(PARAM_FILTER)!=null 
					&& ((String)params.get(PARAM_FILTER)).equalsIgnoreCase("true"))
				filter = true;
			if (params.get(PARAM_FORMAT)!=null)
			{
				if (((String)params.get(PARAM_FORMAT)).equalsIgnoreCase("csv"))
					csv = true;
				if (((String)params.get(PARAM_FORMAT)).equalsIgnoreCase("csvh"))
				{
					csv = true;
					csvh = true;
				}
			}
			String pluginIdp = (String)params.get(PARAM_PLUGIN_ID);
			if (pluginIdp != null)
				pluginId = pluginIdp;
	        tableparam = (String)params.get(PARAM_TABLEPARAM);
			if (tableparam==null)
		        tableparam="class=\"wikitable\"";
			else
				tableparam=tableparam+" class=\"wikitable\"";
	        rowparam = (String)params.get(PARAM_ROWPARAM);
			if (rowparam==null)
		        rowparam="";
	        columnparam = (String)params.get(PARAM_COLUMNPARAM);
			if (columnparam==null)
		        columnparam="";
	        linkcolss = (String)params.get(PARAM_LINKCOLS);
	        if (linkcolss != null)
	        {
	        	String[] s = Func.split(linkcolss, ",", false, true);
	        	String c;
	        	for (int i = 0; i < s.length; i++)
	        	{
		        	String colNum;
		            c = s[i];
		            colNum = c;
	        		if (c.indexOf(" ")!=-1)
	        		{
		        		String[] cs = Func.split(c, " ", false, true);
			        	if (cs.length==2)
			        	{
			        		colNum=cs[0];
			        		linkurls.put(Integer.parseInt(colNum),cs[1]);
			        	}
	        		}
		        	try
		        	{
		        		linkcols.addElement(Integer.parseInt(colNum));
		        	}catch(Exception e){e.printStackTrace();}
	        	}
	        }
	        	
	        // Collect the correct parameters
	        String type = (String)params.get(PARAM_TYPE);
	        if (type == null)
				return "MISSING_PARAM="+PARAM_TYPE;
	        String db = (String)params.get(PARAM_DB);
	        if (db == null)
	            return "MISSING_PARAM="+PARAM_DB;
	        String server = (String)params.get(PARAM_SERVER);
	        if (server == null)
	            return "MISSING_PARAM="+PARAM_SERVER;
	        String ports = (String)params.get(PARAM_PORT);
	        if (ports == null)
	            return "MISSING_PARAM="+PARAM_PORT;
	        String sql = (String)params.get(PARAM_SQL);
	        if (sql == null)
	        {
	        	log.debug("No sql attribute found");
	        	sql = (String)params.get( "_body" );
	        	if (sql!=null)
	        		sql = sql.trim();
	        	log.debug("SQL=\r\n"+sql);
	        }
	        if (sql == null)
	            return "MISSING_PARAM_SQL or PARAM_BODY";
	        String login = (String)params.get(PARAM_LOGIN);
	        if (login == null)
	            return "MISSING_PARAM="+PARAM_LOGIN;
	        String pwd = (String)params.get(PARAM_PASSWORD);
            if (pwd == null)
            {
            	// look up the password in the password database of the current user
            	PassdbInterface passdb = null;
    			try
    			{
    				log.debug("Trying to get PassdbInterface...");
    				log.debug("Getting WikiSession...");
    	           	WikiSession session = context.getWikiSession();
    	           	log.debug("Got:"+session.getUserPrincipal().toString());
    	              	UserProfile profile = context.getEngine().getUserManager().getUserProfile(session);
    	              	log.debug("Profile:"+profile.getClass().toString());
    	              	log.debug("Profile:"+profile.getFullname());
    						if (profile instanceof TDSUserProfile)
    						{
    							TDSUserProfile tdsProfile = (TDSUserProfile)profile;
    							passdb = tdsProfile.getPassdb();
    							log.debug("Passdb:"+passdb.getClass().toString());
    						}
    						if (passdb!=null)
    						{
    							log.debug("Getting ids ...");
    							Vector ids = passdb.getPasswordIdsByLoginAndServer(server, login);
    							log.debug("Got "+ids.size()+" ids.");
    							if (ids.size()>0)
    							{
    								log.debug("Decrypting password for "+ids.firstElement());
    								pwd = passdb.decrypt(Integer.parseInt((String)ids.firstElement()));
    								if (pwd!=null)
    									log.debug("Password decrypted.");
    							}
    						}
    				}
    				catch(Exception e)
    				{
    				}
    				finally
    				{
    					try{passdb.close();}catch(Exception e){}
    				}
            }
            if (pwd == null)
	            return "MISSING_PARAM="+PARAM_PASSWORD;
	        String tops = (String)params.get(PARAM_TOP);
	        if (tops != null)
	        {
	        	try
	        	{
	        		top = Integer.parseInt(tops);
	        	}catch(NumberFormatException e){}
	        }
	        String caches = (String)params.get(PARAM_CACHE);
	        if (caches != null)
	        {
	        	try
	        	{
	        		cache = Integer.parseInt(caches);
	        	}
	        	catch(NumberFormatException e)
	        	{
	        		// default
	        		cache = 120;
	        	}
	        }
	        
	        if (ports!=null)
	        {
	        	try
	        	{
	        		port = Integer.parseInt(ports);
	        	}catch(NumberFormatException e){}
	        }
	        
	        log.debug( "SqlTable:params collected" );
   
			log.debug( "SqlTable:type="+type );
			log.debug( "SqlTable:db="+db );
			log.debug( "SqlTable:server="+server  );
			log.debug( "SqlTable:port="+port );
			log.debug( "SqlTable:login="+login );
			log.debug( "SqlTable:password=*****" );
			log.debug( "SqlTable:sql="+sql );
			log.debug( "SqlTable:top="+top );
			log.debug( "SqlTable:cache="+cache+" Minutes" );
   
			if (cache > 0)
			{
				MetaPage mp = siteCache.get(pageName+pluginId);
				if (mp!=null)
				{
					if (page.getVersion()==mp.version)
					{
						// looks like it was not modified, now look if the cache has not expired
						GregorianCalendar cal = new GregorianCalendar();
						if (((cal.getTime().getTime()-mp.cal.getTime().getTime())/(60 * 1000))<cache)
						{
							return mp.content;
						}
						else
						{
							// remove from cache
							siteCache.remove(pageName+pluginId);
						}
					}
				}
			}

			log.debug( "SqlTable:creating sql object..." );
			
			String ftableparam=tableparam;
			String frowparam=rowparam;
			String fcolumnparam=columnparam;
			Vector<Integer> flinkcols = linkcols;
			Hashtable<Integer, String> flinkurls = linkurls;
			boolean fcsv = csv;
			boolean fcsvh = csvh;
			
			sqlEntry = new SQLEntry(ID,sql,new Object[0]);
			// false to disable filling
			sqlEntry.setDoBuildRsv(false);
			
			sqlEntry.addQueryHandler(new SQLQueryHandler()
			{
				public boolean handle(ResultSet resultSet, Vector<Object> headers, int rowNum, int colCount)
				{
					for ( int col = 1; col <= colCount; col++ )
					{
						try
						{			
							Object cell =  resultSet.getObject(col);
							// SQL NULL shows as NULL, any other cell as its value
							String text = cell == null ? "NULL" : String.valueOf(cell);
							if (!fcsv)
								sb.append("<td "+fcolumnparam+">");
							Integer icol = new Integer(col);
							boolean link = flinkcols.contains(icol);
							String url = null;
							if (link)
							{
								url = flinkurls.get(icol);
								if (url!=null)
								{
									url = url.replace("%cell%", text);
									sb.append("<a href=\""+escapeHtml(url)+"\">");
								}
								else
									sb.append("<a href=\"Wiki.jsp?page="+escapeHtml(text.replaceAll(" ", ""))+"\">");
							}
							sb.append(fcsv ? text : escapeHtml(text));
							if (link)
							{
								sb.append("</a>");
							}
							if (fcsv)
							{
								if (col<colCount)
									sb.append(", ");
								else
									sb.append(LINE_SEPARATOR);
							}
							else
								sb.append("</td>");
						}
						catch (SQLException e)
						{
							sb.append(e.getMessage());
						}
						
					}
					return false;
				}
				
				public boolean afterMetaData(ResultSetMetaData meta, Vector<Object> headers, int colCount)
				{
					if (!fcsv)
					{
						sb.append("  <table "+ftableparam+">\n");
						sb.append("    <tr class=\"odd\">\n     ");
		
						for (Object header : headers)
						{
							sb.append("<th>");
							sb.append(escapeHtml(header.toString()));
							sb.append("</th>");
						}
						sb.append("\n    </tr>\n");
						return false;
					}
					else
					{
						if (fcsvh)
						{
							sb.append(":");
							int col = 1;
							for (Object header : headers)
							{
								sb.append(header.toString());
								try{
									if (meta.getColumnClassName(col).indexOf("String")!=-1)
										sb.append("|String");
								}
								catch(SQLException e)
								{
									if (col==1)
										sb.append("|String");
								}
								if (col<colCount)
									sb.append(",");
								col++;
							}
							sb.append(LINE_SEPARATOR);
							return false;
						}
						else
							return false;
					}
				}

				public boolean beforeRow(int rowNum, int colCount)
				{
					if (!fcsv)
					{
						// determine if row is odd (might come in handy for coloring alternating rows)
						if (rowNum/2 == Math.round(rowNum/(double)2))
							sb.append("    <tr "+frowparam+">\n");
						else
							sb.append("    <tr class=\"odd\" "+frowparam+">\n");
						sb.append("     ");
					}
					return false;
				}
				
				public boolean afterRow(int rowNum, int colCount)
				{
					if (!fcsv)
					{
						sb.append("\n    </tr>\n");
					}
					return false;
				}
			});
			log.debug( "SqlTable:sql object created" );

			if (sortable)
				sb.append("<div class=\"sortable\">");
			if (filter)
				sb.append(" <div class=\"table-filter\">");
			log.debug( "SqlTable:executing..." );
			SqlExecutor.execute(
					DatabaseManager.getDatasource(type, server, port, db, "", login, pwd)
					,sqlEntry
					, new int[]{top}
					);
	        
			if (!fcsv)
			{
				sb.append("  </table>\n");
			}
			if (sortable)
				sb.append(" </div>");
			if (filter)
				sb.append("</div>");
			log.debug( "SqlTable:execution finished" );
        }
        catch (Exception e)
		{
        	log.debug( "SqlTable:exception:"+e.getMessage() );
        	if (sqlEntry != null)
        		sqlEntry.setException(e);
        	else
        		sb.append(e.getMessage());
        }
		if (sqlEntry != null && sqlEntry.getException()!=null)
		{
			sb.append(sqlEntry.getExceptionStackTrace());
		}
        
        // a failed query is not cached, so the next call asks the database again
        if (cache > 0 && sqlEntry != null && sqlEntry.getException() == null)
        {
			// store in cache
			MetaPage mp = new MetaPage();
			mp.cal = new GregorianCalendar();
			if (csv)
				mp.content = sb.toString().trim();
			else
				mp.content = sb.toString();
			mp.version = page.getVersion();
			siteCache.put(pageName+pluginId,mp);
			return mp.content;
        }
        else
        {
			siteCache.remove(pageName+pluginId);
			if (csv)
				return sb.toString().trim();
			else
	        	return sb.toString();
        }
    }
	
	/**
	 * Encodes the HTML special characters of a text for output in an element or attribute.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return "";
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}

	public static void main( String args[] )	{
		SqlTablePlugin plugin = new SqlTablePlugin();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(SqlTablePlugin.PARAM_TYPE, "mssql");
		params.put(SqlTablePlugin.PARAM_DB, "rechner");
		params.put(SqlTablePlugin.PARAM_SERVER, "dbhost.example");
		params.put(SqlTablePlugin.PARAM_PORT, "1433");
		params.put(SqlTablePlugin.PARAM_LOGIN, "dbuser");
		params.put(SqlTablePlugin.PARAM_PASSWORD, "<password>");
		params.put(SqlTablePlugin.PARAM_SQL, "select Rechner from dbo.Tab4Einzelrechner");
		try
		{
			System.out.println(plugin.execute(null, params));
		}
		catch ( PluginException e )
		{
			e.printStackTrace();
		}
	}

}

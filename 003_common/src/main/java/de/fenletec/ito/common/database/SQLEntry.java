/*
 * Runs one or more SQL statements over a JDBC connection, each with its own parameter row, and
 * keeps each query's rows, column names, SQL text and parameters as a result that callers can step
 * through later. execute walks the statements in order. For each one, _execute releases the
 * previous statement, prepares a new one and binds parameters through setupParams. It then hands
 * over to executeQuery when the text starts with "select" in any case, and to executeUpdate
 * otherwise. executeQuery copies rows through buildRSV, which also calls the registered query
 * handlers, and fills RSV, HEADER, resultSqlStatements, resultParams, rowcount and columncount,
 * which the getters read with one shared result index. When a parent component is given, a
 * progress monitor is updated on the event thread at each step, and failures are stored in EX,
 * EXSTTR and EXTXT instead of being thrown, with -1 returned.
 */
package de.fenletec.ito.common.database;

import de.fenletec.ito.common.database.types.Null;
import de.fenletec.ito.common.database.types.SQLWrapper;
import de.fenletec.ito.common.gui.MultiSplitPane;
import de.fenletec.ito.common.gui.ProgressMonitorExtended;
import de.fenletec.ito.common.gui.TextEditDialog;
import de.fenletec.ito.common.util.Func;
import de.fenletec.ito.common.util.SimpleTableModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * On serialization the transient statement, result set, UI objects and exception object are
 * dropped, while the copied rows, headers, SQL text and the exception strings are kept.
 */
public class SQLEntry implements Serializable
{
	/**
	 * Replaced by each _execute call after close() has released the previous one.
	 */
	protected transient PreparedStatement STMT;

	/**
	 * The live result of the last query; its rows are already copied into RSV, so they stay
	 * readable after close().
	 */
	protected transient ResultSet RS;

	// UI
	protected transient Component parent;

	protected transient ProgressMonitorExtended monitor = null;

	/**
	 * EX, EXSTTR and EXTXT are always set together on a failure; only the two strings survive
	 * serialization.
	 */
	protected transient Throwable EX;

	protected String EXSTTR;

	protected String EXTXT;

	protected Integer sessionId;
	
	protected Integer ID;

	/**
	 * Parallel to params: params[n] holds the values for the ? marks of SQL[n], and a null row
	 * means no parameters.
	 */
	protected String SQL[];
	
	protected String currentSQL;

	/**
	 * Starts at -1 because execute increments it before each statement is run.
	 */
	protected int currentExecutionIndex = -1;

	/**
	 * Index shared by RSV, HEADER, resultSqlStatements, resultParams, rowcount and columncount for
	 * all result getters.
	 */
	protected int currentResultIndex = 0;
	
	/**
	 * Navigation index over the statements, used by getCurrentSQL, getParams and printParams,
	 * independent of execution.
	 */
	protected int currentIndex = 0;

	protected Timestamp TIMESTAMP;

	protected int DATECOLUMN;

	protected boolean EXECUTED = false;

	protected Object params[][] = null;

	/**
	 * One entry per query result, in the order the queries ran.
	 */
	protected Vector<Object[]> resultParams = null;

	protected Vector<Vector> HEADER = null;

	protected Vector<Vector> RSV = null;

	protected Vector<String> resultSqlStatements = null;

	protected boolean scrollable = false;

	/**
	 * rowcount holds rows read, which can be more than the rows stored in RSV when doBuildRsv is
	 * false.
	 */
	protected Vector<Integer> rowcount, columncount;

	/**
	 * Recomputed for every statement by the five-argument execute, so in a batch only the last
	 * statement commits.
	 */
	private boolean docommit = true;

	/**
	 * -1 leaves the monitor's own delay in place.
	 */
	transient int millisToPopup = -1;

	transient int millisToDecideToPopup = -1;

	/**
	 * Receives rows as they are read, but only during a run with a progress monitor.
	 */
	transient DefaultTableModel tableModel = null;
	static Logger logger = Logger.getLogger(SQLEntry.class);
	
	static {
		// Runs once when the class loads and configures the root log4j logger of the whole
		// process: loggers without their own level report only errors, while this class's logger
		// also reports info.
		Logger.getRootLogger().setLevel(Level.ERROR);
		BasicConfigurator.configure(new ConsoleAppender(new PatternLayout(
				"%d{yyyy-MM-dd\u00a0HH:mm:ss} %-5p [%C %t] - %m%n")));
		logger.setLevel(Level.INFO);
	}
	
	static Logger getLogger() {
		return logger;
	}

    /**
     * When false, a row is stored only if some query handler's handle returns true for it.
     */
    protected boolean doBuildRsv = true;

	/**
	 * Single statement without parameters: params gets one null row, so setupParams binds nothing
	 * and getParams returns "No params".
	 */
	public SQLEntry(Integer ID, String SQL, Timestamp TIMESTAMP, int DATECOLUMN) {
		this.ID = ID;
		this.SQL = new String[] { SQL };
		// one statement without parameters
		this.params = new Object[1][];
		this.TIMESTAMP = TIMESTAMP;
		this.DATECOLUMN = DATECOLUMN;
		this.HEADER = new Vector<Vector>(1);
		this.RSV = new Vector<Vector>(1);
		this.resultSqlStatements = new Vector<String>(1);
		this.resultParams = new Vector<Object[]>(1);
		this.columncount = new Vector<Integer>(1);
		this.rowcount = new Vector<Integer>(1);
	}

    /**
     * Single statement whose parameter array is kept as given, not copied.
     */
    public SQLEntry(Integer ID, String SQL, Object params[])
    {
        this.ID = ID;
        this.SQL = new String[]
        {
            SQL
        };
        this.params = new Object[][]
        {
            params
        };
        HEADER = new Vector<Vector>(1);
        RSV = new Vector<Vector>(1);
        resultSqlStatements = new Vector<String>(1);
        resultParams = new Vector<Object[]>(1);
        columncount = new Vector<Integer>(1);
        rowcount = new Vector<Integer>(1);
    }

    /**
     * Both arrays are kept as given; params needs at least SQL.length rows, or setupParams fails
     * for the later statements.
     */
    public SQLEntry(Integer ID, String SQL[], Object params[][])
    {
        this.ID = ID;
        this.SQL = SQL;
        this.params = params;
        HEADER = new Vector<Vector>(SQL.length);
        RSV = new Vector<Vector>(SQL.length);
        resultSqlStatements = new Vector<String>(SQL.length);
        resultParams = new Vector<Object[]>(SQL.length);
        columncount = new Vector<Integer>(SQL.length);
        rowcount = new Vector<Integer>(SQL.length);
    }

    public Integer getId()
    {
        return ID;
    }

    public void setId(Integer id)
    {
        ID = id;
    }

	public boolean isExecuted() {
		return EXECUTED;
	}

	public void setTableModel(DefaultTableModel tableModel) {
		this.tableModel = tableModel;
	}

	public void setMillisToPopup(int value) {
		millisToPopup = value;
	}

	public void setMillisToDecideToPopup(int value) {
		millisToDecideToPopup = value;
	}

	public void setDoBuildRsv(boolean doBuildRsv) {

		this.doBuildRsv = doBuildRsv;
	}

	/**
	 * The row params[sqlnum] must exist and be long enough; a statement created without parameters
	 * has a null row here.
	 */
	public void setParamValue(int sqlnum, int paramnum, Object object) {
		params[sqlnum][paramnum] = object;
	}

	/**
	 * Sets a value for the first statement only, which needs a non-null params row.
	 */
	public void setParamValue(int num, Object object) {
		params[0][num] = object;
	}

	public ResultSet getResultSet() {
		return RS;
	}

	/**
	 * Fills the same three fields as an execution failure, so viewDatabaseResult will show this
	 * exception.
	 */
	public void setException(Exception ex) {
		EX = ex;
		EXSTTR = Func.getExceptionStackTraceAsString(ex);
		EXTXT = ex.getMessage();
	}

	public Throwable getException() {
		return EX;
	}

	public String getExceptionStackTrace() {
		return EXSTTR;
	}

	public String getExceptionMessage() {
		return EXTXT;
	}

	public PreparedStatement getStatement() {
		return STMT;
	}

	/**
	 * Runs the statement that _execute prepared and bound, and returns the driver's update count.
	 * Any throwable gives -1 with the error fields set; EXECUTED is set and the monitor closed
	 * only on success.
	 */
	protected int executeUpdate() {
		int count = -1;
		try {
			// invokeAndWait throws when called on the event dispatch thread, so an execution with
			// a parent has to run on another thread; progress 3 is on the 0 to 10 scale set up in
			// execute.
			if (parent != null) {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							monitor.setNote("Executing sql statement.");
							monitor.setProgress(3);
						}
					});
				} catch (InvocationTargetException ex) {
				} catch (InterruptedException ex) {
				}
			}
			count = STMT.executeUpdate();
		} catch (Throwable ex) {
			Logger.getLogger(getClass()).error("ERROR during execution : " + ex + "\n"
					+ "    for Transaction :\n  " + previewSQL());
			EX = ex;
			EXSTTR = Func.getExceptionStackTraceAsString(ex);
			EXTXT = ex.getMessage();
			return -1;
		}
		EXECUTED = true;
		if (monitor != null) {
			monitor.close();
		}
		return count;
	}

	/**
	 * Copies up to topN rows (-1 for all) of one result into a Vector of row Vectors, and appends
	 * this result's header, column count and row count to their lists.
	 */
	protected Vector buildRSV(ResultSet rs, int topN) throws SQLException {
		Vector result = new Vector();
		ResultSetMetaData meta = rs.getMetaData();
		Vector aHeader = new Vector<Object>(meta.getColumnCount());
		// The header is added before any row is read, so HEADER already has this result's entry
		// when the handlers see it.
		HEADER.addElement(aHeader);
		Object[] rowHeader = new String[meta.getColumnCount()];
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			rowHeader[i - 1] = meta.getColumnName(i);
			aHeader.addElement(rowHeader[i - 1]);
		}

		// A scrollable result is counted up front by jumping to the last row and rewinding. That
		// count is the whole result, not limited by topN, and sets the monitor's maximum; after the
		// loop it is replaced by the rows read, which is also when a forward-only result gets its count.
		if (scrollable) {
			rs.last();
			int theRowcount = rs.getRow();
			rowcount.addElement(theRowcount);
			rs.beforeFirst();
		}

		int theColumncount = meta.getColumnCount();
		columncount.addElement(theColumncount);

		// RSV.size() is the index of the result being built, because executeQuery appends to RSV
		// only after this method returns.
		if (parent != null && monitor != null) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						monitor.setNote("Gathering database result");
						monitor.setProgress(0);
						monitor.setMaximum(rowcount
								.elementAt(RSV.size()));
					}
				});
			} catch (InvocationTargetException ex) {
			} catch (InterruptedException ex) {
			}
		}

		// afterMetaData is called once per result, before the first row.
		for (SQLQueryHandler handler : this._handlers) {
			handler.afterMetaData(meta, aHeader, theColumncount);
		}

		Vector rowData;
		int rowNum;
		// rs.next() is evaluated before the limit, so at the limit the cursor moves one row
		// further without copying it. With topN 100 and 250 rows, 100 rows are read and rowNum
		// ends at 100; with topN 0 no row is read.
		for (rowNum = 0; rs.next() && (topN == -1 || topN > rowNum); rowNum++) {
			final int rownum = rowNum + 1;

			boolean addToRsv = false;

			for (SQLQueryHandler handler : this._handlers) {
				handler.beforeRow(rowNum, theColumncount);
				// Short-circuit: once a handler returns true for a row, handle is no longer called
				// on the later handlers for that row, although beforeRow still is.
				addToRsv = addToRsv
						|| handler.handle(rs, aHeader, rowNum, theColumncount);
			}

			// Rows that no handler asks for are still counted in rowNum but are neither stored nor
			// shown.
			if (doBuildRsv || addToRsv) {
				if (monitor != null) {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								monitor.setProgress(rownum);
							}
						});
					} catch (InvocationTargetException ex) {
					} catch (InterruptedException ex) {
					}
				}

				rowData = new Vector(columncount
						.elementAt(RSV.size()));

				for (int i = 1; i <= meta.getColumnCount(); i++) {
					rowData.addElement(rs.getObject(i));
				}
				result.addElement(rowData);

				// Rows are pushed into the table model only during a run with a progress monitor,
				// on the event thread; addRow tells the table of the new row.
				if (monitor != null) {
					if (tableModel != null) {
						final Vector row = rowData;
						try {
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									tableModel.addRow(row);
								}
							});
						} catch (InvocationTargetException ex) {
						} catch (InterruptedException ex) {
						}
					}
				}

			}

			for (SQLQueryHandler handler : this._handlers) {
				handler.afterRow(rowNum, theColumncount);
			}

		}

		// rowNum counts rows read. A scrollable result of 250 rows read with topN 100 first holds
		// 250 and is overwritten with 100.
		if (!scrollable) {
			rowcount.addElement(rowNum);
		} else {
			rowcount.setElementAt(rowNum, rowcount.size() - 1);
		}

		if (monitor != null) {
			monitor.close();
		}

		return result;
	}

	/**
	 * Returns the number of rows stored in this result, or -1 with the error fields set. The
	 * result is appended to RSV only after buildRSV finishes, so a failure part way through leaves
	 * no RSV entry.
	 */
	protected int executeQuery(int topN) {
		int count = -1;
		try {
			if (parent != null && monitor != null) {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							monitor.setNote("Executing sql statement.");
							monitor.setProgress(3);
						}
					});
				} catch (InvocationTargetException ex) {
				} catch (InterruptedException ex) {
				}
			}
			RS = STMT.executeQuery();
			Vector<Vector> resultSetVector = buildRSV(RS, topN);
			RSV.addElement(resultSetVector);
			resultSqlStatements.addElement(currentSQL);
			// Stores a reference to the same parameter row, so later setParamValue calls also
			// change what getResultParams shows.
			resultParams.addElement(params[currentExecutionIndex]);
			count = resultSetVector.size();
		} catch (Throwable ex) {
			Logger.getLogger(getClass()).error("ERROR during execution : " + ex + "\n"
					+ "    for Transaction :\n  " + previewSQL());
			EX = ex;
			EXSTTR = Func.getExceptionStackTraceAsString(ex);
			EXTXT = ex.getMessage();
			return -1;
		}
		EXECUTED = true;
		return count;
	}

	/**
	 * Binds params[currentExecutionIndex] to the ? marks in order, with JDBC's index starting at
	 * 1.
	 */
	protected void setupParams(PreparedStatement s) throws SQLException {
		if (parent != null && monitor != null) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						monitor.setNote("Setting up sql paramenters.");
						monitor.setProgress(2);
					}
				});
			} catch (InvocationTargetException ex) {
			} catch (InterruptedException ex) {
			}
		}
		// A null row binds nothing, so the statement must then have no ? marks.
		if (params[currentExecutionIndex] == null)
			return;
		for (int i = 0; i < params[currentExecutionIndex].length; i++) {
			Object param = params[currentExecutionIndex][i];
			if (param == null) {
				// A plain Java null carries no type, so it is bound as a VARCHAR null; the Null
				// wrapper supplies an explicit SQL type instead.
				s.setNull(i + 1, Types.VARCHAR);
			} else if (param instanceof Null) {
				s.setNull(i + 1, ((Null) param).getType());
			} else if (param instanceof SQLWrapper) {
				s.setObject(i + 1, ((SQLWrapper) param).getObject(),
						((SQLWrapper) param).getType());
			} else {
				if (param instanceof String)
					s.setString(i + 1, (String) param);
				else {
					// Timestamp and java.sql.Date are tested before java.util.Date because both
					// extend it; any other java.util.Date is sent as a Timestamp with the same
					// milliseconds.
					if (param instanceof Timestamp) {
						s.setTimestamp(i + 1, (Timestamp) param);
					} else if (param instanceof java.sql.Date)
						s.setDate(i + 1, (java.sql.Date) param);
					else if (param instanceof java.util.Date)
						s.setTimestamp(i + 1, new Timestamp(
								((java.util.Date) param).getTime()));
					else if (param instanceof Integer)
						s.setInt(i + 1, (Integer) param);
					else if (param instanceof Long)
						s.setLong(i + 1, (Long) param);
					else if (param instanceof Boolean)
						s.setBoolean(i + 1, (Boolean) param);
					else if (param instanceof Float)
						s.setFloat(i + 1, (Float) param);
					else if (param instanceof java.sql.Time)
						s.setTime(i + 1, (java.sql.Time) param);
					else
						s.setObject(i + 1, param);
				}
			}
		}
	}

	/**
	 * Logs the parameters of the navigated statement (currentIndex), not of the one being
	 * executed, at info level.
	 */
	protected void printParams() {
		if (params == null || params[currentIndex] == null)
			return;
		Logger.getLogger(getClass()).info("List of parameters : ");
		for (int i = 0; i < params[currentIndex].length; i++) {
			Object param = params[currentIndex][i];

			if (param instanceof String)
				Logger.getLogger(getClass()).info(" - " + param);
			else {
				if (param instanceof Timestamp) {
					Logger.getLogger(getClass()).info(
							" - " + ((Timestamp) param).toString());
				} else if (param instanceof java.sql.Date)
					Logger.getLogger(getClass()).info(
							" - " + ((java.sql.Date) param).toString());
				else if (param instanceof java.sql.Time)
					Logger.getLogger(getClass()).info(
							" - " + ((java.sql.Time) param).toString());
				else if (param instanceof Integer)
					Logger.getLogger(getClass()).info(
							" - " + ((Integer) param).intValue());
				else if (param instanceof Long)
					Logger.getLogger(getClass()).info(
							" - " + ((Long) param).longValue());
				else if (param instanceof Boolean)
					Logger.getLogger(getClass()).info(
							" - " + ((Boolean) param).booleanValue());
				else if (param instanceof Float)
					Logger.getLogger(getClass()).info(
							" - " + ((Float) param).floatValue());
				else
					Logger.getLogger(getClass()).info(" - " + param);
			}
		}
	}

	/**
	 * Text listing of the parameters stored with the current result, one " - value" line each.
	 */
	public String getResultParams() {
		if (resultParams.elementAt(currentResultIndex) == null)
			return "No params";
		String retval = "";
		retval += " - List of parameters : \n";
		for (int i = 0; i < resultParams.elementAt(currentResultIndex).length; i++) {
			Object param = resultParams.elementAt(currentResultIndex)[i];

			if (param instanceof String)
				retval += " - " + param + "\n";
			else {
				if (param instanceof Timestamp)
					retval += " - " + ((Timestamp) param).toString() + "\n";
				else if (param instanceof java.sql.Date)
					retval += " - " + ((java.sql.Date) param).toString() + "\n";
				else if (param instanceof java.sql.Time)
					retval += " - " + ((java.sql.Time) param).toString() + "\n";
				else if (param instanceof Integer)
					retval += " - " + ((Integer) param).intValue() + "\n";
				else if (param instanceof Long)
					retval += " - " + ((Long) param).longValue() + "\n";
				else if (param instanceof Boolean)
					retval += " - " + ((Boolean) param).booleanValue() + "\n";
				else if (param instanceof Float)
					retval += " - " + ((Float) param).floatValue() + "\n";
				else
					retval += " - " + param + "\n";
			}
		}

		return retval;
	}

	/**
	 * The same listing for the navigated statement's params row.
	 */
	public String getParams() {
		if (params[currentIndex] == null)
			return "No params";
		String retval = "";
		retval += " - List of parameters : \n";
		for (int i = 0; i < params[currentIndex].length; i++) {
			Object param = params[currentIndex][i];

			if (param instanceof String)
				retval += " - " + param + "\n";
			else {
				if (param instanceof Timestamp) {
					retval += " - " + ((Timestamp) param).toString() + "\n";
				} else if (param instanceof java.sql.Date)
					retval += " - " + ((java.sql.Date) param).toString() + "\n";
				else if (param instanceof java.sql.Time)
					retval += " - " + ((java.sql.Time) param).toString() + "\n";
				else if (param instanceof Integer)
					retval += " - " + ((Integer) param).intValue() + "\n";
				else if (param instanceof Long)
					retval += " - " + ((Long) param).longValue() + "\n";
				else if (param instanceof Boolean)
					retval += " - " + ((Boolean) param).booleanValue() + "\n";
				else if (param instanceof Float)
					retval += " - " + ((Float) param).floatValue() + "\n";
				else
					retval += " - " + param + "\n";
			}
		}

		return retval;
	}

	/**
	 * All statements with their parameters filled in, joined by ";" and a line separator; used in
	 * error logs.
	 */
	public String previewSQL() {
		StringBuffer retval = new StringBuffer();
		for (int n = 0; n < SQL.length; n++) {
			if (n > 0)
				retval.append(";" + Func.LINE_SEPARATOR);
			retval.append(previewSQL(n));
		}
		return retval.toString();
	}

	/**
	 * Replaces each ? in order with paramToString of the next value. For "a = ? and b = ?" with 42
	 * and "x", this gives "a = 42 and b = 'x'".
	 */
	public String previewSQL(int n) {
		String preview = SQL[n];
		Object param[] = params[n];
		for (int i = 0; param != null && i < param.length; i++) {
			try {
				try {
					// replaceFirst reads $ and backslash in the replacement as group syntax, so a
					// value like "a$1" throws here. The fallback then splices the text in
					// directly, wrapped in a further pair of quotes.
					preview = preview.replaceFirst("\\?", paramToString(param[i]));
				} catch (Throwable ex) {
					int index = preview.indexOf("?");
					preview = preview.substring(0, index) + "'"
							+ paramToString(param[i]) + "'"
							+ preview.substring(index + 1);
				}
			} catch (Throwable e) {
				throw e;
			}
		}
		return preview;
	}

	/**
	 * null gives NULL, numbers and booleans are written bare (42, true), and strings, dates, times
	 * and any other object are wrapped in single quotes.
	 */
	public static String paramToString(Object param) {
		if (param == null) {
			return "NULL";
		} else if (param instanceof String) {
			return "'" + param.toString() + "'";
		} else if (param instanceof Timestamp) {
			return "'" + ((Timestamp) param).toString() + "'";
		} else if (param instanceof java.sql.Date) {
			return "'" + ((java.sql.Date) param).toString() + "'";
		} else if (param instanceof java.sql.Time) {
			return "'" + ((java.sql.Time) param).toString() + "'";
		} else if (param instanceof Integer) {
			return "" + ((Integer) param).intValue();
		} else if (param instanceof Long) {
			return "" + ((Long) param).longValue();
		} else if (param instanceof Boolean) {
			return "" + ((Boolean) param).booleanValue();
		} else if (param instanceof Float) {
			return "" + ((Float) param).floatValue();
		} else {
			return "'" + param.toString() + "'";
		}

	}

	public int execute(Connection CONNECTION, Component parent,
			boolean scrollable, int[] topN) {
		return execute(CONNECTION, parent, scrollable, true, topN);
	}

	public int execute(Connection CONNECTION, Component parent,
			boolean scrollable) {
		// An empty topN array means no row limit for any statement.
		return execute(CONNECTION, parent, scrollable, true, new int[] {});
	}
	
	/**
	 * Runs all statements in order and returns the sum of their counts: stored rows for queries,
	 * update counts for the rest. A query storing 10 rows followed by an update of 3 rows returns
	 * 13, and any failure returns -1.
	 */
	public int execute(Connection CONNECTION, Component parent,
			boolean scrollable, boolean docommit, int[] topN) {
		this.parent = parent;
		int count = 0;
		currentExecutionIndex = -1;
		int cTopN = -1;

		for (String s : SQL) {
			currentSQL = s;
			currentExecutionIndex++;
			// A statement beyond the end of topN reuses the last limit seen: with topN {50} and
			// three statements, all three are limited to 50 rows.
			if (topN.length > currentExecutionIndex)
				cTopN = topN[currentExecutionIndex];
			// With docommit true and three statements, only the third commits, so all three form
			// one transaction.
			this.docommit = docommit
					&& (SQL.length == 1 || currentExecutionIndex == SQL.length - 1);
			// With a parent, each statement gets a new progress monitor on the 0 to 10 scale,
			// showing the SQL text in a scroll pane.
			if (parent != null) {
				final JTextArea sqlArea = new JTextArea();
				sqlArea.setText(currentSQL);
				sqlArea.setPreferredSize(new Dimension(200, 50));
				// The double-click dialog reads currentSQL when clicked, so it shows whichever
				// statement is running or last ran at that time.
				sqlArea.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						if (e.getClickCount() == 2 && e.getButton() == 1) {
							final TextEditDialog td = new TextEditDialog(
									new JFrame(), "SQL Text", false, true);
							td.getDialog().setAlwaysOnTop(true);
							td.setText(currentSQL);
							td.setSize(640, 480);
							td.getDialog().setLocationRelativeTo(parent);
							td.setVisable(true);
						}
					}
				});
				JScrollPane scroll = new JScrollPane(sqlArea);
				scroll.setPreferredSize(new Dimension(100, 50));
				try {
					final JScrollPane scrollpane = scroll;
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							monitor = new ProgressMonitorExtended(parent,
									scrollpane,
									"Preparing SQL execution, please wait...",
									0, 10);
							if (millisToPopup != -1) {
								monitor.setMillisToPopup(millisToPopup);
							}
							if (millisToDecideToPopup != -1) {
								monitor.setMillisToDecideToPopup(millisToDecideToPopup);
							}
							monitor.setProgress(0);
						}
					});
				} catch (InvocationTargetException ex) {
				} catch (InterruptedException ex) {
				}
			}

			this.scrollable = scrollable;

			// A failed statement ends the batch, and what the earlier ones did is rolled back when
			// this call ends the transaction.
			int done = this._execute(CONNECTION, cTopN);
			if (done == -1) {
				if (docommit) {
					try {
						CONNECTION.rollback();
					} catch (SQLException ex) {
					}
				}
				return -1;
			}
			count += done;
		}
		return count;
	}

	/**
	 * Runs without a monitor or row limit. parent, scrollable and the commit flag keep the values
	 * left by any earlier execute call; the commit flag starts as true.
	 */
	public int execute(Connection CONNECTION) {
		int count = 0;
		currentExecutionIndex = -1;
		for (String s : SQL) {
			currentSQL = s;
			currentExecutionIndex++;
			// a failed statement ends the batch
			int done = _execute(CONNECTION, -1);
			if (done == -1)
				return -1;
			count += done;
		}
		return count;
	}

	/**
	 * Prepares, binds and runs currentSQL, then commits if docommit is set; returns the count or
	 * -1.
	 */
	protected int _execute(Connection CONNECTION, int topN) {
		int count = -1;
		// the statement and result of the previous SQL of this entry are released
		close();
		// Only text that begins with "select" is run as a query; text starting with whitespace or
		// any other word goes to executeUpdate.
		if (currentSQL.toLowerCase().startsWith("select")) {
			try {
				try {
					if (parent != null && monitor != null) {
						try {
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									monitor.setNote("Preparing sql statement.");
									monitor.setProgress(1);
								}
							});
						} catch (InvocationTargetException ex) {
						} catch (InterruptedException ex) {
						}
					}
					// A scroll-insensitive, read-only result is needed so buildRSV can jump to the
					// last row and back to count rows.
					if (scrollable) {
						STMT = CONNECTION.prepareStatement(
								currentSQL,
								java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
								java.sql.ResultSet.CONCUR_READ_ONLY);
					} else {
						STMT = CONNECTION.prepareStatement(currentSQL);
					}
					setupParams(STMT);
				} catch (Throwable ex) {
					Logger.getLogger(getClass()).error("ERROR during prepare : " + ex + "\n"
							+ "    for Transaction :\n  " + previewSQL());
					EX = ex;
					EXSTTR = Func.getExceptionStackTraceAsString(ex);
					EXTXT = ex.getMessage();
					return -1;
				}
				// The commit runs whatever count executeQuery returned; on -1 it is execute that
				// rolls back.
				count = executeQuery(topN);
				if (docommit)
					CONNECTION.commit();
				return count;
			} catch (Throwable ex) {
				EX = ex;
				EXSTTR = Func.getExceptionStackTraceAsString(ex);
				EXTXT = ex.getMessage();
				Logger.getLogger(getClass()).error("ERROR : " + ex.getMessage() + "\n"
						+ "    for Transaction :\n  " + previewSQL());
				System.err.println(EXSTTR);
				return -1;
			}
		} else {
			try {
				try {
					// A scrollable non-query statement is prepared as scroll-sensitive and
					// updatable.
					if (scrollable) {
						STMT = CONNECTION.prepareStatement(currentSQL,
								java.sql.ResultSet.TYPE_SCROLL_SENSITIVE,
								java.sql.ResultSet.CONCUR_UPDATABLE);
					} else {
						STMT = CONNECTION.prepareStatement(currentSQL);
					}
					setupParams(STMT);
				} catch (Throwable ex) {
					EX = ex;
					EXSTTR = Func.getExceptionStackTraceAsString(ex);
					EXTXT = ex.getMessage();
					Logger.getLogger(getClass()).error("ERROR during prepare : " + ex.getMessage() + "\n"
							+ "    for Transaction :\n  " + previewSQL());
					System.err.println(EXSTTR);
					return -1;
				}
				count = executeUpdate();
				// The commit happens only on success; a failed update is rolled back here when
				// this statement owns the commit.
				if (count != -1) {
					if (docommit)
						CONNECTION.commit();
					return count;
				}
				if (docommit)
					CONNECTION.rollback();
				return -1;
			} catch (Throwable ex) {
				Logger.getLogger(getClass()).error("ERROR : " + ex + "\n"
						+ "    for Transaction :\n  " + previewSQL());
				EX = ex;
				EXSTTR = Func.getExceptionStackTraceAsString(ex);
				EXTXT = ex.getMessage();
				return -1;
			}
		}
	}

	/**
	 * Releases the statement and result set when the object is garbage collected, if close() was
	 * not called before.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	/**
	 * The result set and the statement are closed in separate try blocks, so a failure on one
	 * still closes the other. Such a failure overwrites the error fields.
	 */
	public void close() {
		try {
			if (RS != null)
				RS.close();
		} catch (Throwable ex) {
			EX = ex;
			EXSTTR = Func.getExceptionStackTraceAsString(ex);
			EXTXT = ex.getMessage();
		}

		try {
			if (STMT != null)
				STMT.close();
		} catch (Throwable ex) {
			EX = ex;
			EXSTTR = Func.getExceptionStackTraceAsString(ex);
			EXTXT = ex.getMessage();
		}
	}

	public void firstEntry() {
		currentIndex = 0;
	}

	/**
	 * Stops at the last statement and returns false instead of moving past it.
	 */
	public boolean nextEntry() {
		if (currentIndex >= SQL.length - 1)
			return false;
		currentIndex++;
		return true;
	}

	public boolean previousEntry() {
		if (currentIndex <= 0)
			return false;
		currentIndex--;
		return true;
	}

	public void firstResult() {
		currentResultIndex = 0;
	}

	/**
	 * Returns false at the last result, and also when there are no results, since 0 >= -1.
	 */
	public boolean nextResult() {
		if (currentResultIndex >= RSV.size() - 1)
			return false;
		currentResultIndex++;
		return true;
	}

	public boolean previousResult() {
		if (currentResultIndex <= 0)
			return false;
		currentResultIndex--;
		return true;
	}

	/**
	 * Arguments are column then row, both zero-based in the current result. Out-of-range indices
	 * are returned as a DatabaseException object, not thrown, so callers must check the returned
	 * type.
	 */
	public Object getValueAt(int column, int row) {
		if (RSV == null || currentResultIndex >= RSV.size()) {
			return new DatabaseException(
					"Resultset is not yet calculated or empty");
		}
		Vector<Vector> theRSV = RSV.elementAt(currentResultIndex);
		if (row >= theRSV.size()) {
			return new DatabaseException("No such row " + row
					+ " in resultset, max is " + (theRSV.size() - 1));
		}
		Vector rowdata = theRSV.elementAt(row);
		if (column >= rowdata.size()) {
			return new DatabaseException("No such column " + column
					+ " in resultset, max is " + (rowdata.size() - 1));
		}
		return rowdata.elementAt(column);
	}

	/**
	 * Rows joined by newlines and columns by ";"; null when there is no current result.
	 */
	public String toString() {
		if (RSV == null || currentResultIndex >= RSV.size())
			return null;

		final Vector<Vector> theRSV = RSV.elementAt(currentResultIndex);

		StringBuffer content = new StringBuffer("");

		// only the stored rows, which may be fewer than were read
		for (int r = 0; r < theRSV.size(); r++) {
			if (content.length() > 0)
				content.append("\n");

			Vector row = theRSV.elementAt(r);

			int length = row.size();
			for (int c = 0; c < length; c++) {
				if (c == 0) {
					content.append(row.elementAt(c));
				} else {
					content.append(";" + row.elementAt(c));
				}
			}
		}
		return content.toString();
	}

	/**
	 * Values joined by ";", with a null first value shown as "null".
	 */
	public String getRowAsString(int num) {
		Object[] row = getRow(num);
		String retval = "";
		for (int c = 0; c < row.length; c++) {
			if (c == 0) {
				retval = String.valueOf(row[c]);
			} else {
				retval += ";" + row[c];
			}
		}
		return retval;
	}

	public String getColumnAsString(int num) {
		Object[] column = getColumn(num);
		String retval = "";
		for (int r = 0; r < column.length; r++) {
			if (r == 0) {
				retval = String.valueOf(column[r]);
			} else {
				retval += "\n" + column[r];
			}
		}
		return retval;
	}

	/**
	 * Sized by the result's column count; a row index past the stored rows yields
	 * DatabaseException objects as entries.
	 */
	public Object[] getRow(int num) {
		Object[] row = new Object[columncount.elementAt(currentResultIndex)];
		for (int c = 0; c < columncount.elementAt(currentResultIndex); c++) {
			row[c] = getValueAt(c, num);
		}
		return row;
	}

	/**
	 * Sized by rowcount, the rows read, which can exceed the rows stored. The extra entries are
	 * then DatabaseException objects from getValueAt.
	 */
	public Object[] getColumn(int num) {
		Object[] column = new Object[rowcount.elementAt(currentResultIndex)];
		for (int r = 0; r < rowcount.elementAt(currentResultIndex); r++) {
			column[r] = getValueAt(num, r);
		}
		return column;
	}

	public int rowCount() {
		return rowcount.elementAt(currentResultIndex);
	}

	public int columnCount() {
		return columncount.elementAt(currentResultIndex);
	}

	/**
	 * Opens a window with one tab per stored result, or an error dialog if an exception was
	 * recorded. It is placed relative to the component of the last execute call.
	 */
	public void viewDatabaseResult(Component parent2) {
		final Component lparent = parent;

		// The Thread is only used as a Runnable: invokeLater runs it on the event thread, and no
		// new thread is started.
		Thread showThread = new Thread() {
			public void run() {
				try {
					if (EX != null || EXSTTR != null) {
						if (EX != null)
							throw new DatabaseException(EX);
						else
							throw new DatabaseException(EXSTTR);
					}

					JFrame frame = new JFrame("Datenbank Abfrage Ergebnis");
					JTabbedPane reiter = new JTabbedPane(JTabbedPane.TOP);

					// Starts at the first result and leaves currentResultIndex on the last one
					// afterwards.
					firstResult();
					do {
						SimpleTableModel tableModel = new SimpleTableModel();
						tableModel.setDataVector(getResultSetVector(),
								getHeaders());
						JTable table = new JTable(tableModel);

						JScrollPane scrollTable = new JScrollPane(table);
						scrollTable.setPreferredSize(new Dimension(640, 240));
						scrollTable.setMinimumSize(new Dimension(320, 120));

						JTextArea sqlArea = new JTextArea(
								getCurrentResultSQL());
						JTextArea textArea = new JTextArea(SQLEntry.this.toString(),
								rowCount(), columnCount());

						JScrollPane scrollSQL = new JScrollPane(sqlArea);
						scrollSQL.setPreferredSize(new Dimension(640, 240));
						scrollSQL.setMinimumSize(new Dimension(320, 120));

						JScrollPane scrollText = new JScrollPane(textArea);
						scrollText.setPreferredSize(new Dimension(640, 240));
						scrollText.setMinimumSize(new Dimension(320, 120));

						MultiSplitPane split = new MultiSplitPane(JSplitPane.VERTICAL_SPLIT, 5);
						split.add(scrollSQL);
						split.add(scrollTable);
						split.add(scrollText);
						String resultSQL = getCurrentResultSQL();
						// The tab title is the first 20 characters of the result's SQL text.
						reiter.add(resultSQL.substring(0, Math.min(20, resultSQL.length())),
								split);
					} while (nextResult());
					frame.getContentPane().add(reiter);
					frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					frame.setSize(660, 735);
					if (lparent != null) {
						frame.setLocationRelativeTo(lparent);
					} else {
						frame.setLocationByPlatform(true);
					}
					frame.setVisible(true);
				} catch (DatabaseException ex) {
					JOptionPane.showMessageDialog(lparent, ex.getMessage(),
							"SQL Execution Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		SwingUtilities.invokeLater(showThread);
	}

	/**
	 * These getters use currentResultIndex directly and throw if no result exists at that index.
	 */
	public Vector<Vector> getResultSetVector() {
		return RSV.elementAt(currentResultIndex);
	}

	public String getCurrentSQL() {
		return SQL[currentIndex];
	}

	public boolean isDoBuildRsv() {
		return doBuildRsv;
	}

	public String getCurrentResultSQL() {
		return resultSqlStatements.elementAt(currentResultIndex);
	}

	public Vector getHeaders() {
		return HEADER.elementAt(currentResultIndex);
	}

	/**
	 * Called in the order added for each query result.
	 */
	protected final Vector<SQLQueryHandler> _handlers = new Vector<SQLQueryHandler>(1);
	
	public void addQueryHandler(SQLQueryHandler handler) {
		// The same handler added twice is called twice per row.
		_handlers.addElement(handler);
	}

	public void getQueryHandler(int i) {
		_handlers.elementAt(i);
	}

	public void rmQueryHandler(SQLQueryHandler handler) {
		// removeElement removes only the first occurrence of the handler.
		_handlers.removeElement(handler);
	}

	public int getNumQueryHandler() {
		return _handlers.size();
	}

    public void setSessionId(Integer id)
    {
        // Only stored here; nothing in this class reads it.
        this.sessionId = id;
    }

    public Integer getSessionId()
    {
        return this.sessionId;
    }
	
}

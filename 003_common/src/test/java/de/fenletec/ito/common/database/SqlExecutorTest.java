/*
 * Each case needs the test database that TestDatabase reaches. Each test drops and recreates its
 * own tables, so the cases depend neither on their order nor on earlier runs. Results are read
 * through SQLEntry's text views.
 */
package de.fenletec.ito.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.fenletec.ito.common.TestDatabase;

import java.sql.Timestamp;

import javax.sql.DataSource;

import org.junit.Test;

/** SQL entries run through SqlExecutor on a DataSource from DatabaseManager, as callers use them. */
public class SqlExecutorTest {

    @Test
    public void severalStatementsRunInOneTransaction() throws Exception {
        DataSource source = TestDatabase.dataSource();
        // new Object[5][] holds one null Object[] for each of the five statements.
        SQLEntry entry = new SQLEntry(0, new String[] { "drop table if exists exec_t", "create table exec_t (id int, name varchar(20))",
                "insert into exec_t values (1, 'a'), (2, 'b'), (3, 'c')", "update exec_t set name = 'x' where id = 1",
                "select name from exec_t order by id" }, new Object[5][]);

        SqlExecutor.execute(source, entry, null);

        assertNull(entry.getExceptionMessage());
        entry.firstResult();
        // Only the select returns rows; its text already shows the update on id 1, with rows
        // joined by newlines.
        assertEquals("x\nb\nc", entry.toString());
    }

    @Test
    public void topKeepsOnlyTheFirstRows() throws Exception {
        DataSource source = TestDatabase.dataSource();
        SqlExecutor.execute(source, new SQLEntry(0, new String[] { "drop table if exists top_t", "create table top_t (id int)",
                "insert into top_t values (1), (2), (3)" }, new Object[3][]), null);
        SQLEntry entry = new SQLEntry(0, "select id from top_t order by id", null);

        // A limit of 2 in the int array cuts the three ordered rows down to the first two.
        SqlExecutor.execute(source, entry, new int[] { 2 });

        assertEquals(2, entry.rowCount());
        assertEquals("1\n2", entry.toString());
    }

    @Test
    public void aFailedStatementEndsTheBatchAndRollsItBack() throws Exception {
        DataSource source = TestDatabase.dataSource();
        SqlExecutor.execute(source, new SQLEntry(0, new String[] { "drop table if exists batch_t", "create table batch_t (id int)" },
                new Object[2][]), null);
        SQLEntry batch = new SQLEntry(0, new String[] { "insert into batch_t values (1)", "insert into no_such_table values (2)",
                "insert into batch_t values (3)" }, new Object[3][]);

        // -1 marks the failed batch. The later count of 0 shows that the insert before the failing
        // one was not kept.
        assertEquals(-1, SqlExecutor.execute(source, batch, null));
        SQLEntry count = new SQLEntry(0, "select count(*) from batch_t", null);
        SqlExecutor.execute(source, count, null);
        assertEquals("0", count.toString());
    }

    @Test
    public void resultTextOfNullCellsTimedEntriesAndUnstoredRows() throws Exception {
        DataSource source = TestDatabase.dataSource();
        SQLEntry nulls = new SQLEntry(0, "select null, 'a' union all select 'b', null", null);
        SqlExecutor.execute(source, nulls, null);
        // SQL NULL prints as the text null; cells of a row join with ';' and the values of a
        // column join with newlines.
        assertEquals("null;a", nulls.getRowAsString(0));
        assertEquals("null\nb", nulls.getColumnAsString(0));

        SQLEntry timed = new SQLEntry(0, "select 5", new Timestamp(0), 0);
        SqlExecutor.execute(source, timed, null);
        assertEquals("5", timed.toString());

        SQLEntry unstored = new SQLEntry(0, "select 1 union all select 2", null);
        // With building turned off the rows are still counted, but no text is kept, so toString is
        // empty.
        unstored.setDoBuildRsv(false);
        SqlExecutor.execute(source, unstored, null);
        assertEquals(2, unstored.rowCount());
        assertEquals("", unstored.toString());
    }

    @Test
    public void longParametersPrintWhole() {
        // 3000000000 lies above the int maximum of 2147483647, so this text shows the value was
        // not cut to int.
        assertEquals("3000000000", SQLEntry.paramToString(3000000000L));
    }
}

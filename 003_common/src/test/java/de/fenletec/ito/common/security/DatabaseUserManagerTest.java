/*
 * Checks the SQL user store against a live PostgreSQL database. Each test recreates the security
 * schema, starts a DatabaseUserManager on it and then counts rows in the role, group, account and
 * link tables with plain SQL. The store is started before any add, change or remove call. The
 * assertions query the tables directly instead of asking the store, so they show exactly which
 * rows were written or deleted.
 */
package de.fenletec.ito.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The SQL user store on PostgreSQL (settings pg.host, pg.port, pg.name, pg.user, pg.password; .ci/run makes
 * the database), with the schema that ships with the main code.
 */
public class DatabaseUserManagerTest {
    /**
     * Set in makeSchema before each test and used by both the store and count, so both work on the
     * same database.
     */
    private DataSource source;

    @Before
    public void makeSchema() throws Exception {
        PGSimpleDataSource pg = new PGSimpleDataSource();
        pg.setServerNames(new String[] { System.getProperty("pg.host", "127.0.0.1") });
        pg.setPortNumbers(new int[] { Integer.parseInt(System.getProperty("pg.port", "5432")) });
        pg.setDatabaseName(System.getProperty("pg.name", "testdb"));
        pg.setUser(System.getProperty("pg.user", "test"));
        pg.setPassword(System.getProperty("pg.password", "test"));
        source = pg;
        String schema;
        // If the resource is absent, getResourceAsStream returns null and readAllBytes fails, so
        // setup fails before any test runs.
        try (InputStream in = getClass().getResourceAsStream("/security-schema.sql")) {
            schema = new String(in.readAllBytes(), "UTF-8");
        }
        try (Connection c = source.getConnection(); Statement s = c.createStatement()) {
            // Dropping with CASCADE first means rows and links from an earlier test cannot reach
            // the next one, whatever order JUnit picks.
            s.execute("DROP SCHEMA IF EXISTS security CASCADE");
            s.execute(schema);
        }
    }

    /**
     * Returns the first column of the first row; callers pass only COUNT(*) queries without
     * grouping, which always give exactly one row.
     */
    private int count(String sql) throws Exception {
        try (Connection c = source.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Starting is what seeds the defaults, as startMakesTheDefaultsInTheDatabase asserts.
     */
    private DatabaseUserManager store() throws Exception {
        DatabaseUserManager store = new DatabaseUserManager(source, "security");
        store.start();
        return store;
    }

    @Test
    public void startMakesTheDefaultsInTheDatabase() throws Exception {
        // Stopping at once shows the defaults were written by start itself, not by a later call.
        store().stop();

        assertEquals(4, count("SELECT COUNT(*) FROM security.SEC_ROLE"));
        assertEquals(4, count("SELECT COUNT(*) FROM security.SEC_GROUP WHERE CLIENTID = 0"));
        assertEquals(1, count("SELECT COUNT(*) FROM security.SEC_ACCOUNT WHERE ACCOUNTNAME = 'administrator'"));
        // A second store on the already seeded schema must still accept the default admin
        // password.
        DatabaseUserManager again = store();
        assertTrue(FilesystemUserManagerTest.account(again, Account.DEFAULT_ACCOUNT_ADMIN).checkPassword(Account.DEFAULT_PASSWORD_ADMIN.getBytes()));
    }

    @Test
    public void changedGroupLeavesNoLinksOfItsOldRoles() throws Exception {
        DatabaseUserManager store = store();
        Group ops = new Group("Ops", Client.getDefaultClient());
        ops.addRole(Role.getDefaultRoRole());
        store.addGroup(0, ops);

        Group edited = new Group("Operations", Client.getDefaultClient());
        edited.addRole(Role.getDefaultRwRole());
        // After the change, no link row may remain under the old group's id, and exactly one row
        // must link the edited group's id to the read-write role.
        store.chGroup(0, ops.getId(), edited);

        assertEquals(0, count("SELECT COUNT(*) FROM security.SECM_GROUP_ROLE WHERE GROUPID = " + ops.getId()));
        assertEquals(1, count("SELECT COUNT(*) FROM security.SECM_GROUP_ROLE WHERE GROUPID = " + edited.getId() + " AND ROLEID = " + Role.getDefaultRwRole().getId()));
    }

    @Test
    public void removedAccountsAndGroupsLeaveNoLinks() throws Exception {
        DatabaseUserManager store = store();
        Group ops = new Group("Ops", Client.getDefaultClient());
        ops.addRole(Role.getDefaultRoRole());
        store.addGroup(0, ops);
        Account frank = new Account("frank", "pw".getBytes(), Client.getDefaultClient());
        frank.addToGroup(ops);
        frank.addRole(Role.getDefaultAdminRole());
        store.addAccount(0, frank);

        // The account goes first, so the group has no members left when rmGroup runs.
        store.rmAccount(0, frank.getId());
        store.rmGroup(0, ops.getId());

        // The ids are read after removal, so the objects must still report the ids they were
        // stored under.
        assertEquals(0, count("SELECT COUNT(*) FROM security.SECM_ACCOUNT_ROLE WHERE ACCOUNTID = " + frank.getId()));
        assertEquals(0, count("SELECT COUNT(*) FROM security.SECM_ACCOUNT_GROUP WHERE ACCOUNTID = " + frank.getId()));
        assertEquals(0, count("SELECT COUNT(*) FROM security.SECM_GROUP_ROLE WHERE GROUPID = " + ops.getId()));
    }
}

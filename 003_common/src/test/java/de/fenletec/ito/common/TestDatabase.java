package de.fenletec.ito.common;

import de.fenletec.ito.common.database.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

/**
 * The MariaDB test database (settings db.host, db.port, db.name, db.user, db.password; .ci/run makes it)
 * and the programs of 003_common run as processes of their own.
 */
public final class TestDatabase {
    public static final String HOST = System.getProperty("db.host", "127.0.0.1");
    public static final String PORT = System.getProperty("db.port", "3306");
    public static final String NAME = System.getProperty("db.name", "testdb");
    public static final String USER = System.getProperty("db.user", "test");
    public static final String PASSWORD = System.getProperty("db.password", "test");
    public static final String SERVICE = "DatabaseServer/mysql/" + HOST + "/" + PORT + "/" + NAME;

    private TestDatabase() {
    }

    public static DataSource dataSource() throws Exception {
        return DatabaseManager.getDatasource("mysql", HOST, Integer.parseInt(PORT), NAME, "-", USER, PASSWORD);
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a program of this module's class path in dir, its output in dir/out.txt. */
    public static Process java(File dir, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
    }

    /** Starts DatabaseServer on the test database and waits until it is bound. */
    public static Process startServer(File dir, int rmiport) throws Exception {
        Process p = java(dir, "de.fenletec.ito.common.rmi.DatabaseServer", "-start", "-rmiport", "" + rmiport, "-serverport", "0",
                "-dbtype", "mysql", "-dbserver", HOST, "-dbport", PORT, "-dbname", NAME, "-dblogin", USER, "-dbpassword", PASSWORD);
        for (int i = 0; i < 300; i++) {
            try {
                Naming.lookup("rmi://localhost:" + rmiport + "/" + SERVICE);
                return p;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        p.destroyForcibly();
        throw new IllegalStateException("server did not start");
    }
}

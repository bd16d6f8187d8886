/*
 * Stand-in for the client of the password database, tds.csbetrieb.client.PassdbInterface (no registry
 * serves it). The store is the properties file named by the system property passdb.store; a user's
 * entries are USER.ID.server, USER.ID.login and USER.ID.password, the password Base64-encoded.
 */
package tds.csbetrieb.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class PassdbInterface {
    /** The system property naming the store. */
    public static final String STORE_PROPERTY = "passdb.store";

    private final String user;
    private Properties store = new Properties();

    /** Opens the password database of the user. */
    public PassdbInterface(String user) {
        this.user = user;
        String path = System.getProperty(STORE_PROPERTY);
        if (path == null) {
            throw new IllegalStateException("no password database: set the system property " + STORE_PROPERTY);
        }
        try (InputStream in = new FileInputStream(path)) {
            store.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("can't read the password database " + path, e);
        }
    }

    /** The ids (as Strings) of the user's passwords for that login on that server. */
    public Vector getPasswordIdsByLoginAndServer(String server, String login) {
        Vector ids = new Vector();
        for (String key : new TreeSet<String>(open().stringPropertyNames())) {
            String prefix = key.substring(0, key.lastIndexOf('.') + 1);
            if (key.startsWith(user + ".") && key.endsWith(".server") && server.equals(store.getProperty(key))
                    && login.equals(store.getProperty(prefix + "login"))) {
                ids.add(prefix.substring(user.length() + 1, prefix.length() - 1));
            }
        }
        return ids;
    }

    /** The password of the user's entry with that id, or null if there is none. */
    public String decrypt(int id) {
        String encoded = open().getProperty(user + "." + id + ".password");
        return encoded == null ? null : new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    public void close() {
        store = null;
    }

    private Properties open() {
        if (store == null) {
            throw new IllegalStateException("the password database is closed");
        }
        return store;
    }
}

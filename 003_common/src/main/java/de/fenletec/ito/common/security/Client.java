/*
 * Client identifies a tenant by an int id: equals and hashCode use only that id, and toString
 * prints just the id, which Group and Account embed in their printed forms and so in their derived
 * ids. getDefaultClient lazily creates one shared instance with id 0 named "SUPER CLIENT".
 */
package de.fenletec.ito.common.security;

import java.io.Serializable;

public class Client implements Serializable {

    private final static int DEFAULT_CLIENT_ID = 0;

    private final static String DEFAULT_NAME = "SUPER CLIENT";

    private static Client _defaultClient;

    protected int _clientId = DEFAULT_CLIENT_ID;

    protected String _name;

    public Client() {
        _name = DEFAULT_NAME;
    }

    public Client(int clientId) {
        _clientId = clientId;
        _name = DEFAULT_NAME;
    }

    public Client(int clientId, String name) {
        _clientId = clientId;
        _name = name;
    }

    public int getId() {
        return _clientId;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * liefert name des client.
     */
    public String getName() {
        return _name;
    }

    /**
     * Created on the first call only; later callers share the instance, so renaming it through
     * setName shows for every holder.
     */
    public static Client getDefaultClient() {
        if (_defaultClient == null) {
            _defaultClient = new Client(DEFAULT_CLIENT_ID);
            _defaultClient.setName(DEFAULT_NAME);
        }
        return _defaultClient;
    }

    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            return true;
        }
        if (!(obj instanceof Client) || ((Client) obj)._clientId != _clientId) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return _clientId;
    }

    public String toString() {
        return getId() + "";
    }
}

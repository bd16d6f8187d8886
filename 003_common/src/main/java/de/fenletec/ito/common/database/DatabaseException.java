package de.fenletec.ito.common.database;

/**
 * An error of a SQL execution, thrown or handed back as a result value.
 */
public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}

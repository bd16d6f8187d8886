package de.fenletec.ito.common.security;

/**
 * Failure of the security service or of a user store; travels over RMI to the client.
 */
public class CommonSecurityException extends Exception {

    public CommonSecurityException(String message) {
        super(message);
    }

    public CommonSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}

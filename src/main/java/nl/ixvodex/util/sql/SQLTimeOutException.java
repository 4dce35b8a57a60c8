package nl.ixvodex.util.sql;

import java.sql.SQLTimeoutException;

/**
 * Thrown when no database connection could be made or locked within the allowed time.
 */
public class SQLTimeOutException extends SQLTimeoutException {
    private static final long serialVersionUID = 1L;

    public SQLTimeOutException(String message) {
        super(message);
    }

    public SQLTimeOutException(String message, Throwable cause) {
        super(message, cause);
    }
}

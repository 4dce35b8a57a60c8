package nl.ixvodex.util.sql;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

/**
 * A statement tried to store a row whose key already exists. The driver's exception is the cause;
 * its SQL state and vendor code are kept.
 */
public class SQLUniqueConstraintViolationException extends SQLIntegrityConstraintViolationException {
    private static final long serialVersionUID = 1L;

    public SQLUniqueConstraintViolationException(String message, Throwable cause) {
        super(message, cause instanceof SQLException ? ((SQLException) cause).getSQLState() : null,
                cause instanceof SQLException ? ((SQLException) cause).getErrorCode() : 0, cause);
    }
}

package nl.ixvodex.util.sql;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

/**
 * A statement tried to store a row that refers to a missing parent row, or to delete a parent row
 * that is still referred to. The driver's exception is the cause; its SQL state and vendor code
 * are kept.
 */
public class SQLForeignKeyConstraintViolationException extends SQLIntegrityConstraintViolationException {
    private static final long serialVersionUID = 1L;

    public SQLForeignKeyConstraintViolationException(String message, Throwable cause) {
        super(message, cause instanceof SQLException ? ((SQLException) cause).getSQLState() : null,
                cause instanceof SQLException ? ((SQLException) cause).getErrorCode() : 0, cause);
    }
}

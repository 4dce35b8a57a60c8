/*
 * Builds readable text from throwables and offers small helpers for throwing, rethrowing and
 * swallowing them. Message building walks the cause chain: getDeepestCause finds the innermost
 * throwable, getDecoratedMessage turns it into a phrase chosen by its exact class, and getMessage
 * merges that phrase with a caller-supplied message while avoiding repeated text. The other
 * methods run callbacks under a fixed error policy (log, ignore, wrap or rethrow), close or
 * dispose resources while logging failures, and throw an exception only when a condition holds,
 * formatting its message only in that case.
 */
package nl.ixvodex.util;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;
import java.sql.BatchUpdateException;
import java.sql.SQLException;

import nl.ixvodex.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ExceptionUtils {
    private static final Logger log = LogManager.getLogger();

    /**
     * Only static helpers; the private constructor prevents instances.
     */
    private ExceptionUtils() {
    }

    /**
     * Prints the message of each throwable above the deepest cause, one per line, then the full
     * stack trace of the deepest one only. For A("x") caused by B("x") caused by C, the output is
     * "x" once followed by C's stack trace. A null argument throws IllegalArgumentException.
     */
    public static String toString(Throwable t) {
        if (t == null) throw new IllegalArgumentException("t == null");

        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            Throwable cause = t;
            String previousMessage = null;
            while (cause.getCause() != null) {
                //skip a message that repeats the previous one
                if (previousMessage == null || !previousMessage.equals(cause.getMessage())) {
                    pw.println(cause.getMessage());
                    previousMessage = cause.getMessage();
                }
                cause = cause.getCause();
            }
            // The loop stops at the first throwable without a cause, so a throwable with no cause
            // prints just its own stack trace and no extra message line.
            cause.printStackTrace(pw);
        }
        return sw.toString();
    }

    /**
     * Unlike toString, prints t and its causes exactly as Throwable.printStackTrace does, with no
     * message lines added.
     */
    public static String getStackTrace(final Throwable t) {
        if (t == null) throw new IllegalArgumentException("t == null");

        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            t.printStackTrace(pw);
        }

        return sw.toString();
    }

    /**
     * Returns the innermost throwable, or null for null input. A throwable whose cause is itself
     * ends the chain, which keeps the walk from looping. When the innermost one is a
     * BatchUpdateException with a chained next SQLException, that next exception is returned
     * instead; for IOException caused by such a batch exception holding S, the result is S.
     */
    public static Throwable getDeepestCause(Throwable t) {
        if (t == null) return null;
        if (t.getCause() == null) return t;
        if (t.getCause() == t) return t;
        // Starts one level down; the checks above already handled t having no cause or being its
        // own cause.
        Throwable c = t.getCause();
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        if (c instanceof BatchUpdateException) {
            SQLException bue = (SQLException) c;
            if (bue.getNextException() != null) return bue.getNextException();
        }
        return c;
    }

    /**
     * Joins the messages of t and of each cause, top first, with newlines, leaving out null
     * messages and keeping repeats. With no cause the result is t's own message, or "" when it has
     * none, never null. IOException("read failed") caused by EOFException with no message gives
     * "read failed".
     */
    public static String getAllMessages(Throwable t) {
        if (t == null) throw new IllegalArgumentException("t == null");

        String topMessage = t.getMessage();
        if (t.getCause() == null) return topMessage == null ? "" : topMessage;

        final StringJoiner sj = StringJoiner.newSkipMissing("\n");
        if (topMessage != null) sj.add(topMessage);

        Throwable cause = t.getCause();
        while (cause != null) {
            String causeDescription = cause.getMessage();
            if (causeDescription != null) sj.add(causeDescription);
            cause = cause.getCause();
        }
        return sj.toString();
    }

    /**
     * Appends message after a ';' unless it is null or already occurs anywhere in msg as a
     * substring, so "b" is not added to "abc".
     */
    private static void append(StringBuilder msg, String message) {
        if (message == null) return;
        if (msg.indexOf(message) != -1) return;
        msg.append(';').append(message);
    }

    /**
     * t must not be null, because its own message is read before the two-argument overload can
     * check it.
     */
    public static String getMessage(final Throwable t) {
        return getMessage(t.getMessage(), t);
    }

    /**
     * Merges a caller message with the decorated text of t's deepest cause, taking the first
     * matching case below. A message equal to "null" or blank counts as absent. With t null, the
     * message or "no message" is returned.
     */
    public static String getMessage(String message, Throwable t) {

        if (TextUtils.equals(message, "null")) {
            message = null;
        }
        if (message != null && message.isBlank()) {
            message = null;
        }

        if (t == null) return TextUtils.defaultIfNull(message, "no message");
        Throwable deepestCause = ExceptionUtils.getDeepestCause(t);

        // isTooDeep is the decorated text of the deepest cause, not of t itself.
        String isTooDeep = getDecoratedMessage(deepestCause);
        // No usable text at all: report the deepest cause's simple class name and the frame where
        // it was created.
        if (message == null && isTooDeep == null) {
            return deepestCause.getClass().getSimpleName() + " at " + getLocation(deepestCause);
        } else if (message == null && deepestCause.getMessage() == null) {//deepestCause has no message for decorate
            // A decoration built from an empty message either already ends with the location, as
            // for a NullPointerException without message, or ends with a space, as for a plain
            // IOException, giving "Read/Write error at pkg.C.m:12".
            if (isTooDeep.endsWith(getLocation(deepestCause))) return isTooDeep;
            return isTooDeep + "at " + getLocation(deepestCause);
        } else if (isTooDeep == null) {
            return message;
        } else if (message == null) {
            return isTooDeep;
        } else if (isTooDeep.contains(message)) {
            return isTooDeep;
        } else if (message.contains(isTooDeep)) {
            return message;
        } else {
            return message + " " +  isTooDeep;
        }
    }

    /**
     * Picks a phrase by exact runtime class; the == tests mean a subclass such as
     * SocketTimeoutException skips the IOException wording and falls through to the generic naming
     * at the end. t must not be null; a null message is used as "", so an EOFException without
     * message gives "Unexpected end of file " with a trailing space.
     */
    @SuppressWarnings({"HardcodedFileSeparator"})
    private static String getDecoratedMessage(final Throwable t) {
        String msg = TextUtils.defaultIfNull(t.getMessage(), "");
        if (t.getClass() == NoSuchFileException.class) {
            return "File not found " + msg;
        } else if (t.getClass() == FileNotFoundException.class) {
            return "File not found " + msg;
        } else if (t.getClass() == UnknownHostException.class && !msg.isEmpty()) {
            return msg;
        } else if (t.getClass() == EOFException.class) {
            return "Unexpected end of file " + msg;
        } else if (t.getClass() == IOException.class) {
            return "Read/Write error " + msg;
        } else if (t.getClass() == IllegalArgumentException.class) {
            // Argument and state errors use the second stack frame, one level above where the
            // exception was created; for one raised through illegalArgumentWhen or
            // illegalStateWhen that is the method that made the check.
            return "Illegal argument " + msg + " passed at " + getCallerLocation(t);
        } else if (t.getClass() == IllegalStateException.class) {
            return "Illegal method call " + msg + " caused by " + getCallerLocation(t);
        } else if (t.getClass() == NullPointerException.class && t.getMessage() != null) {
            return "Not allowed null pointer " + msg + " passed at " + getCallerLocation(t);
        } else if (t.getClass() == NullPointerException.class) {
            return "Null pointer program error at " + getLocation(t);
        } else if (t.getClass() == IndexOutOfBoundsException.class) {
            return "Index " + msg + " out of bounds program error at " + getLocation(t);
        } else if (t.getClass() == OutOfMemoryError.class) {

            // These memory texts search the whole cause chain via messageContains; without a known
            // phrase, the configured heap size and the failing frame are reported.
            if (messageContains(t, "not enough memory to create image")) {
                return String.format("%s %s", t.getMessage(), getLocation(t));

            }

            if (messageContains(t,"Out of swap space")) {
                return String.format("Configured -Xmx %s should be smaller than the available RAM at the host %s " +
                        "minus non heap memory and memory usage by other processed",
                    ByteSize.toString(MemoryManager.HEAP_SIZE),
                    ByteSize.toString(MemoryManager.OS_RAM_SIZE)
                );
            }



            return "Out of memory "
                    + ByteSize.toString(MemoryManager.HEAP_SIZE)
                    + " last piece of memory claim failed at "
                    + getLocation(t);

        } else if (t.getClass() == StackOverflowError.class) {
            return "Stack overflow program error  " + getLocation(t);
        }

        // Fallback for all other classes: a readable class name plus the message, with the throw
        // site added for runtime exceptions or the SQL state and error code for SQL exceptions.
        String className = classNameToString(t.getClass());
        if (t instanceof RuntimeException) {
            return className + ' ' + msg + " at " + getLocation(t);
        } else if (t instanceof SQLException) {
            return className + ' ' + msg + ", sqlState: " + ((SQLException) t).getSQLState()
                    + ", errorCode: " + ((SQLException) t).getErrorCode();
        } else if (className.isEmpty()) {
            return msg;
        } else {
            return className + ' ' + msg;
        }
    }

    /**
     * Converts a simple class name to words via TextUtils; a trailing " exception" is cut before
     * the first letter is raised, so a converted "socket timeout exception" becomes "Socket
     * timeout".
     */
    private static String classNameToString(final Class clazz) {
        String className = TextUtils.fromCamelToLowerCaseWithSpaces(clazz.getSimpleName());
        if (className.endsWith(" exception")) {
            className = className.substring(0, className.length() - " exception".length());
        }
        return TextUtils.toFirstLetterUppercase(className);
    }

    /**
     * Formats the top frame as class.method:line, or "" when t is null or has no recorded frames.
     * The line number is negative when the frame has no line information.
     */
    private static String getLocation(final Throwable t) {
        if (t == null) return "";
        final StackTraceElement[] elements = t.getStackTrace();
        if (elements.length == 0) return "";
        final StackTraceElement element = elements[0];
        return element.getClassName() + '.' + element.getMethodName() + ':' + element.getLineNumber();
    }

    /**
     * Same format from the second frame, falling back to the first when only one frame exists.
     */
    private static String getCallerLocation(final Throwable t) {
        if (t == null) return "";
        final StackTraceElement[] elements = t.getStackTrace();
        if (elements.length == 0) return "";
        final StackTraceElement element = elements.length > 1 ? elements[1] : elements[0];
        return element.getClassName() + '.' + element.getMethodName() + ':' + element.getLineNumber();
    }

    /**
     * Errors and Exceptions are rethrown unchanged and any other Throwable is wrapped in a plain
     * Exception; ThreadUtils.checkInterrupted runs before any of them leaves.
     */
    public static void rethrowException(final Throwable e) throws Exception {
        ThreadUtils.checkInterrupted();
        if (e instanceof Error) throw (Error) e;
        else if (e instanceof Exception) throw (Exception) e;
        else throw new Exception(e);
    }

    /**
     * A null argument is ignored and failures are logged rather than thrown. An Interruption from
     * close is logged as a program error and ThreadUtils.interrupt is applied to the current
     * thread in its place.
     */
    public static void close(AutoCloseable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Interruption i) {
            log.error("Program error. Close methods are not allowed to throw interruptions %s", i);
            ThreadUtils.interrupt(Thread.currentThread());
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Same policy as close for a Disposable; here the Interruption's stack frames are joined into
     * the log text.
     */
    public static void dispose(Disposable disposable) {
        if (disposable == null) return;
        try {
            disposable.dispose();
        } catch (Interruption i) {
            log.error("Program error. Dispose methods are not allowed to throw interruptions\n%s",
                    TextUtils.join(i.getStackTrace(), '\n'));
            ThreadUtils.interrupt(Thread.currentThread());
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Exceptions from the callback are logged and swallowed; Errors still propagate. Null is a
     * no-op.
     */
    public static void logOnError(nl.ixvodex.util.function.Runnable<Exception> runnable) {
        if (runnable == null) return;
        try {
            runnable.run();
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Exceptions from the callback are discarded; Errors still propagate. Null is a no-op.
     */
    public static void ignore(nl.ixvodex.util.function.Runnable<Exception> runnable) {
        if (runnable == null) return;
        try {
            runnable.run();
        } catch (Exception ignored) {
        }
    }

    /**
     * Exceptions are logged, Errors rethrown, and any other Throwable wrapped in an Error, so no
     * checked exception escapes.
     */
    public static <E extends Throwable> void run(final nl.ixvodex.util.function.Runnable<E> runnable) {
        if (runnable == null) return;
        try {
            runnable.run();
            return;
        } catch (Exception e) {
            log.error(e);
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new Error(throwable);
        }
    }

    /**
     * Runs a callback that may throw checked exceptions where none can be declared: runtime
     * exceptions and Errors pass through unchanged, anything else is wrapped in a
     * RuntimeException, with the interruption check before either throw.
     */
    public static <E extends Throwable> void uncheck(final nl.ixvodex.util.function.Runnable<E> runnable) {
        try {
            runnable.run();
        } catch (RuntimeException | Error e) {
            ThreadUtils.checkInterrupted();
            throw e;
        } catch (Throwable e) {
            ThreadUtils.checkInterrupted();
            throw new RuntimeException(e);
        }
    }

    /**
     * Rethrows whatever the callback throws, checked or not, unwrapped and undeclared, by way of
     * sneakyThrow.
     */
    public static <E extends Throwable> void throwAnyway(final nl.ixvodex.util.function.Runnable<E> runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Supplier form of uncheck that returns the supplied value; a checked failure is wrapped,
     * passed through ThreadUtils.checkInterrupted, and what that returns is thrown.
     */
    public static <T, E extends Throwable> T uncheck(final Supplier<T, E> callable) {
        try {
            return callable.get();
        } catch (RuntimeException | Error e) {
            ThreadUtils.checkInterrupted();
            throw e;
        } catch (Throwable e) {
            throw ThreadUtils.checkInterrupted(new RuntimeException(e));
        }
    }

    /**
     * Throws e itself, even when checked, without the caller declaring it. The return type lets
     * callers write throw sneakyThrow(e) so the compiler sees the path end; the return statement
     * is never reached because sneakyThrow0 always throws.
     */
    public static RuntimeException sneakyThrow(final Throwable e) {
        ExceptionUtils.<RuntimeException>sneakyThrow0(e);
        return new RuntimeException();
    }

    /**
     * Erasure makes the cast to T a no-op at run time, so e leaves unchanged while the compiler,
     * with T bound to RuntimeException by the caller, sees only an unchecked throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow0(final Throwable e) throws T {
        throw (T) e;
    }

    /**
     * True when t or any of its causes has a message containing the text; a null t gives false.
     * message must not be null once some throwable in the chain has a message, since
     * String.contains rejects null.
     */
    public static boolean messageContains(Throwable t, String message) {
        for (Throwable cause=t; cause!=null; cause=cause.getCause()) {
            String msg = cause.getMessage();
            if (msg != null && msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one text matches anywhere in the chain; an empty list of texts gives false.
     */
    public static boolean messageContainsAnyOf(Throwable t, String... messages) {
        for (String message: messages ){
            if (messageContains(t, message)) return true;
        }
        return false;
    }

    /**
     * These guards throw only when the condition is true and format their message only then, so
     * the passing path costs a single test. The new exception goes through
     * ThreadUtils.checkInterrupted and what that returns is thrown.
     */
    public static void illegalStateWhen(final boolean condition) throws IllegalStateException {
        if (!condition) return;
        throw ThreadUtils.checkInterrupted(new IllegalStateException());
    }

    public static void illegalStateWhen(final boolean condition, final String message) throws IllegalStateException {
        if (!condition) return;
        throw ThreadUtils.checkInterrupted(new IllegalStateException(message));
    }

    public static void illegalStateWhen(final boolean condition, final String format, Object arg0) throws IllegalStateException {
        if (!condition) return;
        throw ThreadUtils.checkInterrupted(new IllegalStateException(String.format(format, arg0)));
    }

    public static void illegalStateWhen(final boolean condition, final String format, Object arg0, Object arg1) throws IllegalStateException {
        if (!condition) return;
        throw ThreadUtils.checkInterrupted(new IllegalStateException(String.format(format, arg0, arg1)));
    }

    public static void illegalStateWhen(final boolean condition, final String format, Object... args) throws IllegalStateException {
        if (!condition) return;
        throw ThreadUtils.checkInterrupted(new IllegalStateException(String.format(format, args)));
    }

    /**
     * Throws when the value reports itself as None, such as ExtendedThreadGroup.NONE; a null value
     * throws NullPointerException.
     */
    public static void illegalStateWhenNone(final None none, final String message) throws IllegalStateException {
        if (!none.isNone()) return;
        throw ThreadUtils.checkInterrupted(new IllegalStateException(message));
    }

    /**
     * Same pattern as illegalStateWhen, raising IllegalArgumentException instead.
     */
    public static void illegalArgumentWhen(final boolean b, final String format, Object arg0) throws IllegalArgumentException {
        if (!b) return;
        throw ThreadUtils.checkInterrupted(new IllegalArgumentException(String.format(format, arg0)));
    }

    public static void illegalArgumentWhen(final boolean b, final String format, Object... args) throws IllegalArgumentException {
        if (!b) return;
        throw ThreadUtils.checkInterrupted(new IllegalArgumentException(String.format(format, args)));
    }

    public static void illegalArgumentWhen(final boolean b, final String message) throws IllegalArgumentException {
        if (!b) return;
        throw ThreadUtils.checkInterrupted(new IllegalArgumentException(message));
    }

    /**
     * IOException guards; the int and long overloads take primitives that are boxed only when the
     * message is formatted.
     */
    public static void ioExceptionWhen(final boolean b) throws IOException {
        if (!b) return;
        throw ThreadUtils.checkInterrupted(new IOException());
    }

    public static void ioExceptionWhen(final boolean b, final String message) throws IOException {
        if (!b) return;
        throw ThreadUtils.checkInterrupted(new IOException(message));
    }

    public static void ioExceptionWhen(final boolean b, final String format, Object arg0) throws IOException {
        if (!b) return;
        throw ThreadUtils.checkInterrupted(new IOException(String.format(format, arg0)));
    }

    public static void ioExceptionWhen(final boolean b, final String format, int arg0) throws IOException {
        if (!b) return;
        throw ThreadUtils.checkInterrupted(new IOException(String.format(format, arg0)));
    }

    public static void ioExceptionWhen(final boolean b, final String format, Object arg0, Object arg1) throws IOException {
        if (!b) return;
        throw ThreadUtils.checkInterrupted(new IOException(String.format(format, arg0, arg1)));
    }

    @SuppressWarnings("boxing")
    public static void ioExceptionWhen(final boolean b, final String format, int arg0, Object arg1) throws IOException {
        if (!b) return;
        throw ThreadUtils.checkInterrupted(new IOException(String.format(format, arg0, arg1)));
    }

    @SuppressWarnings("boxing")
    public static void ioExceptionWhen(final boolean b, final String format, Object arg0, int arg1) throws IOException {
        if (!b) return;
        throw new IOException(String.format(format, arg0, arg1));
    }

    @SuppressWarnings("boxing")
    public static void ioExceptionWhen(final boolean b, final String format, int arg0, int arg1) throws IOException {
        if (!b) return;
        throw ThreadUtils.checkInterrupted(new IOException(String.format(format, arg0, arg1)));
    }

    public static void ioExceptionWhen(final boolean b, final String format, Object arg0, long arg1) throws IOException {
        if (!b) return;
        throw new IOException(String.format(format, arg0, arg1));
    }

    public static void ioExceptionWhen(final boolean b, final String format, Object... args) throws IOException {
        if (!b) return;
        throw ThreadUtils.checkInterrupted(new IOException(String.format(format, args)));
    }

    /**
     * The supplier is called only when the check fails and the exception it returns is thrown; the
     * supplier may also throw E itself.
     */
    public static <E extends Throwable> void requireFalse(final boolean condition, final Supplier<E, E> exceptionSupplier) throws E {
        if (condition) throw exceptionSupplier.get();
    }

    /**
     * Mirror of requireFalse: throws when the condition is false.
     */
    public static <E extends Throwable> void requireTrue(final boolean condition, final Supplier<E, E> exceptionSupplier) throws E {
        if (!condition) throw exceptionSupplier.get();
    }

}

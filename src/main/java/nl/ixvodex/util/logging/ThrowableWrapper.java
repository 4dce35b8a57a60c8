package nl.ixvodex.util.logging;

/**
 * Carries a throwable as a log message parameter. FastLayout finds it among the parameters and
 * writes the stack trace of its deepest cause.
 */
public final class ThrowableWrapper {
	private final Throwable throwable;

	public ThrowableWrapper(Throwable throwable) {
		this.throwable = throwable;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	@Override
	public String toString() {
		return String.valueOf(throwable);
	}
}

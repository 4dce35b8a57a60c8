package nl.ixvodex.util.process;

/**
 * A Process that can also be waited on for a limited time.
 */
public abstract class ExtendedProcess extends Process {

	/**
	 * Waits until the process has ended or timeOutMillis has passed, whichever comes first, and
	 * returns quietly in both cases. Long.MAX_VALUE waits without limit.
	 */
	public abstract void waitFor(long timeOutMillis) throws InterruptedException;
}

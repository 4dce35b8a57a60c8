/*
 * Tracks a deadline as an absolute System.nanoTime value. start turns a duration in milliseconds
 * into that deadline, and the query methods compare it with the current clock. The sentinels
 * Long.MAX_VALUE (never expires) and Long.MIN_VALUE (already expired) are answered without reading
 * the clock. Every query and every start first calls checkUnitTestTimeout. That method throws an
 * AssertionError once the shared static deadline set by setUnitTestTimeoutMillis has passed.
 */
package nl.ixvodex.util;

import java.util.concurrent.TimeoutException;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class Timeout {

	/**
	 * Its deadline Long.MAX_VALUE is the sentinel that the query methods treat as never expiring.
	 */
	public static final Timeout INFINITE = new Timeout(Long.MAX_VALUE, Long.MAX_VALUE);

	/**
	 * Its deadline Long.MIN_VALUE is the sentinel for already expired; its 0 millis is what
	 * toString prints.
	 */
	public static final Timeout EXPIRED = new Timeout(0, Long.MIN_VALUE);
	/**
	 * Long.MAX_VALUE means no unit test deadline is set; the field is shared by all threads.
	 */
	private static volatile long unitTestTimeoutNanoTime = Long.MAX_VALUE;
	private static volatile long unitTestTimeoutMillis = Long.MAX_VALUE;

	public static void setUnitTestTimeoutMillis(final long unitTestTimeoutMillis) {
		// The deadline is now plus millis times 1,000,000 nanos, e.g. 2000 ms gives now +
		// 2,000,000,000.
		Timeout.unitTestTimeoutNanoTime = MathUtils.inc(System.nanoTime(), MathUtils.multiply(1000000L, unitTestTimeoutMillis));
		Timeout.unitTestTimeoutMillis = unitTestTimeoutMillis;
	}
	
	public static void checkUnitTestTimeout() {
		// Reading the volatile field once makes both tests below use the same value.
		final long unitTestTimeoutNanoTime = Timeout.unitTestTimeoutNanoTime;
		if (unitTestTimeoutNanoTime == Long.MAX_VALUE) {
			return;
		}
		if (unitTestTimeoutNanoTime>System.nanoTime()) {
			return;
		}
		throw new AssertionError(String.format("unit test timed out after %s, you can set the time out with TestSupport testSupport = new TestSupport(10 *TimeUnit.MINUTE_MILLIS)", TimeSpan.formatTimeSpan(Timeout.unitTestTimeoutMillis)));
		
	}

	public static Timeout start(final long millis) {
		checkUnitTestTimeout();
		// Zero or negative durations give the EXPIRED sentinel without reading the clock.
		if (millis <= 0) {
			return EXPIRED;
		}
		if (millis == Long.MAX_VALUE) {
			return INFINITE;
		}
		final long nanoTime = System.nanoTime();
		final long timeoutNanoTime = MathUtils.inc(nanoTime, MathUtils.multiply(1000000L, millis));
		// A sum that reaches Long.MAX_VALUE returns the INFINITE instance itself, so the identity
		// test in limitMillis still recognises it.
		if (timeoutNanoTime == Long.MAX_VALUE) {
			return INFINITE;
		}
		return new Timeout(millis, timeoutNanoTime);
	}

	private final long timeoutMillis;
	private final long timeoutNanoTime;


	private Timeout(final long timeoutMillis, final long timeoutNanoTime) {

		this.timeoutMillis = timeoutMillis;
		this.timeoutNanoTime = timeoutNanoTime;
	}

	public boolean isTimeLeft() {
		return !isExpired();
	}

	public boolean isExpired() {
		checkUnitTestTimeout();
		if (timeoutNanoTime == Long.MIN_VALUE) {
			return true;
		}
		if (timeoutNanoTime == Long.MAX_VALUE) {
			return false;
		}
		return timeoutNanoTime < System.nanoTime();
	}

	public void throwTimeoutExceptionIfExpired() throws TimeoutException {
		if (isTimeLeft()) {
			return;
		}
		throw new TimeoutException(String.format("Timeout after %s", this));
	}

	public long getTimeLeftMillis() {
		checkUnitTestTimeout();
		if (timeoutNanoTime == Long.MAX_VALUE) {
			return Long.MAX_VALUE;
		}
		if (timeoutNanoTime == Long.MIN_VALUE) {
			return 0;
		}
		// Integer division truncates, e.g. 1,999,999 ns left gives 1 ms; a past deadline is
		// clamped to 0.
		return Math.max(0, (timeoutNanoTime - System.nanoTime()) / 1000000L);
	}

	public long getTimeLeftNanos() {
		checkUnitTestTimeout();
		if (timeoutNanoTime == Long.MAX_VALUE) {
			return Long.MAX_VALUE;
		}
		if (timeoutNanoTime == Long.MIN_VALUE) {
			return 0;
		}
		return Math.max(0, timeoutNanoTime - System.nanoTime());
	}

	/**
	 * Returns a {@link Timeout} with {@link #getTimeLeftMillis()} no more than specified limit. If timeout is {@link #EXPIRED} than new timeout is EXPIRED. If timeout is
	 * {@link #INFINITE} than new timeout is started with the limit.
	 */
	public Timeout limitMillis(final long maxTimeLeftMillis) {
		checkUnitTestTimeout();
		if (this == EXPIRED) {
			return EXPIRED;
		}
		if (this == INFINITE) {
			return start(maxTimeLeftMillis);
		}
		// Within the limit the same deadline is kept, e.g. 500 ms left with limit 1000 returns
		// this, while 5000 ms left restarts at 1000.
		final long timeLeftMillis = getTimeLeftMillis();
		if (timeLeftMillis <= maxTimeLeftMillis) {
			return this;
		}
		return start(maxTimeLeftMillis);
	}

	@Override
	public String toString() {
		// This formats the duration given to start, not the time left.
		return TimeSpan.formatTimeSpanWithBrokenSeconds(timeoutMillis);
	}

}

/*
 * A reusable on/off guard: set() switches it on and returns this only if it was off, otherwise
 * null, and close() switches it off, so runOn skips nested calls.
 */
package nl.ixvodex.util;

public class AutoOff implements AutoCloseable {

  private boolean flag;

  public AutoOff()
  {
    flag = false;
  }

  public AutoOff set() {
    if (flag) return null;
    flag = true;
    return this;
  }

  public boolean isSet() {
    return flag;
  }

  public <E extends Throwable> void runOn(nl.ixvodex.util.function.Runnable<E> runnable) throws E {
    if (flag) return;

    try (AutoOff autoOff = set()) {
      runnable.run();
    }
  }

  public void close() {
    flag = false;
  }

  @Override
  public String toString() {
    return flag ? "on" : "off";
  }
}

package nl.ixvodex.util;

import javax.annotation.concurrent.Immutable;

/**
 * Interface to objects which can provide a key instance by which the object can efficiently be compared. The key
 * object must implement both hashCode and equals such that x.equals(y) == (x.toKey().equals(y.toKey()) as long example
 * code explains.
 * <p>
 * This interface is merely present to serve as a marker interface and to document the underlying concept properly.
 * Be aware that generally the concept of equality in your code is broken into two separate properties: Object equality
 * (defined by {@link #equals(Object)} and {@link #hashCode()}, see documentation of {@link Object#hashCode()}) and (in
 * case of {@link Keyable}) identity of the object defined by object inequality and equality of their {@link Key}
 * instances.
 * <p>
 * Note: this interface is merely present for convenience such that java http://docs.oracle.com/javase/7/docs/api/java/util/Map
 * .html java.util.Map integrity can be maintained properly.
 * <p>
 * Implementations of this interface should be immutable with respect to properties used in the
 * {@link #toKey()} method. See also {@link Key} for that side of the relation ship.
 * <p>
 * Example: The following is wrong:<br/>
 * <code>
 * class Pair implements {} { public final double x; public final double y; public Pair(double x, double y) { this.x =
 * x; this.y = y; }
 * <p/>
 * public boolean equals(Object obj) { if(obj instanceof Pair) { Pair other = (Pair) obj; return this.x == other.x ||
 * this.y == other.y; } return false; }
 * <p/>
 * public int hashCode() { return Double.hashCode(this.x) ^ Double.hashCode(this.y); } } </code> This is correct:<br/>
 * <code>
 * class Pair { public final double x; public final double y; public Pair(double x, double y) { this.x = x; this.y = y;
 * }
 * <p/>
 * public PairKey toKey() { return new Key(); }
 * <p/>
 * private class Key() { @Override public boolean equals(Object obj) { if(obj instanceof Key) { Key other = (Key) obj;
 * return this.pair.x == other.pair.x || this.pair.y == other.pair.y; } return false; }
 * <p/>
 * @Override public int hashCode() { return Double.hashCode(pair.x) ^ Double.hashCode(pair.y); } } } </code>
 */
@Immutable
public interface Keyable
{
    /**
     * Returns the key that defines this object's identity. Objects with equal keys denote the same
     * entity even when equals differs. The key may depend only on properties that do not change,
     * or maps holding it lose track of the entry.
     */
    public Key toKey();
}

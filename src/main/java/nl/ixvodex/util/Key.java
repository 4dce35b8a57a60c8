package nl.ixvodex.util;

import javax.annotation.concurrent.Immutable;

/**
 * Interface to objects which provide an equals and hashCode method and which can thereby be used as a key in (Hash
 * table) maps. This interface is merely present for convenience such that java http://docs.oracle.com/javase/7/docs/api/java/util/Map
 * .html java.util.Map integrity can be maintained better.
 * <p>
 * Note that when implementing both the equals and hashCode method need to be implemented consistent to each other in parts of the hash table.
 * <p>
 * Implementations of this interface should be immutable with respect to properties used in any implementation of the
 * {@link #equals(Object)} or {@link #hashCode()} method. See also {@link Keyable} for that side of the relation ship.
 */
@Immutable
public interface Key extends MemorySizeProvider
{
    /**
     * Shared Clasz token for Key, so callers reuse one instance instead of calling Clasz.get each
     * time, for example to create typed arrays.
     */
    public static final Clasz<Key> clasz = Clasz.get(Key.class);
}

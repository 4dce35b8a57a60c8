package nl.ixvodex.util;

/**
 * Implemented by objects that have a unique long key identifying the instance, see
 * {@link IdentityKey#from(IdentityKeyProvider)}.
 */
public interface IdentityKeyProvider {
    long getIdentityKey();
}

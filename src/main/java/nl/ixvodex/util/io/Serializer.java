package nl.ixvodex.util.io;

/**
 * Marker interface for serializers of a specific content type.
 */
public interface Serializer<C> {
}

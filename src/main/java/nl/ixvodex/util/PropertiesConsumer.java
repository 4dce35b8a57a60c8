package nl.ixvodex.util;

/**
 * Implemented by objects (e.g. parsers and serializers) that accept configuration properties.
 */
public interface PropertiesConsumer {
    void setProperties(Properties properties);
}

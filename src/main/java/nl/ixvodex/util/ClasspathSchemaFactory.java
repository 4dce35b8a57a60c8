/*
 * Compiles XML Schemas found on the classpath next to clz under schemaDir and caches each compiled
 * Schema by file name. A JAXP schema factory is created once per thread. It rejects DOCTYPE
 * declarations, blocks external DTD and schema access by protocol, and uses resourceResolver, so
 * schemas referenced from one file are read from the same classpath directory.
 */
package nl.ixvodex.util;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;

import nl.ixvodex.util.io.AutoCloseOnFailure;
import nl.ixvodex.util.io.FastBufferedInputStream;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

public final class ClasspathSchemaFactory implements SchemaFactory {
    private final Cache<String, Schema> schemaCache = new Cache<>();
    /**
     * A JAXP SchemaFactory is not required to be thread-safe, so each thread keeps its own while
     * compiled schemas are shared.
     */
    private final ThreadLocalCache<javax.xml.validation.SchemaFactory> schemaFactoryCache = new ThreadLocalCache<>();
    private final Class<?> clz;
    private final String schemaDir;
    private final LSResourceResolver resourceResolver = new LSResourceResolver() {
        @Override
        public LSInput resolveResource(final String type, final String namespaceURI, final String publicId, final String systemId, final String baseURI) {
            try (AutoCloseOnFailure<InputStream> auc = new AutoCloseOnFailure<>(clz.getResourceAsStream(schemaDir + systemId))) {
                // Throwing instead of returning null stops the parser from falling back to its
                // default resolution of systemId.
                if (auc.isNull())
                    throw new RuntimeException("cannot find schema " + systemId + " in classpath");

                final LSInput input = new DOMInputImpl(publicId, systemId, baseURI, FastBufferedInputStream.create(auc.get(), baseURI), StandardCharsets.UTF_8.name());
                return auc.markSuccessful(input);
            }
        }
    };

    public ClasspathSchemaFactory(final Class<?> clz, final String schemaDir) {
        this.clz = clz;
        this.schemaDir = schemaDir;
        schemaCache.skipForClearAllWhenUnitTestRunning();
    }

    @Override
    public Schema getSchema(final String schemaFileName) throws SAXException {
        final Schema cachedSchema = this.schemaCache.get(schemaFileName);
        if (cachedSchema != null)
            return cachedSchema;

        // Class.getResource resolves a path without a leading slash relative to the package of
        // clz.
        final URL url = clz.getResource(schemaDir + schemaFileName);
        if (url == null)
            throw new SAXException("schema " + schemaFileName + " not found in classpath");
        try (ThreadDecoration td = ThreadUtils.registerThread()) {
            final Schema schema = getSchemaFactory().newSchema(url);
            return schemaCache.cache(schemaFileName, schema, MemorySizeUtils.sizeOf(schema, resourceResolver));
        } catch (final SAXException e) {
            // A missing file surfaces as SAXException, while a schema that fails to compile
            // becomes an unchecked exception carrying its URL and the parser message.
            throw new RuntimeException("Corrupt schema " + schemaFileName + " in classpath" + '\n' + url + '\n' + e.getMessage(), e);
        }
    }

    private javax.xml.validation.SchemaFactory getSchemaFactory() {
        javax.xml.validation.SchemaFactory factory = schemaFactoryCache.get();
        if (factory != null)
            return factory;
        try {
            // Naming the implementation class and loader selects the JDK's built-in Xerces schema
            // factory directly instead of searching for a provider.
            factory = javax.xml.validation.SchemaFactory.newInstance(
                    XMLConstants.W3C_XML_SCHEMA_NS_URI,
                    "com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory",
                    ClasspathSchemaFactory.class.getClassLoader());
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Empty strings allow no protocol for external DTDs or for schemas pulled in by import
            // and include.
            factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
        factory.setResourceResolver(resourceResolver);
        schemaFactoryCache.set(factory, 12L);
        return factory;
    }
}

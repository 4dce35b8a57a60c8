package nl.ixvodex.util;

import javax.xml.validation.Schema;

import org.xml.sax.SAXException;

/**
 * Gives the XML schema for a schema file name, e.g. "pi_timeseries.xsd".
 */
public interface SchemaFactory {
    /**
     * @throws SAXException when the schema can not be found
     */
    Schema getSchema(String schemaFileName) throws SAXException;
}

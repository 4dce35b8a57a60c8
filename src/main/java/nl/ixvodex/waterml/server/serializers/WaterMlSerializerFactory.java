/*
 * Maps a request type to a new serializer instance, which matters because the serializers keep
 * their writer and content in fields during a call.
 */
package nl.ixvodex.waterml.server.serializers;

import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.waterml.server.RequestType;
import nl.ixvodex.waterml.timeseriesserializers.WaterMlTimeSeriesSerializer;

public class WaterMlSerializerFactory {

    private WaterMlSerializerFactory() {
    }

    public static XmlSerializer getSerializer(RequestType type) {
        if (type == RequestType.GetCapabilities) {
            return new WaterMlCapabilitiesSerializer();
        } else if (type == RequestType.GetObservation) {
            return new WaterMlTimeSeriesSerializer();
        } else if (type == RequestType.GetFeature) {
            return new WaterMlFeaturesSerializer();
        }
        // Types other than the three handled here raise this exception, and a null type raises a
        // NullPointerException from toString().
        throw new UnsupportedOperationException("Unsupported request type " + type.toString());
    }
}

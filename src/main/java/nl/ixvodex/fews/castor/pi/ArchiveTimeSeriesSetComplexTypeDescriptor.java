package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ArchiveTimeSeriesSetComplexType: the PI element "timeSeriesSet", its
 * attributes and child elements in schema order.
 */
public class ArchiveTimeSeriesSetComplexTypeDescriptor extends PiDescriptor {

    public ArchiveTimeSeriesSetComplexTypeDescriptor() {
        super(ArchiveTimeSeriesSetComplexType.class, "timeSeriesSet");
        element("moduleInstanceId");
        element("parameterId");
        elements("qualifierId");
        elements("locationId");
        element("timeSeriesType");
        container("archiveTimeSeriesSetComplexTypeChoice");
        element("aggregationPeriod");
        element("ensembleId");
    }
}

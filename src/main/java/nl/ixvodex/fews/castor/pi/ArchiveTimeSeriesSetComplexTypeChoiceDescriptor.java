package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ArchiveTimeSeriesSetComplexTypeChoice: the PI element
 * "archiveTimeSeriesSetComplexTypeChoice", its attributes and child elements in schema order.
 */
public class ArchiveTimeSeriesSetComplexTypeChoiceDescriptor extends PiDescriptor {

    public ArchiveTimeSeriesSetComplexTypeChoiceDescriptor() {
        super(ArchiveTimeSeriesSetComplexTypeChoice.class, "archiveTimeSeriesSetComplexTypeChoice");
        element("timeStep");
        element("timeStepId");
    }
}

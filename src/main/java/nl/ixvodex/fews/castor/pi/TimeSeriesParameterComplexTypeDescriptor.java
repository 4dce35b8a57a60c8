package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of TimeSeriesParameterComplexType: the PI element "parameter".
 */
public class TimeSeriesParameterComplexTypeDescriptor extends PiDescriptor {

    public TimeSeriesParameterComplexTypeDescriptor() {
        super(TimeSeriesParameterComplexType.class, "parameter");
    }
}

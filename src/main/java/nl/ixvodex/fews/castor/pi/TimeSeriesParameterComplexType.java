package nl.ixvodex.fews.castor.pi;

/**
 * One entry of a TimeSeriesParametersComplexType.
 */
public class TimeSeriesParameterComplexType implements java.io.Serializable {

    public TimeSeriesParameterComplexType() {
        super();
    }
}

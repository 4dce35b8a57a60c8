package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ModelParameterComplexTypeChoice: the value elements of a model parameter,
 * of which one is present.
 */
public class ModelParameterComplexTypeChoiceDescriptor extends PiDescriptor {

    public ModelParameterComplexTypeChoiceDescriptor() {
        super(ModelParameterComplexTypeChoice.class, "modelParameterComplexTypeChoice");
        element("dblValue");
        element("intValue");
        element("boolValue");
        element("stringValue");
        element("dateTimeValue");
        element("table");
    }
}

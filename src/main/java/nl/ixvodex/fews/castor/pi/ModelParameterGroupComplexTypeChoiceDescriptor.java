package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of ModelParameterGroupComplexTypeChoice: the PI element
 * "modelParameterGroupComplexTypeChoice", its attributes and child elements in schema order.
 */
public class ModelParameterGroupComplexTypeChoiceDescriptor extends PiDescriptor {

    public ModelParameterGroupComplexTypeChoiceDescriptor() {
        super(ModelParameterGroupComplexTypeChoice.class, "modelParameterGroupComplexTypeChoice");
        elements("parameter");
        elements("ensemble");
    }
}

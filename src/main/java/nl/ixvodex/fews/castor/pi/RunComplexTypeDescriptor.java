/*
 * Describes the PI run element to Castor: the class it binds to, one version attribute, and the
 * child elements in the order of the calls below.
 */
package nl.ixvodex.fews.castor.pi;

/**
 * Castor descriptor of RunComplexType: the PI element "Run", its attributes and child elements in
 * schema order.
 */
public class RunComplexTypeDescriptor extends PiDescriptor {

    public RunComplexTypeDescriptor() {
        super(RunComplexType.class, "Run");
        attribute("version");
        element("logLevel");
        element("timeZone");
        element("startDateTime");
        element("endDateTime");
        element("time0");
        element("lastObservationDateTime");
        element("workDir");
        // Input and output file entries use elements(...) rather than element(...), the form used
        // elsewhere in this document for children held as lists. Keep each call in its place,
        // since the order of the calls is the order of the children.
        elements("inputParameterFile");
        elements("inputStateDescriptionFile");
        elements("inputTimeSeriesFile");
        elements("inputMapStackFile");
        elements("inputNetcdfFile");
        elements("inputLongitudinalProfilesFile");
        element("outputDiagnosticFile");
        element("outputStateDescriptionFile");
        elements("outputTimeSeriesFile");
        elements("outputMapStackFile");
        elements("outputNetcdfFile");
        elements("outputLongitudinalProfilesFile");
        element("properties");
    }
}

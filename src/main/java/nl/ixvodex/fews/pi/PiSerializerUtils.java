package nl.ixvodex.fews.pi;

import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.timeseries.TimeStep;

/**
 * Small StAX helpers shared by the PI writers.
 */
public final class PiSerializerUtils {

    private PiSerializerUtils() {
    }

    /**
     * Writes &lt;name&gt;text&lt;/name&gt;; the same as XmlUtils.writeElement.
     */
    public static void writeElement(XMLStreamWriter writer, String name, String text) throws XMLStreamException {
        XmlUtils.writeElement(writer, name, text);
    }

    /**
     * Writes &lt;timeStep unit=".." multiplier=".." divider=".." times=".." minutes=".."/&gt; with
     * the attributes PiCastorUtils.getPiTimeStepCastorObject gives for this time step and version;
     * PiCastorUtils.createTimeStepFromPiCastorAndStartTime reads them back.
     */
    public static void writeTimeStep(XMLStreamWriter writer, TimeStep timeStep, TimeZone timeZone, PiVersion version) throws XMLStreamException {
        TimeStepComplexType piTimeStep = PiCastorUtils.getPiTimeStepCastorObject(timeStep, timeZone, version);
        writer.writeEmptyElement("timeStep");
        if (piTimeStep.getUnit() != null) writer.writeAttribute("unit", piTimeStep.getUnit().toString());
        if (piTimeStep.hasMultiplier()) writer.writeAttribute("multiplier", String.valueOf(piTimeStep.getMultiplier()));
        if (piTimeStep.hasDivider()) writer.writeAttribute("divider", String.valueOf(piTimeStep.getDivider()));
        if (piTimeStep.getTimes() != null) writer.writeAttribute("times", piTimeStep.getTimes());
        if (piTimeStep.getMinutes() != null) writer.writeAttribute("minutes", piTimeStep.getMinutes());
    }
}

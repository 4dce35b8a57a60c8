package nl.ixvodex.fews.pi.modifiers;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.ixvodex.util.timeseries.TimeStep;

/**
 * The configured time steps by id. Modifiers may name a time step by its id instead of giving it
 * inline: the reader looks the id up with get, the writer writes the id that getConfiguredId finds.
 */
public class TimeStepsResource {
    private final Map<String, TimeStep> timeSteps;

    public TimeStepsResource(Map<String, TimeStep> timeSteps) {
        this.timeSteps = new LinkedHashMap<>(timeSteps);
    }

    /**
     * Null for an unknown id.
     */
    public TimeStep get(String id) {
        return timeSteps.get(id);
    }

    /**
     * The id of the first configured time step equal to the given one, or null when it is not
     * configured.
     */
    public String getConfiguredId(TimeStep timeStep) {
        for (Map.Entry<String, TimeStep> entry : timeSteps.entrySet()) {
            if (entry.getValue().equals(timeStep)) return entry.getKey();
        }
        return null;
    }
}

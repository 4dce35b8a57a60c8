package nl.ixvodex.util.timeseries;

import java.io.IOException;

import nl.ixvodex.util.io.FastDataInputStream;

public interface TimeStepUnmarshaller {
   /**
    * Reads a time step that was written by TimeStep.marshal.
    */
   TimeStep unmarshal(FastDataInputStream fastDataInputStream) throws IOException;
}

/*
 * Parses a parameters XML source into a Castor ParametersComplexType as soon as a reader is
 * constructed, and builds PiParameters from that parsed object each time read is called. The file
 * and text constructors leave the owner name empty, while the owner-name constructor requires a
 * non-empty owner and a file that exists.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.fews.castor.pi.ParametersComplexType;

/**
 * Reads a PI PARAMETERS XML file, containing the parameters and parameter values
 * of a hydrological process (module), into {@link PiParameters}.
 */
@Deprecated
public class PiParametersReader {
    // Instance variables
    private String ownerName;
    private ParametersComplexType parametersComplexType;

    /**
     * Parsing happens here, so unmarshalling errors surface from the constructor rather than from
     * read.
     */
    public PiParametersReader(File parameterFile)throws IOException {
        if (parameterFile == null)
            throw new NullPointerException("Argument configFile missing");
        if (!parameterFile.exists())
            throw new IllegalArgumentException("Config file does not exist: " + parameterFile.getPath());

        this.ownerName = "";
        this.parametersComplexType = PiCastorUtils.unmarshal(parameterFile, ParametersComplexType.class);
    }

    /**
     * No existence check is made: the XML comes from the string, and xmlFile is only passed on to
     * the unmarshaller.
     */
    public PiParametersReader(String xmlText, String xmlFile) throws IOException {
        if (xmlText == null)
            throw new NullPointerException("Argument xmlText missing");

        this.ownerName = "";
        this.parametersComplexType = PiCastorUtils.unmarshal(xmlText, xmlFile, ParametersComplexType.class);
    }

    public PiParametersReader(String ownerName, File fileParameters) throws IOException {
        if (fileParameters == null)
            throw new IllegalArgumentException("Argument 'piParametersFile' missing");
        if (ownerName == null)
            throw new IllegalArgumentException("Argument 'ownerName' missing");

        // Unlike the single-file constructor, a missing file is reported here as IOException.
        if (!fileParameters.exists()){
            throw new  IOException("Parameters file does not exist: "+fileParameters.getAbsolutePath());
        }
        if ( ownerName.length( ) == 0 ) {
            throw new IOException("Owner name is empty");
        }

        this.ownerName = ownerName;
        this.parametersComplexType = PiCastorUtils.unmarshal(fileParameters, ParametersComplexType.class);
    }


    /**
     * Each call builds a new PiParameters from the same parsed object.
     */
    public PiParameters read() throws  IOException{
        return PiParameters.createFromCastor(this.ownerName, this.parametersComplexType);
    }

    public String getDescription() {
        String description=null;
        // Returns null only when no parsed object is held.
        if (this.parametersComplexType != null) {
            description= this.parametersComplexType.getDescription();
        }
        return description;
    }


    public void close() {
    }
}

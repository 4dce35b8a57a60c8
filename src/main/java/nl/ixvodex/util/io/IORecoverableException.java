/*
 * IOException subtype with the four usual constructor forms, each passing its arguments straight
 * to IOException; it adds no state or behaviour.
 */
package nl.ixvodex.util.io;

import java.io.IOException;

public class IORecoverableException extends IOException {
    
    public IORecoverableException(){
        super();
    }

    public IORecoverableException(final String message){
        super(message);
    }

    public IORecoverableException(final String message, final Throwable cause){
        super(message, cause);
    }

    public IORecoverableException(final Throwable cause){
        super(cause);
    }

}

/*
 * Lists the four states, each with a byte flag from 0 to 3.
 */
package nl.ixvodex.util.timeseries;

public enum States {
    STATE_NORMAL(0),
    STATE_DRIED(1),
    STATE_INUNDATED(2),
    STATE_ICE(3),
    ;

    private final byte byteFlag;

    States(final int byteFlag) {
        this.byteFlag = (byte) byteFlag;
    }

    public byte toByte() {
        return byteFlag;
    }

}

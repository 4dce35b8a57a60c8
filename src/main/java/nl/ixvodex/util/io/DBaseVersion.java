/*
 * Maps three dBase version names to the integer codes that getVersion returns.
 */
package nl.ixvodex.util.io;

/**
 * Record of DBase file versions.
 */
public enum DBaseVersion {

    IV(0x03),
    VII(0x07),
    FOX_PRO(0x08),
    ;

    private final int version;

    private DBaseVersion(final int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}

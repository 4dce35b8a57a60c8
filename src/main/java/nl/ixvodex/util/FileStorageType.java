package nl.ixvodex.util;

/**
 * An enumeration of storage types that a path can have.
 */
public enum FileStorageType {
	/**
	 * A path has unknown storage type.
	 */
	UNKNOWN(0),
	/**
	 * A drive letter does not exist in the machine.
	 */
	NO_ROOT_DIR(1),
	/**
	 * A path has removable media, such as a floppy disk or a Zip drive.
	 */
    REMOVABLE(2),
	/**
	 * A path has fixed media, such as a hard disk drive or a flash drive.
	 */
    FIXED(3),
	/**
	 * A path has a remote disk drive, such as a mapped network drive.
	 */
    REMOTE(4),
	/**
	 * A path has a CD-ROM drive.
	 */
    CD_ROM(5),
	/**
	 * A path has a ramdisk volume.
	 */
    RAM_DISK(6);


    private static final FileStorageType[] TYPES = FileStorageType.class.getEnumConstants();
	static {
		// getType indexes TYPES by code, so each constant must be declared at the position equal
		// to its code. This is only checked when assertions are enabled.
		for(int i = 0; i<TYPES.length;i++){
			assert TYPES[i].windowsCode == i;
		}
	}

	private final int windowsCode;

	FileStorageType(int windowsCode) {
		this.windowsCode = windowsCode;
	}

	/**
	 * Maps a code straight to its constant, for example 4 to REMOTE.
	 */
	static FileStorageType getType(int code) {
		// codes outside the known range map to UNKNOWN
		if (code < 0) return UNKNOWN;
		if (code >= TYPES.length) return UNKNOWN;
		return TYPES[code];
	}
}

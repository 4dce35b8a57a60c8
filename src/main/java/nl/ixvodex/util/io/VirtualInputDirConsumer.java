package nl.ixvodex.util.io;

/**
 * Implemented by parsers that read further files beside the one they parse, such as the grids of
 * a map stack.
 */
public interface VirtualInputDirConsumer {
    /**
     * Sets the directory the other files are read from.
     *
     * @param virtualInputDir the directory
     */
    void setVirtualInputDir(VirtualInputDir virtualInputDir);
}

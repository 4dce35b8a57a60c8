package nl.ixvodex.util.io;

/**
 * Implemented by serializers that write further files beside the one they serialize, such as the
 * grids of a map stack.
 */
public interface VirtualOutputDirConsumer {
    /**
     * Sets the directory the other files are written to.
     *
     * @param virtualOutputDir the directory
     */
    void setVirtualOutputDir(VirtualOutputDir virtualOutputDir);
}

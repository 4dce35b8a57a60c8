package nl.ixvodex.util.timeseries;

/**
 * Forwards all content to a wrapped handler. While the header is locked, every header a parser
 * sets is replaced by the locked header, so content from several parsers ends up in one series.
 */
public class LockableContentHandler extends TimeSeriesContentHandlerDelay {
    private TimeSeriesHeader lockedHeader = null;
    private boolean headerLocked = false;

    public LockableContentHandler(TimeSeriesContentHandler handler) {
        super(handler, 0L);
    }

    public void setLockedHeader(TimeSeriesHeader lockedHeader) {
        this.lockedHeader = lockedHeader;
    }

    /**
     * Locking requires a locked header.
     */
    public void setHeaderLocked(boolean headerLocked) {
        if (headerLocked && lockedHeader == null) throw new IllegalStateException("First call setLockedHeader(header)");
        this.headerLocked = headerLocked;
    }


    @Override
    public void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header) {
        super.createTimeSeriesHeaderAlias(alias, headerLocked ? lockedHeader : header);
    }

    @Override
    public void setTimeSeriesHeader(TimeSeriesHeader header) {
        // While locked, the series of the last setNewTimeSeriesHeader (the locked header) stays current.
        if (!headerLocked) super.setTimeSeriesHeader(header);
    }

    @Override
    public void setNewTimeSeriesHeader(TimeSeriesHeader header) {
        super.setNewTimeSeriesHeader(headerLocked ? lockedHeader : header);
    }
}

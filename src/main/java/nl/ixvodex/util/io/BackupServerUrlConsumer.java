package nl.ixvodex.util.io;

import java.net.URL;

/**
 * Interface for consumers of backup server URLs.
 */
public interface BackupServerUrlConsumer
{
    /**
     * Configures URLs of one or more backup servers.
     * @param values backup server URLs
     * */
    void setBackupServerUrls(URL[] values);

    /**
     * Sets the connection time-out.
     * @param value the time-out
     * */
    void setConnectionTimeout(int value);
}

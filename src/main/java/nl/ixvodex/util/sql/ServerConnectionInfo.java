package nl.ixvodex.util.sql;

import javax.annotation.concurrent.Immutable;

/**
 * One open connection as the database server reports it: the client host, the operating system
 * user on that host and the application that connected. Any of them is null when the server does
 * not report it.
 */
@Immutable
public final class ServerConnectionInfo {
    private final String hostName;
    private final String osUserName;
    private final String applicationName;

    public ServerConnectionInfo(String hostName, String osUserName, String applicationName) {
        this.hostName = hostName;
        this.osUserName = osUserName;
        this.applicationName = applicationName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getOsUserName() {
        return osUserName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public String toString() {
        return "host: " + hostName + ", os user: " + osUserName + ", application: " + applicationName;
    }
}

/*
 * Holds an array of server connection descriptions with a maximum connection count and answers
 * questions over it. forApplication and forOsUser return new instances holding the matching
 * subset, so the filters can be chained. getOsUserNames and getHostNames return distinct non-null
 * names in no defined order.
 */
package nl.ixvodex.util.sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nl.ixvodex.util.ObjectCounter;
import nl.ixvodex.util.TextUtils;

public class ServerConnectionInfos {
    private final ServerConnectionInfo[] infos;
    private final int maxConnectionCount;

    /**
     * Both values are stored as given; the array is not copied.
     */
    public ServerConnectionInfos(final ServerConnectionInfo[] infos, final int maxConnectionCount) {
        this.infos = infos;
        this.maxConnectionCount = maxConnectionCount;
    }

    public ServerConnectionInfos forApplication(final String applicationName) {
        final List<ServerConnectionInfo> res = new ArrayList<ServerConnectionInfo>();
        for (int i = 0; i < infos.length; i++) {
            final ServerConnectionInfo info = infos[i];
            if (TextUtils.equals(info.getApplicationName(), applicationName))
                res.add(info);
        }

        // The maximum is carried over unchanged, not recomputed for the subset.
        return new ServerConnectionInfos(res.toArray(new ServerConnectionInfo[res.size()]), maxConnectionCount);
    }

    public ServerConnectionInfos forOsUser(final String osUserName) {
        final List<ServerConnectionInfo> res = new ArrayList<ServerConnectionInfo>();
        for (int i = 0; i < infos.length; i++) {
            final ServerConnectionInfo info = infos[i];
            if (TextUtils.equals(info.getOsUserName(), osUserName))
                res.add(info);
        }

        return new ServerConnectionInfos(res.toArray(new ServerConnectionInfo[res.size()]), maxConnectionCount);
    }

    /**
     * Counts connections per non-null OS user, then keeps users with at least minConnectionCount;
     * with infos for a, a and b and a minimum of 2 the result is just a. A minimum of 0 or 1 keeps
     * every user.
     */
    public String[] getOsUserNames(final int minConnectionCount) {
        final ObjectCounter<String> counter = new ObjectCounter<String>(16);
        final Set<String> res = new HashSet<String>();
        for (int i = 0; i < infos.length; i++) {
            final ServerConnectionInfo info = infos[i];
            final String userName = info.getOsUserName();
            if (userName != null) {
                counter.increment(userName);
                res.add(userName);
            }
        }

        Iterator<String> iterator = res.iterator();
        while (iterator.hasNext()) {
            String userName = iterator.next();
            final int count = counter.count(userName);
            if (count >= minConnectionCount)
                continue;
            // Removing through the iterator avoids a ConcurrentModificationException while the set
            // is walked.
            iterator.remove();
        }
        return res.toArray(new String[res.size()]);
    }

    public String[] getHostNames() {
        final Set<String> res = new HashSet<String>();
        for (int i = 0; i < infos.length; i++) {
            final ServerConnectionInfo info = infos[i];
            final String hostName = info.getHostName();
            if (hostName != null)
                res.add(hostName);
        }
        return res.toArray(new String[res.size()]);
    }

    public int getMaxConnectionCount() {
        return maxConnectionCount;
    }

    public int size() {
        return infos.length;
    }

    /**
     * Index runs from 0 to size() - 1; other values throw ArrayIndexOutOfBoundsException.
     */
    public ServerConnectionInfo get(int index) {
        return infos[index];
    }
}

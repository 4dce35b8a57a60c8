/*
 * Read-only view of a log message's ids, event time and text.
 */
package nl.ixvodex.util.logmessage;

public interface LogMessageProvider {
    String getUserId();
    String getTopologyNodeId();
    String getAreaId();
    String getTemplateId();
    long   getEventTime();
    String getText();
}

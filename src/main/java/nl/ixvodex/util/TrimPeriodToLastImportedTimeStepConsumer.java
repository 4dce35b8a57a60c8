/*
 * Receives a last import time and a data feed id through two setters.
 */
package nl.ixvodex.util;

public interface TrimPeriodToLastImportedTimeStepConsumer {
	public void setLastImportTime(long lastImportTime);
	public void setDataFeedId(String dataFeedId);
}

/*
 * Writes the log into numbered files and moves to the next number at each rollover, deleting the
 * lowest numbers to stay under a limit. getCurrentFileName formats the name once and caches it in
 * currentFileName. Rollover purges, returns the cached name, clears the cache and sets nextIndex,
 * so the next getCurrentFileName call formats the following index.
 */
package nl.ixvodex.util.logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.SortedMap;

import org.apache.logging.log4j.core.appender.rolling.AbstractRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.DirectFileRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescription;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescriptionImpl;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.lookup.StrSubstitutor;
import org.apache.logging.log4j.core.util.Integers;

/**
 * Log4j's DirectWriteRolloverStrategy, fixed so that the appender may also name the file it
 * starts in: RollingFileManager refuses a file name together with a DirectWriteRolloverStrategy,
 * while LogUtils resumes writing in the highest existing slot of the pattern. Writes go directly
 * into name.N.txt; at a rollover the next index is used and the oldest files beyond maxFiles are
 * deleted. No compression.
 */
public final class FixedDirectWriteRolloverStrategy extends AbstractRolloverStrategy implements DirectFileRolloverStrategy {
	private static final int DEFAULT_MAX_FILES = 7;

	public static final class Builder implements org.apache.logging.log4j.core.util.Builder<FixedDirectWriteRolloverStrategy> {
		private String maxFiles;
		private Configuration config;

		private Builder() {
		}

		public Builder withMaxFiles(String maxFiles) {
			this.maxFiles = maxFiles;
			return this;
		}

		public Builder withConfig(Configuration config) {
			this.config = config;
			return this;
		}

		@Override
		public FixedDirectWriteRolloverStrategy build() {
			// A missing or negative maxFiles means no limit. A value of 0 or 1 is logged and
			// replaced by 7. Config must be set, because build reads its substitutor.
			int maxIndex = Integer.MAX_VALUE;
			if (maxFiles != null) {
				maxIndex = Integers.parseInt(maxFiles);
				if (maxIndex < 0) {
					maxIndex = Integer.MAX_VALUE;
				} else if (maxIndex < 2) {
					LOGGER.error("Maximum files too small. Limited to " + DEFAULT_MAX_FILES);
					maxIndex = DEFAULT_MAX_FILES;
				}
			}
			return new FixedDirectWriteRolloverStrategy(maxIndex, config.getStrSubstitutor());
		}
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	private final int maxFiles;
	private volatile String currentFileName;
	/**
	 * Stays -1 until the first rollover; until then getCurrentFileName reuses the highest existing
	 * index.
	 */
	private int nextIndex = -1;

	private FixedDirectWriteRolloverStrategy(int maxFiles, StrSubstitutor strSubstitutor) {
		super(strSubstitutor);
		this.maxFiles = maxFiles;
	}

	public int getMaxFiles() {
		return maxFiles;
	}

	/**
	 * Deletes the oldest files until fewer than maxFiles remain and returns the highest index left
	 * (1 when there are none).
	 */
	private int purge(RollingFileManager manager) {
		SortedMap<Integer, Path> eligibleFiles = getEligibleFiles(manager);
		// Example: with maxFiles 3 and files 1 to 5, files 1, 2 and 3 are deleted and 5 is
		// returned. A failed delete stops the loop.
		while (eligibleFiles.size() >= maxFiles) {
			Integer key = eligibleFiles.firstKey();
			try {
				Files.delete(eligibleFiles.get(key));
				eligibleFiles.remove(key);
			} catch (IOException e) {
				LOGGER.error("Unable to delete {}", eligibleFiles.get(key), e);
				break;
			}
		}
		return eligibleFiles.isEmpty() ? 1 : eligibleFiles.lastKey();
	}

	@Override
	public String getCurrentFileName(RollingFileManager manager) {
		if (currentFileName == null) {
			SortedMap<Integer, Path> eligibleFiles = getEligibleFiles(manager);
			// Uses 1 when there are no files and nextIndex after a rollover; otherwise it takes
			// the highest existing index, so a restart resumes in the last file.
			int fileIndex = eligibleFiles.isEmpty() ? 1 : nextIndex > 0 ? nextIndex : eligibleFiles.lastKey();
			StringBuilder buf = new StringBuilder(255);
			manager.getPatternProcessor().setCurrentFileTime(System.currentTimeMillis());
			manager.getPatternProcessor().formatFileName(strSubstitutor, buf, true, fileIndex);
			// Drops a compression suffix such as .gz from the formatted name, so the file is
			// written uncompressed.
			int suffixLength = suffixLength(buf.toString());
			currentFileName = suffixLength > 0 ? buf.substring(0, buf.length() - suffixLength) : buf.toString();
		}
		return currentFileName;
	}

	@Override
	public void clearCurrentFileName() {
		currentFileName = null;
	}

	@Override
	public RolloverDescription rollover(RollingFileManager manager) {
		// Purging comes first, so with files 1 to 3 left the next file is 4. The description
		// carries no actions, because nothing is renamed or compressed.
		int fileIndex = purge(manager);
		String sourceName = getCurrentFileName(manager);
		currentFileName = null;
		nextIndex = fileIndex + 1;
		return new RolloverDescriptionImpl(sourceName, false, null, null);
	}

	@Override
	public String toString() {
		return "FixedDirectWriteRolloverStrategy(maxFiles=" + maxFiles + ')';
	}
}

/*
 * Provides a JUnit rule that isolates each test and enforces cleanup around it. A static block
 * sets up logging, the XML parser and the temp directory once per JVM; the constructor sets a
 * timeout deadline and layers fresh system properties over the originals. starting() fails the
 * test if threads or closeables are left over from earlier, resets caches, locale and time zone,
 * and records the test class and method in static fields. Helpers use those fields to find data,
 * output and share directories. finished() runs registered teardown tasks, then checks for leaked
 * closeables, windows, processes and threads, restores global state, and rethrows the first error.
 */
package nl.ixvodex.util;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.Supplier;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.selector.BasicContextSelector;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;

/**
 * A rule that holds per-test context in static fields, so only one test may run through it at a
 * time; the instance flags only detect a rule applied twice to the same test.
 */
@SuppressWarnings("deprecation")
public final class TestSupport extends TestWatcher {
	static {
		// Set before the first logging call below so log4j sees this selector when it initializes.
		System.setProperty("Log4jContextSelector", BasicContextSelector.class.getName());
		LogUtils.initConsole();
		SystemUtils.load(XmlUtils.class);
		System.setProperty("org.xml.sax.parser", "com.sun.org.apache.xerces.internal.parsers.SAXParser");
		try {
			// Static initializers cannot throw checked exceptions, so a failure here becomes an
			// Error and the class cannot load.
			SystemUtils.initTempDir(new File(System.getProperty("java.io.tmpdir")));
		} catch (IOException e) {
			throw new Error(e.getMessage());
		}
	}

	/**
	 * Runs after the static block above, so the two properties set there are part of this
	 * snapshot. It keeps the live object returned at class load, and later resets install it as
	 * the defaults layer of a new Properties.
	 */
	private static final Properties ORIGINAL_SYSTEM_PROPERTIES = System.getProperties();
	/**
	 * Captured once at class load; starting() and finished() restore these so a test that changes
	 * the default locale or time zone cannot affect the next one.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.getDefault();
	private static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
	public static final File CURRENT_DIR = new File(".").getAbsoluteFile();
	public static final String JUNIT_TEST_SHARE_WINDOWS = "\\\\fileserver.example\\dfs\\Teamcity\\Testdata\\Delft-FEWS\\junit_tests\\";
	public static final String JUNIT_TEST_SHARE_LINUX = "/opt/Testdata/Delft-FEWS/junit_tests/";

	/**
	 * Set in starting() and cleared in finished(); methods that need the current test throw
	 * IllegalStateException while these are null.
	 */
	private static Class testClass = null;
	private static String testMethodName = null;
	private static File testDataDir = null;
	/**
	 * Teardown tasks registered by the running test, closed in reverse order in finished().
	 */
	private static final List<AutoCloseable> autoCloseables = new ArrayList<AutoCloseable>();
	private static File outputDir = null;
	/**
	 * False when deleting the root output directory failed, so finished() deletes only this test's
	 * own directory.
	 */
	private static boolean rootOutputDirWasEmpty = true;

	/**
	 * Guards against JUnit calling starting() or finished() twice on one instance; a second start
	 * is recorded in startedTwice and reported after teardown.
	 */
	private boolean started = false;
	private boolean finished = false;
	private boolean startedTwice = false;

	/** Timeout of 5 minutes */
	public TestSupport() {
		this(300000L);
	}

	/**
	 * Only when the environment variable checked below is set does the deadline become now plus
	 * millis converted to nanoseconds, e.g. 300000 ms gives 300000000000 ns; otherwise
	 * Long.MAX_VALUE means no deadline.
	 */
	public TestSupport(long millis) {
		SystemUtils.load();
		Timeout.setUnitTestTimeoutNanoTime(SystemUtils.getenv("TEAMCITY_PROJECT_NAME") ==
				null ? Long.MAX_VALUE : MathUtils.inc(System.nanoTime(), MathUtils.multiply(1000000L, millis)));

		// The new Properties starts empty and falls back to the originals, so properties set by
		// the previous test do not leak into this one.
		System.setProperties(new Properties(ORIGINAL_SYSTEM_PROPERTIES));
		System.setProperty("extendedDataSource.logUnclosedConnectionStackTrace", "true");

		initLogging();
		SystemUtils.unitTestStarted();
	}

	@Override
	protected void starting(Description description) {
		// A second start on the same instance is only remembered; finished() turns it into an
		// IllegalStateException if no other error occurred.
		if (started) {
			startedTwice = true;
			return;
		}
		started = true;

		try {
			// Checked before this thread is registered, so threads still running from a previous
			// test make this test fail.
			checkRunningThreads();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ThreadUtils.registerThread();
		{
			AutoCloseable[] openAutoCloseables = SystemUtils.getOpenAutoCloseables();
			// Leftovers are closed so later tests start clean, but this test still fails, naming
			// each object the previous test left open.
			if (openAutoCloseables.length > 0) {
				// try to clean up what the previous test left open
				for (AutoCloseable autoCloseable : openAutoCloseables) {
					try {
						autoCloseable.close();
					} catch (Exception ignored) {
					}
				}
				assert SystemUtils.getOpenAutoCloseables().length == 0;
				throw new RuntimeException("Previous test has not closed all its files or sockets\n" +
						TextUtils.join(openAutoCloseables, '\n'));
			}
		}

		CacheUtils.clearAll();
		TextUtils.clearInternedStrings();
		Locale.setDefault(DEFAULT_LOCALE);
		TimeZone.setDefault(DEFAULT_TIME_ZONE);

		// Stored statically so the static helpers below can find the current test's data and
		// output directories.
		testClass = description.getTestClass();
		testMethodName = description.getMethodName();
	}

	private static void initLogging() {
		LogUtils.initConsole();
		LogUtils.setRootLevel(Level.INFO);
	}

	/**
	 * @deprecated use testSupport.getTestDataDir() => directory name is "test class name" + Data
	 *             example: {@code File testInputDir = testSupport.getTestDataDir();
	 *                      File inputFile = new File(testInputDir, "SomeFile.dat");}
	 *                      or use testSupport.getTestDataFile("SomeFile.dat");
	 */
	@Deprecated
	public static File getInputFile() throws Exception {
		// Locates the directory holding the test's .java file on the class path and returns it.
		String fileName = testClass.getSimpleName() + ".java";
		URL resource = testClass.getResource(fileName);
		if (resource == null) {
			throw new RuntimeException("add to the java test source code dir " +
					"with test input files to your class path for source file: " + fileName);
		}
		return new File(resource.toURI()).getParentFile();
	}

	private static HttpURLConnection getHttpURLConnection(final URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		int timeout = 10 * 1000;
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoInput(true);
		return connection;
	}

	/**
	 * Copies multiple files from the test share into the test folder.
	 * @param dataName Use @{link TestSupport}.{@link #getTestDataDir()}.getName() to obtain the dataName param:
	 */
	public void downloadMultipleFiles(final TemporaryFolder testFolder, final String dataName, final List<String> srcFileNames)
			throws Exception {
		// Each name may contain subdirectories; parent directories are created under the temporary
		// folder before copying.
		for (String srcFileName : srcFileNames) {
			File testFile = new File(testFolder.getRoot(), srcFileName);
			testFile.getParentFile().mkdirs();
			copyRemoteInputFile(srcFileName, dataName, testFile);
		}
	}

	/**
	 * Copies a single file from the test share into the test folder.
	 * Needs the @Rule JUnit testFolder to have been defined.
	 * @param testFolder The required JUnit testFolder.
	 */
	public File downloadRemoteTestDataFile(final TemporaryFolder testFolder, final String srcFileName) throws Exception {
		File testFile = new File(testFolder.getRoot(), srcFileName);
		testFile.mkdirs();
		// The data name is the fully qualified test class name plus "Data", which
		// copyRemoteInputFile turns into a share path.
		copyRemoteInputFile(srcFileName, testClass.getName() + "Data", testFile);
		return testFile;
	}

	/**
	 * @deprecated Don't use this function. It's needed to get the junit testFolder
	 * For example: {@code @Rule public TemporaryFolder testFolder = new TemporaryFolder(); ...
	 *               testFolder.newFile(fileName);}
	 */
	@Deprecated
	public static File copyRemoteInputFile(final File testCaseDir, final String testFileName) throws Exception {
		// The data name is the test class name plus "." and the method name, so it throws
		// IllegalStateException outside a running test.
		String dataName = getTestCasePath();
		return copyRemoteInputFile(testCaseDir, testFileName, dataName);
	}

	/**
	 * @deprecated Don't use this function. It's needed to get the junit testFolder
	 * For example: {@code @Rule public TemporaryFolder testFolder = new TemporaryFolder(); ...
	 *               testFolder.newFile(fileName);}
	 */
	@Deprecated
	public static File copyRemoteInputFile(final File testCaseDir, final String testFileName, final String dataName)
			throws Exception {
		if (!testCaseDir.exists()) {
			testCaseDir.mkdir();
		}
		File testFile = new File(testCaseDir, testFileName);
		copyRemoteInputFile(testFileName, dataName, testFile);
		return testFile;
	}

	/**
	 * Copies a single file from the test share.
	 */
	private static void copyRemoteInputFile(final String srcFileName, final String dataName, final File targetFile)
			throws Exception {
		// Dots become path separators, e.g. "a.b.FooTestData" maps to "a/b/FooTestData" under the
		// share root for the current OS.
		String virtualDataDir = TextUtils.replaceAll(dataName, ".", "/");

		String inputFilePath;
		if (SystemUtils.IS_LINUX) {
			inputFilePath = JUNIT_TEST_SHARE_LINUX + virtualDataDir + "/" + srcFileName;
		} else {
			inputFilePath =
					JUNIT_TEST_SHARE_WINDOWS + virtualDataDir + "/" + srcFileName;
		}
		// REPLACE_EXISTING lets the same file be downloaded again without failing on an existing
		// target.
		Files.copy(Paths.get(inputFilePath), Paths.get(targetFile.getAbsolutePath()),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * @deprecated See {@link #getInputFile()}
	 */
	@Deprecated
	public static File getInputFile(String filename) throws Exception {
		return new File(getInputFile(), filename);
	}

	public File getTestDataFile(String filename) throws Exception {
		File f = new File(getTestDataDir(), filename);
		// Failing here, with the directory in the message, is clearer than a later file-not-found
		// in the test.
		if (!f.exists()) {
			throw new Exception(filename + " does not exist in data dir\n" + getTestDataDir());
		}
		return f;
	}

	public String readTestDataText(String fileName) throws Exception {
		return FileUtils.readText(getTestDataFile(fileName));
	}

	public TimeSeriesArrays readTestDataTimeSeries(String fileName, final Supplier<Parser<TimeSeriesContentHandler>> parser) throws Exception {
		return TimeSeriesUtils.read(getTestDataFile(fileName), parser.get());
	}

	public TimeSeriesArrays readTestDataTimeSeries(String fileName, final Parser<TimeSeriesContentHandler> parser) throws Exception {
		return TimeSeriesUtils.read(getTestDataFile(fileName), parser);
	}

	public TimeSeriesArrays readTestDataTimeSeries(String fileName, final Parser<TimeSeriesContentHandler> parser, final TimeSeriesArray.Type filter) throws Exception {
		return TimeSeriesUtils.read(getTestDataFile(fileName), parser, filter);
	}

	public TimeSeriesArrays readTestDataTimeSeries(String fileName, final Supplier<Parser<TimeSeriesContentHandler>> parser, final TimeSeriesArray.Type filter) throws Exception {
		return TimeSeriesUtils.read(getTestDataFile(fileName), parser.get(), filter);
	}

	public TimeSeriesArrays readTestDataTimeSeries(String fileName, final Supplier<Parser<TimeSeriesContentHandler>> parser, final TimeSeriesArray.Type filter, final TimeZone timeZone) throws Exception {
		return TimeSeriesUtils.read(getTestDataFile(fileName), parser.get(), filter, timeZone);
	}

	public File getTestDataDir() throws Exception {
		// Cached for the current test; finished() resets it to null so the next test class
		// resolves its own directory.
		File testDataDir = TestSupport.testDataDir;
		if (testDataDir != null) {
			return testDataDir;
		}

		if (testClass == null) {
			throw new IllegalStateException(
					"Add @Rule public TestSupport testSupport = new TestSupport() to your unit test;");
		}

		String fileName = testClass.getSimpleName() + ".java";
		URL resource = testClass.getResource(fileName);
		if (resource == null) {
			throw new Exception("add to the java test source code dir " +
					"with test input files to your class path for source file: " + fileName);
		}
		// The data directory sits next to the test's .java resource and is named after the class,
		// e.g. FooTest uses FooTestData.
		testDataDir = new File(new File(resource.toURI()).getParent(), testClass.getSimpleName() + "Data");
		if (!testDataDir.exists()) {
			throw new Exception("Data dir " + testDataDir + " not found\n" + TestSupport.testDataDir);
		}
		return TestSupport.testDataDir = testDataDir;
	}

	/**
	 * @deprecated In most situations, the test should not write to disk
	 */
	@Deprecated
	public static File getOutputFile() throws Exception {
		File outputDir = TestSupport.outputDir;
		if (outputDir != null) {
			return outputDir;
		}

		// The shared root is deleted on first use so stale output from earlier runs is removed; if
		// deletion fails, the root is kept and only this test's subdirectory is cleaned up later.
		File outputRootDir = new File("../junit_test_output").getCanonicalFile();
		try {
			FileUtils.deleteIfExists(outputRootDir);
			rootOutputDirWasEmpty = true;
		} catch (IOException e) {
			rootOutputDirWasEmpty = false;
		}

		// One directory per test method, e.g. class a.b.FooTest and method bar give
		// ../junit_test_output/a/b/FooTest/bar.
		outputDir = new File(outputRootDir, testClass.getName().replace('.', '/') + "/" + testMethodName);
		outputDir.mkdirs();
		return TestSupport.outputDir = outputDir;
	}

	/**
	 * @deprecated In most situations, the test should not write to disk
	 */
	@Deprecated
	public static File getOutputFile(String filename) throws Exception {
		File file = new File(getOutputFile(), filename);
		// A name containing a dot is treated as a file and only its parent directories are
		// created; otherwise the path itself is created as a directory.
		if (file.getName().contains(".")) {
			file.getParentFile().mkdirs();
		} else {
			file.mkdirs();
		}
		return file;
	}

	private static String getTestCasePath() {
		if (testMethodName == null) {
			throw new IllegalStateException(
					"Add @Rule public TestSupport testSupport = new TestSupport() to your unit test;");
		}

		return testClass.getName() + "." + testMethodName;
	}

	public String getTestMethodName() {
		return testMethodName;
	}

	@Override
	protected void finished(Description description) {
		// Teardown runs at most once per instance. Every check below keeps only the first error,
		// so later cleanup still runs.
		if (finished) {
			return;
		}
		finished = true;

		if (System.getSecurityManager() != null) {
			System.setSecurityManager(null);
		}
		// After the test the deadline is 60000 ms from now in release mode, e.g. 60000000000 ns
		// ahead; otherwise there is none.
		Timeout.setUnitTestTimeoutNanoTime(SystemUtils.isReleaseMode(testClass) ?
				MathUtils.inc(System.nanoTime(), MathUtils.multiply(1000000L, 60000L)) : Long.MAX_VALUE);
		ThreadUtils.unregisterThread();

		Throwable throwable = null;
		// Closed in reverse order of registration, so a task can still use resources registered
		// before it.
		for (int i = autoCloseables.size() - 1; i >= 0; i--) {
			AutoCloseable autoCloseable = autoCloseables.get(i);
			try {
				autoCloseable.close();
			} catch (Throwable e) {
				if (throwable == null) {
					throwable = e;
				}
			}
		}
		autoCloseables.clear();

		if (outputDir != null) {
			try {
				// You could also keep all output files for each test method by using
				// delete(outputDir) instead of delete(outputRootDir);
				FileUtils.delete(rootOutputDirWasEmpty ? new File("../junit_test_output") : outputDir);
			} catch (IOException e) {
				if (throwable == null) {
					throwable = e;
				}
			}
			outputDir = null;
		}

		// Cleared so helpers called outside a test fail with IllegalStateException instead of
		// using the previous test's context.
		testClass = null;
		testMethodName = null;
		testDataDir = null;

		Locale.setDefault(DEFAULT_LOCALE);
		TimeZone.setDefault(DEFAULT_TIME_ZONE);

		try {
			LogUtils.initConsole();
		} catch (Exception e) {
			if (throwable == null) {
				throwable = e;
			}
		}

		try {
			LogUtils.removeUnitTestThreadGroupAppenders();
		} catch (Exception e) {
			if (throwable == null) {
				throwable = e;
			}
		}

		// Closing the leftovers keeps the next test clean. The resulting exception replaces any
		// earlier error, because a leak is reported in preference to it.
		AutoCloseable[] openAutoCloseables = SystemUtils.getOpenAutoCloseables();
		if (openAutoCloseables.length > 0) {
			// try to clean up what the test left open
			for (AutoCloseable autoCloseable : openAutoCloseables) {
				try {
					autoCloseable.close();
				} catch (Exception e) {
					if (throwable == null) {
						throwable = e;
					}
				}
			}
			assert SystemUtils.getOpenAutoCloseables().length == 0;
			throwable = new RuntimeException("Test has not closed all its files or sockets\n" +
					TextUtils.join(openAutoCloseables, '\n'));
		}

		try {
			checkOpenWindows();
		} catch (Exception e) {
			if (throwable == null) {
				throwable = e;
			}
		}

		try {
			UnitTestJavaProcess.waitForMaxTenSecondsForProcessesToFinish();
		} catch (Exception e) {
			if (throwable == null) {
				throwable = e;
			}
		}

		try {
			checkRunningThreads();
		} catch (Exception e) {
			if (throwable == null) {
				throwable = e;
			}
		}

		// Discards properties set during the test but keeps java.io.tmpdir pointed at the temp
		// directory set up in the static block.
		System.setProperties(new Properties(ORIGINAL_SYSTEM_PROPERTIES));
		System.setProperty("java.io.tmpdir", SystemUtils.getTempDir().toString());

		SystemUtils.setCurrentDirectory(CURRENT_DIR);

		// Reported only when teardown found nothing else, because other errors are more specific.
		if (startedTwice && throwable == null) {
			throwable = new IllegalStateException("Don't add @Rule for TestSupport when " +
					"also part of RuleChain.outerRule");
		}

		if (throwable != null) {
			throw new RuntimeException(throwable);
		}
	}

	/**
	 * Disposes every displayable window except two Swing-internal window classes, then reports the
	 * first one found.
	 */
	private void checkOpenWindows() throws Exception {
		Window openWindow = null;
		for (Window window : Window.getWindows()) {
			if (window.isDisplayable()) {
				if (!TextUtils.equals(window.getClass().getName(),
						"javax.swing.SwingUtilities$SharedOwnerFrame") &&
						!TextUtils.equals(window.getClass().getName(),
								"javax.swing.Popup$HeavyWeightWindow")) {
					ExceptionUtils.logOnError(window::dispose);
					if (openWindow == null) {
						openWindow = window;
					}
				}
			}
		}
		if (openWindow == null) {
			return;
		}
		throw new Exception("Program error:Window not disposed " + openWindow.getClass().getName() + " " +
				WindowUtils.getTitle(openWindow));
	}

	/**
	 * Threads with the listed names are ignored. Other leftover threads are stopped, and the
	 * exception for the last one is thrown; a thread whose class is in the package checked below
	 * is only printed to stderr.
	 */
	private Thread checkRunningThreads() throws Exception {
		Thread[] threads = ThreadUtils.getNonSystemThreads("Batik CleanerThread", "WeakCollectionCleaner",
				"MultiThreadedHttpConnectionManager cleanup", "_NetcdfVariableSectionReference",
				"#MapTileDownloadQueue");
		Exception throwable = null;
		for (Thread thread : threads) {
			if (thread.getClass().getName().startsWith("org.apache.tomcat")) {
				System.err.println("################ TOMCAT STILL RUNNING, PLEASE FIX!!!!!! #########################");
			} else {
				ThreadUtils.stop(thread);
				throwable = new Exception("Program error:Thread still running " + ThreadUtils.toString(thread));
			}
		}
		if (throwable != null) {
			throw throwable;
		}
		return null;
	}

	public <T extends AutoCloseable> T addTearDownTask(T autoCloseable) throws Exception {
		// Tasks can only be registered while a test runs; otherwise they would be closed by a
		// later test's teardown.
		if (testMethodName == null) {
			throw new IllegalStateException("Add @Rule public TestSupport testSupport = new TestSupport() to your unit test;");
		}
		autoCloseables.add(autoCloseable);
		return autoCloseable;
	}

	public <T> void addTearDownTask(final nl.ixvodex.util.function.Supplier<T, Exception> supplier, final Consumer<T, Exception> consumer) {
		// The supplier runs only at teardown, not at registration, and the consumer is skipped
		// when it returns null.
		autoCloseables.add(() -> {
			T result = supplier.get();
			if (result != null) {
				consumer.accept(result);
			}
		});
	}

	public Logger getLogger() {
		// With no argument, log4j names the logger after the calling class, which here is
		// TestSupport itself.
		return LogManager.getLogger();
	}
}

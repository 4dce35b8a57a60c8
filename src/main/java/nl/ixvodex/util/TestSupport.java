/*
 * Sets up and tears down shared JVM state around each JUnit test, and gives tests access to a
 * per-class data directory, golden-file comparisons for text and images, URL mocks and teardown
 * tasks. The static initializer configures logging, the SAX parser and the temp dir once per JVM.
 * Each constructor call resets the timeout, system properties and the URL stub. starting() stores
 * the test class and method in static fields, which the data-directory, output and teardown
 * helpers read, and fails if the previous test leaked closeables or threads. finished() closes
 * registered teardown tasks, deletes output and restores defaults. It then checks for leaked
 * closeables, windows, processes and threads, and throws only the first error it collected.
 */
package nl.ixvodex.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import junit.framework.Assert;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.io.Serializer;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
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
 * Per-test state lives in static fields, so two tests running at the same time in one JVM would
 * overwrite each other's class, method and data directory.
 */
public final class TestSupport extends TestWatcher {
	private static final UnitTestURLStreamHandlerStub URL_STREAM_HANDLER_STUB;
	private static final Properties ORIGINAL_SYSTEM_PROPERTIES;
	private static final Locale DEFAULT_LOCALE;
	private static final TimeZone DEFAULT_TIME_ZONE;
	private static final File CURRENT_DIR;
	private static final String JUNIT_TEST_SHARE_WINDOWS = "\\\\fileserver.example\\dfs\\Teamcity\\Testdata\\Delft-FEWS\\junit_tests\\";
	private static final String JUNIT_TEST_SHARE_LINUX = "/opt/Testdata/Delft-FEWS/junit_tests/";
	private static final String REPOSITORY_SHARE_WINDOWS = "\\\\fileserver.example\\dfs\\repository\\Delft-FEWS\\";
	private static final String REPOSITORY_SHARE_LINUX = "/opt/repository/Delft-FEWS/";
	/**
	 * Null until starting() runs and reset to null by finished(); getTestDataDir and getOutputFile
	 * read it.
	 */
	private static Class testClass = null;
	private static String testMethodName = null;
	private static File testDataDir = null;
	/**
	 * Filled by both addTearDownTask overloads and closed in reverse order by finished(), which
	 * then clears it.
	 */
	private static final List<AutoCloseable> autoCloseables = new ArrayList<>();
	private static File outputDir = null;
	/**
	 * Tells finished() whether it may delete the whole output root or only this test's own
	 * directory.
	 */
	private static boolean rootOutputDirWasEmpty = true;
	private boolean started = false;
	private boolean finished = false;
	/**
	 * Set when starting() is called a second time on the same instance; finished() reports it as
	 * an error when nothing else failed.
	 */
	private boolean startedTwice = false;

	static {
		// Set before logging is initialised on the next line, because log4j reads the selector
		// property when it first creates its logging context.
		System.setProperty("Log4jContextSelector", BasicContextSelector.class.getName());
		LogUtils.initConsole();
		SystemUtils.load(XmlUtils.class);
		System.setProperty("org.xml.sax.parser", "com.sun.org.apache.xerces.internal.parsers.SAXParser");
		URL_STREAM_HANDLER_STUB = new UnitTestURLStreamHandlerStub();
		try {
			// Any failure here becomes an Error, which aborts class initialisation, so no test
			// using this rule can run.
			SystemUtils.initTempDir(FileUtils.toFile(System.getProperty("java.io.tmpdir")));
		} catch (final IOException ex) {
			throw new Error(ex.getMessage());
		}
		// Used as the defaults layer of the fresh Properties installed by the constructor and by
		// finished().
		ORIGINAL_SYSTEM_PROPERTIES = System.getProperties();
		DEFAULT_LOCALE = Locale.getDefault();
		DEFAULT_TIME_ZONE = TimeZone.getDefault();
		// Captured once so finished() can restore the working directory a test may have changed.
		CURRENT_DIR = new File(".").getAbsoluteFile();
	}

	public TestSupport() {
		// 300000 ms is five minutes.
		this(300000L);
	}

	/**
	 * Pass the longest timeout in milliseconds for the entire test case. Timeouts for tasks that wait for shutdown of
	 * running tasks or processes should be less than the timeout of the test itself.
	 *
	 * @param timeoutMillis timeout of the test case in milliseconds
	 */
	public TestSupport(final long timeoutMillis) {
		SystemUtils.fixWslLibraryPath();
		SystemUtils.load();
		App.setManifestJarFile(null);
		App.setMainWindow(null);
		App.setProduct(null);
		// Without that environment variable there is no deadline (Long.MAX_VALUE). With it, the
		// deadline is now plus the timeout in nanoseconds; for example, 300000 ms adds 300000 *
		// 1000000 = 3e11 ns to System.nanoTime().
		Timeout.setUnitTestTimeoutNanoTime(SystemUtils.getenv("TEAMCITY_PROJECT_NAME") == null ? Long.MAX_VALUE : MathUtils.inc(System.nanoTime(), MathUtils.multiply(1000000L, timeoutMillis)));
		// Properties set by an earlier test are dropped, while lookups still fall back to the
		// original values.
		System.setProperties(new Properties(ORIGINAL_SYSTEM_PROPERTIES));
		System.setProperty("extendedDataSource.logUnclosedConnectionStackTrace", "true");
		initLogging();
		SystemUtils.unitTestStarted();
		// Clears URL mocks left by an earlier test, because the stub is shared by every instance.
		URL_STREAM_HANDLER_STUB.reset();
	}

	@Override
	protected void starting(final Description description) {
		// A second call on the same instance, e.g. when the rule is both a @Rule and part of a
		// RuleChain, skips setup; finished() turns it into a failure.
		if (started) {
			startedTwice = true;
			return;
		}

		started = true;
		try {
			// Threads still alive from the previous test fail this test before it runs;
			// checkRunningThreads also stops them.
			checkRunningThreads();
		} catch (final Exception ex) {
			throw new RuntimeException(ex);
		}
		ThreadUtils.registerThread();
		// Closeables leaked by the previous test are closed so later tests start clean, but this
		// test still fails with a list of them.
		final AutoCloseable[] openAutoCloseables = SystemUtils.getOpenAutoCloseables();
		if (openAutoCloseables.length > 0) {
			for (final AutoCloseable autoCloseable : openAutoCloseables) {
				try {
					autoCloseable.close();
				} catch (final Exception ignored) {
				}
			}
			assert SystemUtils.getOpenAutoCloseables().length == 0;
			throw new RuntimeException("Previous test has not closed all its files or sockets\n" + TextUtils.join(openAutoCloseables, '\n'));
		}
		CacheUtils.clearAll();
		TextUtils.clearInternedStrings();
		Locale.setDefault(DEFAULT_LOCALE);
		TimeZone.setDefault(DEFAULT_TIME_ZONE);
		// Every helper that needs the test's identity depends on these two assignments; before
		// them, getTestDataDir and addTearDownTask throw IllegalStateException.
		testClass = description.getTestClass();
		testMethodName = description.getMethodName();
	}

	private static void initLogging() {
		LogUtils.initConsole();
		LogUtils.setRootLevel(Level.INFO);
	}

	/**
	 * @return the input directory file as it exists in the same package as the testclass
	 */
	@Deprecated
	public static File getInputFile() throws Exception {
		// Finds the test's own .java file as a class-path resource, so the test source directory
		// must be on the class path; its parent is the package directory.
		final String inputFileName = testClass.getSimpleName() + ".java";
		final URL resource = testClass.getResource(inputFileName);
		if (resource == null) {
			throw new RuntimeException("add to the java test source code dir with test input files to your class path for source file: " + inputFileName);
		}
		return new File(resource.toURI()).getParentFile();
	}

	/**
	 * Each name becomes the same relative path under the folder root, and testDataSubFile is the
	 * dotted remote path that copyRemoteInputFile turns into slashes.
	 */
	public void downloadMultipleFiles(TemporaryFolder folder, String testDataSubFile, List<String> propsFileNames) throws Exception {
		for (String fileName : propsFileNames) {
			File target;
			target = new File(folder.getRoot(), fileName);
			target.getParentFile().mkdirs();

			copyRemoteInputFile(fileName, testDataSubFile, target);
		}
	}

	/**
	 * Copies a file from the repository share to a local file.
	 *
	 * @param filePath File path relative to repository folder
	 * @param target   Target local file download from repository
	 */
	public void downloadFromRepository(final String filePath, final File target) throws Exception {
		final String source;
		// Only when IS_MS_WINDOWS is true is the Windows share used; every other OS takes the
		// Linux path.
		if (SystemUtils.IS_MS_WINDOWS) {
			source = REPOSITORY_SHARE_WINDOWS + filePath;

		} else {
			source = REPOSITORY_SHARE_LINUX + filePath;
		}
		// REPLACE_EXISTING lets a repeated download overwrite an earlier copy.
		Files.copy(Paths.get(source), Paths.get(target.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies subFile from the remote test data share of the test class into tempFolder.
	 *
	 * @param subFile path of the file relative to the remote test data folder of the test class
	 */
	public File downloadRemoteTestDataFile(TemporaryFolder tempFolder, String subFile) throws Exception {
		File target = new File(tempFolder.getRoot(), subFile);
		target.mkdirs();
		// The remote folder is the class's qualified name plus "Data", so a.b.FooTest becomes
		// a/b/FooTestData/subFile on the share.
		copyRemoteInputFile(subFile, testClass.getName() + "Data", target);
		return target;
	}

	/**
	 * @param inputDir the directory with the files
	 * @param fileName the name of the file in the inputDir
	 */
	@Deprecated
	public static File copyRemoteInputFile(final File inputDir, final String fileName) throws Exception {
		// The remote folder is class.method, so this needs starting() to have run.
		return copyRemoteInputFile(inputDir, fileName, getTestCasePath());
	}

	@Deprecated
	public static File copyRemoteInputFile(final File inputDir, final String fileName, final String testCasePath) throws Exception {
		if (!inputDir.exists()) {
			// mkdir creates only the last path level, not missing parents.
			inputDir.mkdir();
		}
		final File file = new File(inputDir, fileName);
		copyRemoteInputFile(fileName, testCasePath, file);
		return file;
	}

	private static void copyRemoteInputFile(final String fileName, final String testCasePath, File file) throws Exception {
		final String source;
		// Only testCasePath is converted; for example, "a.b.FooTest.testX" becomes
		// "a/b/FooTest/testX", while dots in fileName are kept because it is appended afterwards.
		final String testCasePath2 = TextUtils.replaceAll(testCasePath, ".", "/");
		// Here the Linux share is chosen only when IS_LINUX is true; every other OS uses the
		// Windows share.
		if (SystemUtils.IS_LINUX) {
			source = JUNIT_TEST_SHARE_LINUX + testCasePath2 + '/' + fileName;
		} else {
			source = JUNIT_TEST_SHARE_WINDOWS + testCasePath2 + '/' + fileName;
		}
		Files.copy(Paths.get(source), Paths.get(file.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * @param fileName the name of the file in the inputDir
	 * @return the input file as it exists in the same package as the testclass
	 */
	@Deprecated
	public static File getInputFile(final String fileName) throws Exception {
		return new File(getInputFile(), fileName);
	}


	public File getTestDataFile(final String fileName) throws Exception {
		final File result = new File(getTestDataDir(), fileName);
		if (!result.exists()) {
			// A missing file fails fast with the data directory in the message, instead of failing
			// later inside a reader.
			throw new Exception(fileName + " does not exist in data dir\n" + getTestDataDir());
		}
		return result;
	}

	public String readTestDataText(final String fileName) throws Exception {
		// ISO-8859-1 maps each byte to one char, so any file content reads without decoding
		// errors, and fixEquals writes with the same charset.
		return FileUtils.readText(getTestDataFile(fileName), StandardCharsets.ISO_8859_1);
	}

	/**
	 * The Supplier overloads call get() once per read, so each read gets its own parser when the
	 * supplier creates one.
	 */
	public TimeSeriesArrays<?> readTestDataTimeSeries(final String fileName, final Supplier<Parser<TimeSeriesContentHandler>> parserSupplier) throws Exception {
		return TimeSeriesUtils.read(getTestDataFile(fileName), parserSupplier.get());
	}

	public TimeSeriesArrays<?> readTestDataTimeSeries(final String fileName, final Parser<TimeSeriesContentHandler> parser) throws Exception {
		return TimeSeriesUtils.read(getTestDataFile(fileName), parser);
	}

	public TimeSeriesArrays<?> readTestDataTimeSeries(final String fileName, final Parser<TimeSeriesContentHandler> parser, final TimeSeriesArray.Type type) throws Exception {
		return TimeSeriesUtils.read(getTestDataFile(fileName), parser, type);
	}

	public TimeSeriesArrays<?> readTestDataTimeSeries(final String fileName, final Supplier<Parser<TimeSeriesContentHandler>> parserSupplier, final TimeSeriesArray.Type type) throws Exception {
		return TimeSeriesUtils.read(getTestDataFile(fileName), parserSupplier.get(), type);
	}

	public TimeSeriesArrays<?> readTestDataTimeSeries(final String fileName, final Supplier<Parser<TimeSeriesContentHandler>> parserSupplier, final TimeSeriesArray.Type type, final TimeZone timeZone) throws Exception {
		return TimeSeriesUtils.read(getTestDataFile(fileName), parserSupplier.get(), type, timeZone);
	}

	public File getTestDataDir() throws Exception {
		return getTestDataDir(false);
	}

	/**
	 * The result is cached in the static testDataDir until finished() clears it, so mkdir only
	 * matters on the first call of a test. The path is found from the URL of FooTest.java; for
	 * example, its sibling directory FooTestData.
	 */
	private File getTestDataDir(final boolean mkdir) throws Exception {
		if (testDataDir != null) {
			return testDataDir;
		}

		if (testClass == null) {
			throw new IllegalStateException("Add @Rule public TestSupport testSupport = new TestSupport() to your unit test;");
		}

		final String inputFileName = testClass.getSimpleName() + ".java";
		final URL resource = testClass.getResource(inputFileName);
		if (resource == null) {
			throw new Exception("add to the java test source code dir with test input files to your class path for source file: " + inputFileName);
		}
		final File result = new File(new File(resource.toURI()).getParent(), testClass.getSimpleName() + "Data");
		// The fix and createUrlResponseFile paths pass true so a new test can create its data
		// directory; read paths pass false and fail when it is missing.
		if (mkdir) {
			FileUtils.ensureDirExists(result);
		}
		if (!result.exists()) {
			throw new Exception("Data dir " + result + " not found\n" + testDataDir);
		}
		testDataDir = result;
		return testDataDir;
	}

	/**
	 * @return the output directory where you can write your output file or directory for this test, deleted automaticly
	 * after test finished
	 */
	@Deprecated
	public static File getOutputFile() throws Exception {
		// Cached per test until finished() clears outputDir.
		if (outputDir != null) {
			return outputDir;
		}

		// The output root is one level above the working directory and is wiped on the first call
		// in each test. If wiping fails, the flag stops finished() from deleting the whole root
		// later.
		final File outputRootDir = new File("../junit_test_output").getCanonicalFile();
		try {
			FileUtils.deleteIfExists(outputRootDir);
			rootOutputDirWasEmpty = true;
		} catch (final IOException ex) {
			rootOutputDirWasEmpty = false;
		}

		// For example, class a.b.FooTest and method testX give
		// ../junit_test_output/a/b/FooTest/testX.
		final File result = new File(outputRootDir, testClass.getName().replace('.', '/') + '/' + testMethodName);
		result.mkdirs();
		return outputDir = result;
	}

	/**
	 * @param fileName the name of the file you want to write in your output directory for this test, will be deleted
	 *                 automaticly after test finished
	 * @return output/fileName
	 */
	@Deprecated
	public static File getOutputFile(final String fileName) throws Exception {
		final File result = new File(getOutputFile(), fileName);
		// A name containing a dot is treated as a file, so only its parent is created; "out.txt"
		// creates the parent, while "results" is created as a directory.
		if (result.getName().contains(".")) {
			result.getParentFile().mkdirs();
		} else {
			result.mkdirs();
		}
		return result;
	}

	private static String getTestCasePath() {
		if (testMethodName == null) {
			throw new IllegalStateException("Add @Rule public TestSupport testSupport = new TestSupport() to your unit test;");
		}
		// Gives "qualified.ClassName.method", the form copyRemoteInputFile turns into a slash
		// path.
		return testClass.getName() + '.' + testMethodName;
	}

	public String getTestMethodName() {
		return testMethodName;
	}

	@Override
	protected void finished(final Description description) {
		// Runs teardown once per instance even if the framework reports the finish twice.
		if (finished) {
			return;
		}

		finished = true;
		// Removes any security manager a test installed, so later tests and this teardown are not
		// restricted by it.
		if (System.getSecurityManager() != null) {
			System.setSecurityManager(null);
		}
		// In release mode the teardown gets a 60 s deadline (60000 * 1000000 ns after now);
		// otherwise there is no deadline.
		Timeout.setUnitTestTimeoutNanoTime(SystemUtils.isReleaseMode(testClass) ? MathUtils.inc(System.nanoTime(), MathUtils.multiply(1000000L, 60000L)) : Long.MAX_VALUE);
		ThreadUtils.unregisterThread();
		Throwable firstError = null;
		// Closes in reverse order of registration, so later tasks, which may use earlier ones,
		// close first. Every task runs even after a failure, and only the first throwable is kept.
		for (int i = autoCloseables.size() - 1; i >= 0; i--) {
			final AutoCloseable autoCloseable = autoCloseables.get(i);
			try {
				autoCloseable.close();
			} catch (final Throwable ex) {
				if (firstError == null) {
					firstError = ex;
				}
			}
		}
		autoCloseables.clear();
		if (outputDir != null) {
			try {
				final File dirToDelete;
				// If the root was wiped at the start of this test it can be removed whole;
				// otherwise only this test's directory is deleted.
				if (rootOutputDirWasEmpty) {
					dirToDelete = new File("../junit_test_output");
				} else {
					dirToDelete = outputDir;
				}
				FileUtils.delete(dirToDelete);
			} catch (final IOException ex) {
				if (firstError == null) {
					firstError = ex;
				}
			}
			outputDir = null;
		}
		// Clearing these makes the next test resolve its own data directory, and makes calls
		// outside a test hit the IllegalStateException checks.
		testClass = null;
		testMethodName = null;
		testDataDir = null;
		Locale.setDefault(DEFAULT_LOCALE);
		TimeZone.setDefault(DEFAULT_TIME_ZONE);
		try {
			LogUtils.initConsole();
		} catch (final Exception ex) {
			if (firstError == null) {
				firstError = ex;
			}
		}
		try {
			LogUtils.removeUnitTestThreadGroupAppenders();
		} catch (final Exception ex) {
			if (firstError == null) {
				firstError = ex;
			}
		}
		// Closeables the test left open are closed here. The error listing them replaces any
		// earlier error, because a leak is the more specific failure.
		final AutoCloseable[] openAutoCloseables = SystemUtils.getOpenAutoCloseables();
		if (openAutoCloseables.length > 0) {
			for (final AutoCloseable autoCloseable : openAutoCloseables) {
				try {
					autoCloseable.close();
				} catch (final Exception ex) {
					if (firstError == null) {
						firstError = ex;
					}
				}
			}

			assert SystemUtils.getOpenAutoCloseables().length == 0;

			firstError = new RuntimeException("Test has not closed all its files or sockets\n" + TextUtils.join(openAutoCloseables, '\n'));
		}
		try {
			checkOpenWindows();
		} catch (final Exception ex) {
			if (firstError == null) {
				firstError = ex;
			}
		}

		try {
			// Gives child processes started by the test up to ten seconds to end before the thread
			// check, since their reader threads would otherwise count as leaks.
			UnitTestJavaProcess.waitForMaxTenSecondsForProcessesToFinish();
		} catch (final Exception ex) {
			if (firstError == null) {
				firstError = ex;
			}
		}
		try {
			checkRunningThreads();
		} catch (final Exception ex) {
			if (firstError == null) {
				firstError = ex;
			}
		}
		// Drops properties set during the test, then sets java.io.tmpdir again so the temp dir set
		// up by the static initializer stays in effect.
		System.setProperties(new Properties(ORIGINAL_SYSTEM_PROPERTIES));
		System.setProperty("java.io.tmpdir", SystemUtils.getTempDir().toString());
		SystemUtils.setCurrentDirectory(CURRENT_DIR);
		if (startedTwice && firstError == null) {
			firstError = new IllegalStateException("Don't add @Rule for TestSupport when also part of RuleChain.outerRule");
		}
		if (firstError != null) {
			// Wrapping lets one unchecked exception carry the first cause out of the rule
			// callback.
			throw new RuntimeException(firstError);
		}
	}

	/**
	 * Disposes every displayable window except Swing's shared owner frame and heavyweight popup
	 * windows, which Swing keeps internally. All other windows are disposed before failing, but
	 * the message names only the first.
	 */
	private void checkOpenWindows() throws Exception {
		Window firstWindow = null;
		for (final Window window : Window.getWindows()) {
			if (window.isDisplayable()) {
				if (!TextUtils.equals(window.getClass().getName(), "javax.swing.SwingUtilities$SharedOwnerFrame") &&
						!TextUtils.equals(window.getClass().getName(), "javax.swing.Popup$HeavyWeightWindow")) {
					ExceptionUtils.logOnError(window::dispose);
					if (firstWindow == null) {
						firstWindow = window;
					}
				}
			}
		}
		if (firstWindow == null) {
			return;
		}
		throw new Exception("Program error:Window not disposed " + firstWindow.getClass().getName() + ' ' + WindowUtils.getTitle(firstWindow));
	}

	private Thread checkRunningThreads() throws Exception {
		// Reusable process threads and class loaders are released first, so their threads are not
		// reported as leaks.
		JavaProcess.releaseReusableThreads();
		BinDirClassLoader.closeAll();
		// Regexes for background threads of libraries that outlive a test and must not fail it.
		final String[] excludeRegexes = {"Batik CleanerThread",
				"WeakCollectionCleaner",
				"ReaderThread",
				"MultiThreadedHttpConnectionManager cleanup",
				"_NetcdfVariableSectionReference",
				"#MapTileDownloadQueue",
				"Okio Watchdog",
				"oracle.jdbc.driver.BlockSource.ThreadedCachingBlockSource.BlockReleaser",
				"surefire-forkedjvm"
		};
		final Thread[] runningNonSystemThreads = ThreadUtils.getNonSystemThreads(excludeRegexes);
		Exception firstError = null;
		for (final Thread nonSystemThread : runningNonSystemThreads) {
			// Threads whose class is under org.apache.tomcat are only reported on stderr: they are
			// neither stopped nor counted as errors.
			if (nonSystemThread.getClass().getName().startsWith("org.apache.tomcat")) {
				System.err.println("################ TOMCAT STILL RUNNING, PLEASE FIX!!!!!! #########################");
			} else {
				// Every other leftover thread is stopped, and the thrown exception names the last
				// one stopped.
				ThreadUtils.stop(new Thread[]{nonSystemThread});
				firstError = new Exception("Program error:Thread still running " + ThreadUtils.toString(nonSystemThread));
			}
		}
		if (firstError == null) {
			return null;
		}
		throw firstError;
	}

	/**
	 * Returns its argument so a resource can be created and registered in one expression, e.g. Foo
	 * foo = testSupport.addTearDownTask(new Foo()).
	 */
	public <T extends AutoCloseable> T addTearDownTask(final T autoCloseable) throws Exception {
		if (testMethodName == null) {
			throw new IllegalStateException("Add @Rule public TestSupport testSupport = new TestSupport() to your unit test;");
		}
		autoCloseables.add(autoCloseable);
		return autoCloseable;
	}

	/**
	 * The supplier runs at teardown, not at registration, and a null result skips the hook. Unlike
	 * the other overload, this one does not check that a test is running.
	 */
	public <T> void addTearDownTask(final nl.ixvodex.util.function.Supplier<T, Exception> supplier, final Consumer<T, Exception> hook) {
		autoCloseables.add(() -> {
			final T supplied = supplier.get();
			if (supplied == null) {
				return;
			}
			hook.accept(supplied);
		});
	}

	public Logger getLogger() {
		// log4j names the logger after the class that called LogManager.getLogger(), which is this
		// class, not the test.
		return LogManager.getLogger();
	}

	public void fixEquals(final String fileName, final JComponent component) throws Exception {
		fixEquals(fileName, ImageUtils.createImage(component));
	}

	public void assertEquals(final String fileName, final JComponent component) throws Exception {
		assertEquals(fileName, ImageUtils.createImage(component));
	}

	private void fixEquals(final String fileName, final Image image) throws Exception {
		// Writes the image as an ARGB PNG, then showFixEqualsMessage always fails the test, so a
		// test can never pass while it is in fix mode.
		final File file = new File(getTestDataDir(true), fileName);
		final boolean exists = file.exists();
		ImageIO.write(ImageUtils.toBufferedImage(image, BufferedImage.TYPE_INT_ARGB), "png", file);
		showFixEqualsMessage(file, exists);
	}

	public void assertEquals(final String fileName, final Image actual) throws Exception {
		// Both images are converted to TYPE_INT_ARGB so their rasters can be cast to DataBufferInt
		// and compared as int arrays.
		final BufferedImage actualImage = ImageUtils.toBufferedImage(actual, BufferedImage.TYPE_INT_ARGB);
		final File file = new File(getTestDataDir(), fileName);
		if (!file.exists()) {
			Assert.fail(String.format("test data file is missing, run testSupport.fixEquals instead of testSupport.assertTextEquals to create%n%s", file));
		}
		final BufferedImage expectedImage = ImageUtils.toBufferedImage(ImageIO.read(file), BufferedImage.TYPE_INT_ARGB);

		final int[] expectedImageData = ((DataBufferInt) expectedImage.getRaster().getDataBuffer()).getData();
		final int[] actualImageData = ((DataBufferInt) actualImage.getRaster().getDataBuffer()).getData();
		if (Arrays.equals(expectedImageData, actualImageData)) {
			return;
		}
		final File writeErrorOutDir = new File(SystemUtils.getTempDir(), "image_compare");
		FileUtils.ensureDirExists(writeErrorOutDir);
		// Cleared so the folder holds only files from this comparison.
		FileUtils.cleanDir(writeErrorOutDir);
		ImageIO.write(actualImage, "png", new File(writeErrorOutDir, "actual.png"));
		ImageIO.write(expectedImage, "png", new File(writeErrorOutDir, "expected.png"));
		// Records where the expected image lives, so it can be replaced after inspection.
		FileUtils.writeText(new File(writeErrorOutDir, "expected.png.url"), file.getAbsolutePath());

		final File diffImageFile = new File(writeErrorOutDir, "diff.png");
		// A diff is drawn only when the pixel counts match, overwriting the actual pixel array in
		// place (black = equal, red = different) after actual.png was written. Otherwise any stale
		// diff.png is deleted.
		if (actualImageData.length == expectedImageData.length) {
			for (int i = 0; i < actualImageData.length; i++) {
				actualImageData[i] = actualImageData[i] == expectedImageData[i] ? Color.BLACK.getRGB() : Color.RED.getRGB();
			}
			ImageIO.write(actualImage, "png", diffImageFile);
		} else {
			FileUtils.deleteIfExists(diffImageFile);
		}
		Assert.fail(String.format("image is different, run testSupport.fixEquals instead of testSupport.assertImageEquals to overwrite%n%s%nwith expected%nactual.png, expeced.png and diff.png image is written to%n%s", file, writeErrorOutDir));
	}

	private void fixEquals(final String fileName, final String text) throws Exception {
		final File file = new File(getTestDataDir(true), fileName);
		final boolean exists = file.exists();
		FileUtils.writeText(file, StandardCharsets.ISO_8859_1, text);
		showFixEqualsMessage(file, exists);
	}

	/**
	 * Assert.fail throws, so the second message is reached only when the file did not exist
	 * before.
	 */
	private void showFixEqualsMessage(File file, boolean exists) {
		if (exists) {
			Assert.fail(String.format("%s%nis updated with expected, please change back testSupport.fixEquals to testSupport.assertEquals", file));
		}
		Assert.fail(String.format("%s%nis created, please ADD THIS FILE TO SVN and change back testSupport.fixEquals to testSupport.assertEquals", file));
	}

	public void assertEquals(
			final String fileName,
			final String testDataFileName,
			final nl.ixvodex.util.function.Supplier<Parser<TimeSeriesContentHandler>, Error> parserSupplier,
			final nl.ixvodex.util.function.Supplier<? extends Serializer<TimeSeriesContent>, Error> serializerSupplier) throws Exception {
		// Parses a test data file, serializes the series to text and compares the result with the
		// golden file, so reader and writer are checked together.
		assertEquals(fileName, readTestDataTimeSeries(testDataFileName, parserSupplier.get()).toString(serializerSupplier));
	}

	public void fixEquals(
			final String fileName,
			final String testDataFileName,
			final nl.ixvodex.util.function.Supplier<Parser<TimeSeriesContentHandler>, Error> parserSupplier,
			final nl.ixvodex.util.function.Supplier<? extends Serializer<TimeSeriesContent>, Error> serializerSupplier) throws Exception {
		fixEquals(fileName, readTestDataTimeSeries(testDataFileName, parserSupplier.get()).toString(serializerSupplier));
	}

	public void assertEquals(final String fileName, final String actual) throws Exception {
		final File file = new File(getTestDataDir(), fileName);
		if (!file.exists()) {
			Assert.fail(String.format("test data file is missing, run testSupport.fixEquals instead of testSupport.assertTextEquals to create%n%s", file));
		}

		// The expected text is read with the same ISO-8859-1 charset that fixEquals writes.
		org.junit.Assert.assertEquals(String.format("text is different, run testSupport.fixEquals instead of testSupport.assertTextEquals to overwrite%n%s%nwith expected", file), FileUtils.readText(file, StandardCharsets.ISO_8859_1), actual);
	}

	/**
	 * The URL mock methods act on the static stub that the constructor resets, so mocks last only
	 * for the current test.
	 */
	public void setMockContentType(final String contentType, final URL url) {
		URL_STREAM_HANDLER_STUB.mockContentType(url, contentType);
	}

	public void setMockResponseCode(final int responseCode, final URL url) {
		URL_STREAM_HANDLER_STUB.mockUrlResponseCode(url, responseCode);
	}

	public void mockUrlResponse(final String fileName, final URL url) throws Exception {
		final File file = new File(getTestDataDir(), fileName);
		URL_STREAM_HANDLER_STUB.mockUrlResponse(file, url);
	}

	public void createUrlResponseFile(final String fileName, final URL url) throws Exception {
		// Creates the data directory if needed, so a response file can be recorded for a new test.
		final File file = new File(getTestDataDir(true), fileName);
		URL_STREAM_HANDLER_STUB.createUrlResponseFile(file, url);
	}

	public void logUrlsWithoutMocking() {
		URL_STREAM_HANDLER_STUB.logUrlsWithoutMocking();
	}

	public void setEnv(final String name, final String value) throws Exception {
		SystemUtils.setenv(name, value);
		// The variable is removed again at teardown; registration throws IllegalStateException
		// when no test is running.
		addTearDownTask(() -> SystemUtils.removeEnvForUnitTest(name));
	}
}

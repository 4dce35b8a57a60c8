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
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import junit.framework.Assert;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.http.HttpUtils;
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
import org.apache.logging.log4j.message.FormattedMessageFactory;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;

public final class TestSupport extends TestWatcher {
    private static final Set<String> USED_JAR_FILES = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<String> CLASS_PATH_JAR_FILES;
    private static final Properties ORIGINAL_SYSTEM_PROPERTIES;
    private static final Locale DEFAULT_LOCALE;
    private static final TimeZone DEFAULT_TIME_ZONE;
    private static final File CURRENT_DIR;
    private static final String JUNIT_TEST_SHARE_WINDOWS = "\\\\fileshare.example\\dfs\\Teamcity\\Testdata\\Delft-FEWS\\junit_tests\\";
    private static final String JUNIT_TEST_SHARE_LINUX = "/opt/Testdata/Delft-FEWS/junit_tests/";
    private static final String REPOSITORY_SHARE_WINDOWS = "\\\\fileshare.example\\dfs\\repository\\Delft-FEWS\\";
    private static final String REPOSITORY_SHARE_LINUX = "/opt/repository/Delft-FEWS/";
    private static Class testClass;
    private static String testMethodName;
    private static File testDataDir;
    private static final List<AutoCloseable> autoCloseables;
    private static File outputDir;
    private static boolean rootOutputDirWasEmpty;
    private boolean started;
    private boolean finished;
    private boolean startedTwice;

    static {
        System.setProperty("Log4jContextSelector", BasicContextSelector.class.getName());
        LogUtils.initConsole();
        XmlUtils.setFactoryProperties();
        System.setProperty("org.xml.sax.parser", "org.xml.sax.helpers.XMLReaderAdapter");
        System.setProperty("jna.library.path", System.getProperty("java.library.path"));

        try {
            SystemUtils.initTempDir(FileUtils.toFile(System.getProperty("java.io.tmpdir")));
        } catch (IOException e) {
            throw new Error(e.getMessage());
        }

        String[] classPathEntries = TextUtils.split(System.getProperty("java.class.path"), File.pathSeparatorChar, '\u0000');
        CLASS_PATH_JAR_FILES = new HashSet();
        ObjectArrayUtils.forEachWhere(classPathEntries, (e) -> {
            return TextUtils.endsWithIgnoreCase(e, ".jar");
        }, (e) -> {
            CLASS_PATH_JAR_FILES.add(e.toLowerCase());
        });
        ORIGINAL_SYSTEM_PROPERTIES = System.getProperties();
        DEFAULT_LOCALE = Locale.getDefault();
        DEFAULT_TIME_ZONE = TimeZone.getDefault();
        CURRENT_DIR = (new File(".")).getAbsoluteFile();
        testClass = null;
        testMethodName = null;
        testDataDir = null;
        autoCloseables = new ArrayList();
        outputDir = null;
        rootOutputDirWasEmpty = true;
    }

    public TestSupport() {
        this(300000L);
    }

    public TestSupport(long timeoutMillis) {
        this.started = false;
        this.finished = false;
        this.startedTwice = false;
        SystemUtils.fixWslLibraryPath();
        SystemUtils.load();
        App.setManifestJarFile(null);
        App.setMainWindow(null);
        App.setProduct(null);
        Timeout.setUnitTestTimeoutMillis(SystemUtils.getenv("TEAMCITY_PROJECT_NAME") == null ? Long.MAX_VALUE : timeoutMillis);
        System.setProperties(new Properties(ORIGINAL_SYSTEM_PROPERTIES));
        BinDirClassLoader.protectSystemProperties();
        System.setProperty("log4j2.messageFactory", FormattedMessageFactory.class.getName());
        initLogging();
        SystemUtils.unitTestStarted();
        UnitTestURLStreamHandlerStub.reset();
        HttpUtils.setLogUrls(false);
    }

    protected void starting(Description description) {
        if (this.started) {
            this.startedTwice = true;
        } else {
            this.started = true;
            System.setSecurityManager(new SecurityManager() {
                public void checkExit(int status) {
                    throw new RuntimeException("System exit is not allowed check with testSupport.assertThrowsExit");
                }
            });
            // grants all permissions only to code loaded from the same location as this class
            Policy.setPolicy(new Policy() {
                public PermissionCollection getPermissions(CodeSource codesource) {
                    Permissions p = new Permissions();
                    if (codesource.getLocation().getPath().toLowerCase().equals(TestSupport.class.getProtectionDomain().getCodeSource().getLocation().getPath().toLowerCase())) {
                        p.add(new AllPermission());
                    }

                    return p;
                }

                public void refresh() {
                }
            });

            try {
                this.checkRunningThreads();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            ThreadUtils.registerThread();
            AutoCloseable[] closeables = SystemUtils.getOpenAutoCloseables();
            if (closeables.length > 0) {
                for (AutoCloseable autoClosableInfo : closeables) {
                    try {
                        autoClosableInfo.close();
                    } catch (Exception e) {
                        // ignored, the test fails below anyway
                    }
                }

                assert SystemUtils.getOpenAutoCloseables().length == 0;

                throw new RuntimeException("Previous test has not closed all its files or sockets\n" + TextUtils.join(closeables, '\n'));
            } else {
                Locale.setDefault(DEFAULT_LOCALE);
                TimeZone.setDefault(DEFAULT_TIME_ZONE);
                if (testClass != description.getTestClass()) {
                    testClass = description.getTestClass();
                    CacheUtils.clearAll();
                }

                testMethodName = description.getMethodName();
            }
        }
    }

    private static void initLogging() {
        LogUtils.initConsole();
        LogUtils.setRootLevel(Level.INFO);
    }

    @Deprecated
    public static File getInputFile() throws Exception {
        String fileName = testClass.getSimpleName() + ".java";
        URL url = testClass.getResource(fileName);
        if (url == null) {
            throw new RuntimeException("add to the java test source code dir with test input files to your class path for source file: " + fileName);
        } else {
            return (new File(url.toURI())).getParentFile();
        }
    }

    public void downloadMultipleFiles(TemporaryFolder temporaryFolder, String testDir, List<String> fileNames) throws Exception {
        for (String name : fileNames) {
            File newFile = new File(temporaryFolder.getRoot(), name);
            newFile.getParentFile().mkdirs();
            copyRemoteInputFile(name, testDir, newFile);
        }

    }

    public void downloadFromRepository(String path, File destination) throws Exception {
        String filePath = SystemUtils.IS_MS_WINDOWS ? "\\\\fileshare.example\\dfs\\repository\\Delft-FEWS\\" + path : "/opt/repository/Delft-FEWS/" + path;
        Files.copy(Paths.get(filePath), Paths.get(destination.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
    }

    public File downloadRemoteTestDataFile(TemporaryFolder temporaryFolder, String fileName) throws Exception {
        File destination = new File(temporaryFolder.getRoot(), fileName);
        destination.mkdirs();
        copyRemoteInputFile(fileName, testClass.getName() + "Data", destination);
        return destination;
    }

    @Deprecated
    public static File copyRemoteInputFile(File destinationDir, String fileName) throws Exception {
        return copyRemoteInputFile(destinationDir, fileName, getTestCasePath());
    }

    @Deprecated
    public static File copyRemoteInputFile(File destinationDir, String fileName, String testCasePath) throws Exception {
        if (!destinationDir.exists()) {
            destinationDir.mkdir();
        }

        File destination = new File(destinationDir, fileName);
        copyRemoteInputFile(fileName, testCasePath, destination);
        return destination;
    }

    private static void copyRemoteInputFile(String fileName, String testCasePath, File destination) throws Exception {
        String replacedTestCasePath = TextUtils.replaceAll(testCasePath, ".", "/");
        String filePath;
        if (SystemUtils.IS_LINUX) {
            filePath = "/opt/Testdata/Delft-FEWS/junit_tests/" + replacedTestCasePath + "/" + fileName;
        } else {
            filePath = "\\\\fileshare.example\\dfs\\Teamcity\\Testdata\\Delft-FEWS\\junit_tests\\" + replacedTestCasePath + "/" + fileName;
        }

        Files.copy(Paths.get(filePath), Paths.get(destination.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
    }

    @Deprecated
    public static File getInputFile(String fileName) throws Exception {
        return new File(getInputFile(), fileName);
    }

    public File getTestDataFile(String fileName) throws Exception {
        File file = new File(this.getTestDataDir(), fileName);
        if (!file.exists()) {
            throw new Exception(fileName + " does not exist in data dir\n" + this.getTestDataDir());
        } else {
            return file;
        }
    }

    public String readTestDataText(String fileName) throws Exception {
        return FileUtils.readText(this.getTestDataFile(fileName), StandardCharsets.ISO_8859_1);
    }

    public TimeSeriesArrays<?> readTestDataTimeSeries(String fileName, Supplier<Parser<TimeSeriesContentHandler>> parser) throws Exception {
        return TimeSeriesUtils.read(this.getTestDataFile(fileName), parser.get());
    }

    public TimeSeriesArrays<?> readTestDataTimeSeries(String fileName, Parser<TimeSeriesContentHandler> parser) throws Exception {
        return TimeSeriesUtils.read(this.getTestDataFile(fileName), parser);
    }

    public TimeSeriesArrays<?> readTestDataTimeSeries(String fileName, Parser<TimeSeriesContentHandler> parser, TimeSeriesArray.Type timeSeriesType) throws Exception {
        return TimeSeriesUtils.read(this.getTestDataFile(fileName), parser, timeSeriesType);
    }

    public TimeSeriesArrays<?> readTestDataTimeSeries(String fileName, Supplier<Parser<TimeSeriesContentHandler>> parser, TimeSeriesArray.Type timeSeriesType) throws Exception {
        return TimeSeriesUtils.read(this.getTestDataFile(fileName), parser.get(), timeSeriesType);
    }

    public TimeSeriesArrays<?> readTestDataTimeSeries(String fileName, Supplier<Parser<TimeSeriesContentHandler>> parser, TimeSeriesArray.Type timeSeriesType, TimeZone timeZone) throws Exception {
        return TimeSeriesUtils.read(this.getTestDataFile(fileName), parser.get(), timeSeriesType, timeZone);
    }

    public File getTestDataDir() throws Exception {
        return this.getTestDataDir(false);
    }

    private File getTestDataDir(boolean createDirIfMissing) throws Exception {
        if (testDataDir != null) {
            return testDataDir;
        } else if (testClass == null) {
            throw new IllegalStateException("Add @Rule public TestSupport testSupport = new TestSupport() to your unit test;");
        } else {
            String fileName = testClass.getSimpleName() + ".java";
            URL url = testClass.getResource(fileName);
            if (url == null) {
                throw new Exception("add to the java test source code dir with test input files to your class path for source file: " + fileName);
            } else {
                File fileDirectory = new File(url.toURI());
                File dataDir = new File(fileDirectory.getParent(), testClass.getSimpleName() + "Data");
                if (createDirIfMissing) {
                    FileUtils.ensureDirExists(dataDir);
                }

                if (!dataDir.exists()) {
                    throw new Exception("Data dir " + dataDir + " not found\n" + testDataDir);
                } else {
                    testDataDir = dataDir;
                    return dataDir;
                }
            }
        }
    }

    @Deprecated
    public static File getOutputFile() throws Exception {
        if (outputDir != null) {
            return outputDir;
        } else {
            File rootOutputDir = (new File("../junit_test_output")).getCanonicalFile();

            try {
                FileUtils.deleteIfExists(rootOutputDir);
                rootOutputDirWasEmpty = true;
            } catch (IOException e) {
                rootOutputDirWasEmpty = false;
            }

            File result = new File(rootOutputDir, testClass.getName().replace('.', '/') + "/" + testMethodName);
            result.mkdirs();
            outputDir = result;
            return result;
        }
    }

    @Deprecated
    public static File getOutputFile(String fileName) throws Exception {
        File parentDir = getOutputFile();
        File file = new File(parentDir, fileName);
        if (file.getName().contains(".")) {
            file.getParentFile().mkdirs();
        } else {
            file.mkdirs();
        }

        return file;
    }

    private static String getTestCasePath() {
        if (testMethodName == null) {
            throw new IllegalStateException("Add @Rule public TestSupport testSupport = new TestSupport() to your unit test;");
        } else {
            return testClass.getName() + "." + testMethodName;
        }
    }

    public String getTestMethodName() {
        return testMethodName;
    }

    protected void finished(Description description) {
        if (!this.finished) {
            this.finished = true;
            if (System.getSecurityManager() != null) {
                System.setSecurityManager((SecurityManager)null);
            }

            Timeout.setUnitTestTimeoutMillis(SystemUtils.isReleaseMode(testClass) ? 60000L : Long.MAX_VALUE);
            Throwable e = null;

            for (int i = autoCloseables.size() - 1; i >= 0; --i) {
                AutoCloseable autoCloseable = (AutoCloseable)autoCloseables.get(i);

                try {
                    autoCloseable.close();
                } catch (Throwable ex) {
                    if (e == null) {
                        e = ex;
                    }
                }
            }

            autoCloseables.clear();
            if (outputDir != null) {
                try {
                    FileUtils.delete(rootOutputDirWasEmpty ? new File("../junit_test_output") : outputDir);
                } catch (IOException ex) {
                    if (e == null) {
                        e = ex;
                    }
                }

                outputDir = null;
            }

            testMethodName = null;
            testDataDir = null;
            Locale.setDefault(DEFAULT_LOCALE);
            TimeZone.setDefault(DEFAULT_TIME_ZONE);

            try {
                LogUtils.initConsole();
            } catch (Exception ex) {
                if (e == null) {
                    e = ex;
                }
            }

            try {
                LogUtils.removeUnitTestThreadGroupAppenders();
            } catch (Exception ex) {
                if (e == null) {
                    e = ex;
                }
            }

            AutoCloseable[] closeables = SystemUtils.getOpenAutoCloseables();
            if (closeables.length > 0) {
                for (AutoCloseable autoClosableInfo : closeables) {
                    try {
                        autoClosableInfo.close();
                    } catch (Exception ex) {
                        if (e == null) {
                            e = ex;
                        }
                    }
                }

                assert SystemUtils.getOpenAutoCloseables().length == 0;

                e = new RuntimeException("Test has not closed all its files or sockets\n" + TextUtils.join(closeables, '\n'));
            }

            try {
                this.checkOpenWindows();
            } catch (Exception ex) {
                if (e == null) {
                    e = ex;
                }
            }

            try {
                UnitTestJavaProcess.waitForMaxTenSecondsForProcessesToFinish();
            } catch (Exception ex) {
                if (e == null) {
                    e = ex;
                }
            }

            try {
                this.checkRunningThreads();
            } catch (Exception ex) {
                if (e == null) {
                    e = ex;
                }
            }

            System.setProperties(new Properties(ORIGINAL_SYSTEM_PROPERTIES));
            System.setProperty("java.io.tmpdir", SystemUtils.getTempDir().toString());
            SystemUtils.setCurrentDirectory(CURRENT_DIR);
            if (this.startedTwice && e == null) {
                e = new IllegalStateException("Don't add @Rule for TestSupport when also part of RuleChain.outerRule");
            }

            if (e != null) {
                throw new RuntimeException(e);
            }
        }
    }

    private void checkOpenWindows() throws Exception {
        Window firstWindowToClose = null;

        for (Window window : Window.getWindows()) {
            if (window.isDisplayable() && !TextUtils.equals(window.getClass().getName(), "javax.swing.SwingUtilities$SharedOwnerFrame") && !TextUtils.equals(window.getClass().getName(), "javax.swing.Popup$HeavyWeightWindow")) {
                ExceptionUtils.logOnError(window::dispose);
                if (firstWindowToClose == null) {
                    firstWindowToClose = window;
                }
            }
        }

        if (firstWindowToClose != null) {
            throw new Exception("Program error:Window not disposed " + firstWindowToClose.getClass().getName() + " " + WindowUtils.getTitle(firstWindowToClose));
        }
    }

    private Thread checkRunningThreads() throws Exception {
        JavaProcess.releaseReusableThreads();
        BinDirClassLoader.closeAll();
        Thread[] threads = ThreadUtils.getNonSystemThreads(new String[]{"Batik CleanerThread", "WeakCollectionCleaner", "ReaderThread", "MultiThreadedHttpConnectionManager cleanup", "_NetcdfVariableSectionReference", "#MapTileDownloadQueue", "Okio Watchdog", "oracle.jdbc.driver.BlockSource.ThreadedCachingBlockSource.BlockReleaser"});
        Exception e = null;

        for (Thread t : threads) {
            if (t.getClass().getName().startsWith("org.apache.tomcat")) {
                System.err.println("################ TOMCAT STILL RUNNING, PLEASE FIX!!!!!! #########################");
            } else {
                ThreadUtils.stop(new Thread[]{t});
                e = new Exception("Program error:Thread still running " + ThreadUtils.toString(t));
            }
        }

        if (e == null) {
            return null;
        } else {
            throw e;
        }
    }

    public <T extends AutoCloseable> T addTearDownTask(T autoCloseable) throws Exception {
        if (testMethodName == null) {
            throw new IllegalStateException("Add @Rule public TestSupport testSupport = new TestSupport() to your unit test;");
        } else {
            autoCloseables.add(autoCloseable);
            return autoCloseable;
        }
    }

    public <T> void addTearDownTask(nl.ixvodex.util.function.Supplier<T, Exception> supplier, Consumer<T, Exception> closer) {
        autoCloseables.add(() -> {
            T resource = supplier.get();
            if (resource != null) {
                closer.accept(resource);
            }

        });
    }

    public Logger getLogger() {
        return LogManager.getLogger();
    }

    public void fixEquals(String fileName, JComponent component) throws Exception {
        this.fixEquals(fileName, (Image)ImageUtils.createImage(component));
    }

    public void assertEquals(String fileName, JComponent component) throws Exception {
        this.assertEquals(fileName, (Image)ImageUtils.createImage(component));
    }

    public void fixEquals(String fileName, Image actualImage) throws Exception {
        File expectedFile = new File(this.getTestDataDir(true), fileName);
        boolean expectedExists = expectedFile.exists();
        ImageIO.write(ImageUtils.toBufferedImage(actualImage, 2), "png", expectedFile);
        this.showFixEqualsMessage(expectedFile, expectedExists);
    }

    public void assertEquals(String fileName, Image actualImage) throws Exception {
        BufferedImage bufferedImage = ImageUtils.toBufferedImage(actualImage, 2);
        File expectedFile = new File(this.getTestDataDir(), fileName);
        Assert.assertTrue(String.format("test data file is missing, run testSupport.fixEquals instead of testSupport.assertTextEquals to create%n%s", expectedFile), expectedFile.exists());
        BufferedImage expectedImage = ImageUtils.toBufferedImage(ImageIO.read(expectedFile), 2);
        int[] expectedIntArray = ((DataBufferInt)expectedImage.getRaster().getDataBuffer()).getData();
        int[] actualIntArray = ((DataBufferInt)bufferedImage.getRaster().getDataBuffer()).getData();
        if (!Arrays.equals(expectedIntArray, actualIntArray)) {
            File outputDir = new File(SystemUtils.getTempDir(), "image_compare");
            FileUtils.ensureDirExists(outputDir);
            FileUtils.cleanDir(outputDir);
            ImageIO.write(bufferedImage, "png", new File(outputDir, "actual.png"));
            ImageIO.write(expectedImage, "png", new File(outputDir, "expected.png"));
            FileUtils.writeText(new File(outputDir, "expected.png.url"), expectedFile.getAbsolutePath());
            File diffFile = new File(outputDir, "diff.png");
            if (actualIntArray.length == expectedIntArray.length) {
                for(int i = 0; i < actualIntArray.length; ++i) {
                    actualIntArray[i] = actualIntArray[i] == expectedIntArray[i] ? Color.BLACK.getRGB() : Color.RED.getRGB();
                }

                ImageIO.write(bufferedImage, "png", diffFile);
            } else {
                FileUtils.deleteIfExists(diffFile);
            }

            Assert.fail(String.format("image is different, run testSupport.fixEquals instead of testSupport.assertImageEquals to overwrite%n%s%nwith expected%nactual.png, expeced.png and diff.png image is written to%n%s", expectedFile, outputDir));
        }

    }

    public void fixEquals(String fileName, String actualTekst) throws Exception {
        File expectedFile = new File(this.getTestDataDir(true), fileName);
        boolean expectedExists = expectedFile.exists();
        FileUtils.writeText(expectedFile, StandardCharsets.ISO_8859_1, actualTekst);
        this.showFixEqualsMessage(expectedFile, expectedExists);
    }

    private void showFixEqualsMessage(File expectedFile, boolean expectedExists) {
        if (expectedExists) {
            Assert.fail(String.format("%s%nis updated with expected, please change back testSupport.fixEquals to testSupport.assertEquals", expectedFile));
        } else {
            Assert.fail(String.format("%s%nis created, please ADD THIS FILE TO SVN and change back testSupport.fixEquals to testSupport.assertEquals", expectedFile));
        }

    }

    public void assertEquals(String comparisonFileName, String testDataFileName, nl.ixvodex.util.function.Supplier<Parser<TimeSeriesContentHandler>, Error> parser, nl.ixvodex.util.function.Supplier<? extends Serializer<TimeSeriesContent>, Error> serializer) throws Exception {
        TimeSeriesArrays<?> values = this.readTestDataTimeSeries(testDataFileName, (Parser)parser.get());
        this.assertEquals(comparisonFileName, values.toString(serializer));
    }

    public void fixEquals(String comparisonFileName, String testDataFileName, nl.ixvodex.util.function.Supplier<Parser<TimeSeriesContentHandler>, Error> parser, nl.ixvodex.util.function.Supplier<? extends Serializer<TimeSeriesContent>, Error> serializer) throws Exception {
        TimeSeriesArrays<?> values = this.readTestDataTimeSeries(testDataFileName, (Parser)parser.get());
        this.fixEquals(comparisonFileName, values.toString(serializer));
    }

    public void assertEquals(String fileName, String expectedTekst) throws Exception {
        File expectedFile = new File(this.getTestDataDir(), fileName);
        Assert.assertTrue(String.format("test data file is missing, run testSupport.fixEquals instead of testSupport.assertTextEquals to create%n%s", expectedFile), expectedFile.exists());
        org.junit.Assert.assertEquals(String.format("text is different, run testSupport.fixEquals instead of testSupport.assertTextEquals to overwrite%n%s%nwith expected", expectedFile), FileUtils.readText(expectedFile, StandardCharsets.ISO_8859_1), expectedTekst);
    }

    public void setMockContentType(String contentType, URL url) {
        UnitTestURLStreamHandlerStub.mockContentType(url, contentType);
    }

    public void setMockResponseCode(int responseCode, URL url) {
        UnitTestURLStreamHandlerStub.mockUrlResponseCode(url, responseCode);
    }

    public void mockUrlResponse(String fileName, URL url) throws Exception {
        UnitTestURLStreamHandlerStub.mockUrlResponse(new File(this.getTestDataDir(), fileName), url);
    }

    public void createUrlResponseFile(String fileName, URL url) throws Exception {
        UnitTestURLStreamHandlerStub.createUrlResponseFile(new File(this.getTestDataDir(true), fileName), url);
    }

    public void setEnv(String name, String value) throws Exception {
        SystemUtils.setenv(name, value);
        this.addTearDownTask(() -> {
            SystemUtils.removeEnvForUnitTest(name);
        });
    }

    public String[] getUsedJarFiles() {
        String[] jars = (String[])Clasz.strings.newArrayFrom(USED_JAR_FILES);
        Arrays.sort(jars);
        return jars;
    }
}

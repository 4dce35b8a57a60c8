/*
 * Tests for TestSupport: a reflection check that every public method without @Deprecated is
 * non-static, disabled checks of output-file paths, a remote-file copy and a logging call. The
 * rule chain sets up the temporary folder before the TestSupport rule and removes it after, so
 * both tests relying on either can share the folder.
 */
package nl.ixvodex.util;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import nl.ixvodex.util.test.categories.ExternalTest;

import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * Test for {@link TestSupport}.
 */
public class TestSupportTest {

    /**
     * Declared before log because field initializers run in order and log reads from this
     * instance.
     */
    private final TestSupport testSupport = new TestSupport();
    private final Logger log = testSupport.getLogger();

    private final TemporaryFolder temporaryFolder = new TemporaryFolder();
    @Rule
    public RuleChain ruleChain = RuleChain.outerRule(temporaryFolder).around(testSupport);

    /**
     * Check that all non-deprecated methods in the TestSupport class are non-static.
     */
    @Test
    public void testOnlyDeprecatedMethodsAreAllowedToBeStatic() {
        // getMethods covers public methods, inherited ones included; the method name is the
        // failure message.
        for (Method method : TestSupport.class.getMethods())
            if (method.getAnnotationsByType(Deprecated.class).length <= 0)
                Assert.assertFalse(method.getName(), Modifier.isStatic(method.getModifiers()));
    }

    @Test @Ignore
    public void outputDirectory() throws Exception {
        Assert.assertTrue("Test output folder does not exist", TestSupport.getOutputFile().exists());
    }

    @Test @Ignore
    public void outputDirectoryWithChildren() throws Exception {
        Assert.assertTrue("Test output folder does not exist", TestSupport.getOutputFile("folder1/folder2").exists());
    }

    @Test @Ignore
    public void outputFile() throws Exception {
        final File outputFile = TestSupport.getOutputFile("folder1/file.txt");
        Assert.assertTrue("Test output folder does not exist", outputFile.getParentFile().exists());
        // The parent folder must exist while the file itself is still absent.
        Assert.assertTrue("Test output file exists", !outputFile.exists());
    }

    @Test
    @Category(ExternalTest.class)
    public void getRemoteInputFile() throws Exception {
        // Categorised as external so runs can exclude it; only the returned value is checked.
        final File testFile = TestSupport.copyRemoteInputFile(temporaryFolder.getRoot(), "readme.txt");
        Assert.assertNotNull(testFile);
    }

    @Test
    public void logging() {
        // No assertion, so this passes whether or not debug logging is enabled.
        if (log.isDebugEnabled())
            log.debug("test log message");
    }

}

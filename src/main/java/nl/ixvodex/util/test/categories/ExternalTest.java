package nl.ixvodex.util.test.categories;

/**
 * JUnit category of tests that need resources outside the build, such as the remote test data
 * share. Builds without those resources exclude it (surefire excludedGroups).
 */
public interface ExternalTest {
}

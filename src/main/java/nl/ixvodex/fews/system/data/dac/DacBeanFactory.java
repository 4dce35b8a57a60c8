/*
 * Builds a data access component from a JNDI resource reference by loading DataAccessComponentImpl
 * in a class loader of its own. getObjectInstance reads the regionHome and optional binPath
 * addresses and passes them to loadInDifferentClassLoader. That method composes a class path from
 * the bin directory or from the common.loader property. It puts a copy of the region's single root
 * config jar in front once that jar passes the manifest checks, and puts this factory's own jar
 * first. The new object receives regionHome, binPath and name through its bean setters, and any
 * failure is logged and yields null. restart runs an operating-system command that restarts or
 * stops the server.
 */
package nl.ixvodex.fews.system.data.dac;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;

import nl.ixvodex.fews.system.data.dac.util.FileUtils;
import nl.ixvodex.fews.system.data.dac.util.SystemUtils;
import nl.ixvodex.fews.system.data.dac.util.TextUtils;
import nl.ixvodex.fews.system.data.dac.util.XManifest;

import org.apache.naming.ResourceRef;
import org.apache.naming.factory.BeanFactory;

public class DacBeanFactory extends BeanFactory {
	private static Logger log = Logger.getLogger(DacBeanFactory.class.getSimpleName());
	
	/**
	 * Returns null for anything but a ResourceRef. A missing regionHome address throws
	 * NamingException, while a missing binPath is allowed and means the common.loader path is
	 * used.
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> environment) throws NamingException {

		if (!(obj instanceof ResourceRef)) { 
			return null; 
		}
		Reference ref = (Reference)obj;
		RefAddr regionHomeAddr = ref.get("regionHome");
		if (regionHomeAddr != null) {
			String regionHome = (String)regionHomeAddr.getContent();
			RefAddr binPathAddr = ref.get("binPath");
			String binPath = null;
			if (binPathAddr != null)
				binPath = (String)binPathAddr.getContent();
			// The JNDI name's string form becomes the DAC name used in log messages and passed to
			// the name setter.
			return loadInDifferentClassLoader(binPath, regionHome, name.toString());
		} else {
			throw new NamingException("No regionHome configured for DAC "+name);
		}
	}

	private Object loadInDifferentClassLoader(String binPath, String regionHome, String name) {
		URLClassLoader classLoader = null;
		try {
			String classPath = getClassPath(name, binPath);
			// The main jar must appear in the composed class path, otherwise getFile throws and
			// the catch below turns that into a null result.
			final File mainJarFile = getFile(classPath, "Delft_FEWS_DataStore.jar");
			// Uses the "copy of" file kept beside the region's root config jar; null when the
			// region directory holds no such jar.
			File patchJarFile = getCopyOfRootConfigFile(new File(regionHome));
			if (patchJarFile != null && patchJarFile.exists()) {
				validatePatch(patchJarFile, mainJarFile);
				String patchPath = patchJarFile.getPath();
				// URLClassLoader searches its URLs in order, so putting the patch first lets its
				// classes win over classes of the same name in the main jar.
				classPath = patchPath + File.pathSeparatorChar + classPath;
				log.info(String.format("DAC.Info: Adding patch %s to classPath of DAC %s.",
						patchJarFile.getAbsoluteFile(), name));
			}
			File dacJarFile = SystemUtils.getJarFile(this.getClass());
			// The factory's own jar goes in front of everything, giving an order such as
			// "dac.jar:copy of x.jar:a.jar:b.jar" with ':' as the separator.
			classPath = dacJarFile.getAbsolutePath() + File.pathSeparatorChar + classPath;
			String[] dirs = TextUtils.split(classPath, File.pathSeparatorChar);				
			URL[] urls = toUrls(dirs);
			ClassLoader tcl = Thread.currentThread().getContextClassLoader();
			// Falls back to this class's loader when the thread has no context loader;
			// PatchClassLoader uses it only for the packages it delegates.
			if (tcl == null) tcl = this.getClass().getClassLoader();
			classLoader = new PatchClassLoader(urls, tcl);
			// The class name is built from this class's package, so DataAccessComponentImpl must
			// live in the same package as the factory.
			Class<?> dacClass = classLoader.loadClass(this.getClass().getPackage().getName()+".DataAccessComponentImpl");
			Object dataAccessComponent =  dacClass.newInstance();
			
			BeanInfo beanInfo = Introspector.getBeanInfo(dacClass);
			PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
			// Only the properties named regionHome, binPath and name are set, and the binPath
			// setter is skipped when no binPath address was given.
			for (PropertyDescriptor descriptor : propertyDescriptors) {
				String descName = descriptor.getName();
				Method method = descriptor.getWriteMethod();
				switch (descName) {
					case "regionHome":
						method.invoke(dataAccessComponent, regionHome);
						break;
					case "binPath":
						if (binPath != null)
							method.invoke(dataAccessComponent, binPath);
						break;
					case "name":
						method.invoke(dataAccessComponent, name);
						break;
				}
			}
			log.info("DAC.Info: Successfully loaded DAC "+name);
			return dataAccessComponent;
		} catch (Exception e) { 
			log.severe(String.format("DAC.Error: Error initializing DAC %s: %s", name, e.getMessage()));
			// The loader is closed only on failure; on success it stays open because the returned
			// object loads its classes through it.
			if (classLoader != null)
				try { classLoader.close(); } catch (IOException ignored) { }
			return null;
		}
	}

	/**
	 * The patch must have the same build type as the main jar and a strictly higher build number,
	 * e.g. main build 100 rejects a patch built as 100 and accepts 101. An empty patch file passes
	 * without reading any manifest, and a thrown Exception makes the caller log and return null.
	 */
	private boolean validatePatch(File patchFile, File mainJarFile)	throws Exception {
		if (patchFile.length() == 0) return true; // Is ok.
		
		XManifest patchManifest = SystemUtils.getManifest(patchFile);				
		if (patchManifest == null)
			throw new Exception("Manifest missing in "+patchFile);
		
		final XManifest mainManifest = SystemUtils.getManifest(mainJarFile);				
		if (mainManifest == null)
			throw new Exception("Manifest missing in "+mainJarFile);
		
		if (!patchManifest.getBuildType().equals(mainManifest.getBuildType()))
			throw new Exception("Build type of the patch ("+patchManifest.getBuildType()+") should be the same as build type of "+
					mainJarFile.getName()+" ("+mainManifest.getBuildType()+')');
		if (patchManifest.getBuildNumber() <= mainManifest.getBuildNumber())
			throw new Exception("Build number of the patch ("+patchManifest.getBuildNumber() +
					") should be higher than the build number of " + mainJarFile.getName()+ 
					" ("+mainManifest.getBuildNumber()+')');
		
		return true;
	}

	
	/**
	 * Keeps a copy named "copy of <name>" in the same directory. It is reused only when its
	 * last-modified time equals the original's; otherwise it is copied again.
	 */
	private File getCopyOfRootConfigFile(File regionDir) throws Exception {
		File file = getRootConfigFile(regionDir);
		if (file == null) return null;
		File res = new File(file.getParentFile(), "copy of "+file.getName()); 
		if (res.exists() && res.lastModified() == file.lastModified())
			return res;
		try {
			FileUtils.copy(file,res);
		} catch (IOException e) {
			throw new Exception("Can not create "+res, e);
		}
		return res;
	}

	/**
	 * Accepts plain files ending in ".jar" in any case, excluding names starting with "copy of" so
	 * the copy is never taken as the root config. No match returns null, and more than one throws
	 * with the names listed.
	 */
	private File getRootConfigFile(File regionDir) throws Exception {
		FileFilter fileFilter = new FileFilter(){
			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) return false;
				String name = f.getName();
				return !name.startsWith("copy of") && TextUtils.endsWithIgnoreCase(name,".jar"); 
			}
		};
		File[] files = regionDir.listFiles(fileFilter);
		if (files.length == 0)
			return null;
		if (files.length > 1)
			throw new Exception("Only one root config file allowed with the name  *.jar\n"+TextUtils.join(files, '\n'));
		return files[0];
	}

	
	/**
	 * The parent is the platform loader, so apart from the packages below, classes come only from
	 * the given URLs and the JDK (java.sql included). The listed packages are loaded from the given loader, so they
	 * resolve to the same classes the container uses.
	 */
	private static class PatchClassLoader extends URLClassLoader {

		private final ClassLoader systemClassLoader;

		private PatchClassLoader(URL[] urls, ClassLoader systemClassLoader) {
			super(urls, ClassLoader.getPlatformClassLoader());
			this.systemClassLoader = systemClassLoader;
		}
		
		/**
		 * Checks name prefixes before the usual parent-first lookup, e.g.
		 * "org.apache.log4j.Logger" goes to the given loader while "java.util.List" goes through
		 * super to the platform loader.
		 */
		@Override
		public Class<?> loadClass(String name) throws ClassNotFoundException {
			// These packages are delegated to the given class loader
			if (name.startsWith("com.sun.xml.internal"))
				return systemClassLoader.loadClass(name);
			if (name.startsWith("com.sun.org.apache"))
				return systemClassLoader.loadClass(name);
			if (name.startsWith("org.apache.log4j"))
				return systemClassLoader.loadClass(name);
			if (name.startsWith("javax.jms"))
				return systemClassLoader.loadClass(name);
			if (name.startsWith("javax.servlet"))
				return systemClassLoader.loadClass(name);
			return super.loadClass(name);
		}
		
	}
	
	/**
	 * Each entry is made canonical and then turned into a file URL; getCanonicalFile may throw
	 * IOException, which ends the whole load.
	 */
	private static URL[] toUrls(String[] dirs) throws IOException {
		URL[] urls = new URL[dirs.length];
		for (int i = 0; i < urls.length; i++) {
			File file = new File(dirs[i]);
			urls[i] =  file.getCanonicalFile().toURI().toURL();			
		}
		return urls;
	}

	/**
	 * On Windows it uses restart.bat in the working directory and writes the bundled default when
	 * that file is absent; if writing fails it runs shutdown.bat instead. On other systems it runs
	 * a shutdown command, and if exec throws, the JVM exits with status 0.
	 */
	public static void restart() {
		log.warning("Receiving signal to restart. Shutting down tomcat server so service can be restarted.");
		String restartCommand;
		if (System.getProperty("os.name").startsWith("Windows")) {
			File restart = new File("restart.bat");
			if (!restart.exists() && !writeDefaultRestartFile("restart.bat")) {
				log.warning("No restart file found and default restart file could not be written. Stopping Tomcat instead of restarting!");
				restartCommand = "cmd /c call shutdown.bat";
			} else
				restartCommand = "cmd /c start \"Restart Tomcat\" \"" + restart.getAbsolutePath() + '"';
		} else {
			// No restart script on other systems; just shut down the server.
			log.warning("No restart file available for linux yet. So we will be stopping Tomcat instead of restarting.");
			restartCommand = "bin/sh -c shutdown.sh";
		}
		try {
			log.info("Restarting Tomcat server using command: "+restartCommand);
			Runtime.getRuntime().exec(restartCommand);
		} catch (IOException e) {
			log.severe("Error restarting tomcat: "+e.getMessage());
			Runtime.getRuntime().exit(0);
		}
	}

	/**
	 * Copies the resource default-<fileName> from this package into fileName in the working
	 * directory in 1024-byte chunks. Returns false when the resource is missing or the copy fails,
	 * and the finally block closes both streams.
	 */
	private static boolean writeDefaultRestartFile(String fileName) {
		// Get default restart file from system resources
		URL url = DacBeanFactory.class.getClassLoader().getResource(
				"nl/ixvodex/fews/system/data/dac/default-" + fileName);
		if (url == null) {
			log.warning("Error: cannot get default restart file from system resources: "+fileName);
			return false;
		}
		
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try {
			inputStream = url.openStream();
			// Copy default script to file
			File restartFile = new File(fileName);
			outputStream = new FileOutputStream(restartFile.getAbsolutePath());
			byte[] bytes = new byte[1024];

			int read;
			while (-1 != (read = inputStream.read(bytes))) {
				outputStream.write(bytes, 0, read);
			}
			log.info("Finished writing default restart file: "+restartFile.getAbsolutePath());
			return true;
		} catch (IOException e) {
			log.warning("Error writing default restart file: "+e.getMessage());
			return false;
		} finally {
			if (inputStream != null)
				try { inputStream.close(); } catch (IOException e) { }
			if (outputStream != null)
				try { outputStream.close(); } catch (IOException e) { }
		}
	}

	/**
	 * The indexOf is a quick pre-check; the result is the first entry that ends with searchFile.
	 * For example, "a/x.jar:b/Delft_FEWS_DataStore.jar" yields b/Delft_FEWS_DataStore.jar. When no
	 * entry ends with it, an IllegalArgumentException is thrown.
	 */
	private static File getFile(String classPath, String searchFile) {
		int i = classPath.indexOf(searchFile);
		if (i > -1) {
			String[] files = classPath.split(new String(new char[]{File.pathSeparatorChar}));
			for (String file : files) 
				if (file.endsWith(searchFile))
					return new File(file);
		}
		throw new IllegalArgumentException(String.format("Can not find %s in either bin path %s or in common.loader path!", searchFile, classPath));
	}

	/**
	 * Compose a classPath suitable for running the DAC.
	 * If binPath is configured for the DAC, the jar files in the bin directory are used.
	 * If binPath is not set, the jar files of the common.loader paths are used.
	 */
	private String getClassPath(String name, String binPath) {
		File[] allFiles;
							
		if (binPath == null) {
			log.info(String.format("DAC.Info: Loading DAC %s with common.loader value.", name));
			String commonLoaderPath = System.getProperty("common.loader");
			String catalinaHome = System.getProperty("catalina.home");
			// common.loader entries are comma-separated, and each literal ${catalina.home} is
			// replaced by that property's value; other placeholders stay as they are.
			String absoluteCommonLoaderPath = commonLoaderPath.replace("${catalina.home}", catalinaHome);
			String[] items = TextUtils.split(absoluteCommonLoaderPath, ',');
			allFiles = new File[items.length];
			for (int i = 0; i < items.length; i++)
				allFiles[i] = new File(items[i]);
		} else {
			File binDir = new File(binPath);
			if (!binDir.exists())
				throw new IllegalArgumentException("Bin path does not exist: "+binPath);
			log.info(String.format("DAC.Info: Loading DAC %s with binPath %s.", name, binPath));
			// In binPath mode every entry of the bin directory is a starting point for addFiles.
			allFiles = binDir.listFiles();			
		}
		StringBuilder classPath = new StringBuilder(16);
		assert allFiles != null;
		for (File file : allFiles) {
			// Entries that are neither a file nor a directory, such as paths that do not exist,
			// are skipped.
			if (file.isFile() || file.isDirectory())
				addFiles(classPath, new File[]{file});
		}
		
		return classPath.toString();
	}

	/**
	 * Directories are walked recursively, keeping only subdirectories and .jar files. A plain file
	 * passed in directly is appended whatever its extension. Entries are joined with the path
	 * separator and there is no leading separator.
	 */
	private static void addFiles(StringBuilder classPath, File[] files) {
		FileFilter filter = new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() || FileUtils.getFileExt(pathname).equalsIgnoreCase("jar");
			}
		};
		for (File f : files) {
			if (f.isDirectory())
				addFiles(classPath, f.listFiles(filter));
			else {
				if (classPath.length() > 0)
					classPath.append(File.pathSeparatorChar);
				classPath.append(f.getAbsolutePath());					
			}
		}
	}
}

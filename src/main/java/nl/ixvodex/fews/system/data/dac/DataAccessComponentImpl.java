/*
 * Starts and runs a data access component over one region directory. init resolves and locks the
 * region directory, configures log4j and global properties, and reads clientConfig.xml to pick a
 * client type and either a central database or an embedded local store. It then opens the
 * DataStore, derives the region id and creates a local or service session. Two timers keep it
 * running: every five minutes the store is refreshed, root config files are checked, and the
 * session is logged in, kept alive or compacted during the 2 o'clock hour; every thirty seconds
 * time series blobs are flushed. Timer threads, synch callbacks and callers share fields such as
 * dataStore, session, restartRequired and lastRunTime. stop cancels the timers and releases
 * resources in roughly the reverse order of init.
 */
package nl.ixvodex.fews.system.data.dac;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.ixvodex.fews.castor.ClientConfigComplexType;
import nl.ixvodex.fews.castor.ClientConfigComplexTypeChoice;
import nl.ixvodex.fews.castor.ClientConfigComplexTypeChoiceSequence;
import nl.ixvodex.fews.castor.ClientConnectionGroup;
import nl.ixvodex.fews.castor.JMSServerInstallComplexType;
import nl.ixvodex.fews.master.common.root.MCException;
import nl.ixvodex.fews.master.data.dataaccess.DatabaseConnection;
import nl.ixvodex.fews.openapi.DelftFewsObjectFactory;
import nl.ixvodex.fews.openapi.TaskDispatcher;
import nl.ixvodex.fews.system.ClientType;
import nl.ixvodex.fews.system.FewsInstance;
import nl.ixvodex.fews.system.data.DataStore;
import nl.ixvodex.fews.system.data.DataStoreException;
import nl.ixvodex.fews.system.data.RootConfigUpdater;
import nl.ixvodex.fews.system.data.config.CastorUtils;
import nl.ixvodex.fews.system.data.config.Config;
import nl.ixvodex.fews.system.data.config.DataSourceCastorUtils;
import nl.ixvodex.fews.system.data.config.GlobalProperties;
import nl.ixvodex.fews.system.data.config.files.ConfigFile;
import nl.ixvodex.fews.system.data.config.files.ConfigFileSelection;
import nl.ixvodex.fews.system.data.config.system.SystemConfigType;
import nl.ixvodex.fews.system.data.jdbc.derby.DerbyExtendedDataSource;
import nl.ixvodex.fews.system.data.jdbc.firebird.FirebirdExtendedDataSource;
import nl.ixvodex.fews.system.data.jdbc.msaccess.MsAccessExtendedDataSource;
import nl.ixvodex.fews.system.data.runs.Runs;
import nl.ixvodex.fews.system.data.runs.SystemActivityDescriptor;
import nl.ixvodex.fews.system.data.runs.SystemActivityDescriptors;
import nl.ixvodex.fews.system.data.runs.SystemActivityType;
import nl.ixvodex.fews.system.data.runs.TaskRunDescriptor;
import nl.ixvodex.fews.system.data.tables.external.ExternalTables;
import nl.ixvodex.fews.system.dispatcher.local.LocalTaskDispatcher;
import nl.ixvodex.fews.system.dispatcher.remote.RemoteTaskDispatcher;
import nl.ixvodex.fews.system.fewsserver.FewsEnvironmentShellException;
import nl.ixvodex.fews.system.purge.RecordRemover;
import nl.ixvodex.fews.system.purge.RecordRemoverException;
import nl.ixvodex.fews.system.rolling.RollingBarrel;
import nl.ixvodex.fews.system.session.FewsSession;
import nl.ixvodex.fews.system.session.LocalSession;
import nl.ixvodex.fews.system.session.RemoteSession;
import nl.ixvodex.fews.system.session.ServiceSession;
import nl.ixvodex.fews.system.session.SessionException;
import nl.ixvodex.fews.system.session.SessionManager;
import nl.ixvodex.fews.system.synch.SynchEvent;
import nl.ixvodex.fews.system.synch.SynchListener;
import nl.ixvodex.fews.system.synch.SynchManager;
import nl.ixvodex.fews.system.synch.SynchManagerFactory;
import nl.ixvodex.fews.util.LogEntriesTableLogAppender;
import nl.ixvodex.fews.util.tables.LastDatabaseCompactTable;
import nl.ixvodex.fews.util.tables.LogEntriesTable;
import nl.ixvodex.util.App;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.LockFile;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.TripleKey;
import nl.ixvodex.util.sql.DefaultExtendedDataSource;
import nl.ixvodex.util.sql.ExtendedConnection;
import nl.ixvodex.util.sql.ExtendedDataSource;
import nl.ixvodex.util.sql.ExtendedPreparedStatement;
import nl.ixvodex.util.sql.ExtendedResultSet;
import nl.ixvodex.util.sql.SqlScript;
import nl.ixvodex.util.text.Translator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Holds one region's lifecycle: setters configure paths, init builds everything in a fixed order,
 * and stop tears it down.
 */
public class DataAccessComponentImpl implements DataAccessComponent {
	/**
	 * Assigned by initLogging inside init; nearly every method logs through it.
	 */
	private Logger log = null;
	/**
	 * Five-minute maintenance timer; stop cancels it before any resource is closed, so no tick
	 * runs against a closing store.
	 */
	private Timer refreshDatastoreTimer = null;

	private String name = null;
	private String regionHome = null;
	private String binPath = null;
	/**
	 * Canonical form of regionHome after tag replacement; root config files, the lock file and the
	 * local store directory are all resolved against it.
	 */
	private File regionDir = null;
	/**
	 * Holds the "running" file inside the region directory for the lifetime of the instance; it is
	 * released last in stop.
	 */
	private LockFile lockFile = null;
	private File localDataStoreDir = null;
	/**
	 * Either a pooled connection to a central database or an embedded MS Access, Derby or Firebird
	 * store; isEmbedded() drives most branching in the timers and in login.
	 */
	private ExtendedDataSource dataSource = null;
	private DataStore dataStore = null;
	private String regionId = null;
	private Timer flushTimeSeriesTimer = null;

	/**
	 * Raised by the refresh timer or the synch listener when root config files changed; reset only
	 * at the start of init.
	 */
	private boolean restartRequired = false;
	/**
	 * Set by updateRootConfig from isPatchJarUpdated, meaning a jar in the region directory
	 * differs from its stored default.
	 */
	private boolean newInstanceRequired = false;

	private FewsSession session = null;
	/**
	 * NONE until createSession registers a local activity or login resolves the session's activity
	 * from the master controller.
	 */
	private SystemActivityDescriptor sessionSystemActivityDescriptor = SystemActivityDescriptor.NONE;
	/**
	 * A null value selects a local session in createSession; otherwise this is the master
	 * controller id passed to login.
	 */
	private String mcId = null;
	/**
	 * Millis of the last nightly compaction; 0 means none yet, so the first tick in the 2 o'clock
	 * hour qualifies.
	 */
	private long lastRunTime = 0;
	/**
	 * 23 * 60 * 60 * 1000 = 82,800,000 ms; the five-minute timer enters the 2 o'clock hour about
	 * twelve times, and this gap lets only the first of them compact each day.
	 */
	private static final long INTERVAL = 23 * 60 * 60 * 1000;

	//Synchronisation objects
	private SynchManager synchManager = null;

	private ClientType clientType = null;

	/**
	 * Built lazily by getTaskDispatcher and disposed in stop when it is Disposable.
	 */
	private TaskDispatcher taskDispatcher = null;

	public void setName(String name) {
		this.name = name;
	}

	public void setRegionHome(String name) {
		this.regionHome = name;
	}

	/**
	 * Sets the native library path and initialises App from the same directory, so it must be
	 * called before anything that loads native code.
	 */
	public void setBinPath(String binPath) {
		this.binPath = binPath;
		SystemUtils.setLibraryPath(new File[]{new File(binPath)});
		App.init(new File(binPath));
	}

	public String getRegionHome() {
		return regionHome;
	}

	public String getBinPath() {
		return binPath;
	}

	public String getRegionId() {
		return regionId;
	}

	public String getName() {
		return name;
	}

	public nl.ixvodex.fews.openapi.SystemActivityDescriptor getSessionSystemActivityDescriptor() {
		return sessionSystemActivityDescriptor;
	}

	/**
	 * Returns a new factory on every call; no instance is cached.
	 */
	public DelftFewsObjectFactory getDelftFewsObjectFactory() {
		return new nl.ixvodex.fews.webservice.DelftFewsObjectFactory();
	}

	/**
	 * Also true before init and after stop, because stop sets dataStore to null and isInitialized
	 * then fails.
	 */
	public boolean isRestartRequired() {
		return restartRequired || !isInitialized();
	}

	public boolean isNewInstanceRequired() {
		return newInstanceRequired;
	}

	/**
	 * Open store means init reached initLocalDataStore and stop has not yet detached the store.
	 */
	public boolean isInitialized() {
		return dataStore != null && dataStore.isOpen();
	}

	/**
	 * Steps run in dependency order: logging before anything that logs, global properties before
	 * the data source reads localDatastoreFormat, client type before connection counts and session
	 * manager, and the data store before the region id and session.
	 */
	public void init() throws Exception {
		restartRequired = false;
		if (regionHome != null) {
			// The running JRE version string is compared with compareTo, so a smaller string fails
			// init before any file or lock is touched.
			final String requiredJavaVersion = "1.6.0_01";
			if (SystemUtils.JAVA_VERSION.compareTo(requiredJavaVersion) < 0) {
				throw new InstantiationException("jre " + SystemUtils.JAVA_VERSION + " is not supported, at least "
					+ requiredJavaVersion + " is required");
			}
			//Resolve system properties and use the correct regionHome variable
			regionHome = TextUtils.replaceAll(regionHome, "$USER_HOME$", System.getProperty("user.home"));
			// Resolves %NAME% tags in regionHome from environment variables; for example
			// "%REGIONS%/rhine" becomes the value of REGIONS followed by "/rhine", and an unset
			// variable throws ParseException out of init.
			Translator envTranslator = new Translator() {
				public String translate(String text) throws ParseException {
					String res = System.getenv(text);
					if (res == null) {
						throw new ParseException("Can not find environment variable " + text, 0);
					} else {
						return res;
					}
				}
			};
			regionHome = TextUtils.replaceTags(regionHome, '%', '%', envTranslator);

			regionDir = new File(regionHome);

			// Thrown as an Error rather than an Exception, so callers catching Exception will not
			// intercept a missing region directory.
			if (!regionDir.exists() || !regionDir.isDirectory()) {
				InstantiationError ie = new InstantiationError("Region dir not found " + regionDir);
				throw ie;
			}

			regionDir = regionDir.getCanonicalFile();
			FewsInstance.setRegionDirForUnitTest(regionDir);

			// A second instance opening the same region fails here with IOException, which is
			// rethrown as InstantiationException naming the directory.
			File runningFile = new File(regionDir, "running");
			try {
				lockFile = new LockFile(runningFile);
			} catch (IOException e) {
				throw new InstantiationException(regionDir + " is in use by other FEWS instance\n" + e.getMessage());
			}
			// The local host address is captured for the session manager, which uses it when not
			// in stand-alone mode.
			String clientAddress = InetAddress.getLocalHost().getHostAddress();
			initLogging();

			// Must precede initDataSource, which falls back to the global property
			// localDatastoreFormat.
			initGlobalProperties();

			File clientConfigFile = getRootConfigFile("clientConfig.xml");
			if (clientConfigFile == null) {
				throw new RuntimeException("Can not find the clientConfig.xml file");
			}

			log.info("DAC.Info: Initializing client config file: " + clientConfigFile.getAbsolutePath());
			ClientConfigComplexType complexType = (ClientConfigComplexType)
				CastorUtils.unmarshal(clientConfigFile, ClientConfigComplexType.class);

			// clientType decides the connection count in initDataSource and which session manager
			// initialiser runs.
			initClientType(complexType);

			initLocalDataStoreDir();
			initDataSource(complexType, clientConfigFile);
			// The log table writes into dataSource, so the appender can only be attached after the
			// data source exists.
			initLogEntriesTableAppender();

			File synchConfigFile = getRootConfigFile("synchConfig.xml");
			// synchConfigFile may be null when no such root file exists; the SA path ignores both
			// files.
			iniSessionManager(clientConfigFile, synchConfigFile, dataSource, clientAddress);

			initLocalDataStore();
			// Reads the explorer config from the store opened by initLocalDataStore, so the order
			// of these two calls is required.
			initRegionId();

			checkDbTime();

			// A local session registers a system activity in dataStore, which is why the session
			// is created after the store is open.
			createSession();

			// First tick after one second, then every 300,000 ms (five minutes).
			refreshDatastoreTimer = new Timer("Refresh dataStore");
			refreshDatastoreTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					try {
						dataStore.refresh();
						// Set once a tick's updateRootConfig has updated files; never cleared here.
						if (updateRootConfig()) {
							restartRequired = true;
						}
					} catch (Exception e) {
						log.error("DAC.Error: Error refreshing datastore " + e.getMessage(), e);
					}
					// Only service sessions get login, keep-alive and compaction; a local session
					// only gets the refresh and root config check above.
					if (session != null && session instanceof ServiceSession) {
						ServiceSession dacSession = (ServiceSession)session;
						// A session that is logging out is left alone so the tick does not log it
						// back in or compact during shutdown.
						if (dacSession.isLoggingOut()) {
							return;
						}
						// A read-only central source, set in iniSessionManager, takes the
						// maintenance branch without ever logging in; otherwise login is retried
						// on each tick until it succeeds.
						if (dacSession.isLoggedIn() || dataSource.isReadOnly()) {
							// Evaluated once per tick so every compaction step and the lastRunTime
							// update agree.
							boolean compact = isCompactRequired();
							// An embedded store runs the rolling barrel, then cache compaction,
							// then database compaction; a central database only compacts the cache
							// files and instead keeps the session alive.
							if (dataSource.isEmbedded()) {
								if (compact) {
									runRollingBarrel();
									compactCacheFiles();
									compactLocalDatabase();
								}
							} else {
								try {
									dacSession.updateSession();
								} catch (MCException e) {
									log.error("DAC.Error: Exception updating session: " + e.getMessage(), e);
									// Logging out after a failed keep-alive lets a later tick
									// reach the login branch again.
									dacSession.logout();
								}
								if (compact) {
									compactCacheFiles();
								}
							}
							if (compact) {
								// For example, a compaction at 02:03 sets lastRunTime, so the
								// ticks at 02:08 through 02:58 fail the 23-hour check and the next
								// run happens the following night.
								lastRunTime = System.currentTimeMillis();
							}
						} else {
							login();
						}
					}
				}
			}, 1000, 5 * 60 * 1000);

			// Flushes time series blobs every 30,000 ms; failures are logged without a stack trace
			// and the timer keeps running.
			flushTimeSeriesTimer = new Timer("Live status");
			flushTimeSeriesTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					try {
						dataStore.getRuns().getTimeSeriesBlobs().flush();
					} catch (Exception e) {
						log.error("DAC.Error: Error flushing timeseries: " + e.getMessage());
					}
				}
			}, 1000, 30 * 1000);
			log.debug("DAC.Debug: Finished initialization.");
		} else {
			throw new IllegalStateException("RegionHome directory not set!");
		}
	}

	/**
	 * Routes log4j events into the LogEntriesTable of the data source, at the DAC logger's level
	 * or the root level when the DAC logger has none.
	 */
	private void initLogEntriesTableAppender() {
		LogEntriesTable logTable = new LogEntriesTable(dataSource) {
			@Override
			public synchronized void addLogEvents(TripleKey<String, String, LoggingEvent>[] loggingEvents) {
				try {
					super.addLogEvents(loggingEvents);
				} catch (IllegalArgumentException e) {
					String errorMessage = "taskRunId none only allowed for local datastore ";
					if (!e.getMessage().equals(errorMessage)) {
						// only the local-session task run id rejection is ignored
						throw e;
					}
				}
			}
		};

		LogEntriesTableLogAppender.setLogTable(logTable);
		LogEntriesTableLogAppender newAppender = new LogEntriesTableLogAppender();
		newAppender.setName("LogEntriesTableLogAppender");

		Level level = log.getLevel();
		if (level == null) {
			level = Logger.getRootLogger().getLevel();
		}
		newAppender.setLevel(level);
		Logger.getRootLogger().addAppender(newAppender);
	}


	/**
	 * SA clients initialise with the data source only; other clients also pass the client and
	 * synch config files and the host address, and any failure aborts init as a RuntimeException.
	 */
	private void iniSessionManager(File clientConfigFile, File synchConfigFile, ExtendedDataSource dataSource,
								   String clientAddress) {
		log.debug("DAC.Debug: Initializing session manager if available.");
		try {
			// Init session manager
			if (clientType == ClientType.SA) {
				SessionManager.initSA(dataSource);
			} else {
				SessionManager.init(clientConfigFile, synchConfigFile, dataSource, clientAddress);
				// no default master controller on a central database: read only
				if (SessionManager.getDefaultMasterController() == null && !dataSource.isEmbedded()) {
					((DefaultExtendedDataSource)dataSource).setReadonly(true);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("DAC.Info: Could not initialise session manager.", e);
		}
	}

	/**
	 * Skipped for embedded stores; warns when the central database clock lies outside the local
	 * window around the query by 10 s or more, and only logs query failures.
	 */
	private void checkDbTime() {
		if (dataSource.isEmbedded()) {
			return;
		}
		log.debug("DAC.Debug: Checking Database time.");
		Date databaseDate;
		long before = System.currentTimeMillis();
		try {
			try (Connection connection = dataSource.getConnection()) {
				DatabaseConnection databaseConnection = new DatabaseConnection(connection);
				databaseDate = databaseConnection.getDatabaseTime();
			}
		} catch (MCException e) {
			log.error("DAC.Error: Error getting time from database: " + e.getMessage(), e);
			return;
		} catch (SQLException e) {
			log.error("DAC.Error: Error creating DatabaseConnection instance: " + e.getMessage(), e);
			return;
		}
		long dbTime = databaseDate.getTime();
		long after = System.currentTimeMillis();

		long discrepancy = 0;
		// For example, before=1,000, after=1,200 and dbTime=15,000 give a discrepancy of 13,800
		// ms, which is logged as 13 secs; any dbTime between before and after counts as zero.
		if (dbTime < before) {
			discrepancy = before - dbTime;
		} else if (dbTime > after) {
			discrepancy = dbTime - after;
		}
		final long tolerance = 10 * 1000;
		if (discrepancy >= tolerance) {
			log.error("DAC.Error: Starting DAC time out of synch with DB time by approx. " + (int)(discrepancy / 1000)
				+ " secs. This may result in data request and insertion problems.");
		}
	}

	/**
	 * SA clients have no master controller; for other clients a failed lookup is logged and mcId
	 * keeps its previous value, which is null on the first call, so a local session results.
	 */
	public void createSession() throws Exception {
		if (clientType == ClientType.SA) {
			mcId = null;
		} else {
			try {
				mcId = getMasterControllerId();
			} catch (Exception e) {
				log.error("DAC.Error:" + e.getMessage(), e);
			}
		}

		SessionManager sessionManager = SessionManager.getInstance();
		if (mcId != null) {
			session = sessionManager.createServiceSession();
			// The service session's activity is only known after login, which resolves it in
			// updateSessionSystemActivityDescriptorAfterLogin.
			sessionSystemActivityDescriptor = SystemActivityDescriptor.NONE;// will be updated after login
			log.info("DAC.Info: Creating remote session " + ((ServiceSession)session).getDescription());
		} else {
			session = sessionManager.createLocalSession("none");
			// The local session needs a real activity id, so an SO system activity is added to the
			// store and its id becomes the session task run id.
			sessionSystemActivityDescriptor = dataStore.getRuns().getSystemActivityDescriptors().add(SystemActivityType.SO);
			((LocalSession)session).setSessionTaskRunId(sessionSystemActivityDescriptor.getId());
			log.info("DAC.Info: Remote session cannot be initialized, will work in stand-alone mode");
		}
	}

	/**
	 * Reached only from the refresh timer after the session was checked to be a ServiceSession;
	 * failures are logged and the next tick tries again.
	 */
	private void login() {
		try {
			((ServiceSession)session).login(mcId, "DataAccessComponent " + clientType);
			log.info("DAC.Info: Logged in to MC " + mcId);
			dataStore.getRuns().refresh(Long.MAX_VALUE);

			sessionSystemActivityDescriptor = SystemActivityDescriptor.NONE;

			if (dataSource.isEmbedded()) {
				log.debug("DAC.Debug: Initializing synchronization");
				// Synchronisation is started only for embedded stores; a central database is
				// already shared with the master controller.
				initSynchronisation();
			}
			updateSessionSystemActivityDescriptorAfterLogin();
		} catch (Exception e) {
			log.error("DAC.Error: Problems during login: " + e.getMessage());
		}
	}

	/**
	 * Resolves which system activity belongs to the logged-in session and hands it to an existing
	 * LocalTaskDispatcher.
	 */
	private void updateSessionSystemActivityDescriptorAfterLogin() throws DataStoreException {
		final Runs runs = dataStore.getRuns();
		SystemActivityDescriptors systemActivityDescriptors = runs.getSystemActivityDescriptors();
		String sessionTaskRunId = session.getSessionTaskRunId();
		if (SynchManagerFactory.isInitialised()) {
			// With synchronisation running, the activity may not yet be in the local store, so it
			// is registered through registerSessionPendingForDownload instead of being looked up.
			sessionSystemActivityDescriptor = systemActivityDescriptors
				.registerSessionPendingForDownload(sessionTaskRunId, SystemActivityType.SERVICE);
		} else {
			runs.refresh(Long.MAX_VALUE);
			sessionSystemActivityDescriptor = systemActivityDescriptors.get(sessionTaskRunId);
			// An id unknown to the database falls back to NONE; an id found but owned by a task
			// run is only logged and kept.
			if (sessionSystemActivityDescriptor == null) {
				log.error(
					"DAC.Error: Non existing session returned by MC, system activity not in database, wrong JMS or wrong connection specified:" +
						sessionTaskRunId);
				sessionSystemActivityDescriptor = SystemActivityDescriptor.NONE;
			} else if (runs.getTaskRunDescriptors().get(sessionSystemActivityDescriptor) != null) {
				log.error(
					"DAC.Error: Session returned by MC belongs to task run, wrong JMS or wrong connection specified:" +
						sessionTaskRunId);
			}
		}
		// A dispatcher created earlier still holds the old descriptor, so it is updated here; a
		// RemoteTaskDispatcher is not touched.
		if (taskDispatcher != null && taskDispatcher instanceof LocalTaskDispatcher) {
			((LocalTaskDispatcher)taskDispatcher).setSessionSystemActivityDescriptor(sessionSystemActivityDescriptor);
		}
	}

	/**
	 * Configures log4j from log4j.properties in the region directory; this happens after the lock
	 * is taken, so the file is read only by the instance that owns the region.
	 */
	private void initLogging() {
		log = Logger.getLogger(getClass().getSimpleName());
		File log4jConfig = new File(regionDir, "log4j.properties");
		PropertyConfigurator.configure(log4jConfig.getAbsolutePath());
		log.debug("DAC.Debug: Log4j initialized for DAC " + regionHome);
	}

	/**
	 * Returns true whenever any root config file differs from its stored default, even when
	 * updateFiles then fails, so a restart is still flagged.
	 */
	private boolean updateRootConfig() {
		RootConfigUpdater updater =
			new RootConfigUpdater(dataStore.getConfig().getRootConfigFiles().getDefaults(), regionDir);
		if (updater.isEveryFileUpToDate()) {
			return false;
		} else {
			// Checked before updateFiles because afterwards the jar timestamps would match and the
			// change could no longer be detected.
			newInstanceRequired = isPatchJarUpdated();
			try {
				updater.updateFiles();
				log.warn("DAC.Warn: Root config updated. DAC needs to be restarted!");
			} catch (Exception e) {
				log.error("DAC.Error: Updating root config files failed:" + e.getMessage(), e);
			}
			return true;
		}
	}

	/**
	 * Prefers the region id from the active explorer config; otherwise the directory name is
	 * upper-cased and cut at its first underscore.
	 */
	private void initRegionId() {
		log.debug("DAC.Debug: Initializing RegionId.");
		Config config = dataStore.getConfig();
		ConfigFile explorerConfigFile = config.getSystemConfigFiles().getActive(SystemConfigType.EXPLORER);
		if (explorerConfigFile != null) {
			regionId = CastorUtils.getRegionIdFromExplorerConfig(explorerConfigFile);
			if (regionId != null) {
				log.info("DAC.Info: RegionId=" + regionId);
				return;
			}
		}
		String name = regionDir.getName();
		regionId = name.toUpperCase();
		// For example, "rhine_sa" becomes "RHINE_SA" and then "RHINE", and "meuse" becomes
		// "MEUSE"; "_x" stays "_X" because the group needs at least one character before the
		// underscore.
		Matcher matcher = Pattern.compile("([^_]+)_.*").matcher(regionId);
		if (matcher.matches()) {
			regionId = matcher.replaceAll("$1");
		}
		log.info("DAC.Info: RegionId=" + regionId);
	}

	/**
	 * Timers stop first so no tick touches resources that are being closed, then synchronisation,
	 * session, dispatcher, store, data source and finally the lock file; each step's failure is
	 * logged and the rest still run.
	 */
	public void stop() {
		log.info("DAC.Info: Stopping DataAccessComponent.");
		if (refreshDatastoreTimer != null) {
			refreshDatastoreTimer.cancel();
		}
		if(flushTimeSeriesTimer!=null){
			flushTimeSeriesTimer.cancel();
		}
		try {
			if (synchManager != null && synchManager.isStarted()) {
				log.debug("DAC.Debug: Stopping synchronization");
				synchManager.stop();
			}
		} catch (Exception e) {
			log.error("DAC.Error: Error while stopping synchronization.", e);
		}
		try{
			if(session != null){
				session.close();
			}
		} catch (Exception e){
			log.error("DAC.Error: Error closing session", e);
		}

		if (taskDispatcher != null && taskDispatcher instanceof Disposable) {
			((Disposable)taskDispatcher).dispose();
		}

		if (dataStore != null && dataStore.isOpen()) {
			final DataStore ds = dataStore;
			// Clearing the field before closing makes isInitialized and isRestartRequired reflect
			// shutdown immediately for other threads.
			dataStore = null;
			log.debug("DAC.Debug: Closing database connection");
			try {
				ds.close();
			} catch (DataStoreException e) {
				log.error("DAC.Error: Error closing dataStore: " + e.getMessage(), e);
			}
			log.debug("DAC.Debug: Closing database connection finished");
		}

		// The end time needs an open connection, so it is written before dataSource.close;
		// checkDatabaseDisconnectedLastTimeGracefully reads it on the next start.
		if (dataSource != null && dataSource.isEmbedded()) {
			try {
				updateLastDatabaseConnectionEndTime(dataSource);
			} catch (Exception ignored) {
				log.warn("Error updating last database connection end time: " + ignored.getMessage());
			}
		}

		if (dataSource != null) {
			try {
				dataSource.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		log.debug("DAC.Debug: Closing datasource finished");
		if (lockFile != null) {
			log.debug("DAC.Debug: Disposing dataStoreLockFile");
			try {
				lockFile.dispose();
			} catch (Exception e) {
				log.error("DAC.Error: Error disposing lockfile: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The file is optional; REGION_HOME and USER_HOME are supplied as defaults, and any failure is
	 * rethrown as InstantiationException carrying only the message.
	 */
	private void initGlobalProperties() throws Exception {
		File configFile = getRootConfigFile("global.properties");
		if (configFile != null) {
			log.info("DAC.Info: Loading global properties: " + configFile.getAbsolutePath());
		} else {
			log.info("DAC.Info: No global properties file available.");
		}
		try {
			Map<String, String> defaults = new HashMap<>();
			defaults.put("REGION_HOME", regionDir.getAbsolutePath());
			defaults.put("USER_HOME", System.getProperty("user.home"));
			GlobalProperties.init(configFile, defaults, defaults);
		} catch (Exception e) {
			throw new InstantiationException(regionHome + ": Could not initialize global variables: " + e.getMessage());
		}
	}

	/**
	 * Created even for central databases, because initDataSource points firebird.embed.home at it
	 * and initLocalDataStore can use it as config cache.
	 */
	private void initLocalDataStoreDir() throws IOException {
		localDataStoreDir = new File(regionDir, "localDataStore");
		log.debug("DAC.Debug: Initializing datastore dir: " + localDataStoreDir.getAbsolutePath());
		FileUtils.ensureDirExists(localDataStoreDir);
		// make the dir writable for all users
		boolean success = localDataStoreDir.setWritable(true, false);
		if (!success) {
			log.debug("DAC.Debug: Failed to make localDataStore dir writable! " + localDataStoreDir.getAbsolutePath());
		}
	}

	/**
	 * A central connection group in clientConfig wins and creates a five-connection pool; leftover
	 * local stores are only reported as errors. Otherwise the format comes from clientConfig, then
	 * from global properties, with existing store files taking precedence over it.
	 */
	private void initDataSource(ClientConfigComplexType complexType, File clientConfigFile) throws Exception {
		log.debug("DAC.Debug: Initializing datasource.");
		System.setProperty("firebird.embed.home", localDataStoreDir.getPath());
		final File mdbFile = new File(localDataStoreDir, "local.mdb");
		final File fdbFile = new File(localDataStoreDir, "local.fdb");
		final File derbyDir = new File(localDataStoreDir, "local.derby");

		String localDataStoreFormat = null;
		ClientConfigComplexTypeChoice choice = complexType.getClientConfigComplexTypeChoice();
		if (choice != null) {
			ClientConfigComplexTypeChoiceSequence c = choice.getClientConfigComplexTypeChoiceSequence();
			if (c != null) {
				if (fdbFile.exists()) {
					log.error("DAC.Error: " + "Remove firebird local data store to connect to central database\n"
						+ fdbFile + '\n' + clientConfigFile);
				}
				if (mdbFile.exists()) {
					log.error("DAC.Error: " + "Remove ms access local data store to connect to central database\n"
						+ mdbFile + '\n' + clientConfigFile);
				}
				if (derbyDir.exists()) {
					log.error("DAC.Error: " + "Remove derby local data store to connect to central database\n"
						+ derbyDir + '\n' + clientConfigFile);
				}
				ClientConnectionGroup g = c.getClientConfigComplexTypeChoiceSequenceChoice().getClientConnectionGroup();
				dataSource = DataSourceCastorUtils.createDataSource(g.getDatabaseServer(), "DAC", 5, false, clientConfigFile.getPath());
				return;
			} else if (choice.getLocalDataStoreFormat() != null) {
				localDataStoreFormat = choice.getLocalDataStoreFormat().toString();
			}
		}

		if (localDataStoreFormat == null) {
			// "MS-Access" is the fallback when neither clientConfig nor global properties name a
			// format.
			localDataStoreFormat = GlobalProperties.get("localDatastoreFormat", "MS-Access");
		}

		// Stand-alone clients get 5 pooled connections, others 10.
		int connectionCount = clientType == ClientType.SA ? 5 : 10;
		// True only when none of the three store locations exist; updateDatabaseSchema then seeds
		// the creation and compaction rows.
		boolean newDatabase = !fdbFile.exists() && !mdbFile.exists() && !derbyDir.exists();
		try {
			// An existing local.fdb always selects Firebird; so does a Firebird format with no
			// other store present. Without local.fdb, an existing derby directory selects Derby,
			// as does a Derby format with no local.mdb; anything else opens MS Access. For
			// example, format "Derby" with only local.mdb opens MS Access.
			if (!fdbFile.exists() &&
				(!TextUtils.startsWithIgnoreCase(localDataStoreFormat, "Firebird") || mdbFile.exists() ||
					derbyDir.exists())) {
				if (!derbyDir.exists() &&
					(!TextUtils.startsWithIgnoreCase(localDataStoreFormat, "Derby") || mdbFile.exists())) {
					dataSource = new MsAccessExtendedDataSource.Builder()
						.setMdb(mdbFile)
						.setConnectionCount(connectionCount)
						.setCreateIfNotExist(true)
						.create();
				} else {
					dataSource = new DerbyExtendedDataSource.Builder()
						.setDir(derbyDir)
						.setTimeZone(TimeZoneUtils.GMT)
						.setConnectionCount(connectionCount)
						.setCreateIfNotExist(true)
						.create();
				}
			} else {
				dataSource = new FirebirdExtendedDataSource.Builder()
					.setFdb(fdbFile)
					.setTimestampsAsLongs(localDataStoreFormat.equalsIgnoreCase("FirebirdTimestampAsBigInt"))
					.setConnectionCount(connectionCount)
					.setCreateIfNotExist(true)
					.create();
			}
			// The graceful-disconnect check must read the previous endTime before
			// updateLastDatabaseConnectionStartTime clears it to NULL.
			updateDatabaseSchema(dataSource, /*LOCAL DATASTORE!*/true, newDatabase);
			checkDatabaseDisconnectedLastTimeGracefully(dataSource);
			updateLastDatabaseConnectionStartTime(dataSource);
		} catch (Exception e) {
			throw new RuntimeException("Error creating database connection. " + ExceptionUtils.getMessage(e) + " If the exception " +
				"is unclear, consider checking whether your system is running out of disk space\n", e);
		}
	}

	/**
	 * Runs the bundled schema script against an embedded store and, for a new database, inserts
	 * one DatabaseCreateTime row and one zero-size LastDatabaseCompact row stamped with the same
	 * instant.
	 */
	private static void updateDatabaseSchema(ExtendedDataSource dataSource, boolean autoIncrementLocalIntId,
											 boolean newDatabase) throws SQLException, IOException {
		try (ExtendedConnection connection = dataSource.getConnection()) {
			try {
				String sql;
				InputStream inputStream = DataAccessComponentImpl.class.getClassLoader()
					.getResourceAsStream("local_master_datastore_isosql99.sql");
				if (inputStream == null) {
					throw new RuntimeException("Error can not find resource 'local_master_datastore_isosql99.sql'!");
				}
				SqlScript script;
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
					script = new SqlScript(reader, "local_master_datastore_isosql99.sql");
				}
				if (!dataSource.isEmbedded()) {
					throw new IllegalStateException("!dataSource.isEmbedded()");
				}
				// initDataSource passes true, so the flag is added there whatever the data source
				// class.
				if (autoIncrementLocalIntId || dataSource.getClass() == DerbyExtendedDataSource.class) {
					script.addFlag("AUTO_INCREMENT_LOCAL_INT_ID");
				}
				script.execute(connection, dataSource.getDatabaseTypeName());
				if (newDatabase) {
					final Timestamp now = new Timestamp(System.currentTimeMillis());
					sql = "INSERT INTO DatabaseCreateTime (DatabaseCreateTime) VALUES(?)";
					try (ExtendedPreparedStatement statement = connection.prepareStatement(sql)) {
						statement.setTimestamp(1, now);
						statement.executeUpdate();
					}
					sql = "INSERT INTO LastDatabaseCompact (startTime, endTime, startSize, endSize) VALUES(?, ?, 0, 0)";
					try (ExtendedPreparedStatement statement = connection.prepareStatement(sql)) {
						statement.setTimestamp(1, now);
						statement.setTimestamp(2, now);
						statement.executeUpdate();
					}
				}
				connection.commit();
			} finally {
				connection.close();
			}
		}
	}

	/**
	 * Loops until the query completes without SQLRecoverableException; other SQL errors propagate
	 * out of initDataSource as a RuntimeException.
	 */
	private void checkDatabaseDisconnectedLastTimeGracefully(ExtendedDataSource dataSource) throws SQLException {
		assert dataSource != null;
		assert dataSource.isEmbedded();
		// retry after recoverable exception
		//noinspection InfiniteLoopStatement
		while (true) {
			try (ExtendedConnection connection = dataSource.getConnection();
				 ExtendedPreparedStatement statement = connection.prepareStatement(
					 "SELECT startTime, endTime" + " FROM LastDatabaseConnection");
				 ExtendedResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {

					// timestamps stored as longs require the matching firebird format
					if (dataSource instanceof FirebirdExtendedDataSource &&
						!((FirebirdExtendedDataSource)dataSource).isTimestampsAsLongs() &&
						resultSet.getMetaData().getColumnType(1) == Types.BIGINT) {
						throw new SQLException("Wrong database format specified. localDatastoreFormat " +
							"FirebirdTimestampAsBigInt should be used or datastore should be deleted\n" +
							connection.getDataSource());
					}

					//There should be exactly one row in the last database connection table

					final long startTime = resultSet.getTimeStampAsMillis("startTime", Long.MIN_VALUE);
					final long endTime = resultSet.getTimeStampAsMillis("endTime", Long.MIN_VALUE);
					if (resultSet.next()) {
						throw new SQLException("LastDatabaseConnection should contain single row");
					}
					if (startTime != Long.MIN_VALUE || endTime != Long.MIN_VALUE) {
						if (endTime == Long.MIN_VALUE) {
							log.error("DAC.Error: Local data store not disconnected gracefully from connection " +
								"established at " + new Date(startTime) + '\n' + dataSource.getUrl());
						}
					}
				} else {
					log.warn("DAC.Warn: Empty table LastDatabaseConnection detected, skipping check for graceful disconnect");
				}
				return;
			} catch (SQLRecoverableException e) {
				log.debug("DAC.Debug: Retry on SQLRecoverableException " + e.getMessage());
			}
		}
	}

	/**
	 * Records the current time as start and clears endTime, so a run that dies before stop leaves
	 * a NULL end for the next startup check; recoverable SQL errors are retried.
	 */
	public void updateLastDatabaseConnectionStartTime(ExtendedDataSource dataSource) throws SQLException {
		assert dataSource != null;
		assert dataSource.isEmbedded();
		// retry after recoverable exception
		//noinspection InfiniteLoopStatement
		while (true) {
			try (ExtendedConnection connection = dataSource.getConnection()) {
				try {
					try (ExtendedPreparedStatement statement = connection.prepareStatement(
						"UPDATE LastDatabaseConnection SET startTime=?, endTime=NULL")) {
						statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
						int count = statement.executeUpdate();

						assert count == 1;
						connection.commit();
					}
				} finally {
					connection.close();
				}
				return;
			} catch (SQLRecoverableException e) {
				log.debug("DAC.Debug: Retry on SQLRecoverableException " + e.getMessage());
			}
		}
	}

	/**
	 * Config and ColdStates directories are passed only when they exist; without a Config
	 * directory the config cache lives in the local store directory.
	 */
	private void initLocalDataStore() throws Exception {
		log.debug("DAC.Debug: Initializing localDataStore.");

		File configDir = new File(regionDir, "Config");
		if (!configDir.exists()) {
			configDir = null;
		}
		File obsoleteExternalColdStatesDir = new File(regionDir, "ColdStates");
		if (!obsoleteExternalColdStatesDir.exists()) {
			obsoleteExternalColdStatesDir = null;
		}
		File configCacheDir = configDir == null ? localDataStoreDir : configDir;
		dataStore = new DataStore(configDir, configCacheDir, obsoleteExternalColdStatesDir, null,
			dataSource, ExternalTables.NONE, localDataStoreDir, 0L, null);

		dataStore.refresh();
	}

	/**
	 * Matches regular files directly in the region directory whose names end with postFix,
	 * ignoring case, and do not start with "copy of"; none gives null and several give an error
	 * listing them.
	 */
	private File getRootConfigFile(final String postFix) throws Exception {
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return false;
				} else {
					String name = f.getName();
					return !name.startsWith("copy of") && TextUtils.endsWithIgnoreCase(name, postFix);
				}
			}
		};

		File[] files = regionDir.listFiles(fileFilter);

		// For example, "clientConfig.xml" together with "test_clientConfig.xml" both match
		// "clientConfig.xml" and fail here, while "copy of clientConfig.xml" is ignored.
		if (files.length == 0) {
			return null;
		} else if (files.length > 1) {
			throw new Exception(
				"Only one root config file allowed with the name  *" + postFix + '\n' + TextUtils.join(files, '\n'));
		} else {
			return files[0];
		}
	}

	/**
	 * Reports whether any writable jar in the region directory has a stored root config default
	 * whose modification time differs when both are counted in two-second units.
	 */
	private boolean isPatchJarUpdated() {
		File[] files = regionDir.listFiles();
		assert files != null;
		for (File file : files) {
			if (file.getName().endsWith(".jar") && !file.getName().startsWith("copy of")) {
				if (!file.canWrite()) {
					log.warn(
						"DAC.Warn: RootConfigUpdater.Warn: Root config file is read-only: " + file.getName());
				} else {
					ConfigFileSelection rootConfigFiles = dataStore.getConfig().getRootConfigFiles().getDefaults();
					ConfigFile configFile = rootConfigFiles.get(file.getName());
					if (configFile != null) {
						// For example, 1,000,003,500 ms and 1,000,002,100 ms both become 500,001
						// and count as equal, while 1,000,004,000 ms becomes 500,002 and counts as
						// changed.
						if (configFile.getModifiedTime() / 1000 / 2 != file.lastModified() / 1000 / 2) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public DataStore getDataStore() {
		return dataStore;
	}

	/**
	 * Starts a SynchManager for the session on an embedded store; its listener acts only on
	 * finished synchronisations that received data, and setup failures are wrapped so login logs
	 * them.
	 */
	private void initSynchronisation() throws FewsEnvironmentShellException {
		assert dataSource.isEmbedded();
		if (session == null) {
			log.debug("DAC.Debug: Synchronization will not be available because session is not initialized");
			return;
		}
		SynchListener synchListener = new SynchListener() {
			@Override
			public void synchStarted(SynchEvent synchEvent) {
			}

			@Override
			public void synchProgressed(SynchEvent synchEvent) {
			}

			public void synchFinished(SynchEvent synchEvent) {
				if (synchEvent.isDataReceived()) {

					Set<String> tableNames = new HashSet<>(synchEvent.getIncomingTableNames());
					// Incoming table names are matched exactly in upper case, so other spellings
					// skip the purge and expiry steps.
					if (tableNames.contains("RECORDSPENDINGDELETION")) {
						purgeRecordsPendingDeletion();
					}
					if (tableNames.contains("RECORDSPENDINGUPDATEEXPIRY")) {
						updateExpiryTimes();
					}

					// update localDatastore and partialConfig
					try {
						// Purging and expiry updates run before the refresh, so the refreshed
						// store sees the rows they changed.
						dataStore.refresh(tableNames, Long.MAX_VALUE);
					} catch (Exception e) {
						log.error("DAC.Error: Cannot refresh datastore", e);
					}

					// Refresh rootfiles.
					if (updateRootConfig()) {
						restartRequired = true;
					}
				}
			}

			@Override
			public void synchQueueEmpty(SynchEvent synchEvent) {
			}

			@Override
			public void synchFailed(SynchEvent synchEvent) {
			}
		};
		try {
			File channelConfigFile = getRootConfigFile("synchChannels.xml");
			File profileConfigFile = getRootConfigFile("synchProfiles.xml");
			// Either file may be null when the root file is absent.
			SynchManagerFactory.init(channelConfigFile, profileConfigFile, dataSource);
			String profileId = SynchManagerFactory.getDefaultProfile().getProfileId();
			log.info("DAC.Info: Starting synchronisation with profile: " + profileId);
			synchManager = SynchManagerFactory.getInstance(profileId, session);
			synchManager.addSynchListener(synchListener);
		} catch (Exception e) {
			throw new FewsEnvironmentShellException("Error while initializing synchronization", e);
		}
	}

	/**
	 * Removes records flagged for deletion under no task run; failures are logged and
	 * synchronisation continues.
	 */
	private void purgeRecordsPendingDeletion() {
		try {
			log.info("DAC.Info: Start purging records marked for deletion");
			RecordRemover recordRemover = new RecordRemover(dataStore.getDataSource(), TaskRunDescriptor.NONE);
			recordRemover.purgeRecordsMarkedForDeletion();
			log.info("DAC.Info: Finished purging records marked for deletion");
		} catch (RecordRemoverException e) {
			log.error("DAC.Error: Error purging records marked for deletion", e);
		}
	}

	private void updateExpiryTimes() {
		try {
			log.info("DAC.Info: Start updating records marked for update of expiry time");
			RecordRemover recordRemover = new RecordRemover(dataStore.getDataSource(), TaskRunDescriptor.NONE);
			recordRemover.updateExpiryTimes();
			log.info("DAC.Info: Finished updating records marked for update of expiry time");
		} catch (RecordRemoverException e) {
			log.error("DAC.Error: Error updating records marked for update of expiry time", e);
		}
	}

	/**
	 * Skipped for stand-alone clients; after the barrel runs, task run descriptors are updated so
	 * expired or deleted runs drop out of the store.
	 */
	private void runRollingBarrel() {
		if (clientType == ClientType.SA) {
			return;
		}
		try {
			log.info("DAC.Info: Start rolling barrel");
			final RollingBarrel rollingBarrel = new RollingBarrel(dataStore.getDataSource(), TaskRunDescriptor.NONE);
			rollingBarrel.run();
			dataStore.getRuns().getTaskRunDescriptors().updateExpiryTimesAndRemoveDeleted();
			log.info("DAC.Info: Finished rolling barrel");
		} catch (Exception e) {
			log.error("DAC.Error: error while running rolling barrel", e);
		}
	}

	/**
	 * Pending run data is flushed first so compaction works on the written cache files; errors are
	 * logged and do not block database compaction.
	 */
	private void compactCacheFiles() {
		log.info("DAC.Info: Compacting cache files started");
		try {
			final Runs runs = dataStore.getRuns();
			runs.flush();
			runs.compactCacheFiles();
		} catch (Exception e) {
			log.error("DAC.Error: error while compacting cache files:" + e.getMessage(), e);
		}
		log.info("DAC.Info: Compacting cache files finished");
	}

	/**
	 * Skipped when the data source reuses deleted-row space; otherwise the sizes and times before
	 * and after repairCompactAndDefrag go into LastDatabaseCompact, the table seeded when the
	 * database was created.
	 */
	private void compactLocalDatabase() {
		if (dataStore.getDataSource().isReusingDiskSpaceDeletedRows()) {
			return;
		}

		log.info("DAC.Info: Compacting local database started");
		try {
			// Log flushing is paused and the blob caches are emptied while compacting; the finally
			// block re-enables flushing even when repairCompactAndDefrag() throws.
			LogEntriesTableLogAppender.setFlushDisabled(true);
			dataStore.getRuns().getTimeSeriesBlobs().clearCaches();
			long startTime = System.currentTimeMillis();
			long startSize = dataStore.getDataSource().getSize();
			try {
				dataStore.getDataSource().repairCompactAndDefrag();
			} finally {
				LogEntriesTableLogAppender.setFlushDisabled(false);
			}
			long endTime = System.currentTimeMillis();
			long endSize = dataStore.getDataSource().getSize();

			LastDatabaseCompactTable databaseCompactTable = new LastDatabaseCompactTable(dataStore.getDataSource());
			databaseCompactTable.update(startTime, endTime, startSize, endSize);
		} catch (Exception e) {
			log.error("DAC.Error: error while compacting local database:" + e.getMessage(), e);
		}
		log.info("DAC.Info: Compacting local database finished");
	}

	/**
	 * True only during the local 2 o'clock hour and when at least INTERVAL has passed since
	 * lastRunTime.
	 */
	private boolean isCompactRequired() {
		Calendar cal = new GregorianCalendar();
		return cal.get(Calendar.HOUR_OF_DAY) == 2 && (System.currentTimeMillis() - lastRunTime >= INTERVAL);
	}

	/**
	 * Uses the default master controller if there is one, otherwise the first key in the map's
	 * iteration order; an empty or missing map throws, which createSession turns into a local
	 * session.
	 */
	private static String getMasterControllerId() throws SessionException {
		Map masterControllers = SessionManager.getMasterControllers();
		if (masterControllers == null || masterControllers.isEmpty()) {
			throw new SessionException("No Master Controllers configured! Please check your configuration.");
		} else {
			if (SessionManager.getDefaultMasterController() != null) {
				return SessionManager.getDefaultMasterController().getId();
			} else {
				Iterator iter = masterControllers.keySet().iterator();
				return (String)iter.next();
			}
		}
	}

	/**
	 * A null config means SA; a local store format gives OC only when synchConfig.xml exists; a
	 * central connection gives OC only with a JMS server; otherwise the named client type is used,
	 * and an unknown name fails init.
	 */
	private void initClientType(ClientConfigComplexType clientComplexType) throws Exception {
		if (clientComplexType == null) {
			clientType = ClientType.SA;
		} else if (clientComplexType.getClientConfigComplexTypeChoice().getLocalDataStoreFormat() != null) {
			clientType = getRootConfigFile("synchConfig.xml") == null ? ClientType.SA : ClientType.OC;
		} else {
			ClientConfigComplexTypeChoiceSequence c
				= clientComplexType.getClientConfigComplexTypeChoice().getClientConfigComplexTypeChoiceSequence();
			if (c != null) {
				JMSServerInstallComplexType jmsServer = c
					.getClientConfigComplexTypeChoiceSequenceChoice().getClientConnectionGroup().getJmsServer();
				clientType = jmsServer == null ? ClientType.SA : ClientType.OC;
			} else {
				String name
					= clientComplexType.getClientConfigComplexTypeChoice().getClientType().toString();
				clientType = ClientType.getByName(name);
				if (clientType == null) {
					throw new RuntimeException("Unknown client type " + name);
				}
			}
		}
	}

	/**
	 * Stamps endTime on the single LastDatabaseConnection row during stop, marking a graceful
	 * disconnect; recoverable SQL errors are retried until the update succeeds.
	 */
	private void updateLastDatabaseConnectionEndTime(ExtendedDataSource dataSource) throws SQLException {
		if (dataSource == null) {
			return;
		}
		// retry after recoverable exception
		//noinspection InfiniteLoopStatement
		while (true) {
			try (ExtendedConnection connection = dataSource.getConnection()) {
				try {
					try (ExtendedPreparedStatement statement = connection.prepareStatement(
						"UPDATE LastDatabaseConnection SET endTime=?")) {
						statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
						int count = statement.executeUpdate();

						assert count == 1;
						connection.commit();
					}
				} finally {
					connection.close();
				}
				return;
			} catch (SQLRecoverableException e) {
				if (log.isDebugEnabled()) {
					log.debug("DAC.Debug: Retry on SQLRecoverableException " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Built once and cached: a remote session gets a RemoteTaskDispatcher, with remote dispatching
	 * over synchronisation when the store is embedded and a synch manager exists; other sessions
	 * get a LocalTaskDispatcher with the current activity, which
	 * updateSessionSystemActivityDescriptorAfterLogin later refreshes.
	 */
	public TaskDispatcher getTaskDispatcher() {
		if (taskDispatcher != null) {
			return taskDispatcher;
		} else if (session instanceof RemoteSession) {
			final RemoteTaskDispatcher remoteTaskDispatcher =
				new RemoteTaskDispatcher((RemoteSession)session, dataStore);
			if (dataStore.getDataSource().isEmbedded() && synchManager != null) {
				remoteTaskDispatcher.enableRemoteDispatching(synchManager);
			}
			taskDispatcher = remoteTaskDispatcher;
		} else {
			taskDispatcher = new LocalTaskDispatcher(dataStore, sessionSystemActivityDescriptor);
		}
		return taskDispatcher;
	}
}

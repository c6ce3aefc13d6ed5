/*
 * Keeps a node's local web server, database server and search data store running, as a node-agent
 * plugin: start() launches a daemon watchdog thread and stop() shuts the services down. The
 * watchdog loops until its volatile stop flag is set. Each pass kills processes listed in a
 * termination file. When a config store connection is available, it starts the search store and
 * database if they are found stopped, and after a database restart it re-syncs app registration,
 * the SSL alias and the token key. It also trims the WAL archive when the archive is over its
 * limit, then restarts a stopped web server and sleeps for the configured interval. stop() halts
 * the watchdog and stops the three services on parallel daemon threads joined by a latch, killing
 * processes from pid files if they don't all finish in time; pause and resume stop the current
 * watchdog and start a new one.
 */
package com.esri.arcgis.portal.plugins;

import com.esri.arcgis.datastore.portalclient.PortalDSClient;
import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentLogCode;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.client.SharingAPIClient;
import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestore;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreInfo;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.index.ElasticSearchManager;
import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.arcgis.portal.impl.NodeAgent;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;

public class ProcessMonitor implements NodeAgentPlugin
  {
    /**
     * Text table filled once by the static initializer at the end of the class; indexes 0 to 7 are
     * read by getName, load, stop, startDatabase and the web server helpers.
     */
    private static final String[] strings;
    private Logger logger = null;
    private Map<String, String> properties = null;
    private long monitorInterval = 60000L; // 1 minute = 60000 millis
    /**
     * The watchdog now running, or null before the first start(); pause, resume and stop all act
     * through this field.
     */
    private WatchdogThread watchdog = null;

    @Override
    public String getName()
      {
        // The plugin name comes from the decoded table rather than from a literal.
        return strings[1];
      }

    @Override
    public void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException
      {
        this.properties = properties;
        this.logger = context.getLogger();

        if (properties.containsKey(strings[2]))
          {
            // The property is given in minutes and converted to milliseconds, so a value of "5"
            // gives 5 * 60 * 1000 = 300000. A value that is not a number makes parseLong throw
            // NumberFormatException, which is unchecked and so leaves load() without being wrapped
            // in NodeAgentException.
            this.monitorInterval = (Long.parseLong(properties.get(strings[2])) * 60) * 1000;
          }
      }

    @Override
    public void install() throws NodeAgentException
      {
      }

    @Override
    public void start() throws NodeAgentException
      {
        // Any failure while creating or starting the thread is logged and rethrown wrapped in
        // NodeAgentException, so the caller sees a start failure rather than a silent plugin.
        try
          {
            logger.log(Level.INFO, NodeAgentLogCode.STARTING_PROCESS_MONITOR);

            this.watchdog = new WatchdogThread();
            // As a daemon the watchdog never keeps the JVM alive on its own.
            this.watchdog.setDaemon(true);
            watchdog.start();
          }
        catch (Exception e)
          {
            logger.log(Level.WARNING, NodeAgentLogCode.PROCESS_MON_FAILED_TO_START, e.getLocalizedMessage());

            throw new NodeAgentException(e);
          }
      }

    @Override
    public void stop() throws NodeAgentException
      {
        // stopThread only sets a flag, so the watchdog may still finish its current pass,
        // including its sleep, while the shutdown below proceeds.
        if (this.watchdog != null)
          {
            watchdog.stopThread();
          }

        // Any pending termination list is discarded, so processes named in it are not killed on a
        // later start.
        File processTerminationFile = PathFinder.getProcessTerminationFile();

        if (processTerminationFile.exists())
          {
            processTerminationFile.delete();
          }

        try
          {
            logger.log(Level.INFO, NodeAgentLogCode.STOPPING_PROCESS_MON);

            // One count per shutdown thread (web server, database, search store); each thread
            // counts down in its finally block, so a thread that fails still releases the wait
            // below.
            final CountDownLatch latch = new CountDownLatch(3);
            Thread tomcatStop = new Thread(new Runnable()
              {

                @Override
                public void run()
                  {
                    try
                      {
                        logger.log(Level.INFO, NodeAgentLogCode.STOPPING_WEB_SERVER);

                        stopWebServer();
                      }
                    catch (Exception e)
                      {
                        logger.log(Level.WARNING, CommonLogCode.NO_CODE, e.getLocalizedMessage());
                      }
                    finally
                      {
                        latch.countDown();
                      }
                  }
              });
            // Daemon shutdown threads cannot hold up JVM exit if a stop call hangs past the latch
            // timeout.
            tomcatStop.setDaemon(true);
            tomcatStop.start();

            Thread databaseStop = new Thread(new Runnable()
              {

                @Override
                public void run()
                  {
                    try
                      {
                        logger.log(Level.INFO, NodeAgentLogCode.STOPPING_DATABASE);

                        stopDatabase();
                      }
                    catch (Exception e)
                      {
                        logger.log(Level.WARNING, CommonLogCode.NO_CODE, e.getLocalizedMessage());
                      }
                    finally
                      {
                        latch.countDown();
                      }
                  }
              });
            databaseStop.setDaemon(true);
            databaseStop.start();

            Thread elasticStop = new Thread(new Runnable()
              {

                @Override
                public void run()
                  {
                    try
                      {
                        stopElasticsearch();
                      }
                    catch (Exception e)
                      {
                        logger.log(Level.WARNING, CommonLogCode.NO_CODE, e.getLocalizedMessage());
                      }
                    finally
                      {
                        latch.countDown();
                      }
                  }

                // Stops the search store only if the client reports it running locally; every
                // failure is logged at debug level and never reaches the run() above, so it cannot
                // skip the latch countdown.
                private void stopElasticsearch()
                  {
                    try
                      {
                        PortalDSClient client = new PortalDSClient();

                        try
                          {
                            if (client.isElasticsearchRunningOnLocal())
                              {
                                logger.log(Level.WARNING, NodeAgentLogCode.STOP_ELASTIC_INSTANCE);
                                client.stopDataStore(null);
                                logger.log(Level.WARNING, NodeAgentLogCode.STOPPED_ELASTIC_INSTANCE);
                                // Waits 15 seconds after asking the store to stop, which keeps
                                // this thread from counting down until the store has had time to
                                // shut down.
                                Thread.sleep(15000);
                              }
                          }
                        catch (Exception e)
                          {
                            throw e;
                          }
                      }
                    catch (Exception e)
                      {
                        logger.debug(e);
                      }
                  }
              });
            elasticStop.setDaemon(true);
            elasticStop.start();

            try
              {
                // Waits up to 10 units of the agent's thread-kill time unit; if any of the three
                // threads has not counted down by then, the remaining processes are killed through
                // their pid files instead of being waited for.
                if (!latch.await(10, NodeAgent.THREAD_KILL_WAIT_TIME_UNITS))
                  {
                    logger.debug(strings[0]);
                    ProcessUtil.killProcessesFromPidFiles();
                  }
              }
            catch (Exception e)
              {
                throw e;
              }

            // Reached whether the services stopped on their own or were killed after the timeout.
            logger.log(Level.INFO, NodeAgentLogCode.ALL_PROCESSES_HAVE_BEEN_STOPPED);
          }
        catch (Exception e)
          {
            logger.log(Level.WARNING, NodeAgentLogCode.PROCESS_MON_FAILED_TO_STOP, e.getLocalizedMessage());

            throw new NodeAgentException(e);
          }
      }

    @Override
    public void uninstall() throws NodeAgentException
      {
        // Uninstalling is the same as stopping: no files or settings are removed here.
        this.stop();
      }

    @Override
    public boolean isPeriodicTask()
      {
        // Reported as non-periodic with a 0 interval; the monitoring cadence comes from the
        // watchdog's own sleep of monitorInterval.
        return false;
      }

    @Override
    public long getPeriodicInterval()
      {
        return 0;
      }

    /**
     * Starts the database server on the configured directory and port, writing its log to a file
     * in a subfolder of the log directory.
     */
    private void startDatabase() throws Exception
      {
        ConfigManager configMgr = new ConfigManager();
        String dbDir = configMgr.getDBDir();

        File dbDirF = new File(dbDir);
        File[] dbFileList = dbDirF.listFiles();

        try
          {
            // listFiles() returns null when the path is not a readable directory, so a missing or
            // empty data directory means there is no database to start and the method returns
            // quietly.
            if (dbFileList == null || dbFileList.length <= 0)
              {
                return;
              }
          }
        catch (Exception e)
          {
            throw e;
          }

        int dbPort = configMgr.getDBPort();
        File logDir = new File(configMgr.getLogDir() + File.separator + strings[5]);

        try
          {
            if (!logDir.exists())
              {
                // The log subfolder is created on demand so the server start below has a place to
                // write its log file.
                logDir.mkdirs();
              }
          }
        catch (Exception e)
          {
            throw e;
          }

        String logFile = logDir.getAbsolutePath() + File.separator + strings[4];
        PostgresUtil.startServer(PathFinder.getDBHomeDir(), dbDir, logFile, dbPort);
      }

    /**
     * Reads the directory and port from a fresh ConfigManager on each call, so it always stops the
     * server described by the current configuration.
     */
    private void stopDatabase() throws Exception
      {
        ConfigManager configMgr = new ConfigManager();
        String dbDir = configMgr.getDBDir();
        int dbPort = configMgr.getDBPort();

        PostgresUtil.stopServer(PathFinder.getDBHomeDir(), dbDir, dbPort);
      }

    private void startWebServer() throws Exception
      {
        logger.log(Level.INFO, NodeAgentLogCode.STARTING_WEB_SERVER);
        // Leftover processes recorded in the pid files for this name are killed first, so a stale
        // instance cannot hold the web server's resources when the new one starts.
        ProcessUtil.killProcessesFromPidFiles(strings[6]);
        TomcatUtil.startServer(PathFinder.getWebServerHomeDir());
        logger.log(Level.INFO, NodeAgentLogCode.STARTED_WEBSERVER);
      }

    /**
     * After the normal stop request, any process still recorded in the pid files for this name is
     * killed.
     */
    private void stopWebServer() throws Exception
      {
        TomcatUtil.stopServer(PathFinder.getWebServerHomeDir());
        ProcessUtil.killProcessesFromPidFiles(strings[7]);
      }

    /**
     * Background loop that watches and restarts the node's services; each instance has its own
     * stop flag, so a stopped instance exits on its own even after a new one has replaced it in
     * the watchdog field.
     */
    private class WatchdogThread extends Thread
      {
        /**
         * Volatile because stopThread() is called from other threads and the loop must see the
         * change without locking.
         */
        private volatile boolean stopRequested = false;
        /**
         * Set after the first failure to get a config store connection, so that message is logged
         * once for this thread's life; nothing resets it.
         */
        private boolean dbDownLogged = false;
        /**
         * Stays true until the SSL alias sync completes without an exception, so the sync is
         * retried after each later database restart until it succeeds.
         */
        private boolean sslAliasUpdatePending = true;

        /**
         * Over-limit passes between WAL size warnings: with the default one-minute interval, a
         * warning about every 30 minutes while the archive stays too large.
         */
        final int walCheckPeriod = 30;
        int walCheckCounter = 0;
        /**
         * Counts loop passes, not search store checks; checkElasticsearchIndices logs its success
         * messages when it reads 60 and resets the count only when all three indices are found on
         * that pass.
         */
        int elasticCheckCounter = 0;

        /**
         * Second text table, used for property keys, file names and index names inside the
         * watchdog.
         */
        private static final String[] watchdogStrings;

        // decodes the string table
        static
          {
            String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
            String[] decoded = new String[encoded.length];

            for (int index = 0; index < encoded.length; index++)
              {
                char[] chars = encoded[index].toCharArray();

                for (int position = 0; position < chars.length; position++)
                  {
                    int key;

                    // The XOR key cycles with a period of five, so the character at position 7
                    // uses the same key as position 2; XOR with the same key restores the stored
                    // character.
                    switch (position % 5)
                      {
                        case 0:
                          key = 119;
                          break;
                        case 1:
                          key = 50;
                          break;
                        case 2:
                          key = 126;
                          break;
                        case 3:
                          key = 102;
                          break;
                        default:
                          key = 111;
                          break;
                      }

                    chars[position] = (char) (chars[position] ^ key);
                  }

                // Interning lets equal decoded strings share one instance with identical literals
                // elsewhere in the JVM.
                decoded[index] = new String(chars).intern();
              }

            watchdogStrings = decoded;
          }

        @Override
        public void run()
          {
            logger.log(Level.INFO, NodeAgentLogCode.STARTING_WATCHDOG_THREAD_RUN);

            // HA mode is read once when the thread starts; a later change to HAPlugin.underHA is
            // not seen until a new watchdog is started. In HA mode several steps stop early or
            // break the loop instead of retrying.
            boolean isUnderHA = HAPlugin.underHA;

            while (!stopRequested)
              {
                // Counted at the top of every pass, even when the config store is unavailable and
                // the search check is skipped.
                elasticCheckCounter++;
                try
                  {
                    try
                      {
                        File processTerminationFile = PathFinder.getProcessTerminationFile();

                        if (processTerminationFile.exists())
                          {
                            logger.log(Level.INFO, NodeAgentLogCode.KILLING_PROCESSES_MARKED_FOR_TERMINATION);
                            // Each line of the termination file is one process name whose pid
                            // files mark the processes to kill.
                            BufferedReader reader = new BufferedReader(new FileReader(processTerminationFile));
                            String processName;

                            try
                              {
                                while ((processName = reader.readLine()) != null)
                                  {
                                    logger.log(Level.INFO, NodeAgentLogCode.KILLING_PROCESS.params(processName));
                                    ProcessUtil.killProcessesFromPidFiles(processName);
                                    logger.log(Level.INFO, NodeAgentLogCode.KILLED_ALL_PROCESSES_MARKED_FOR_TERMINATION);

                                    // Under HA only the first listed name is processed; the file
                                    // is still deleted below, so the other names are dropped.
                                    if (isUnderHA)
                                      {
                                        break;
                                      }
                                  }
                              }
                            finally
                              {
                                reader.close();
                              }

                            try
                              {
                                // The file is deleted after processing so the same names are not
                                // killed again on the next pass.
                                if (processTerminationFile.exists())
                                  {
                                    processTerminationFile.delete();
                                  }
                              }
                            catch (Exception nestedException)
                              {
                                throw nestedException;
                              }

                            // After a kill round the loop pauses 5 seconds before checking
                            // services, giving the killed processes time to exit.
                            Thread.sleep(5000);
                          }
                      }
                    catch (Exception e)
                      {
                        logger.debug(e);
                        logger.log(Level.WARNING, NodeAgentLogCode.ERROR_DURING_KILL_ROUTINE, e.getLocalizedMessage());
                      }

                    try
                      {
                        // All database, search store and WAL work depends on a config store
                        // connection. When getting one throws, the catch below skips this section
                        // and logs that once; when it returns null, the section is skipped
                        // silently.
                        ConfigStoreConnection config = ConfigStoreFactory.getConfigStoreConnection();

                        if (config != null)
                          {
                            try
                              {
                                // Each of these three helpers catches its own exceptions, so a
                                // failing search store never prevents the database check below.
                                renameMachine();
                                startElasticsearch();
                                checkElasticsearchIndices();

                                try
                                  {
                                    ConfigManager configManager = new ConfigManager();
                                    String dbDir = configManager.getDBDir();
                                    int dbPort = configManager.getDBPort();

                                    // The database host defaults to a table value and is replaced
                                    // by the host read from a connection file in the database
                                    // directory when that file exists.
                                    File dbconfig = new File(dbDir + File.separator + watchdogStrings[11]);
                                    String dbHostname = watchdogStrings[1];
                                    String webServerHostname = AdminProperties.get(watchdogStrings[8]);

                                    if (dbconfig.exists())
                                      {
                                        dbHostname = ConfigStoreFactory.readConnectionFromDisk(dbconfig.getAbsolutePath()).getString(watchdogStrings[7]);
                                      }

                                    try
                                      {
                                        // The database is restarted only when it is configured on
                                        // this same host (names compared after lower-case
                                        // normalization) and is not running; a database on another
                                        // host is never started here.
                                        if (!stopRequested && (StringUtil.normalize(webServerHostname, StringUtil.LOWER).equalsIgnoreCase(StringUtil.normalize(dbHostname, StringUtil.LOWER)) && !PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), dbDir, dbPort)))
                                          {
                                            logger.log(Level.WARNING, NodeAgentLogCode.DB_SERVER_FOUND_STOPPED);
                                            startDatabase();

                                            try
                                              {
                                                // The steps after a restart re-apply registration,
                                                // account and security settings to the restarted
                                                // database. Any exception in them is swallowed by
                                                // the empty catch below, so one failed update never
                                                // blocks the WAL check.
                                                SharingAPIClient sapiClient = new SharingAPIClient(config);
                                                try
                                                  {
                                                    sapiClient.updateDBRegisteredApps(null, false);
                                                    sapiClient.disablePasswordResetOnBuiltInAccounts();
                                                    if (sslAliasUpdatePending)
                                                      {
                                                        try
                                                          {
                                                            // Also reached when the site is not initialized,
                                                            // because that path returns without an exception and
                                                            // so clears the pending flag.
                                                            updateSSLCertificateAliasToConfigStore();
                                                            sslAliasUpdatePending = false;
                                                          }
                                                        catch (Exception exp)
                                                          {
                                                            logger.debug(exp);
                                                          }
                                                      }

                                                    EnhancedProperties ep = new EnhancedProperties(PathFinder.getGwConfigPropertiesFilePath());
                                                    try
                                                      {
                                                        // The token key is synced only when the gateway
                                                        // properties contain one key and a second key's
                                                        // normalized value equals the expected table value.
                                                        if (ep.containsKey(watchdogStrings[5]) && StringUtil.normalize(ep.getString(watchdogStrings[3]), StringUtil.LOWER).equalsIgnoreCase(watchdogStrings[6]))
                                                          {
                                                            // The pre-decrement runs the body for counts 4, 3, 2
                                                            // and 1, so the token update is tried at most four
                                                            // times.
                                                            int countDownCount = 5;
                                                            while (--countDownCount > 0)
                                                              {
                                                                try
                                                                  {
                                                                    logger.log(Level.INFO, NodeAgentLogCode.UPDATING_TOKEN_SHARED_KEY_IN_SHARING_API_TO_MATCH_TOKEN_CONFIGURATION);
                                                                    TokenConfig tokenConfig = SiteManager.getInstance().getSiteSecurityManager().getTokenConfiguration();

                                                                    // With no token configuration, nothing is written,
                                                                    // but the break below still ends the retries.
                                                                    if (tokenConfig != null)
                                                                      {
                                                                        ep.setProperty(watchdogStrings[9], tokenConfig.getSharedKey());

                                                                        ep.save();

                                                                        String portalPropertiesFilePath = PathFinder.getConfigDir() + File.separator + watchdogStrings[10];
                                                                        EnhancedProperties portalProperties = new EnhancedProperties(portalPropertiesFilePath);
                                                                        try
                                                                          {
                                                                            // The shared key goes into the portal properties
                                                                            // file only when the checked key is absent, so an
                                                                            // existing entry is not overwritten.
                                                                            if (!portalProperties.containsKey(watchdogStrings[2]))
                                                                              {
                                                                                ConfigUtil.setProperty(portalPropertiesFilePath, watchdogStrings[0], tokenConfig.getSharedKey(), watchdogStrings[4]);
                                                                              }
                                                                          }
                                                                        catch (Exception e)
                                                                          {
                                                                            throw e;
                                                                          }
                                                                      }

                                                                    break;
                                                                  }
                                                                catch (Exception e)
                                                                  {
                                                                    // Waits 2 seconds before the next try; under HA a
                                                                    // single failure ends the retries.
                                                                    Thread.sleep(2000);

                                                                    if (isUnderHA)
                                                                      {
                                                                        break;
                                                                      }
                                                                  }
                                                              }
                                                          }
                                                      }
                                                    catch (Exception e)
                                                      {
                                                        throw e;
                                                      }
                                                  }
                                                catch (OutOfMemoryError e)
                                                  {
                                                    throw e;
                                                  }
                                              }
                                            catch (Exception e)
                                              {
                                                // failures here are ignored
                                              }
                                          }
                                      }
                                    catch (Exception e)
                                      {
                                        throw e;
                                      }

                                    //check the WAL log
                                    try
                                      {
                                        // WAL cleanup is based on the folder's total size compared
                                        // with the configured maximum; maxWalValue is the raw
                                        // setting, used only in the warning text.
                                        String pathToWalDir = ConfigUtil.getWalArchiveDir();
                                        String maxWalValue = ConfigUtil.getMaxWalSizeProperty();

                                        long maxWalSize = ConfigUtil.getMaxWalSize();
                                        long walFolderSize = ConfigUtil.getFolderSize(pathToWalDir);

                                        if (walFolderSize >= maxWalSize)
                                          {
                                            // Non-null backup/restore info means a backup or
                                            // restore is under way, in which case the archive is
                                            // left alone.
                                            BackupRestoreInfo info = BackupRestore.getInstance().getBackupRestoreInfo();
                                            try
                                              {
                                                //if it is a backup or restore don't cleanup wal
                                                if (info == null)
                                                  {
                                                    //try to clean up wal
                                                    ConfigUtil.cleanDir(pathToWalDir);
                                                  }

                                                //a backup or restore is running, warn periodically
                                                if (info != null || isUnderHA)
                                                  {
                                                    walCheckCounter++;

                                                    // Example: with walCheckCounter at 29, the next
                                                    // over-limit pass makes it 30, 30 % 30 == 0 logs the
                                                    // warning and the counter restarts at 0.
                                                    if ((walCheckCounter % walCheckPeriod) == 0)
                                                      {
                                                        walCheckCounter = 0;
                                                        logger.log(Level.WARNING, NodeAgentLogCode.WAL_EXCEEDED_MAX_SIZE.params(maxWalValue));
                                                      }
                                                  }
                                              }
                                            catch (Exception e)
                                              {
                                                throw e;
                                              }
                                          }
                                      }
                                    catch (Exception e)
                                      {
                                        logger.debug(e);
                                        logger.log(Level.SEVERE, CommonLogCode.NO_CODE, e.getLocalizedMessage());
                                      }
                                  }
                                catch (Exception e)
                                  {
                                    logger.debug(e);
                                    logger.log(Level.WARNING, NodeAgentLogCode.ERROR_CHECKING_DB_STATUS.params(e.getLocalizedMessage()));
                                  }
                              }
                            catch (Exception nestedException)
                              {
                                throw nestedException;
                              }
                          }
                      }
                    catch (Exception e)
                      {
                        try
                          {
                            if (dbDownLogged == false)
                              {
                                logger.log(Level.VERBOSE, NodeAgentLogCode.SKIPPING_DB_CHECK);
                                dbDownLogged = true;
                              }
                          }
                        catch (Exception nestedException)
                          {
                            throw nestedException;
                          }
                      }

                    try
                      {
                        // The web server is not restarted once a stop was requested, so a restart
                        // cannot race the shutdown in stop().
                        if (!stopRequested)
                          {
                            try
                              {
                                if (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir()))
                                  {
                                    logger.log(Level.WARNING, NodeAgentLogCode.WEB_SEVER_FOUND_STOPPED);
                                    startWebServer();
                                  }
                              }
                            catch (Exception restartException)
                              {
                                throw restartException;
                              }
                          }
                      }
                    catch (Exception e)
                      {
                        logger.debug(e);
                        logger.log(Level.WARNING, NodeAgentLogCode.ERROR_CHECKING_WEB_SERVER_STATUS.params(e.getLocalizedMessage()));
                      }

                    // Sleeping is not interrupted by stopThread, so stopping can take up to one
                    // full interval; an InterruptedException here is handled by the Exception
                    // catch below.
                    Thread.sleep(monitorInterval);

                    // The flag is checked again right after the sleep so a stop requested during
                    // the sleep ends the loop without another pass.
                    if (stopRequested)
                      {
                        logger.log(Level.INFO, NodeAgentLogCode.STOPPING_WATCHDOG_THREAD);
                        break;
                      }
                  }
                catch (OutOfMemoryError e)
                  {
                    logger.log(Level.WARNING, NodeAgentLogCode.NODE_AGENT_OUT_OF_MEM);

                    try
                      {
                        Thread.sleep(5000);
                      }
                    catch (InterruptedException e1)
                      {
                        break;
                      }
                  }
                catch (Exception e)
                  {
                    logger.debug(e);
                    logger.log(Level.WARNING, NodeAgentLogCode.PROC_MONITOR_WATCHDOG_THREAD_ERROR, e.getLocalizedMessage());

                    if (isUnderHA)
                      {
                        break;
                      }
                  }
              }
          }

        /**
         * Copies the web server's current certificate alias into the config store when it differs
         * from the stored one. Returns quietly when the site is not initialized, when the web
         * server reports no alias, or when the alias is unchanged.
         */
        public void updateSSLCertificateAliasToConfigStore()
        throws Exception
          {

            SiteManager siteMgr = SiteManager.getInstance();

            if (!siteMgr.isSiteInitialized())
              return;

            ConfigStore cs = null;
            String oldAlias = null;

            try
              {
                // The stored SSL config may be null, in which case oldAlias stays null and any
                // non-empty new alias counts as a change.
                cs = ConfigStoreFactory.getConfigStore(false);

                SSLConfig sslconfig = cs.getSSLConfig();
                if (sslconfig != null)
                  oldAlias = sslconfig.getWebServerCertificateAlias();
              }
            catch (Exception exp)
              {
                throw exp;
              }

            if (cs != null)
              {
                SSLManager sslMgr = siteMgr.getSSLManager();
                // The SSL manager is initialized with this config store before it validates or
                // writes anything.
                sslMgr.initialize(cs);
                Map<String, String> properties = TomcatUtil.getSSLConfig();
                String newAlias = properties.get(watchdogStrings[13]);

                try
                  {
                    // Example: a stored alias equal to the web server's alias, or an empty web
                    // server alias, leaves the store untouched.
                    if (StringUtils.isEmpty(newAlias) || StringUtils.equals(oldAlias, newAlias))
                      {
                        return;
                      }
                  }
                catch (Exception e)
                  {
                    throw e;
                  }
                String ciphers = properties.get(watchdogStrings[12]);
                String protocol = properties.get(watchdogStrings[14]);

                // The alias and the cipher and protocol settings are validated before the update,
                // so a validation exception stops the method before anything is written.
                sslMgr.validateWebServerCertificateAlias(newAlias);
                sslMgr.validateCipherSuitesAndProtocols(ciphers, protocol);
                sslMgr.updateWebServerCertificateConfigLocal(properties);
              }
          }

        /**
         * Passes this host's fully qualified name to the data store client's rename call; failures
         * are logged at debug level only, so a failed rename is retried on every pass.
         */
        private void renameMachine()
          {
            try
              {
                String oldHostname = IPUtil.getFQLocalHost();
                PortalDSClient dsClient = new PortalDSClient();
                dsClient.renameMachine(oldHostname);
              }
            catch (Exception e)
              {
                logger.debug(e);
              }
          }

        /**
         * Starts the local search store when the client reports it not running, then waits 15
         * seconds so the index check that follows in the same pass finds it up. Failures are
         * logged at debug level only.
         */
        private void startElasticsearch()
          {
            try
              {
                PortalDSClient client = new PortalDSClient();

                try
                  {
                    if (!client.isElasticsearchRunningOnLocal())
                      {
                        logger.log(Level.WARNING, NodeAgentLogCode.START_ELASTIC_INSTANCE);
                        client.startDataStore(null);
                        logger.log(Level.WARNING, NodeAgentLogCode.STARTED_ELASTIC_INSTANCE);
                        Thread.sleep(15000);
                      }
                  }
                catch (Exception e)
                  {
                    throw e;
                  }
              }
            catch (Exception e)
              {
                logger.debug(e);
              }
          }

        /**
         * Connects to the local search store, if it is running, and checks that three required
         * indices exist. Connection or index failures are logged as severe on every pass, while
         * success messages appear only on the 60th pass.
         */
        private void checkElasticsearchIndices()
          {
            boolean isUnderHA = HAPlugin.underHA;

            try
              {
                PortalDSClient client = new PortalDSClient();
                if (client.isElasticsearchRunningOnLocal())
                  {
                    ElasticSearchManager elasticMgr = null;
                    try
                      {
                        elasticMgr = new ElasticSearchManager();
                        elasticMgr.connect();

                        if (elasticMgr.isConnected())
                          {
                            // Success is logged only when the pass counter reads 60, which keeps
                            // successful checks quiet most of the time.
                            if (elasticCheckCounter == 60)
                              {
                                logger.log(Level.DEBUG, NodeAgentLogCode.ELASTIC_CONNECTION_SUCCESS);
                              }

                            List<String> indices = elasticMgr.getIndicesList();
                            // All three indices must be present; a single missing one logs the
                            // failure on every pass.
                            if (indices.contains(watchdogStrings[16]) && indices.contains(watchdogStrings[17]) && indices.contains(watchdogStrings[15]))
                              {
                                if (elasticCheckCounter == 60)
                                  {
                                    logger.log(Level.DEBUG, NodeAgentLogCode.ELASTIC_INDEX_TEST_SUCCESS);
                                    // Resetting here starts the next 60-pass cycle. If an index is
                                    // missing on the 60th pass, the counter is not reset on that
                                    // pass.
                                    elasticCheckCounter = 0;

                                    if (isUnderHA)
                                      {
                                        logger.log(Level.INFO, NodeAgentLogCode.ELASTIC_INDEX_TEST_SUCCESS);
                                      }
                                  }
                              }
                            else
                              {
                                logger.log(Level.SEVERE, NodeAgentLogCode.ELASTIC_INDEX_TEST_FAILURE);
                              }

                            // Under HA the connection success is also logged at INFO on every
                            // pass.
                            if (isUnderHA)
                              {
                                logger.log(Level.INFO, NodeAgentLogCode.ELASTIC_CONNECTION_SUCCESS);
                              }
                          }
                        else
                          {
                            logger.log(Level.SEVERE, NodeAgentLogCode.ELASTIC_CONNECTION_FAILURE);
                          }
                      }
                    catch (Exception e)
                      {
                        logger.debug(e);
                        logger.log(Level.SEVERE, NodeAgentLogCode.ELASTIC_CONNECTION_FAILURE);
                        logger.log(Level.SEVERE, NodeAgentLogCode.ELASTIC_INDEX_TEST_FAILURE);
                      }
                    finally
                      {
                        try
                          {
                            if (elasticMgr != null)
                              {
                                // The manager is disconnected whether the check passed, failed or
                                // threw; a failure to disconnect is caught by the outer handler
                                // and logged at debug level.
                                elasticMgr.disconnect();
                              }
                          }
                        catch (Exception e)
                          {
                            throw e;
                          }
                      }
                  }
              }
            catch (Exception e)
              {
                logger.debug(e);
              }
          }

        /**
         * Only sets the flag; the thread notices it at its next check, possibly after finishing
         * its current sleep.
         */
        public void stopThread()
          {
            stopRequested = true;
          }
      }

    /**
     * Pausing stops the current watchdog without stopping any services; the services stay up but
     * are no longer monitored.
     */
    @Override
    public void pausePlugin(String pluginName) throws NodeAgentException
      {
        logger.log(Level.DEBUG, NodeAgentLogCode.PAUSING_PROCESS_MONITOR_PLUGIN);

        if (this.watchdog != null)
          {
            watchdog.stopThread();
          }
      }

    /**
     * Resuming calls start(), which creates a new watchdog; a paused one may still be finishing
     * its last sleep and exits on its own afterwards.
     */
    @Override
    public void resumePlugin(String pluginName) throws NodeAgentException
      {
        logger.log(Level.DEBUG, NodeAgentLogCode.RESUMING_PROCESS_MONITOR_PLUGIN);
        start();
      }

    // decodes the string table
    static
      {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];

        for (int index = 0; index < encoded.length; index++)
          {
            char[] chars = encoded[index].toCharArray();

            for (int position = 0; position < chars.length; position++)
              {
                int key;

                // Same decoding scheme as the watchdog's table, with its own five-key cycle; it
                // runs once when the class is initialized, before any instance method can read the
                // table.
                switch (position % 5)
                  {
                    case 0:
                      key = 37;
                      break;
                    case 1:
                      key = 96;
                      break;
                    case 2:
                      key = 122;
                      break;
                    case 3:
                      key = 11;
                      break;
                    default:
                      key = 2;
                      break;
                  }

                chars[position] = (char) (chars[position] ^ key);
              }

            decoded[index] = new String(chars).intern();
          }

        // The table is assigned only after every entry is decoded, so readers never see a partly
        // filled array.
        strings = decoded;
      }
}

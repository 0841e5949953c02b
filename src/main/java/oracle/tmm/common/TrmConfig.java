/*
 * Reads the library's transaction settings once, when TrmConfig is first used, through TmmUtil
 * lookups that each pair an environment-variable name and a system-property name with a default.
 * It then logs them, sets the OpenAPI exclusion properties, builds a UCP XA pool when a data
 * source URL is configured and registers it under DEFAULT_RMID. Last, it copies resourceManagerId
 * into MicroTxConfig. Its public static methods register XA data sources, LLR/LRC non-XA data
 * sources and JPA EntityManagerFactory instances with TrmXAResourceManager or
 * TrmNonXAResourceManager, each described by a DataSourceInfo keyed by a resource manager id, and
 * look them up again. All fields are shared static state that later calls may change.
 */
package oracle.tmm.common;

import com.oracle.microtx.common.MicroTxConfig;

import jakarta.persistence.EntityManagerFactory;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.nonxa.internal.TrmNonXAResourceManager;
import oracle.tmm.jta.weblogic.itm.WeblogicItmXaResource;
import oracle.tmm.util.TmmUtil;
import oracle.ucp.jdbc.PoolDataSourceFactory;
import oracle.ucp.jdbc.PoolXADataSource;
import oracle.ucp.jdbc.PoolXADataSourceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrmConfig {

    /**
     * MethodHandles.lookup().lookupClass() resolves to TrmConfig, so log lines are attributed to
     * this class.
     */
    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    public static String tmsEndpoint;

    /**
     * Read as an integer in milliseconds (default 7,200,000, which is two hours) and widened to
     * long; it is logged only when LLR support is enabled.
     */
    public static long LLR_DELETE_COMMIT_RECORD_TIME_INTERVAL;
    public static boolean isPromotable;
    /**
     * Key for the pool that the static initializer registers. It is separate from
     * resourceManagerId, which the no-argument overloads and getters use.
     */
    public static String DEFAULT_RMID = "default";
    /**
     * Default 60,000; the initializer logs it both as a plain value and in milliseconds.
     */
    public static int transactionTimeout;
    public static Boolean propagateTraceHeaders;
    public static int tmsConnPoolSize;
    public static Boolean useApacheConnectorProvider;
    public static String callbackUrl;

    /**
     * Starts as Oracle. Only the two initXaDataSource overloads that take a data source change it,
     * and only to PostgreSQL. Nothing resets it, so once any PostgreSQL source is registered the
     * whole process reports PostgreSQL.
     */
    public static TrmXAResourceType trmXAResourceType = TrmXAResourceType.Oracle;

    //
    // XaResource branch types supported by user application
    //
    public static Boolean xaTxXASupport;
    /**
     * These Boolean wrappers are unboxed where tested, as in the LLR logging check below.
     */
    public static Boolean xaTxLLRSupport;
    public static Boolean xaTxLRCSupport;

    public static final String HEADER_LINK_TEXT           = "Link";
    public static final String HEADER_ORACLE_TMM_TXN_ID_TEXT = "oracle-tmm-txn-id";

    /**
     * Defaults to an empty id. It becomes the rmid of every DataSourceInfo that the no-rmid
     * overloads build.
     */
    public static String resourceManagerId;
    /**
     * This initializer runs before the static block below, which overwrites the false with the
     * configured value; initWeblogicServerContext can later force it to true.
     */
    public static Boolean tmmWeblogicTxnSupport = false;
    public static String wlsNamespace;
    public static Boolean xaTxRACSupport;

    static {
        // Static initialization runs in textual order, so the fields declared above already hold
        // their initial values when these lookups run.
        tmsEndpoint = TmmUtil.getStringConfiguration("ORACLE_TMM_TCS_URL", "oracle.tmm.TcsUrl", "http://localhost:9000");
        callbackUrl = TmmUtil.getStringConfiguration("ORACLE_TMM_CALLBACK_URL", "oracle.tmm.CallbackUrl", "http://localhost:8080");
        propagateTraceHeaders = TmmUtil.getBooleanConfiguration("ORACLE_TMM_PROPAGATE_TRACE_HEADERS", "oracle.tmm.PropagateTraceHeaders", true);
        transactionTimeout = TmmUtil.getIntegerConfiguration("ORACLE_TMM_TRANSACTION_TIMEOUT", "oracle.tmm.TransactionTimeout", 60_000);
        tmsConnPoolSize = TmmUtil.getIntegerConfiguration("ORACLE_TMM_TCS_CONN_POOL_SIZE", "oracle.tmm.TcsConnPoolSize", 10);
        useApacheConnectorProvider = TmmUtil.getBooleanConfiguration("ORACLE_TMM_USE_APACHE_CONNECTOR_PROVIDER", "oracle.tmm.UseApacheConnectorProvider", true);
        resourceManagerId = TmmUtil.getStringConfiguration("ORACLE_TMM_XA_RMID", "oracle.tmm.xa.Rmid", "");
        xaTxXASupport = TmmUtil.getBooleanConfiguration("ORACLE_TMM_XA_XA_SUPPORT", "oracle.tmm.xa.XaSupport", true);
        xaTxLLRSupport = TmmUtil.getBooleanConfiguration("ORACLE_TMM_XA_LLR_SUPPORT", "oracle.tmm.xa.LLRSupport", false);
        xaTxLRCSupport = TmmUtil.getBooleanConfiguration("ORACLE_TMM_XA_LRC_SUPPORT", "oracle.tmm.xa.LRCSupport", false);
        tmmWeblogicTxnSupport = TmmUtil.getBooleanConfiguration("ORACLE_TMM_WEBLOGIC_TXN_SUPPORT", "oracle.tmm.WeblogicTxnSupport", false);

        wlsNamespace      = TmmUtil.getStringConfiguration("ORACLE_TMM_WEBLOGIC_NAMESPACE", "oracle.tmm.WeblogicNamespace", "");

        // The integer default is widened to long on assignment.
        LLR_DELETE_COMMIT_RECORD_TIME_INTERVAL = TmmUtil.getIntegerConfiguration("LLR_DELETE_COMMIT_RECORD_TIME_INTERVAL", "oracle.tmm.LlrDeleteCommitRecordInterval", 7_200_000);
        isPromotable = TmmUtil.getBooleanConfiguration("ORACLE_TMM_XA_PROMOTABLE", "oracle.tmm.promotable", false);
        xaTxRACSupport = TmmUtil.getBooleanConfiguration("ORACLE_TMM_XA_ISRAC", "oracle.tmm.xa.isRAC", false);
        logger.info("Transaction coordinator: {}", tmsEndpoint);
        logger.info("Callback: {}", callbackUrl);
        logger.info("Propagate trace headers: {}", propagateTraceHeaders);
        logger.info("Transaction timeout: {}", transactionTimeout);
        logger.info("TCS/TMS Conn Pool Size: {}", tmsConnPoolSize);
        logger.info("Resource Manager Unique Id: {}", resourceManagerId);
        logger.info("RAC Database : {}",xaTxRACSupport);
        logger.info("Transaction timeout (ms): {}", transactionTimeout);
        logger.info("XA Transaction XA Support: {}", xaTxXASupport);
        logger.info("XA Transaction LLR Support: {}", xaTxLLRSupport);
        logger.info("XA Transaction LRC Support: {}", xaTxLRCSupport);
        // Unboxes the configured flag. The interval is only relevant to LLR branches, so it is
        // logged only for them.
        if (xaTxLLRSupport) {
            logger.info("LLR Delete Commit Record Time Interval (ms): {}", LLR_DELETE_COMMIT_RECORD_TIME_INTERVAL);
        }
        logger.info("Promotion of Local Transaction Support: {}", isPromotable);

        if (tmmWeblogicTxnSupport) {
            logger.info("Tmm Weblogic Integration: {}", tmmWeblogicTxnSupport);
            logger.info("Tmm Weblogic Namespace: {}", wlsNamespace);
        }

        // Exclude TMM helper APIs from OpenAPI docs.
        excludeTmmResourcesFromOpenAPI();

        // Initialize datasource
        XADataSource xaDataSource = initXaDataSource();

        // Initialize default trm xa resource manager
        TrmXAResourceManager.init(DEFAULT_RMID, xaDataSource);

        // Runs after the default registration above, which receives null when no data source URL
        // is configured.
        MicroTxConfig.resourceManagerId = resourceManagerId;
    }

    /**
     * Called from class initialization, so both properties are set as soon as TrmConfig is first
     * touched. MicroProfile OpenAPI reads the first and springdoc the second; both keep the
     * oracle.tmm.jta package out of generated docs.
     */
    private static void excludeTmmResourcesFromOpenAPI() {
        //for MicroProfile OpenAPI: exclude helper apis for resource manager
        System.setProperty("mp.openapi.scan.exclude.packages", "oracle.tmm.jta");
        //for spring: exclude helper apis for resource manager
        System.setProperty("springdoc.packages-to-exclude", "oracle.tmm.jta");
    }

    /**
     * The database is treated as PostgreSQL if the caller already marked it so, if the class name
     * contains PGXADataSource, or if it is a UCP pool whose connection factory matches the
     * PostgreSQL XA class ignoring case. Because && binds tighter than ||, the cast runs only
     * after instanceof succeeds. Every other source is forced to Oracle, overriding any other type
     * the caller set.
     */
    public static void initXaDataSource(XADataSource xaDataSource, DataSourceInfo dataSourceInfo) {
        if (dataSourceInfo.getDatabaseType() == TrmXAResourceType.PostgreSQL
                || xaDataSource.getClass().getName().contains("PGXADataSource")
                || xaDataSource instanceof PoolXADataSourceImpl
                    && ((PoolXADataSourceImpl)xaDataSource).getConnectionFactoryClassName().equalsIgnoreCase("org.postgresql.xa.PGXADataSource")) {
            dataSourceInfo.setDatabaseType(TrmXAResourceType.PostgreSQL);
            trmXAResourceType = TrmXAResourceType.PostgreSQL;
        } else {
            dataSourceInfo.setDatabaseType(TrmXAResourceType.Oracle);
        }

        // initialize XA resource manager
        TrmXAResourceManager.init(xaDataSource, dataSourceInfo);
    }

    /**
     * Builds its DataSourceInfo from resourceManagerId and the RAC flag. Unlike the two-argument
     * form, it ignores any preset type and leaves the type unset for non-PostgreSQL sources
     * instead of forcing Oracle.
     */
    public static void initXaDataSource(XADataSource xaDataSource) {

        DataSourceInfo dataSourceInfo = new DataSourceInfo(resourceManagerId);
        dataSourceInfo.setRAC(xaTxRACSupport);

        // Initialize datasource for current DB
        if (xaDataSource.getClass().getName().contains("PGXADataSource") || 
				xaDataSource instanceof PoolXADataSourceImpl
                    && ((PoolXADataSourceImpl)xaDataSource).getConnectionFactoryClassName().equalsIgnoreCase("org.postgresql.xa.PGXADataSource")) {
            dataSourceInfo.setDatabaseType(TrmXAResourceType.PostgreSQL);
            trmXAResourceType = TrmXAResourceType.PostgreSQL;
        } 

        // initialize trm xa resource manager
        TrmXAResourceManager.init(xaDataSource, dataSourceInfo);
    }

    /**
     * Pure delegation; the id-to-source mapping lives in TrmXAResourceManager.
     */
    public static XADataSource getXaDataSource(String rmid) {
        return TrmXAResourceManager.getXaDS(rmid);
    }

    /**
     * Looks up resourceManagerId, not DEFAULT_RMID, so it need not return the pool that the static
     * initializer built.
     */
    public static XADataSource getXaDataSource() {
        return TrmXAResourceManager.getXaDS(resourceManagerId);
    }

    /**
     * A DataSourceInfo with neither LLR nor LRC set only produces an error log; registration still
     * goes ahead.
     */
    public static void initNonXaDataSource(DataSource dataSource, DataSourceInfo dataSourceInfo) throws SQLException {
        if (!dataSourceInfo.isLRCSupport() && !dataSourceInfo.isLLRSupport()) {
            logger.error("initNonXaDataSource is called for non LLR/LRC branch. Make sure to set the branch as LLR/LRC only");
        }
        TrmNonXAResourceManager.registerNonXaDataSource(dataSource, dataSourceInfo);
    }

    /**
     * Initialize NonXADataSource for LLR or LRC resource manager
     * It's assumed that the environment variable or system property is already set for
     * the branch and thus calls registerNonXADataSource with dataSource and 
     * DataSourceInfo with default rmid
     * @param dataSource
     * @throws SQLException
     */
    public static void initNonXaDataSource(DataSource dataSource) throws SQLException {
        // The branch type comes from TmsClientUtil rather than from the caller. If both checks are
        // true, LLR is chosen because it is tested first. If neither is, the error is logged and
        // the data source is registered with no branch flag set.
        if (!TmsClientUtil.isLLRBranch() && !TmsClientUtil.isLRCBranch()) {
            logger.error("initNonXaDataSource is called for non LLR/LRC branch. Make sure to set the branch as LLR/LRC only");
        }
        DataSourceInfo dataSourceInfo = new DataSourceInfo(resourceManagerId);
        if (TmsClientUtil.isLLRBranch()) {
            dataSourceInfo.setLLRSupport();
        } else if (TmsClientUtil.isLRCBranch()) {
            dataSourceInfo.setLRCSupport();
        }

        TrmNonXAResourceManager.registerNonXaDataSource(dataSource, dataSourceInfo);
    }

    /**
     * Sets the data source name and RAC flag but not the database type, which is left to
     * TrmXAResourceManager.
     */
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory, String dataSourceName, String rmid) {
        DataSourceInfo dataSourceInfo = new DataSourceInfo(rmid);
        dataSourceInfo.setDataSourceName(dataSourceName);
        dataSourceInfo.setRAC(xaTxRACSupport);
        TrmXAResourceManager.init(entityManagerFactory, dataSourceInfo);
    }

    /**
     * Passes the caller's DataSourceInfo through unchanged; the configured RAC flag is not
     * applied.
     */
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory, DataSourceInfo dataSourceInfo) {
        TrmXAResourceManager.init(entityManagerFactory, dataSourceInfo);
    }

    /**
     * Same as the three-argument form but also fixes the database type.
     */
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory, String dataSourceName, String rmid, TrmXAResourceType resourceType) {
        DataSourceInfo dataSourceInfo = new DataSourceInfo(rmid);
        dataSourceInfo.setDataSourceName(dataSourceName);
        dataSourceInfo.setDatabaseType(resourceType);
        dataSourceInfo.setRAC(xaTxRACSupport);
        TrmXAResourceManager.init(entityManagerFactory, dataSourceInfo);
    }

    /**
     * Uses resourceManagerId as the rmid and sets no data source name.
     */
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory, TrmXAResourceType resourceType) {
        DataSourceInfo dataSourceInfo = new DataSourceInfo(resourceManagerId);
        dataSourceInfo.setDatabaseType(resourceType);
        dataSourceInfo.setRAC(xaTxRACSupport);
        TrmXAResourceManager.init(entityManagerFactory, dataSourceInfo);
    }

    /**
     * Delegates with an empty data source name and resourceManagerId, so it also applies the RAC
     * flag.
     */
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
        initEntityManagerFactory(entityManagerFactory, "", resourceManagerId);
    }

    /**
     * Resolves the name to an rmid through TrmXAResourceManager's map, which also supplies the
     * default case, then fetches the factory stored under that rmid.
     */
    public static EntityManagerFactory getEntityManagerFactory(String dataSourceName) {
        String rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName);
        return TrmXAResourceManager.getEntityManagerFactory(rmid);
    }

    public static EntityManagerFactory getEntityManagerFactory() {
        // Passing null asks the map for its default entry.
        String rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(null);
        return TrmXAResourceManager.getEntityManagerFactory(rmid);
    }

    /**
     * Sets the flag after the context is handed over, overriding whatever
     * ORACLE_TMM_WEBLOGIC_TXN_SUPPORT configured.
     */
    public static void initWeblogicServerContext(InitialContext ctx, String serverName) {
        WeblogicItmXaResource.initWeblogicContext(ctx, serverName);
        tmmWeblogicTxnSupport = true;
    }

    /**
     * Returns null when the URL is missing or blank, or when a pool setter throws SQLException.
     * The static initializer passes that result straight into the default registration.
     */
    public static XADataSource initXaDataSource() {

        try {

            // Read datasource url from configuration
            String url = TmmUtil.getStringConfiguration(
                "ORACLE_TMM_DATASOURCE_URL", "oracle.tmm.dataSource.url", "");
            // Checks null as well as blank, so a URL of only spaces also yields no pool.
            if ( url == null || url.trim().isEmpty() ) {
                return null;
            }

            // Whatever the URL, the connection factory is fixed to the Oracle XA driver below.
            PoolXADataSource xaDataSource = PoolDataSourceFactory.getPoolXADataSource();

            // Initialize connection pool properties
            xaDataSource.setURL(url);

            // Set connection factory class name
            xaDataSource
                .setConnectionFactoryClassName("oracle.jdbc.xa.client.OracleXADataSource");

            // Name defaults are "dataSource", "database" and "tmmLibPool", used when nothing is
            // configured.
            xaDataSource.setDataSourceName(TmmUtil.getStringConfiguration(
                "ORACLE_TMM_DATASOURCE_NAME", "oracle.tmm.dataSource.Name", "dataSource"));
            xaDataSource.setDatabaseName(TmmUtil.getStringConfiguration(
                "ORACLE_TMM_DATASOURCE_DATABASE_NAME", "oracle.tmm.dataSource.databaseName", "database"));
            xaDataSource.setConnectionPoolName(TmmUtil.getStringConfiguration(
                    "ORACLE_TMM_DATASOURCE_CONNECTION_POOL_NAME", "oracle.tmm.dataSource.connectionPoolName", "tmmLibPool"));

            xaDataSource.setUser(TmmUtil.getStringConfiguration(
                    "ORACLE_TMM_DATASOURCE_USER", "oracle.tmm.dataSource.user", ""));
            xaDataSource.setPassword(TmmUtil.getStringConfiguration(
                    "ORACLE_TMM_DATASOURCE_PASSWORD", "oracle.tmm.dataSource.password", ""));
            // Pool sizes default to a maximum of 10, a minimum of 1 and an initial size of 1.
            xaDataSource.setMaxPoolSize(TmmUtil.getIntegerConfiguration(
                    "ORACLE_TMM_DATASOURCE_MAX_POOL_SIZE", "oracle.tmm.dataSource.maxPoolSize", 10));
            xaDataSource.setMinPoolSize(TmmUtil.getIntegerConfiguration(
                    "ORACLE_TMM_DATASOURCE_MIN_POOL_SIZE", "oracle.tmm.dataSource.minPoolSize", 1));
            xaDataSource.setInitialPoolSize(TmmUtil.getIntegerConfiguration(
                    "ORACLE_TMM_DATASOURCE_INITIAL_POOL_SIZE", "oracle.tmm.dataSource.initialPoolSize", 1));

            return xaDataSource;

        } catch (SQLException e) {
            // Only the exception message is logged. Control then falls through to the null return,
            // so a failed setup looks to callers the same as an unconfigured one.
            logger.error("Initializing XA datasource failed. {}", e.getMessage());
        }

        return null;
    }
}

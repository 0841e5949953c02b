/*
 * Checks how TrmConfig, MicroTxConfig and TmmUtil resolve settings, and how a data source
 * registered under an rmid and a name is given a TrmXAResourceType. The first test reads values
 * fixed when the configuration loads and checks the order of lookup: environment, then property,
 * then default. The other two register bare PostgreSQL sources and pools under new rmids and check
 * the type recorded for each, including the case where a declared type and the pool's factory
 * class disagree.
 */
package oracle.tmm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.microtx.common.MicroTxConfig;

import example.ExampleApp;
import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.util.TmmUtil;
import oracle.ucp.jdbc.PoolDataSourceFactory;
import oracle.ucp.jdbc.PoolXADataSource;
import oracle.ucp.jdbc.PoolXADataSourceImpl;

import org.junit.jupiter.api.Test;
import org.postgresql.xa.PGXADataSource;

class ConfigTest {

    @Test
    void readsTheEnvironmentFirstThenTmmPropertiesThenTheDefault() {
        assertEquals(30000, TrmConfig.transactionTimeout);
        // The same rmid read through TrmConfig and MicroTxConfig shows that both expose one
        // configured resource manager id.
        assertEquals("rm3", TrmConfig.resourceManagerId);
        assertEquals("rm3", MicroTxConfig.resourceManagerId);
        assertEquals("http://localhost:9000", TrmConfig.tmsEndpoint);
        // PATH is always set in the environment, so its value wins over the property and over the
        // default "x".
        assertEquals(System.getenv("PATH"), TmmUtil.getStringConfiguration("PATH", "oracle.tmm.TcsUrl", "x"));
        // No variable of that name exists, so the lookup falls back to the default 7.
        assertEquals(7, TmmUtil.getIntegerConfiguration("NO_SUCH_SETTING", "oracle.tmm.dataSource.url", 7));
        assertTrue(TmmUtil.getBooleanConfiguration("NO_SUCH_SETTING", "no.such.property", true));
    }

    @Test
    void theConfiguredUrlRegistersAnOracleTypePoolForTheConfiguredRmid() {
        // The no-argument lookup gives the pool built from the URL setting; the cast only holds
        // because that pool is the UCP implementation class.
        PoolXADataSourceImpl pool = (PoolXADataSourceImpl) TrmConfig.getXaDataSource();
        assertEquals("oracle.jdbc.xa.client.OracleXADataSource", pool.getConnectionFactoryClassName());
        // The same instance is found by rmid rm3, so the no-argument lookup is that rmid's
        // registration.
        assertSame(pool, TrmConfig.getXaDataSource("rm3"));
        assertEquals(TrmXAResourceType.Oracle, TrmXAResourceManager.getXaTrmResource("rm3").trmXAResourceType);
    }

    @Test
    void registersDataSourcesByRmidAndNameAndTellsPostgreSqlFromOthers() throws Exception {
        // A bare PGXADataSource, not a pool, is registered under rmid cfg-pg with data source name
        // cfgPg.
        PGXADataSource pg = ExampleApp.dataSource("db1");
        DataSourceInfo pgInfo = new DataSourceInfo("cfg-pg");
        pgInfo.setDataSourceName("cfgPg");
        TrmConfig.initXaDataSource(pg, pgInfo);
        assertSame(pg, TrmConfig.getXaDataSource("cfg-pg"));
        // The name maps back to its rmid, while a name never registered gives null rather than a
        // default rmid.
        assertEquals("cfg-pg", TrmXAResourceManager.getDsToRmidMapWithDefault("cfgPg"));
        assertEquals(TrmXAResourceType.PostgreSQL, TrmXAResourceManager.getXaTrmResource("cfg-pg").trmXAResourceType);
        assertNull(TrmXAResourceManager.getDsToRmidMapWithDefault("noSuchName"));

        // No database type is declared here, so the pool's factory class name alone decides that
        // the type is PostgreSQL.
        PoolXADataSource pgPool = PoolDataSourceFactory.getPoolXADataSource();
        pgPool.setConnectionFactoryClassName("org.postgresql.xa.PGXADataSource");
        MicroTxConfig.initXaDataSource(pgPool, new DataSourceInfo("cfg-pgpool"));
        assertEquals(TrmXAResourceType.PostgreSQL, TrmXAResourceManager.getXaTrmResource("cfg-pgpool").trmXAResourceType);

        PoolXADataSource oraclePool = PoolDataSourceFactory.getPoolXADataSource();
        oraclePool.setConnectionFactoryClassName("oracle.jdbc.xa.client.OracleXADataSource");
        DataSourceInfo oracleInfo = new DataSourceInfo("cfg-ora");
        oracleInfo.setDatabaseType(TrmXAResourceType.Oracle);
        MicroTxConfig.initXaDataSource(oraclePool, oracleInfo);
        assertEquals(TrmXAResourceType.Oracle, TrmXAResourceManager.getXaTrmResource("cfg-ora").trmXAResourceType);
        assertSame(oraclePool, TrmConfig.getXaDataSource("cfg-ora"));

        // A declared type wins over the factory class: the pool with the Oracle-driver factory,
        // registered again as cfg-declared with PostgreSQL declared, is recorded as PostgreSQL.
        DataSourceInfo declared = new DataSourceInfo("cfg-declared");
        declared.setDatabaseType(TrmXAResourceType.PostgreSQL);
        MicroTxConfig.initXaDataSource(oraclePool, declared);
        assertEquals(TrmXAResourceType.PostgreSQL, TrmXAResourceManager.getXaTrmResource("cfg-declared").trmXAResourceType);
    }
}

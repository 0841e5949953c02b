/*
 * Static entry points that register a resource manager with TrmXAResourceManager, either as an XA
 * data source or as a JPA EntityManagerFactory, by wrapping a resource manager id in a
 * DataSourceInfo. Overloads without an id read the shared resourceManagerId at call time, so it
 * has to be assigned before they run. The shorter EntityManagerFactory overloads pass an empty
 * provider name into the three-argument version. Only the DataSourceInfo overload of
 * initXaDataSource decides the database type before registering.
 */
package com.oracle.microtx.common;

import jakarta.persistence.EntityManagerFactory;

import javax.sql.XADataSource;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.ucp.jdbc.PoolXADataSourceImpl;

public class MicroTxConfig {

    public static final String MDC_TXN_KEY = "microtx-txnId";

    /**
     * Public and mutable. It is read on each call by the overloads that take no id.
     */
    public static String resourceManagerId;

    public static final String DEFAULT_RMID = "default";

    public static void initXaDataSource(XADataSource xaDs, String rmid) {
        DataSourceInfo dsInfo = new DataSourceInfo(rmid);
        TrmXAResourceManager.init(xaDs, dsInfo);
    }

    public static void initXaDataSource(XADataSource xaDs) {
        DataSourceInfo dsInfo = new DataSourceInfo(resourceManagerId);
        TrmXAResourceManager.init(xaDs, dsInfo);
    }

    /**
     * Any DataSourceInfo type other than PostgreSQL is overwritten. For example, a UCP pool whose
     * connection factory class name matches org.postgresql.xa.PGXADataSource in any letter case
     * becomes PostgreSQL, while a plain pool with no PostgreSQL setting becomes Oracle.
     */
    public static void initXaDataSource(final XADataSource xaDs, final DataSourceInfo dsInfo) {

        //PostgreSQL if configured so or if the XA data source is a PostgreSQL one, otherwise Oracle
        if (dsInfo.getDatabaseType() == TrmXAResourceType.PostgreSQL
            || xaDs.getClass().getName().contains("PGXADataSource")
            || (xaDs instanceof PoolXADataSourceImpl
            && ((PoolXADataSourceImpl)xaDs).getConnectionFactoryClassName().equalsIgnoreCase("org.postgresql.xa.PGXADataSource")))
            dsInfo.setDatabaseType(TrmXAResourceType.PostgreSQL);
        else
            dsInfo.setDatabaseType(TrmXAResourceType.Oracle);

        TrmXAResourceManager.init(xaDs, dsInfo);
    }

    /**
     * The provider name is stored as the data source name. No database type is set here, unlike
     * the four-argument overload.
     */
    public static void initEntityManagerFactory(EntityManagerFactory emf, String providerName, String rmid) {
        DataSourceInfo dsInfo = new DataSourceInfo(rmid);
        dsInfo.setDataSourceName(providerName);
        TrmXAResourceManager.init(emf, dsInfo);
    }

    public static void initEntityManagerFactory(EntityManagerFactory emf, DataSourceInfo dsInfo) {
        TrmXAResourceManager.init(emf, dsInfo);
    }

    public static void initEntityManagerFactory(EntityManagerFactory emf, String providerName, String rmid, TrmXAResourceType type) {
        DataSourceInfo dsInfo = new DataSourceInfo(rmid);
        dsInfo.setDataSourceName(providerName);
        dsInfo.setDatabaseType(type);
        TrmXAResourceManager.init(emf, dsInfo);
    }

    public static void initEntityManagerFactory(EntityManagerFactory emf) {
        initEntityManagerFactory(emf, "", resourceManagerId);
    }

    public static void initEntityManagerFactory(EntityManagerFactory emf, String rmid) {
        initEntityManagerFactory(emf, "", rmid);
    }

}

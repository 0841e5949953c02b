/*
 * Holds the settings for one resource manager's data source: its id, name, database type (Oracle
 * unless set otherwise), a RAC flag and which of three transaction modes it supports.
 */
package oracle.tmm.jta.common;

public class DataSourceInfo {
    private String resourceManagerId;
    private String dataSourceName;
    /**
     * Exactly one of XaSupport, LLRSupport and LRCSupport is true at any time, starting with
     * XaSupport; only the three no-argument setters below change them, and each sets its own flag
     * and clears the other two.
     */
    private boolean XaSupport = true;
    private boolean LLRSupport = false;
    private boolean LRCSupport = false;
    private boolean isRAC = false;
    private TrmXAResourceType trmXAResourceType = TrmXAResourceType.Oracle;

    public DataSourceInfo(String rmid) {
        this.resourceManagerId = rmid;
    }

    public String getResourceManagerId() {
        return resourceManagerId;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public void setResourceManagerId(String resourceManagerId) {
        this.resourceManagerId = resourceManagerId;
    }

    public void setDatabaseType(TrmXAResourceType trmXAResourceType) {
        this.trmXAResourceType = trmXAResourceType;
    }

    public TrmXAResourceType getDatabaseType() {
        return trmXAResourceType;
    }

    public Boolean isXaSupport() {
        return this.XaSupport;
    }

    public Boolean isLLRSupport() {
        return this.LLRSupport;
    }

    public Boolean isLRCSupport() {
        return this.LRCSupport;
    }

    public boolean isRAC() {
        return isRAC;
    }

    /**
     * The RAC flag is independent of the support mode; this overload can clear it, while setRAC()
     * can only set it.
     */
    public void setRAC(boolean RAC) {
        isRAC = RAC;
    }

    public void setRAC() {
        isRAC = true;

    }

    public void setXaSupport() {
        this.XaSupport = true;
        this.LLRSupport = false;
        this.LRCSupport = false;
    }

    public void setLLRSupport() {
        this.LLRSupport = true;
        this.XaSupport = false;
        this.LRCSupport = false;
    }

    public void setLRCSupport() {
        this.LRCSupport = true;
        this.LLRSupport = false;
        this.XaSupport = false;
    }

}

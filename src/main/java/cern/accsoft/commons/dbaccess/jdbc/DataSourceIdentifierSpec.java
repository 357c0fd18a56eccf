package cern.accsoft.commons.dbaccess.jdbc;

/**
 * A database {@link DataSourceManager} can create a data source for.
 */
public interface DataSourceIdentifierSpec {

    /**
     * @return the database name; lower-cased, it is the TNS alias of the database
     */
    String name();

    /**
     * @return the ONS node list for fast connection failover, empty for none
     */
    String getOnsService();

    /**
     * @return whether connections support replay
     */
    boolean supportReplay();
}

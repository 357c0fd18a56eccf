/*
 * Shared settings as interface constants, set once when the interface loads; the operating-system
 * check chooses which data path form is used.
 */
package cern.accsoft.commons.util.userinfo;

/**
 *
 * <code>Constants</code> contains some common constants. TODO: This class should be replaced!
 *
 */
@Deprecated
public interface Constants {

    /**
     * Upper-cases os.name and tests for the substring WIN, so any name containing it counts as
     * Windows.
     */
    boolean IS_WINDOWS = System.getProperty("os.name").toUpperCase().indexOf("WIN") != -1;

    String DATA_PATH = IS_WINDOWS ? "\\\\fileserver.example\\pcshare\\acc\\java\\data\\"
            : "/acc/java/data/";
    String DATA_URL = "http://data.example/java/data/";

    String TRUST_PASSWD = "<truststore-password>";
    String TRUSTSTORE_TYPE = "JKS";
    String OUT_ENCODING = "UTF-8";
    int CONNECT_TIMEOUT = 5000;

}

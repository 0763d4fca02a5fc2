/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.db;

import com.hp.ov.activator.mwfm.component.WFConnectivityException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The system database connections. The real system database is Oracle; here it is the HSQLDB
 * server (Oracle syntax mode) that the host's start program runs, at the URL it sets; its
 * connections rewrite the "(+)" outer join that HSQLDB lacks (OracleOuterJoin).
 */
public class DBUtils {

    private static String url;

    public static void setUrl(String systemDbUrl) {
        url = systemDbUrl;
    }

    public static Connection getSystemDBConnection(boolean autoCommit) throws WFConnectivityException {
        try {
            Connection c = OracleOuterJoin.wrap(DriverManager.getConnection(url, "SA", ""));
            c.setAutoCommit(autoCommit);
            return c;
        } catch (SQLException e) {
            throw new WFConnectivityException("system database not reachable: " + e.getMessage());
        }
    }

    public static void releaseSystemDBConnection(Connection c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (SQLException e) {
            // the connection is gone already
        }
    }

    /** SQL state class 08 is a connection exception. */
    public static boolean isDBConnectionFailure(SQLException e) {
        return e.getSQLState() != null && e.getSQLState().startsWith("08");
    }
}

/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;

import java.sql.Connection;

/** The "db" module: connections to the system database, null when it cannot be reached. */
public class DatabaseModule extends WorkflowManagerModule {

    public Connection getConnection() {
        try {
            return DBUtils.getSystemDBConnection(true);
        } catch (WFConnectivityException e) {
            context.logError(e.getMessage());
            return null;
        }
    }

    public void releaseConnection(Connection c) {
        DBUtils.releaseSystemDBConnection(c);
    }
}

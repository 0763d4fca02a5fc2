/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.InternalWFManager;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFDBException;
import com.hp.ov.activator.util.DatabaseMessageBean;
import com.hp.ov.activator.util.DatabaseMessagesDescriptor;
import com.hp.ov.activator.util.WFDBSequenceException;

import java.sql.Connection;
import java.sql.SQLException;

/** What the host hands each module: its name, the other modules, the var directory, the log. */
public class ModuleContext {

    private final WFManagerHost host;

    private final String moduleName;

    ModuleContext(WFManagerHost host, String moduleName) {
        this.host = host;
        this.moduleName = moduleName;
    }

    public Object getModule(String name) {
        return host.getModule(name);
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getMwfmVar() {
        return host.getVar().getPath();
    }

    public InternalWFManager getRemoteInterface() {
        return host.getManager();
    }

    public void logError(String message) {
        host.log(0, moduleName, message);
    }

    public void logWarning(String message) {
        host.log(1, moduleName, message);
    }

    public void logInfo(String message) {
        host.log(2, moduleName, message);
    }

    public void logDebug(String message) {
        host.log(3, moduleName, message);
    }

    public void logDebug2(String message) {
        host.log(4, moduleName, message);
    }

    /** Stores a received message in the host's message table; returns its id (messageId, or a new one for 0). */
    public long writeDataToDb(DatabaseMessagesDescriptor message, long messageId)
        throws WFConnectivityException, WFDBException, WFDBSequenceException {
        Connection c = DBUtils.getSystemDBConnection(true);
        try {
            return DatabaseMessageBean.insert(c, message, messageId);
        } catch (SQLException e) {
            throw new WFDBException("message not stored: " + e.getMessage());
        } finally {
            DBUtils.releaseSystemDBConnection(c);
        }
    }
}

/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.mwfm.component.AuditRecord;
import com.hp.ov.activator.mwfm.component.WFAuditException;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFDBException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/** The audit trail: each record is one line of <var>/audit.log. */
public class AuditModule extends WorkflowManagerModule {

    public synchronized void writeRecord(AuditRecord record) throws WFConnectivityException, WFDBException, WFAuditException {
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(context.getMwfmVar(), "audit.log"), true))) {
            out.println(record);
        } catch (IOException e) {
            throw new WFAuditException("audit record not written: " + e.getMessage());
        }
    }
}

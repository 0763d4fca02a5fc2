/*
 * Leaves the missing files, status and rule untouched, so processing goes on as if nothing were
 * missing.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

public class FTPFileMissingActionContinue extends FTPFileMissingAction {

    @Override
    public void action(String[] missingFileList, FTPStatusMonitor status, FTPFileValidateRule rule) {
        // do nothing
    }

}

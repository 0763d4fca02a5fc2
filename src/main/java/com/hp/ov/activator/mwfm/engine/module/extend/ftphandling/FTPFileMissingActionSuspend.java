/*
 * Sets the monitor's status to SUSPEND and stores it through the one-argument save, which rewrites
 * that status row by id without a lock and commits.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

public class FTPFileMissingActionSuspend extends FTPFileMissingAction {

    public static final String SQL = "UPDATE HGC_FTP_FILE_PROCESS SET STATUS = 'SUSPEND' WHERE ID = ?";

    @Override
    public void action(String[] missingFileList, FTPStatusMonitor status, FTPFileValidateRule rule) {
        FTPFileHandleDAO dao = new FTPFileHandleDAOImpl();
        status.setStatus("SUSPEND");
        dao.saveFTPStatusMonitor(status);
    }
}

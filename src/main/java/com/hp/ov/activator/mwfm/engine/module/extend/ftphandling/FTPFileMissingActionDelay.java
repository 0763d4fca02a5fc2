package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Re-registers each missing file in DelayFileCache with a deadline taken from the param.
 */
public class FTPFileMissingActionDelay extends FTPFileMissingAction {

    /**
     * 24-hour time, so "12:30:00" is half past noon and "13:00:00" is in the afternoon.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void action(String[] missingFileList, FTPStatusMonitor status, FTPFileValidateRule rule) {
        String deadline = null;
        String targetParam = this.getParam();
        String[] params = targetParam.split(";");
        for (String param : params) {
            // The entry starting with DELAY gives the deadline after its first colon, e.g.
            // "DELAY:2020-01-01 10:00:00". Later colons belong to the time.
            if (param.trim().indexOf("DELAY") == 0) {
                deadline = param.substring(param.indexOf(":") + 1).trim();
                break;
            }
        }
        try {
            // Read before any file leaves the cache; a missing or bad deadline leaves it as it is.
            Date until = SDF.parse(deadline == null ? "" : deadline);
            for (String file : missingFileList) {
                DelayFileCache.getInstance().removeDelayFile(file);
                DelayFileCache.getInstance().addDelayFile(file, until);
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }
}

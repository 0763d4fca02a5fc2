package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Re-registers each missing file in DelayFileCache with a deadline taken from the param.
 */
public class FTPFileMissingActionDelay extends FTPFileMissingAction {

    /**
     * 12-hour hh without AM/PM, so "13:00:00" parses leniently into the afternoon while "01:00:00"
     * stays morning.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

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
            for (String file : missingFileList) {
                DelayFileCache.getInstance().removeDelayFile(file);
                // With no DELAY entry deadline stays null and parse throws a NullPointerException,
                // which this catch does not handle.
                DelayFileCache.getInstance().addDelayFile(file, SDF.parse(deadline));
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }
}

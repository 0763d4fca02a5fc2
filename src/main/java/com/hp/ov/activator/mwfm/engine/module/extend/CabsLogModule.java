/*
 * Turns the finished provisions of one waiting provision file into a result log. init looks up a
 * SolutionXMLLogModule by its configured name and, for the first instance only, starts a timer
 * that calls run after 3 seconds and then every 30 minutes. Each run takes one file row from
 * source 'R' that has no result log name, reads its provisions in PSID order and gives up for now
 * if any is still at status 0 or 1. Otherwise it writes one line per provision to a temp log,
 * copies that into the result folder and stores the log's name on the file row, so a later run
 * moves on to another file.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.module.SolutionXMLLogModule;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CabsLogModule extends WorkflowManagerModule implements Runnable {

    private static final long serialVersionUID = -1L;
    private static final String MODULE_NAME = "CabsLogModule";
    /**
     * Static, so it is shared by every instance: the first init to see false sets it and creates
     * the only timer, and later instances rely on that timer.
     */
    private static volatile boolean started = false;
    private static final String TMP_LOG_FOLDER_KEY = "TmpLogDir";
    private static final String RESULT_LOG_FOLDER_KEY = "ResultLogDir";
    private static final String LOG_MODULE_NAME = "LogModuleName";
    /**
     * Timer period in milliseconds: 1,800,000 ms is 30 minutes between runs.
     */
    private static final long DEFAULT_INTERVAL = 1800000L;
    /**
     * ROWNUM = 1 limits the query to one waiting file, so each run handles at most one file; a
     * file leaves this query once SET_RESULT_LOG_NAME fills its RESULTLOGNAME.
     */
    private static final String GET_PROVISION_FILES = "SELECT HPF.FILEID, FILENAME FROM HGC_PROVISION_FILE HPF WHERE HPF.FILESOURCE = 'R' AND RESULTLOGNAME IS NULL AND ROWNUM = 1";
    private static final String SELECT_PROVISIONS = "SELECT PSID, PSSTATUS, FAILREASON FROM HGC_PROVISION WHERE FILEID = ? ORDER BY PSID";
    private static final String SET_RESULT_LOG_NAME = "UPDATE HGC_PROVISION_FILE SET RESULTLOGNAME = ? WHERE FILEID = ?";
    private SolutionXMLLogModule log;
    private String tmpDir;
    private String resultDir;

    /**
     * The log module must already be known to the context under the configured name; otherwise a
     * WFConfigException is thrown before super.init runs and no timer is started.
     */
    public void init(HashMap params) throws WFConfigException, WFException {
        tmpDir = (String) params.get(TMP_LOG_FOLDER_KEY);
        resultDir = (String) params.get(RESULT_LOG_FOLDER_KEY);
        String name = (String) params.get(LOG_MODULE_NAME);
        log = (SolutionXMLLogModule) context.getModule(name);
        if (log == null) {
            throw new WFConfigException("not found SolutionXMLLogModule instance with name: " + name);
        }
        super.init(params);
        // schedule the periodic run only once across all instances
        if (!started) {
            started = true;
            new Timer().schedule(new TimerTask() {
                public void run() {
                    // Runs on the timer's thread, using the folders and log module of the instance
                    // whose init created the timer.
                    CabsLogModule.this.run();
                }

            }, 3000, DEFAULT_INTERVAL);
        }
    }

    /**
     * One pass in three steps: find one waiting file, load and translate its provision statuses,
     * then write, copy and record the log. A failure is logged through error and ends the pass;
     * RESULTLOGNAME stays empty, so the file stays eligible on a later tick.
     */
    public void run() {
        Connection conn = null;
        try {
            conn = DBUtils.getSystemDBConnection(false);
        } catch (WFConnectivityException e) {
            this.error(e);
            return;
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays null when no row matches, which is how the next step knows there is nothing to do.
        Long fileId = null;
        String filename = null;
        try {
            stmt = conn.prepareStatement(GET_PROVISION_FILES);
            rs = stmt.executeQuery();
            while (rs.next()) {
                fileId = rs.getLong(1);
                filename = rs.getString(2);
            }
        } catch (SQLException e) {
            this.error(e);
            this.release(conn);
            return;
        } finally {
            this.release(rs);
            this.release(stmt);
        }
        // no file is waiting for a result log
        if (fileId == null) {
            this.release(conn);
            return;
        }

        // Starts true, so a file whose provisions are all in other states, or that has no
        // provisions at all, gets a log; an empty result set gives an empty log file.
        boolean done = true;
        List<Object[]> results = new ArrayList<Object[]>();
        try {
            stmt = conn.prepareStatement(SELECT_PROVISIONS);
            stmt.setLong(1, fileId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                final int status = rs.getInt("PSSTATUS");
                // A single provision at status 0 or 1 holds back the whole file: the loop stops
                // and no log is written this pass.
                if (status == 0 || status == 1) {
                    done = false;
                    break;
                }
                final long orderId = rs.getLong("PSID");
                String reason = rs.getString("FAILREASON");
                // Listed statuses replace FAILREASON with fixed text; any other status keeps the
                // database value, which String.format prints as null if the column is null. For
                // example status -1 gives "STATUS=4,Description=failure occur on NE".
                switch (status) {
                case -6:
                    reason = "duplicate failure";
                    break;
                case -4:
                    reason = "STATUS=4,Description=Rollback Failed";
                    break;
                case -3:
                    reason = "STATUS=4,Description=Provision Halt";
                    break;
                case -2:
                    reason = "rollback";
                    break;
                case -1:
                    reason = "STATUS=4,Description=failure occur on NE";
                    break;
                case 6:
                    reason = "STATUS=0,Description=Provision Success";
                    break;
                case 7:
                    reason = "rollback success";
                    break;
                }
                // Each entry is {PSID as Long, status as Integer, reason}; only the first and
                // third go into the log.
                results.add(new Object[] {orderId, status, reason});
            }
        } catch (SQLException e) {
            this.error(e);
            return;
        } finally {
            this.release(rs);
            this.release(stmt);
            this.release(conn);
        }
        if (done) {
            // A temp log already present from an earlier pass is reused as is; only a missing one
            // is written. For filename "F1" the temp file is tmp_F1.log in tmpDir.
            File f = new File(tmpDir, "tmp_" + filename + ".log");
            if (!f.exists()) {
                try {
                    f.createNewFile();
                    
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(f))) {
                    for (Object[] objs : results) {
                        // %08d zero-pads the id to eight digits: PSID 4521 with status 6 gives
                        // "Order ID: 00004521 STATUS=0,Description=Provision Success".
                        writer.write(String.format("Order ID: %08d %s", objs[0], objs[2]));
                        writer.newLine();
                    }
                    writer.flush();
                    }
                } catch (IOException e) {
                    // a partial marker is removed, so the next run writes the log again
                    this.error(e);
                    f.delete();
                    return;
                }
            }
            // For filename "F1" the result is F1.log in resultDir; createNewFile leaves an
            // existing file in place and FileOutputStream then overwrites its contents.
            File rf = new File(this.resultDir, filename + ".log");
            try {
                rf.createNewFile();
                FileInputStream in = new FileInputStream(f);
                FileOutputStream out = new FileOutputStream(rf);
                byte[] bytes = new byte[1024];
                int len = 0;
                // Copies the temp log byte for byte in 1 KB chunks until read returns -1.
                while ((len = in.read(bytes)) != -1) {
                    out.write(bytes, 0, len);
                }
                out.flush();
                out.close();
                in.close();
                // the file has its result log now, so the next run reaches the next waiting file
                conn = DBUtils.getSystemDBConnection(true);
                try {
                    stmt = conn.prepareStatement(SET_RESULT_LOG_NAME);
                    // Only the bare name, without the folder path, is stored as RESULTLOGNAME.
                    stmt.setString(1, rf.getName());
                    stmt.setLong(2, fileId);
                    stmt.executeUpdate();
                } finally {
                    this.release(stmt);
                    this.release(conn);
                }
            } catch (IOException e) {
                this.error(e);
            } catch (WFConnectivityException e) {
                this.error(e);
            } catch (SQLException e) {
                this.error(e);
            }
        }
    }

    /**
     * Sends the full stack trace of cause, as text, to the logger of the SolutionXMLLogModule
     * found in init, tagged with this module's name.
     */
    private void error(Throwable cause) {
        StringWriter sw = new StringWriter();
        cause.printStackTrace(new PrintWriter(sw));
        log.getLogger().enqueue(1, 0, MODULE_NAME, -1, null, sw.toString());
    }

    /**
     * Null is skipped and a close failure is ignored, so cleanup in finally blocks never replaces
     * the outcome of the work itself.
     */
    private void release(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                // ignore
            }
        }
    }

    private void release(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                // ignore
            }
        }
    }

    /**
     * Hands the connection back through DBUtils instead of closing it here.
     */
    private void release(Connection conn) {
        DBUtils.releaseSystemDBConnection(conn);
    }

}

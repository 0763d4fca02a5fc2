/*
 * Reads and writes the FTP file-handling tables in the system database. It covers validation rules
 * joined to their missing-file actions, per-service processing status rows, alarm templates by
 * name, and whether a file name already appears among provisioned files. Each public method takes
 * its own connection from DBUtils, runs one or two statements, then closes them and hands the
 * connection back in finally, so no state is kept between calls. Errors are printed and swallowed,
 * so callers get an empty list, an empty string, false or a partial result instead of an
 * exception. Status can be saved blindly, or through a locked read-compare-write that keeps
 * another writer's sequence advance.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

public class FTPFileHandleDAOImpl implements FTPFileHandleDAO {

    /**
     * The (+) outer join keeps rules with no missing-file action; the b columns then come back
     * null. Rows for one rule must arrive adjacent for loadRules to group them, hence the ORDER BY.
     */
    private static final String LOADRULES = "  select a.id,  a.ftp_file_sequence_id, a.file_name_pattern, a.transfer_time,   a.offset, a.in_current_time, a.in_current_time_unit,a.file_order,   a.sequence_reset, a.sequence_format, b.id, b.validation_id,b.action, b.param   from HGC_FTP_FILE_VALIDATION a,HGC_FTP_FILE_MISS_ACTION b    where  a.id=b.validation_id(+)  order by a.id";

    /**
     * Column positions here fix the getXxx indexes in loadFTPStatusMonitors. There is no WHERE, so
     * every status row is loaded.
     */
    private static final String LOADSTATUS = "  select id, label, service_name, type,   lastProcessedFile, currentProcessingFile, nextSequenceFile,   CurrentProcessingSource, status ,LatestNonAdHocFile, MissedFile  from HGC_FTP_FILE_PROCESS_STATUS ";

    /**
     * Parameters 1 to 7 are the updated columns in the order written and 8 is the row id; both
     * save methods bind them in that order. Label, service name and type are never written.
     */
    private static final String SAVE_STATUS = "UPDATE HGC_FTP_FILE_PROCESS_STATUS   set currentProcessingFile=? , nextSequenceFile=?, CurrentProcessingSource=? , status=? ,lastProcessedFile=?,LatestNonAdHocFile=?,MissedFile=?  where  id=? ";

    private static final String LOAD_ALARM_TEMPLATE = "SELECT ALARM_TEMPLATE FROM HGC_FTP_ALARM_TEMPLATE WHERE NAME = ?";

    /**
     * Counts exact name matches; isFileProcessed is true when the count is above 0.
     */
    private static final String FIND_FILENAME = " SELECT COUNT(DISTINCT filename) FROM hgc_provision_file   where  filename=? ";

    /**
     * LIKE lets the caller's string carry % and _ wildcards, e.g. "ORD_%.csv" matches ORD, any one
     * character, then any name ending in .csv.
     */
    private static final String FIND_FILENAME2 = " SELECT COUNT(DISTINCT filename) FROM hgc_provision_file   where  filename like ? ";

    /**
     * Every caller here passes false.
     */
    private Connection getConnection(final boolean readOnly) throws WFConnectivityException {
        return DBUtils.getSystemDBConnection(readOnly);
    }

    private void commitConnection(final Connection conn) throws SQLException {
        conn.commit();
    }

    /**
     * Called from finally blocks, so it can receive null when getConnection itself failed.
     */
    private void releaseConnection(final Connection conn) {
        DBUtils.releaseSystemDBConnection(conn);
    }

    @Override
    public List<FTPFileValidateRule> loadRules() {
        List<FTPFileValidateRule> FTPFileValidateRuleList = new LinkedList<FTPFileValidateRule>();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            connection = getConnection(false);
            statement = connection.createStatement();
            rs = statement.executeQuery(LOADRULES);
            // 0 marks that no row has been read yet; rule ids must differ from it for the first
            // row to start a rule.
            int id = 0;
            FTPFileValidateRule r = null;
            while (rs.next()) {
                // Each row is one rule-action pair, so a rule with n actions spans n adjacent
                // rows.
                int tmpId = rs.getInt(1);
                String actStr = rs.getString(13);
                // An action is built per row from column 13. When the factory returns null, the
                // row attaches no action but can still start a rule.
                FTPFileMissingAction action = ActionFactory.newInstance(actStr);
                if (action != null) {
                    action.setId(rs.getInt(11));
                    action.setValidateRuleId(rs.getInt(12));
                    action.setAction(rs.getString(13));
                    action.setParam(rs.getString(14));
                }
                // A new id starts a new rule from columns 1 to 10, while a repeated id reuses r.
                // Example: rows (7, DELAY), (7, ALARM), (9, no action built) give rule 7 with two
                // actions and rule 9 with none.
                if (id != tmpId) {
                    r = new FTPFileValidateRule();
                    r.setId(rs.getInt(1));
                    r.setFtpFileSeqId(rs.getInt(2));
                    r.setFileNamePatter(rs.getString(3));
                    r.setTransferTime(rs.getString(4));
                    // getInt returns 0 for SQL NULL, so a null offset becomes the text "0".
                    r.setOffset(rs.getInt(5) + "");
                    r.setInCurrentTime(rs.getString(6));
                    r.setInCurrentTimeUnit(rs.getString(7));
                    r.setFileOrder(rs.getString(8));
                    r.setSequenceReset(rs.getString(9));
                    r.setSequenceFormat(rs.getString(10));
                }
                if (action != null) {
                    r.addAction(action);
                }
                // The rule is listed only on its first row; later rows add actions to the same
                // object already in the list.
                if (id != tmpId) {
                    FTPFileValidateRuleList.add(r);
                }
                id = tmpId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close errors are ignored so that the connection is still released.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e2) {
            }
            releaseConnection(connection);
        }
        return FTPFileValidateRuleList;
    }

    @Override
    public List<FTPStatusMonitor> loadFTPStatusMonitors() {
        List<FTPStatusMonitor> fTPStatusMonitorList = new LinkedList<FTPStatusMonitor>();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            connection = getConnection(false);
            statement = connection.createStatement();
            rs = statement.executeQuery(LOADSTATUS);
            // One monitor per row, with columns mapped by position in LOADSTATUS.
            while (rs.next()) {
                FTPStatusMonitor s = new FTPStatusMonitor();
                s.setId(rs.getInt(1));
                s.setLabel(rs.getString(2));
                s.setServiceName(rs.getString(3));
                s.setType(rs.getInt(4));
                s.setLastProcessedFile(rs.getString(5));
                s.setCurrentProcessingFile(rs.getString(6));
                s.setNextSequenceFile(rs.getString(7));
                s.setCurrentProcessingFileSource(rs.getString(8));
                s.setStatus(rs.getString(9));
                s.setLatestNonAdHocFile(rs.getString(10));
                s.setMissedFile(rs.getString(11));
                fTPStatusMonitorList.add(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e2) {
            }
            releaseConnection(connection);
        }
        return fTPStatusMonitorList;
    }

    @Override
    public String loadAlarmTemplate(String name) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        // Stays "" when no template has that name or the query fails.
        String retVal = "";
        try {
            connection = getConnection(false);
            statement = connection.prepareStatement(LOAD_ALARM_TEMPLATE);
            statement.setString(1, name);

            rs = statement.executeQuery();
            // If several rows match, the last one read wins.
            while (rs.next()) {
                retVal = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e2) {
            }
            releaseConnection(connection);
        }
        return retVal;
    }

    @Override
    public void saveFTPStatusMonitor(FTPStatusMonitor status) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            // Overwrites the seven status columns from the caller's object without checking what
            // is stored, unlike the two-argument overload. An id with no row updates nothing and
            // raises no error.
            connection = getConnection(false);
            statement = connection.prepareStatement(SAVE_STATUS);
            statement.setString(1, status.getCurrentProcessingFile());
            statement.setString(2, status.getNextSequenceFile());
            statement.setString(3, status.getCurrentProcessingFileSource());
            statement.setString(4, status.getStatus());
            statement.setString(5, status.getLastProcessedFile());
            statement.setString(6, status.getLatestNonAdHocFile());
            statement.setString(7, status.getMissedFile());
            statement.setInt(8, status.getId());
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
                // Commit runs in finally even after a failed update.
                commitConnection(connection);
            } catch (Exception e2) {
            }
            releaseConnection(connection);
        }
    }

    public boolean isFileProcessed(String fileName) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        boolean isExist = false;
        try {
            connection = getConnection(false);
            statement = connection.prepareStatement(FIND_FILENAME);
            statement.setString(1, fileName);
            rs = statement.executeQuery();
            int i = 0;
            // COUNT yields one row; i stays 0 if the query fails, which reads as not processed.
            while (rs.next()) {
                i = rs.getInt(1);
            }
            if (i > 0) {
                isExist = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
                commitConnection(connection);
                releaseConnection(connection);
            } catch (Exception e2) {
            }
        }
        return isExist;
    }

    /**
     * Same steps as isFileProcessed, but the name is matched with LIKE through FIND_FILENAME2.
     */
    public boolean isFileProcessed2(String fileName) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        boolean isExist = false;
        try {
            connection = getConnection(false);
            statement = connection.prepareStatement(FIND_FILENAME2);
            statement.setString(1, fileName);
            rs = statement.executeQuery();
            int i = 0;
            while (rs.next()) {
                i = rs.getInt(1);
            }
            if (i > 0) {
                isExist = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
                commitConnection(connection);
                releaseConnection(connection);
            } catch (Exception e2) {
            }
        }
        return isExist;
    }

    /**
     * Read-compare-write for one status row. The row is locked and its stored next sequence file
     * is compared with the one in originalStatus. If another writer changed it meanwhile, that
     * writer's next file and source replace those in status. All seven columns are then written
     * and committed in one transaction.
     */
    @Override
    public void saveFTPStatusMonitor(FTPStatusMonitor status, FTPStatusMonitor originalStatus) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            connection = getConnection(false);

            // With autocommit off, the FOR UPDATE lock is held until the commit or rollback below,
            // so no other writer can change the row between the compare and the update.
            connection.setAutoCommit(false);

            String sql = "  select id, label, service_name, type,   lastProcessedFile, currentProcessingFile, nextSequenceFile,   CurrentProcessingSource, status ,LatestNonAdHocFile, MissedFile  from HGC_FTP_FILE_PROCESS_STATUS where id=? for update";

            statement = connection.prepareStatement(sql);
            // The lock is taken by originalStatus's id while the update uses status's id, so both
            // must name the same row.
            statement.setInt(1, originalStatus.getId());
            rs = statement.executeQuery();
            FTPStatusMonitor s = new FTPStatusMonitor();
            while (rs.next()) {
                s.setId(rs.getInt(1));
                s.setLabel(rs.getString(2));
                s.setServiceName(rs.getString(3));
                s.setType(rs.getInt(4));
                s.setLastProcessedFile(rs.getString(5));
                s.setCurrentProcessingFile(rs.getString(6));
                s.setNextSequenceFile(rs.getString(7));
                s.setCurrentProcessingFileSource(rs.getString(8));
                s.setStatus(rs.getString(9));
                s.setLatestNonAdHocFile(rs.getString(10));
                s.setMissedFile(rs.getString(11));
            }

            // Nulls become "" so that a null value and an empty stored value count as unchanged.
            // Example: originalStatus had "F002" and the row now holds "F003"; status is given
            // F003 and the stored source, while its other fields are written as the caller set
            // them.
            String originalNext = originalStatus.getNextSequenceFile();
            if (originalNext == null) {
                originalNext = "";
            }

            String newNext = s.getNextSequenceFile();
            if (newNext == null) {
                newNext = "";
            }

            // another process moved the sequence on; keep its next file and source
            if (!originalNext.equals(newNext)) {
                status.setNextSequenceFile(s.getNextSequenceFile());
                status.setCurrentProcessingFileSource(s.getCurrentProcessingFileSource());
            }

            // The result set and first statement are closed before statement is reassigned.
            rs.close();
            statement.close();
            statement = connection.prepareStatement(SAVE_STATUS);
            statement.setString(1, status.getCurrentProcessingFile());
            statement.setString(2, status.getNextSequenceFile());
            statement.setString(3, status.getCurrentProcessingFileSource());
            statement.setString(4, status.getStatus());
            statement.setString(5, status.getLastProcessedFile());
            statement.setString(6, status.getLatestNonAdHocFile());
            statement.setString(7, status.getMissedFile());
            statement.setInt(8, status.getId());
            statement.executeUpdate();

            // Commit makes the update visible and ends the row lock.
            connection.commit();

        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (connection != null) {
                    // Rollback discards any partial update and frees the lock.
                    connection.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e2) {
            }
            releaseConnection(connection);
        }
    }
}

/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** The host's store of received messages: table DATABASE_MESSAGE, ids from DATABASE_MESSAGE_SEQ. */
public class DatabaseMessageBean {

    private static final String COLUMNS = "MESSAGE_ID, MESSAGE, HOST_NAME, ORIGINAL_HOST_NAME, MODULE_NAME, JOB_ID, CREATE_DATE";

    /** Creates the table and its sequence where they are missing. */
    public static void createTable(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS DATABASE_MESSAGE (MESSAGE_ID BIGINT PRIMARY KEY, MESSAGE BLOB,"
                + " HOST_NAME VARCHAR(256), ORIGINAL_HOST_NAME VARCHAR(256), MODULE_NAME VARCHAR(256), JOB_ID BIGINT,"
                + " CREATE_DATE TIMESTAMP)");
            s.execute("CREATE SEQUENCE IF NOT EXISTS DATABASE_MESSAGE_SEQ START WITH 1");
        }
    }

    /** Stores the message under the given id, or under the next id of the sequence when it is 0. */
    public static long insert(Connection c, DatabaseMessagesDescriptor d, long messageId) throws SQLException, WFDBSequenceException {
        long id = messageId;
        if (id == 0) {
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT DATABASE_MESSAGE_SEQ.NEXTVAL FROM DUAL")) {
                if (!rs.next()) {
                    throw new WFDBSequenceException("DATABASE_MESSAGE_SEQ gave no value");
                }
                id = rs.getLong(1);
            }
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO DATABASE_MESSAGE (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, id);
            ps.setBytes(2, d.getDatabaseMessage());
            ps.setString(3, d.getHostName());
            ps.setString(4, d.getOriginalHostName());
            ps.setString(5, d.getModuleName());
            ps.setLong(6, d.getJobId());
            ps.setTimestamp(7, new Timestamp(d.getCreateDate().getTime()));
            ps.executeUpdate();
        }
        return id;
    }

    /** The messages a module of a host received, oldest first; without their bytes unless withMessage. */
    public static DatabaseMessagesDescriptor[] getDBMsgByHostNameAndModName(Connection c, String hostName, String moduleName,
                                                                           boolean withMessage, String originalHostName)
        throws SQLException, ClassNotFoundException {
        String sql = "SELECT " + COLUMNS + " FROM DATABASE_MESSAGE WHERE HOST_NAME = ? AND MODULE_NAME = ?"
            + (originalHostName == null ? "" : " AND ORIGINAL_HOST_NAME = ?") + " ORDER BY MESSAGE_ID";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, hostName);
            ps.setString(2, moduleName);
            if (originalHostName != null) {
                ps.setString(3, originalHostName);
            }
            return read(ps, withMessage);
        }
    }

    /** The message of that id (of that module, unless moduleName is null), or null when there is none. */
    public static DatabaseMessagesDescriptor getDBMsgByMessageId(Connection c, long messageId, String moduleName)
        throws SQLException, ClassNotFoundException, java.io.IOException {
        try (PreparedStatement ps = c.prepareStatement("SELECT " + COLUMNS + " FROM DATABASE_MESSAGE WHERE MESSAGE_ID = ?"
            + (moduleName == null ? "" : " AND MODULE_NAME = ?"))) {
            ps.setLong(1, messageId);
            if (moduleName != null) {
                ps.setString(2, moduleName);
            }
            DatabaseMessagesDescriptor[] found = read(ps, true);
            return found.length == 0 ? null : found[0];
        }
    }

    /** Moves a failed node's messages of the module to this host and returns them. */
    public static DatabaseMessagesDescriptor[] takeoverMessages(Connection c, String failedNode, String moduleName,
                                                                String localHost, boolean withMessage) throws SQLException {
        DatabaseMessagesDescriptor[] taken;
        try (PreparedStatement ps = c.prepareStatement("SELECT " + COLUMNS + " FROM DATABASE_MESSAGE"
            + " WHERE HOST_NAME = ? AND MODULE_NAME = ? ORDER BY MESSAGE_ID")) {
            ps.setString(1, failedNode);
            ps.setString(2, moduleName);
            taken = read(ps, withMessage);
        }
        try (PreparedStatement ps = c.prepareStatement("UPDATE DATABASE_MESSAGE SET HOST_NAME = ?, ORIGINAL_HOST_NAME = ?"
            + " WHERE HOST_NAME = ? AND MODULE_NAME = ?")) {
            ps.setString(1, localHost);
            ps.setString(2, failedNode);
            ps.setString(3, failedNode);
            ps.setString(4, moduleName);
            ps.executeUpdate();
        }
        return taken;
    }

    private static DatabaseMessagesDescriptor[] read(PreparedStatement ps, boolean withMessage) throws SQLException {
        List<DatabaseMessagesDescriptor> messages = new ArrayList<DatabaseMessagesDescriptor>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                messages.add(new DatabaseMessagesDescriptor(rs.getLong(1), withMessage ? rs.getBytes(2) : null, rs.getString(3),
                    rs.getString(4), rs.getString(5), rs.getLong(6), rs.getTimestamp(7)));
            }
        }
        return messages.toArray(new DatabaseMessagesDescriptor[0]);
    }
}

/*
 * Reads FTP upstream configuration and writes provisioning records over JDBC on a connection the
 * caller supplies. Every method is static and closes the statements it opens, but none commits,
 * rolls back or closes the connection. getAllFtpInfoDescriptors turns each eligible upstream row
 * into an FtpInfoDescriptor through constructArray and construct. persistFileContent stores a
 * fetched file in HGC_PROVISION_FILE and returns its new FileID. createParentOrder writes the
 * "FileID" entry of its map into the order's FileID column, which ties the HGC_PROVISION row to
 * that file. The remaining lookups find a file that has no status yet by name and path, and record
 * its progress in the PlanID column.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPStatusMonitor;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

public class FtpInfoBean implements Serializable {
	// The sql for FtpInfo
	private static final String QUERY = 
			"SELECT " +
			"UpStream.SERVICENAME, " +
			"UpStream.TOKENMASK, " + 
			"UpStream.FILEPATH, " + 
			"UpStream.NETWORKTYPE, " + 
			"token.PSSERVICETYPE, " +
			"UpStream.SUBTOKENMASK, " + 
			"subtoken.PSNETCODE, " + 
			"subtoken.PSSERVICETYPE, " +
			"UpStream.EOFFLAG, " +
			"UpStream.ACCEPTEMPTYFILE, " +
			"UpStream.NEED_VALIDATE " +
			"FROM HGC_FTP_UPSTREAM UpStream, HGC_TOKEN_CONFIG token, HGC_TOKEN_CONFIG subtoken " +
			" WHERE UpStream.TOKENMASK = token.TOKENMASK " + 
			"AND token.PSNETCODE = 'PARENT' " +
			"AND UpStream.SUBTOKENMASK = subtoken.TOKENMASK " +
			"AND (Upstream.STATUS!='SUSPEND' or Upstream.STATUS is null) " +
			// exclude upstreams whose downstream network is inactive
		    " and Upstream.SERVICENAME not in (" +
		    "select ServiceName from HGC_FTP_DOWNSTREAM, HGC_NET_CONFIG " +
			"where HGC_FTP_DOWNSTREAM.psnetcode=HGC_NET_CONFIG.psnetcode " +
			"and HGC_NET_CONFIG.ACTIVE='N')";
	
	// The sql for create parent order
	private static final String CREATE_PARENT_ORDER = 
			"INSERT INTO HGC_PROVISION " +
			"(PsID, OrderType, PrioLevel, PsServiceType, PsNetCode, " +
			"NetworkType, SubValidDate, CreateDate, StatusDate, TargetParam, " +
			"PsStatus, FileID, ISPARENT__, NOTES, Priority) " +
			" VALUES (HGC_PROVISION_SEQ.NEXTVAL, ?, ?, ?, ?, " +
			"?, ?, ?, ?, ?, " +
			"?, ?, 0, ?, ?)";

	// The sql for create provision file
	private static final String CREATE_PROVISION_FILE = 
			"INSERT INTO HGC_PROVISION_FILE " +
			"(FileID, FileContent, FileName, ResultLogName, FilePath, " + 
			"FileSource, OrderCount, SERVICENAME, IMPORTDATE," +
			"ISPARENT__, HOSTNAME, FILETYPE) " +
			" VALUES (?, ?, ?, ?, ?, " + 
			"?, ?, ?, sysdate," +
			"0, ?, ?)";

	private static final String QUERY_PROVISION_FILE_FOR_UPDATE = "SELECT FileContent FROM HGC_PROVISION_FILE WHERE FileID = ? FOR UPDATE";

	/**
	 * The Status IS NULL filter means a file that already has any status is never matched, so a
	 * later call treats it as absent.
	 */
	private static final String QUERY_PROVISION_FILE_EXISTS_BY_FILE_NAME = "SELECT FileID FROM HGC_PROVISION_FILE " +
			"WHERE FileName = ? AND FilePath = ? AND Status IS NULL";
	private static final String QUERY_PROVISION_FILE_CURRENT_LINE_BY_FILE_NAME = "SELECT PlanID FROM HGC_PROVISION_FILE " +
			"WHERE FileName = ? AND FilePath = ? AND Status IS NULL";
	/**
	 * PlanID is the column that stores a file's current line number, both here and in
	 * QUERY_PROVISION_FILE_CURRENT_LINE_BY_FILE_NAME.
	 */
	private static final String UPDATE_PROVISION_FILE_CURRENT_LINE_BY_FILE_ID = "UPDATE HGC_PROVISION_FILE SET PlanID = ? WHERE FileID = ?";
	private static final String UPDATE_PROVISION_FILE_PATH_BY_FILE_ID = "UPDATE HGC_PROVISION_FILE SET FilePath = ? " +
			                                                            "WHERE FileID = ?";

    // The sql for query sequence
	private static final String QUERY_SEQ = "SELECT HGC_PROVISION_FILE_SEQ.NEXTVAL FROM DUAL";
	// the query sql for need_validate field
	private static final String QUERY_VALIDATE = "SELECT NEED_VALIDATE FROM HGC_FTP_UPSTREAM WHERE SERVICENAME = ?";
	
	/**
	 * Key value for the UPSTREAM column of HGC_PROVISION_PRIORITY.
	 */
	private static final String FTP_UPSTREAM_NAME = "FTP";

	/**
	 * Returns null, not an empty array, when no upstream qualifies, so callers must check for null
	 * before iterating.
	 */
	public static FtpInfoDescriptor[] getAllFtpInfoDescriptors(Connection connection) throws SQLException {
		FtpInfoDescriptor[] result = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			// Create the JDBC statement.
			statement = connection.createStatement();
			rs = statement.executeQuery(QUERY);
			// isBeforeFirst is false for an empty result, which leaves result null. Otherwise the
			// cursor is still before the first row, so constructArray reads every row.
			if (rs.isBeforeFirst()) {
				result = constructArray(rs);
			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (statement != null) {
				statement.close();
			}
		}
		return result;
	}

	/**
	 * @return true needed validate, false do not need validate
	 * @throws SQLException
	 */
	public static boolean is2Validate(Connection connection, String serviceName) throws SQLException {
		boolean result = false;
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(QUERY_VALIDATE);
			ps.setString(1, serviceName);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// Only an exact, case-sensitive "Y" means validation is needed. "y", a null column
				// or a missing service row all give false.
				result = "Y".equals(rs.getString(1));
			}

		} finally {
			if (ps != null) {
				ps.close();
			}
		}

		return result;
	}
	
	// priority for FTP upstream only
	public static Integer getFTPUpstreamPriority(Connection connection)
			throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(
					"SELECT PRIORITY FROM HGC_PROVISION_PRIORITY"
					+ " WHERE UPSTREAM = ? ");
			ps.setString(1, FTP_UPSTREAM_NAME);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// Takes the first matching row only. JDBC getInt returns 0 for a NULL priority,
				// the same value as the no-row fallback below.
				return rs.getInt(1);
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		
		return 0;
	}
	
	/**
	 * @return number of inserted rows
	 * @throws SQLException
	 */
	public static Integer createParentOrder(Connection connection,
			Map<String, String> parameter) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(CREATE_PARENT_ORDER);
			// Each numeric entry is parsed with Integer.parseInt. A missing or non-numeric value
			// throws NumberFormatException before any insert runs.
			ps.setInt(1, Integer.parseInt(parameter.get("OrderType")));
			ps.setInt(2, Integer.parseInt(parameter.get("PrioLevel")));
			ps.setInt(3, Integer.parseInt(parameter.get("PsServiceType")));
			ps.setString(4, parameter.get("PsNetCode"));
			ps.setString(5, parameter.get("NetworkType"));
			// The three timestamps are taken by separate clock reads, so SubValidDate, CreateDate
			// and StatusDate can differ by a millisecond or so.
			ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
			ps.setString(9, parameter.get("TargetParam"));
			ps.setInt(10, Integer.parseInt(parameter.get("PsStatus")));
			ps.setInt(11, Integer.parseInt(parameter.get("FileID")));
			// Placeholder 12 is the NOTES column, so the "Hostname" entry is what NOTES receives.
			// PsID comes from HGC_PROVISION_SEQ and ISPARENT__ is fixed at 0.
			ps.setString(12, parameter.get("Hostname"));
			// set priority field on HGC_PROVISION entry when creating it
			ps.setInt(13, getFTPUpstreamPriority(connection));
			// The priority lookup runs on the same connection before the insert executes. The
			// return value is the insert's row count, normally 1.
			return ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}

	}

	/**
	 * Defaults fileSource to "F", count to 0 and the monitor to null, so FILETYPE becomes "AUTO".
	 */
	public static int persistFileContent(Connection connection, byte[] fileContent, String fileName, String resultLogName, String filePath,
			FtpInfoDescriptor descriptor) throws SQLException, IOException {
		return persistFileContent(connection, fileContent, fileName, resultLogName, filePath, "F", 0, descriptor, null);
	}

	/**
	 * Same defaults as above, except that the monitor can supply FILETYPE.
	 */
	public static int persistFileContent(Connection connection, byte[] fileContent, String fileName, String resultLogName, String filePath,
			FtpInfoDescriptor descriptor, FTPStatusMonitor ftpStatusMonitor) throws SQLException, IOException {
		return persistFileContent(connection, fileContent, fileName, resultLogName, filePath, "F", 0, descriptor, ftpStatusMonitor);
	}

	/**
	 * Caller picks fileSource and count. No monitor is passed, so FILETYPE is "AUTO".
	 */
	public static int persistFileContent(Connection connection, byte[] fileContent, String fileName, String resultLogName, String filePath, String fileSource,
			int count, FtpInfoDescriptor descriptor) throws SQLException, IOException {
		return persistFileContent(connection, fileContent, fileName, resultLogName, filePath, fileSource, count, descriptor, null);
	}

	/**
	 * Inserts one HGC_PROVISION_FILE row and returns its FileID. fileContent must not be null,
	 * because its length is read to bind the content column.
	 */
	public static int persistFileContent(Connection connection, byte[] fileContent, String fileName, String resultLogName, String filePath, String fileSource,
			int count, FtpInfoDescriptor descriptor, FTPStatusMonitor ftpStatusMonitor) throws SQLException, IOException {
		PreparedStatement ps = null;
		Statement statement = null;
		ResultSet rs = null;
		InputStream is = null;
		int seqNo = 0;

		try {

			// Create the seq
			statement = connection.createStatement();
			// The id is drawn before the insert so that the same value serves as the row's FileID
			// and as the return value. A drawn id is used up even if the insert later fails.
			rs = statement.executeQuery(QUERY_SEQ);
			if (rs.next()) {
				seqNo = rs.getInt(1);
			} else {
				throw new SQLException("HGC PROVISION FILE Sequence generation failed");
			}
			
			// Create the JDBC statement.
			ps = connection.prepareStatement(CREATE_PROVISION_FILE);
			ps.setInt(1, seqNo);
			is = new ByteArrayInputStream(fileContent);
			// The byte array is streamed as ASCII with its full length. For example, a 1,024-byte
			// file binds 1,024 characters.
			ps.setAsciiStream(2, is, fileContent.length);
			ps.setString(3, fileName);
			ps.setString(4, resultLogName);
			ps.setString(5, filePath);
			ps.setString(6, fileSource);
			ps.setInt(7, count);
			ps.setString(8, descriptor.getServiceName());
			// InetAddress.getLocalHost can throw UnknownHostException, one reason this method
			// declares IOException. HOSTNAME records the machine that imported the file.
			ps.setString(9, InetAddress.getLocalHost().getHostName());
			// FILETYPE is "AUTO" unless a monitor is given and its current processing file source
			// is non-empty, in which case that source is stored instead.
			String fileType = "AUTO";
			if (ftpStatusMonitor != null) {
				fileType = ftpStatusMonitor.getCurrentProcessingFileSource();
				if (StringUtils.isEmptyString(fileType)) {
					fileType = "AUTO";
				}
			}
			ps.setString(10, fileType);
			ps.executeUpdate();

		} finally {
			if (is != null) {
				is.close();
			}

			if (statement != null) {
				statement.close();
			}

			if (ps != null) {
				ps.close();
			}

		}

		// seqNo is only returned after the insert succeeded. Any failure propagates as an
		// exception instead.
		return seqNo;
	}

	/**
	 * Returns the FileID of the first file with this name and path and a null Status, or 0 when
	 * there is none. The value 0 therefore stands for "not found".
	 */
	public static int retrieveFileIdByFileName(Connection connection, String fileName, String filePath) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int fileID = 0;

		try {
			ps = connection.prepareStatement(QUERY_PROVISION_FILE_EXISTS_BY_FILE_NAME);
			ps.setString(1, fileName);
			ps.setString(2, filePath);
			rs = ps.executeQuery();
			if (rs.next()) {
				fileID = rs.getInt(1);
			} else {
				fileID = 0;
			}
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (ps != null) {
				ps.close();
			}
		}

		return fileID;
	}

	/**
	 * Reads PlanID for the same name, path and null Status. It yields 0 when no row exists and,
	 * through getInt, when PlanID is NULL, so both cases look like "start from the beginning".
	 */
	public static int retrieveCurrentLineNumber(Connection connection, String fileName, String filePath) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int currentLineNumber = 0;

		try {
			ps = connection.prepareStatement(QUERY_PROVISION_FILE_CURRENT_LINE_BY_FILE_NAME);
			ps.setString(1, fileName);
			ps.setString(2, filePath);
			rs = ps.executeQuery();
			if (rs.next()) {
				currentLineNumber = rs.getInt(1);
			} else {
				currentLineNumber = 0;
			}
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (ps != null) {
				ps.close();
			}
		}

		return currentLineNumber;
	}

	/**
	 * Overwrites PlanID for one FileID. A FileID that matches nothing updates no rows and raises
	 * no error.
	 */
	public static void updateCurrentLineNumber(Connection connection,
			                                   int currentLineNumber, 
			                                   int fileID) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(UPDATE_PROVISION_FILE_CURRENT_LINE_BY_FILE_ID);
			ps.setInt(1, currentLineNumber);
			ps.setInt(2, fileID);
			ps.executeUpdate();

		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Overwrites FilePath for one FileID. After this, lookups by name must use the new path to
	 * find the file.
	 */
	public static void updateFilePath(Connection connection, String filePath, int fileID) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(UPDATE_PROVISION_FILE_PATH_BY_FILE_ID);
			ps.setString(1, filePath);
			ps.setInt(2, fileID);
			ps.executeUpdate();

		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Reads columns by position in QUERY's select order. Column 5 is the parent token's
	 * PSSERVICETYPE and column 8 is the sub-token's. getInt turns a NULL in either into 0.
	 */
	private static FtpInfoDescriptor construct(ResultSet rs) throws SQLException {
		FtpInfoDescriptor descriptor = new FtpInfoDescriptor();

		descriptor.setServiceName(rs.getString(1));
		descriptor.setTokenMask(rs.getString(2));
		descriptor.setFilePath(rs.getString(3));
		descriptor.setNetWorkType(rs.getString(4));
		descriptor.setPsServiceType(rs.getInt(5));
		descriptor.setSubTokenMask(rs.getString(6));
		descriptor.setSubPsNetCode(rs.getString(7));
		descriptor.setSubPsServiceType(rs.getInt(8));
		descriptor.setEOFFlag(rs.getString(9));
		descriptor.setAcceptEmptyFile(rs.getString(10));
		descriptor.setNeedValidate(rs.getString(11));
		return descriptor;
	}

	/**
	 * Consumes the cursor from its current position to the end. An empty cursor yields a
	 * zero-length array.
	 */
	private static FtpInfoDescriptor[] constructArray(ResultSet rs) throws SQLException {
		Vector<FtpInfoDescriptor> vector = new Vector<FtpInfoDescriptor>();
		while (rs.next()) {
			vector.add(construct(rs));
		}

		return vector.toArray(new FtpInfoDescriptor[0]);
	}

}

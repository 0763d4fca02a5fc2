/*
 * Validates change-IMSI requests (action 1009). The line number, current IMSI and new IMSI must be
 * present and different, and a non-LTE token must carry at least one of two service attributes.
 * Unless AUCACT is N, the new IMSI must also have a non-blank CMD in HGC_AUC. The checks run in
 * that order and the first failure is returned; the connection source depends on which constructor
 * was used.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.validation;

import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class Action1009TokenValidation extends TokenValidation {
	
	private static final String SQL = "SELECT CMD FROM HGC_AUC WHERE IMSI = ?";
	
	private final Token token;
	
	private final DatabaseModule dbModule;
	
	private final Connection connection;
	
	Action1009TokenValidation(Token token, DatabaseModule dbModule) {
		this.token = token;
		this.dbModule = dbModule;
		this.connection = null;
	}
	
	Action1009TokenValidation(Token token, Connection connection) {
		this.token = token;
		this.connection = connection;
		this.dbModule = null;
	}

	public ValidationResult validate() {
		if (isBlank(token.getLineNo())) {
			return error4Missing("LINENO");
		}
		if (isBlank(token.getImsi())) {
			return error4Missing("IMSI");
		}
		if (isBlank(token.getAttrValue("NEWIMSI"))) {
			return error4Missing("NEWIMSI");
		}
		if (equalsToEachOther(token.getAttrValue("IMSI"), token.getAttrValue("NEWIMSI"))) {
			return error4Others("NEW IMSI and OLD IMSI are the same");
		} 
		// LTE tokens skip this check. For other tokens, having both attributes blank fails it.
		if (!token.isLte() && isBlank(token.getAttrValue("BASIC-NESP_USER")) && isBlank(token.getAttrValue("CHKT-CORE_VOICE"))) {
			return error4Others("(" + token.getLineNo() + ", " + token.getImsi() + ") is not created successfully or "
					+ "is not a normal subscriber.Change IMSI operation aborts");
		}
		// An AUCACT of N skips the database lookup; an absent value or any other value requires
		// it.
		if (!"N".equals(token.getAttrValue("AUCACT")) && !checkCmd()) {
			return error4Others("No entry for the activation of SIM in the table");
		}
		ValidationResult retVal = new ValidationResult();
		retVal.setAvailable(true);
		return retVal;
	}
	
	/**
	 * Returns true only when the query for the new IMSI finds a CMD that is not blank. A missing
	 * connection or an SQL failure returns false.
	 */
	private boolean checkCmd() {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String cmd = null;
		Connection conn = null;
		if (dbModule != null) {
			conn = dbModule.getConnection();
		} else {
			conn = connection;
		}
		if (conn == null) {
			return false;
		}
		try {
			pstmt = conn.prepareStatement(SQL);
			pstmt.setString(1, token.getAttrValue("NEWIMSI"));
			rs = pstmt.executeQuery();
			// With several matching rows the last CMD read is kept. With none, cmd stays null and
			// the check fails.
			while (rs.next()) {
				cmd = rs.getString(1);
			}
		} catch (SQLException ex) {
			return false;
		} finally {
			// Resources are released in reverse order of opening. Only a connection lent by the
			// module is handed back.
			release(rs);
			release(pstmt);
			if (dbModule != null) {
				dbModule.releaseConnection(conn);
			}
		}
		return !isBlank(cmd);
	}
}

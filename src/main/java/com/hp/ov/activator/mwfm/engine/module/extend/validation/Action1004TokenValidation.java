/*
 * Validates action 1004 tokens. LANG and PACKAGE must be present, and unless PACKAGE is BIS the
 * IMSI must already have a row in HGC_AUC; only then does the shared validateModify check run. The
 * connection is either lent by a DatabaseModule and returned after the query, or supplied by the
 * caller and left open here.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.validation;

import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Action1004TokenValidation extends TokenValidation {
	
	private static final String SQL = "SELECT COUNT(*) FROM HGC_AUC WHERE IMSI = ?";
	
	private final Token token;
	
	private final DatabaseModule dbModule;
	
	private final Connection connection;
	
	/**
	 * Exactly one of dbModule and connection is set by each constructor; the other stays null.
	 */
	Action1004TokenValidation(Token token, DatabaseModule dbModule) {
		this.token = token;
		this.dbModule = dbModule;
		this.connection = null;
	}
	
	Action1004TokenValidation(Token token, Connection connection) {
		this.token = token;
		this.connection = connection;
		this.dbModule = null;
	}	

	public ValidationResult validate() {
		if (isBlank(token.getAttrValue("LANG"))) {
			return error4Missing("LANG");
		}
		
		if(isBlank(token.getAttrValue("PACKAGE"))){
			return error4Missing("PACKAGE"); 
			
		}
		// When PACKAGE is BIS, the database lookup is skipped entirely.
		if(!"BIS".equals(token.getAttrValue("PACKAGE"))){
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			Connection conn = null;
			if (dbModule != null) {
				conn = dbModule.getConnection();
			} else {
				conn = connection;
			}
			// A missing connection, a failed query and a zero count all return the same error
			// message.
			if(conn==null){
				return error4Others("No entry for the activatoin of SIM in the table");
			}
			int count = 0;
			
			try {
				pstmt = conn.prepareStatement(SQL);
				pstmt.setString(1, token.getImsi());
				rs = pstmt.executeQuery();
				// COUNT(*) always yields exactly one row, so the result of next() is not checked.
				rs.next();
				count = rs.getInt(1);
			} catch (SQLException ex) {
				return error4Others("No entry for the activatoin of SIM in the table");
			} finally {
				release(rs);
				release(pstmt);
				if (dbModule != null) {
					dbModule.releaseConnection(conn);
				}
			}
			if(count==0){
				return error4Others("No entry for the activatoin of SIM in the table");
			}
		}
		return validateModify(token);
	}
}

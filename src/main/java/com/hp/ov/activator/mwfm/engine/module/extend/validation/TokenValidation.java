/*
 * Picks a validator for a request's action code and provides shared checks for tokens built from
 * attribute name/value pairs. Callers get an instance from one of two getInstance overloads. One
 * looks up a DatabaseModule by name in a WFContext, the other takes a JDBC Connection directly.
 * The caller then calls validate to get a ValidationResult. Subclasses reuse the static helpers
 * that build failed results, the equality tests, validateModify and the release methods for JDBC
 * cleanup.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.validation;

import com.hp.ov.activator.mwfm.component.WFContext;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfm.engine.module.extend.Constants;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Map;

public abstract class TokenValidation {

	public static TokenValidation getInstance(WFContext context, String dbModuleName, final int action,
			Map<String, String> pairs) throws WFException {

		// Only the create and change-IMSI cases need database access, so the module lookup, and
		// its WFException for an unknown name, happens only for those two cases.
		switch (action) {
			case Constants.ACTION_TYPE_DELETE:
				return new Action1001TokenValidation(new Token(pairs));
			case Constants.ACTION_TYPE_MODIFY:
				return new Action1002TokenValidation(new Token(pairs));
			case Constants.ACTION_TYPE_CREATE:
				return new Action1004TokenValidation(new Token(pairs), getDatabaseModule(context, dbModuleName));				
			case Constants.ACTION_TYPE_SUSPEND:
				return new Action1006TokenValidation(new Token(pairs));
			case Constants.ACTION_TYPE_RESUME:
				return new Action1007TokenValidation(new Token(pairs));
			case Constants.ACTION_TYPE_CHANGE_MSISDN:
				return new Action1008TokenValidation(new Token(pairs));
			case Constants.ACTION_TYPE_CHANGE_IMSI:
				return new Action1009TokenValidation(new Token(pairs), getDatabaseModule(context, dbModuleName));
			case Constants.ACTION_TYPE_QUERY:
				return new Action1010TokenValidation(new Token(pairs));
		}

		// Any action code not matched above falls through to a validator that rejects the token.
		return new UnknownTokenValidation();
	}
	
	/**
	 * Same mapping as the overload above, except that the create and change-IMSI validators
	 * receive the caller's Connection instead of a looked-up module. Nothing here checks that
	 * Connection for null.
	 */
	public static TokenValidation getInstance(Connection connection, final int action,
			Map<String, String> pairs) throws WFException {

		switch (action) {
			case Constants.ACTION_TYPE_DELETE:
				return new Action1001TokenValidation(new Token(pairs));
			case Constants.ACTION_TYPE_MODIFY:
				return new Action1002TokenValidation(new Token(pairs));
			case Constants.ACTION_TYPE_CREATE:
				return new Action1004TokenValidation(new Token(pairs), connection);				
			case Constants.ACTION_TYPE_SUSPEND:
				return new Action1006TokenValidation(new Token(pairs));
			case Constants.ACTION_TYPE_RESUME:
				return new Action1007TokenValidation(new Token(pairs));
			case Constants.ACTION_TYPE_CHANGE_MSISDN:
				return new Action1008TokenValidation(new Token(pairs));
			case Constants.ACTION_TYPE_CHANGE_IMSI:
				return new Action1009TokenValidation(new Token(pairs), connection);
			case Constants.ACTION_TYPE_QUERY:
				return new Action1010TokenValidation(new Token(pairs));
		}

		return new UnknownTokenValidation();
	}

	public abstract ValidationResult validate();

	public static boolean isBlank(String str) {
		// Only null and the empty string count as blank, so a value of spaces such as " " is not
		// blank.
		return (str == null || str.length() == 0);
	}

	/**
	 * Builds a failed result; for attr "IMSI" the message reads "Token (IMSI) is missing".
	 */
	public static ValidationResult error4Missing(String attr) {
		ValidationResult retVal = new ValidationResult();
		retVal.setAvailable(false);
		StringBuilder sb = new StringBuilder();
		sb.append("Token (")
			.append(attr)
			.append(") is missing");

		retVal.setMessage(sb.toString());
		return retVal;
	}

	public static ValidationResult error4Invalid(String attr) {
		ValidationResult retVal = new ValidationResult();
		retVal.setAvailable(false);
		StringBuilder sb = new StringBuilder();
		sb.append("Invalid ").append(attr);
		retVal.setMessage(sb.toString());
		return retVal;
	}

	public static ValidationResult error4Others(String err) {
		ValidationResult retVal = new ValidationResult();
		retVal.setAvailable(false);
		retVal.setMessage(err);
		return retVal;
	}

	public static boolean equalsToEachOther(String val0, String val1) {
		// Two blank values are never treated as equal, so ("", "") returns false.
		if (isBlank(val0) || isBlank(val1)) {
			return false;
		}

		return val0.equals(val1);
	}

	/**
	 * A null val matches nothing, because each candidate's equals is called with it. The
	 * candidates themselves must be non-null.
	 */
	public static boolean equalsToOneOfThem(String val, String... cmps) {
		for (String cmp : cmps) {
			if (cmp.equals(val)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks run in a fixed order and the first failure is returned, so a token lacking both
	 * LINENO and IMSI reports only LINENO.
	 */
	protected ValidationResult validateModify(Token token) {

		if (isBlank(token.getLineNo())) {
			return error4Missing("LINENO");
		}

		if (isBlank(token.getImsi())) {
			return error4Missing("IMSI");
		}

		token.resetIfNull("FIRSTNAME", "LASTNAME");
		token.resetIfNull("LASTNAME", "FIRSTNAME");

		if ("Y".equals(token.getAttrValue("VIDEO")) && isBlank(token.getAttrValue("VMSISDN"))) {
			return error4Missing("VMSISDN");
		}

		if ("Y".equals(token.getAttrValue("BOS")) && isBlank(token.getAttrValue("VMSISDN"))) {
			return error4Missing("VMSISDN");
		}

		if ("BIS".equals(token.getAttrValue("PACKAGE")) && isBlank(token.getAttrValue("FWDNUMBER"))) {
			return error4Missing("FWDNUMBER");
		}

		// Call-forward actions accept only VOICE, SDATA or FAX. For example, ACTION ACTCFWD with
		// BSERV SMS fails as "Invalid BSERV", while the barring actions below do accept SMS.
		if (equalsToOneOfThem(token.getAttrValue("ACTION"), "ACTCFWD", "DEACFWD")) {
			if (!equalsToOneOfThem(token.getAttrValue("BSERV"), "VOICE", "SDATA", "FAX")) {
				return error4Invalid("BSERV");
			}
			if (!equalsToOneOfThem(token.getAttrValue("FWDTYPE"), "CFU", "CFB", "CFNRY", "CFNRC")) {
				return error4Invalid("FWDTYPE");
			}			
		}

		if (equalsToOneOfThem(token.getAttrValue("ACTION"), "ACTCBAR", "DEACBAR")) {
			if (!equalsToOneOfThem(token.getAttrValue("BSERV"), "VOICE", "SDATA", "FAX", "SMS")) {
				return error4Invalid("BSERV");
			}
			if (!equalsToOneOfThem(token.getAttrValue("BARTYPE"), "BAIC", "BAOC", "BIRO", "BOIC", "BOIH")) {
				return error4Invalid("BARTYPE");
			}			
		}  

		// A PRBTX value without PRBTPLAN is reported as an invalid PRBTPLAN, not a missing one.
		if (!isBlank(token.getAttrValue("PRBTX")) && isBlank(token.getAttrValue("PRBTPLAN"))) {
			return error4Invalid("PRBTPLAN");
		}

		if (!isBlank(token.getAttrValue("PCRF"))) {
			if (isBlank(token.getAttrValue("PCRFTYPE"))) 
				return error4Invalid("PCRFTYPE");
			// When PCRF is set, a "*" PCRFTYPE is rejected the same way as an empty one.
			if ("*".equals(token.getAttrValue("PCRFTYPE"))) 
				return error4Invalid("PCRFTYPE");
		}

		ValidationResult retVal = new ValidationResult();
		retVal.setAvailable(true);
		return retVal;
	}

	/**
	 * Performs no checks, so every token passes.
	 */
	protected ValidationResult validateChangeMsisdn(Token token) {
		ValidationResult retVal = new ValidationResult();
		retVal.setAvailable(true);
		return retVal;
	}

	private static DatabaseModule getDatabaseModule(WFContext context, String dbModuleName) throws WFException {

		// The cast expects the module registered under this name to be a DatabaseModule. A null
		// lookup becomes a WFException with a localized message.
		DatabaseModule dbModule = (DatabaseModule) context.getModule(dbModuleName);

		if (dbModule == null) {
			throw new WFException(MessageFormat.format( MsgHandler.getString("640", "Unable to find database module: {0}"), dbModuleName));
		}

		return dbModule;
	}

	/**
	 * Close failures are ignored so cleanup never masks the result or an earlier error; a null
	 * argument, left by a failed prepare, is skipped.
	 */
	protected void release(ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		}
		catch (SQLException ex) {
		}
	}

	protected void release(Statement stmt) {
		try {
			if (stmt != null)
				stmt.close();
		}
		catch (SQLException ex) {
		}
	}
}

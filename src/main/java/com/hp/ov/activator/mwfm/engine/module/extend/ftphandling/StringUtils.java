package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

/**
 * String helpers shared by the FTP handling, the token parsing and the log modules.
 */
public class StringUtils {

	/**
	 * True for null or a value of blanks only.
	 */
	public static boolean isEmptyString(String value) {
		return value == null || value.trim().length() == 0;
	}
}

package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.util.List;

/**
 * This interface defines the data access methods for the ftp source
 * file handling monitor.
 * 
 *
 */
public interface FTPFileHandleDAO {
	
	/**
	 * To load the Rules.
	 */
	List<FTPFileValidateRule> loadRules();
	
	/**
	 * To load the FTP Status Monitors list.
	 */
	List<FTPStatusMonitor> loadFTPStatusMonitors();
	
	/**
	 * To save the FTP Status monitor.
	 * @param monitor
	 */
	void saveFTPStatusMonitor(FTPStatusMonitor monitor);
	
	/**
	 * To save the FTP Status monitor by a given key.
	 * @param monitor
	 * @param key
	 */
	void saveFTPStatusMonitor(FTPStatusMonitor monitor, FTPStatusMonitor key);
	
	/**
	 * To check whether a file from the file list has been processed or not.
	 * @param fileName
	 */
	boolean isFileProcessed(String fileName);
	
	/**
	 * To check whether a file has been processed or not.
	 * @param fileName
	 */
	boolean isFileProcessed2(String fileName);
	
	/**
	 * Load the alarm template by a given file name.
	 * @param fileName
	 */
	String loadAlarmTemplate(String fileName);
}

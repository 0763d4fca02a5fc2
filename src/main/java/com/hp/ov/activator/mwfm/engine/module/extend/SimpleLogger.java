/*
 * Implements the activator Logger interface on top of log4j. The constructor attaches a file
 * appender that rolls over by date and sets a level. The seven-argument enqueueAll maps the
 * numeric level to a log4j Level and writes the message. Every instance uses the log4j logger
 * named after this class, so the appender and level set by the newest instance apply to all of
 * them.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.log.DBUtilsObjectWrapperIF;
import com.hp.ov.activator.log.Logger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;

public class SimpleLogger implements Logger {

	/**
	 * Obtained by class, so every SimpleLogger gets the same log4j logger object.
	 */
	org.apache.log4j.Logger logger;
	
	public SimpleLogger(int logLevel,String logPattern,String logDir, String fileName,String datePattern) 
		throws IOException {
		logger = LogManager.getLogger(this.getClass());
		// The appender is set before the level; the file path is logDir and fileName joined by the
		// platform separator.
		setAppender(logPattern,logDir+File.separator+fileName,datePattern);
		setLevel(logLevel);
	}
	
	public void enqueue(int level, int arg1, String component, int arg3, String arg4,
			String message) {
		
	}

	public void enqueue(int level, int arg1, String component, int arg3, String arg4,
			String message, String arg6) {
		
	}

	public void enqueueAll(int level, int arg1, String component, int arg3,
			String arg4, String message) {
		
	}

	/**
	 * Only the level and the message reach log4j.
	 */
	public void enqueueAll(int level, int arg1, String component, int arg3,
			String arg4, String message, String arg6) {
		logger.log(getLog4jLevel(level),message);
		
	}

	public void flush() {
		
	}

	public int getLevel() {
		return 0;
	}

	public boolean isLevelDebug() {
		return false;
	}

	public boolean isLevelDebug2() {
		return false;
	}

	public boolean isLevelError() {
		return false;
	}

	public boolean isLevelInformative() {
		return false;
	}

	public boolean isLevelWarning() {
		return false;
	}

	public void setDBUtilsWrapperObject(DBUtilsObjectWrapperIF wrapper) {
		
	}

	public void setDirectory(File directory) {
		
	}

	/**
	 * Maps levels 0 to 4 onto log4j: 0 is ERROR, 1 WARN, 2 INFO, and 3 and 4 DEBUG. Any other
	 * number keeps the DEBUG default, so 7 gives DEBUG.
	 */
	public Level getLog4jLevel(int level)
	{
		Level logLevel = Level.DEBUG;
		switch(level)
		{
		case 0:
			logLevel = Level.ERROR;
			break;
		case 1:
			logLevel = Level.WARN;
			break;
		case 2:
			logLevel = Level.INFO;
			break;
		case 3:
			logLevel = Level.DEBUG;
			break;
		case 4:
			logLevel = Level.DEBUG;
			break;
		}
		return logLevel;
	}
	
	public void setLevel(int level){
		
		// Setting the level on the shared logger filters messages from every instance.
		logger.setLevel(getLog4jLevel(level));
	}

	public void setMachine(InetAddress machine) {
		
	}

	public void setMaxEntries(int maxEntries) {
		
	}

	public void setModule(String module) {
		
	}

	public void setNameSpace(String nameSpace) {
		
	}

	public void setPluginName(String pluginName) {
		
	}

	public void setStatistics(boolean statistics) {
		
	}

	public void start() {
		
	}

	public void setAppender(String logPattern, String fileName, String datePattern) throws IOException{
	
		// A null or blank pattern falls back to a timestamp, the message and a newline.
		if(logPattern == null || logPattern.trim().equals("")){
			logPattern = "%d{yyyy-MM-dd HH:mm:ss} %m%n";
		}

		PatternLayout layout = new PatternLayout(logPattern);
		// Only null gets the daily pattern; an empty string is passed on as given.
		if(datePattern ==null){
			datePattern = "'.'yyyy-MM-dd";
		}
		// This constructor opens the file, which is where the IOException can come from.
		DailyRollingFileAppender appender = new DailyRollingFileAppender(layout, fileName, datePattern);	
		// The class logger is shared, so the appender of an earlier instance is closed and replaced.
		logger.removeAllAppenders();
		logger.addAppender(appender);	
	}
	
	
	

	/**
	 * Prints each level name with the index setLog_level would store for it, then writes one WARN
	 * line, "test", to a test file.
	 */
	public static void main(String[] args){
		
		for(int i = 0; i < Logger.LOG_LEVEL_NAMES.length; i++)
			System.out.println(i+":"+Logger.LOG_LEVEL_NAMES[i]);
		
		System.out.println(File.separator);
		System.out.println(10000);
		System.out.println(20000);
		
		String logPattern=null;
		String logDir="c:\\";
		String fileName="testlog.txt";
		String datePattern=null;
		try {
			SimpleLogger logger = new SimpleLogger(1,logPattern,logDir,fileName,datePattern);
			logger.enqueueAll(1, 1, null, 1, null, "test", null);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}

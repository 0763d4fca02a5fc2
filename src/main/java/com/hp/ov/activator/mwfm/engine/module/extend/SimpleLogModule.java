/*
 * Builds a SimpleLogger, which writes through log4j to a file that rolls over by date, and exposes
 * it as this module's LogModule logger. The setters store the level, layout pattern, file name,
 * date pattern and other options. init then builds the log path from the log directory plus the
 * host name, creates the SimpleLogger and passes the stored options to it. getLogger returns null
 * until init has succeeded.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.module.LogModule;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.io.File;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.HashMap;

public class SimpleLogModule extends WorkflowManagerModule implements LogModule {
	
	private Logger logger;

	private String DEFAULT_LOG_DIRECTORY;
	
	private String logDirectory = "";	
	
	/**
	 * An index into Logger.LOG_LEVEL_NAMES; the default 2 maps to INFO in SimpleLogger.
	 */
	private int logLevel = 2;
	
	private String module_name = "mwfm";
	
	private boolean logAllowStatistics = false;

	private int logMaxEntries = 1000;
	
	private String logPattern = null;
	
	private String datePattern = null;
	
	private String fileName=null;
	
	public SimpleLogModule() {
		
	}
	
	public void setLog_pattern(String value)
	throws WFConfigException { 
		this.logPattern=value;
		
	}

	public void setDate_pattern(String value)
	throws WFConfigException { 
		this.datePattern=value;
		
	}
	
	public void setFile_name(String value)
	throws WFConfigException { 
		this.fileName=value;
		
	}
	public void setLog_max_entries(String value)
		throws WFConfigException {
		
		try {
			logMaxEntries = Integer.parseInt(value);
			
		} catch (Exception e) {

			throw new WFConfigException(MessageFormat.format(
					MsgHandler.getString("1153", "Invalid value for {0}: {1}"), 
					new Object[] {"log_max_entries", value}));
		}
	}
	
	public void setLog_allow_statistics(String value) { 
		
		// Accepts "yes" or "true" in any case; anything else turns statistics off, and null throws
		// NullPointerException.
		logAllowStatistics = value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
	}

	public void setModuleName(String value) { 
		
		module_name = value;
	} 	
	
	public void setLog_directory(String value) { 
		
		logDirectory = value;
	} 
	
	/**
	 * Log level must be one of Logger.LOG_LEVEL_NAMES
	 * @param value
	 */
	public void setLog_level(String value) 
		throws WFConfigException {
		
		int i;
		
		// The index of the matching name becomes the level, so matching the third entry stores 2.
		for (i=0; i < Logger.LOG_LEVEL_NAMES.length; i++) {
			
			if (value.equals(Logger.LOG_LEVEL_NAMES[i])) {

				logLevel = i;
				break;
			}
		}
		
		// The loop reaches the array length only when no name matched, which signals the error.
		if (i == Logger.LOG_LEVEL_NAMES.length) {
			
			throw new WFConfigException(MessageFormat.format(
				MsgHandler.getString("1153", "Invalid value for {0}: {1}"), 
				new Object[] {"log_level", value}));
		}
	} // setLog_level
    
    @Override
    public void init(HashMap params) throws WFConfigException, WFException {

    	super.init(params);
    	
    	// Derived from the MWFM var directory on each init and used only when no log_directory was
    	// given.
    	DEFAULT_LOG_DIRECTORY = context.getMwfmVar() + File.separator + "log";
    	if (logDirectory.equals(""))
    		logDirectory = DEFAULT_LOG_DIRECTORY;
    	
    	String machine = null;
    	
        try {
        	// The host name becomes a subdirectory of the log directory. If the lookup fails,
        	// machine stays null and the path segment reads "null".
        	machine = InetAddress.getLocalHost().getHostName();

        } catch (Exception e) {
        	System.err.println("Unexpected error: SimpleLogModule.init: " + e);
        }
		// Any failure while opening the appender's file, such as an unwritable path, is reported
		// as a configuration error.
		try {
        	//appender will create the logfile
        	logger = new SimpleLogger(logLevel,logPattern,logDirectory + File.separator + machine,fileName,datePattern);
        }
        catch(Exception e) {

        	throw new WFConfigException("Invalid log4j configuration.");
        }
        
        logger.setModule(module_name);
        
    	logger.setMaxEntries(logMaxEntries);
		logger.setStatistics(logAllowStatistics);
		logger.start();
    }

	public Logger getLogger(){
		
		return logger;
	}
}

/*
 * Writes text messages to a log4j file through a background consumer thread, so callers of log()
 * do not wait on file output. init(HashMap) takes the directory set through setLogdir and uses the
 * module name as both logger name and file name. It then calls init(String,String,String), which
 * attaches a file appender and starts a LogThread only if that succeeds. log() puts messages on an
 * unbounded queue, which the thread drains into whatever appender the shared logger field holds at
 * that moment, so calling ConfigureLogger again sends later output to a new file.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class PWFLogModule extends WorkflowManagerModule {

    private Logger logger = null;

    private String logdir = null;

    private String logfile = null;

    private String date_pattern = null;
    /**
     * @throws WFConfigException  
     * @see com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule#init(java.util.HashMap)     
     */
    @Override
    public void init(HashMap params) throws WFConfigException, WFException {
        super.init(params);
        // Replaces any value given through setLogFile, so on this path the log file is named after
        // the module.
        logfile = this.context.getModuleName();
        // logdir must have been set through setLogdir before this call; a null or empty value
        // stops module setup with WFConfigException.
        if( null != logdir && ! logdir.equals(""))
            init(logfile,logdir,logfile);
        else
            throw new WFConfigException("logdir is miss");
    }

    public String getDate_pattern() {
        return date_pattern;
    }

    public void setDate_pattern(String date_pattern) {
        this.date_pattern = date_pattern;
    }

    public String getLogdir() {
        return logdir;
    }

    public void setLogdir(String logdir) {
        this.logdir = logdir;
    }

    
    /**
     * init(HashMap) overwrites this value with the module name.
     */
    public void setLogFile(String logfile) {
        this.logfile = logfile;
    }

    private boolean result = false;
    private BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    /**
     * Returns true only when the new appender was attached; on failure the exception is printed,
     * and any previous appender1 has already been removed.
     */
    public boolean ConfigureLogger(String name, String logDirectory, String logFile) {
        boolean result = false;
        logger = org.apache.log4j.Logger.getLogger(name);
        if(logger != null) {
            // Closing and removing the previous appender first keeps each reconfiguration writing
            // to one file instead of adding a second appender with the same name.
            if(logger.getAppender("appender1") != null) {
                logger.getAppender("appender1").close();
                logger.removeAppender("appender1");
            }
        }
        try {
            org.apache.log4j.PatternLayout layout = new org.apache.log4j.PatternLayout();
            // %m%n writes the bare message followed by the platform line separator, with no
            // timestamp or level.
            layout.setConversionPattern("%m%n");
            // The true argument appends to an existing file instead of truncating it; the path is
            // directory, separator, then file name.
            org.apache.log4j.FileAppender appender = new org.apache.log4j.FileAppender(layout, logDirectory + File.separator + logFile, true);
            appender.setName("appender1");
            logger.addAppender(appender);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        };

        return result;

    }

    /**
     * Consumer loop with no exit: take() blocks while the queue is empty, and a failure on one
     * message is printed so the loop continues with the next.
     */
    public class LogThread extends Thread {
        public void run() {
            for(;;) {
                try {
                    String msg = queue.take();
                    // Reads the shared logger field for each message, so a later ConfigureLogger
                    // call applies to messages taken after it, including ones queued before it.
                    logger.info(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                };
            }

        }
    }


    /**
     * Only a successful configuration starts the consumer; if it fails, messages passed to log()
     * stay queued and are not written.
     */
    public void init(String name, String logDirectory, String logFile) {
        result = ConfigureLogger(name,logDirectory, logFile);
        if(result) {
            LogThread lt = new LogThread();
            lt.start();
        }
    }

    /**
     * Enqueues without waiting; add on an unbounded LinkedBlockingQueue does not fail for lack of
     * space, and LogThread writes the message later.
     */
    public void log(String msg) {
        try {
            queue.add(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a batch of three messages per file and calls ConfigureLogger between batches to switch
     * files; which file a batch lands in depends on whether LogThread took its messages before the
     * switch.
     */
    public static void main(String[] args) {
        PWFLogModule logger = new PWFLogModule();
        String logDirectory = "C:/log";
        logger.init("alarm_log",logDirectory, "upcc_2014102910.log");
        try {
            Thread.sleep(1000);
        } catch (Exception e) {};
        logger.log("testaaa|1234");
        logger.log("testaaa|1235");
        logger.log("EOF");
        logger.ConfigureLogger("alarm_log",logDirectory, "upcc_2014102911.log");
        try {
            Thread.sleep(1000);
        } catch (Exception e) {};
        logger.log("testbbb|2468");
        logger.log("testbbb|2469");
        logger.log("EOF");
        logger.ConfigureLogger("alarm_log",logDirectory, "upcc_2014102912.log");
        try {
            Thread.sleep(1000);
        } catch (Exception e) {};
        logger.log("testccc|2468");
        logger.log("testccc|2469");
        logger.log("EOF");
        logger.ConfigureLogger("alarm_log",logDirectory, "upcc_2014102913.log");
        try {
            Thread.sleep(1000);
        } catch (Exception e) {};
        logger.log("testddd|2468");
        logger.log("testddd|2469");
        logger.log("EOF");

    }
}

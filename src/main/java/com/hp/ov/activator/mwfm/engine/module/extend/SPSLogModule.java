/*
 * Writes timestamped text lines to a log4j file named after the module, which rolls over by date,
 * without making callers wait for file writes. init checks that logdir is set, then
 * init(moduleName, logDir) configures log4j from properties and starts a LogThread. log stamps
 * each message and adds it to an unbounded queue. The thread takes messages from that queue one at
 * a time and writes them at INFO. Each call to init(moduleName, logDir) starts another LogThread
 * that takes from the same queue.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SPSLogModule extends WorkflowManagerModule
{
    private Logger logger = null;
    private String logdir = null;
    private String date_pattern = null;

    /**
     * The queue is unbounded, so add in log never blocks or rejects, and take in LogThread waits
     * until a message arrives.
     */
    private BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    
    @Override
    public void init(@SuppressWarnings("rawtypes") HashMap params) throws WFConfigException, WFException
    {
        super.init(params);
        
        String moduleName = context.getModuleName();
        
        // logdir has to be set before init runs; null or empty stops startup with
        // WFConfigException.
        if(logdir == null || logdir.equals(""))
            throw new WFConfigException("logdir is miss");
        
        init(moduleName, logdir);
    }

    public String getDate_pattern()
    {
        return date_pattern;
    }

    public void setDate_pattern(String date_pattern)
    {
        this.date_pattern = date_pattern;
    }
    
    public String getLogdir()
    {
        return logdir;
    }

    public void setLogdir(String logdir)
    {
        this.logdir = logdir;
    }

    public void init(String moduleName, String logDir)
    {
        logger = Logger.getLogger(moduleName);
        
        Properties properties = new Properties();
        // The module's logger is set to DEBUG, so the INFO lines written by LogThread pass the
        // level check.
        properties.put("log4j.logger."+moduleName, "DEBUG,logfile");
        properties.put("log4j.appender.logfile", "org.apache.log4j.DailyRollingFileAppender");
        // The active file is logDir/moduleName, and rolled copies get the date suffix appended.
        properties.put("log4j.appender.logfile.File", logDir+File.separator+moduleName);
        
        // With no date_pattern the file rolls every hour. A given pattern is prefixed with a
        // quoted dot, so "yyyyMMdd" rolls daily with a dot before the date suffix.
        if(com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.StringUtils.isEmptyString(date_pattern))
        {
            properties.put("log4j.appender.logfile.DatePattern", "'.'yyyyMMddHH");
        }
        else
        {
            properties.put("log4j.appender.logfile.DatePattern", "'.'"+date_pattern);
        }
        
        // No conversion pattern is set, so PatternLayout's default prints just the message and a
        // newline; the timestamp comes from log.
        properties.put("log4j.appender.logfile.layout", "org.apache.log4j.PatternLayout");
        
        PropertyConfigurator.configure(properties);
        
        LogThread logThread = new LogThread();
        logThread.start();
    }
    
    public void log(String msg)
    {
        try
        {
            Calendar calendar = Calendar.getInstance();
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
            // log can be called from several threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            String date = sdf.format(calendar.getTime());
            
            queue.add(date+" "+msg);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Loops forever; an exception during a write is printed and the loop moves on to the next
     * message.
     */
    public class LogThread extends Thread
    {
        @Override
        public void run()
        {
            while(true)
            {
                try
                {
                    String msg = queue.take();
                    logger.info(msg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    
    /**
     * Standalone check: configures a logger named alarm_log and queues one line. The started
     * thread keeps the JVM running afterwards.
     */
    public static void main(String[] args)
    {
        SPSLogModule module = new SPSLogModule();
        String configFile = "/opt/HP/OpenView/ServiceActivator/var/log/alarm";
        module.init("alarm_log", configFile);
        module.log("testaaa");
    }
    
}

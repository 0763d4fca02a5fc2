/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A solution log: each entry is one timestamped line in <var>/log/<module name>.log. */
public class SolutionXMLLogModule extends WorkflowManagerModule {

    private final Logger logger = new Logger() {

        public void enqueue(int level, int id, String component, int part, String topic, String message) {
            write(level, component, message);
        }

        public void enqueueAll(int level, int id, String component, int part, String topic, String message, String detail) {
            write(level, component, message);
        }

        public void setModule(String module) {
        }

        public void setMaxEntries(int maxEntries) {
        }

        public void setStatistics(boolean statistics) {
        }

        public void start() {
        }
    };

    public Logger getLogger() {
        return logger;
    }

    private synchronized void write(int level, String component, String message) {
        File file = new File(context.getMwfmVar() + File.separator + "log", context.getModuleName() + ".log");
        file.getParentFile().mkdirs();
        String levelName = level >= 0 && level < Logger.LOG_LEVEL_NAMES.length ? Logger.LOG_LEVEL_NAMES[level] : String.valueOf(level);
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + levelName + " " + component + " " + message);
        } catch (IOException e) {
            System.err.println(context.getModuleName() + ": " + e);
        }
    }
}

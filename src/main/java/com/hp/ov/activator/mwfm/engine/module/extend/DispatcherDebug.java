/*
 * Appends one comma-separated line of timestamp, level and message per call to a fixed log file,
 * opening and closing the file each time.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The class DispatcherDebug appends timestamped debug lines to a log file of
 * the JBoss server.
 */

public class DispatcherDebug {

    public void printDebug(String level, String log_message) {
        String file_name = "DispatcherDebug.log";

        // Date creation
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        Date date = new Date();

        // The formatter is created on each call, so concurrent callers never share a
        // SimpleDateFormat, which is not thread-safe.
        String string_date = dateFormat.format(date);

        String path = "/opt/HP/jboss/server/default/log/" + file_name;

        File file = new File(path);

        // The true flag appends instead of truncating, and try-with-resources closes the writer
        // even when a write fails.
        try (FileWriter writer = new FileWriter(file, true)) {

            writer.write(string_date);
            writer.write(",");
            writer.write(level);
            writer.write(",");

            writer.write(log_message + "\n");

        } catch (IOException e) {

            // Write errors are printed, not thrown, so a failing log file never interrupts
            // dispatching.
            e.printStackTrace();
        }
    }

}

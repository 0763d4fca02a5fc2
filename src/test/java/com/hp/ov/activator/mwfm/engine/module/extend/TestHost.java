/*
 * Runs a WFManagerHost for tests. It copies stubs/conf/host.conf into a fresh temporary directory,
 * points the configuration's var paths there, lets the caller edit the text, and starts the host.
 * The helpers then send call commands, run SQL on the system database, poll files and start child
 * JVMs on the same class path. Callers stop the host in a finally block, so a failed assertion
 * still shuts it down.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.engine.module.WFManagerHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

/** The host's stand-in started from the example configuration, its var directory a fresh temporary one. */
public final class TestHost {

    public final WFManagerHost host;

    public final File var;

    private TestHost(WFManagerHost host, File var) {
        this.host = host;
        this.var = var;
    }

    /** edit changes the example configuration's text before the host reads it. */
    public static TestHost start(UnaryOperator<String> edit) throws Exception {
        File var = Files.createTempDirectory("var").toFile();
        String conf = new String(Files.readAllBytes(new File("stubs/conf/host.conf").toPath()), StandardCharsets.UTF_8);
        // Rewrites any value that starts with var followed by "/" or the line end. For example,
        // "log_directory=var/log" becomes "log_directory=/tmp/var123/log". The edit runs
        // afterwards, so text it adds keeps its paths as written.
        conf = edit.apply(conf.replaceAll("(?m)=var(/|$)", "=" + var.getPath().replace("\\", "/") + "$1"));
        File file = new File(var, "host.conf");
        Files.write(file.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        WFManagerHost host = new WFManagerHost(file);
        host.start();
        return new TestHost(host, var);
    }

    static TestHost start() throws Exception {
        return start(conf -> conf);
    }

    /** A JVM with the tests' class path, given its options, main class and arguments. */
    public static ProcessBuilder java(String... args) {
        // The child runs the same java executable and class path as the tests, followed by the
        // given options, main class and arguments.
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command);
    }

    String call(String line) {
        // Each helper call becomes a host command line starting with "call", and the host's answer
        // text is returned.
        return host.command("call " + line);
    }

    void sql(String statement, Object... values) throws Exception {
        Connection c = DBUtils.getSystemDBConnection(true);
        try (PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1, so values[0] binds the first "?".
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        } finally {
            DBUtils.releaseSystemDBConnection(c);
        }
    }

    /** The rows of a query, a line each, columns joined by "|". */
    static String rows(String query) throws Exception {
        Connection c = DBUtils.getSystemDBConnection(true);
        try {
            ResultSet rs = c.createStatement().executeQuery(query);
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // The separator goes only before columns after the first, and a null column
                    // appends as "null".
                    rows.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.append('\n');
            }
            return rows.toString();
        } finally {
            DBUtils.releaseSystemDBConnection(c);
        }
    }

    /** The file's text once it holds the expected text, or whatever it holds after the wait. */
    static String waitFor(File file, String expected, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        String text = "";
        do {
            // A file that does not exist yet reads as empty text. The do-while reads at least once
            // even when millis is zero, then polls every 200 ms.
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            if (text.contains(expected)) {
                return text;
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);
        // After the deadline it returns the last text read, so callers can show it in their
        // assertion messages.
        return text;
    }

    public void stop() {
        host.shutdown();
    }
}

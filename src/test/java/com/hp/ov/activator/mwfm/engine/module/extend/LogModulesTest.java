/*
 * Checks the text that the pwf_log and sps_log modules write into files under the temporary var
 * directory. One host serves the whole class, with simple_log's log_directory line removed from
 * its configuration. A third test checks that a message the host itself logs reaches simple_log's
 * file. Each test polls its file for up to five seconds rather than reading it once.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogModulesTest {

    private static TestHost host;

    @BeforeClass
    public static void start() throws Exception {
        // simple_log without its log_directory writes under the host's var directory
        host = TestHost.start(conf -> conf.replaceFirst("log_directory=[^\n]*\n", ""));
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    @Test
    public void pwfLogWritesTheMessageAsItIs() throws Exception {
        assertEquals("ok", host.call("pwf_log log \"alarm|1234\""));
        String text = TestHost.waitFor(new File(host.var, "log/pwf/pwf_log"), "alarm|1234", 5000);
        // Matching the message followed by a newline shows that nothing was appended after the
        // message on its line.
        assertTrue(text, text.contains("alarm|1234\n"));
    }

    @Test
    public void spsLogWritesTheMessageWithItsTimestamp() throws Exception {
        assertEquals("ok", host.call("sps_log log \"sps entry\""));
        String text = TestHost.waitFor(new File(host.var, "log/sps/sps_log"), "sps entry", 5000);
        // (?s) lets .* cross line ends, so the timestamped line may sit anywhere in the file; the
        // pattern wants yyyy-MM-dd HH:mm:ss, one space, then the message.
        assertTrue(text, text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d sps entry.*"));
    }

    @Test
    public void hostLogReachesSimpleLogModule() throws Exception {
        // the SOAP manager logs its settings through the host while it starts
        File file = new File(host.var, "log/" + InetAddress.getLocalHost().getHostName() + "/mwfm.log");
        String text = TestHost.waitFor(file, "retryCount[3]", 5000);
        assertTrue(text, text.contains("retryCount[3]"));
    }
}

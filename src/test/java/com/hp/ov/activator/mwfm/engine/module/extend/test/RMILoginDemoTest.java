/*
 * Runs RMILoginDemo in a child JVM against a host started from the example configuration, with its
 * user line replaced. The test checks the demo's exit status and output: status 0 for the
 * configured user, and status 2 for a different password.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.mwfm.engine.module.extend.TestHost;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RMILoginDemoTest {

    /** Starts the host from the example configuration with its users line replaced, runs the demo. */
    private static String runDemo(String usersLine, int expectedStatus) throws Exception {
        // Plain text replacement of the user line before the host reads its configuration.
        TestHost host = TestHost.start(conf -> conf.replace("user.ovactusr=<PASSWORD>", usersLine));
        try {
            // Merging stderr into stdout puts all of the demo's text into the assertion messages.
            Process demo = TestHost.java(RMILoginDemo.class.getName()).redirectErrorStream(true).start();
            String output = new String(demo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // readAllBytes returns only when the demo closes its output, so waitFor then gives its
            // exit status.
            assertEquals(output, expectedStatus, demo.waitFor());
            return output;
        } finally {
            host.stop();
        }
    }

    @Test
    public void configuredUserLogsIn() throws Exception {
        // Passes the same line back, so the configuration stays as it is.
        String output = runDemo("user.ovactusr=<PASSWORD>", 0);
        assertTrue(output, output.contains("login success"));
    }

    @Test
    public void otherPasswordIsRefusedWithStatusTwo() throws Exception {
        String output = runDemo("user.ovactusr=other", 2);
        assertTrue(output, output.contains("username/password incorrect"));
    }
}

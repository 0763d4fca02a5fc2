/*
 * Checks that one failing init module does not stop the host. The host starts from the example
 * configuration plus a second init workflow module whose template file does not exist. The test
 * checks that both modules are registered, then reads the host's mwfm.log. It expects exactly one
 * extraction failure there, and that failure must name the missing template.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class InitWorkflowModuleTest {

    @Test
    public void goodTemplateLoadsAndMissingOneIsLoggedWhileTheModuleStarts() throws Exception {
        TestHost host = TestHost.start(conf -> conf
            + "\n[module init_missing com.hp.ov.activator.mwfm.engine.module.extend.InitWorkflowModule]\n"
            + "template=stubs/conf/no_such_template.txt\n");
        try {
            assertNotNull(host.host.getModule("init_workflow"));
            assertNotNull(host.host.getModule("init_missing"));
            // The host log lives under the var directory in log/<local host name>/mwfm.log.
            File log = new File(host.var, "log/" + InetAddress.getLocalHost().getHostName() + "/mwfm.log");
            String text = TestHost.waitFor(log, "extract NSN commands failed", 5000);
            // The group captures the rest of the failure line, so the next assertions can check
            // which template it names.
            Matcher failures = Pattern.compile("extract NSN commands failed:(.*)").matcher(text);
            assertTrue(text, failures.find());
            assertTrue(failures.group(1), failures.group(1).contains("no_such_template.txt"));
            // the example template of init_workflow gave no failure
            assertEquals(false, failures.find());
        } finally {
            host.stop();
        }
    }
}

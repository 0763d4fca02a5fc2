/*
 * Checks that the dispatcher of a started test host sends each pending HGC_PROVISION order to the
 * Controller workflow exactly once, and reads the dispatched jobs from jobs.log. Orders are seeded
 * by SQL before the first poll. More are added between later polls and after an "orderNotify"
 * call, and the test expects only the new ones to show up.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class DispatcherModuleTest {

    /**
     * Rereads jobs.log every 500 ms until it has at least count lines or millis have passed, and
     * returns the last read, which may be short on timeout. The isEmpty test is needed because
     * "".split("\n") has one element, so an empty log would otherwise pass as one line.
     */
    private static String jobs(TestHost host, int count, long millis) throws Exception {
        String jobs = "";
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(500)) {
            jobs = TestHost.waitFor(new File(host.var, "jobs.log"), "", 0);
            if (jobs.split("\n").length >= count && !jobs.isEmpty()) {
                break;
            }
        }
        return jobs;
    }

    @Test
    public void ordersGoToTheControllerWorkflowOnceEach() throws Exception {
        TestHost host = TestHost.start();
        try {
            // %d fills the last digit of the order number, and the three %s fill LOCKKEY, LINENO
            // and IMSI.
            String token = "00100MCS3 0000352%dG11002001LOCKKEY=%s,LINENO=%s,PRBT=Y,IMSI=%s";
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, MSISDN, IMSI, TOKEN, PRIORITY) VALUES (?, ?, ?, ?, ?, ?)",
                102, 0, "85290000001", "454030000000001", String.format(token, 2, "85290000001", "85290000001", "454030000000001"), 1);
            // Order 101 at status 20 is still dispatched; order 100 at status 7 is not, so four
            // jobs are expected from these five rows.
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, MSISDN, IMSI, TOKEN, PRIORITY) VALUES (?, ?, ?, ?, ?, ?)",
                101, 20, "85290000001", "454030000000001", String.format(token, 1, "85290000001", "85290000001", "454030000000001"), 3);
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, MSISDN, IMSI, TOKEN, PRIORITY) VALUES (?, ?, ?, ?, ?, ?)",
                103, 0, "85290000002", "454030000000002", String.format(token, 3, "85290000002", "85290000002", "454030000000002"), 1);
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, FILEID, PSSERVICETYPE, PRIORITY) VALUES (?, ?, ?, ?, ?)", 104, 0, 5, 92, 2);
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, MSISDN) VALUES (?, ?, ?)", 100, 7, "85290000003");

            // the dispatcher waits two minutes before its first poll
            String jobs = jobs(host, 4, 180000);
            // Each job becomes "psID:PRIORITY", so order 101 with priority 3 becomes "101:3 "; the
            // trailing space is dropped when the result is split.
            Matcher job = Pattern.compile("job \\d+ Controller \\{PRIORITY=(\\d), parent_order=OrderDescriptor\\[.*?psID=(\\d+),.*?\\]\\}\n").matcher(jobs);
            String dispatched = "";
            while (job.find()) {
                dispatched += job.group(2) + ":" + job.group(1) + " ";
            }
            assertEquals(jobs, 4, dispatched.split(" ").length);
            assertTrue(dispatched, dispatched.contains("104:2") && dispatched.contains("103:1"));
            // 101 and 102 share a subscriber, and the lower PsID must go first even though 102's
            // PRIORITY is lower.
            assertTrue("one subscriber's orders in PsID order: " + dispatched, dispatched.indexOf("101:3") < dispatched.indexOf("102:1")
                && dispatched.indexOf("101:3") >= 0);

            // the next polls (every 10 s) take new orders only
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, MSISDN, IMSI, TOKEN) VALUES (?, ?, ?, ?, ?)",
                105, 0, "85290000004", "454030000000004", String.format(token, 5, "85290000004", "85290000004", "454030000000004"));
            jobs = jobs(host, 5, 30000);
            // Waits 12 s more, longer than one 10 s poll, so a repeated dispatch would show as a
            // sixth line.
            Thread.sleep(12000);
            jobs = TestHost.waitFor(new File(host.var, "jobs.log"), "", 0);
            assertEquals(jobs, 5, jobs.split("\n").length);
            assertTrue(jobs, jobs.contains("psID=105,"));

            // after a notification of a new token order, orders without a token are still dispatched, by either thread
            assertEquals("ok", host.call("dispatcher orderNotify"));
            // Orders 106 and 107 have no TOKEN; 108 below does, and all three must be dispatched.
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, FILEID, PSSERVICETYPE) VALUES (?, ?, ?, ?)", 106, 0, 5, 92);
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, MSISDN, FILEID, PSSERVICETYPE) VALUES (?, ?, ?, ?, ?)",
                107, 0, "85290000005", 12, 34);
            jobs = jobs(host, 7, 30000);
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, MSISDN, IMSI, TOKEN) VALUES (?, ?, ?, ?, ?)",
                108, 0, "85290000006", "454030000000006", String.format(token, 8, "85290000006", "85290000006", "454030000000006"));
            jobs = jobs(host, 8, 30000);
            assertTrue(jobs, jobs.contains("psID=106,") && jobs.contains("psID=107,") && jobs.contains("psID=108,"));
        } finally {
            host.stop();
        }
    }
}

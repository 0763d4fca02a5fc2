/*
 * Inserts two HGC_PROVISION orders, PSID 41 in status 6 and PSID 42 in status 0. It then waits up
 * to 75 seconds for an Update_SR job. jobs.log must end up holding a single job line, for order 41
 * only.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class UpdateSRModuleTest {

    @Test
    public void orderInStatusSixStartsTheWorkflowWithinTheInterval() throws Exception {
        TestHost host = TestHost.start();
        try {
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, MSISDN) VALUES (?, ?, ?)", 41, 6, "85290000001");
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, MSISDN) VALUES (?, ?, ?)", 42, 0, "85290000002");
            // the example configuration polls every minute
            String jobs = TestHost.waitFor(new File(host.var, "jobs.log"), "Update_SR", 75000);
            // matches must cover the whole file, so a second job line, such as one for order 42,
            // fails the test.
            assertTrue(jobs, jobs.matches("job \\d+ Update_SR \\{parent_order=OrderDescriptor\\[.*, psID=41, .*psStatus=6, .*\\]\\}\n"));
        } finally {
            host.stop();
        }
    }
}

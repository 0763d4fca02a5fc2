package com.hp.ov.activator.mwfm.engine.module.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CabsLogModuleTest {

    @Test
    public void resultLogIsWrittenOnceEveryOrderOfTheFileIsFinished() throws Exception {
        TestHost host = TestHost.start();
        try {
            host.sql("INSERT INTO HGC_PROVISION_FILE (FILEID, FILENAME, FILESOURCE) VALUES (?, ?, ?)", 7, "cabs_0001", "R");
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, FILEID) VALUES (?, ?, ?)", 1234, 6, 7);
            host.sql("INSERT INTO HGC_PROVISION (PSID, PSSTATUS, FILEID, FAILREASON) VALUES (?, ?, ?, ?)", 1235, 1, 7, "busy");
            File result = new File(host.var, "log/cabs_0001.log");
            assertEquals("ok", host.call("cabs_log run"));
            assertFalse("an order still running", result.exists());

            host.sql("UPDATE HGC_PROVISION SET PSSTATUS = ? WHERE PSID = ?", -1, 1235);
            assertEquals("ok", host.call("cabs_log run"));
            assertEquals("Order ID: 00001234 STATUS=0,Description=Provision Success\n"
                + "Order ID: 00001235 STATUS=4,Description=failure occur on NE\n",
                new String(Files.readAllBytes(result.toPath())));
        } finally {
            host.stop();
        }
    }
}

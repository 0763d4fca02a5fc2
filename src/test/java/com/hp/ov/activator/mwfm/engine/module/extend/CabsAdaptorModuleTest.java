/*
 * Runs the CABS adaptor of a started test host end to end. Token files with ".EOF" markers are
 * dropped into the host's cabs folder. The test expects them to be moved to process/ and recorded
 * in HGC_PROVISION_FILE, with each accepted line split into an HGC_PROVISION order and each
 * rejected line written to audit.log. It then alternates "cabs_log run" calls with SQL that marks
 * orders finished, and checks that a file gets its result log only after all of its orders are
 * done. The host is stopped in finally so that a failed assertion does not leave it running.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.db.DBUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Pattern;

import org.junit.Test;

public class CabsAdaptorModuleTest {

    /**
     * MODIFY carries both PRBT=Y and WIFI=Y, and the test expects one target for each flag.
     * NO_LINENO has no LINENO, so it is expected to be rejected with "Token (LINENO) is missing"
     * and to produce no order.
     */
    static final String MODIFY = "00100MCS3 00003526G11002001LOCKKEY=85290000003,LINENO=85290000003,PRBT=Y,WIFI=Y,IMSI=454030000000003";

    static final String CREATE = "00343MCS2 00003614G11004001LOCKKEY=85290000006,LINENO=85290000006,PACKAGE=T81,"
        + "VMSISDN=852197190000006,IMSI=454030000000006,USERNAME=85290000006,FIRSTNAME=SAMPLE COMPANY LTD,LASTNAME=.,"
        + "BIRTHDATE=20000101,GENDER=M,LANG=en,MOBILETYPE=Dev1234,HSPWD=00000000,ACCNUMBER=10000002";

    static final String NO_LINENO = "00100MCS3 00003527G11002001LOCKKEY=85290000003,PRBT=Y,IMSI=454030000000003";

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void tokenFileWithMarkerBecomesParentOrdersAndGetsItsResultLog() throws Exception {
        TestHost host = TestHost.start();
        try {
            File dir = new File(host.var, "cabs");
            dir.mkdirs();
            // Two accepted lines and one rejected line: the file record later counts all three in
            // ORDERCOUNT and PLANID, while HGC_PROVISION gets only two orders.
            write(new File(dir, "tokens_0001.txt"), MODIFY + "\n" + CREATE + "\n" + NO_LINENO + "\n");
            write(new File(dir, "tokens_0001.txt.EOF"), "");
            // Changing the number gives the second file's order ORIPSID 3527, which the order
            // query below leaves out.
            write(new File(dir, "tokens_0002.txt"), MODIFY.replace("00003526", "00003527") + "\n");
            write(new File(dir, "tokens_0002.txt.EOF"), "");
            // A file with only a rejected line is still archived and later gets a result log, but
            // it has no order.
            write(new File(dir, "rejected.txt"), NO_LINENO + "\n");
            write(new File(dir, "rejected.txt.EOF"), "");
            // The empty file is archived but gets no HGC_PROVISION_FILE record.
            write(new File(dir, "empty.txt"), "");
            write(new File(dir, "empty.txt.EOF"), "");
            // No ".EOF" marker, so every scan leaves this file in place.
            write(new File(dir, "waiting.txt"), MODIFY + "\n");

            // the example configuration scans every minute
            File archived = new File(dir, "process/tokens_0001.txt");
            File second = new File(dir, "process/tokens_0002.txt");
            File rejected = new File(dir, "process/rejected.txt");
            // Polls every 500 ms for up to 90 s, which leaves room for at least one scan of the
            // minute-long cycle.
            for (long end = System.currentTimeMillis() + 90000; !(archived.exists() && second.exists() && rejected.exists()) && System.currentTimeMillis() < end; ) {
                Thread.sleep(500);
            }
            assertTrue(archived.exists());
            assertTrue(second.exists());
            assertTrue(new File(dir, "process/tokens_0001.txt.EOF").exists());
            assertTrue(new File(dir, "process/empty.txt").exists());
            assertTrue("a file of rejected lines only", rejected.exists());
            assertTrue("a file without its marker is left alone", new File(dir, "waiting.txt").exists());

            Connection c = DBUtils.getSystemDBConnection(true);
            try {
                // With tokens_0002.txt and rejected.txt left out, and the empty file having no
                // record, tokens_0001.txt must be the only row.
                ResultSet rs = c.createStatement().executeQuery("SELECT FILEID, FILENAME, ORDERCOUNT, PLANID, FILESOURCE FROM HGC_PROVISION_FILE WHERE FILENAME NOT IN ('tokens_0002.txt', 'rejected.txt')");
                assertTrue(rs.next());
                long fileId = rs.getLong(1);
                assertEquals("tokens_0001.txt", rs.getString(2));
                assertEquals(3, rs.getInt(3));
                assertEquals(3, rs.getInt(4));
                assertEquals("R", rs.getString(5));
                assertFalse("the empty file has no record", rs.next());

                // The test expects PsIDs in line order, so sorting by PSID puts the MODIFY order
                // before the CREATE one.
                rs = c.createStatement().executeQuery("SELECT ORIPSID, ACTIONID, MSISDN, IMSI, PSSERVICETYPE, TARGETPARAM, TOKEN,"
                    + " FILEID, PSSTATUS FROM HGC_PROVISION WHERE ORIPSID <> 3527 ORDER BY PSID");
                assertTrue(rs.next());
                assertEquals(3526, rs.getInt(1));
                assertEquals(1002, rs.getInt(2));
                assertEquals("85290000003", rs.getString(3));
                assertEquals("454030000000003", rs.getString(4));
                assertEquals(2, rs.getInt(5));
                assertEquals("PRBT:Y|PsNetCode:PRBT|PsServiceType:34;WIFI:Y|PsNetCode:WIFI|PsServiceType:34;", rs.getString(6));
                assertEquals(MODIFY, rs.getString(7));
                assertEquals(fileId, rs.getLong(8));
                // Status 0 marks the order as unfinished; the finish statement below selects on
                // this value.
                assertEquals(0, rs.getInt(9));
                assertTrue(rs.next());
                assertEquals(3614, rs.getInt(1));
                assertEquals(1004, rs.getInt(2));
                assertEquals("454030000000006", rs.getString(4));
                // Only the start of the CREATE target list is fixed; the full value is passed as
                // the failure message.
                assertTrue(rs.getString(6), rs.getString(6).startsWith("AUC:Y|PsNetCode:3GHLR|PsServiceType:34;POSTPAID:Y|INDEX:1|"));
                assertEquals(CREATE, rs.getString(7));
                assertFalse(rs.next());
            } finally {
                DBUtils.releaseSystemDBConnection(c);
            }
            String audit = new String(Files.readAllBytes(new File(host.var, "audit.log").toPath()));
            // One audit line for the rejected line of each of the two files; splitting into two
            // parts means "FileName=rejected.txt" occurs once.
            assertEquals(audit, 2, audit.split("\n").length);
            assertEquals(audit, 2, audit.split("FileName=rejected.txt").length);
            assertTrue(audit, Pattern.compile("(?m)^[^\n]*\\|Modify Subscriber\\|0\\|SYSTEM\\|\\|CABS_FILE\\|Token \\(LINENO\\) is missing\\|\\|"
                + "\\|454030000000003\\|failure\\|[^\n]*FileName=tokens_0001.txt[^\n]*$").matcher(audit).find());

            // a file's result log waits until every order of the file is finished; each run takes one file,
            // and the file of rejected lines, which has no order, takes one of them
            String finish = "UPDATE HGC_PROVISION SET PSSTATUS = CASE ORIPSID WHEN 3614 THEN -1 ELSE 6 END WHERE PSSTATUS = 0";
            // Neither token file has a finished order yet, so this run can only log rejected.txt.
            assertEquals("ok", host.call("cabs_log run"));
            // The finish statement sets the CREATE order (ORIPSID 3614) to -1 and every other open
            // order to 6; here it applies only to the file with the lowest FILEID.
            host.sql(finish + " AND FILEID = (SELECT MIN(FILEID) FROM HGC_PROVISION)");
            assertEquals("ok", host.call("cabs_log run"));
            assertEquals("1\n", TestHost.rows("SELECT COUNT(*) FROM HGC_PROVISION_FILE WHERE RESULTLOGNAME IS NOT NULL AND FILENAME LIKE 'tokens%'"));
            // Now every file is finished, so two more runs, one file each, log the rest.
            host.sql(finish);
            assertEquals("ok", host.call("cabs_log run"));
            assertEquals("ok", host.call("cabs_log run"));
            assertEquals("rejected.txt|rejected.txt.log\ntokens_0001.txt|tokens_0001.txt.log\ntokens_0002.txt|tokens_0002.txt.log\n",
                TestHost.rows("SELECT FILENAME, RESULTLOGNAME FROM HGC_PROVISION_FILE ORDER BY FILENAME"));
            String success = "Order ID: \\d{8} STATUS=0,Description=Provision Success\n";
            String log = new String(Files.readAllBytes(new File(host.var, "log/tokens_0001.txt.log").toPath()));
            // Status 6 is reported as STATUS=0 success and -1 as STATUS=4 failure, one line per
            // order in order; the rejected line gets no entry.
            assertTrue(log, log.matches(success + "Order ID: \\d{8} STATUS=4,Description=failure occur on NE\n"));
            log = new String(Files.readAllBytes(new File(host.var, "log/tokens_0002.txt.log").toPath()));
            assertTrue(log, log.matches(success));
        } finally {
            host.stop();
        }
    }
}

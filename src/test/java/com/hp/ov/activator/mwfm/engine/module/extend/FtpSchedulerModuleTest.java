/*
 * Drives the FTP scheduler of a started test host with the example upstreams plus ones added by
 * SQL. Files written into each upstream folder are expected to be moved to process/, recorded in
 * HGC_PROVISION_FILE and turned into orders when the upstream's validation rules let them through.
 * A gap in a sequence starts the FTP_Alarm workflow, or a delay, depending on the rule's miss
 * actions. Each file gets an explicit modification time so that FIFO order and transfer windows
 * can be steered. The last test calls the rule helpers directly, without a host.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.DelayFileCache;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPFileMissingActionDelay;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPFilePeriodValidator;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPFileValidateRule;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FileNameComparator;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FileNamePatternUtil;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FileSequenceUtil;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.TransferWindow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The FTP scheduler with the example upstreams: PRBT_FTP (no validation), LOG_FTP (FIFO), CDR_FTP (sequence). */
public class FtpSchedulerModuleTest {

    /**
     * The modification time is set after writing; the FIFO upstream orders by it, so LOG_b (two
     * hours old) is taken before LOG_a (one hour old).
     */
    private static File file(File dir, String name, String text, long modified) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes());
        Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(modified));
        return file;
    }

    /**
     * Returns silently on timeout and leaves the failure to the assertions that follow.
     */
    private static void waitFor(File file, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !file.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
        }
    }

    @Test
    public void upstreamFilesBecomeOrdersAsTheirRulesDecide() throws Exception {
        TestHost host = TestHost.start();
        try {
            // a second sequence whose missing file is delayed and passed over instead
            host.sql("INSERT INTO HGC_FTP_UPSTREAM (SERVICENAME, TOKENMASK, FILEPATH, NETWORKTYPE, SUBTOKENMASK, EOFFLAG,"
                + " NEED_VALIDATE) VALUES ('CDR2_FTP', 'FTP_PARENT', 'var/ftp/cdr2', '3G', 'PRBT_FILE', 'N', 'Y')");
            host.sql("INSERT INTO HGC_FTP_FILE_PROCESS_STATUS (ID, LABEL, SERVICE_NAME, TYPE, CURRENTPROCESSINGSOURCE, STATUS)"
                + " VALUES (3, 'CDR2', 'CDR2_FTP', 1, 'AUTO', 'ACTIVE')");
            host.sql("INSERT INTO HGC_FTP_FILE_VALIDATION (ID, FTP_FILE_SEQUENCE_ID, FILE_NAME_PATTERN, FILE_ORDER)"
                + " SELECT 3, 3, FILE_NAME_PATTERN, FILE_ORDER FROM HGC_FTP_FILE_VALIDATION WHERE ID = 2");
            host.sql("INSERT INTO HGC_FTP_FILE_MISS_ACTION (ID, VALIDATION_ID, ACTION, PARAM) VALUES (3, 3, 'delay', 'DELAY:2030-01-01 10:00:00')");
            host.sql("INSERT INTO HGC_FTP_FILE_MISS_ACTION (ID, VALIDATION_ID, ACTION, PARAM) VALUES (4, 3, 'continue', NULL)");
            // Swaps the first three characters of each path for the host's var folder, so
            // "var/ftp/cdr2" becomes "<var>/ftp/cdr2", because SUBSTR from position 4 keeps
            // "/ftp/cdr2".
            host.sql("UPDATE HGC_FTP_UPSTREAM SET FILEPATH = ? || SUBSTR(FILEPATH, 4)", host.var.getPath());
            File prbt = new File(host.var, "ftp/prbt");
            File log = new File(host.var, "ftp/log");
            File cdr = new File(host.var, "ftp/cdr");
            File cdr2 = new File(host.var, "ftp/cdr2");
            cdr2.mkdirs();
            prbt.mkdirs();
            log.mkdirs();
            cdr.mkdirs();
            long now = System.currentTimeMillis();
            file(prbt, "prbt_01.txt", "85290000001\n", now);
            file(prbt, "prbt_01.txt.EOF", "", now);
            file(prbt, "prbt_02.txt", "85290000002\n", now);
            file(log, "LOG_b.txt", "older\n", now - 7200000);
            file(log, "LOG_a.txt", "newer\n", now - 3600000);
            // other.dat matches no rule of the log upstream and must stay where it is.
            file(log, "other.dat", "no rule\n", now);
            // CDR_0002.txt is left out of both sequence folders so that both sequences meet a gap.
            file(cdr, "CDR_0001.txt", "first\n", now);
            file(cdr, "CDR_0003.txt", "third\n", now);
            file(cdr2, "CDR_0001.txt", "first\n", now);
            file(cdr2, "CDR_0003.txt", "third\n", now);

            // the example configuration scans every minute
            waitFor(new File(cdr, "process/CDR_0001.txt"), 90000);
            // The extra 3 s lets the rest of the same scan finish after the first CDR file
            // appears.
            Thread.sleep(3000);
            assertTrue(new File(prbt, "process/prbt_01.txt").exists());
            assertTrue("no marker yet", new File(prbt, "prbt_02.txt").exists());
            assertTrue(new File(log, "process/LOG_a.txt").exists() && new File(log, "process/LOG_b.txt").exists());
            assertTrue(new File(log, "other.dat").exists());
            assertTrue("a file after a gap waits", new File(cdr, "CDR_0003.txt").exists());

            String files = TestHost.rows("SELECT FILENAME, SERVICENAME FROM HGC_PROVISION_FILE ORDER BY FILEID");
            // Five records: prbt_01, both LOG files and CDR_0001 for each sequence upstream.
            // prbt_02 still waits for its marker and CDR_0003 waits behind the gap.
            assertEquals(files, 5, files.split("\n").length);
            assertTrue(files, files.contains("prbt_01.txt|PRBT_FTP\n") && files.contains("CDR_0001.txt|CDR_FTP\n")
                && files.contains("CDR_0001.txt|CDR2_FTP\n"));
            assertTrue("FIFO takes the oldest first: " + files, files.indexOf("LOG_b.txt|LOG_FTP") < files.indexOf("LOG_a.txt|LOG_FTP")
                && files.indexOf("LOG_b.txt") >= 0);
            // Every record yields one open order of type 3 and service 92 whose target comes from
            // the upstream's PRBT_FILE sub token mask.
            assertEquals(5, TestHost.rows("SELECT P.PSID FROM HGC_PROVISION P, HGC_PROVISION_FILE F WHERE P.FILEID = F.FILEID"
                + " AND P.PSSTATUS = 0 AND P.ORDERTYPE = 3 AND P.PSSERVICETYPE = 92 AND P.PSNETCODE = 'PRBT'"
                + " AND P.TARGETPARAM = 'PRBT_FILE:Y|PsNetCode:PRBT|PsServiceType:34;'").split("\n").length);

            // CDR_0002.txt is missing: the alarm workflow starts and the upstream is suspended
            String jobs = TestHost.waitFor(new File(host.var, "jobs.log"), "FTP_Alarm", 10000);
            assertTrue(jobs, jobs.contains("FTP_Alarm {alarm_msg=urgent: CDR_0002.txt of CDR_FTP missing in " + cdr.getPath()));
            // Row 1 keeps LOG_a as last processed because it is the newer file and so is taken
            // last. Row 2 is suspended with the gap, while row 3 stays ACTIVE because its file was
            // delayed instead of alarmed.
            assertEquals("1|LOG_a.txt|null|null|ACTIVE\n2|null|CDR_0001.txt|CDR_0002.txt|SUSPEND\n"
                + "3|null|CDR_0001.txt|CDR_0002.txt|ACTIVE\n",
                TestHost.rows("SELECT ID, LASTPROCESSEDFILE, CURRENTPROCESSINGFILE, MISSEDFILE, STATUS FROM HGC_FTP_FILE_PROCESS_STATUS ORDER BY ID"));

            // The cache is the process-wide instance, the same one the host's delay action filled.
            assertTrue(DelayFileCache.getInstance().isAnValidDelayFile("CDR_0002.txt"));
            // Splitting on the workflow name gives one more part than there are occurrences, so
            // this asserts a single alarm.
            assertEquals(1, jobs.split("FTP_Alarm").length - 1);

            // With the gap filled, CDR2_FTP goes on to 0002 and 0003, while the suspended CDR_FTP
            // leaves its copy untouched.
            file(cdr, "CDR_0002.txt", "second\n", now);
            file(cdr2, "CDR_0002.txt", "second\n", now);
            waitFor(new File(cdr2, "process/CDR_0003.txt"), 90000);
            assertTrue("the sequence goes on once the file arrives", new File(cdr2, "process/CDR_0002.txt").exists());
            assertTrue("a suspended upstream is skipped", new File(cdr, "CDR_0002.txt").exists());
            assertFalse(new File(cdr, "process/CDR_0002.txt").exists());
        } finally {
            host.stop();
        }
    }

    // a scan that waits for a lock never ends, and neither would the test's own read
    @Test(timeout = 240000)
    public void anEmptyFileLeavesLaterUpstreamsOfTheScanRunning() throws Exception {
        TestHost host = TestHost.start();
        try {
            // ACCEPTEMPTYFILE 'N' on this upstream, and a daily rule whose pattern captures the
            // date as yyyyMMdd.
            host.sql("INSERT INTO HGC_FTP_UPSTREAM (SERVICENAME, TOKENMASK, FILEPATH, NETWORKTYPE, SUBTOKENMASK, EOFFLAG, ACCEPTEMPTYFILE,"
                + " NEED_VALIDATE) VALUES ('PER_FTP', 'FTP_PARENT', 'var/ftp/per', '3G', 'PRBT_FILE', 'N', 'N', 'Y')");
            host.sql("INSERT INTO HGC_FTP_FILE_PROCESS_STATUS (ID, LABEL, SERVICE_NAME, TYPE, CURRENTPROCESSINGSOURCE, STATUS)"
                + " VALUES (10, 'PER daily', 'PER_FTP', 1, 'AUTO', 'ACTIVE')");
            host.sql("INSERT INTO HGC_FTP_FILE_VALIDATION (ID, FTP_FILE_SEQUENCE_ID, FILE_NAME_PATTERN, TRANSFER_TIME, \"OFFSET\")"
                + " VALUES (10, 10, 'PER_(?<date_yyyyMMdd>\\d{8}).txt', '00:05:00', 86000)");
            host.sql("UPDATE HGC_FTP_UPSTREAM SET FILEPATH = ? || SUBSTR(FILEPATH, 4)", host.var.getPath());
            File log = new File(host.var, "ftp/log");
            File per = new File(host.var, "ftp/per");
            log.mkdirs();
            per.mkdirs();
            // The empty file is met by the log upstream's part of the scan; the test passes only
            // if PER_FTP, scanned later, still takes its file.
            file(log, "LOG_empty.txt", "", System.currentTimeMillis());
            // Today's date in the name places the file in the current daily window.
            String name = "PER_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt";
            file(per, name, "85290000001\n", System.currentTimeMillis());

            // the example configuration scans every minute; the period rule's file is taken on the first or the next scan
            String files = "";
            // Polls every second for up to 150 s, enough for the first scan and the next one.
            for (long end = System.currentTimeMillis() + 150000; !files.contains(name) && System.currentTimeMillis() < end; Thread.sleep(1000)) {
                files = TestHost.rows("SELECT FILENAME FROM HGC_PROVISION_FILE");
            }
            // The trailing newline makes the assertion match the whole file name as one row.
            assertTrue(files, files.contains(name + "\n"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void rduaFilesReachEveryPlatformAndSrriFilesMakeOneOrder() throws Exception {
        TestHost host = TestHost.start();
        try {
            // Three token configurations with service type 120, one per new PsNetCode used by the
            // upstreams below.
            String token = "INSERT INTO HGC_TOKEN_CONFIG (TOKENID, TOKENMASK, PSNETCODE, PSSERVICETYPE) VALUES (?, ?, ?, 120)";
            host.sql(token, 21, "BMS1_FILE", "BMS1");
            host.sql(token, 22, "LTE_FILE", "UPCC");
            host.sql(token, 23, "SRRI_FILE", "SRRI");
            String upstream = "INSERT INTO HGC_FTP_UPSTREAM (SERVICENAME, TOKENMASK, FILEPATH, NETWORKTYPE, SUBTOKENMASK, EOFFLAG,"
                + " NEED_VALIDATE) VALUES (?, 'FTP_PARENT', ?, ?, ?, ?, 'N')";
            File ftp = new File(host.var, "ftp");
            // the example upstreams' folders and the BMS one are missing
            host.sql(upstream, "BMS", new File(ftp, "bms").getPath(), "3G", "BMS1_FILE", "N");
            host.sql(upstream, "3GUPCC", new File(ftp, "upcc").getPath(), "3G", "LTE_FILE", "N");
            host.sql(upstream, "RDUA", new File(ftp, "rdua").getPath(), "3G", "PRBT_FILE", "N");
            host.sql(upstream, "2GSRRi", new File(ftp, "srri").getPath(), "2G", "SRRI_FILE", "Y");
            File rdua = new File(ftp, "rdua");
            File srri = new File(ftp, "srri");
            rdua.mkdirs();
            srri.mkdirs();
            long now = System.currentTimeMillis();
            // A fixed-width record of fields padded to 14, 16, 1 and 21 characters followed by a
            // one-character flag.
            String record = String.format("%-14s%-16s%s%-21s%s", "20261212", "90000001", "A", "DAYPASS", "Y");
            file(rdua, "RDUA_202612120910_01.txt", "\n" + record + "\nEOF\n", now);
            file(srri, "SRRI_1.txt", "85290000001\n", now);
            file(srri, "SRRI_1.txt.EOF", "", now);
            file(srri, "SRRI_2.txt", "85290000002\n", now);
            file(srri, "SRRI_2.txt.EOF", "", now);

            // SRRI_2.txt is the last file of the scan to be archived, so its appearance marks that
            // the other files were handled.
            waitFor(new File(srri, "process/SRRI_2.txt"), 90000);
            Thread.sleep(3000);
            assertTrue("the processed file stays", new File(rdua, "process/RDUA_202612120910_01.txt").exists());
            String files = TestHost.rows("SELECT FILENAME, SERVICENAME FROM HGC_PROVISION_FILE ORDER BY FILEID");
            // The RDUA file is recorded for RDUA and also for BMS, even though the BMS folder was
            // never created.
            assertTrue(files, files.contains("RDUA_202612120910_01.txt|RDUA\n") && files.contains("RDUA_202612120910_01.txt|BMS\n"));
            // The command file's name is taken from the RDUA file name: "RDUA_202612120910_01"
            // gives "DayPass_lte_usage_20261212_091000", and it is written into the 3GUPCC folder.
            assertTrue(files, files.contains("DayPass_lte_usage_20261212_091000.txt|3GUPCC\n"));
            String commands = new String(Files.readAllBytes(new File(ftp, "upcc/DayPass_lte_usage_20261212_091000.txt").toPath()));
            assertEquals("ADD PSRVPKG: USRIDENTIFIER=\"85290000001\", SRVPKGNAME=\"DAYPASS\", SRVPKGROAMINGTYPE=NULL;\nEOF\n", commands);
            String srriOrders = TestHost.rows("SELECT TARGETPARAM FROM HGC_PROVISION WHERE TARGETPARAM LIKE 'SRRI:Y%'");
            // The two SRRI files with markers make a single order whose target lists file1 and
            // file2, each with a number.
            assertTrue(srriOrders, srriOrders.matches("SRRI:Y\\|PsNetCode:SRRI\\|PsServiceType:120\\|file1:\\d+\\|file2:\\d+\n"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void validationRulesJudgeFileSetsSequencesAndWindows() throws Exception {
        // every pattern of a set needs a file of its own
        assertNull(FileNamePatternUtil.matchSet(new String[] {"LOG_a.txt", "LOG_b.txt"}, new String[] {"LOG_\\w+.txt", "CDR_(?<seq>\\d{4}).txt"}));

        // a file numbered below the one before is out of step, not a sign of missed files
        FTPFileValidateRule sequence = new FTPFileValidateRule();
        // The file order refers to the pattern's "seq" group by name.
        sequence.setFileNamePatter("CDR_(?<seq>\\d{4}).txt");
        sequence.setFileOrder("seq=ASC_1");
        assertEquals(FileSequenceUtil.STEP_VALIDATE_RESULT_WRONG_STEP, FileSequenceUtil.validateSteps("CDR_0002.txt", "CDR_0005.txt", sequence));

        // without a rule names sort ignoring case, as they compare equal ignoring case
        assertTrue(new FileNameComparator(null).compare(new String[] {"B.txt"}, new String[] {"a.txt"}) > 0);

        // at 14:10 the latest window of an hourly rule at a quarter past is today's 13:15
        FTPFileValidateRule hourly = new FTPFileValidateRule();
        // A "*" in the transfer time makes the rule hourly.
        hourly.setTransferTime("*:15:00");
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        TransferWindow window = new FTPFilePeriodValidator().findLatestTransferWindow(Arrays.asList(hourly), minutes.parse("2026-03-04 14:10"));
        // TransferWindow.isExpired would start this window at 13:00 and end it at 14:15, so 14:10
        // still lies inside it.
        assertEquals(minutes.parse("2026-03-04 13:15"), window.getTransferWindowStartDate());

        // a delay action without its deadline leaves a delayed file as it is
        DelayFileCache.getInstance().addDelayFile("X_0001.txt", minutes.parse("2030-01-01 10:00"));
        FTPFileMissingActionDelay delay = new FTPFileMissingActionDelay();
        // The parameter lacks the "DELAY:" prefix used in the database rows above, and the call
        // passes null for the status and the rule.
        delay.setParam("WAIT:1");
        delay.action(new String[] {"X_0001.txt"}, null, null);
        assertTrue(DelayFileCache.getInstance().isAnValidDelayFile("X_0001.txt"));
    }
}

/*
 * Checks the file listing behind DistributeCommandExecutor. One test runs it in a child JVM over a
 * list of hosts. Another parses ls -l text with CommandResultParse, covering both the year form
 * and the time-of-day form of dates. A third lists a directory of 2000 files. Dates are built in
 * the local time zone to match what ls shows.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.distribute;

import static org.junit.Assert.assertEquals;

import com.hp.ov.activator.mwfm.engine.module.extend.TestHost;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class DistributeCommandExecutorTest {

    private static long local(int year, int month, int day, int hour, int minute) {
        // Calendar months start at 0, so callers pass Calendar.MARCH; the time is in the default
        // time zone.
        Calendar c = new GregorianCalendar(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void listsThisHostsPlainFilesAndNothingFromAHostItCannotReach() throws Exception {
        File dir = Files.createTempDirectory("listing").toFile();
        File file = new File(dir, "orders.txt");
        Files.write(file.toPath(), "x".getBytes());
        // A date years back makes ls print the year instead of the time.
        Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(local(2020, Calendar.MARCH, 4, 9, 30)));
        new File(dir, "sub").mkdir();
        String host = InetAddress.getLocalHost().getHostName();

        // The hosts property names this machine and one host that cannot be reached, and the
        // directory is the only argument.
        Process p = TestHost.java("-Ddistribute.hosts=" + host + ",node-b.example", DistributeCommandExecutor.class.getName(),
            dir.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();

        // ls -l shows the year of an old file, so its time is that day's midnight
        String expected = host + ":\norders.txt: " + new java.util.Date(local(2020, Calendar.MARCH, 4, 0, 0)) + "\n";
        assertEquals(out, true, out.contains(expected));
        // The second host's header appears with no file listed after it.
        assertEquals(out, true, out.contains("node-b.example:\n") && !out.contains("node-b.example:\n" + "orders"));
        // Three lines in all: this host's header, orders.txt and the second header. The "sub"
        // directory is left out.
        assertEquals(out, 3, out.split("\n").length);
    }

    @Test
    public void parsesTheFilesOfAnLsListing() {
        // ls shows the time, not the year, of a file of the last months, here yesterday's and one two days ahead
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.DAY_OF_MONTH, 2);
        SimpleDateFormat time = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
        String ls = "total 8\n"
            + "drwxr-xr-x 2 root root 4096 Dec  1 10:00 sub\n"
            + "-rw-r--r-- 1 root root   12 Mar  4  2020 a.txt\n"
            + "-rw-r--r-- 1 root root    5 " + time.format(yesterday.getTime()) + " b.txt\n"
            + "-rw-r--r-- 1 root root    5 " + time.format(ahead.getTime()) + " c.txt\n";
        @SuppressWarnings("unchecked")
        List<ResultFile> files = (List<ResultFile>) CommandResultParse.parse(ls);
        // The "total" line and the directory line are skipped, leaving the three plain files in
        // order.
        assertEquals(3, files.size());
        assertEquals("a.txt", files.get(0).getFileName());
        // Compared in whole seconds to drop the millisecond parts.
        assertEquals(local(2020, Calendar.MARCH, 4, 0, 0) / 1000, files.get(0).getLastModifiedTime() / 1000);
        assertEquals("b.txt", files.get(1).getFileName());
        // ls gives only hours and minutes, so the times are compared in whole minutes.
        assertEquals(yesterday.getTimeInMillis() / 60000, files.get(1).getLastModifiedTime() / 60000);
        // a day ahead of now is last year's
        ahead.add(Calendar.YEAR, -1);
        assertEquals(ahead.getTimeInMillis() / 60000, files.get(2).getLastModifiedTime() / 60000);
    }

    @Test(timeout = 60000)
    public void listsADirectoryLargerThanThePipe() throws Exception {
        File dir = Files.createTempDirectory("large").toFile();
        for (int i = 0; i < 2000; i++) {
            new File(dir, "order_file_" + i + ".txt").createNewFile();
        }
        // 2000 entries produce a large listing; the 60-second timeout fails the test if
        // executeCommand blocks instead of returning.
        assertEquals(2000, DistributeCommandExecutor.executeCommand("ls -l " + dir.getPath()).size());
    }
}

/*
 * Drives the TXC request listeners and the RPY result sender over real sockets, using the packet
 * layout built by packet. Ports 9201 and 9202 come from the example configuration; the class adds
 * one listener that stores messages in the database and one started in suspend mode. Each test
 * logs a CSS in, sends requests or acknowledgements, and checks reply statuses. It then checks
 * jobs.log, the message table or HGC_REPLY for what the host did. All tests share one host, so
 * they pick out their own entries by text unique to their request.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.db.DBUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TXC request listener and the RPY result sender of the example configuration. */
public class TCPListenersTest {

    /**
     * Shared by every test, so jobs.log and the database keep entries from earlier tests in any
     * order.
     */
    private static TestHost host;

    @BeforeClass
    public static void start() throws Exception {
        // Adds txc_db on 9203, which writes each message to the database, and txc_kept on 9204,
        // with recover on and kept_messages as its directory.
        host = TestHost.start(conf -> conf
            + "\n[module txc_db com.hp.ov.activator.mwfm.engine.module.extend.TXCTCPSocketListenerModule]\n"
            + "port=9203\nworkflow=TXC_Request\nlog_module=solution_log\ndb_module=db\nwrite_message_to_db=true\n"
            + "\n[module txc_kept com.hp.ov.activator.mwfm.engine.module.extend.TXCTCPSocketListenerModule]\n"
            + "port=9204\nworkflow=TXC_Kept\nlog_module=solution_log\ndb_module=db\nrecover=true\ndirectory=kept_messages\n");
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    /**
     * Layout: five-digit total length, CSS id padded to five, sequence, "G", request type, status,
     * "1", data. For example, packet("MCS1","00000001","88888","00","MCS1") gives a 26-character
     * body, so the packet is "00031MCS1 00000001G88888001MCS1".
     */
    private static String packet(String cssid, String seqno, String reqType, String status, String data) {
        String body = String.format("%-5s", cssid) + seqno + "G" + reqType + status + "1" + data;
        // The length counts its own five digits too, hence body length plus 5.
        return String.format("%05d", body.length() + 5) + body;
    }

    /** Reads one packet: five digits of length, then the rest. */
    private static String read(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        byte[] length = in.readNBytes(5);
        // readNBytes blocks until it has the count or the stream ends. A reply starting "00027"
        // makes it read 22 more bytes.
        byte[] rest = in.readNBytes(Integer.parseInt(new String(length, StandardCharsets.US_ASCII)) - 5);
        return new String(length, StandardCharsets.US_ASCII) + new String(rest, StandardCharsets.US_ASCII);
    }

    private static void send(Socket socket, String packet) throws Exception {
        socket.getOutputStream().write(packet.getBytes(StandardCharsets.US_ASCII));
    }

    private static Socket connect(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // A ten-second read timeout turns a missing reply into a failed test instead of a hung
        // one.
        socket.setSoTimeout(10000);
        return socket;
    }

    /** Logs the CSS in (its password is its id) and returns the reply's status. */
    private static String login(Socket socket, String cssid) throws Exception {
        // Uses sequence 00000001 and request type 88888, with the CSS id as the data.
        send(socket, packet(cssid, "00000001", "88888", "00", cssid));
        return status(read(socket));
    }

    private static String status(String reply) {
        // Offsets in a packet: 0-4 length, 5-9 CSS id, 10-17 sequence, 18 "G", 19-23 request type,
        // 24-25 status.
        return reply.substring(24, 26);
    }

    @Test
    public void txcLogsInTakesRequestsAndStartsTheWorkflow() throws Exception {
        try (Socket css = connect(9201)) {
            // the body of the login arrives in two writes
            String login = packet("MCS1", "00000001", "88888", "00", "MCS1");
            OutputStream out = css.getOutputStream();
            // The first 20 characters stop in the middle of the sequence. The sleep makes them
            // arrive on their own, so the listener has to join two reads before it can answer.
            out.write(login.substring(0, 20).getBytes());
            out.flush();
            Thread.sleep(500);
            out.write(login.substring(20).getBytes());
            // The 27-character reply echoes the header with status 00 and carries no data.
            assertEquals("00027MCS1 00000001G88888001", read(css));

            send(css, packet("MCS1", "00000002", "10021", "00", "ACTIONID=1002;MSISDN=85290000001"));
            // An accepted request is answered with status 10 in the same header.
            assertEquals("00027MCS1 00000002G10021101", read(css));
        }
        String received = new File(host.var, "received_messages").getPath();
        // Waits for the job whose message was saved as a file under received_messages.
        String jobs = TestHost.waitFor(new File(host.var, "jobs.log"), "message_url=file:" + received, 5000);
        assertTrue(jobs, jobs.matches("(?s).*TXC_Request \\{hostname=[^,]+, message_url=file:[^,]+, network=3G\\}.*"));
        // The greedy leading .* makes the capture take the last file URL under received_messages
        // in jobs.log.
        String url = jobs.replaceAll("(?s).*message_url=file:(" + Pattern.quote(received) + "[^,}]*).*", "$1");
        assertTrue(url, new String(Files.readAllBytes(new File(url).toPath())).endsWith("ACTIONID=1002;MSISDN=85290000001"));
        assertTrue(url, url.startsWith(received));
    }

    @Test
    public void txcStartsARequestKeptWhileSuspendedOnceOnResume() throws Exception {
        // Suspends before connecting, so the request arrives while the listener is suspended.
        assertEquals("ok", host.call("txc_kept suspend"));
        try (Socket css = connect(9204)) {
            assertEquals("00", login(css, "MCS1"));
            send(css, packet("MCS1", "00000002", "10021", "00", "ACTIONID=1002"));
            // The request is still acknowledged with status 10 while suspended.
            assertEquals("10", status(read(css)));
            Thread.sleep(1000);
            assertEquals("ok", host.call("txc_kept resume"));
            Thread.sleep(2000);
        }
        String jobs = TestHost.waitFor(new File(host.var, "jobs.log"), "TXC_Kept", 5000);
        // split with -1 keeps a trailing empty piece, so pieces minus one counts the occurrences.
        // "job TXC_Kept" gives 2 pieces, which is 1 start; a second start on resume would make it
        // 2.
        assertEquals(jobs, 1, jobs.split("TXC_Kept", -1).length - 1);
    }

    @Test
    public void txcRefusesWrongPasswordAndRequestsWithoutLogin() throws Exception {
        try (Socket css = connect(9201)) {
            send(css, packet("MCS1", "00000001", "88888", "00", "NOTIT"));
            // A login with data other than the CSS id gets status 91.
            assertEquals("91", status(read(css)));
        }
        try (Socket css = connect(9201)) {
            send(css, packet("MCS7", "00000001", "10021", "00", "ACTIONID=1002"));
            // A request from a CSS that never logged in (MCS7) gets status 90.
            assertEquals("90", status(read(css)));
        }
    }

    @Test
    public void txcServesASecondCssWhileTheFirstStaysConnected() throws Exception {
        // Adds MCS2 with its id as its password, so the login helper can log it in.
        host.sql("INSERT INTO HGC_CSS (CSSID, PASSWORD, STATUS) VALUES (?, ?, ?)", "MCS2", "MCS2", "valid");
        // Ten rounds: the second CSS connects and logs in while the first is still connected, and
        // the sockets close in reverse order.
        for (int i = 0; i < 10; i++) {
            try (Socket first = connect(9201)) {
                assertEquals("00", login(first, "MCS1"));
                try (Socket second = connect(9201)) {
                    assertEquals("00", login(second, "MCS2"));
                }
            }
            Thread.sleep(300);
        }
    }

    @Test
    public void txcStoresRequestsInTheMessageTable() throws Exception {
        try (Socket css = connect(9203)) {
            assertEquals("00", login(css, "MCS1"));
            send(css, packet("MCS1", "00000002", "10021", "00", "ACTIONID=1004"));
            assertEquals("10", status(read(css)));
        }
        String jobs = TestHost.waitFor(new File(host.var, "jobs.log"), "message_url=db:", 5000);
        // As with the file URLs, the greedy .* picks the last db: message id in jobs.log.
        String id = jobs.replaceAll("(?s).*message_url=db:(\\d+).*", "$1");
        assertTrue(jobs, jobs.contains("module_name=txc_db"));
        Connection c = DBUtils.getSystemDBConnection(true);
        try {
            // The id comes from the regex above, so it holds only digits. The message is stored as
            // bytes, and MODULE_NAME records which listener took it.
            ResultSet rs = c.createStatement().executeQuery("SELECT MESSAGE, MODULE_NAME FROM DATABASE_MESSAGE WHERE MESSAGE_ID = " + id);
            assertTrue(rs.next());
            assertTrue(new String(rs.getBytes(1)).endsWith("ACTIONID=1004"));
            assertEquals("txc_db", rs.getString(2));
        } finally {
            DBUtils.releaseSystemDBConnection(c);
        }
    }

    @Test
    public void rpySendsResultsToLoggedInCssAndKeepsTheOthersUntilLogin() throws Exception {
        try (Socket css = connect(9202)) {
            assertEquals("00", login(css, "MCS1"));
            Thread.sleep(1500);

            long begin = System.currentTimeMillis();
            // sendResult runs on another thread because it returns only after the CSS
            // acknowledges. This thread must read the result and send that acknowledgement.
            CompletableFuture<String> sent = CompletableFuture.supplyAsync(
                () -> host.call("rpy_listener sendResult \"MCS1 00000002G10021001\" positive"));
            // The length 35 is 5 digits plus the 22-character key plus 8 for "positive".
            assertEquals("00035MCS1 00000002G10021001positive", read(css));
            // The acknowledgement repeats the key's sequence and type with status 10 and empty
            // data.
            send(css, packet("MCS1", "00000002", "10021", "10", ""));
            assertEquals("0", sent.get());
            assertTrue("the acknowledgement ends the wait", System.currentTimeMillis() - begin < 1800);

            sent = CompletableFuture.supplyAsync(() -> host.call("rpy_listener sendResult \"MCS1 00000003G10021001\" invalidData"));
            // A result text of invalidData is sent with status 52, and "NE timeout" with status
            // 53.
            assertEquals("52", status(read(css)));
            assertEquals("0", sent.get());
            sent = CompletableFuture.supplyAsync(() -> host.call("rpy_listener sendResult \"MCS1 00000004G10021001\" \"NE timeout\""));
            assertEquals("53", status(read(css)));
            assertEquals("0", sent.get());
        }
        Thread.sleep(500);
        // With no CSS connected, sendResult returns 1 at once and keeps the result as one row in
        // HGC_REPLY.
        assertEquals("1", host.call("rpy_listener sendResult \"MCS1 00000005G10021001\" \"STATUS=0,Description=ok\""));
        assertEquals("1\n", TestHost.rows("SELECT COUNT(*) FROM HGC_REPLY"));
        try (Socket css = connect(9202)) {
            // Allows a longer wait here, as the kept result comes after the login reply.
            css.setSoTimeout(15000);
            send(css, packet("MCS1", "00000006", "88888", "00", "MCS1"));
            assertEquals("00", status(read(css)));
            // After the login reply, the kept result is delivered. Its length 50 is 5 + 22 + 23
            // characters of result text.
            assertEquals("00050MCS1 00000005G10021001STATUS=0,Description=ok", read(css));
            send(css, packet("MCS1", "00000005", "10021", "10", ""));
            long end = System.currentTimeMillis() + 5000;
            // Polls every 200 ms for up to five seconds until the acknowledged row is removed from
            // HGC_REPLY.
            while (!TestHost.rows("SELECT COUNT(*) FROM HGC_REPLY").equals("0\n") && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals("0\n", TestHost.rows("SELECT COUNT(*) FROM HGC_REPLY"));
        }
    }
}

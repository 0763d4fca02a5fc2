package com.hp.ov.activator.mwfm.engine.module.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.mwfm.engine.module.extend.test.UDPInputClient;
import com.hp.ov.activator.mwfm.engine.module.extend.test.UDPThreadSenderClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The UDP listener on 3099 and the UDP sender to 6002 of the example configuration. */
public class UDPModulesTest {

    private static TestHost host;

    /**
     * Holds a message left over before the host starts, which the retry thread has to send.
     */
    private static File pending;

    private static File refused;

    @BeforeClass
    public static void start() throws Exception {
        // a message left by an earlier run in the pending directory of a fault tolerant sender
        pending = Files.createTempDirectory("pending").toFile();
        Files.write(new File(pending, "1700000000000").toPath(), "left over".getBytes());
        refused = Files.createTempDirectory("refused").toFile();
        // A plain file given as directory leaves udp_unkept nowhere to keep a failed send.
        File notADirectory = File.createTempFile("not_a_directory", "");
        // udp_db on 3098 stores datagrams in the database. The long sleep_time of udp_refused
        // keeps its queued file in place during the test.
        host = TestHost.start(conf -> conf
            + "\n[module udp_db com.hp.ov.activator.mwfm.engine.module.extend.UDPSocketListenerModule]\n"
            + "port=3098\nworkflow=UDP_Token\nlog_module=solution_log\nwrite_message_to_db=true\n"
            + "\n[module udp_pending com.hp.ov.activator.mwfm.engine.module.extend.UDPSocketSenderModule]\n"
            + "host=localhost\nport=6003\nfault_tolerant=true\ndirectory=" + pending.getPath() + "\n"
            + "\n[module udp_refused com.hp.ov.activator.mwfm.engine.module.extend.UDPSocketSenderModule]\n"
            + "host=localhost\nport=6004\nfault_tolerant=true\nsleep_time=600000\ndirectory=" + refused.getPath() + "\n"
            + "\n[module udp_unkept com.hp.ov.activator.mwfm.engine.module.extend.UDPSocketSenderModule]\n"
            + "host=localhost\nport=6005\nfault_tolerant=true\ndirectory=" + notADirectory.getPath() + "\n");
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    private static String receive(DatagramSocket socket) throws Exception {
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        // Only the received length counts. Datagrams over 1024 bytes would be cut.
        return new String(buffer, 0, packet.getLength());
    }

    @Test
    public void listenerStoresEachDatagramAndStartsTheWorkflow() throws Exception {
        InputStream in = System.in;
        try {
            // The client reads its input from System.in. "3" is followed below by three jobs, and
            // System.in is restored afterwards.
            System.setIn(new ByteArrayInputStream("3\n".getBytes()));
            UDPThreadSenderClient.main(new String[0]);
        } finally {
            System.setIn(in);
        }
        String jobs = "";
        // Polls jobs.log for up to ten seconds until three file URLs appear, which makes four
        // split parts.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            jobs = TestHost.waitFor(new File(host.var, "jobs.log"), "", 0);
            if (jobs.split("message_url=file:", -1).length == 4) {
                break;
            }
        }
        String[] urls = jobs.split("message_url=file:");
        assertEquals(jobs, 4, urls.length);
        for (int i = 1; i < 4; i++) {
            // The file path runs up to the closing brace of the job's parameters.
            String file = urls[i].substring(0, urls[i].indexOf('}'));
            assertTrue(file, new String(Files.readAllBytes(new File(file).toPath())).matches("Thread-\\d+<\\d+ multiply thread test \\d>"));
        }
        assertEquals(3, new File(host.var, "received_messages").list().length);
    }

    @Test
    public void senderSendsTextAndStoredMessagesAndRefusesUnknownIds() throws Exception {
        // Port 6002 is where udp_sender sends. token uses any free port.
        try (DatagramSocket client = new DatagramSocket(6002); DatagramSocket token = new DatagramSocket()) {
            client.setSoTimeout(10000);
            assertEquals("ok", host.call("udp_sender sendMessage \"some text\""));
            assertEquals("some text", receive(client));

            byte[] bytes = "MSISDN=85290000009".getBytes();
            token.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("localhost"), 3098));
            String jobs = TestHost.waitFor(new File(host.var, "jobs.log"), "message_url=db:", 10000);
            assertTrue(jobs, jobs.contains("module_name=udp_db"));
            String id = jobs.replaceAll("(?s).*message_url=db:(\\d+).*", "$1");
            // A numeric argument is taken as a stored message id, and the message is read from the
            // database.
            assertEquals("ok", host.call("udp_sender sendMessage " + id));
            assertEquals("MSISDN=85290000009", receive(client));

            String unknown = host.call("udp_sender sendMessage 99999");
            // The missing id appears with a grouping separator.
            assertTrue(unknown, unknown.contains("message id 99,999 does not exist"));
        }
    }

    @Test
    public void faultTolerantSenderSendsPendingMessagesOnResume() throws Exception {
        // the retry thread deletes a pending file once its message is sent
        File left = new File(pending, "1700000000000");
        // Polls for up to ten seconds.
        for (long end = System.currentTimeMillis() + 10000; left.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertFalse(left.exists());
    }

    @Test
    public void faultTolerantSenderQueuesAFailedSend() throws Exception {
        // the system refuses a text longer than a datagram can hold
        String text = "x".repeat(70000);
        // The send fails, yet the call returns ok because the message is kept in the refused
        // directory.
        assertEquals("ok", host.call("udp_refused sendMessage \"" + text + "\""));
        String[] files = refused.list();
        assertEquals(1, files.length);
        assertEquals(text, new String(Files.readAllBytes(new File(refused, files[0]).toPath())));
        // a message that can be neither sent nor kept is an error
        String unkept = host.call("udp_unkept sendMessage \"" + text + "\"");
        assertTrue(unkept, unkept.startsWith("error"));
    }

    @Test
    public void inputClientSendsTypedLinesAndPrintsWhatTheSenderSends() throws Exception {
        // A separate JVM on the tests' class path, with its errors merged into its output.
        Process client = TestHost.java(UDPInputClient.class.getName()).redirectErrorStream(true).start();
        try {
            OutputStream typed = client.getOutputStream();
            // Gives the client time to start before typing.
            Thread.sleep(1000);
            typed.write("typed token\n".getBytes());
            typed.flush();
            String content = "";
            for (long end = System.currentTimeMillis() + 10000; !content.contains("typed token\n") && System.currentTimeMillis() < end; ) {
                Thread.sleep(200);
                String jobs = TestHost.waitFor(new File(host.var, "jobs.log"), "", 0);
                content = "";
                for (String job : jobs.split("\n")) {
                    // A line without a file URL stays whole, is no existing file, and adds
                    // nothing.
                    File file = new File(job.replaceAll(".*message_url=file:([^}]*)\\}", "$1"));
                    content += file.exists() ? new String(Files.readAllBytes(file.toPath())) + "\n" : "";
                }
            }
            assertTrue(content, content.contains("typed token\n"));
            assertEquals("ok", host.call("udp_sender sendMessage \"from the sender\""));
            // "exit" ends the client, so readAllBytes returns at end of stream.
            typed.write("exit\n".getBytes());
            typed.flush();
            String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(output, output.contains("The message from SPS is:{from the sender}"));
            assertEquals(0, client.waitFor());
        } finally {
            // Runs even on failure, so no client process outlives the test.
            client.destroy();
            client.waitFor();
        }
    }
}

package com.hp.ov.activator.mwfm.engine.module.extend.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.mwfm.engine.module.WFManagerHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class RMILoginDemoTest {

    /** Starts the host from the example configuration with its users line replaced, runs the demo. */
    private static String runDemo(String usersLine, int expectedStatus) throws Exception {
        File var = Files.createTempDirectory("var").toFile();
        String conf = new String(Files.readAllBytes(new File("stubs/conf/host.conf").toPath()), StandardCharsets.UTF_8)
            .replace("var=var", "var=" + var.getPath())
            .replace("user.ovactusr=<PASSWORD>", usersLine);
        File file = new File(var, "host.conf");
        Files.write(file.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        WFManagerHost host = new WFManagerHost(file);
        host.start();
        try {
            Process demo = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), RMILoginDemo.class.getName())
                .redirectErrorStream(true).start();
            String output = new String(demo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(output, expectedStatus, demo.waitFor());
            return output;
        } finally {
            host.shutdown();
        }
    }

    @Test
    public void configuredUserLogsIn() throws Exception {
        String output = runDemo("user.ovactusr=<PASSWORD>", 0);
        assertTrue(output, output.contains("login success"));
    }

    @Test
    public void otherPasswordIsRefusedWithStatusTwo() throws Exception {
        String output = runDemo("user.ovactusr=other", 2);
        assertTrue(output, output.contains("username/password incorrect"));
    }
}

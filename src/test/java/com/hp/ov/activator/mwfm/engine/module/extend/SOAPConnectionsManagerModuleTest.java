/*
 * Checks connection reservations on the SOAP manager. The test inserts two HGC_NET_CONFIG rows: a
 * SOAP row allowing two connections and a TELNET row. retrieveData loads them. Reservations for
 * the SOAP code then succeed until its count is used up, and a release frees one slot. The other
 * protocol's code and an unknown code get no connection at all.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SOAPConnectionsManagerModuleTest {

    @Test
    public void reservesUpToTheConnectionNumberOfItsSoapRow() throws Exception {
        TestHost host = TestHost.start();
        try {
            host.sql("INSERT INTO HGC_NET_CONFIG (PSNETCODE, HOSTIP, CONNNUMBER, PROTOCOL, ACTIVE) VALUES (?, ?, ?, ?, ?)",
                "HLR1", "127.0.0.1", 2, "SOAP", "Y");
            host.sql("INSERT INTO HGC_NET_CONFIG (PSNETCODE, HOSTIP, CONNNUMBER, PROTOCOL, ACTIVE) VALUES (?, ?, ?, ?, ?)",
                "HSS1", "127.0.0.1", 5, "TELNET", "Y");
            // Runs after both inserts, so the manager's loaded data includes these rows.
            assertEquals("ok", host.call("soap_manager retrieveData"));
            assertEquals("true", host.call("soap_manager reserveConnection HLR1"));
            assertEquals("true", host.call("soap_manager reserveConnection HLR1"));
            // CONNNUMBER is 2: the two earlier reservations hold both slots, so the third is
            // refused with false.
            assertEquals("false", host.call("soap_manager reserveConnection HLR1"));
            assertEquals("ok", host.call("soap_manager releaseConnection HLR1"));
            // The release above returned one slot, so exactly one more reservation succeeds.
            assertEquals("true", host.call("soap_manager reserveConnection HLR1"));
            // a row of another protocol and an unknown code have no connections
            assertEquals("false", host.call("soap_manager reserveConnection HSS1"));
            assertEquals("false", host.call("soap_manager reserveConnection NOPE"));
        } finally {
            host.stop();
        }
    }
}

/*
 * Calls TokenParseUtil as a workflow would, against the host's system database and the example
 * token configuration. The tokens come from CabsAdaptorModuleTest's constants, varied with string
 * replacements. validateTokenFormat returns null for a valid token and an error text otherwise,
 * both through a workflow context with a db module name and directly on a connection. Other tests
 * check the parsed fields and TargetParam, extra HGC_TOKEN_CONFIG rows, a connection that fails
 * every call, field extraction, and main.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.component.WFContext;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Token validation and parsing as a workflow calls them, with the example token configuration. */
public class TokenParseUtilTest {

    private static TestHost host;

    /**
     * Made once from the shared host, so every validation goes through the same workflow context.
     */
    private static WFContext context;

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.start();
        context = host.host.newWorkflowContext();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    @Test
    public void validatesTokensThroughTheWorkflowContext() {
        assertNull(TokenParseUtil.validateTokenFormat(context, "db", CabsAdaptorModuleTest.MODIFY));
        assertEquals("Token (LINENO) is missing", TokenParseUtil.validateTokenFormat(context, "db", CabsAdaptorModuleTest.NO_LINENO));
        // a create needs the SIM of its IMSI in HGC_AUC
        assertNull(TokenParseUtil.validateTokenFormat(context, "db", CabsAdaptorModuleTest.CREATE));
        // The IMSI is replaced by one with no HGC_AUC row, so the create fails its SIM check.
        assertEquals("No entry for the activatoin of SIM in the table", TokenParseUtil.validateTokenFormat(context, "db",
            CabsAdaptorModuleTest.CREATE.replace("IMSI=454030000000006", "IMSI=454030000000099")));
        assertEquals("Invalid Token", TokenParseUtil.validateTokenFormat(context, "db", "00100MCS3 00003526G11234001LINENO=1"));
        // An unknown db module name gives the same "Invalid Token" as a token that cannot be read.
        assertEquals("Invalid Token", TokenParseUtil.validateTokenFormat(context, "no_such_db", CabsAdaptorModuleTest.CREATE));
    }

    @Test
    public void readsKeysWithADash() {
        String changeImsi = "00100MCS3 00003530G11009001LOCKKEY=85290000003,LINENO=85290000003,IMSI=454030000000003,"
            + "NEWIMSI=454030000000006,BASIC-NESP_USER=Y";
        // The key BASIC-NESP_USER contains a dash and is still read as one token.
        assertNull(TokenParseUtil.validateTokenFormat(context, "db", changeImsi));
        // Without that key, the change is refused with a message naming the MSISDN and the old
        // IMSI.
        assertEquals("(85290000003, 454030000000003) is not created successfully or is not a normal subscriber.Change IMSI operation aborts",
            TokenParseUtil.validateTokenFormat(context, "db", changeImsi.replace(",BASIC-NESP_USER=Y", "")));
    }

    @Test
    public void validatesTokensOnAConnection() throws Exception {
        Connection c = DBUtils.getSystemDBConnection(true);
        try {
            // This overload takes the connection itself instead of a context and module name.
            assertNull(TokenParseUtil.validateTokenFormat(c, CabsAdaptorModuleTest.MODIFY));
            assertEquals("Token (IMSI) is missing", TokenParseUtil.validateTokenFormat(c,
                CabsAdaptorModuleTest.MODIFY.replace(",IMSI=454030000000003", "")));
        } finally {
            DBUtils.releaseSystemDBConnection(c);
        }
    }

    @Test
    public void parsesFieldsAndBuildsTheTargetParam() throws Exception {
        Connection c = DBUtils.getSystemDBConnection(true);
        try {
            Map<String, Object> fields = TokenParseUtil.parseTokenMessage(CabsAdaptorModuleTest.MODIFY,
                TokenParseUtil.retrieveTokenConfigFromDb(c), c);
            // Numeric fields must be Integers, because assertEquals compares the boxed int literal
            // with equals.
            assertEquals(1002, fields.get("ActionId"));
            assertEquals(3526, fields.get("OriPsId"));
            assertEquals(1, fields.get("PrioLevel"));
            // OpId keeps the padding space of the five-character CSS field.
            assertEquals("MCS3 ", fields.get("OpId"));
            assertEquals("MCS3 00003526G11002001", fields.get("FeedBackCode"));
            assertEquals("85290000003", fields.get("Msisdn"));
            assertEquals("454030000000003", fields.get("Imsi"));
            assertEquals("3G", fields.get("NetworkType"));
            // One segment for each service set to Y, with the fields joined by "|" and each
            // segment ending in ";".
            String target = "PRBT:Y|PsNetCode:PRBT|PsServiceType:34;WIFI:Y|PsNetCode:WIFI|PsServiceType:34;";
            assertEquals(target, fields.get("TargetParam"));
            assertEquals(target, TokenParseUtil.buildTargetParam(CabsAdaptorModuleTest.MODIFY, c));
            // a token the parse cannot take gives no fields
            assertTrue(TokenParseUtil.parseTokenMessage(CabsAdaptorModuleTest.NO_LINENO, TokenParseUtil.retrieveTokenConfigFromDb(c), c).isEmpty());
        } finally {
            DBUtils.releaseSystemDBConnection(c);
        }
    }

    @Test
    public void buildsTheHlrSegmentsOfAModifyAndTheContactMethodOfACreate() throws Exception {
        String hlr = "INSERT INTO HGC_TOKEN_CONFIG (TOKENID, TOKENMASK, PSNETCODE, PSSERVICETYPE, IS2GSERVICE, IS3GSERVICE,"
            + " ISLTESERVICE, PRIORITY) VALUES (?, ?, '3GHLR', 34, 1, 1, 1, 1)";
        // Adds token ids 8 and 9 with masks OCSI and LR, both for PsNetCode 3GHLR.
        host.sql(hlr, 8, "OCSI");
        host.sql(hlr, 9, "LR");
        Connection c = DBUtils.getSystemDBConnection(true);
        try {
            // CIDDA=Y in the token gives an OCSI segment for 3GHLR.
            String cidda = TokenParseUtil.buildTargetParam(CabsAdaptorModuleTest.MODIFY.replace("PRBT=Y,WIFI=Y", "CIDDA=Y"), c);
            assertTrue(cidda, cidda.startsWith("OCSI:Y|PsNetCode:3GHLR"));
            String video = TokenParseUtil.buildTargetParam(CabsAdaptorModuleTest.MODIFY.replace("PRBT=Y,WIFI=Y", "LR=Y,VIDEO=N"), c);
            assertTrue(video, video.startsWith("LR:Y|PsNetCode:3GHLR"));
            // The extra email and contact method keys are copied into the create's segment as
            // KEY:value fields.
            String create = TokenParseUtil.buildTargetParam(CabsAdaptorModuleTest.CREATE + ",EMAILADDRESS=css@example.com,CONTACTMETHOD=128", c);
            assertTrue(create, create.contains("|EMAILADDRESS:css@example.com|CONTACTMETHOD:128|"));
        } finally {
            DBUtils.releaseSystemDBConnection(c);
        }
    }

    @Test
    public void aDatabaseErrorInTheSimCheckIsReportedAsAMissingSim() {
        Connection broken = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, method, args) -> {
                throw new SQLException("database unreachable");
            });
        // The failed database check is reported with the same text as a SIM that has no row.
        assertEquals("No entry for the activatoin of SIM in the table", TokenParseUtil.validateTokenFormat(broken, CabsAdaptorModuleTest.CREATE));
    }

    @Test
    public void extractsFieldsAndRunsItsMain() throws Exception {
        // \b needs a non-word character or the start before IMSI, so the NEWIMSI in "NEWIMSI=1" is
        // skipped and the second IMSI matches.
        assertArrayEquals(new String[] {"IMSI", "454030000000003"},
            TokenParseUtil.extractTokenField("\\bIMSI=\\d+", "NEWIMSI=1,IMSI=454030000000003"));
        // In "VOLTE=Y" the LTE follows "VO" with no word boundary, so nothing matches and null is
        // returned.
        assertNull(TokenParseUtil.extractTokenField("\\bLTE=\\w+", "VOLTE=Y"));
        // main runs with no arguments; the test passes as long as it throws nothing.
        TokenParseUtil.main(new String[0]);
    }
}

/*
 * Holds shared constants: numeric action codes, begin and end offsets of the fields in a token
 * string, an e-mail pattern, SQL text for token, priority and MVPN settings, validation messages
 * and lookup tables. The tables map two-digit service codes to pipe-prefixed KEY:value fragments
 * and are filled once by the static block when the class loads. Every member is static, and the
 * maps are ordinary mutable HashMaps, so a write by any code changes them for every reader.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constants {
    // action type define [S:Start]
    // Create order
    public static final int ACTION_TYPE_CREATE = 1004;
    // Delete order
    public static final int ACTION_TYPE_DELETE = 1001;
    // Modify order
    public static final int ACTION_TYPE_MODIFY = 1002;
    // Suspend order
    public static final int ACTION_TYPE_SUSPEND = 1006;
    // Resume order
    public static final int ACTION_TYPE_RESUME = 1007;
    // Change order MSISDN only
    public static final int ACTION_TYPE_CHANGE_MSISDN = 1008;
    // Change order IMSI only
    public static final int ACTION_TYPE_CHANGE_IMSI = 1009;
    // Query order
    public static final int ACTION_TYPE_QUERY = 1010;
    // action type define [E:End]

    // Token content index define [S:Start]
    public static final int FEED_BACK_BEGIN_INDEX = 5;

    /**
     * FEED_BACK spans 5 to 27, the same range the op id, sequence id, action id and priority
     * fields cover together; token content begins at 27, right where that range ends.
     */
    public static final int FEED_BACK_END_INDEX = 27;

    /**
     * Offsets 18 to 20 and 24 to 25 lie between fields and fall only inside the FEED_BACK range.
     * Read as substring bounds, the widths are op id 5, sequence id 8, action id 4 and priority 2,
     * so a four-digit action code such as 1004 fits the action id field.
     */
    public static final int OP_ID_BEGIN_INDEX = 5;

    public static final int OP_ID_END_INDEX = 10;

    public static final int SEQUENCE_ID_BEGIN_INDEX = 10;

    public static final int SEQUENCE_ID_END_INDEX = 18;

    public static final int ACTION_ID_BEGIN_INDEX = 20;

    public static final int ACTION_ID_END_INDEX = 24;

    public static final int PRIORITY_LEVEL_BEGIN_INDEX = 25;
    
    public static final int PRIORITY_LEVEL_END_INDEX = 27;

    public static final int TOKEN_CONTENT_BEGIN_INDEX = 27;
    // Token content index define [E:End]
    
    public static final String EMAIL_REG = "EMAILADDRESS=\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*(\\|\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)*";
    
    public static final String COLON = ":";
    // SQL: Query for token config [S:Start]
    public static final String QUERY = 
        "SELECT TokenMask, PsNetCode, PsServiceType, Is2gService, Is3gService, IsLteService  FROM HGC_TOKEN_CONFIG " +
        "WHERE PSNETCODE <> 'PARENT' order by TOKENID ";
    // SQL: Query for token config [E:End]
    
    // SQL: Query for priority level [S:Start]
    public static final String PRIORITY_QUERY = "SELECT PRIORITY FROM HGC_PROVISION_PRIORITY WHERE UPSTREAM = ? ";
    
    /**
     * Appended to PRIORITY_QUERY to filter by CSSID as well; PRIORITY_QUERY ends with a space and
     * this begins with one, so the joined SQL stays valid and takes two parameters, upstream first
     * and CSS id second.
     */
    public static final String PRIORITY_QUERY_CSS_CONDITION = " AND CSSID = ? ";
    // SQL: Query for priority level [E:End]
    
    public static final String MVPN_SETTING_QUERY = "SELECT TOKEN, APN FROM HGC_MVPN_CONFIG WHERE NETWORKTYPE LIKE ? ";
    
    // Define Error Messages [S:Start]
    public static final String INVALID_TOKEN_MESSAGE = "Invalid Token";

    public static final String TOKEN_LINENO_MISSING = "Token (LINENO) is missing";

    public static final String TOKEN_IMSI_MISSING = "Token (IMSI) is missing";

    public static final String TOKEN_LANG_MISSING = "Token (LANG) is missing";

    /**
     * The text says MSISDN while the constant name says LINENO; callers refer to it by the name.
     */
    public static final String INVALID_LINENO_SIZE = "Invalid MSISDN";

    public static final String INVALID_IMSI_SIZE = "Invalid IMSI";

    public static final String TOKEN_USERNAME_MISSING = "Token (USERNAME) is missing";

    public static final String TOKEN_FIRSTNAME_MISSING = "Token (FIRSTNAME) is missing";

    public static final String TOKEN_LASTNAME_MISSING = "Token (LASTNAME) is missing";

    public static final String TOKEN_BIRTHDATE_MISSING = "Token (BIRTHDATE) is missing";

    public static final String TOKEN_VMSISDN_MISSING = "Token (VMSISDN) is missing";

    public static final String TOKEN_FWDNUMBER_MISSING = "Token (FWDNUMBER) is missing";

    public static final String INVALID_BSERV = "Invalid BSERV";

    public static final String INVALID_FWDTYPE = "Invalid FWDTYPE";

    public static final String INVALID_BARTYPE = "Invalid BARTYPE";
    // Define Error Messages [E:End]

    public static final Map<String, String> pabxCosMapping = new HashMap<String, String>();

    /**
     * Voicemail codes are 01, 02, 03, 05, 06 and 99; there is no entry for 04, so get("04")
     * returns null.
     */
    public static final Map<String, String> vmCosMapping = new HashMap<String, String>();

    /**
     * Each value sets two fields at once, e.g. code 05 yields "|ROU:23|SSET:30"; codes 01 to 04
     * leave SSET as N and 05 to 08 use 30.
     */
    public static final Map<String, String> prbtMapping = new HashMap<String, String>();
    
    /**
     * mapping xget data struct with provision data stream
     */
    public static final Map<String, String> gprsQosMapping = new HashMap<String, String>();
    
    /**
     * Same keys 01 to 10 as gprsQosMapping, but 04 maps to 26 instead of 45 and 07 to 3 instead of
     * 36.
     */
    public static final Map<String, String> dataCardQosMapping = new HashMap<String, String>();
    
    /**
     * Keys 01 to 03 map straight to GPRS_COS 1 to 3.
     */
    public static final Map<String, String> gprsCosMapping = new HashMap<String, String>();

    /**
     * Matches mobileGprsQosMapping except for code 08, which gives 30 here and 3 there.
     */
    public static final Map<String, String> ipcGprsQosMapping = new HashMap<String, String>();
    
    public static final Map<String, String> mobileGprsQosMapping = new HashMap<String, String>();

    /**
     * The LTE tables write GPRSCOS and GPRSQOS without the underscore the other GPRS tables use,
     * so LTE fragments carry different field names.
     */
    public static final Map<String, String> lteGprsCosMapping = new HashMap<String, String>();
    
    /**
     * Codes 01 to 06 map to 10 through 60 in steps of 10.
     */
    public static final Map<String, String> lteGprsQosMapping = new HashMap<String, String>();
    
    /**
     * Holds every action code above except ACTION_TYPE_QUERY, so a contains check on it rejects
     * 1010. Arrays.asList gives a fixed-size list: add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<Integer> availableActionIdList = Arrays.asList(ACTION_TYPE_CREATE, ACTION_TYPE_DELETE, 
            ACTION_TYPE_MODIFY, ACTION_TYPE_SUSPEND, ACTION_TYPE_RESUME, ACTION_TYPE_CHANGE_MSISDN, ACTION_TYPE_CHANGE_IMSI);
    
    static {
        // Mapping between pabx bserv with data struct
        pabxCosMapping.put("01", "|SUBSCRIBER-CLASS:28");

        // Lookups match the exact string, so codes must keep the leading zero: get("1") returns
        // null while get("01") returns the fragment.
        pabxCosMapping.put("02", "|SUBSCRIBER-CLASS:29");

        pabxCosMapping.put("03", "|SUBSCRIBER-CLASS:30");

        // Mapping between voicemail bserv with data struct
        vmCosMapping.put("01", "|COSDN:cos=3,ou=C3,o=operator.example");

        vmCosMapping.put("02", "|COSDN:cos=9,ou=C3,o=operator.example");

        vmCosMapping.put("03", "|COSDN:cos=45,ou=C3,o=operator.example");

        vmCosMapping.put("99", "|COSDN:cos=12,ou=C3,o=operator.example");

        vmCosMapping.put("05", "|COSDN:cos=21,ou=C3,o=operator.example");

        vmCosMapping.put("06", "|COSDN:cos=23,ou=C3,o=operator.example");

        // Mapping between prbt bserv with data struct
        prbtMapping.put("01", "|ROU:N|SSET:N");

        prbtMapping.put("02", "|ROU:1|SSET:N");

        prbtMapping.put("03", "|ROU:22|SSET:N");

        prbtMapping.put("04", "|ROU:2|SSET:N");

        prbtMapping.put("05", "|ROU:23|SSET:30");

        prbtMapping.put("06", "|ROU:3|SSET:30");

        prbtMapping.put("07", "|ROU:24|SSET:30");

        prbtMapping.put("08", "|ROU:4|SSET:30");

        // Mapping between gprs qos bserv with data struct
        gprsQosMapping.put("01", "|GPRS_QOS:3");

        gprsQosMapping.put("02", "|GPRS_QOS:3");

        gprsQosMapping.put("03", "|GPRS_QOS:33");

        gprsQosMapping.put("04", "|GPRS_QOS:45");

        gprsQosMapping.put("05", "|GPRS_QOS:35");

        gprsQosMapping.put("06", "|GPRS_QOS:31");

        gprsQosMapping.put("07", "|GPRS_QOS:36");
        
        // Codes 08 to 10 share value 3 with 01 and 02, so different codes can produce the same
        // fragment.
        gprsQosMapping.put("08", "|GPRS_QOS:3");
        
        gprsQosMapping.put("09", "|GPRS_QOS:3");
        
        gprsQosMapping.put("10", "|GPRS_QOS:3");
        
        // GPRSCOS MAPPING
        gprsCosMapping.put("01", "|GPRS_COS:1");
        
        gprsCosMapping.put("02", "|GPRS_COS:2");
              
        gprsCosMapping.put("03", "|GPRS_COS:3");
        
        // Mapping between data card gprs qos bserv with data struct
        dataCardQosMapping.put("01", "|GPRS_QOS:3");
        
        dataCardQosMapping.put("02", "|GPRS_QOS:3");
        
        dataCardQosMapping.put("03", "|GPRS_QOS:33");
        
        dataCardQosMapping.put("04", "|GPRS_QOS:26");
        
        dataCardQosMapping.put("05", "|GPRS_QOS:35");
        
        dataCardQosMapping.put("06", "|GPRS_QOS:31");
        
        dataCardQosMapping.put("07", "|GPRS_QOS:3");
        
        dataCardQosMapping.put("08", "|GPRS_QOS:3");
        
        dataCardQosMapping.put("09", "|GPRS_QOS:3");
        
        dataCardQosMapping.put("10", "|GPRS_QOS:3");
       
        // Mapping between ipc gprs qos bserv with data struct
        ipcGprsQosMapping.put("01", "|GPRS_QOS:3");
        
        ipcGprsQosMapping.put("02", "|GPRS_QOS:3");
        
        ipcGprsQosMapping.put("03", "|GPRS_QOS:33");
        
        ipcGprsQosMapping.put("04", "|GPRS_QOS:26");
        
        ipcGprsQosMapping.put("05", "|GPRS_QOS:35");
        
        ipcGprsQosMapping.put("06", "|GPRS_QOS:31");
        
        ipcGprsQosMapping.put("07", "|GPRS_QOS:36");
        
        ipcGprsQosMapping.put("08", "|GPRS_QOS:30");
        
        ipcGprsQosMapping.put("09", "|GPRS_QOS:3");
        
        ipcGprsQosMapping.put("10", "|GPRS_QOS:3");

        // Mapping between Mobile gprs qos bserv with data struct
        mobileGprsQosMapping.put("01", "|GPRS_QOS:3");
       
        mobileGprsQosMapping.put("02", "|GPRS_QOS:3");
     
        mobileGprsQosMapping.put("03", "|GPRS_QOS:33");

        mobileGprsQosMapping.put("04", "|GPRS_QOS:26");
        
        mobileGprsQosMapping.put("05", "|GPRS_QOS:35");
        
        mobileGprsQosMapping.put("06", "|GPRS_QOS:31");
        
        mobileGprsQosMapping.put("07", "|GPRS_QOS:36");
       
        mobileGprsQosMapping.put("08", "|GPRS_QOS:3");
        
        mobileGprsQosMapping.put("09", "|GPRS_QOS:3");
        
        mobileGprsQosMapping.put("10", "|GPRS_QOS:3");
       
        // LTE GPRS COS
        lteGprsCosMapping.put("01", "|GPRSCOS:1");
        
        lteGprsCosMapping.put("02", "|GPRSCOS:2");
        
        lteGprsCosMapping.put("03", "|GPRSCOS:3");
        
        // LTE GPRS QOS
        lteGprsQosMapping.put("01", "|GPRSQOS:10");
        
        lteGprsQosMapping.put("02", "|GPRSQOS:20");
        
        lteGprsQosMapping.put("03", "|GPRSQOS:30");
        
        lteGprsQosMapping.put("04", "|GPRSQOS:40");
        
        lteGprsQosMapping.put("05", "|GPRSQOS:50");
        
        lteGprsQosMapping.put("06", "|GPRSQOS:60");
        
    }

}

/*
 * Converts a token message, a fixed-position header followed by comma-separated KEY=VALUE fields,
 * into a map of order fields. The central field is TargetParam, a chain of segments shaped
 * KEY:VALUE|attr:value...|PsNetCode:..|PsServiceType:..; whose closing suffix comes from the
 * per-network token tables that retrieveTokenConfigFromDb loads. parseTokenMessage reads the
 * header and dispatches on the action id to one builder per action, and that builder picks 2G, 3G
 * or LTE and appends segments. Create and modify send their feature flags through
 * composeModifyTargetParam, which normalises them, sorts them by priority and routes them to the
 * builder for each register. validateTokenFormat is a separate rule check that builds nothing.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.mwfm.component.WFContext;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.StringUtils;
import com.hp.ov.activator.mwfm.engine.module.extend.validation.TokenValidation;
import com.hp.ov.activator.mwfm.engine.module.extend.validation.ValidationResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static and the class declares no fields, so nothing is kept between calls. Each
 * call works only on its arguments and on the connection it is given.
 */
public class TokenParseUtil
{
    public TokenParseUtil()
    {
    }

    /**
     * Reloads the token tables from the database on every call, runs the full parse and keeps only
     * the TargetParam entry. The result is null when parsing failed, because parseTokenMessage
     * then returns an empty map. It is also null when the chosen action stored no TargetParam, as
     * delete, suspend, resume and change-MSISDN do when they built nothing.
     */
    public static String buildTargetParam(String tokenMessage, Connection connection)
        throws SQLException
    {
        // Only an SQLException thrown while loading the tables reaches the caller. Exceptions
        // raised during parsing, including SQL errors inside the builders, are caught in
        // parseTokenMessage.
        Map<String, Map<String, String>> tokenConfig = retrieveTokenConfigFromDb(connection);
        Map<String, Object> tokenFields = parseTokenMessage(tokenMessage, tokenConfig, connection);
        return (String)tokenFields.get("TargetParam");
    }

    /**
     * Builds the create order. The network follows from PACKAGE, the IMSI prefix and the LTE flag:
     * PACKAGE=BIS with an IMSI starting 45404 gives 2G, any other BIS gives 3G, and a non-BIS
     * package gives LTE when LTE=Y and 3G otherwise. All result keys are written inside the
     * PACKAGE branch, so a token without a PACKAGE field yields an empty map, and
     * parseTokenMessage then adds no header fields.
     */
    private static Map<String, Object> processCreateAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants, Connection connection)
        throws SQLException
    {
        Map<String, Object> tokenFields = new HashMap();
        Map<String, String> tokenConfig = new HashMap();
        StringBuffer targetParam = new StringBuffer();
        String array[] = null;
        String language = null;
        String msisdn = null;
        String imsi = null;
        String packageType = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";
        int subType = 3;
        msisdn = extractTokenField("LINENO=\\d+", tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+", tokenContent)[1];
        if((array = extractTokenField("LANG=\\w+", tokenContent)) != null)
            language = array[1];
        // \w+ stops at the first non-word character, so PACKAGE=SV followed by a space reads as SV
        // and still matches the SV comparison further down.
        if((array = extractTokenField("PACKAGE=\\w+", tokenContent)) != null)
        {
            packageType = array[1];
            if("BIS".equals(packageType))
            {
                subType = 1;
                // On the 2G path every segment takes its closing suffix from the 2G table. The
                // character at index 5 of the IMSI, the one right after the five-character prefix,
                // chooses the DEVICE attribute.
                if(imsi.startsWith("45404"))
                {
                    networkType = "2G";
                    psServiceType = 22;
                    tokenConfig = tokenConfigConstants.get(networkType);
                    targetParam.append("2GBIS:Y");
                    char type = imsi.charAt(5);
                    // There is no default case: a character outside the listed digits appends no
                    // DEVICE attribute, and building carries on. Digit 8 instead prints a message
                    // and returns the map while it is still empty, which parseTokenMessage treats
                    // as no result.
                    switch(type)
                    {
                    case 49: // '1'
                    case 57: // '9'
                        targetParam.append("|DEVICE:H4");
                        break;

                    case 48: // '0'
                    case 50: // '2'
                    case 51: // '3'
                        targetParam.append("|DEVICE:HLR");
                        break;

                    case 52: // '4'
                    case 53: // '5'
                        targetParam.append("|DEVICE:H2PH1");
                        break;

                    case 54: // '6'
                    case 55: // '7'
                        targetParam.append("|DEVICE:H3");
                        break;

                    case 56: // '8'
                        System.out.println("unexpected error token with invalid imsi number : " + imsi);
                        return tokenFields;
                    }
                    // ACCESS_NBR drops the first three characters of the line number, so an
                    // 11-digit number beginning 852 becomes its last eight digits. The 2GBIS entry
                    // of the 2G table then closes the segment.
                    targetParam.append("|ACCESS_NBR:").append(msisdn.substring(3)).append(tokenConfig.get("2GBIS"));
                } else
                {
                    // 3G BIS path. PsServiceType is 1 and the suffixes come from the 3G table.
                    networkType = "3G";
                    psServiceType = 1;
                    tokenConfig = tokenConfigConstants.get(networkType);
                    // FWDNUMBER is required here. It is written into the BIS segment and again, as
                    // BIS-NUMBER, into the BIS_IN segment. Each appended table entry closes its
                    // segment with a trailing ;, so the next segment can start right after it.
                    String forwardNumber = extractTokenField("FWDNUMBER=[0-9]+", tokenContent)[1];
                    targetParam.append("BIS:Y|INDEX:1|FWDNUMBER:").append(forwardNumber).append(tokenConfig.get("BIS"));
                    // Only the exact value en selects LANG:E. Any other value, or no LANG field,
                    // gives LANG:C.
                    if("en".equals(language))
                        targetParam.append("BIS_IN:Y|LANG:E|PRODUCT-CODE:0|BIS-NUMBER:").append(forwardNumber).append(tokenConfig.get("BIS_IN"));
                    else
                        targetParam.append("BIS_IN:Y|LANG:C|PRODUCT-CODE:0|BIS-NUMBER:").append(forwardNumber).append(tokenConfig.get("BIS_IN"));
                }
                // [\w\s]+ accepts spaces, so a space-padded packet is taken whole, up to the next
                // comma or other punctuation, as PAGACTION. This runs on both the 2G and the 3G
                // BIS paths and uses the CE_PAGING suffix of whichever table was chosen.
                if((array = extractTokenField("ACTION_PACKET=[\\w\\s]+", tokenContent)) != null)
                {
                    String pagaction = array[1];
                    targetParam.append("CE_PAGING:Y").append("|PAGACTION:").append(pagaction).append(tokenConfig.get("CE_PAGING"));
                }
            } else
            {
                // In the first name each $ becomes #. When only one of the two names is non-empty,
                // its value is copied into the other, so CCV then carries the same text in both.
                // When both are missing, both stay null.
                String firstName = null;
                String lastName = null;
                if((array = extractTokenField("FIRSTNAME=[^,]+", tokenContent)) != null)
                    firstName = array[1].replaceAll("\\$", "#");
                if((array = extractTokenField("LASTNAME=[^,]+", tokenContent)) != null)
                    lastName = array[1];
                if(StringUtils.isEmptyString(firstName) && !StringUtils.isEmptyString(lastName))
                    firstName = lastName;
                if(StringUtils.isEmptyString(lastName) && !StringUtils.isEmptyString(firstName))
                    lastName = firstName;
                // An LTE value other than Y, or no LTE field at all, takes the 3G path.
                if((array = extractTokenField("\\bLTE=\\w+", tokenContent)) == null || !"Y".equals(array[1]))
                {
                    networkType = "3G";
                    psServiceType = 1;
                    tokenConfig = tokenConfigConstants.get(networkType);
                    targetParam.append("AUC:Y").append(tokenConfig.get("AUC"));
                    // PACKAGE=SV is prepaid, with SubType 2, INDEX:2 and PRODUCT-CODE:1. Every
                    // other non-BIS package is postpaid, with SubType 1, INDEX:1 and
                    // PRODUCT-CODE:0.
                    if("SV".equals(packageType))
                    {
                        subType = 2;
                        targetParam.append("PREPAID:Y|INDEX:2").append(tokenConfig.get("PREPAID"));
                        if("en".equals(language))
                            targetParam.append("PREPAID_IN:Y|LANG:E|PRODUCT-CODE:1").append(tokenConfig.get("PREPAID_IN"));
                        else
                            targetParam.append("PREPAID_IN:Y|LANG:C|PRODUCT-CODE:1").append(tokenConfig.get("PREPAID_IN"));
                    } else
                    {
                        subType = 1;
                        targetParam.append("POSTPAID:Y|INDEX:1").append(tokenConfig.get("POSTPAID"));
                        if("en".equals(language))
                            targetParam.append("POSTPAID_IN:Y|LANG:E|PRODUCT-CODE:0").append(tokenConfig.get("POSTPAID_IN"));
                        else
                            targetParam.append("POSTPAID_IN:Y|LANG:C|PRODUCT-CODE:0").append(tokenConfig.get("POSTPAID_IN"));
                    }
                    // The CCV segment carries the names after the fallback described above.
                    targetParam.append("CCV:Y|FIRST_NAME:").append(firstName).append("|LAST_NAME:").append(lastName).append(tokenConfig.get("CCV"));
                    // After this step the content contains BMS=Y, so the BMS profile block below
                    // runs for every 3G create that reaches it.
                    if(!tokenContent.contains("BMS=Y"))
                        tokenContent = tokenContent.concat(",BMS=Y");
                    if(tokenContent.contains("BMS=Y"))
                    {
                        Calendar ca = Calendar.getInstance();
                        String pcrfLanguage = "zh";
                        String emailAddress = "";
                        // ca.get(5) reads Calendar.DATE, the day of the month, as the default bill
                        // cycle. Days 28 to 31 are capped at 28, so an order placed on the 31st
                        // defaults to 28.
                        int billcycle = ca.get(5);
                        if(billcycle >= 28)
                            billcycle = 28;
                        targetParam.append("BMS:Y");
                        // Only en, zh or ca are taken, and zh is used when none is given. A
                        // recognised PCRFLANG is removed from the content so that
                        // composeBmsTargetParam, further down, does not send it a second time.
                        if((array = extractTokenField("PCRFLANG=(en|zh|ca)", tokenContent)) != null)
                        {
                            pcrfLanguage = array[1];
                            tokenContent = tokenContent.replaceAll("PCRFLANG=\\w+", "");
                        }
                        targetParam.append("|PCRFLANG:").append(pcrfLanguage);
                        // An explicit BILLCYCLE replaces the default only when it lies in 1..28:
                        // BILLCYCLE=15 gives 15, while BILLCYCLE=30 keeps the default taken from
                        // the day of the month. Once the field has matched, it is removed in
                        // either case.
                        if((array = extractTokenField("BILLCYCLE=[\\d]+", tokenContent)) != null)
                        {
                            int tmpBillcycle = Integer.valueOf(array[1]);
                            if(tmpBillcycle >= 1 && tmpBillcycle <= 28)
                                billcycle = tmpBillcycle;
                            tokenContent = tokenContent.replaceAll("BILLCYCLE=\\d+", "");
                        }
                        targetParam.append("|BILLCYCLE:").append(billcycle);
                        if((array = extractTokenField("EMAILADDRESS=\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*(\\|\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)*", tokenContent)) != null)
                        {
                            emailAddress = array[1];
                            tokenContent = tokenContent.replaceAll("EMAILADDRESS=\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*(\\|\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)*", "");
                        }
                        targetParam.append("|EMAILADDRESS:").append(emailAddress);
                        // CONTACTMETHOD is honoured only together with an email address; without
                        // one, it is forced to 1. When the field is absent, 3 is used if there is
                        // an address and 1 if there is not. For example, an address plus
                        // CONTACTMETHOD=2 gives 2, while CONTACTMETHOD=2 without an address gives
                        // 1.
                        if((array = extractTokenField("CONTACTMETHOD=(128|1|2|3)", tokenContent)) != null)
                        {
                            if(!"".equals(emailAddress))
                                targetParam.append("|CONTACTMETHOD:").append(array[1]);
                            else
                                targetParam.append("|CONTACTMETHOD:1");
                            tokenContent = tokenContent.replaceAll("CONTACTMETHOD=\\d+", "");
                        } else
                        if(!"".equals(emailAddress))
                            targetParam.append("|CONTACTMETHOD:3");
                        else
                            targetParam.append("|CONTACTMETHOD:1");
                        // The BMS entry of the 3G table closes the segment that BMS:Y opened
                        // above.
                        targetParam.append(tokenConfig.get("BMS"));
                    }
                    // When the 3G table has a BMS entry, composeBmsTargetParam adds the PCRF and
                    // PCRFCMD command segments and returns the content with BMS=Y and those fields
                    // removed. The BMS step inside composeModifyTargetParam then finds no BMS=Y
                    // and adds nothing; the flag segments are built there.
                    tokenContent = composeBmsTargetParam(tokenContent, tokenConfig, targetParam);
                    targetParam.append(composeModifyTargetParam(tokenContent, networkType, tokenConfigConstants, connection));
                } else
                {
                    // LTE create. PsServiceType is 99 and the suffixes come from the LTE table.
                    networkType = "LTE";
                    psServiceType = 99;
                    tokenConfig = tokenConfigConstants.get(networkType);
                    // PACKAGE=VYV is prepaid and also gets PPAID_TCSI and PPAID_OCSI segments. Any
                    // other package is postpaid.
                    if("VYV".equals(packageType))
                    {
                        subType = 2;
                        targetParam.append("PREPAID:Y").append(tokenConfig.get("PREPAID"));
                        if("en".equals(language))
                        {
                            targetParam.append("PREPAID_IN:Y|LANG:E|PRODUCT-CODE:1").append(tokenConfig.get("PREPAID_IN"));
                        } else
                        {
                            targetParam.append("PREPAID_IN:Y|LANG:C|PRODUCT-CODE:1").append(tokenConfig.get("PREPAID_IN"));
                        }
                        targetParam.append("PPAID_TCSI:Y").append(tokenConfig.get("PPAID_TCSI"));
                        targetParam.append("PPAID_OCSI:Y").append(tokenConfig.get("PPAID_OCSI"));
                    } else
                    {
                        subType = 1;
                        targetParam.append("POSTPAID:Y").append(tokenConfig.get("POSTPAID"));
                        if("en".equals(language))
                            targetParam.append("POSTPAID_IN:Y|LANG:E|PRODUCT-CODE:0").append(tokenConfig.get("POSTPAID_IN"));
                        else
                            targetParam.append("POSTPAID_IN:Y|LANG:C|PRODUCT-CODE:0").append(tokenConfig.get("POSTPAID_IN"));
                    }
                    // The SRRI_LTE segment carries FOREIGN and SMSF, each set to N when absent.
                    // [^,]+ copies the raw value up to the next comma.
                    targetParam.append("SRRI_LTE:Y|LTE:Y");
                    if((array = extractTokenField("FOREIGN=[^,]+", tokenContent)) != null)
                        targetParam.append("|FOREIGN:").append(array[1]);
                    else
                        targetParam.append("|FOREIGN:").append("N");
                    if((array = extractTokenField("SMSF=[^,]+", tokenContent)) != null)
                        targetParam.append("|SMSF:").append(array[1]);
                    else
                        targetParam.append("|SMSF:").append("N");
                    targetParam.append(tokenConfig.get("SRRI_LTE"));
                    targetParam.append("CCV:Y|FIRST_NAME:").append(firstName).append("|LAST_NAME:").append(lastName).append(tokenConfig.get("CCV"));
                    // The UPCC profile follows the same rules as the 3G BMS block: a default from
                    // the day of the month capped at 28, overrides that are checked first, and
                    // each consumed field removed so composeUpccTargetParam does not repeat it.
                    Calendar ca = Calendar.getInstance();
                    String pcrfLanguage = "zh";
                    String emailAddress = "";
                    int billcycle = ca.get(5);
                    if(billcycle >= 28)
                        billcycle = 28;
                    targetParam.append("UPCC:Y");
                    if((array = extractTokenField("PCRFLANG=(en|zh|ca)", tokenContent)) != null)
                    {
                        pcrfLanguage = array[1];
                        tokenContent = tokenContent.replaceAll("PCRFLANG=\\w+", "");
                    }
                    targetParam.append("|PCRFLANG:").append(pcrfLanguage);
                    if((array = extractTokenField("BILLCYCLE=[\\d]+", tokenContent)) != null)
                    {
                        int tmpBillcycle = Integer.valueOf(array[1]);
                        if(tmpBillcycle >= 1 && tmpBillcycle <= 28)
                            billcycle = tmpBillcycle;
                        tokenContent = tokenContent.replaceAll("BILLCYCLE=\\d+", "");
                    }
                    targetParam.append("|BILLCYCLE:").append(billcycle);
                    if((array = extractTokenField("EMAILADDRESS=\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*(\\|\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)*", tokenContent)) != null)
                    {
                        emailAddress = array[1];
                        tokenContent = tokenContent.replaceAll("EMAILADDRESS=\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*(\\|\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)*", "");
                    }
                    targetParam.append("|EMAILADDRESS:").append(emailAddress);
                    if((array = extractTokenField("CONTACTMETHOD=(128|1|2|3)", tokenContent)) != null)
                    {
                        if(!"".equals(emailAddress))
                            targetParam.append("|CONTACTMETHOD:").append(array[1]);
                        else
                            targetParam.append("|CONTACTMETHOD:1");
                        tokenContent = tokenContent.replaceAll("CONTACTMETHOD=\\d+", "");
                    } else
                    if(!"".equals(emailAddress))
                        targetParam.append("|CONTACTMETHOD:3");
                    else
                        targetParam.append("|CONTACTMETHOD:1");
                    targetParam.append(tokenConfig.get("UPCC"));
                    // composeUpccTargetParam adds the PCRF and PCRFCMD command segments and strips
                    // those fields. The UPCC step inside composeModifyTargetParam then finds none
                    // of the fields already consumed, so nothing is sent twice.
                    tokenContent = composeUpccTargetParam(tokenContent, tokenConfig, targetParam);
                    targetParam.append(composeModifyTargetParam(tokenContent, networkType, tokenConfigConstants, connection));
                    // A CLIR:S segment is added unless the remaining content has a CLIR field that
                    // follows a comma.
                    if(!tokenContent.contains(",CLIR="))
                        targetParam.append("CLIR:S").append(tokenConfig.get("CLIR"));
                }
            }
            // OrderType is 1 for every create. These puts sit inside the PACKAGE branch, which is
            // why a token without PACKAGE returns an empty map.
            tokenFields.put("PsServiceType", Integer.valueOf(psServiceType));
            tokenFields.put("OrderType", Integer.valueOf(orderType));
            tokenFields.put("SubType", Integer.valueOf(subType));
            tokenFields.put("NetworkType", networkType);
            tokenFields.put("TargetParam", targetParam.toString());
            tokenFields.put("Msisdn", msisdn);
            tokenFields.put("Imsi", imsi);
        }
        return tokenFields;
    }

    /**
     * Builds the delete order. LTE=Y selects LTE with PsServiceType 97; otherwise an IMSI starting
     * 45404 selects 2G with 22, and anything else selects 3G with 7. On the LTE path the segments
     * end with a bare ; and not with a table suffix. TargetParam is stored only when something was
     * appended.
     */
    private static Map<String, Object> processDeleteAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants)
    {
        Map<String, Object> tokenFields = new HashMap();
        Map<String, String> tokenConfig = new HashMap();
        StringBuffer targetParam = new StringBuffer();
        String array[] = null;
        String msisdn = null;
        String imsi = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";
        // Both fields are required, as in the create builder, and a missing one ends in an empty
        // result from parseTokenMessage.
        msisdn = extractTokenField("LINENO=\\d+", tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+", tokenContent)[1];
        if((array = extractTokenField("\\bLTE=\\w+", tokenContent)) != null && "Y".equals(array[1]))
        {
            networkType = "LTE";
            psServiceType = 97;
            // DELCCV=N sets OrderType to 9 on the LTE and 3G paths. The 2G path always keeps 1.
            if((array = extractTokenField("DELCCV=\\w+", tokenContent)) != null && "N".equals(array[1]))
                orderType = 9;
            // Each flag takes the default shown when it is absent and is copied as is otherwise.
            // For example, a token whose only extra flag is PORTOUT=Y yields
            // SRRI_LTE:N|LTE:Y|FOREIGN:N|SMSF:N|PORTOUT:Y|DELCCV:Y;.
            String foreign = "N";
            String smsf = "N";
            String portout = "N";
            String delccv = "Y";
            if((array = extractTokenField("FOREIGN=\\w+", tokenContent)) != null)
                foreign = array[1];
            if((array = extractTokenField("SMSF=\\w+", tokenContent)) != null)
                smsf = array[1];
            if((array = extractTokenField("PORTOUT=\\w+", tokenContent)) != null)
                portout = array[1];
            if((array = extractTokenField("DELCCV=\\w+", tokenContent)) != null)
                delccv = array[1];
            targetParam.append("SRRI_LTE:N|LTE:Y").append("|FOREIGN:").append(foreign).append("|SMSF:").append(smsf).append("|PORTOUT:").append(portout).append("|DELCCV:").append(delccv).append(";");
            // When there is an account number, an MVRROU:N segment with action DEL is added,
            // carrying ACCNUMBER as cust_id.
            if((array = extractTokenField("ACCNUMBER=\\w+", tokenContent)) != null)
                targetParam.append("MVRROU:N").append("|action:DEL").append("|cust_id:").append(array[1]).append(";");
        } else
        if(imsi.startsWith("45404"))
        {
            networkType = "2G";
            psServiceType = 22;
            tokenConfig = tokenConfigConstants.get(networkType);
            targetParam.append("2GBIS:Y");
            char type = imsi.charAt(5);
            // DEVICE is chosen as in processCreateAction, here with an explicit empty default.
            // Digit 8 returns the empty map, so neither TargetParam nor any header field is
            // produced.
            switch(type)
            {
            default:
                break;

            case 49: // '1'
            case 57: // '9'
                targetParam.append("|DEVICE:H4");
                break;

            case 48: // '0'
            case 50: // '2'
            case 51: // '3'
                targetParam.append("|DEVICE:HLR");
                break;

            case 52: // '4'
            case 53: // '5'
                targetParam.append("|DEVICE:H2PH1");
                break;

            case 54: // '6'
            case 55: // '7'
                targetParam.append("|DEVICE:H3");
                break;

            case 56: // '8'
                System.out.println("unexpected error token with invalid imsi number : " + imsi);
                return tokenFields;
            }
            targetParam.append("|ACCESS_NBR:").append(msisdn.substring(3)).append(tokenConfig.get("2GBIS"));
            // CE_PAGING:N is the removal counterpart of the CE_PAGING:Y segment that create sends.
            if((array = extractTokenField("ACTION_PACKET=[\\w\\s]+", tokenContent)) != null)
                targetParam.append("CE_PAGING:N").append("|PAGACTION:").append(array[1]).append(tokenConfig.get("CE_PAGING"));
        } else
        {
            networkType = "3G";
            psServiceType = 7;
            tokenConfig = tokenConfigConstants.get(networkType);
            // The 3G delete also switches to OrderType 9 when DELCCV=N, but it adds no CCV-related
            // segment of its own.
            if((array = extractTokenField("DELCCV=\\w+", tokenContent)) != null && "N".equals(array[1]))
                orderType = 9;
            if((array = extractTokenField("ACTION_PACKET=[\\w\\s]+", tokenContent)) != null)
                targetParam.append("CE_PAGING:N").append("|PAGACTION:").append(array[1]).append(tokenConfig.get("CE_PAGING"));
            if((array = extractTokenField("ACCNUMBER=\\w+", tokenContent)) != null)
                targetParam.append("MVRROU:N").append("|action:DEL").append("|cust_id:").append(array[1]).append(";");
        }
        tokenFields.put("PsServiceType", Integer.valueOf(psServiceType));
        tokenFields.put("OrderType", Integer.valueOf(orderType));
        tokenFields.put("NetworkType", networkType);
        // Skipping an empty buffer leaves the key absent, so buildTargetParam returns null and not
        // an empty string.
        if(targetParam.length() > 0)
            tokenFields.put("TargetParam", targetParam.toString());
        tokenFields.put("Msisdn", msisdn);
        tokenFields.put("Imsi", imsi);
        return tokenFields;
    }

    /**
     * Builds the modify order. Only the network is chosen here: LTE=Y gives LTE with 98, anything
     * else gives 3G with 2. Every segment comes from composeModifyTargetParam.
     */
    private static Map<String, Object> processModifyAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants, Connection connection)
        throws SQLException
    {
        Map<String, Object> tokenFields = new HashMap();
        StringBuffer targetParam = new StringBuffer();
        String array[] = null;
        String msisdn = null;
        String imsi = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";
        msisdn = extractTokenField("LINENO=\\d+", tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+", tokenContent)[1];
        if((array = extractTokenField("\\bLTE=\\w+", tokenContent)) != null && "Y".equals(array[1]))
        {
            networkType = "LTE";
            psServiceType = 98;
        } else
        {
            networkType = "3G";
            psServiceType = 2;
        }
        // With BMS=Y present, the BMS step inside composeModifyTargetParam handles the BMS profile
        // and PCRF commands whenever the chosen table has a BMS entry.
        if(!tokenContent.contains("BMS=Y"))
            tokenContent = tokenContent.concat(",BMS=Y");
        targetParam.append(composeModifyTargetParam(tokenContent, networkType, tokenConfigConstants, connection));
        tokenFields.put("PsServiceType", Integer.valueOf(psServiceType));
        tokenFields.put("OrderType", Integer.valueOf(orderType));
        tokenFields.put("NetworkType", networkType);
        tokenFields.put("TargetParam", targetParam.toString());
        tokenFields.put("Msisdn", msisdn);
        tokenFields.put("Imsi", imsi);
        return tokenFields;
    }

    /**
     * Suspend order: LTE=Y gives LTE with 100, otherwise 3G with 5. The only possible segment is
     * MVRROU:N with action SUS, added when ACCNUMBER is present; it carries no table suffix.
     */
    private static Map<String, Object> processSuspendAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants)
    {
        Map<String, Object> tokenFields = new HashMap();
        StringBuffer targetParam = new StringBuffer();
        String array[] = null;
        String msisdn = null;
        String imsi = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";
        msisdn = extractTokenField("LINENO=\\d+", tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+", tokenContent)[1];
        if((array = extractTokenField("\\bLTE=\\w+", tokenContent)) != null && "Y".equals(array[1]))
        {
            networkType = "LTE";
            psServiceType = 100;
        } else
        {
            networkType = "3G";
            psServiceType = 5;
        }
        if((array = extractTokenField("ACCNUMBER=\\w+", tokenContent)) != null)
            targetParam.append("MVRROU:N").append("|action:SUS").append("|cust_id:").append(array[1]);
        tokenFields.put("PsServiceType", Integer.valueOf(psServiceType));
        tokenFields.put("OrderType", Integer.valueOf(orderType));
        tokenFields.put("NetworkType", networkType);
        if(targetParam.length() > 0)
            tokenFields.put("TargetParam", targetParam.toString());
        tokenFields.put("Msisdn", msisdn);
        tokenFields.put("Imsi", imsi);
        return tokenFields;
    }

    /**
     * Works like processSuspendAction: LTE gives 101, 3G gives 6, and the optional segment is
     * MVRROU:Y with action RES.
     */
    private static Map<String, Object> processResumeAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants)
    {
        Map<String, Object> tokenFields = new HashMap();
        StringBuffer targetParam = new StringBuffer();
        String array[] = null;
        String msisdn = null;
        String imsi = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";
        msisdn = extractTokenField("LINENO=\\d+", tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+", tokenContent)[1];
        if((array = extractTokenField("\\bLTE=\\w+", tokenContent)) != null && "Y".equals(array[1]))
        {
            networkType = "LTE";
            psServiceType = 101;
        } else
        {
            networkType = "3G";
            psServiceType = 6;
        }
        if((array = extractTokenField("ACCNUMBER=\\w+", tokenContent)) != null)
            targetParam.append("MVRROU:Y").append("|action:RES").append("|cust_id:").append(array[1]);
        tokenFields.put("PsServiceType", Integer.valueOf(psServiceType));
        tokenFields.put("OrderType", Integer.valueOf(orderType));
        tokenFields.put("NetworkType", networkType);
        if(targetParam.length() > 0)
            tokenFields.put("TargetParam", targetParam.toString());
        tokenFields.put("Msisdn", msisdn);
        tokenFields.put("Imsi", imsi);
        return tokenFields;
    }

    /**
     * Change-MSISDN order. NEWMSISDN is required and must start with 852 followed by eight digits.
     * Only those 11 digits are kept even when more digits follow, and a shorter value throws,
     * which empties the result. LTE=Y gives LTE with 102 and adds an SRRI_LTE segment only when
     * FOREIGN is present; otherwise the network is 3G with 3.
     */
    private static Map<String, Object> processChangeMsisdnAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants)
    {
        Map<String, Object> tokenFields = new HashMap();
        StringBuffer targetParam = new StringBuffer();
        String array[] = null;
        String msisdn = null;
        String imsi = null;
        String newMsisdn = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";
        msisdn = extractTokenField("LINENO=\\d+", tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+", tokenContent)[1];
        newMsisdn = extractTokenField("NEWMSISDN=852[0-9]{8}", tokenContent)[1];
        if((array = extractTokenField("\\bLTE=\\w+", tokenContent)) != null && "Y".equals(array[1]))
        {
            networkType = "LTE";
            psServiceType = 102;
            if((array = extractTokenField("FOREIGN=\\w+", tokenContent)) != null)
                targetParam.append("SRRI_LTE:Y|LTE:Y").append("|FOREIGN:").append(array[1]).append(";");
        } else
        {
            networkType = "3G";
            psServiceType = 3;
        }
        // A VMCOS field adds a voicemail segment unless its value is 04 or 07, and LANG and
        // BIRTHDATE are then required. PIN is the birth date from index 4, so 20000101 gives 0101.
        // The class-of-service part is the text Constants.vmCosMapping holds for the VMCOS value.
        if((array = extractTokenField("VMCOS=\\w+", tokenContent)) != null)
        {
            String vmCos = array[1];
            String language = extractTokenField("LANG=\\w+", tokenContent)[1];
            String birthDate = extractTokenField("BIRTHDATE=\\w+", tokenContent)[1];
            if(!vmCos.equals("04") && !vmCos.equals("07"))
                targetParam.append("VM:Y").append(Constants.vmCosMapping.get(vmCos)).append("|PIN:").append(birthDate.substring(4)).append("|LANGUAGE:").append(language).append(";");
        }
        // The account segment here is MVRROU:Y with action CMN, ended by ;.
        if((array = extractTokenField("ACCNUMBER=\\w+", tokenContent)) != null)
            targetParam.append("MVRROU:Y").append("|action:CMN").append("|cust_id:").append(array[1]).append(";");
        tokenFields.put("PsServiceType", Integer.valueOf(psServiceType));
        tokenFields.put("OrderType", Integer.valueOf(orderType));
        tokenFields.put("NetworkType", networkType);
        if(targetParam.length() > 0)
            tokenFields.put("TargetParam", targetParam.toString());
        tokenFields.put("Msisdn", msisdn);
        tokenFields.put("NewMsisdn", newMsisdn);
        tokenFields.put("Imsi", imsi);
        return tokenFields;
    }

    /**
     * Change-IMSI order, in which NEWIMSI is required. LTE=Y gives LTE with 103 and adds SRRI_LTE,
     * POSTPAID and POSTPAID_IN segments; AUCACT=N puts |AUCACT:N inside the POSTPAID segment,
     * before its suffix. Otherwise the network is 3G with 4, AUCACT=N drops the AUC segment and
     * COREIN=N drops the POSTPAID_IN segment.
     */
    private static Map<String, Object> processChangeImsiAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants)
    {
        Map<String, Object> tokenFields = new HashMap();
        Map<String, String> tokenConfig = new HashMap();
        StringBuffer targetParam = new StringBuffer();
        String array[] = null;
        String msisdn = null;
        String imsi = null;
        String newImsi = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";
        msisdn = extractTokenField("LINENO=\\d+", tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+", tokenContent)[1];
        newImsi = extractTokenField("NEWIMSI=\\d+", tokenContent)[1];
        if((array = extractTokenField("\\bLTE=\\w+", tokenContent)) != null && "Y".equals(array[1]))
        {
            networkType = "LTE";
            psServiceType = 103;
            tokenConfig = tokenConfigConstants.get(networkType);
            targetParam.append("SRRI_LTE:Y|LTE:Y").append(tokenConfig.get("SRRI_LTE"));
            targetParam.append("POSTPAID:Y");
            if((array = extractTokenField("AUCACT=\\w+", tokenContent)) != null && "N".equals(array[1]))
                targetParam.append("|AUCACT:N");
            targetParam.append(tokenConfig.get("POSTPAID"));
            targetParam.append("POSTPAID_IN:Y").append(tokenConfig.get("POSTPAID_IN"));
        } else
        {
            networkType = "3G";
            psServiceType = 4;
            tokenConfig = tokenConfigConstants.get(networkType);
            // The condition reduces to this: AUCACT is absent, or its value is not N.
            if((array = extractTokenField("AUCACT=\\w+", tokenContent)) == null || array != null && !"N".equals(array[1]))
                targetParam.append("AUC:Y").append(tokenConfig.get("AUC"));
            targetParam.append("POSTPAID:Y").append(tokenConfig.get("POSTPAID"));
            if((array = extractTokenField("COREIN=\\w+", tokenContent)) == null || array != null && !"N".equals(array[1]))
                targetParam.append("POSTPAID_IN:Y").append(tokenConfig.get("POSTPAID_IN"));
        }
        tokenFields.put("PsServiceType", Integer.valueOf(psServiceType));
        tokenFields.put("OrderType", Integer.valueOf(orderType));
        tokenFields.put("NetworkType", networkType);
        tokenFields.put("TargetParam", targetParam.toString());
        tokenFields.put("Msisdn", msisdn);
        tokenFields.put("Imsi", imsi);
        tokenFields.put("NewImsi", newImsi);
        return tokenFields;
    }

    /**
     * Query order. LINENO and IMSI are optional here, because parseTokenMessage passes queries on
     * even without an IMSI; ENQUIRY is required. HSS switches to the LTE table and network. MS
     * keeps the 3G table and sets PsServiceType 135, then reports LTE as the network when LTE=Y.
     * Any other ENQUIRY value leaves TargetParam as an empty string.
     */
    private static Map<String, Object> processQueryAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants)
    {
        Map<String, Object> tokenFields = new HashMap();
        Map<String, String> tokenConfig = new HashMap();
        StringBuffer targetParam = new StringBuffer();
        String array[] = null;
        String msisdn = null;
        String imsi = null;
        String queryToken = null;
        int psServiceType = 105;
        int orderType = 1;
        String networkType = "3G";
        if((array = extractTokenField("LINENO=\\d+", tokenContent)) != null)
            msisdn = array[1];
        if((array = extractTokenField("\\bIMSI=\\d+", tokenContent)) != null)
            imsi = array[1];
        queryToken = extractTokenField("ENQUIRY=\\w+", tokenContent)[1];
        if("HSS".equals(queryToken))
        {
            networkType = "LTE";
            tokenConfig = tokenConfigConstants.get(networkType);
            targetParam.append("ENQUIRY_HSS:Y").append(tokenConfig.get("ENQUIRY_HSS"));
        } else
        if("MS".equals(queryToken))
        {
            psServiceType = 135;
            tokenConfig = tokenConfigConstants.get(networkType);
            targetParam.append("ENQUIRY_MS:Y").append(tokenConfig.get("ENQUIRY_MS"));
            if((array = extractTokenField("\\bLTE=\\w+", tokenContent)) != null && "Y".equals(array[1]))
                networkType = "LTE";
        }
        tokenFields.put("PsServiceType", Integer.valueOf(psServiceType));
        tokenFields.put("OrderType", Integer.valueOf(orderType));
        tokenFields.put("NetworkType", networkType);
        tokenFields.put("TargetParam", targetParam.toString());
        tokenFields.put("Msisdn", msisdn);
        tokenFields.put("Imsi", imsi);
        return tokenFields;
    }

    /**
     * Checks the token against the rules TokenValidation applies for its action id. Returns null
     * when the token is valid and the validator's message when it is not. Any exception, such as a
     * message too short for the header offsets or an action id that is not numeric, gives Invalid
     * Token.
     */
    public static String validateTokenFormat(Connection connection, String tokenMessage)
    {
        try
        {
            int actionId = Integer.parseInt(tokenMessage.substring(Constants.ACTION_ID_BEGIN_INDEX, Constants.ACTION_ID_END_INDEX));
            String tokenContent = tokenMessage.substring(Constants.TOKEN_CONTENT_BEGIN_INDEX);
            Map<String, String> pairs = new HashMap<String, String>();
            // Values are limited to word characters and $, so FIRSTNAME=3G 64K records only 3G.
            // The other overload takes everything up to the next comma. When a key repeats, its
            // last value is kept.
            Pattern pattern = Pattern.compile("([\\w-]+)=([\\$\\w]+)");
            Matcher matcher = pattern.matcher(tokenContent);
            // The for loop has an empty body: each match puts one trimmed key and value.
            for(; matcher.find(); pairs.put(matcher.group(1).trim(), matcher.group(2).trim()));
            ValidationResult result = TokenValidation.getInstance(connection, actionId, pairs).validate();
            if(!result.isAvailable())
                return result.getMessage();
        }
        catch(Exception e)
        {
            return "Invalid Token";
        }
        return null;
    }

    /**
     * Performs the same check as the connection overload, but obtains the validator through the
     * workflow context and database module name and reads each value up to the next comma.
     */
    public static String validateTokenFormat(WFContext context, String dbModuleName, String tokenMessage)
    {
        try
        {
            int actionId = Integer.parseInt(tokenMessage.substring(Constants.ACTION_ID_BEGIN_INDEX, Constants.ACTION_ID_END_INDEX));
            String tokenContent = tokenMessage.substring(Constants.TOKEN_CONTENT_BEGIN_INDEX);
            Map<String, String> pairs = new HashMap<String, String>();
            Pattern pattern = Pattern.compile("([\\w-]+)=([^,]+)");
            Matcher matcher = pattern.matcher(tokenContent);
            for(; matcher.find(); pairs.put(matcher.group(1).trim(), matcher.group(2).trim()));
            ValidationResult result = TokenValidation.getInstance(context, dbModuleName, actionId, pairs).validate();
            if(!result.isAvailable())
                return result.getMessage();
        }
        catch(Exception e)
        {
            return "Invalid Token";
        }
        return null;
    }

    /**
     * Cuts the fixed-position header (operation id, feedback code, sequence id, action id,
     * priority) at the Constants offsets and hands the content after the header to the builder for
     * the action. Any exception, such as a missing required field or an SQLException from a
     * builder, is printed and replaced by an empty map. Callers therefore check for an empty map
     * and need not catch.
     */
    public static Map<String, Object> parseTokenMessage(String tokenMessage, Map<String, Map<String, String>> tokenConfigConstants, Connection connection)
    {
        Map<String, Object> tokenFields = new HashMap();
        Map<String, String> tokenConfig = null;
        String array[] = null;
        int psServiceType = 0;
        int actionId = 0;
        String opId = null;
        StringBuffer targetParam = new StringBuffer();
        String msisdn = null;
        try
        {
            opId = tokenMessage.substring(Constants.OP_ID_BEGIN_INDEX, Constants.OP_ID_END_INDEX);
            String feedBackCode = tokenMessage.substring(Constants.FEED_BACK_BEGIN_INDEX, Constants.FEED_BACK_END_INDEX);
            int sequenceId = Integer.parseInt(tokenMessage.substring(Constants.SEQUENCE_ID_BEGIN_INDEX, Constants.SEQUENCE_ID_END_INDEX));
            actionId = Integer.parseInt(tokenMessage.substring(Constants.ACTION_ID_BEGIN_INDEX, Constants.ACTION_ID_END_INDEX));
            int prioLevel = Integer.parseInt(tokenMessage.substring(Constants.PRIORITY_LEVEL_BEGIN_INDEX, Constants.PRIORITY_LEVEL_END_INDEX));
            String tokenContent = tokenMessage.substring(Constants.TOKEN_CONTENT_BEGIN_INDEX);
            // The builders run only when the whole message has an IMSI field or the action is a
            // query. Any other token can yield only the paging segment built below.
            if((array = extractTokenField("\\bIMSI=\\d+", tokenMessage)) != null || actionId == Constants.ACTION_TYPE_QUERY)
            {
                // An action id that matches no case leaves the map empty, so no header fields are
                // added and the call yields nothing.
                switch(actionId)
                {
                case Constants.ACTION_TYPE_DELETE:
                    tokenFields = processDeleteAction(tokenContent, tokenConfigConstants);
                    break;

                case Constants.ACTION_TYPE_MODIFY:
                    tokenFields = processModifyAction(tokenContent, tokenConfigConstants, connection);
                    break;

                case Constants.ACTION_TYPE_CREATE:
                    tokenFields = processCreateAction(tokenContent, tokenConfigConstants, connection);
                    break;

                case Constants.ACTION_TYPE_SUSPEND:
                    tokenFields = processSuspendAction(tokenContent, tokenConfigConstants);
                    break;

                case Constants.ACTION_TYPE_RESUME:
                    tokenFields = processResumeAction(tokenContent, tokenConfigConstants);
                    break;

                case Constants.ACTION_TYPE_CHANGE_MSISDN:
                    tokenFields = processChangeMsisdnAction(tokenContent, tokenConfigConstants);
                    break;

                case Constants.ACTION_TYPE_CHANGE_IMSI:
                    tokenFields = processChangeImsiAction(tokenContent, tokenConfigConstants);
                    break;

                case Constants.ACTION_TYPE_QUERY:
                    tokenFields = processQueryAction(tokenContent, tokenConfigConstants);
                    break;
                }
            } else
            {
                // Path without an IMSI, where LINENO is still required and only an ACTION_PACKET
                // produces a result. A create action sends CE_PAGING:Y and every other action
                // CE_PAGING:N, both closed with the 3G suffix. The network is ALL, PsServiceType
                // is 22, and no OrderType is set.
                psServiceType = 22;
                String networkType = "ALL";
                msisdn = extractTokenField("LINENO=\\d+", tokenContent)[1];
                tokenConfig = tokenConfigConstants.get("3G");
                if((array = extractTokenField("ACTION_PACKET=[\\w\\s]+", tokenMessage)) != null)
                {
                    if(actionId == Constants.ACTION_TYPE_CREATE)
                        targetParam.append("CE_PAGING:Y").append("|PAGACTION:").append(array[1]).append(tokenConfig.get("CE_PAGING"));
                    else
                        targetParam.append("CE_PAGING:N").append("|PAGACTION:").append(array[1]).append(tokenConfig.get("CE_PAGING"));
                    tokenFields.put("PsServiceType", Integer.valueOf(psServiceType));
                    tokenFields.put("NetworkType", networkType);
                    tokenFields.put("TargetParam", targetParam.toString());
                    tokenFields.put("Msisdn", msisdn);
                }
            }
            // Header fields are attached only to a result that is not empty, so an empty map still
            // means that nothing usable was built.
            if(!tokenFields.isEmpty())
            {
                tokenFields.put("OriPsId", Integer.valueOf(sequenceId));
                tokenFields.put("PrioLevel", Integer.valueOf(prioLevel));
                tokenFields.put("OpId", opId);
                tokenFields.put("FeedBackCode", feedBackCode);
                tokenFields.put("ActionId", Integer.valueOf(actionId));
            }
        }
        catch(Exception e)
        {
            tokenFields = new HashMap();
            e.printStackTrace();
        }
        return tokenFields;
    }

    /**
     * Builds the segments for the feature flags of a create or modify. MVPN segments are built
     * first from the full content. Then the BMS and UPCC steps run, and each removes the fields it
     * consumed. The remaining KEY=VALUE flags are normalised, sorted by database priority and
     * routed to the HLR/HSS, IN or other builder. The result joins the HLR/HSS segments, then IN,
     * then the rest with BMS/UPCC first, then MVPN.
     */
    private static String composeModifyTargetParam(String tokenContent, String networkType, Map<String, Map<String, String>> tokenConfigConstants, Connection connection)
        throws SQLException
    {
        Map<String, String> tokenConfig = null;
        Set<String> hlrTokenConfigConstants = null;
        Set<String> inTokenConfigConstants = null;
        StringBuffer targetParam = new StringBuffer();
        StringBuffer targetParam_hlr = new StringBuffer();
        StringBuffer targetParam_in = new StringBuffer();
        String array[] = null;
        String tokenValue = null;
        String juniperAAA = null;
        String language = null;
        String langCode = null;
        Map<String, String> tokenKeyValue = null;
        Map<String, Map<String, String>> tokensets = null;
        Map tokensets_sorted = new LinkedHashMap();
        // LTE uses the LTE table, with the HSS tokens as its home-register set; every other
        // network type uses the 3G table with the 3GHLR tokens. Both use the IN set, which
        // retrieveTokenConfigFromDb fills from 3G rows only.
        if("LTE".equals(networkType))
        {
            tokenConfig = tokenConfigConstants.get("LTE");
            hlrTokenConfigConstants = tokenConfigConstants.get("HSS").keySet();
            inTokenConfigConstants = tokenConfigConstants.get("IN").keySet();
        } else
        {
            tokenConfig = tokenConfigConstants.get("3G");
            hlrTokenConfigConstants = tokenConfigConstants.get("3GHLR").keySet();
            inTokenConfigConstants = tokenConfigConstants.get("IN").keySet();
        }
        // Built before the BMS and UPCC steps, so it sees the content before they remove anything.
        juniperAAA = composeJuniperAAATargetParam(tokenContent, networkType, tokenConfig, connection);
        // BMS runs before UPCC. When BMS=Y is present and the table has a BMS entry, BMS takes and
        // removes the PCRF and PCRFCMD fields, so UPCC sees only the profile fields such as
        // PCRFLANG, which neither step removes.
        tokenContent = composeBmsTargetParam(tokenContent, tokenConfig, targetParam);
        tokenContent = composeUpccTargetParam(tokenContent, tokenConfig, targetParam);
        // The pattern admits only the values Y, N, A, D, ACT..., DEA..., DISABLED, ENABLED, 12, 42
        // and 225, so pairs such as LANG=en are skipped. The \b after each single letter stops a
        // value such as PACKAGE=NX from being read as N.
        String tptoken = "(ACTION|\\w)+=(Y\\b|N\\b|A\\b|D\\b|(ACT|DEA)\\w+|DISABLED\\b|ENABLED\\b|12|42|225)";
        tokenKeyValue = extractModifyToken(tptoken, tokenContent);
        // The database order replaces the order of appearance. sortTokenFields drops keys unknown
        // for this network, and the loop below also skips keys missing from the network's table.
        tokenKeyValue = sortTokenFields(connection, tokenKeyValue, tokenContent);
        for(Iterator iterator = tokenKeyValue.keySet().iterator(); iterator.hasNext();)
        {
            String tokenKey = (String)iterator.next();
            if(!tokenConfig.keySet().contains(tokenKey))
                continue;
            tokenValue = tokenKeyValue.get(tokenKey);
            System.out.println("tokenKey [" + tokenKey + "]");
            // A key in the home-register set goes to parseHssToken on LTE and to parseHlrToken
            // otherwise. A key in the IN set goes to parseInToken, and every other key goes to
            // parseOtherToken. A key found in both sets is handled only as a home-register token.
            if(hlrTokenConfigConstants.contains(tokenKey))
            {
                if("LTE".equals(networkType))
                    parseHssToken(targetParam_hlr, tokenKey, tokenValue, tokenContent, tokenConfig);
                else
                    parseHlrToken(targetParam_hlr, tokenKey, tokenValue, tokenContent, tokenConfig);
                continue;
            }
            if(inTokenConfigConstants.contains(tokenKey))
            {
                parseInToken(targetParam_in, tokenKey, tokenValue, tokenContent, tokenConfig);
                continue;
            }
            parseOtherToken(targetParam, tokenKey, tokenValue, tokenContent, tokenConfig);
        }

        // ALTACTION=A without an explicit ALERTS=Y adds an ALERTS:Y segment of its own.
        if((array = extractTokenField("ALTACTION=A", tokenContent)) != null)
        {
            array = extractTokenField("ALERTS=Y", tokenContent);
            if(array == null)
                targetParam.append("ALERTS:Y").append(tokenConfig.get("ALERTS"));
        }
        // The VCM values C, M, B and U, VM=S, VM=R and ACTION=RESETBARPWD fall outside the value
        // set of the flag pattern, so they are handled here instead of in the loop. VCM=C requires
        // a LINENO of 852 plus eight digits, and the PIN is its last four digits, taken by
        // substring(7) of the 11 characters.
        if((array = extractTokenField("VCM=C", tokenContent)) != null)
        {
            String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
            targetParam.append("VCM:C|PIN:").append(msisdn.substring(7)).append(tokenConfig.get("VCM"));
        }
        // For VCM=M, LANG=en maps to F11=1, and any other value, or no LANG, maps to F11=2.
        if((array = extractTokenField("LANG=\\w+", tokenContent)) != null)
            language = array[1];
        if((array = extractTokenField("VCM=M", tokenContent)) != null)
        {
            if(language == null)
                langCode = "F11=2";
            else
            if("en".equals(language))
                langCode = "F11=1";
            else
                langCode = "F11=2";
            targetParam.append("VCM:M|LANG:").append(langCode).append(tokenConfig.get("VCM"));
        }
        if((array = extractTokenField("VCM=B", tokenContent)) != null)
            targetParam.append("VCM:B").append(tokenConfig.get("VCM"));
        if((array = extractTokenField("VCM=U", tokenContent)) != null)
            targetParam.append("VCM:U").append(tokenConfig.get("VCM"));
        if((array = extractTokenField("ACTION=RESETBARPWD", tokenContent)) != null)
            targetParam.append("RESETBARPWD:Y").append(tokenConfig.get("RESETBARPWD"));
        // VM=S and VM=R add a segment only when the table has a non-empty VM entry.
        if((array = extractTokenField("VM=S", tokenContent)) != null && !StringUtils.isEmptyString(tokenConfig.get("VM")))
            targetParam.append("VM:S").append(tokenConfig.get("VM"));
        if((array = extractTokenField("VM=R", tokenContent)) != null && !StringUtils.isEmptyString(tokenConfig.get("VM")))
            targetParam.append("VM:R").append(tokenConfig.get("VM"));
        return targetParam_hlr.toString() + targetParam_in.toString() + targetParam.toString() + juniperAAA;
    }

    /**
     * Adds UPCC segments when the table has a non-empty UPCC entry: an optional profile segment,
     * one command for a PCRF field, and one or more per PCRFCMD command. It writes into the
     * caller's buffer. The returned content has the PCRF and PCRFCMD fields removed so later steps
     * do not repeat the commands; the profile fields stay in it.
     */
    private static String composeUpccTargetParam(String tokenContent, Map<String, String> tokenConfig, StringBuffer targetParam)
    {
        String pcrfmaster = null;
        String pcrfvalue = null;
        String pcrfService = null;
        if(!StringUtils.isEmptyString(tokenConfig.get("UPCC")))
        {
            StringBuffer upccTargetParam = new StringBuffer();
            String emailAddress = "";
            // The profile segment copies raw values up to the next comma and is added only when at
            // least one profile attribute was found.
            String array[] = extractTokenField("PCRFLANG=[^,]+", tokenContent);
            if(array != null)
                upccTargetParam.append("|PCRFLANG:").append(array[1]);
            if((array = extractTokenField("BILLCYCLE=[^,]+", tokenContent)) != null)
                upccTargetParam.append("|BILLCYCLE:").append(array[1]);
            if((array = extractTokenField("EMAILADDRESS=[^,]+", tokenContent)) != null)
            {
                emailAddress = array[1];
                upccTargetParam.append("|EMAILADDRESS:").append(array[1]);
            }
            // An empty address, as in EMAILADDRESS= followed directly by a comma, does not match
            // [^,]+, so the address is sent as EMPTY with contact method 1.
            if(tokenContent.contains("EMAILADDRESS=") && "".equals(emailAddress))
            {
                upccTargetParam.append("|EMAILADDRESS:EMPTY").append("|CONTACTMETHOD:1");
            } else
            {
                // Otherwise an explicit CONTACTMETHOD is passed through, and when only an address
                // is given the method defaults to 3.
                if((array = extractTokenField("CONTACTMETHOD=[^,]+", tokenContent)) != null)
                    upccTargetParam.append("|CONTACTMETHOD:").append(array[1]);
                else
                if(!"".equals(emailAddress))
                    upccTargetParam.append("|CONTACTMETHOD:3");
            }
            if(upccTargetParam.length() != 0)
                targetParam.append("UPCC:Y").append(upccTargetParam.toString()).append(tokenConfig.get("UPCC"));
            // Single-command form, where PCRFTYPE is required. The service name joins type and
            // service, so PCRFTYPE=FUP with PCRFSERV=Post_Loc_basic gives UPCC-FUP_Post_Loc_basic.
            // Without PCRFSERV the name ends in an underscore.
            if((array = extractTokenField("PCRF=[^,]+", tokenContent)) != null)
            {
                pcrfvalue = array[1];
                targetParam.append("UPCC:Y|PCRF:").append(pcrfvalue);
                array = extractTokenField("PCRFSERV=[^,]+", tokenContent);
                if(array != null)
                    pcrfService = array[1];
                else
                    pcrfService = "";
                String pcrfType = extractTokenField("PCRFTYPE=[^,]+", tokenContent)[1];
                String serviceName = "UPCC-" + pcrfType + "_" + pcrfService;
                targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName);
                targetParam.append("|PCRFSERV:").append(pcrfService);
                targetParam.append("|PCRFTYPE:").append(pcrfType);
                if((array = extractTokenField("PCRFSTART=[^,]+", tokenContent)) != null)
                    targetParam.append("|PCRFSTART:").append(array[1]);
                if((array = extractTokenField("PCRFEND=[^,]+", tokenContent)) != null)
                    targetParam.append("|PCRFEND:").append(array[1]);
                // For a type other than GROUP with PCRF other than N, the segment is closed here,
                // and a PCRFMASTER adds a second segment whose type gains _DCSXXX, for example
                // UPCC-FUP_DCSXXX_Post_Loc_basic. For GROUP or PCRF=N, a master, if any, goes into
                // the same single segment.
                if(!pcrfType.equals("GROUP") && !pcrfvalue.equals("N"))
                {
                    targetParam.append(tokenConfig.get("UPCC"));
                    if((array = extractTokenField("PCRFMASTER=[^,]+", tokenContent)) != null)
                    {
                        pcrfType = pcrfType + "_DCSXXX";
                        serviceName = "UPCC-" + pcrfType + "_" + pcrfService;
                        pcrfmaster = array[1];
                        targetParam.append("UPCC:Y|PCRF:").append(pcrfvalue);
                        targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName);
                        targetParam.append("|PCRFSERV:").append(pcrfService);
                        targetParam.append("|PCRFTYPE:").append(pcrfType);
                        targetParam.append("|PCRFMASTER:").append(pcrfmaster);
                        targetParam.append(tokenConfig.get("UPCC"));
                    }
                } else
                if((array = extractTokenField("PCRFMASTER=[^,]+", tokenContent)) != null)
                {
                    targetParam.append("|PCRFMASTER:").append(array[1]);
                    targetParam.append(tokenConfig.get("UPCC"));
                } else
                {
                    targetParam.append(tokenConfig.get("UPCC"));
                }
                // Removing the field keeps later steps that receive this content from sending the
                // command again.
                tokenContent = tokenContent.replaceAll("PCRF=[^,]+", "");
            }
            // Multi-command form. extractKnoxCommandToken keys its commands CMD_0, CMD_1 and so on
            // without gaps, which lets the loop look each one up by index up to the map size. Each
            // command follows the rules of the single-command form, and a position that is absent
            // reads as null.
            Map tokensets = extractKnoxCommandToken("PCRFCMD=[^,]+", tokenContent);
            if(tokensets != null && tokensets.size() > 0)
            {
                for(int elm = 0; elm < tokensets.size(); elm++)
                {
                    Map cmdSet = (Map)tokensets.get("CMD_" + elm);
                    pcrfvalue = (String)cmdSet.get("PCRF");
                    targetParam.append("UPCC:Y|PCRF:").append(pcrfvalue);
                    pcrfService = (String)cmdSet.get("PCRFSERV");
                    if(pcrfService == null)
                        pcrfService = "";
                    String pcrfType = (String)cmdSet.get("PCRFTYPE");
                    String serviceName = "UPCC-" + pcrfType + "_" + pcrfService;
                    targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName);
                    targetParam.append("|PCRFSERV:").append(pcrfService);
                    targetParam.append("|PCRFTYPE:").append(pcrfType);
                    String pcrfstart = (String)cmdSet.get("PCRFSTART");
                    if(pcrfstart != null)
                        targetParam.append("|PCRFSTART:").append(pcrfstart);
                    String pcrfend = (String)cmdSet.get("PCRFEND");
                    if(pcrfend != null)
                        targetParam.append("|PCRFEND:").append(pcrfend);
                    if(!pcrfType.equals("GROUP") && !pcrfvalue.equals("N"))
                    {
                        targetParam.append(tokenConfig.get("UPCC"));
                        pcrfmaster = (String)cmdSet.get("PCRFMASTER");
                        if(pcrfmaster != null)
                        {
                            pcrfType = pcrfType + "_DCSXXX";
                            serviceName = "UPCC-" + pcrfType + "_" + pcrfService;
                            targetParam.append("UPCC:Y|PCRF:").append(pcrfvalue);
                            targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName);
                            targetParam.append("|PCRFSERV:").append(pcrfService);
                            targetParam.append("|PCRFTYPE:").append(pcrfType);
                            targetParam.append("|PCRFMASTER:").append(pcrfmaster);
                            targetParam.append(tokenConfig.get("UPCC"));
                        }
                    } else
                    if((pcrfmaster = (String)cmdSet.get("PCRFMASTER")) != null)
                    {
                        targetParam.append("|PCRFMASTER:").append(pcrfmaster);
                        targetParam.append(tokenConfig.get("UPCC"));
                    } else
                    {
                        targetParam.append(tokenConfig.get("UPCC"));
                    }
                }

                // Only the first PCRFCMD field was parsed, but this removes every PCRFCMD field
                // from the returned content.
                tokenContent = tokenContent.replaceAll("PCRFCMD=[^,]+", "");
                return tokenContent;
            }
        }
        return tokenContent;
    }

    /**
     * Builds BMS segments the same way composeUpccTargetParam builds UPCC segments, using BMS
     * names and the BMS entry of the table. It runs only when the content also contains BMS=Y. It
     * removes BMS=Y from the returned content, so calling it again on that content does nothing.
     */
    private static String composeBmsTargetParam(String tokenContent, Map<String, String> tokenConfig, StringBuffer targetParam)
    {
        String pcrfmaster = null;
        String pcrfvalue = null;
        String pcrfService = null;
        if(!StringUtils.isEmptyString(tokenConfig.get("BMS")) && tokenContent.contains("BMS=Y"))
        {
            StringBuffer subTargetParam = new StringBuffer();
            String emailAddress = "";
            String array[] = extractTokenField("PCRFLANG=[^,]+", tokenContent);
            if(array != null)
                subTargetParam.append("|PCRFLANG:").append(array[1]);
            if((array = extractTokenField("BILLCYCLE=[^,]+", tokenContent)) != null)
                subTargetParam.append("|BILLCYCLE:").append(array[1]);
            if((array = extractTokenField("EMAILADDRESS=[^,]+", tokenContent)) != null)
            {
                emailAddress = array[1];
                subTargetParam.append("|EMAILADDRESS:").append(array[1]);
            }
            if(tokenContent.contains("EMAILADDRESS=") && "".equals(emailAddress))
            {
                subTargetParam.append("|EMAILADDRESS:EMPTY").append("|CONTACTMETHOD:1");
            } else
            {
                if((array = extractTokenField("CONTACTMETHOD=[^,]+", tokenContent)) != null)
                    subTargetParam.append("|CONTACTMETHOD:").append(array[1]);
                else
                if(!"".equals(emailAddress))
                    subTargetParam.append("|CONTACTMETHOD:3");
            }
            if(subTargetParam.length() != 0)
                targetParam.append("BMS:Y").append(subTargetParam.toString()).append(tokenConfig.get("BMS"));
            if((array = extractTokenField("PCRF=[^,]+", tokenContent)) != null)
            {
                pcrfvalue = array[1];
                targetParam.append("BMS:Y|PCRF:").append(pcrfvalue);
                array = extractTokenField("PCRFSERV=[^,]+", tokenContent);
                if(array != null)
                    pcrfService = array[1];
                else
                    pcrfService = "";
                // Once PCRF is present, PCRFTYPE is required. Service names use the BMS- prefix,
                // for example BMS-FUP_Post_Loc_basic, and become BMS-FUP_DCSXXX_Post_Loc_basic for
                // the master segment.
                String pcrfType = extractTokenField("PCRFTYPE=[^,]+", tokenContent)[1];
                String serviceName = "BMS-" + pcrfType + "_" + pcrfService;
                targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName);
                targetParam.append("|PCRFSERV:").append(pcrfService);
                targetParam.append("|PCRFTYPE:").append(pcrfType);
                if((array = extractTokenField("PCRFSTART=[^,]+", tokenContent)) != null)
                    targetParam.append("|PCRFSTART:").append(array[1]);
                if((array = extractTokenField("PCRFEND=[^,]+", tokenContent)) != null)
                    targetParam.append("|PCRFEND:").append(array[1]);
                if(!pcrfType.equals("GROUP") && !pcrfvalue.equals("N"))
                {
                    targetParam.append(tokenConfig.get("BMS"));
                    if((array = extractTokenField("PCRFMASTER=[^,]+", tokenContent)) != null)
                    {
                        pcrfType = pcrfType + "_DCSXXX";
                        serviceName = "BMS-" + pcrfType + "_" + pcrfService;
                        pcrfmaster = array[1];
                        targetParam.append("BMS:Y|PCRF:").append(pcrfvalue);
                        targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName);
                        targetParam.append("|PCRFSERV:").append(pcrfService);
                        targetParam.append("|PCRFTYPE:").append(pcrfType);
                        targetParam.append("|PCRFMASTER:").append(pcrfmaster);
                        targetParam.append(tokenConfig.get("BMS"));
                    }
                } else
                if((array = extractTokenField("PCRFMASTER=[^,]+", tokenContent)) != null)
                {
                    targetParam.append("|PCRFMASTER:").append(array[1]);
                    targetParam.append(tokenConfig.get("BMS"));
                } else
                {
                    targetParam.append(tokenConfig.get("BMS"));
                }
                tokenContent = tokenContent.replaceAll("PCRF=[^,]+", "");
            }
            // Commands from PCRFCMD are expanded with the same rules as the single PCRF command
            // above.
            Map tokensets = extractKnoxCommandToken("PCRFCMD=[^,]+", tokenContent);
            if(tokensets != null && tokensets.size() > 0)
            {
                for(int elm = 0; elm < tokensets.size(); elm++)
                {
                    Map cmdSet = (Map)tokensets.get("CMD_" + elm);
                    pcrfvalue = (String)cmdSet.get("PCRF");
                    targetParam.append("BMS:Y|PCRF:").append(pcrfvalue);
                    pcrfService = (String)cmdSet.get("PCRFSERV");
                    if(pcrfService == null)
                        pcrfService = "";
                    String pcrfType = (String)cmdSet.get("PCRFTYPE");
                    String serviceName = "BMS-" + pcrfType + "_" + pcrfService;
                    targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName);
                    targetParam.append("|PCRFSERV:").append(pcrfService);
                    targetParam.append("|PCRFTYPE:").append(pcrfType);
                    String pcrfstart = (String)cmdSet.get("PCRFSTART");
                    if(pcrfstart != null)
                        targetParam.append("|PCRFSTART:").append(pcrfstart);
                    String pcrfend = (String)cmdSet.get("PCRFEND");
                    if(pcrfend != null)
                        targetParam.append("|PCRFEND:").append(pcrfend);
                    if(!pcrfType.equals("GROUP") && !pcrfvalue.equals("N"))
                    {
                        targetParam.append(tokenConfig.get("BMS"));
                        pcrfmaster = (String)cmdSet.get("PCRFMASTER");
                        if(pcrfmaster != null)
                        {
                            pcrfType = pcrfType + "_DCSXXX";
                            serviceName = "BMS-" + pcrfType + "_" + pcrfService;
                            targetParam.append("BMS:Y|PCRF:").append(pcrfvalue);
                            targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName);
                            targetParam.append("|PCRFSERV:").append(pcrfService);
                            targetParam.append("|PCRFTYPE:").append(pcrfType);
                            targetParam.append("|PCRFMASTER:").append(pcrfmaster);
                            targetParam.append(tokenConfig.get("BMS"));
                        }
                    } else
                    if((pcrfmaster = (String)cmdSet.get("PCRFMASTER")) != null)
                    {
                        targetParam.append("|PCRFMASTER:").append(pcrfmaster);
                        targetParam.append(tokenConfig.get("BMS"));
                    } else
                    {
                        targetParam.append(tokenConfig.get("BMS"));
                    }
                }

                tokenContent = tokenContent.replaceAll("PCRFCMD=[^,]+", "");
            }
            // Removing the flag stops the BMS step in composeModifyTargetParam, which receives
            // this content on the 3G create path, from building the BMS segments again.
            tokenContent = tokenContent.replaceAll("BMS=Y", "");
        }
        return tokenContent;
    }

    /**
     * Builds MVPN segments from the rows of HGC_MVPN_CONFIG whose NETWORKTYPE contains the given
     * network type as a substring. For each row whose TOKEN appears in the content as TOKEN=value,
     * Y gives action POST behind MVPN:Y and N gives DELETE behind MVPN:N. The row's APN and the
     * MVPN table entry complete the segment. The statement and result set are closed in finally;
     * the connection is left open.
     */
    private static String composeJuniperAAATargetParam(String tokenContent, String networkType, Map<String, String> tokenConfig, Connection connection)
        throws SQLException
    {
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        StringBuffer targetParam = new StringBuffer();
        try
        {
            statement = connection.prepareStatement("SELECT TOKEN, APN FROM HGC_MVPN_CONFIG WHERE NETWORKTYPE LIKE ? ");
            statement.setString(1, "%" + networkType + "%");
            // action carries over between rows when a token value is neither Y nor N
            String action = null;
            for(resultSet = statement.executeQuery(); resultSet.next();)
            {
                String key = resultSet.getString(1);
                String apn = resultSet.getString(2);
                String array[] = extractTokenField(key + "=\\w+", tokenContent);
                // A token that is not in the content adds nothing. For a value other than Y or N
                // no MVPN: prefix is written, and the action is null when no earlier matching row
                // set it.
                if(array != null)
                {
                    if("Y".equals(array[1]))
                    {
                        action = "POST";
                        targetParam.append("MVPN:Y");
                    } else
                    if("N".equals(array[1]))
                    {
                        action = "DELETE";
                        targetParam.append("MVPN:N");
                    }
                    targetParam.append("|GPRS_APN:").append(apn).append("|ACTION:").append(action).append(tokenConfig.get("MVPN"));
                }
            }

        }
        finally
        {
            // Errors from close are ignored, so a failing close neither replaces an exception
            // raised by the query nor fails a build that has already finished.
            try
            {
                if(resultSet != null)
                    resultSet.close();
                if(statement != null)
                    statement.close();
            }
            catch(Exception e) { }
        }
        System.out.println("TokenParseUtil:composeJuniperAAATargetParam leaves: final taget param: " + targetParam.toString());
        return targetParam.toString();
    }

    /**
     * Appends one segment for a 3G home-register token: KEY:VALUE, extra attributes read from the
     * content, then the table suffix for the key. The attributes are searched for across the whole
     * content, so two SGPRSPDP keys in one token share the same QOS, COS and QOSP values.
     */
    private static void parseHlrToken(StringBuffer targetParam, String tokenKey, String tokenValue, String tokenContent, Map<String, String> tokenConfigConstants)
    {
        String array[] = null;
        targetParam.append(tokenKey).append(":").append(tokenValue);
        if("Y".equals(tokenValue))
        {
            // ROAM is followed by an independent if and not an else. No key in the chain below is
            // ROAM, so ROAM gets only these four optional attributes.
            if("ROAM".equals(tokenKey))
            {
                if((array = extractTokenField("\\bSAM=\\w+", tokenContent)) != null)
                    targetParam.append("|SAM:").append(array[1]);
                if((array = extractTokenField("\\bRP=\\w+", tokenContent)) != null)
                    targetParam.append("|RP:").append(array[1]);
                if((array = extractTokenField("\\bGPRSSAM=\\w+", tokenContent)) != null)
                    targetParam.append("|GPRSSAM:").append(array[1]);
                if((array = extractTokenField("\\bGRP=\\w+", tokenContent)) != null)
                    targetParam.append("|GRP:").append(array[1]);
            }
            if("VIDEO".equals(tokenKey))
            {
                // VMSISDN is required when VIDEO=Y.
                String videoMsisdn = extractTokenField("VMSISDN=\\d+", tokenContent)[1];
                targetParam.append("|VMSISDN:").append(videoMsisdn);
            } else
            if("TCSI".equals(tokenKey))
            {
                // TCSI gets BTB_FLAG only when BTB is Y or N; any other BTB value adds nothing.
                if((array = extractTokenField("BTB=\\w+", tokenContent)) != null)
                    if("Y".equals(array[1]))
                        targetParam.append("|BTB_FLAG:Y");
                    else
                    if("N".equals(array[1]))
                        targetParam.append("|BTB_FLAG:N");
            } else
            if("SGPRSPDP1".equals(tokenKey))
            {
                // \bQOS= cannot match QOSP=, because P and not = follows QOS, so QOS and QOSP are
                // read separately. Each of them is optional.
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDP2".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDP3".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDP4".equals(tokenKey))
            {
                // SGPRSPDP4 carries only QOSP. The other SGPRSPDP keys below each take their own
                // fixed subset of QOS, COS and QOSP.
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDP5".equals(tokenKey))
            {
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDP6".equals(tokenKey))
            {
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDP7".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDP8".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDP9".equals(tokenKey))
            {
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPA".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPB".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPC".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPD".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPE".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPF".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPG".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPJ".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPK".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPL".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPM".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPO".equals(tokenKey))
            {
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPP".equals(tokenKey))
            {
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPQ".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPX".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPH".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPI".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPN".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSPDPR".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("COMCLI".equals(tokenKey))
            {
                // COMCLI=Y requires COMMSISDN.
                String commonMsisdn = extractTokenField("COMMSISDN=\\w+", tokenContent)[1];
                targetParam.append("|COMMSISDN:").append(commonMsisdn);
            } else
            if("LR".equals(tokenKey))
            {
                // LR gets VIDEO_FLAG:Y only when the content has VIDEO=Y. The N side, further
                // down, checks VIDEO=N.
                if((array = extractTokenField("VIDEO=Y", tokenContent)) != null)
                    targetParam.append("|VIDEO_FLAG:Y");
            } else
            if("PRBT".equals(tokenKey))
            {
                // Without ROU the attributes default to ROU:N and SSET:N. With ROU, the text comes
                // from Constants.prbtMapping for that value.
                if((array = extractTokenField("ROU=\\w+", tokenContent)) == null)
                    targetParam.append("|ROU:N|SSET:N");
                else
                    targetParam.append(Constants.prbtMapping.get(array[1]));
            } else
            if("SETCFWD".equals(tokenKey))
            {
                // SETCFWD=Y requires FWDNUMBER.
                String forwardNumber = extractTokenField("FWDNUMBER=\\w+", tokenContent)[1];
                targetParam.append("|FORWARDNUMBER:").append(forwardNumber);
            } else
            if("ACTCFWD".equals(tokenKey))
            {
                // BSERV, FWDTYPE and FWDNUMBER are all required. The service is renamed VOICE to
                // T11, SDATA to B1F and FAX to T62, and the forward type CFNRY to CFNA and CFNRC
                // to CFNR. BSERV=VOICE with FWDTYPE=CFNRY thus gives
                // ACTCFWD:Y|BSERV:T11|FWDTYPE:CFNA|FWDNUMBER: followed by the number. An unknown
                // value adds no attribute.
                String serviceType = extractTokenField("BSERV=\\w+", tokenContent)[1];
                String forwardType = extractTokenField("FWDTYPE=\\w+", tokenContent)[1];
                String forwardNumber = extractTokenField("FWDNUMBER=\\w+", tokenContent)[1];
                if("VOICE".equals(serviceType))
                    targetParam.append("|BSERV:T11");
                else
                if("SDATA".equals(serviceType))
                    targetParam.append("|BSERV:B1F");
                else
                if("FAX".equals(serviceType))
                    targetParam.append("|BSERV:T62");
                if("CFU".equals(forwardType))
                    targetParam.append("|FWDTYPE:CFU");
                else
                if("CFB".equals(forwardType))
                    targetParam.append("|FWDTYPE:CFB");
                else
                if("CFNRY".equals(forwardType))
                    targetParam.append("|FWDTYPE:CFNA");
                else
                if("CFNRC".equals(forwardType))
                    targetParam.append("|FWDTYPE:CFNR");
                targetParam.append("|FWDNUMBER:").append(forwardNumber);
            } else
            if("ACTCBAR".equals(tokenKey))
            {
                // BSERV and BARTYPE are required. For SMS the code depends on the bar type: BAIC
                // or BIRO give T21, and any other type gives T22.
                String serviceType = extractTokenField("BSERV=\\w+", tokenContent)[1];
                String barType = extractTokenField("BARTYPE=\\w+", tokenContent)[1];
                if("VOICE".equals(serviceType))
                    targetParam.append("|BSERV:T11");
                else
                if("SDATA".equals(serviceType))
                    targetParam.append("|BSERV:B1F");
                else
                if("FAX".equals(serviceType))
                    targetParam.append("|BSERV:T62");
                else
                if("SMS".equals(serviceType))
                    if("BAIC".equals(barType) || "BIRO".equals(barType))
                        targetParam.append("|BSERV:T21");
                    else
                        targetParam.append("|BSERV:T22");
                targetParam.append("|BARTYPE:").append(barType);
            } else
            if("FAX".equals(tokenKey))
            {
                // FAX=Y requires FMSISDN.
                String faxMsisdn = extractTokenField("FMSISDN=\\w+", tokenContent)[1];
                targetParam.append("|FMSISDN:").append(faxMsisdn);
            }
        } else
        if("LR".equals(tokenKey))
        {
            // For the value N, only LR, ACTCFWD, ACTCBAR and TCSI get attributes, and deactivating
            // a forward sends no FWDNUMBER. Every other key gets just KEY:N and its suffix.
            array = extractTokenField("VIDEO=N", tokenContent);
            if(array != null)
                targetParam.append("|VIDEO_FLAG:N");
        } else
        if("ACTCFWD".equals(tokenKey))
        {
            String serviceType = extractTokenField("BSERV=\\w+", tokenContent)[1];
            String forwardType = extractTokenField("FWDTYPE=\\w+", tokenContent)[1];
            if("VOICE".equals(serviceType))
                targetParam.append("|BSERV:T11");
            else
            if("SDATA".equals(serviceType))
                targetParam.append("|BSERV:B1F");
            else
            if("FAX".equals(serviceType))
                targetParam.append("|BSERV:T62");
            if("CFU".equals(forwardType))
                targetParam.append("|FWDTYPE:CFU");
            else
            if("CFB".equals(forwardType))
                targetParam.append("|FWDTYPE:CFB");
            else
            if("CFNRY".equals(forwardType))
                targetParam.append("|FWDTYPE:CFNA");
            else
            if("CFNRC".equals(forwardType))
                targetParam.append("|FWDTYPE:CFNR");
        } else
        if("ACTCBAR".equals(tokenKey))
        {
            String serviceType = extractTokenField("BSERV=\\w+", tokenContent)[1];
            String barType = extractTokenField("BARTYPE=\\w+", tokenContent)[1];
            if("VOICE".equals(serviceType))
                targetParam.append("|BSERV:T11");
            else
            if("SDATA".equals(serviceType))
                targetParam.append("|BSERV:B1F");
            else
            if("FAX".equals(serviceType))
                targetParam.append("|BSERV:T62");
            else
            if("SMS".equals(serviceType))
                if("BAIC".equals(barType) || "BIRO".equals(barType))
                    targetParam.append("|BSERV:T21");
                else
                    targetParam.append("|BSERV:T22");
            targetParam.append("|BARTYPE:").append(barType);
        } else
        if("TCSI".equals(tokenKey))
        {
            array = extractTokenField("BTB=\\w+", tokenContent);
            if(array != null)
                if("Y".equals(array[1]))
                    targetParam.append("|BTB_FLAG:Y");
                else
                if("N".equals(array[1]))
                    targetParam.append("|BTB_FLAG:N");
        }
        // The suffix is present for this key, because composeModifyTargetParam skips keys missing
        // from the table it passes in.
        targetParam.append(tokenConfigConstants.get(tokenKey));
    }

    /**
     * LTE counterpart of parseHlrToken for keys in the HSS set. ROAM adds RP, GRP and GRPX here.
     * Services pass through by name, for example BSERV:VOICE, forward types keep their names, so
     * CFNRY stays CFNRY, and the forward number is labelled FTN. The attributes are again searched
     * for across the whole content.
     */
    private static void parseHssToken(StringBuffer targetParam, String tokenKey, String tokenValue, String tokenContent, Map<String, String> tokenConfigConstants)
    {
        String array[] = null;
        targetParam.append(tokenKey).append(":").append(tokenValue);
        if("Y".equals(tokenValue))
        {
            if("ROAM".equals(tokenKey))
            {
                if((array = extractTokenField("\\bRP=\\w+", tokenContent)) != null)
                    targetParam.append("|RP:").append(array[1]);
                if((array = extractTokenField("\\bGRP=\\w+", tokenContent)) != null)
                    targetParam.append("|GRP:").append(array[1]);
                if((array = extractTokenField("\\bGRPX=\\w+", tokenContent)) != null)
                    targetParam.append("|GRPX:").append(array[1]);
            }
            if("TCSI".equals(tokenKey))
            {
                if((array = extractTokenField("BTB=\\w+", tokenContent)) != null)
                    if("Y".equals(array[1]))
                        targetParam.append("|BTB_FLAG:Y");
                    else
                    if("N".equals(array[1]))
                        targetParam.append("|BTB_FLAG:N");
            } else
            if("PRBT".equals(tokenKey))
            {
                // PRBT copies ROU as is; unlike parseHlrToken, there is no mapping and no default.
                if((array = extractTokenField("\\bROU=\\w+", tokenContent)) != null)
                    targetParam.append("|ROU:").append(array[1]);
            } else
            if("SGPRSLTE1".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
                // LTE1QOSP is a separate field. \bQOSP= cannot match inside it, because 1 and Q
                // leave no word boundary between them.
                if((array = extractTokenField("\\bLTE1QOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|LTE1QOSP:").append(array[1]);
            } else
            if("SGPRSLTE2".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
                if((array = extractTokenField("\\bLTE2QOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|LTE2QOSP:").append(array[1]);
            } else
            if("SGPRSLTE3".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
                if((array = extractTokenField("\\bLTE3QOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|LTE3QOSP:").append(array[1]);
            } else
            if("SGPRSLTE4".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
                if((array = extractTokenField("\\bLTE4QOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|LTE4QOSP:").append(array[1]);
            } else
            if("SGPRSLTE7".equals(tokenKey))
            {
                // The SGPRSLTE keys numbered 7 and up carry only QOSP and QOSPX, and 16 and 18
                // carry only QOSP.
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
            } else
            if("SGPRSLTE8".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
            } else
            if("SGPRSLTE9".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
            } else
            if("SGPRSLTE11".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
            } else
            if("SGPRSLTE12".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
            } else
            if("SGPRSLTE13".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
            } else
            if("SGPRSLTE17".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
            } else
            if("SGPRSLTE16".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SGPRSLTE18".equals(tokenKey))
            {
                if((array = extractTokenField("\\bQOSP=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSP:").append(array[1]);
            } else
            if("SETCFWD".equals(tokenKey))
            {
                // FWDNUMBER is required and is sent as FTN.
                String forwardNumber = extractTokenField("FWDNUMBER=\\w+", tokenContent)[1];
                targetParam.append("|FTN:").append(forwardNumber);
            } else
            if("ACTCFWD".equals(tokenKey))
            {
                String serviceType = extractTokenField("BSERV=\\w+", tokenContent)[1];
                String forwardType = extractTokenField("FWDTYPE=\\w+", tokenContent)[1];
                String forwardNumber = extractTokenField("FWDNUMBER=\\w+", tokenContent)[1];
                if("VOICE".equals(serviceType))
                    targetParam.append("|BSERV:VOICE");
                else
                if("SDATA".equals(serviceType))
                    targetParam.append("|BSERV:SDATA");
                else
                if("FAX".equals(serviceType))
                    targetParam.append("|BSERV:FAX");
                if("CFU".equals(forwardType))
                    targetParam.append("|FWDTYPE:CFU");
                else
                if("CFB".equals(forwardType))
                    targetParam.append("|FWDTYPE:CFB");
                else
                if("CFNRY".equals(forwardType))
                    targetParam.append("|FWDTYPE:CFNRY");
                else
                if("CFNRC".equals(forwardType))
                    targetParam.append("|FWDTYPE:CFNRC");
                targetParam.append("|FTN:").append(forwardNumber);
            } else
            if("ACTCBAR".equals(tokenKey))
            {
                String serviceType = extractTokenField("BSERV=\\w+", tokenContent)[1];
                String barType = extractTokenField("BARTYPE=\\w+", tokenContent)[1];
                if("VOICE".equals(serviceType))
                    targetParam.append("|BSERV:VOICE");
                else
                if("SDATA".equals(serviceType))
                    targetParam.append("|BSERV:SDATA");
                else
                if("FAX".equals(serviceType))
                    targetParam.append("|BSERV:FAX");
                else
                if("SMS".equals(serviceType))
                    targetParam.append("|BSERV:SMS");
                targetParam.append("|BARTYPE:").append(barType);
            } else
            if("SGPRSLTEX".equals(tokenKey))
            {
                // SGPRSLTEX takes QOS, COS and QOSPX but not QOSP.
                if((array = extractTokenField("\\bQOS=\\w+", tokenContent)) != null)
                    targetParam.append("|QOS:").append(array[1]);
                if((array = extractTokenField("\\bCOS=\\w+", tokenContent)) != null)
                    targetParam.append("|COS:").append(array[1]);
                if((array = extractTokenField("\\bQOSPX=\\w+", tokenContent)) != null)
                    targetParam.append("|QOSPX:").append(array[1]);
            } else
            if("AMBR".equals(tokenKey))
            {
                // AMBR arrives here as Y, because extractModifyToken turns AMBR=12, 42 or 225 into
                // Y. The number is read back from the content, so AMBR=42 yields
                // AMBR:Y|AMBRVALUE:42.
                if((array = extractTokenField("\\bAMBR=\\w+", tokenContent)) != null)
                    targetParam.append("|AMBRVALUE:").append(array[1]);
            }
        } else
        if("ACTCFWD".equals(tokenKey))
        {
            // On the N side, ACTCFWD still requires BSERV and FWDTYPE but sends no FTN.
            String serviceType = extractTokenField("BSERV=\\w+", tokenContent)[1];
            String forwardType = extractTokenField("FWDTYPE=\\w+", tokenContent)[1];
            if("VOICE".equals(serviceType))
                targetParam.append("|BSERV:VOICE");
            else
            if("SDATA".equals(serviceType))
                targetParam.append("|BSERV:SDATA");
            else
            if("FAX".equals(serviceType))
                targetParam.append("|BSERV:FAX");
            if("CFU".equals(forwardType))
                targetParam.append("|FWDTYPE:CFU");
            else
            if("CFB".equals(forwardType))
                targetParam.append("|FWDTYPE:CFB");
            else
            if("CFNRY".equals(forwardType))
                targetParam.append("|FWDTYPE:CFNRY");
            else
            if("CFNRC".equals(forwardType))
                targetParam.append("|FWDTYPE:CFNRC");
        } else
        if("ACTCBAR".equals(tokenKey))
        {
            String serviceType = extractTokenField("BSERV=\\w+", tokenContent)[1];
            String barType = extractTokenField("BARTYPE=\\w+", tokenContent)[1];
            if("VOICE".equals(serviceType))
                targetParam.append("|BSERV:VOICE");
            else
            if("SDATA".equals(serviceType))
                targetParam.append("|BSERV:SDATA");
            else
            if("FAX".equals(serviceType))
                targetParam.append("|BSERV:FAX");
            else
            if("SMS".equals(serviceType))
                targetParam.append("|BSERV:SMS");
            targetParam.append("|BARTYPE:").append(barType);
        } else
        if("TCSI".equals(tokenKey))
        {
            array = extractTokenField("BTB=\\w+", tokenContent);
            if(array != null)
                if("Y".equals(array[1]))
                    targetParam.append("|BTB_FLAG:Y");
                else
                if("N".equals(array[1]))
                    targetParam.append("|BTB_FLAG:N");
        }
        // The suffix is present for the same reason as in parseHlrToken.
        targetParam.append(tokenConfigConstants.get(tokenKey));
    }

    /**
     * Appends one segment for an IN token. For Y: VIDEO_IN needs VMSISDN, BTB needs BTBPLAN, PABX
     * takes its text from Constants.pabxCosMapping for PABXCOS, BOS_IN, IDBUF and the IDD keys add
     * VIDEO_FLAG:Y on VIDEO=Y, and the RDCF-family keys add a fixed RDCFNUM. For N, those video
     * keys add VIDEO_FLAG:N on VIDEO=N, and BTB still needs BTBPLAN.
     */
    private static void parseInToken(StringBuffer targetParam, String tokenKey, String tokenValue, String tokenContent, Map<String, String> tokenConfigConstants)
    {
        String array[] = null;
        targetParam.append(tokenKey).append(":").append(tokenValue);
        if("Y".equals(tokenValue))
        {
            if("VIDEO_IN".equals(tokenKey))
            {
                String videoMsisdn = extractTokenField("VMSISDN=\\d+", tokenContent)[1];
                targetParam.append("|VMSISDN:").append(videoMsisdn);
            } else
            if("BOS_IN".equals(tokenKey))
            {
                array = extractTokenField("VIDEO=Y", tokenContent);
                if(array != null)
                    targetParam.append("|VIDEO_FLAG:Y");
            } else
            if("BTB".equals(tokenKey))
            {
                String btbPlan = extractTokenField("BTBPLAN=\\w+", tokenContent)[1];
                targetParam.append("|BTBPLAN:").append(btbPlan);
            } else
            if("PABX".equals(tokenKey))
            {
                String pabxCos = extractTokenField("PABXCOS=\\w+", tokenContent)[1];
                targetParam.append(Constants.pabxCosMapping.get(pabxCos));
            } else
            if("IDBUF".equals(tokenKey))
            {
                array = extractTokenField("VIDEO=Y", tokenContent);
                if(array != null)
                    targetParam.append("|VIDEO_FLAG:Y");
            } else
            if("IDD1966".equals(tokenKey))
            {
                array = extractTokenField("VIDEO=Y", tokenContent);
                if(array != null)
                    targetParam.append("|VIDEO_FLAG:Y");
            } else
            if("IDD1966B".equals(tokenKey))
            {
                array = extractTokenField("VIDEO=Y", tokenContent);
                if(array != null)
                    targetParam.append("|VIDEO_FLAG:Y");
            } else
            if("IDD196623".equals(tokenKey))
            {
                array = extractTokenField("VIDEO=Y", tokenContent);
                if(array != null)
                    targetParam.append("|VIDEO_FLAG:Y");
            } else
            if("IDD196623B".equals(tokenKey))
            {
                array = extractTokenField("VIDEO=Y", tokenContent);
                if(array != null)
                    targetParam.append("|VIDEO_FLAG:Y");
            } else
            if("IDD1969B".equals(tokenKey))
            {
                array = extractTokenField("VIDEO=Y", tokenContent);
                if(array != null)
                    targetParam.append("|VIDEO_FLAG:Y");
            } else
            if("IDD196922B".equals(tokenKey))
            {
                array = extractTokenField("VIDEO=Y", tokenContent);
                if(array != null)
                    targetParam.append("|VIDEO_FLAG:Y");
            } else
            if("RDCF".equals(tokenKey))
            {
                // These keys send a constant number that does not come from the token.
                targetParam.append("|RDCFNUM:8521963323232");
            } else
            if("RDCF2".equals(tokenKey))
            {
                targetParam.append("|RDCFNUM:8521963303030");
            } else
            if("CDFRBIS".equals(tokenKey))
            {
                targetParam.append("|RDCFNUM:8521963312525");
            } else
            if("EDFRBIS".equals(tokenKey))
            {
                targetParam.append("|RDCFNUM:8521963312626");
            } else
            if("VRDCF".equals(tokenKey))
            {
                targetParam.append("|RDCFNUM:8521963303232");
            } else
            if("FAX_IN".equals(tokenKey))
            {
                // FAX_IN=Y requires FMSISDN.
                String faxMsisdn = extractTokenField("FMSISDN=\\w+", tokenContent)[1];
                targetParam.append("|FMSISDN:").append(faxMsisdn);
            }
        } else
        if("BOS_IN".equals(tokenKey))
        {
            array = extractTokenField("VIDEO=N", tokenContent);
            if(array != null)
                targetParam.append("|VIDEO_FLAG:N");
        } else
        if("BTB".equals(tokenKey))
        {
            // BTB sends its plan for both Y and N, so BTBPLAN is required either way.
            String btbPlan = extractTokenField("BTBPLAN=\\w+", tokenContent)[1];
            targetParam.append("|BTBPLAN:").append(btbPlan);
        } else
        if("IDBUF".equals(tokenKey))
        {
            array = extractTokenField("VIDEO=N", tokenContent);
            if(array != null)
                targetParam.append("|VIDEO_FLAG:N");
        } else
        if("IDD1966".equals(tokenKey))
        {
            array = extractTokenField("VIDEO=N", tokenContent);
            if(array != null)
                targetParam.append("|VIDEO_FLAG:N");
        } else
        if("IDD1966B".equals(tokenKey))
        {
            array = extractTokenField("VIDEO=N", tokenContent);
            if(array != null)
                targetParam.append("|VIDEO_FLAG:N");
        } else
        if("IDD196623".equals(tokenKey))
        {
            array = extractTokenField("VIDEO=N", tokenContent);
            if(array != null)
                targetParam.append("|VIDEO_FLAG:N");
        } else
        if("IDD196623B".equals(tokenKey))
        {
            array = extractTokenField("VIDEO=N", tokenContent);
            if(array != null)
                targetParam.append("|VIDEO_FLAG:N");
        } else
        if("IDD1969B".equals(tokenKey))
        {
            array = extractTokenField("VIDEO=N", tokenContent);
            if(array != null)
                targetParam.append("|VIDEO_FLAG:N");
        } else
        if("IDD196922B".equals(tokenKey))
        {
            array = extractTokenField("VIDEO=N", tokenContent);
            if(array != null)
                targetParam.append("|VIDEO_FLAG:N");
        }
        targetParam.append(tokenConfigConstants.get(tokenKey));
        // Prints the whole buffer. In composeModifyTargetParam that buffer holds every IN segment
        // built so far, not just this one.
        System.out.println(targetParam);
    }

    /**
     * Appends one segment for a token outside the home-register and IN sets. BIRTHDATE, LANG and
     * the names are read first for every key, using the same name fallback as processCreateAction,
     * even when the branch taken does not use them.
     */
    private static void parseOtherToken(StringBuffer targetParam, String tokenKey, String tokenValue, String tokenContent, Map<String, String> tokenConfigConstants)
    {
        String array[] = null;
        String birthDate = null;
        String language = null;
        String firstName = null;
        String lastName = null;
        String vcmCos = null;
        if((array = extractTokenField("BIRTHDATE=\\w+", tokenContent)) != null)
            birthDate = array[1];
        if((array = extractTokenField("LANG=\\w+", tokenContent)) != null)
            language = array[1];
        if((array = extractTokenField("FIRSTNAME=[^,]+", tokenContent)) != null)
            firstName = array[1].replaceAll("\\$", "#");
        if((array = extractTokenField("LASTNAME=[^,]+", tokenContent)) != null)
            lastName = array[1];
        if(StringUtils.isEmptyString(firstName) && !StringUtils.isEmptyString(lastName))
            firstName = lastName;
        if(StringUtils.isEmptyString(lastName) && !StringUtils.isEmptyString(firstName))
            lastName = firstName;
        targetParam.append(tokenKey).append(":").append(tokenValue);
        if("Y".equals(tokenValue))
        {
            if("VM".equals(tokenKey))
            {
                // VMCOS, a LINENO of 852 plus eight digits, and BIRTHDATE are required.
                // TELEPHONENUMBER is the eight digits after 852, and PIN is the birth date from
                // index 4, so 20000101 gives 0101.
                String vmCos = extractTokenField("VMCOS=\\w+", tokenContent)[1];
                String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).append(Constants.vmCosMapping.get(vmCos)).append("|PIN:").append(birthDate.substring(4)).append("|LANGUAGE:").append(language);
            } else
            if("EUM".equals(tokenKey))
            {
                String vmCos = extractTokenField("VMCOS=\\w+", tokenContent)[1];
                String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).append(Constants.vmCosMapping.get(vmCos)).append("|PIN:").append(birthDate.substring(4));
                if(firstName != null)
                    targetParam.append("|GIVENNAME:").append(firstName);
                if(lastName != null)
                    targetParam.append("|SN:").append(lastName);
                // MAILBOX_PW is the birth date from index 2, so 20000101 gives 000101.
                targetParam.append("|MAILBOX_PW:").append(birthDate.substring(2)).append("|LANGUAGE:").append(language);
            } else
            if("EUMFAX".equals(tokenKey))
            {
                String vmCos = extractTokenField("VMCOS=\\w+", tokenContent)[1];
                String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
                String faxMsisdn = extractTokenField("FMSISDN=\\w+", tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).append(Constants.vmCosMapping.get(vmCos)).append("|PIN:").append(birthDate.substring(4));
                if(firstName != null)
                    targetParam.append("|GIVENNAME:").append(firstName);
                if(lastName != null)
                    targetParam.append("|SN:").append(lastName);
                // FAX_NUMBER drops the first three characters of FMSISDN.
                targetParam.append("|MAILBOX_PW:").append(birthDate.substring(2)).append("|FAX_NUMBER:").append(faxMsisdn.substring(3)).append("|LANGUAGE:").append(language);
            } else
            if("VCM".equals(tokenKey))
            {
                // Without VCMCOS, only a COS chosen by language is sent: F01=1 for en and F01=2
                // otherwise. With VCMCOS, its value becomes the COS and the language moves into
                // LANG as F11=1 or F11=2.
                if((array = extractTokenField("VCMCOS=\\w+", tokenContent)) == null)
                {
                    if(language == null)
                        targetParam.append("|COS:F01=2");
                    else
                    if("en".equals(language))
                        targetParam.append("|COS:F01=1");
                    else
                        targetParam.append("|COS:F01=2");
                } else
                if(language == null)
                    targetParam.append("|COS:F01=" + array[1]).append("|LANG:F11=2");
                else
                if("en".equals(language))
                    targetParam.append("|COS:F01=" + array[1]).append("|LANG:F11=1");
                else
                    targetParam.append("|COS:F01=" + array[1]).append("|LANG:F11=2");
            } else
            if("MSITE".equals(tokenKey))
            {
                // MSPCODE is used when present. Otherwise MSFREE and MSPROFILE are required, and
                // the profile loses its first two characters, so MSPROFILE=AB123 gives pcodes:123.
                if((array = extractTokenField("MSPCODE=\\w+", tokenContent)) != null)
                {
                    targetParam.append("|pcodes:").append(array[1]);
                } else
                {
                    String msFree = extractTokenField("MSFREE=\\w+", tokenContent)[1];
                    String msProfile = extractTokenField("MSPROFILE=\\w+", tokenContent)[1].substring(2);
                    targetParam.append("|count:").append(msFree).append("|pcodes:").append(msProfile);
                }
            } else
            if("SIACTION".equals(tokenKey))
            {
                // With SIPROFILE only the profile id is sent. Without it, SIID is required and is
                // sent along with the language, which may be null.
                if((array = extractTokenField("SIPROFILE=\\w+", tokenContent)) == null)
                {
                    array = extractTokenField("SIID=\\w+", tokenContent);
                    targetParam.append("|siid:").append(array[1]).append("|language:").append(language);
                } else
                {
                    targetParam.append("|profileid:").append(array[1]);
                }
            } else
            if("ALTACTION".equals(tokenKey))
            {
                // ALTACTION=Y always sets ALERTS_FLAG:Y; ALTPROFILE and ALTCODE are optional.
                targetParam.append("|ALERTS_FLAG:Y");
                if((array = extractTokenField("ALTPROFILE=\\w+", tokenContent)) != null)
                    targetParam.append("|ALTPROFILE:").append(array[1]);
                if((array = extractTokenField("ALTCODE=\\w+", tokenContent)) != null)
                    targetParam.append("|ALTCODE:").append(array[1]);
            } else
            if("MVRROU".equals(tokenKey))
            {
                // MVRCOS, BR_NO and ACCNUMBER are required. The first character of MVRCOS becomes
                // sub_type and the rest is parsed as an integer, so MVRCOS=A05 gives sub_type:A
                // and cos:5. A rest that is not numeric throws NumberFormatException.
                array = extractTokenField("MVRCOS=\\w+", tokenContent);
                String sub_type = array[1].substring(0, 1);
                Integer cos = Integer.valueOf(array[1].substring(1));
                array = extractTokenField("BR_NO=\\w+", tokenContent);
                String br_no = array[1];
                array = extractTokenField("ACCNUMBER=\\w+", tokenContent);
                String cust_id = array[1];
                targetParam.append("|sub_type:").append(sub_type).append("|cos:").append(cos).append("|br_no:").append(br_no).append("|cust_id:").append(cust_id);
            } else
            if("CHGMSGLANG".equals(tokenKey))
            {
                // CHGMSGLANG and CHGMSGNAME send the eight digits after 852 together with the
                // language or names read at the top.
                String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).append("|LANGUAGE:").append(language);
            } else
            if("CHGMSGNAME".equals(tokenKey))
            {
                String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).append("|GIVENNAME:").append(firstName).append("|SN:").append(lastName);
            } else
            if("RESETVMPWD".equals(tokenKey))
            {
                // Both resets use the last four digits of the line number, taken by substring(7)
                // of 852 plus eight digits, as the new value.
                String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).append("|PIN:").append(msisdn.substring(7));
            } else
            if("RESETMAILBOXPWD".equals(tokenKey))
            {
                String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).append("|MAILBOX_PW:").append(msisdn.substring(7));
            } else
            if("UNLOCKVMPWD".equals(tokenKey))
            {
                String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3));
            } else
            if("PRBT_HELLORING".equals(tokenKey))
            {
                // PRBTPLAN is required and MEDIUM defaults to FRONTLINE. The pattern \bLTE=Y
                // already contains the Y, so any match reports networktype:LTE.
                String prbtplan = extractTokenField("PRBTPLAN=\\w+", tokenContent)[1];
                String medium = "FRONTLINE";
                if((array = extractTokenField("MEDIUM=\\w+", tokenContent)) != null)
                    medium = array[1];
                targetParam.append("|action:ADD|cardtype:0|svctype:PRBT");
                targetParam.append("|plan:").append(prbtplan).append("|medium:").append(medium);
                if((array = extractTokenField("\\bLTE=Y", tokenContent)) != null && "Y".equals(array[1]))
                    targetParam.append("|networktype:LTE");
                else
                    targetParam.append("|networktype:3G");
            } else
            if("HRBT_HELLORING".equals(tokenKey))
            {
                String medium = "FRONTLINE";
                if((array = extractTokenField("MEDIUM=\\w+", tokenContent)) != null)
                    medium = array[1];
                targetParam.append("|action:ADD|cardtype:0|svctype:HRBT").append("|medium:").append(medium);
                if((array = extractTokenField("\\bLTE=Y", tokenContent)) != null && "Y".equals(array[1]))
                    targetParam.append("|networktype:LTE");
                else
                    targetParam.append("|networktype:3G");
                // HRBT adds lang, reason and provseq only when those fields are present; REASON
                // and PROVSEQ copy the raw text up to the next comma.
                if(language != null)
                    targetParam.append("|lang:").append(language);
                if((array = extractTokenField("REASON=[^,]+", tokenContent)) != null)
                    targetParam.append("|reason:").append(array[1]);
                if((array = extractTokenField("PROVSEQ=[^,]+", tokenContent)) != null)
                    targetParam.append("|provseq:").append(array[1]);
            }
        } else
        if("SIACTION".equals(tokenKey))
        {
            // Deactivation side. SIACTION sends siid and language only when SIID is present, and
            // ALTACTION sends ALERTS_FLAG:N only on ALERTS=N.
            array = extractTokenField("SIID=\\w+", tokenContent);
            if(array != null)
                targetParam.append("|siid:").append(array[1]).append("|language:").append(language);
        } else
        if("ALTACTION".equals(tokenKey))
        {
            array = extractTokenField("ALERTS=N", tokenContent);
            if(array != null)
                targetParam.append("|ALERTS_FLAG:N");
            if((array = extractTokenField("ALTPROFILE=\\w+", tokenContent)) != null)
                targetParam.append("|ALTPROFILE:").append(array[1]);
            if((array = extractTokenField("ALTCODE=\\w+", tokenContent)) != null)
                targetParam.append("|ALTCODE:").append(array[1]);
        } else
        if("VM".equals(tokenKey))
        {
            // VM, EUM and EUMFAX send only the telephone number when deactivated, so they still
            // need a LINENO of 852 plus eight digits.
            String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
            targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3));
        } else
        if("EUM".equals(tokenKey))
        {
            String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
            targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3));
        } else
        if("EUMFAX".equals(tokenKey))
        {
            String msisdn = extractTokenField("LINENO=852[0-9]{8}", tokenContent)[1];
            targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3));
        } else
        if("MSITE".equals(tokenKey))
        {
            // For MSITE=N, MSPCODE is required.
            String pcodes = extractTokenField("MSPCODE=\\w+", tokenContent)[1];
            targetParam.append("|pcodes:").append(pcodes);
        } else
        if("MVRROU".equals(tokenKey))
        {
            // Deactivating MVRROU needs the same three fields as activating it and adds
            // action:DEL.
            array = extractTokenField("MVRCOS=\\w+", tokenContent);
            String sub_type = array[1].substring(0, 1);
            Integer cos = Integer.valueOf(array[1].substring(1));
            array = extractTokenField("BR_NO=\\w+", tokenContent);
            String br_no = array[1];
            array = extractTokenField("ACCNUMBER=\\w+", tokenContent);
            String cust_id = array[1];
            targetParam.append("|action:DEL").append("|sub_type:").append(sub_type).append("|cos:").append(cos).append("|br_no:").append(br_no).append("|cust_id:").append(cust_id);
        } else
        if("OTA".equals(tokenKey))
        {
            // OTA sends VCMCOS only when present and not empty.
            array = extractTokenField("VCMCOS=\\w+", tokenContent);
            if(array != null)
            {
                vcmCos = array[1];
                if(vcmCos != null && !vcmCos.equals(""))
                    targetParam.append("|VCMCOS:").append(vcmCos);
            }
        } else
        if("PRBT_HELLORING".equals(tokenKey))
        {
            String prbtplan = extractTokenField("PRBTPLAN=\\w+", tokenContent)[1];
            String medium = "FRONTLINE";
            if((array = extractTokenField("MEDIUM=\\w+", tokenContent)) != null)
                medium = array[1];
            // The ringback deactivations mirror the activations, with action:DEL.
            targetParam.append("|action:DEL|cardtype:0|svctype:PRBT");
            targetParam.append("|plan:").append(prbtplan).append("|medium:").append(medium);
            if((array = extractTokenField("\\bLTE=Y", tokenContent)) != null && "Y".equals(array[1]))
                targetParam.append("|networktype:LTE");
            else
                targetParam.append("|networktype:3G");
        } else
        if("HRBT_HELLORING".equals(tokenKey))
        {
            String medium = "FRONTLINE";
            if((array = extractTokenField("MEDIUM=\\w+", tokenContent)) != null)
                medium = array[1];
            targetParam.append("|action:DEL|cardtype:0|svctype:HRBT").append("|medium:").append(medium);
            if((array = extractTokenField("\\bLTE=Y", tokenContent)) != null && "Y".equals(array[1]))
                targetParam.append("|networktype:LTE");
            else
                targetParam.append("|networktype:3G");
            if(language != null)
                targetParam.append("|lang:").append(language);
            if((array = extractTokenField("REASON=[^,]+", tokenContent)) != null)
                targetParam.append("|reason:").append(array[1]);
            if((array = extractTokenField("PROVSEQ=[^,]+", tokenContent)) != null)
                targetParam.append("|provseq:").append(array[1]);
        }
        // The suffix is present for the same reason as in parseHlrToken.
        targetParam.append(tokenConfigConstants.get(tokenKey));
    }

    /**
     * Reads HGC_TOKEN_CONFIG once, leaving out rows whose PSNETCODE is PARENT, into six maps keyed
     * 2G, 3G, LTE, 3GHLR, IN and HSS. The 2G, 3G and LTE maps hold, for each TokenMask, the suffix
     * |PsNetCode:<code>|PsServiceType:<n>; that closes every segment for that token. The 3GHLR, IN
     * and HSS maps map each mask to itself and serve as membership sets.
     */
    public static Map<String, Map<String, String>> retrieveTokenConfigFromDb(Connection connection)
        throws SQLException
    {
        Map<String, Map<String, String>> tokenConfig = new HashMap();
        Map<String, String> tokenConfig_2g = new HashMap();
        Map<String, String> tokenConfig_3g = new HashMap();
        Map<String, String> tokenConfig_lte = new HashMap();
        Map<String, String> tokenConfig_3ghlr = new HashMap();
        Map<String, String> tokenConfig_hss = new HashMap();
        Map<String, String> tokenConfig_in = new HashMap();
        ResultSet resultSet = null;
        Statement statement = null;
        try
        {
            statement = connection.createStatement();
            // Columns 4 to 6 are the 2G, 3G and LTE flags, and each counts only when it equals 1,
            // so one row can land in several maps. For a mask that repeats, the last row in
            // TOKENID order wins.
            for(resultSet = statement.executeQuery("SELECT TokenMask, PsNetCode, PsServiceType, Is2gService, Is3gService, IsLteService  FROM HGC_TOKEN_CONFIG WHERE PSNETCODE <> 'PARENT' order by TOKENID "); resultSet.next();)
            {
                if(resultSet.getInt(4) == 1)
                    tokenConfig_2g.put(resultSet.getString(1), "|PsNetCode:" + resultSet.getString(2) + "|PsServiceType:" + resultSet.getInt(3) + ";");
                if(resultSet.getInt(5) == 1)
                {
                    tokenConfig_3g.put(resultSet.getString(1), "|PsNetCode:" + resultSet.getString(2) + "|PsServiceType:" + resultSet.getInt(3) + ";");
                    // 3GHLR and IN membership come only from rows flagged for 3G, and HSS
                    // membership only from rows flagged for LTE. An IN row flagged only for LTE
                    // therefore enters the LTE map but not the IN set.
                    if("3GHLR".equals(resultSet.getString(2)))
                        tokenConfig_3ghlr.put(resultSet.getString(1), resultSet.getString(1));
                    else
                    if("IN".equals(resultSet.getString(2)))
                        tokenConfig_in.put(resultSet.getString(1), resultSet.getString(1));
                }
                if(resultSet.getInt(6) == 1)
                {
                    tokenConfig_lte.put(resultSet.getString(1), "|PsNetCode:" + resultSet.getString(2) + "|PsServiceType:" + resultSet.getInt(3) + ";");
                    if("HSS".equals(resultSet.getString(2)))
                        tokenConfig_hss.put(resultSet.getString(1), resultSet.getString(1));
                }
            }

        }
        finally
        {
            try
            {
                // Errors from close are ignored, as in composeJuniperAAATargetParam.
                if(resultSet != null)
                    resultSet.close();
                if(statement != null)
                    statement.close();
            }
            catch(Exception e) { }
        }
        // All six keys are present even when a map is empty, so callers can call keySet() on the
        // result of get without a null check.
        tokenConfig.put("2G", tokenConfig_2g);
        tokenConfig.put("3G", tokenConfig_3g);
        tokenConfig.put("LTE", tokenConfig_lte);
        tokenConfig.put("3GHLR", tokenConfig_3ghlr);
        tokenConfig.put("IN", tokenConfig_in);
        tokenConfig.put("HSS", tokenConfig_hss);
        return tokenConfig;
    }

    /**
     * Turns each matching flag pair into a normalised key with a Y/N-style value, in order of
     * appearance, and adds alias keys so that one flag can drive several segments.
     */
    private static Map<String, String> extractModifyToken(String regex, String tokenContent)
    {
        Map<String, String> keyValue = new LinkedHashMap();
        Pattern pattern = Pattern.compile(regex);
        for(Matcher matcher = pattern.matcher(tokenContent); matcher.find();)
        {
            String pair[] = matcher.group().split("=");
            String key = pair[0];
            String value = pair[1];
            // SMSMO and SMSMT are renamed XSMO and XSMT with the value inverted, so SMSMO=Y
            // becomes XSMO=N.
            if("SMSMO".equals(key))
            {
                key = "XSMO";
                if("Y".equals(value))
                    value = "N";
                else
                if("N".equals(value))
                    value = "Y";
            } else
            if("SMSMT".equals(key))
            {
                key = "XSMT";
                if("Y".equals(value))
                    value = "N";
                else
                if("N".equals(value))
                    value = "Y";
            }
            // Values other than Y and N: A becomes Y and D becomes N. ACTION pairs name the
            // feature in their value, so ACTION=ACTCFWD becomes ACTCFWD=Y and ACTION=DEACFWD
            // becomes ACTCFWD=N. PSD=DISABLED and ENABLED become N and Y, and AMBR=12, 42 or 225
            // becomes Y.
            if(!"Y".equals(value) && !"N".equals(value))
            {
                if("A".equals(value))
                    value = "Y";
                else
                if("D".equals(value))
                    value = "N";
                if("ACTION".equals(key))
                {
                    key = value;
                    value = value.substring(0, 3);
                    if("ACT".equals(value))
                        value = "Y";
                    else
                    if("DEA".equals(value))
                    {
                        key = key.replace("DEA", "ACT");
                        value = "N";
                    }
                }
                if("PSD".equals(key))
                    if("DISABLED".equals(value))
                        value = "N";
                    else
                    if("ENABLED".equals(value))
                        value = "Y";
                if("AMBR".equals(key) && ("12".equals(value) || "42".equals(value) || "225".equals(value)))
                    value = "Y";
            }
            // CIDDA is also recorded as OCSI, just before CIDDA itself.
            if("CIDDA".equals(key))
                keyValue.put("OCSI", value);
            // When a key is written again, LinkedHashMap keeps its first position but takes the
            // newest value. ROAM and BTB both write TCSI, so whichever of those pairs comes later
            // sets TCSI.
            keyValue.put(key, value);
            // VIDEO also sets UUS1 and VIDEO_IN, and ROAM sets TCSI and PPAID_OCSI. EUMFAX sets
            // FAX and FAX_IN, plus OCCF_FAX only for Y. The remaining aliases map one key to one
            // key. An alias yields a segment only when the network's table contains it.
            if("VIDEO".equals(key))
            {
                keyValue.put("UUS1", value);
                keyValue.put("VIDEO_IN", value);
                continue;
            }
            if("BOS".equals(key))
            {
                keyValue.put("BOS_IN", value);
                continue;
            }
            if("ROAM".equals(key))
            {
                keyValue.put("TCSI", value);
                keyValue.put("PPAID_OCSI", value);
                continue;
            }
            if("BTB".equals(key))
            {
                keyValue.put("TCSI", value);
                continue;
            }
            if("MVRROU".equals(key))
            {
                keyValue.put("MVR", value);
                continue;
            }
            if("EUMFAX".equals(key))
            {
                keyValue.put("FAX", value);
                keyValue.put("FAX_IN", value);
                if("Y".equals(value))
                    keyValue.put("OCCF_FAX", value);
                continue;
            }
            if("SGPRSPDP4".equals(key))
            {
                keyValue.put("3GPTT", value);
                continue;
            }
            if("VCM".equals(key))
            {
                keyValue.put("OTA", value);
                continue;
            }
            if("PRBTX".equals(key))
            {
                keyValue.put("PRBT_HELLORING", value);
                continue;
            }
            if("HRBT".equals(key))
                keyValue.put("HRBT_HELLORING", value);
            else
            if("VOLTE".equals(key))
                keyValue.put("VOLTE_HSS", value);
        }

        return keyValue;
    }

    /**
     * Reorders the pairs by PRIORITY from HGC_TOKEN_CONFIG, highest first. It uses only rows for
     * LTE when the content has LTE=Y, and rows for 3G otherwise. Keys the query does not return
     * are dropped. When there are no keys, or the query returns no row, the input map is returned
     * unchanged.
     */
    private static Map<String, String> sortTokenFields(Connection connection, Map<String, String> keyValue, String tokenContent)
        throws SQLException
    {
        Map<String, String> sortedKeyValue = new LinkedHashMap();
        StringBuilder query = new StringBuilder();
        List<String> list = new ArrayList();
        String array[] = null;
        query.append("SELECT TokenMask FROM HGC_TOKEN_CONFIG WHERE PSNETCODE <> 'PARENT' ");
        if((array = extractTokenField("\\bLTE=Y", tokenContent)) != null && "Y".equals(array[1]))
            query.append("AND ISLTESERVICE=1 ");
        else
            query.append("AND IS3GSERVICE=1 ");
        Iterator<String> keyIterator = keyValue.keySet().iterator();
        if(keyIterator.hasNext())
        {
            query.append("AND TokenMask in ('").append(keyIterator.next()).append("'");
            while(keyIterator.hasNext())
                query.append(", '").append(keyIterator.next()).append("'");
            // Masks with equal priority come back in whatever order the database returns them.
            query.append(") ").append("order by PRIORITY desc");
            ResultSet resultSet = null;
            Statement statement = null;
            try
            {
                statement = connection.createStatement();
                for(resultSet = statement.executeQuery(query.toString()); resultSet.next();)
                    list.add(resultSet.getString(1));

            }
            finally
            {
                try
                {
                    if(resultSet != null)
                        resultSet.close();
                    if(statement != null)
                        statement.close();
                }
                catch(Exception e) { }
            }
        }
        if(list.size() != 0)
        {
            for(Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                String sortedKey = (String)iterator.next();
                // Each value is taken from the input map by mask; a mask returned twice is stored
                // once.
                sortedKeyValue.put(sortedKey, keyValue.get(sortedKey));
            }

        } else
        {
            sortedKeyValue = keyValue;
        }
        return sortedKeyValue;
    }

    /**
     * Returns the first match of regex split at each =, so LINENO=\d+ on ...,LINENO=123,... gives
     * {LINENO, 123}, and \bLTE=Y gives {LTE, Y}. Returns null when nothing matches, which is why
     * reading [1] for a required field throws when the field is missing. A matched value that
     * itself contains = is cut at that = in [1].
     */
    public static String[] extractTokenField(String regex, String tokenContent)
    {
        String keyValue[] = null;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(tokenContent);
        if(matcher.find())
        {
            String keyValuePair = matcher.group();
            keyValue = keyValuePair.split("=");
        }
        return keyValue;
    }

    /**
     * Splits the first PCRFCMD value into commands at ; and each command at | into up to six
     * positions: PCRF, PCRFTYPE, PCRFSERV, PCRFSTART, PCRFEND and PCRFMASTER.
     * PCRFCMD=Y|FUP|S1;N|GROUP gives CMD_0 {PCRF=Y, PCRFTYPE=FUP, PCRFSERV=S1} and CMD_1 {PCRF=N,
     * PCRFTYPE=GROUP}. An empty position is stored as null, and trailing positions that are
     * missing are not stored. Without a match the map is empty.
     */
    private static Map<String, Map<String, String>> extractKnoxCommandToken(String regex, String tokenContent)
    {
        Map<String, String> rtnValues = null;
        Map<String, Map<String, String>> tokensets = new HashMap();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(tokenContent);
        int i = 0;
        String cmdarr[] = null;
        // param is reused across commands. Each position is written before it is read, so values
        // do not carry over from one command to the next.
        String param[] = new String[6];
        String keyValue = null;
        String cmdValue = null;
        int str_index = 0;
        int index = 0;
        String temp_str = null;
        String delm = "|";
        if(matcher.find())
        {
            keyValue = matcher.group();
            // The value is read again from the matched text; as in extractTokenField, a command
            // holding = would be cut there.
            cmdValue = extractTokenField("PCRFCMD=[^,]+", keyValue)[1];
            System.out.println("cmdValue:" + cmdValue);
            cmdarr = cmdValue.split(";");
        }
        if(cmdarr != null && cmdarr.length > 0)
        {
            for(i = 0; i < cmdarr.length; i++)
            {
                rtnValues = new LinkedHashMap();
                // A | is appended so the last position also ends in a delimiter. Each step cuts
                // one position off the front: Y|FUP| yields Y, then FUP, then finds no further |
                // and stores no more keys.
                temp_str = cmdarr[i] + "|";
                index = 0;
                if((str_index = StringToken(temp_str, delm)) != -1)
                {
                    param[index] = temp_str.substring(0, str_index);
                    if(param[index].length() == 0)
                        param[index] = null;
                    rtnValues.put("PCRF", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                index = 1;
                if((str_index = StringToken(temp_str, delm)) != -1)
                {
                    param[index] = temp_str.substring(0, str_index);
                    if(param[index].length() == 0)
                        param[index] = null;
                    rtnValues.put("PCRFTYPE", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                index = 2;
                if((str_index = StringToken(temp_str, delm)) != -1)
                {
                    param[index] = temp_str.substring(0, str_index);
                    if(param[index].length() == 0)
                        param[index] = null;
                    rtnValues.put("PCRFSERV", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                index = 3;
                if((str_index = StringToken(temp_str, delm)) != -1)
                {
                    param[index] = temp_str.substring(0, str_index);
                    if(param[index].length() == 0)
                        param[index] = null;
                    rtnValues.put("PCRFSTART", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                index = 4;
                if((str_index = StringToken(temp_str, delm)) != -1)
                {
                    param[index] = temp_str.substring(0, str_index);
                    if(param[index].length() == 0)
                        param[index] = null;
                    rtnValues.put("PCRFEND", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                index = 5;
                if((str_index = StringToken(temp_str, delm)) != -1)
                {
                    param[index] = temp_str.substring(0, str_index);
                    if(param[index].length() == 0)
                        param[index] = null;
                    rtnValues.put("PCRFMASTER", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                // The keys use the command's index, so the map holds CMD_0 up to CMD_n-1 without
                // gaps.
                tokensets.put("CMD_" + i, rtnValues);
            }

            return tokensets;
        } else
        {
            return tokensets;
        }
    }

    /**
     * Returns the position of the first delimiter, or -1 when there is none; the caller stops
     * taking positions on -1.
     */
    private static int StringToken(String token, String delimiter)
    {
        int str_index = 0;
        str_index = token.indexOf(delimiter);
        return str_index;
    }

    /**
     * Harness that builds maps in the shape retrieveTokenConfigFromDb returns. Each assignment to
     * test replaces the previous one, so only the last string is used. It is validated with a null
     * connection, searched for SGPRSPDPB, and a separate content is passed through parseInToken.
     */
    public static void main(String args[])
        throws SQLException
    {
        Map<String, String> map = new HashMap();
        map.put("AUC", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("POSTPAID", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("POSTPAID_IN", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("BIS", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("BIS_IN", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("CCV", "|PsNetCode:CCV|PsServiceType:34;");
        map.put("NESP", "|PsNetCode:NESP|PsServiceType:34;");
        map.put("EUM", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("MMS", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("VIDEO", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("VIDEO_IN", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("CWCH", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("CFWBUNDLE", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("CLIP", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("MPTY", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("XSMO", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("XSMT", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("ALTACTION", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("VCM", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("CE_PAGING", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("ACTCFWD", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("ACTCBAR", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("MTC", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("IDD", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("ROAM", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("SGPRSPDP7", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("CALLBAR", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("SETCFWD", "|PsNetCode:XXXX|PsServiceType:34;");
        map.put("UPCC", "|PsNetCode:UPCC|PsServiceType:89;");
        map.put("ENQUIRY_HSS", "|PsNetCode:HSS|PsServiceType:78;");
        map.put("MVPN", "|PsNetCode:JUNIPERAAA|PsServiceType:126;");
        Map<String, String> hlrtokens = new HashMap();
        hlrtokens.put("ACTCFWD", "ACTCFWD");
        hlrtokens.put("AUC", "AUC");
        hlrtokens.put("POSTPAID", "POSTPAID");
        hlrtokens.put("BIS", "BIS");
        hlrtokens.put("VIDEO", "VIDEO");
        hlrtokens.put("CWCH", "CWCH");
        hlrtokens.put("CFWBUNDLE", "CFWBUNDLE");
        hlrtokens.put("SETCFWD", "SETCFWD");
        hlrtokens.put("MPTY", "MPTY");
        hlrtokens.put("XSMO", "XSMO");
        hlrtokens.put("XSMT", "XSMT");
        hlrtokens.put("MTC", "MTC");
        hlrtokens.put("ACTCFWD", "ACTCFWD");
        hlrtokens.put("ACTCBAR", "ACTCBAR");
        hlrtokens.put("IDD", "IDD");
        hlrtokens.put("ROAM", "ROAM");
        hlrtokens.put("SGPRSPDP7", "SGPRSPDP7");
        hlrtokens.put("CALLBAR", "CALLBAR");
        hlrtokens.put("CLIP", "CLIP");
        Map<String, String> intokens = new HashMap();
        intokens.put("VIDEO_IN", "VIDEO_IN");
        intokens.put("BIS_IN", "BIS_IN");
        intokens.put("POSTPAID_IN", "POSTPAID_IN");
        Map<String, Map<String, String>> constants = new HashMap();
        constants.put("3G", map);
        constants.put("LTE", map);
        constants.put("3GHLR", hlrtokens);
        constants.put("HSS", hlrtokens);
        constants.put("IN", intokens);
        String test = null;
        test = "000000000000000000G21004002LOCKKEY=85290000001,PACKAGE=SV ,LINENO= ,VMSISDN=852197190000001,IMSI=4540300000000001,USERNAME=85290000001,FIRSTNAME=3G 64K $48 ROAM R12 GP601P CTY,LASTNAME=.,BIRTHDATE=20000101,GENDER=M,LANG=zh,MOBILETYPE=Dev1234,HSPWD=00000000,ACCNUMBER=10000001";
        test = "000000000000000000G21004002LOCKKEY=85290000002,LINENO=85290000002,PACKAGE=I4 ,VMSISDN=852197190000002,IMSI=454030000000002,USERNAME=85290000002,FIRSTNAME=IITO-TESTING,LASTNAME=.,BIRTHDATE=20000101,GENDER=M,LANG=zh,MOBILETYPE=Dev1234,LTE=Y,FOREIGN=N";
        test = "00100MCS3 00003526G11002001LOCKKEY=85290000003,LINENO=85290000003,PRBT=Y,WIFI=Y,IMSI=454030000000003";
        test = "00334 CSS100000006G91002002LOCKKEY=85290000004,LINENO=85290000004,IMSI=454030000000004,USERNAME=85290000004,EUM=Y,VMCOS=01,VMSISDN=852197190000004,FIRSTNAME=90000004_,LASTNAME=90000004,BIRTHDATE=00000000,LANG=en,GENDER=M,MOBILETYPE=Dev1234,CWCH=Y,MTC=Y,SGPRSPDPM=Y,IDD=Y,ROAM=Y,CFWBUNDLE=Y,VIDEO=Y,CLIP=Y,MPTY=Y,MMS=Y,CALLBAR=Y,SMSMO=Y,SMSMT=Y,WIFI=Y";
        test = "00277OP6  00003546G11004001LOCKKEY=85290000005,LINENO=85290000005,PAGINGNUMBER=90000005,ACTION_PACKET=01CSS  00035828760090000005R71790000005        C1111      0000      24000101N0000000000000000000000000000              000000000000000000";
        test = "00170NMT2 03131874G11002001LOCKKEY=85290000006,LINENO=85290000006,IMSI=454030000000006,ALTACTION=A,ATID=10040,ATNAME=Mark Six Result,CATNAME=Mark6English,FCATNAME=/SampleAlerts/News/Mark6,KEYWORDS=Mark Six,ALTFORMAT=MMS";
        test = "00135NMT2 03270063G11002001LOCKKEY=85290000006,LINENO=85290000006,IMSI=454030000000006,ALTACTION=D,USRATID=7200229,ATID=7200229";
        test = "000000000000000000G21002002LOCKKEY=85290000007,LINENO=85290000007,VCM=C,VMSISDN=852197190000007,IMSI=454030000000007,USERNAME=85290000007";
        test = "00155RCF0210000142G11002001BSERV=VOICE,IMSI=454030000000008,LINENO=85290000008,LOCKKEY=85290000008,LTE=N,FWDTYPE=CFU,FWDNUMBER=8521963323232,ACTION=ACTCFWD";
        test = "00277MCS2 00003546G11004001LOCKKEY=85290000006,LINENO=85290000006,PAGINGNUMBER=90000006,ACTION_PACKET=01CSS       00035828770090000005R71790000005        C1111      0000      24000101N0000000000000000000000000000              00000000000000000000                 YN     NS000NN";
        test = "00277MCS2 00003546G11001001LOCKKEY=85290000006,LINENO=85290000006,PAGINGNUMBER=90000006,ACTION_PACKET=13CSS       00035828760090000005R72790000005        C1111      0000      24000101N0000000000000000000000000000            Y 00000000000000000000                 YN     NS000NN";
        test = "00365MCS2 00003552G11004001LOCKKEY=85290000009,LINENO=85290000009,IMSI=454030000000009,PACKAGE=BIS,LANG=zh,FWDNUMBER=852191790000009,USERNAME=85290000009,PAGINGNUMBER=90000009,ACTION_PACKET=01CSS       00035828770090000005R71790000005        C1111      0000      24000101N0000000000000000000000000000              00000000000000000000                 YN     NS000NN";
        test = "00310MCS2 00003549G11001001LOCKKEY=85290000009,LINENO=85290000009,IMSI=454030000000009,ACCSTATUS=P,PAGINGNUMBER=90000009,LTE=Y,ACTION_PACKET=13CSS       00035828760090000005R72790000005        C1111      0000      24000101N0000000000000000000000000000            Y 00000000000000000000                 YN     NS000NN";
        test = "00128 CSS100000002G91009002LOCKKEY=85290000010,LINENO=85290000010,IMSI=454044000000010,NEWIMSI=460010000000010,AUCACT=N,COREIN=N,LTE=Y";
        test = "00327MCS2 00000005G91002002LOCKKEY=85290000011,LINENO=85290000011,IMSI=454030000000011,USERNAME=85290000011,VMSISDN=852197190000011,FIRSTNAME=90000011,LASTNAME=90000011,BIRTHDATE=00000000,LANG=en,GENDER=M,MOBILETYPE=Dev1234,CWCH=Y,MTC=Y,SGPRSPDP7=Y,IDD=Y,ROAM=Y,CFWBUNDLE=Y,VIDEO=Y,CLIP=Y,MPTY=Y,MMS=Y,CALLBAR=Y,SMSMO=Y,SMSMT=Y,LTE=Y";
        test = "000000000000000000G21004002LOCKKEY=85290000006,PACKAGE=SV ,LINENO=85290000006,VMSISDN=852197190000006,IMSI=454030000000006,USERNAME=85290000006,FIRSTNAME=3G 64K $48 ROAM R12 GP601P CTY,LASTNAME=.,BIRTHDATE=20000101,GENDER=M,LANG=zh,MOBILETYPE=Dev1234,HSPWD=00000000,ACCNUMBER=10000001,LTE=Y,VIDEO=Y";
        test = "00343MCS2 00003614G11004001LOCKKEY=85290000006,LINENO=85290000006,PACKAGE=T81,VMSISDN=852197190000006,IMSI=454030000000006,USERNAME=85290000006,FIRSTNAME=SAMPLE COMPANY LTD,LASTNAME=.,BIRTHDATE=20000101,GENDER=M,LANG=en,MOBILETYPE=Dev1234,HSPWD=00000000,ACCNUMBER=10000002";
        test = "00277MCS3 01543590G11004001LOCKKEY=85290000006,LINENO=85290000006,PAGINGNUMBER=90000005,ACTION_PACKET=01CSS 00035828980090000005R71790000005 C1111 0000 24000101N0000000000000000000000000000 00000000000000000000 YN NS000NN";
        test = "000000000000000000G11002000LOCKKEY=85290000006,LTE=Y,IMSI=454030000000009,LINENO=85290000011,ACTION=ACTCFWD,FWDTYPE=CFU,BSERV=VOICE,FWDNUMBER=85290000006";
        test = "000000000000000000G11004000LOCKKEY=85290000006,LTE=Y,PACKAGE=IX ,IMSI=454030000000002,LINENO=85290000009,LANG=en,VIDEO=Y,VMSISDN=852197190000009,FIRSTNAME=85290000009,LASTNAME=85290000009";
        test = "000000000000000000G11002000LOCKKEY=85290000006,LTE=Y,IMSI=454030000000009,LINENO=85290000011,SETCFWD=N,FORCE=Y";
        test = "00265MCS3 00000017G21002002LOCKKEY=85290000006,LINENO=85290000006,IDD1969B=Y,VMSISDN=852197190000006,IMSI=454030000000006,USERNAME=85290000006,FIRSTNAME=SAMPLE,LASTNAME=USER,BIRTHDATE=20000101,GENDER=M,LANG=zh,HSPWD=00000000,ACCNUMBER=10000003,MOBILETYPE=Dev1234";
        test = "000000000000000000G11001000LOCKKEY=<imsi>,LTE=Y,IMSI=<imsi>,LINENO=852<Line Number>,ACCSTATUS=P";
        test = "00265MCS3 00000017G21002002LOCKKEY=85290000006,LINENO=85290000006,LTE=Y,PCRF=Y,PCRFTYPE=FUP,PCRFSERV=Post_Loc_basic,IDD1969B=Y,VMSISDN=852197190000006,IMSI=454030000000006,USERNAME=85290000006,FIRSTNAME=SAMPLE,LASTNAME=USER,BIRTHDATE=20000101,GENDER=M,LANG=zh,HSPWD=00000000,ACCNUMBER=10000003,MOBILETYPE=Dev1234";
        test = "00083MCS3 00000000G11010001LOCKKEY=454030000000012,IMSI=454030000000012,ENQUIRY=HSS";
        test = "00077MCS3 00000000G11010001LOCKKEY=85290000012,LINENO=85290000012,ENQUIRY=HSS";
        test = "00083MCS3 00000000G11010001LOCKKEY=454030000000014,IMSI=454030000000014,ENQUIRY=HSS";
        test = "000000000000000000G91009001LOCKKEY=85290000013,FOREIGN=Y,LINENO=85290000013,IMSI=454030000000013,NEWIMSI=454030000000015,VMSISDN=852197190000013,HSPWD=00000000,ACCNUMBER=10000004";
        test = "000000000000000000G21002002LOCKKEY=85290000011,LINENO=85290000011,SGPRSPDPB=Y,VMSISDN=852197190000011,IMSI=454030000000011,USERNAME=85290000011,FIRSTNAME=SAMPLE,LASTNAME=USER,BIRTHDATE=20000101,GENDER=M,LANG=zh,HSPWD=00000000,ACCNUMBER=10000005,MOBILETYPE=Dev1234";
        System.out.println(validateTokenFormat(null, test));
        // For the last test string, which contains SGPRSPDPB=Y, this prints the key SGPRSPDPB and
        // the value Y.
        String strmatch[] = extractTokenField("SGPRSPDPB=\\w+", test);
        if(strmatch != null)
            System.out.println(" key: " + strmatch[0] + " " + strmatch[1]);
        StringBuffer textBuffer = new StringBuffer("str20");
        test = "LOCKKEY=85290000006,LINENO=85290000006,IDD1969B=Y,VMSISDN=852197190000006,IMSI=454030000000006,USERNAME=85290000006,FIRSTNAME=SAMPLE,LASTNAME=USER,BIRTHDATE=20000101,GENDER=M,LANG=zh,HSPWD=00000000,ACCNUMBER=10000003,MOBILETYPE=Dev1234";
        // This content has no VIDEO=Y, so only IDD1966:Y and the map's entry for IDD1966 follow
        // str20 in the buffer that parseInToken prints.
        parseInToken(textBuffer, "IDD1966", "Y", test, intokens);
    }
}

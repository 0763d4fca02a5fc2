/*
 * Turns a fixed-layout provisioning token message into a map of order fields. The map's
 * TargetParam is a string of segments such as "KEY:VALUE|attr:val|PsNetCode:X|PsServiceType:N;",
 * where the tail of each segment comes from the per-network config map. parseTokenMessage cuts the
 * header at fixed offsets, then dispatches on the action id to one process method per action. Each
 * of those reads KEY=VALUE pairs from the comma-separated body through extractTokenField. Create
 * and modify paths also call composeModifyTargetParam, which orders flags by database priority and
 * routes each one to an HLR/HSS, IN or general formatter. The config maps come from
 * retrieveTokenConfigFromDb and are passed in by the caller.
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
 * Holds only static methods and no fields, so the same config maps and connection can be used from
 * several threads as long as the caller shares nothing mutable. Every method works on a token body
 * of the form "KEY=VALUE,KEY=VALUE,...". Header offsets and value mappings come from Constants.
 */
public class TokenParseUtil_ORG {
    
    /**
     * Re-reads the whole token config table on every call before parsing, so each call costs one
     * config query plus the queries made during parsing. Returns null when the parse left no
     * TargetParam. That covers a failed parse, an unknown action, and suspend, resume or delete
     * orders that produced no segment.
     */
    public static String buildTargetParam(String tokenMessage, Connection connection) throws SQLException {
        Map<String, Map<String, String>> tokenConfig = retrieveTokenConfigFromDb(connection);
        Map<String, Object> tokenFields = parseTokenMessage(tokenMessage, tokenConfig, connection);
        return (String)tokenFields.get("TargetParam");
    }

    /**
     * Builds the create order. PACKAGE picks the product family: BIS goes to the 2G or 3G BIS
     * branch by IMSI prefix, and other packages go to the LTE or 3G subscriber branch according to
     * LTE=Y. Each branch picks its network's config map into tokenConfig, and every segment it
     * writes is closed with that map's suffix. The LTE and 3G branches also append the output of
     * composeModifyTargetParam. That way the service flags present in the same token are
     * provisioned with the subscriber.
     */
    private static Map<String,Object> processCreateAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants, Connection connection) throws SQLException {
        Map<String, Object> tokenFields = new HashMap<>();
        Map<String, String> tokenConfig = new HashMap<>();
        StringBuffer targetParam = new StringBuffer();
        String[] array = null;
        String language = null;
        String msisdn = null;
        String imsi = null;
        String packageType = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";
        int subType = 3;

        // LINENO and IMSI are required here. If either is missing, extractTokenField returns null
        // and the indexing throws; parseTokenMessage catches that and returns an empty map.
        msisdn = extractTokenField("LINENO=\\d+",tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+",tokenContent)[1];
        
        array = extractTokenField("LANG=\\w+",tokenContent);
        if(array!=null){
            language = array[1];
        }
        
        // Without a PACKAGE field nothing is put into tokenFields. The empty map then also stops
        // parseTokenMessage from adding its header fields.
        array = extractTokenField("PACKAGE=\\w+",tokenContent);
        if(array != null){
            packageType = array[1];
            // The literal test string "PACKAGE=SV " keeps its trailing space in the \w+ match only
            // up to the space, so PACKAGE values compare as plain words such as SV or BIS.
            if("BIS".equals(packageType)){
                subType = 1;
                // An IMSI starting with 45404 takes the 2G branch; any other prefix falls through
                // to the 3G BIS branch below.
                if(imsi.startsWith("45404")){
                    networkType = "2G";
                    psServiceType = 22;
                    tokenConfig = tokenConfigConstants.get(networkType);
                    targetParam.append("2GBIS:Y");
                    // The digit right after the five-digit prefix picks the DEVICE attribute. For
                    // example, IMSI 4540421... has '2' at index 5 and yields |DEVICE:HLR. '8' ends
                    // the create with an empty map. A non-digit character there adds no DEVICE
                    // part at all.
                    char type = imsi.charAt(5);
                    if(type=='8'){
                        System.out.println("unexpected error token with invalid imsi number : "+imsi);
                        return tokenFields;
                    }else{
                        if(type == '0' || type == '2' || type == '3'){
                            targetParam.append("|DEVICE:HLR");
                        }else{
                            if(type == '4' || type == '5'){
                                targetParam.append("|DEVICE:H2PH1");
                            }else{
                                if(type == '6' || type == '7'){
                                    targetParam.append("|DEVICE:H3");
                                }else{
                                    if(type=='1' || type=='9'){
                                        targetParam.append("|DEVICE:H4");
                                    }
                                }
                            }
                        }
                    }
                    // ACCESS_NBR is the line number without its first three digits, so
                    // LINENO=85290000009 gives 90000009. The 2G config suffix for 2GBIS then
                    // closes the segment.
                    targetParam.append("|ACCESS_NBR:").append(msisdn.substring(3)).append(tokenConfig.get("2GBIS"));
                }else{
                    networkType = "3G";
                    psServiceType = 1;
                    tokenConfig = tokenConfigConstants.get(networkType);
                    // FWDNUMBER is required on the 3G BIS path; a missing value throws and empties
                    // the whole result. The number is written twice, once in the BIS segment and
                    // once as BIS-NUMBER in the BIS_IN segment.
                    String forwardNumber = extractTokenField("FWDNUMBER=[0-9]+",tokenContent)[1];
                    targetParam.append("BIS:Y|INDEX:1|FWDNUMBER:").append(forwardNumber).append(tokenConfig.get("BIS"));
                    // LANG=en selects LANG:E. Any other value, or no LANG at all, selects LANG:C.
                    if("en".equals(language)){
                        targetParam.append("BIS_IN:Y|LANG:E|PRODUCT-CODE:0|BIS-NUMBER:").append(forwardNumber).append(tokenConfig.get("BIS_IN"));
                    }else{
                        targetParam.append("BIS_IN:Y|LANG:C|PRODUCT-CODE:0|BIS-NUMBER:").append(forwardNumber).append(tokenConfig.get("BIS_IN"));
                    }
                }

                // The [\w\s]+ class lets the paging packet contain spaces, so the whole
                // fixed-width packet up to the next comma becomes PAGACTION. The CE_PAGING suffix
                // comes from whichever network map the 2G or 3G branch chose above.
                array = extractTokenField("ACTION_PACKET=[\\w\\s]+",tokenContent);
                if(array != null){
                    String pagaction = array[1];
                    targetParam.append("CE_PAGING:Y").append("|PAGACTION:").append(pagaction).append(tokenConfig.get("CE_PAGING"));
                }
            }else{
                // Non-BIS packages read the subscriber's names for the CCV segment. [^,]+ keeps
                // spaces and punctuation, so a name like "3G 64K ROAM" is taken whole.
                String firstName = null;
                String lastName = null;
                array = extractTokenField("FIRSTNAME=[^,]+",tokenContent);
                if(array!=null){
                    // Every '$' in the first name becomes '#', so "3G 64K $48" is written as "3G
                    // 64K #48". LASTNAME is not rewritten.
                    firstName = array[1].replaceAll("\\$", "#");
                }
                array = extractTokenField("LASTNAME=[^,]+",tokenContent);
                if(array!=null){
                    lastName = array[1];
                }
                
                // Each missing name is filled from the other, so FIRSTNAME=ABC with no LASTNAME
                // gives both names ABC. When both are absent, both stay null.
                if(StringUtils.isEmptyString(firstName) && !StringUtils.isEmptyString(lastName)){
                    firstName = lastName;
                }
                
                if(StringUtils.isEmptyString(lastName) && !StringUtils.isEmptyString(firstName)){
                    lastName = firstName;
                }

                // The \b before LTE keeps keys that end in LTE, such as VOLTE=Y, from selecting
                // the LTE branch. Only the exact value Y counts.
                array = extractTokenField("\\bLTE=\\w+", tokenContent);
                if(array!=null && "Y".equals(array[1])){
                    networkType = "LTE";
                    psServiceType = 99;
                    tokenConfig = tokenConfigConstants.get(networkType);
                    // VYV is the only prepaid package on LTE. It gets subType 2 plus the prepaid
                    // and two CSI segments. Every other package on LTE is postpaid with subType 1.
                    if("VYV".equals(packageType)){
                        subType= 2;
                        targetParam.append("PREPAID:Y").append(tokenConfig.get("PREPAID"));
                        if("en".equals(language)){
                            targetParam.append("PREPAID_IN:Y|LANG:E|PRODUCT-CODE:1").append(tokenConfig.get("PREPAID_IN"));
                        }else{
                            targetParam.append("PREPAID_IN:Y|LANG:C|PRODUCT-CODE:1").append(tokenConfig.get("PREPAID_IN"));
                        }
                        targetParam.append("PPAID_TCSI:Y").append(tokenConfig.get("PPAID_TCSI"));
                        targetParam.append("PPAID_OCSI:Y").append(tokenConfig.get("PPAID_OCSI"));
                    }else{
                        subType = 1;
                        targetParam.append("POSTPAID:Y").append(tokenConfig.get("POSTPAID"));
                        if("en".equals(language)){
                            targetParam.append("POSTPAID_IN:Y|LANG:E|PRODUCT-CODE:0").append(tokenConfig.get("POSTPAID_IN"));
                        }else{
                            targetParam.append("POSTPAID_IN:Y|LANG:C|PRODUCT-CODE:0").append(tokenConfig.get("POSTPAID_IN"));
                        }
                    }
                    targetParam.append("AAA:Y").append(tokenConfig.get("AAA"));
                    
                    // FOREIGN and SMSF are copied as given, with [^,]+ keeping any text up to the
                    // comma. Each defaults to N when absent, so the SRRI_LTE segment always
                    // carries both attributes.
                    targetParam.append("SRRI_LTE:Y|LTE:Y");
                    array = extractTokenField("FOREIGN=[^,]+",tokenContent);
                    if(array!=null){
                    	 targetParam.append("|FOREIGN:").append(array[1]);
                    }else{
                    	 targetParam.append("|FOREIGN:").append("N");
                    }
                    array = extractTokenField("SMSF=[^,]+",tokenContent);
                    if(array!=null){
                   	 targetParam.append("|SMSF:").append(array[1]);
                   }else{
                   	 targetParam.append("|SMSF:").append("N");
                   }
                    targetParam.append(tokenConfig.get("SRRI_LTE"));
                    
                    targetParam.append("CCV:Y|FIRST_NAME:").append(firstName).append("|LAST_NAME:").append(lastName).append(tokenConfig.get("CCV"));
                    
                    // The default bill cycle is today's day of month in the JVM's default time
                    // zone, capped at 28. A create run on the 31st therefore gets BILLCYCLE:28,
                    // and one run on the 5th gets 5.
                    Calendar ca = Calendar.getInstance();
                    String pcrfLanguage = "zh";
                    String emailAddress ="";
                    int billcycle = ca.get(Calendar.DATE);
                    if(billcycle >= 28){
                        billcycle = 28;
                    }
                    targetParam.append("UPCC:Y");
                    // Only en, zh or ca are accepted; any other value leaves the default zh. A
                    // matched field is stripped from tokenContent so that composeUpccTargetParam,
                    // which runs later on the same content, does not write a second PCRFLANG.
                    array = extractTokenField("PCRFLANG=(en|zh|ca)",tokenContent);
                    if(array!=null){
                        pcrfLanguage = array[1];
                        tokenContent = tokenContent.replaceAll("PCRFLANG=\\w+", "");
                    }
                    targetParam.append("|PCRFLANG:").append(pcrfLanguage);
                    
                    array = extractTokenField("BILLCYCLE=[\\d]+",tokenContent);
                    if(array!=null){
                        // An explicit BILLCYCLE replaces the default only when it lies in 1..28.
                        // For example, BILLCYCLE=30 keeps today's capped day but is still
                        // stripped. A digit string too long for an int makes Integer.valueOf
                        // throw, which empties the whole result.
                        int tmpBillcycle = Integer.valueOf(array[1]);
                        if(tmpBillcycle >= 1 && tmpBillcycle <=28){
                            billcycle = tmpBillcycle;
                        }
                        tokenContent = tokenContent.replaceAll("BILLCYCLE=\\d+", "");
                    }
                    targetParam.append("|BILLCYCLE:").append(billcycle);
                    
                    array = extractTokenField("EMAILADDRESS=\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*(\\|\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)*",tokenContent);
                    if(array != null){
                        emailAddress = array[1];
                        tokenContent = tokenContent.replaceAll("EMAILADDRESS=\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*(\\|\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)*","");
                    }
                    targetParam.append("|EMAILADDRESS:").append(emailAddress);

                    // The requested contact method is honoured only when an email address was
                    // found. Without one it is forced to 1, and with one but no CONTACTMETHOD it
                    // defaults to 3. For example, CONTACTMETHOD=2 with no EMAILADDRESS gives
                    // |CONTACTMETHOD:1.
                    array = extractTokenField("CONTACTMETHOD=(128|1|2|3)",tokenContent);
                    if(array!=null){
                        if(!"".equals(emailAddress)){
                            targetParam.append("|CONTACTMETHOD:").append(array[1]);
                        }else {
                            targetParam.append("|CONTACTMETHOD:1");
                        }
                        tokenContent = tokenContent.replaceAll("CONTACTMETHOD=\\d+","");
                    }else {
                        if(!"".equals(emailAddress)){
                            targetParam.append("|CONTACTMETHOD:3");
                        }else {
                            targetParam.append("|CONTACTMETHOD:1");
                        }
                    }
                    
                    // Closes the UPCC segment started above. All its attributes sit between
                    // "UPCC:Y" and this suffix.
                    targetParam.append(tokenConfig.get("UPCC"));
                    
                    // Runs after the fields above were stripped, so the helper mostly adds the
                    // PCRF and PCRFCMD command segments. The content it returns has those removed
                    // as well, which keeps them out of the modify pass below.
                    tokenContent = composeUpccTargetParam(tokenContent, tokenConfig, targetParam);
                    
                    // Passes the remaining content through the modify composer. Service flags
                    // carried in the same create token, such as VIDEO=Y or ROAM=Y, become extra
                    // segments of the same order.
                    targetParam.append(composeModifyTargetParam(tokenContent, networkType, tokenConfigConstants, connection));
                    // CLIR:S is added by default unless the token carries a CLIR field after a
                    // comma. An explicit CLIR value is handled by the modify composer instead.
                    if(!tokenContent.contains(",CLIR=")){
                    	targetParam.append("CLIR:S").append(tokenConfig.get("CLIR"));
                    }
                }else{
                    // The 3G subscriber path always writes an AUC segment first. It then writes
                    // the prepaid or postpaid pair and the CCV name segment, all with 3G suffixes.
                    networkType = "3G";
                    psServiceType = 1;
                    tokenConfig = tokenConfigConstants.get(networkType);
                    
                    targetParam.append("AUC:Y").append(tokenConfig.get("AUC"));
                    // SV is the only prepaid package on 3G and carries INDEX:2. Any other package
                    // is postpaid with INDEX:1. PRODUCT-CODE follows the same split, 1 for prepaid
                    // and 0 for postpaid.
                    if("SV".equals(packageType)){
                        subType = 2;
                        targetParam.append("PREPAID:Y|INDEX:2").append(tokenConfig.get("PREPAID"));
                        if("en".equals(language)){
                            targetParam.append("PREPAID_IN:Y|LANG:E|PRODUCT-CODE:1").append(tokenConfig.get("PREPAID_IN"));
                        }else{
                            targetParam.append("PREPAID_IN:Y|LANG:C|PRODUCT-CODE:1").append(tokenConfig.get("PREPAID_IN"));
                        }
                    }else{
                        subType = 1;
                        targetParam.append("POSTPAID:Y|INDEX:1").append(tokenConfig.get("POSTPAID"));
                        if("en".equals(language)){
                            targetParam.append("POSTPAID_IN:Y|LANG:E|PRODUCT-CODE:0").append(tokenConfig.get("POSTPAID_IN"));
                        }else{
                            targetParam.append("POSTPAID_IN:Y|LANG:C|PRODUCT-CODE:0").append(tokenConfig.get("POSTPAID_IN"));
                        }
                    }
                    targetParam.append("CCV:Y|FIRST_NAME:").append(firstName).append("|LAST_NAME:").append(lastName).append(tokenConfig.get("CCV"));
                    
                    // BMS=Y is appended when absent. With it, the block below and
                    // composeBmsTargetParam always see a BMS request on a 3G create.
                    if(!tokenContent.contains("BMS=Y")){
                    	tokenContent = tokenContent.concat(",BMS=Y");
                    }

                    // Applies the same bill-cycle, PCRF language, email and contact-method rules
                    // as the LTE UPCC block, but writes them as one BMS segment. It also strips
                    // each field it consumed.
                    if(tokenContent.contains("BMS=Y")){
                    	Calendar ca = Calendar.getInstance();
                    	String pcrfLanguage = "zh";
                    	String emailAddress ="";
                    	int billcycle = ca.get(Calendar.DATE);
                    	if(billcycle >= 28){
                    		billcycle = 28;
                    	}
                    	targetParam.append("BMS:Y");
                    	array = extractTokenField("PCRFLANG=(en|zh|ca)",tokenContent);
                    	if(array!=null){
                    		pcrfLanguage = array[1];
                    		tokenContent = tokenContent.replaceAll("PCRFLANG=\\w+", "");
                    	}
                    	targetParam.append("|PCRFLANG:").append(pcrfLanguage);
                    	
                    	array = extractTokenField("BILLCYCLE=[\\d]+",tokenContent);
                    	if(array!=null){
                    		int tmpBillcycle = Integer.valueOf(array[1]);
                    		if(tmpBillcycle >= 1 && tmpBillcycle <=28){
                    			billcycle = tmpBillcycle;
                    		}
                    		tokenContent = tokenContent.replaceAll("BILLCYCLE=\\d+", "");
                    	}
                    	targetParam.append("|BILLCYCLE:").append(billcycle);
                    	
                    	array = extractTokenField("EMAILADDRESS=\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*(\\|\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)*",tokenContent);
                    	if(array != null){
                    		emailAddress = array[1];
                    		tokenContent = tokenContent.replaceAll("EMAILADDRESS=\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*(\\|\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)*", "");
                    	}
                    	targetParam.append("|EMAILADDRESS:").append(emailAddress);

                    	array = extractTokenField("CONTACTMETHOD=(128|1|2|3)",tokenContent);
                    	if(array!=null){
                    		if(!"".equals(emailAddress)){
                    			targetParam.append("|CONTACTMETHOD:").append(array[1]);
                    		} else {
                    			targetParam.append("|CONTACTMETHOD:1");
                    		}
                    		tokenContent = tokenContent.replaceAll("CONTACTMETHOD=\\d+", "");
                    	}else {
                    		if(!"".equals(emailAddress)){
                    			targetParam.append("|CONTACTMETHOD:3");
                    		}else {
                    			targetParam.append("|CONTACTMETHOD:1");
                    		}
                    	}

                    	// Closes the BMS segment using the 3G map's BMS suffix.
                    	targetParam.append(tokenConfig.get("BMS"));
                    }

                    // The helper removes BMS=Y after running. composeModifyTargetParam's own BMS
                    // pass then finds nothing, and BMS is not picked up again as a plain flag.
                    tokenContent = composeBmsTargetParam(tokenContent, tokenConfig, targetParam);
                    
                    targetParam.append(composeModifyTargetParam(tokenContent, networkType, tokenConfigConstants, connection));
                }
            }
            // Callers read these entries by name. OrderType stays 1 on every create path, and
            // TargetParam is always present once PACKAGE was found.
            tokenFields.put("PsServiceType",psServiceType);
            tokenFields.put("OrderType",orderType);
            tokenFields.put("SubType", subType);
            tokenFields.put("NetworkType",networkType);
            tokenFields.put("TargetParam",targetParam.toString());
            tokenFields.put("Msisdn",msisdn);
            tokenFields.put("Imsi",imsi);
        }
        
        return tokenFields;
    }
    
    /**
     * Builds the delete order. LTE deletes write literal ';'-terminated segments that do not use
     * the config map. 2G deletes mirror the 2G BIS create with CE_PAGING:N. 3G deletes only emit
     * paging and MVR removal segments when their fields are present.
     */
    private static Map<String,Object> processDeleteAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants) {
        Map<String, Object> tokenFields = new HashMap<>();
        Map<String, String> tokenConfig = new HashMap<>();
        StringBuffer targetParam = new StringBuffer();
        String[] array = null;
        String msisdn = null;
        String imsi = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";

        msisdn = extractTokenField("LINENO=\\d+",tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+",tokenContent)[1];

        // The LTE branch is chosen by an LTE=Y field alone; the IMSI prefix is not consulted.
        array = extractTokenField("\\bLTE=\\w+", tokenContent);
        if(array!=null && "Y".equals(array[1])){
            networkType = "LTE";
            psServiceType = 97;
            // DELCCV=N changes OrderType to 9. The same field is read again below for the segment
            // text, where its default is Y.
            array = extractTokenField("DELCCV=\\w+", tokenContent);
            if(array != null && "N".equals(array[1])){
                orderType = 9;
            }
            String foreign = "N";
            String smsf = "N";
            String portout = "N";
            String delccv = "Y";
            array = extractTokenField("FOREIGN=\\w+", tokenContent);
            if(array != null){
                foreign = array[1];
            }
            array = extractTokenField("SMSF=\\w+", tokenContent);
            if(array != null){
                smsf = array[1];
            }
            array = extractTokenField("PORTOUT=\\w+", tokenContent);
            if(array != null){
                portout = array[1];
            }
            array = extractTokenField("DELCCV=\\w+", tokenContent);
            if(array != null){
                delccv = array[1];
            }
            // One SRRI_LTE segment carries all four flags. Each flag defaults to N except DELCCV,
            // which defaults to Y, so the segment is always fully populated.
            targetParam.append("SRRI_LTE:N|LTE:Y")
                    .append("|FOREIGN:").append(foreign)
                    .append("|SMSF:").append(smsf)
                    .append("|PORTOUT:").append(portout)
                    .append("|DELCCV:").append(delccv).append(";");

            // An ACCNUMBER adds an MVR removal segment whose cust_id is the account number.
            array = extractTokenField("ACCNUMBER=\\w+",tokenContent);
            if(array != null){
                targetParam.append("MVRROU:N").append("|action:DEL")
                        .append("|cust_id:").append(array[1]).append(";");
            }
        }else{
            // The 2G delete picks DEVICE from the IMSI digit after the prefix exactly as the 2G
            // BIS create does; '8' returns an empty map.
            if(imsi.startsWith("45404")){
                networkType = "2G";
                psServiceType = 22;
                tokenConfig = tokenConfigConstants.get(networkType);
                targetParam.append("2GBIS:Y");
                char type = imsi.charAt(5);
                if(type=='8'){
                    System.out.println("unexpected error token with invalid imsi number : "+imsi);
                    return tokenFields;
                }else{
                    if(type == '0' || type == '2' || type == '3'){
                        targetParam.append("|DEVICE:HLR");
                    }else{
                        if(type == '4' || type == '5'){
                            targetParam.append("|DEVICE:H2PH1");
                        }else{
                            if(type == '6' || type == '7'){
                                targetParam.append("|DEVICE:H3");
                            }else{
                                if(type=='1' || type=='9'){
                                    targetParam.append("|DEVICE:H4");
                                }
                            }
                        }
                    }
                }
                
                // ACCESS_NBR again drops the line number's first three digits, and the 2G config
                // map supplies the suffix.
                targetParam.append("|ACCESS_NBR:").append(msisdn.substring(3)).append(tokenConfig.get("2GBIS"));

                array = extractTokenField("ACTION_PACKET=[\\w\\s]+",tokenContent);
                if(array!=null){
                    targetParam.append("CE_PAGING:N").append("|PAGACTION:").append(array[1]).append(tokenConfig.get("CE_PAGING"));
                }
            }else{
                // The 3G delete uses psServiceType 7. Its segments only appear when ACTION_PACKET
                // or ACCNUMBER is present.
                networkType = "3G";
                psServiceType = 7;
                tokenConfig = tokenConfigConstants.get(networkType);
                
                array = extractTokenField("DELCCV=\\w+", tokenContent);
                if(array != null && "N".equals(array[1])){
                    orderType = 9;
                }
                
                array = extractTokenField("ACTION_PACKET=[\\w\\s]+",tokenContent);
                if(array!=null){
                    targetParam.append("CE_PAGING:N").append("|PAGACTION:").append(array[1]).append(tokenConfig.get("CE_PAGING"));
                }
                
                array = extractTokenField("ACCNUMBER=\\w+",tokenContent);
                if(array != null){
                    targetParam.append("MVRROU:N").append("|action:DEL")
                            .append("|cust_id:").append(array[1]).append(";");
                }
            }
        }
        tokenFields.put("PsServiceType",psServiceType);
        tokenFields.put("OrderType",orderType);
        tokenFields.put("NetworkType",networkType);
        // TargetParam is put only when something was written. A 3G delete without ACTION_PACKET or
        // ACCNUMBER therefore has no TargetParam key, and buildTargetParam returns null for it.
        if(targetParam.length()>0){
            tokenFields.put("TargetParam",targetParam.toString());
        }
        tokenFields.put("Msisdn",msisdn);
        tokenFields.put("Imsi",imsi);
        
        return tokenFields;
    }

    /**
     * Builds a modify order. The only choice made here is LTE (98) versus 3G (2);
     * composeModifyTargetParam turns the token's flags into segments.
     */
    private static Map<String,Object> processModifyAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants, Connection connection)
            throws SQLException {
        Map<String, Object> tokenFields = new HashMap<>();
        StringBuffer targetParam = new StringBuffer();
        String[] array = null;
        String msisdn = null;
        String imsi = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";
        
        msisdn = extractTokenField("LINENO=\\d+",tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+",tokenContent)[1];

        array = extractTokenField("\\bLTE=\\w+", tokenContent);
        if(array != null && "Y".equals(array[1])){
            networkType = "LTE";
            psServiceType = 98;
        }else{
            networkType = "3G";
            psServiceType = 2;
        }
        
        // Appending BMS=Y makes the BMS helper inside composeModifyTargetParam run on every
        // modify. It emits a segment only when the network map has a BMS entry and there are BMS
        // fields to send.
        if(!tokenContent.contains("BMS=Y")){
        	tokenContent = tokenContent.concat(",BMS=Y");
        }

        targetParam.append(composeModifyTargetParam(tokenContent, networkType, tokenConfigConstants, connection));
        
        tokenFields.put("PsServiceType",psServiceType);
        tokenFields.put("OrderType",orderType);
        tokenFields.put("NetworkType",networkType);
        tokenFields.put("TargetParam",targetParam.toString());
        tokenFields.put("Msisdn",msisdn);
        tokenFields.put("Imsi",imsi);

        return tokenFields;
    }

    /**
     * Builds a suspend order. The network decides only PsServiceType (100 for LTE, 5 for 3G). The
     * config map is not used, and the only segment is the MVR suspend built from ACCNUMBER.
     */
    private static Map<String,Object> processSuspendAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants) {
        Map<String, Object> tokenFields = new HashMap<>();
        StringBuffer targetParam = new StringBuffer();
        String[] array = null;
        String msisdn = null;
        String imsi = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";

        msisdn = extractTokenField("LINENO=\\d+",tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+",tokenContent)[1];

        array = extractTokenField("\\bLTE=\\w+", tokenContent);
        if(array!=null && "Y".equals(array[1])){
            networkType = "LTE";
            psServiceType = 100;
        }else{
            networkType = "3G";
            psServiceType = 5;
        }

        array = extractTokenField("ACCNUMBER=\\w+",tokenContent);

        if(array != null){
            // Unlike the delete segments, this single segment gets no trailing ';'.
            targetParam.append("MVRROU:N").append("|action:").append("SUS")
                    .append("|cust_id:").append(array[1]);
        }

        tokenFields.put("PsServiceType",psServiceType);
        tokenFields.put("OrderType",orderType);
        tokenFields.put("NetworkType",networkType);
        if(targetParam.length()>0){
            tokenFields.put("TargetParam",targetParam.toString());
        }
        tokenFields.put("Msisdn",msisdn);
        tokenFields.put("Imsi",imsi);

        return tokenFields;
    }

    /**
     * Builds a resume order, mirroring suspend with MVRROU:Y and action RES. PsServiceType is 101
     * for LTE and 6 for 3G.
     */
    private static Map<String,Object> processResumeAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants) {
        Map<String, Object> tokenFields = new HashMap<>();
        StringBuffer targetParam = new StringBuffer();
        String[] array = null;
        String msisdn = null;
        String imsi = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";

        msisdn = extractTokenField("LINENO=\\d+", tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+", tokenContent)[1];

        array = extractTokenField("\\bLTE=\\w+", tokenContent);
        if(array!=null && "Y".equals(array[1])){
            networkType = "LTE";
            psServiceType = 101;
        }else{
            networkType = "3G";
            psServiceType = 6;
        }

        array = extractTokenField("ACCNUMBER=\\w+",tokenContent);
        if(array != null){
            targetParam.append("MVRROU:Y").append("|action:").append("RES")
                    .append("|cust_id:").append(array[1]);
        }

        tokenFields.put("PsServiceType",psServiceType);
        tokenFields.put("OrderType",orderType);
        tokenFields.put("NetworkType",networkType);
        if(targetParam.length()>0){
            tokenFields.put("TargetParam",targetParam.toString());
        }
        tokenFields.put("Msisdn",msisdn);
        tokenFields.put("Imsi",imsi);

        return tokenFields;
    }

    /**
     * Builds a change-MSISDN order. Optional segments are SRRI_LTE (LTE with FOREIGN), VM (when
     * VMCOS is present) and MVR (when ACCNUMBER is present). Each is closed with a literal ';'
     * rather than a config suffix.
     */
    private static Map<String,Object> processChangeMsisdnAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants) {
        Map<String, Object> tokenFields = new HashMap<>();
        StringBuffer targetParam = new StringBuffer();
        String[] array = null;
        String msisdn = null;
        String imsi = null;
        String newMsisdn = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";
        
        msisdn = extractTokenField("LINENO=\\d+",tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+",tokenContent)[1];
        // NEWMSISDN must start with 852 followed by eight digits. A missing or shorter value
        // throws and empties the result, and a longer one is cut to its first eleven digits.
        newMsisdn = extractTokenField("NEWMSISDN=852[0-9]{8}",tokenContent)[1];
        
        array = extractTokenField("\\bLTE=\\w+", tokenContent);
        if(array != null && "Y".equals(array[1])){
            networkType = "LTE";
            psServiceType = 102;
            
            // The SRRI_LTE segment is written only when FOREIGN is given; its value is copied as
            // is.
            array = extractTokenField("FOREIGN=\\w+",tokenContent);
            if(array != null){
                targetParam.append("SRRI_LTE:Y|LTE:Y").append("|FOREIGN:").append(array[1]).append(";");
            }
        }else{
            networkType = "3G";
            psServiceType = 3;
        }
        
        // When VMCOS is present, LANG and BIRTHDATE become required. PIN is the birth date from
        // index 4, so BIRTHDATE=20120810 gives PIN:0810. The COS text is the entry for VMCOS in
        // Constants.vmCosMapping.
        array = extractTokenField("VMCOS=\\w+",tokenContent);
        if(array != null){
            String vmCos = array[1];
            String language = extractTokenField("LANG=\\w+",tokenContent)[1];
            String birthDate = extractTokenField("BIRTHDATE=\\w+",tokenContent)[1];
            targetParam.append("VM:Y").append(Constants.vmCosMapping.get(vmCos))
            .append("|PIN:").append(birthDate.substring(4))
            .append("|LANGUAGE:").append(language).append(";");
        }
        array = extractTokenField("ACCNUMBER=\\w+",tokenContent);
        if(array != null){
            targetParam.append("MVRROU:Y").append("|action:CMN")
                    .append("|cust_id:").append(array[1]).append(";");
        }

        tokenFields.put("PsServiceType",psServiceType);
        tokenFields.put("OrderType",orderType);
        tokenFields.put("NetworkType",networkType);
        if(targetParam.length()>0){
            tokenFields.put("TargetParam",targetParam.toString());
        }
        tokenFields.put("Msisdn",msisdn);
        tokenFields.put("NewMsisdn",newMsisdn);
        tokenFields.put("Imsi",imsi);

        return tokenFields;
    }
    
    /**
     * Builds a change-IMSI order. The old and new IMSI go back as separate fields. TargetParam
     * re-provisions authentication and subscriber data on the chosen network, and NEWIMSI is
     * required.
     */
    private static Map<String,Object> processChangeImsiAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants) {
        Map<String, Object> tokenFields = new HashMap<>();
        Map<String, String> tokenConfig = new HashMap<>();
        StringBuffer targetParam = new StringBuffer();
        String[] array = null;
        String msisdn = null;
        String imsi = null;
        String newImsi = null;
        int psServiceType = 0;
        int orderType = 1;
        String networkType = "ALL";
        
        msisdn = extractTokenField("LINENO=\\d+",tokenContent)[1];
        imsi = extractTokenField("\\bIMSI=\\d+",tokenContent)[1];
        newImsi = extractTokenField("NEWIMSI=\\d+",tokenContent)[1];
        array = extractTokenField("\\bLTE=\\w+", tokenContent);
        if(array != null && "Y".equals(array[1])){
            networkType = "LTE";
            psServiceType = 103;
            tokenConfig = tokenConfigConstants.get(networkType);
            // LTE always writes the SRRI_LTE, POSTPAID and POSTPAID_IN segments with LTE suffixes.
            targetParam.append("SRRI_LTE:Y|LTE:Y").append(tokenConfig.get("SRRI_LTE"));
            targetParam.append("POSTPAID:Y");
            // On LTE, AUCACT=N does not drop a segment; it adds |AUCACT:N inside the POSTPAID
            // segment.
            array = extractTokenField("AUCACT=\\w+",tokenContent);
            if(array != null && "N".equals(array[1])){
                targetParam.append("|AUCACT:N");
            }
            targetParam.append(tokenConfig.get("POSTPAID"));
            targetParam.append("POSTPAID_IN:Y").append(tokenConfig.get("POSTPAID_IN"));
        }else{
            networkType = "3G";
            psServiceType = 4;
            tokenConfig = tokenConfigConstants.get(networkType);
            // On 3G, AUCACT=N drops the AUC segment and COREIN=N drops POSTPAID_IN. Any other
            // value, or a missing field, keeps both. POSTPAID is always written.
            array = extractTokenField("AUCACT=\\w+",tokenContent);
            if(array == null || (array != null && !"N".equals(array[1]))){
                targetParam.append("AUC:Y").append(tokenConfig.get("AUC"));
            }
            targetParam.append("POSTPAID:Y").append(tokenConfig.get("POSTPAID"));
            array = extractTokenField("COREIN=\\w+",tokenContent);
            if(array == null || (array != null && !"N".equals(array[1]))){
                targetParam.append("POSTPAID_IN:Y").append(tokenConfig.get("POSTPAID_IN"));
            }
        }
        
        tokenFields.put("PsServiceType",psServiceType);
        tokenFields.put("OrderType",orderType);
        tokenFields.put("NetworkType",networkType);
        tokenFields.put("TargetParam",targetParam.toString());
        tokenFields.put("Msisdn",msisdn);
        tokenFields.put("Imsi",imsi);
        tokenFields.put("NewImsi",newImsi);
        
        return tokenFields;
    }

    /**
     * Builds an enquiry order. LINENO and IMSI are optional here, unlike the other actions,
     * because an enquiry may name the subscriber by either.
     */
    private static Map<String,Object> processQueryAction(String tokenContent, Map<String, Map<String, String>> tokenConfigConstants) {
        Map<String, Object> tokenFields = new HashMap<>();
        Map<String, String> tokenConfig = new HashMap<>();
        StringBuffer targetParam = new StringBuffer();
        String[] array = null;
        String msisdn = null;
        String imsi = null;
        String queryToken = null;
        int psServiceType = 105;
        int orderType = 1;
        String networkType = "3G";

        array = extractTokenField("LINENO=\\d+", tokenContent);
        if(array!=null){
            msisdn = array[1];
        }
        array = extractTokenField("\\bIMSI=\\d+", tokenContent);
        if(array!=null){
            imsi = array[1];
        }

        // ENQUIRY is required; a missing value throws and empties the result.
        queryToken = extractTokenField("ENQUIRY=\\w+", tokenContent)[1];
        // ENQUIRY=HSS switches to the LTE map and keeps PsServiceType 105. Any value other than
        // HSS or MS leaves 3G, 105 and an empty TargetParam.
        if("HSS".equals(queryToken)){
            networkType = "LTE";
            tokenConfig = tokenConfigConstants.get(networkType);
            targetParam.append("ENQUIRY_HSS:Y").append(tokenConfig.get("ENQUIRY_HSS"));
        }else if("MS".equals(queryToken)){
        	psServiceType = 135;
        	tokenConfig = tokenConfigConstants.get(networkType);
        	targetParam.append("ENQUIRY_MS:Y").append(tokenConfig.get("ENQUIRY_MS"));
        	
        	array = extractTokenField("\\bLTE=\\w+", tokenContent);
            if(array != null && "Y".equals(array[1])){
                networkType = "LTE";
            }
        }

        tokenFields.put("PsServiceType",psServiceType);
        tokenFields.put("OrderType",orderType);
        tokenFields.put("NetworkType",networkType);
        tokenFields.put("TargetParam",targetParam.toString());
        tokenFields.put("Msisdn",msisdn);
        tokenFields.put("Imsi",imsi);

        return tokenFields;
    }
    
    /**
     * Collects the body's KEY=VALUE pairs and hands them to TokenValidation with a JDBC
     * connection. Values here may only hold word characters and '$', so "FIRSTNAME=3G 64K" yields
     * just "3G". A repeated key keeps its last value.
     */
    public static String validateTokenFormat(Connection connection, String tokenMessage){
        try{
            int actionId = Integer.parseInt(tokenMessage.substring(Constants.ACTION_ID_BEGIN_INDEX, Constants.ACTION_ID_END_INDEX));
            String tokenContent = tokenMessage.substring(Constants.TOKEN_CONTENT_BEGIN_INDEX);
            Map<String, String> pairs = new HashMap<>();
            Pattern pattern = Pattern.compile("(\\w+)=([\\$\\w]+)");
            Matcher matcher = pattern.matcher(tokenContent);
            while(matcher.find()){
                pairs.put(matcher.group(1).trim(), matcher.group(2).trim());
            }
            // A null return means the token passed validation; otherwise the validator's message
            // is returned for the caller to report.
            ValidationResult result = TokenValidation.getInstance(connection, actionId, pairs).validate();
            if(result.isAvailable()){
                return null;
            }else{
                return result.getMessage();
            }
        }catch(Exception e){
            return "Invalid Token";
        }
        
    }
    
    /**
     * Same as the connection-based overload, but the validator is built from a workflow context
     * and database module name. Values run to the next comma and are trimmed, so "FIRSTNAME=3G 64K
     * $48 ROAM" keeps the full name.
     */
    public static String validateTokenFormat(WFContext context,String dbModuleName, String tokenMessage){
        try{
            int actionId = Integer.parseInt(tokenMessage.substring(Constants.ACTION_ID_BEGIN_INDEX, Constants.ACTION_ID_END_INDEX));
            String tokenContent = tokenMessage.substring(Constants.TOKEN_CONTENT_BEGIN_INDEX);
            Map<String, String> pairs = new HashMap<>();
            Pattern pattern = Pattern.compile("(\\w+)=([^,]+)");
            Matcher matcher = pattern.matcher(tokenContent);
            while(matcher.find()){
                pairs.put(matcher.group(1).trim(), matcher.group(2).trim());
            }
            ValidationResult result = TokenValidation.getInstance(context, dbModuleName, actionId, pairs).validate();
            if(result.isAvailable()){
                return null;
            }else{
                return result.getMessage();
            }
        }catch(Exception e){
            return "Invalid Token";
        }
        
    }

    /**
     * Entry point for a full token message. Header fields come from fixed offsets in Constants and
     * the body is dispatched by action id. Any exception yields an empty map, so callers can treat
     * an empty map as "nothing to provision".
     */
    public static Map<String, Object> parseTokenMessage(String tokenMessage, Map<String, Map<String, String>> tokenConfigConstants, Connection connection){
        Map<String, Object> tokenFields = new HashMap<>();
        Map<String, String> tokenConfig = null;
        String[] array = null;
        int psServiceType = 0;
        StringBuffer targetParam = new StringBuffer();
        String msisdn = null;
        
        try{
            // SequenceId, ActionId and PrioLevel must be numeric at their offsets, otherwise
            // parseInt throws and the result is empty. OpId and FeedBackCode are kept as raw text.
            String opId = tokenMessage.substring(Constants.OP_ID_BEGIN_INDEX, Constants.OP_ID_END_INDEX);
            String feedBackCode = tokenMessage.substring(Constants.FEED_BACK_BEGIN_INDEX, Constants.FEED_BACK_END_INDEX);
            int sequenceId = Integer.parseInt(tokenMessage.substring(Constants.SEQUENCE_ID_BEGIN_INDEX, Constants.SEQUENCE_ID_END_INDEX));
            int actionId = Integer.parseInt(tokenMessage.substring(Constants.ACTION_ID_BEGIN_INDEX, Constants.ACTION_ID_END_INDEX));
            int prioLevel = Integer.parseInt(tokenMessage.substring(Constants.PRIORITY_LEVEL_BEGIN_INDEX, Constants.PRIORITY_LEVEL_END_INDEX));
            String tokenContent = tokenMessage.substring(Constants.TOKEN_CONTENT_BEGIN_INDEX);
            
            // IMSI is searched in the whole message, not just the body. A message without IMSI
            // that is not an enquiry goes down the paging-only path; everything else is dispatched
            // by action.
            array = extractTokenField("\\bIMSI=\\d+",tokenMessage);
            if(array == null && actionId != Constants.ACTION_TYPE_QUERY){
                // The paging-only path reports psServiceType 22 and network ALL, but takes the
                // CE_PAGING suffix from the 3G map. LINENO is still required.
                psServiceType = 22;
                String networkType = "ALL";
                msisdn = extractTokenField("LINENO=\\d+",tokenContent)[1];
    
                tokenConfig = tokenConfigConstants.get("3G");
    
                array = extractTokenField("ACTION_PACKET=[\\w\\s]+",tokenMessage);
                // Fields are written only when ACTION_PACKET is present. Otherwise the map stays
                // empty and the header fields below are skipped too.
                if(array!=null){
                        // Only a create turns paging on (CE_PAGING:Y); every other action id on
                        // this path turns it off.
                        if(actionId == Constants.ACTION_TYPE_CREATE)
                        {
                                targetParam.append("CE_PAGING:Y").append("|PAGACTION:").append(array[1]).append(tokenConfig.get("CE_PAGING"));
                        }
                        else
                        {
                                targetParam.append("CE_PAGING:N").append("|PAGACTION:").append(array[1]).append(tokenConfig.get("CE_PAGING"));
                        }
                    
                    tokenFields.put("PsServiceType",psServiceType);
                    tokenFields.put("NetworkType",networkType);
                    tokenFields.put("TargetParam",targetParam.toString());
                    tokenFields.put("Msisdn",msisdn);
                }
            }else{
                // An action id that matches no case leaves the map empty. Such a message is
                // returned without header fields.
                switch(actionId){
                case Constants.ACTION_TYPE_CREATE:
                    tokenFields = processCreateAction(tokenContent, tokenConfigConstants, connection);
                    break;
                case Constants.ACTION_TYPE_DELETE:
                    tokenFields = processDeleteAction(tokenContent, tokenConfigConstants);
                    break;
                case Constants.ACTION_TYPE_MODIFY:
                    tokenFields = processModifyAction(tokenContent, tokenConfigConstants, connection);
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
            }
            
            // Header fields are added only to non-empty results. An empty map therefore always
            // means the message was skipped or failed, never a half-filled order.
            if(!tokenFields.isEmpty()){
                tokenFields.put("OriPsId", sequenceId);
                tokenFields.put("PrioLevel", prioLevel);
                tokenFields.put("OpId", opId);
                tokenFields.put("FeedBackCode", feedBackCode);
                tokenFields.put("ActionId",actionId);
            }
        }catch(Exception e){
            // Replaces any partly built map so that a failure never returns partial data; the
            // stack trace goes to standard output.
            tokenFields = new HashMap<>();
            e.printStackTrace();
        }
        
        return tokenFields;
    }

    /**
     * Builds the segments for every configured service flag in the token and returns them as one
     * string. Order is HLR or HSS segments first, then IN segments, then all others including BMS
     * and UPCC, then the MVPN segments. Within each group the order follows database priority.
     */
    private static String composeModifyTargetParam(String tokenContent, String networkType, Map<String, Map<String, String>> tokenConfigConstants, Connection connection) throws SQLException{
        Map<String, String> tokenConfig = null;
        Set<String> hlrTokenConfigConstants = null;
        Set<String> inTokenConfigConstants = null;
        StringBuffer targetParam = new StringBuffer();
        StringBuffer targetParam_hlr = new StringBuffer();
        StringBuffer targetParam_in = new StringBuffer();
        String[] array = null;
        String tokenValue = null;
        String juniperAAA = null;
        String language = null;
        String langCode = null;
        Map<String, Map<String, String>> tokensets = null;

        // Any network other than LTE, including 2G or ALL, uses the 3G maps. For LTE the HSS key
        // set plays the role the 3GHLR set plays for 3G.
        if("LTE".equals(networkType)){
            tokenConfig = tokenConfigConstants.get("LTE");
            hlrTokenConfigConstants = tokenConfigConstants.get("HSS").keySet();
            inTokenConfigConstants = tokenConfigConstants.get("IN").keySet();
        }else{
            tokenConfig = tokenConfigConstants.get("3G");
            hlrTokenConfigConstants = tokenConfigConstants.get("3GHLR").keySet();
            inTokenConfigConstants = tokenConfigConstants.get("IN").keySet();
        }

        // MVPN segments are computed first from the untouched content but appended last. The BMS
        // and UPCC helpers below strip fields from tokenContent, and MVPN keys must not be
        // affected by that.
        juniperAAA = composeJuniperAAATargetParam(tokenContent, networkType, tokenConfig, connection);
        
        // BMS runs before UPCC, and whichever helper consumes the PCRF and PCRFCMD fields removes
        // them from the content. A PCRF request therefore goes to BMS when the token has BMS=Y and
        // the map has BMS, and otherwise to UPCC.
        tokenContent = composeBmsTargetParam(tokenContent, tokenConfig, targetParam);
        
        tokenContent = composeUpccTargetParam(tokenContent, tokenConfig, targetParam);
        
        // Matches every KEY=VALUE whose value is a flag-like word and returns them in token order
        // with aliases added. For example, "ROAM=Y,SMSMO=Y,ACTION=DEACFWD" gives ROAM:Y, TCSI:Y,
        // PPAID_OCSI:Y, XSMO:N, ACTCFWD:N.
        Map<String, String> tokenKeyValue = extractModifyToken("(ACTION|\\w)+=(Y\\b|N\\b|A\\b|D\\b|(ACT|DEA)\\w+|DISABLED\\b|ENABLED\\b|12|42|225)", tokenContent);

        // Reorders the keys by the config table's PRIORITY and drops keys that table does not list
        // for this network. When nothing is found it keeps the original order.
        tokenKeyValue = sortTokenFields(connection,tokenKeyValue,tokenContent);
        
        for(String tokenKey : tokenKeyValue.keySet()){
            // Keys absent from the network's config map are skipped silently. A flag such as LTE=Y
            // or FORCE=Y in the token therefore produces no segment unless configured.
            if(tokenConfig.keySet().contains(tokenKey)){
                tokenValue = tokenKeyValue.get(tokenKey);
                System.out.println("tokenKey ["+tokenKey+"]");
                // A key in the HLR or HSS set goes to the network element formatter, a key in the
                // IN set goes to the IN formatter, and any other configured key goes to the
                // general formatter. Each writes to its own buffer to keep the group order.
                if(hlrTokenConfigConstants.contains(tokenKey)){
                	if("LTE".equals(networkType)){
                		parseHssToken(targetParam_hlr, tokenKey, tokenValue, tokenContent, tokenConfig);
                	}else{
                		parseHlrToken(targetParam_hlr, tokenKey, tokenValue, tokenContent, tokenConfig);
                	}
                }else if(inTokenConfigConstants.contains(tokenKey)){
                	parseInToken(targetParam_in, tokenKey, tokenValue, tokenContent, tokenConfig);
                }else{
                	parseOtherToken(targetParam, tokenKey, tokenValue, tokenContent, tokenConfig);
                }
            }
        }

        // An alert subscription without an explicit ALERTS=Y adds an ALERTS:Y segment.
        array = extractTokenField("ALTACTION=A",tokenContent);
        if(array != null){
            array = extractTokenField("ALERTS=Y",tokenContent);
            if(array == null){
                targetParam.append("ALERTS:Y").append(tokenConfig.get("ALERTS"));
            }
        }

        // VCM=C uses the last four digits of the line number as PIN, so LINENO=85290000007 gives
        // PIN:0007. LINENO must then be 852 plus eight digits, or the indexing throws.
        array = extractTokenField("VCM=C",tokenContent);
        if(array != null){
            String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
            targetParam.append("VCM:C|PIN:").append(msisdn.substring(7)).append(tokenConfig.get("VCM"));
        }

        array = extractTokenField("LANG=\\w+",tokenContent);
        if(array!=null){
            language = array[1];
        }
        
        // VCM=M sends language code F11=1 for LANG=en and F11=2 for any other or missing language.
        array = extractTokenField("VCM=M",tokenContent);
        if(array != null){
            if(language == null){
                langCode = "F11=2";
            }else if("en".equals(language)){
                langCode = "F11=1";
            }else{
                langCode = "F11=2";
            }
            targetParam.append("VCM:M|LANG:").append(langCode).append(tokenConfig.get("VCM"));
        }

        array = extractTokenField("VCM=B",tokenContent);
        if(array != null){
            targetParam.append("VCM:B").append(tokenConfig.get("VCM"));
        }

        array = extractTokenField("VCM=U",tokenContent);
        if(array != null){
            targetParam.append("VCM:U").append(tokenConfig.get("VCM"));
        }

        // ACTION=RESETBARPWD is not matched by the flag pattern above because its value starts
        // with neither ACT nor DEA, so it is handled here.
        array = extractTokenField("ACTION=RESETBARPWD",tokenContent);
        if(array != null){
            targetParam.append("RESETBARPWD:Y").append(tokenConfig.get("RESETBARPWD"));
        }

        // VM=S and VM=R are emitted only when the map has a non-empty VM suffix. On networks
        // without VM they produce nothing.
        array = extractTokenField("VM=S",tokenContent);
        if(array!=null && !StringUtils.isEmptyString(tokenConfig.get("VM"))){
            targetParam.append("VM:S").append(tokenConfig.get("VM"));
        }
        
        array = extractTokenField("VM=R",tokenContent);
        if(array!=null && !StringUtils.isEmptyString(tokenConfig.get("VM"))){
            targetParam.append("VM:R").append(tokenConfig.get("VM"));
        }

        // Order of the final string: HLR or HSS, then IN, then general segments, then MVPN. The
        // general group also holds the BMS and UPCC output written to targetParam by the helpers
        // above.
        return targetParam_hlr.toString() + targetParam_in.toString() + targetParam.toString() + juniperAAA;
    }

    /**
     * Appends UPCC segments to the caller's targetParam and returns tokenContent with PCRF and
     * PCRFCMD removed. Callers must use the returned content so later passes do not reprocess
     * those commands. Nothing happens when the map has no UPCC suffix.
     */
    private static String composeUpccTargetParam(String tokenContent, Map<String, String> tokenConfig, StringBuffer targetParam){
        String pcrfmaster = null;
        String pcrfvalue = null;
        String pcrfService = null;
        if(!StringUtils.isEmptyString(tokenConfig.get("UPCC"))){
            StringBuffer upccTargetParam = new StringBuffer();
            String emailAddress = "";
            // PCRFLANG, BILLCYCLE, EMAILADDRESS and CONTACTMETHOD are gathered into one optional
            // UPCC attribute segment. Values are copied up to the next comma without checks.
            String[] array = extractTokenField("PCRFLANG=[^,]+", tokenContent);
            if(array != null){
                upccTargetParam.append("|PCRFLANG:").append(array[1]);
            }

            array = extractTokenField("BILLCYCLE=[^,]+", tokenContent);
            if(array != null){
                upccTargetParam.append("|BILLCYCLE:").append(array[1]);
            }
            array = extractTokenField("EMAILADDRESS=[^,]+", tokenContent);
            if(array != null){
                emailAddress = array[1];
                upccTargetParam.append("|EMAILADDRESS:").append(array[1]);
            }
            // A present but empty EMAILADDRESS, such as "EMAILADDRESS=," or the key at the very
            // end, clears the address with EMPTY. It also forces contact method 1, and any
            // CONTACTMETHOD field is ignored.
            if (tokenContent.contains("EMAILADDRESS=") && "".equals(emailAddress)) {
                upccTargetParam.append("|EMAILADDRESS:EMPTY").append("|CONTACTMETHOD:1");
            } else {
                array = extractTokenField("CONTACTMETHOD=[^,]+", tokenContent);
                if(array != null){
                    upccTargetParam.append("|CONTACTMETHOD:").append(array[1]);
                }else if (!"".equals(emailAddress)) {
                    upccTargetParam.append("|CONTACTMETHOD:3");
                }
            }
            // The attribute segment is written only when at least one attribute was found, so a
            // token with none of these fields adds no bare "UPCC:Y".
            if(upccTargetParam.length()!=0){
                targetParam.append("UPCC:Y").append(upccTargetParam.toString()).append(tokenConfig.get("UPCC"));
            }
            // A single PCRF field starts a command segment. PCRFSERV defaults to empty, while
            // PCRFTYPE is required and throws when missing.
            array = extractTokenField("PCRF=[^,]+", tokenContent);
            if(array != null){
                pcrfvalue = array[1];
                targetParam.append("UPCC:Y|PCRF:").append(pcrfvalue);
                array = extractTokenField("PCRFSERV=[^,]+", tokenContent);
                if(array != null){
                    pcrfService = array[1];
                }else{
                    pcrfService = "";
                }
                String pcrfType = extractTokenField("PCRFTYPE=[^,]+", tokenContent)[1];
                // The service name joins type and service. For example, PCRFTYPE=FUP with
                // PCRFSERV=Post_Loc_basic gives UPCC-FUP_Post_Loc_basic, and with no PCRFSERV it
                // gives UPCC-FUP_.
                String serviceName = "UPCC-" + pcrfType + "_" + pcrfService;
                targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName)
                .append("|PCRFSERV:").append(pcrfService)
                .append("|PCRFTYPE:").append(pcrfType);

                array = extractTokenField("PCRFSTART=[^,]+", tokenContent);
                if(array != null){
                	targetParam.append("|PCRFSTART:").append(array[1]);
                }
                array = extractTokenField("PCRFEND=[^,]+", tokenContent);
                if(array != null){
                	targetParam.append("|PCRFEND:").append(array[1]);
                }
                // For a GROUP type, or when the command is PCRF=N, any PCRFMASTER is attached to
                // the same segment. Exactly one segment is written in this case.
                if(pcrfType.equals("GROUP") || pcrfvalue.equals("N")){
                    array = extractTokenField("PCRFMASTER=[^,]+", tokenContent);
                    if(array != null){
                        targetParam.append("|PCRFMASTER:").append(array[1]);
                        targetParam.append(tokenConfig.get("UPCC"));
                    }else {
                        targetParam.append(tokenConfig.get("UPCC"));
                    }
                }else{
                    // Otherwise the first segment is closed without a master. When PCRFMASTER is
                    // given, a second segment is added with the type suffixed "_DCSXXX", so FUP
                    // becomes UPCC-FUP_DCSXXX_Post_Loc_basic with the master attached.
                    targetParam.append(tokenConfig.get("UPCC"));
                    array = extractTokenField("PCRFMASTER=[^,]+", tokenContent);
                    if(array != null){
                        pcrfType = pcrfType + "_DCSXXX";
                        serviceName = "UPCC-" + pcrfType + "_" + pcrfService;
                        pcrfmaster = array[1];
                        targetParam.append("UPCC:Y|PCRF:").append(pcrfvalue);
                        targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName)
                        .append("|PCRFSERV:").append(pcrfService)
                        .append("|PCRFTYPE:").append(pcrfType);
                        targetParam.append("|PCRFMASTER:").append(pcrfmaster);
                        targetParam.append(tokenConfig.get("UPCC"));
                    }
                }
                // The PCRF field is removed from the content. A later call to this helper, or the
                // flag extraction, then does not see it again; PCRFTYPE and the other PCRF fields
                // stay.
                tokenContent = tokenContent.replaceAll("PCRF=[^,]+", "");
            }
            // PCRFCMD carries several commands in one field, separated by ';' with pipe-separated
            // positional parts. Each command goes through the same master rules as the single PCRF
            // field above.
            Map<String, Map<String, String>> tokensets = extractKnoxCommandToken("PCRFCMD=[^,]+", tokenContent);
            if(tokensets != null && tokensets.size() > 0){
                // The splitter keys its map CMD_0, CMD_1, ..., so counting up to size() replays
                // the commands in their original order.
                for(int elm=0; elm < tokensets.size(); elm++){
                    Map<String, String> cmdSet = tokensets.get("CMD_" + elm);
                    pcrfvalue = cmdSet.get("PCRF");
                    targetParam.append("UPCC:Y|PCRF:").append(pcrfvalue);
                    pcrfService = cmdSet.get("PCRFSERV");
                    if(pcrfService == null){
                        pcrfService = "";
                    }
                    String pcrfType = cmdSet.get("PCRFTYPE");
                    String serviceName = "UPCC-" + pcrfType + "_" + pcrfService;
                    targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName)
                    .append("|PCRFSERV:").append(pcrfService)
                    .append("|PCRFTYPE:").append(pcrfType);
                        
                    String pcrfstart = cmdSet.get("PCRFSTART");
                    if(pcrfstart != null){
                    	targetParam.append("|PCRFSTART:").append(pcrfstart);
                    }
                    String pcrfend = cmdSet.get("PCRFEND");
                    if(pcrfend != null){
                    	targetParam.append("|PCRFEND:").append(pcrfend);
                    }
                    if(pcrfType.equals("GROUP") || pcrfvalue.equals("N")){
                        pcrfmaster = cmdSet.get("PCRFMASTER");
                        if(pcrfmaster != null){
                            targetParam.append("|PCRFMASTER:").append(pcrfmaster);
                            targetParam.append(tokenConfig.get("UPCC"));
                        }else {
                            targetParam.append(tokenConfig.get("UPCC"));
                        }
                    }else{
                        targetParam.append(tokenConfig.get("UPCC"));
                        pcrfmaster = cmdSet.get("PCRFMASTER");
                        if(pcrfmaster != null){
                            pcrfType = pcrfType + "_DCSXXX";
                            serviceName = "UPCC-" + pcrfType + "_" + pcrfService;
                            targetParam.append("UPCC:Y|PCRF:").append(pcrfvalue);
                            targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName)
                            .append("|PCRFSERV:").append(pcrfService)
                            .append("|PCRFTYPE:").append(pcrfType);
                            targetParam.append("|PCRFMASTER:").append(pcrfmaster);
                            targetParam.append(tokenConfig.get("UPCC"));
                        }
                    }
                }
                // Removes the PCRFCMD field so the commands are sent only once per order.
                tokenContent = tokenContent.replaceAll("PCRFCMD=[^,]+", "");
            }
        }
        return tokenContent;
    }

    /**
     * Mirrors composeUpccTargetParam with BMS segment names and "BMS-" service names. It also runs
     * only when the content has BMS=Y, and it removes BMS=Y at the end. That is why callers that
     * append BMS=Y can rely on it being consumed here.
     */
    private static String composeBmsTargetParam(String tokenContent, Map<String, String> tokenConfig, StringBuffer targetParam){
        String pcrfmaster = null;
        String pcrfvalue = null;
        String pcrfService = null;
        if(!StringUtils.isEmptyString(tokenConfig.get("BMS"))){
        	// Requires both a BMS suffix in the map and a BMS=Y request. When either is missing,
        	// the content is returned untouched, including any PCRF fields, so the UPCC helper can
        	// still take them.
        	if (tokenContent.contains("BMS=Y")) {
        		StringBuffer subTargetParam = new StringBuffer();
        		String emailAddress = "";
        		String[] array = extractTokenField("PCRFLANG=[^,]+", tokenContent);
        		if(array != null){
        			subTargetParam.append("|PCRFLANG:").append(array[1]);
        		}
        		
        		array = extractTokenField("BILLCYCLE=[^,]+", tokenContent);
        		if(array != null){
        			subTargetParam.append("|BILLCYCLE:").append(array[1]);
        		}
        		array = extractTokenField("EMAILADDRESS=[^,]+", tokenContent);
        		if(array != null){
        			emailAddress = array[1];
        			subTargetParam.append("|EMAILADDRESS:").append(array[1]);
        		}
        		// An empty EMAILADDRESS clears the address and forces contact method 1, exactly as
        		// in the UPCC helper.
        		if (tokenContent.contains("EMAILADDRESS=") && "".equals(emailAddress)) {
        			subTargetParam.append("|EMAILADDRESS:EMPTY").append("|CONTACTMETHOD:1");
        		} else {
        			array = extractTokenField("CONTACTMETHOD=[^,]+", tokenContent);
        			if(array != null){
        				subTargetParam.append("|CONTACTMETHOD:").append(array[1]);
        			}else if (!"".equals(emailAddress)) {
        				subTargetParam.append("|CONTACTMETHOD:3");
        			}
        		}
        		// The BMS attribute segment is written only when some attribute was found. When a
        		// create path already stripped these fields, nothing is written here.
        		if(subTargetParam.length()!=0){
        			targetParam.append("BMS:Y").append(subTargetParam.toString()).append(tokenConfig.get("BMS"));
        		}
        		array = extractTokenField("PCRF=[^,]+", tokenContent);
        		if(array != null){
        			pcrfvalue = array[1];
        			targetParam.append("BMS:Y|PCRF:").append(pcrfvalue);
        			array = extractTokenField("PCRFSERV=[^,]+", tokenContent);
        			if(array != null){
        				pcrfService = array[1];
        			}else{
        				pcrfService = "";
        			}
        			String pcrfType = extractTokenField("PCRFTYPE=[^,]+", tokenContent)[1];
        			// For example, PCRFTYPE=FUP with PCRFSERV=Post_Loc_basic gives service name
        			// BMS-FUP_Post_Loc_basic.
        			String serviceName = "BMS-" + pcrfType + "_" + pcrfService;
        			targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName)
        			.append("|PCRFSERV:").append(pcrfService)
        			.append("|PCRFTYPE:").append(pcrfType);
        			
        			array = extractTokenField("PCRFSTART=[^,]+", tokenContent);
        			if(array != null){
        				targetParam.append("|PCRFSTART:").append(array[1]);
        			}
        			array = extractTokenField("PCRFEND=[^,]+", tokenContent);
        			if(array != null){
        				targetParam.append("|PCRFEND:").append(array[1]);
        			}
        			
        			// For GROUP or PCRF=N the master joins the same segment. For other types a
        			// second "_DCSXXX" segment carries the master, as in the UPCC helper.
        			if(pcrfType.equals("GROUP") || pcrfvalue.equals("N")){
        				array = extractTokenField("PCRFMASTER=[^,]+", tokenContent);
        				if(array != null){
        					targetParam.append("|PCRFMASTER:").append(array[1]);
        					targetParam.append(tokenConfig.get("BMS"));
        				}else {
        					targetParam.append(tokenConfig.get("BMS"));
        				}
        			}else{
        				targetParam.append(tokenConfig.get("BMS"));
        				array = extractTokenField("PCRFMASTER=[^,]+", tokenContent);
        				if(array != null){
        					pcrfType = pcrfType + "_DCSXXX";
        					serviceName = "BMS-" + pcrfType + "_" + pcrfService;
        					pcrfmaster = array[1];
        					targetParam.append("BMS:Y|PCRF:").append(pcrfvalue);
        					targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName)
        					.append("|PCRFSERV:").append(pcrfService)
        					.append("|PCRFTYPE:").append(pcrfType);
        					targetParam.append("|PCRFMASTER:").append(pcrfmaster);
        					targetParam.append(tokenConfig.get("BMS"));
        				}
        			}
        			tokenContent = tokenContent.replaceAll("PCRF=[^,]+", "");
        		}
        		// Each PCRFCMD command becomes a BMS command segment under the same rules, in
        		// CMD_0, CMD_1 order.
        		Map<String, Map<String, String>> tokensets = extractKnoxCommandToken("PCRFCMD=[^,]+", tokenContent);
        		if(tokensets != null && tokensets.size() > 0){
        			for(int elm=0; elm < tokensets.size(); elm++){
        				Map<String, String> cmdSet = tokensets.get("CMD_" + elm);
        				pcrfvalue = cmdSet.get("PCRF");
        				targetParam.append("BMS:Y|PCRF:").append(pcrfvalue);
        				pcrfService = cmdSet.get("PCRFSERV");
        				if(pcrfService == null){
        					pcrfService = "";
        				}
        				String pcrfType = cmdSet.get("PCRFTYPE");
        				String serviceName = "BMS-" + pcrfType + "_" + pcrfService;
        				targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName)
        				.append("|PCRFSERV:").append(pcrfService)
        				.append("|PCRFTYPE:").append(pcrfType);
        				String pcrfstart = cmdSet.get("PCRFSTART");
        				if(pcrfstart != null){
        					targetParam.append("|PCRFSTART:").append(pcrfstart);
        				}
        				String pcrfend = cmdSet.get("PCRFEND");
        				if(pcrfend != null){
        					targetParam.append("|PCRFEND:").append(pcrfend);
        				}
        				if(pcrfType.equals("GROUP") || pcrfvalue.equals("N")){
        					pcrfmaster = cmdSet.get("PCRFMASTER");
        					if(pcrfmaster != null){
        						targetParam.append("|PCRFMASTER:").append(pcrfmaster);
        						targetParam.append(tokenConfig.get("BMS"));
        					}else {
        						targetParam.append(tokenConfig.get("BMS"));
        					}
        				}else{
        					targetParam.append(tokenConfig.get("BMS"));
        					pcrfmaster = cmdSet.get("PCRFMASTER");
        					if(pcrfmaster != null){
        						pcrfType = pcrfType + "_DCSXXX";
        						serviceName = "BMS-" + pcrfType + "_" + pcrfService;
        						targetParam.append("BMS:Y|PCRF:").append(pcrfvalue);
        						targetParam.append("|COMMAND:Y").append("|SERVICENAME:").append(serviceName)
        						.append("|PCRFSERV:").append(pcrfService)
        						.append("|PCRFTYPE:").append(pcrfType);
        						targetParam.append("|PCRFMASTER:").append(pcrfmaster);
        						targetParam.append(tokenConfig.get("BMS"));
        					}
        				}
        			}
        			tokenContent = tokenContent.replaceAll("PCRFCMD=[^,]+", "");
        		}
        		// BMS=Y is removed last so the flag extraction in composeModifyTargetParam does
        		// not treat it as a plain BMS flag.
        		tokenContent = tokenContent.replaceAll("BMS=Y", "");
            }
        }
        return tokenContent;
    }

    /**
     * Produces MVPN segments from the MVPN config table. Each row maps a token key to an APN, and
     * the rows are filtered by network type. The statement and result set are closed in finally,
     * and close failures are ignored so they cannot hide the query's own exception.
     */
    private static String composeJuniperAAATargetParam(String tokenContent, String networkType, Map<String, String> tokenConfig, Connection connection) throws SQLException{
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        StringBuffer targetParam = new StringBuffer();
        try {
            // LIKE with wildcards on both sides matches any NETWORKTYPE text containing the
            // network name. For example, networkType 3G matches a row whose NETWORKTYPE lists both
            // 3G and LTE.
            statement = connection.prepareStatement("SELECT TOKEN, APN FROM HGC_MVPN_CONFIG WHERE NETWORKTYPE LIKE ? ");
            statement.setString(1, "%"+networkType+"%");
            resultSet = statement.executeQuery();
            String action = null;
            while(resultSet.next()){
                String key = resultSet.getString(1);
                String apn = resultSet.getString(2);
                // The row's TOKEN column becomes the key of the pattern. For example, a row with
                // TOKEN MVPN1 matches MVPN1=Y in the content.
                String[] array = extractTokenField(key+"=\\w+",tokenContent);
                if(array!=null){
                    // Y requests creation (MVPN:Y, ACTION:POST) and N requests removal (MVPN:N,
                    // ACTION:DELETE). Each match is closed with the MVPN suffix.
                    if("Y".equals(array[1])){
                        action = "POST";
                        targetParam.append("MVPN:Y");
                    }else if("N".equals(array[1])){
                        action = "DELETE";
                        targetParam.append("MVPN:N");
                    }
                    targetParam.append("|GPRS_APN:").append(apn).append("|ACTION:").append(action).append(tokenConfig.get("MVPN"));
                }
            }
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        System.out.println("TokenParseUtil:composeJuniperAAATargetParam leaves: final taget param: " + targetParam.toString());
        return targetParam.toString();
    }

    /**
     * Formats one 3G HLR flag as "KEY:VALUE", then adds attributes for that key. Activation (Y)
     * adds more detail than deactivation; the map's suffix for the key closes the segment. Values
     * for attributes are looked up again in the full token content.
     */
    private static void parseHlrToken(StringBuffer targetParam, String tokenKey, String tokenValue, String tokenContent, Map<String, String> tokenConfigConstants){
        String[] array = null;
        // Every segment starts with the key and its already normalised value, for example
        // ACTCFWD:N after the DEA-to-ACT rewrite.
        targetParam.append(tokenKey).append(":").append(tokenValue);
        if("Y".equals(tokenValue)){
            // ROAM=Y copies SAM, RP, GPRSSAM and GRP when present. The \b anchors keep \bRP= from
            // matching inside GRP= and \bSAM= from matching inside GPRSSAM=.
            if("ROAM".equals(tokenKey)){
            	array = extractTokenField("\\bSAM=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|SAM:").append(array[1]);
            	}
            	
            	array = extractTokenField("\\bRP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|RP:").append(array[1]);
            	}
            	
            	array = extractTokenField("\\bGPRSSAM=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|GPRSSAM:").append(array[1]);
            	}
            	
            	array = extractTokenField("\\bGRP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|GRP:").append(array[1]);
            	}
            }
            
            if("VIDEO".equals(tokenKey)){
                // VIDEO=Y requires VMSISDN; without it the indexing throws and the whole parse
                // yields an empty map.
                String videoMsisdn = extractTokenField("VMSISDN=\\d+",tokenContent)[1];
                targetParam.append("|VMSISDN:").append(videoMsisdn);
            }else if("TCSI".equals(tokenKey)){
                // BTB is passed on only when it is exactly Y or N; any other value adds no
                // BTB_FLAG.
                array = extractTokenField("BTB=\\w+",tokenContent);
                if(array != null){
                    if("Y".equals(array[1])){
                        targetParam.append("|BTB_FLAG:Y");
                    }else if("N".equals(array[1])){
                        targetParam.append("|BTB_FLAG:N");
                    }
                }
            }else if ("SGPRSPDP1".equals(tokenKey)) {
                // Each SGPRSPDP variant copies its own subset of QOS, COS and QOSP when present.
                // The \b anchors keep \bCOS= from matching inside VMCOS=, MVRCOS= or VCMCOS=.
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDP2".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDP3".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDP4".equals(tokenKey)) {
                // PDP4, like PDPH, PDPI, PDPN and PDPR below, only takes a QOSP attribute.
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDP5".equals(tokenKey)) {
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDP6".equals(tokenKey)) {
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDP7".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDP8".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDP9".equals(tokenKey)) {
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPA".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPB".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPC".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPD".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPE".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPF".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPG".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPJ".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPK".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPL".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPM".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPO".equals(tokenKey)) {
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPP".equals(tokenKey)) {
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPQ".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPX".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPH".equals(tokenKey)) {
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPI".equals(tokenKey)) {
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPN".equals(tokenKey)) {
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("SGPRSPDPR".equals(tokenKey)) {
                array = extractTokenField("\\bQOSP=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSP:").append(array[1]);
                }
            }else if ("COMCLI".equals(tokenKey)) {
                // COMCLI=Y requires COMMSISDN; a missing value throws and empties the result.
                String commonMsisdn = extractTokenField("COMMSISDN=\\w+",tokenContent)[1];
                targetParam.append("|COMMSISDN:").append(commonMsisdn);
            }else if ("LR".equals(tokenKey)) {
                // LR echoes a VIDEO=Y flag.
                array = extractTokenField("VIDEO=Y",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:Y");
                }
            }else if ("PRBT".equals(tokenKey)) {
                // Without ROU, PRBT sends ROU:N and SSET:N. With ROU, the attribute text is
                // Constants.prbtMapping's entry for that value.
                array = extractTokenField("ROU=\\w+",tokenContent);
                if(array == null){
                    targetParam.append("|ROU:N|SSET:N");
                }else{
                    targetParam.append(Constants.prbtMapping.get(array[1]));
                }
            }else if ("SETCFWD".equals(tokenKey)) {
                // The forward number is required and written as FORWARDNUMBER on the HLR.
                String forwardNumber = extractTokenField("FWDNUMBER=\\w+",tokenContent)[1];
                targetParam.append("|FORWARDNUMBER:").append(forwardNumber);
            }else if ("ACTCFWD".equals(tokenKey)) {
                // ACTCFWD needs BSERV, FWDTYPE and FWDNUMBER. Service names map to HLR codes:
                // VOICE to T11, SDATA to B1F, FAX to T62. Unknown service names add no BSERV
                // attribute.
                String serviceType = extractTokenField("BSERV=\\w+",tokenContent)[1];
                String forwardType = extractTokenField("FWDTYPE=\\w+",tokenContent)[1];
                String forwardNumber = extractTokenField("FWDNUMBER=\\w+",tokenContent)[1];
                if("VOICE".equals(serviceType)){
                    targetParam.append("|BSERV:T11");
                }else if("SDATA".equals(serviceType)){
                    targetParam.append("|BSERV:B1F") ;
                }else if("FAX".equals(serviceType)){
                    targetParam.append("|BSERV:T62") ;
                }
                // Forward types map to HLR names: CFU and CFB stay as they are, CFNRY becomes
                // CFNA, CFNRC becomes CFNR. Any other type adds no FWDTYPE.
                if("CFU".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFU");
                }else if("CFB".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFB");
                }else if("CFNRY".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFNA");
                }else if("CFNRC".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFNR");
                }
                targetParam.append("|FWDNUMBER:").append(forwardNumber);
            }else if ("ACTCBAR".equals(tokenKey)) {
                // ACTCBAR needs BSERV and BARTYPE and uses the same service codes as forwarding,
                // plus SMS. BARTYPE is always copied as given.
                String serviceType = extractTokenField("BSERV=\\w+",tokenContent)[1];
                String barType = extractTokenField("BARTYPE=\\w+",tokenContent)[1];
                if("VOICE".equals(serviceType)){
                    targetParam.append("|BSERV:T11");
                }else if("SDATA".equals(serviceType)){
                    targetParam.append("|BSERV:B1F") ;
                }else if("FAX".equals(serviceType)){
                    targetParam.append("|BSERV:T62") ;
                }else if("SMS".equals(serviceType)){
                    // For SMS, BAIC and BIRO bars map to T21 and every other bar type maps to T22.
                    if("BAIC".equals(barType) || "BIRO".equals(barType)){
                        targetParam.append("|BSERV:T21");
                    }else {
                        targetParam.append("|BSERV:T22");
                    }
                }
                targetParam.append("|BARTYPE:").append(barType);
            }else if ("FAX".equals(tokenKey)) {
                // FAX=Y requires FMSISDN; the number is copied unchanged.
                String faxMsisdn = extractTokenField("FMSISDN=\\w+",tokenContent)[1];
                targetParam.append("|FMSISDN:").append(faxMsisdn);
            }
        }else{
            // The deactivation branch covers N and any other value. It only adds attributes for
            // LR, ACTCFWD, ACTCBAR and TCSI, and ACTCFWD then needs no forward number.
            if("LR".equals(tokenKey)){
                array = extractTokenField("VIDEO=N",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:N");
                }
            }else if("ACTCFWD".equals(tokenKey)){
                String serviceType = extractTokenField("BSERV=\\w+",tokenContent)[1];
                String forwardType = extractTokenField("FWDTYPE=\\w+",tokenContent)[1];
                if("VOICE".equals(serviceType)){
                    targetParam.append("|BSERV:T11");
                }else if("SDATA".equals(serviceType)){
                    targetParam.append("|BSERV:B1F") ;
                }else if("FAX".equals(serviceType)){
                    targetParam.append("|BSERV:T62") ;
                }
                if("CFU".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFU");
                }else if("CFB".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFB");
                }else if("CFNRY".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFNA");
                }else if("CFNRC".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFNR");
                }
            }else if ("ACTCBAR".equals(tokenKey)) {
                String serviceType = extractTokenField("BSERV=\\w+",tokenContent)[1];
                String barType = extractTokenField("BARTYPE=\\w+",tokenContent)[1];
                if("VOICE".equals(serviceType)){
                    targetParam.append("|BSERV:T11");
                }else if("SDATA".equals(serviceType)){
                    targetParam.append("|BSERV:B1F") ;
                }else if("FAX".equals(serviceType)){
                    targetParam.append("|BSERV:T62") ;
                }else if("SMS".equals(serviceType)){
                    if("BAIC".equals(barType) || "BIRO".equals(barType)){
                        targetParam.append("|BSERV:T21");
                    }else {
                        targetParam.append("|BSERV:T22");
                    }
                }
                targetParam.append("|BARTYPE:").append(barType);
            }else if("TCSI".equals(tokenKey)){
                array = extractTokenField("BTB=\\w+",tokenContent);
                if(array != null){
                    if("Y".equals(array[1])){
                        targetParam.append("|BTB_FLAG:Y");
                    }else if("N".equals(array[1])){
                        targetParam.append("|BTB_FLAG:N");
                    }
                }
            }
        }
        // The key's suffix always closes the segment, even when the value was N.
        targetParam.append(tokenConfigConstants.get(tokenKey));
    }
    
    /**
     * Formats one LTE HSS flag as "KEY:VALUE" plus attributes, then the key's suffix. Unlike the
     * HLR formatter it passes service and forward type names through unchanged and writes the
     * forward number as FTN.
     */
    private static void parseHssToken(StringBuffer targetParam, String tokenKey, String tokenValue, String tokenContent, Map<String, String> tokenConfigConstants){
        String[] array = null;
        targetParam.append(tokenKey).append(":").append(tokenValue);
        if("Y".equals(tokenValue)){
        	// On HSS, ROAM copies RP, GRP and GRPX but no SAM attributes. \bGRP= does not match
        	// GRPX= because the '=' must follow GRP directly.
        	if("ROAM".equals(tokenKey)){
        		array = extractTokenField("\\bRP=\\w+", tokenContent);
        		if(array != null){
        			targetParam.append("|RP:").append(array[1]);
        		}
        		
        		array = extractTokenField("\\bGRP=\\w+", tokenContent);
        		if(array != null){
        			targetParam.append("|GRP:").append(array[1]);
        		}
        		
        		array = extractTokenField("\\bGRPX=\\w+", tokenContent);
        		if(array != null){
        			targetParam.append("|GRPX:").append(array[1]);
        		}
        	}
        	
            if("TCSI".equals(tokenKey)){
            	array = extractTokenField("BTB=\\w+",tokenContent);
            	if(array != null){
                    if("Y".equals(array[1])){
                        targetParam.append("|BTB_FLAG:Y");
                    }else if("N".equals(array[1])){
                        targetParam.append("|BTB_FLAG:N");
                    }
                }
            }else if("PRBT".equals(tokenKey)){
            	// PRBT copies ROU as given; without ROU it adds nothing, unlike the HLR
            	// formatter's N defaults.
            	array = extractTokenField("\\bROU=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|ROU:").append(array[1]);
            	}
            }else if("SGPRSLTE1".equals(tokenKey)){
            	// SGPRSLTE1 to 4 each add a numbered QOSP attribute, for example LTE1QOSP for
            	// SGPRSLTE1, on top of QOS, COS, QOSP and QOSPX.
            	array = extractTokenField("\\bQOS=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOS:").append(array[1]);
            	}
            	array = extractTokenField("\\bCOS=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|COS:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSPX:").append(array[1]);
            	}
            	array = extractTokenField("\\bLTE1QOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|LTE1QOSP:").append(array[1]);
            	}
            }else if("SGPRSLTE2".equals(tokenKey)){
            	array = extractTokenField("\\bQOS=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOS:").append(array[1]);
            	}
            	array = extractTokenField("\\bCOS=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|COS:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSPX:").append(array[1]);
            	}
            	array = extractTokenField("\\bLTE2QOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|LTE2QOSP:").append(array[1]);
            	}
            }else if("SGPRSLTE3".equals(tokenKey)){
            	array = extractTokenField("\\bQOS=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOS:").append(array[1]);
            	}
            	array = extractTokenField("\\bCOS=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|COS:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSPX:").append(array[1]);
            	}
            	array = extractTokenField("\\bLTE3QOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|LTE3QOSP:").append(array[1]);
            	}
            }else if("SGPRSLTE4".equals(tokenKey)){
            	array = extractTokenField("\\bQOS=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOS:").append(array[1]);
            	}
            	array = extractTokenField("\\bCOS=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|COS:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSPX:").append(array[1]);
            	}
            	array = extractTokenField("\\bLTE4QOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|LTE4QOSP:").append(array[1]);
            	}
            }else if("SGPRSLTE7".equals(tokenKey)){
            	// The remaining numbered SGPRSLTE keys only carry QOSP and QOSPX, and 16 and 18
            	// only QOSP.
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSPX:").append(array[1]);
            	}
            }else if("SGPRSLTE8".equals(tokenKey)){
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSPX:").append(array[1]);
            	}
            }else if("SGPRSLTE9".equals(tokenKey)){
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSPX:").append(array[1]);
            	}
            }else if("SGPRSLTE11".equals(tokenKey)){
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSPX:").append(array[1]);
            	}
            }else if("SGPRSLTE12".equals(tokenKey)){
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSPX:").append(array[1]);
            	}
            }else if("SGPRSLTE13".equals(tokenKey)){
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSPX:").append(array[1]);
            	}
            }else if("SGPRSLTE17".equals(tokenKey)){
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            	array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSPX:").append(array[1]);
            	}
            }else if("SGPRSLTE16".equals(tokenKey)){
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            }else if("SGPRSLTE18".equals(tokenKey)){
            	array = extractTokenField("\\bQOSP=\\w+", tokenContent);
            	if(array != null){
            		targetParam.append("|QOSP:").append(array[1]);
            	}
            }else if("SETCFWD".equals(tokenKey)){
                // The forward number is required and written as FTN, the HSS name for it.
                String forwardNumber = extractTokenField("FWDNUMBER=\\w+",tokenContent)[1];
                targetParam.append("|FTN:").append(forwardNumber);
            }else if ("ACTCFWD".equals(tokenKey)) {
                // Service and forward type names pass through as given for recognised values, so
                // CFNRY stays CFNRY here. Unrecognised values add nothing.
                String serviceType = extractTokenField("BSERV=\\w+",tokenContent)[1];
                String forwardType = extractTokenField("FWDTYPE=\\w+",tokenContent)[1];
                String forwardNumber = extractTokenField("FWDNUMBER=\\w+",tokenContent)[1];
                if("VOICE".equals(serviceType)){
                    targetParam.append("|BSERV:VOICE");
                }else if("SDATA".equals(serviceType)){
                    targetParam.append("|BSERV:SDATA") ;
                }else if("FAX".equals(serviceType)){
                    targetParam.append("|BSERV:FAX") ;
                }
                if("CFU".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFU");
                }else if("CFB".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFB");
                }else if("CFNRY".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFNRY");
                }else if("CFNRC".equals(forwardType)){
                    targetParam.append("|FWDTYPE:CFNRC");
                }
                targetParam.append("|FTN:").append(forwardNumber);
            }else if ("ACTCBAR".equals(tokenKey)) {
                String serviceType = extractTokenField("BSERV=\\w+",tokenContent)[1];
                String barType = extractTokenField("BARTYPE=\\w+",tokenContent)[1];
                if("VOICE".equals(serviceType)){
                    targetParam.append("|BSERV:VOICE");
                }else if("SDATA".equals(serviceType)){
                    targetParam.append("|BSERV:SDATA") ;
                }else if("FAX".equals(serviceType)){
                    targetParam.append("|BSERV:FAX") ;
                }else if("SMS".equals(serviceType)){
                    // SMS bars pass through as BSERV:SMS regardless of bar type, unlike the HLR
                    // split into T21 and T22.
                    targetParam.append("|BSERV:SMS") ;
                }
                targetParam.append("|BARTYPE:").append(barType);
            }else if ("SGPRSLTEX".equals(tokenKey)) {
                array = extractTokenField("\\bQOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOS:").append(array[1]);
                }
                array = extractTokenField("\\bCOS=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|COS:").append(array[1]);
                }
                array = extractTokenField("\\bQOSPX=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|QOSPX:").append(array[1]);
                }
            }else if ("AMBR".equals(tokenKey)) {
                // The AMBR flag became Y in extractModifyToken only for 12, 42 or 225. The
                // original number is read again here, so AMBR=42 yields AMBR:Y|AMBRVALUE:42.
                array = extractTokenField("\\bAMBR=\\w+", tokenContent);
                if(array != null){
                    targetParam.append("|AMBRVALUE:").append(array[1]);
                }
            }
        }else{
        	// Deactivation only adds attributes for ACTCFWD, ACTCBAR and TCSI; other keys get just
        	// KEY:N and the suffix.
        	if("ACTCFWD".equals(tokenKey)){
        		String serviceType = extractTokenField("BSERV=\\w+",tokenContent)[1];
        		String forwardType = extractTokenField("FWDTYPE=\\w+",tokenContent)[1];
        		if("VOICE".equals(serviceType)){
        			targetParam.append("|BSERV:VOICE");
        		}else if("SDATA".equals(serviceType)){
        			targetParam.append("|BSERV:SDATA") ;
        		}else if("FAX".equals(serviceType)){
        			targetParam.append("|BSERV:FAX") ;
        		}
        		if("CFU".equals(forwardType)){
        			targetParam.append("|FWDTYPE:CFU");
        		}else if("CFB".equals(forwardType)){
        			targetParam.append("|FWDTYPE:CFB");
        		}else if("CFNRY".equals(forwardType)){
        			targetParam.append("|FWDTYPE:CFNRY");
        		}else if("CFNRC".equals(forwardType)){
        			targetParam.append("|FWDTYPE:CFNRC");
        		}
        	}else if ("ACTCBAR".equals(tokenKey)) {
        		String serviceType = extractTokenField("BSERV=\\w+",tokenContent)[1];
        		String barType = extractTokenField("BARTYPE=\\w+",tokenContent)[1];
        		if("VOICE".equals(serviceType)){
        			targetParam.append("|BSERV:VOICE");
        		}else if("SDATA".equals(serviceType)){
        			targetParam.append("|BSERV:SDATA") ;
        		}else if("FAX".equals(serviceType)){
        			targetParam.append("|BSERV:FAX") ;
        		}else if("SMS".equals(serviceType)){
        			targetParam.append("|BSERV:SMS") ;
        		}
        		targetParam.append("|BARTYPE:").append(barType);
        	}else if("TCSI".equals(tokenKey)){
        		array = extractTokenField("BTB=\\w+",tokenContent);
        		if(array != null){
        			if("Y".equals(array[1])){
        				targetParam.append("|BTB_FLAG:Y");
        			}else if("N".equals(array[1])){
        				targetParam.append("|BTB_FLAG:N");
        			}
        		}
        	}
        }
        // Closes the HSS segment with the key's LTE suffix.
        targetParam.append(tokenConfigConstants.get(tokenKey));
    }

    /**
     * Formats one IN flag as "KEY:VALUE" plus attributes and the key's suffix. The whole buffer is
     * then printed to standard output.
     */
    private static void parseInToken(StringBuffer targetParam, String tokenKey, String tokenValue, String tokenContent, Map<String, String> tokenConfigConstants){
        String[] array = null;
        targetParam.append(tokenKey).append(":").append(tokenValue);
        if("Y".equals(tokenValue)){
            if("VIDEO_IN".equals(tokenKey)) {
                // VIDEO_IN=Y requires VMSISDN; a missing value throws and empties the result.
                String videoMsisdn = extractTokenField("VMSISDN=\\d+",tokenContent)[1];
                targetParam.append("|VMSISDN:").append(videoMsisdn);
            }else if("BOS_IN".equals(tokenKey)){
                // Several IN keys only echo a VIDEO=Y or VIDEO=N field from the same token as
                // VIDEO_FLAG. Without that field they add nothing.
                array = extractTokenField("VIDEO=Y",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:Y");
                }
            } else if("BTB".equals(tokenKey)){
                // BTB needs BTBPLAN on both activation and deactivation, and throws without it.
                String btbPlan = extractTokenField("BTBPLAN=\\w+",tokenContent)[1];
                targetParam.append("|BTBPLAN:").append(btbPlan);
            } else if("PABX".equals(tokenKey)){
                // PABXCOS is required, and its attribute text is Constants.pabxCosMapping's entry
                // for that value.
                String pabxCos = extractTokenField("PABXCOS=\\w+",tokenContent)[1];
                targetParam.append(Constants.pabxCosMapping.get(pabxCos));
            } else if ("IDBUF".equals(tokenKey)) {
                array = extractTokenField("VIDEO=Y",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:Y");
                }
            } else if ("IDD1966".equals(tokenKey)) {
                array = extractTokenField("VIDEO=Y",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:Y");
                }
            } else if ("IDD1966B".equals(tokenKey)) {
                array = extractTokenField("VIDEO=Y",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:Y");
                }
            } else if ("IDD196623".equals(tokenKey)) {
                array = extractTokenField("VIDEO=Y",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:Y");
                }
            } else if ("IDD196623B".equals(tokenKey)) {
                array = extractTokenField("VIDEO=Y",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:Y");
                }
            } else if ("IDD1969B".equals(tokenKey)) {
                array = extractTokenField("VIDEO=Y",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:Y");
                }
            } else if ("IDD196922B".equals(tokenKey)) {
                array = extractTokenField("VIDEO=Y",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:Y");
                }
            } else if ("RDCF".equals(tokenKey)) {
                // These redirect keys each send a fixed RDCFNUM. The token itself supplies no
                // number for them.
                targetParam.append("|RDCFNUM:8521963323232");
            } else if ("RDCF2".equals(tokenKey)) {
                targetParam.append("|RDCFNUM:8521963303030");
            } else if ("CDFRBIS".equals(tokenKey)) {
                targetParam.append("|RDCFNUM:8521963312525");
            } else if ("EDFRBIS".equals(tokenKey)) {
                targetParam.append("|RDCFNUM:8521963312626");
            } else if ("VRDCF".equals(tokenKey)) {
                targetParam.append("|RDCFNUM:8521963303232");
            }else if ("FAX_IN".equals(tokenKey)) {
                // FAX_IN=Y requires FMSISDN; the number is copied unchanged.
                String faxMsisdn = extractTokenField("FMSISDN=\\w+",tokenContent)[1];
                targetParam.append("|FMSISDN:").append(faxMsisdn);
            }
        }else{
            if("BOS_IN".equals(tokenKey)){
                array = extractTokenField("VIDEO=N",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:N");
                }
            } else if("BTB".equals(tokenKey)){
                String btbPlan = extractTokenField("BTBPLAN=\\w+",tokenContent)[1];
                targetParam.append("|BTBPLAN:").append(btbPlan);
            } else if ("IDBUF".equals(tokenKey)) {
                array = extractTokenField("VIDEO=N",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:N");
                }
            } else if ("IDD1966".equals(tokenKey)) {
                array = extractTokenField("VIDEO=N",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:N");
                }
            } else if ("IDD1966B".equals(tokenKey)) {
                array = extractTokenField("VIDEO=N",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:N");
                }
            } else if ("IDD196623".equals(tokenKey)) {
                array = extractTokenField("VIDEO=N",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:N");
                }
            } else if ("IDD196623B".equals(tokenKey)) {
                array = extractTokenField("VIDEO=N",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:N");
                }
            } else if ("IDD1969B".equals(tokenKey)) {
                array = extractTokenField("VIDEO=N",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:N");
                }
            } else if ("IDD196922B".equals(tokenKey)) {
                array = extractTokenField("VIDEO=N",tokenContent);
                if(array!=null){
                    targetParam.append("|VIDEO_FLAG:N");
                }
            }
        }
        targetParam.append(tokenConfigConstants.get(tokenKey));
        // Prints the whole buffer built so far, not only this segment.
        System.out.println(targetParam);
    }
    
    /**
     * Formats flags that belong to neither the HLR or HSS set nor the IN set. Common subscriber
     * fields are read up front on every call; individual keys then require the fields they use. A
     * missing required field throws and empties the whole parse.
     */
    private static void parseOtherToken(StringBuffer targetParam, String tokenKey, String tokenValue, String tokenContent, Map<String, String> tokenConfigConstants){
        String[] array = null;
        String birthDate = null;
        String language = null;
        String firstName = null;
        String lastName = null;
        String vcmCos = null;
        
        // BIRTHDATE and LANG are optional at this point, but VM, EUM and EUMFAX on activation
        // substring the birth date and throw when it is absent.
        array = extractTokenField("BIRTHDATE=\\w+",tokenContent);
        if(array!=null){
            birthDate = array[1];
        }
        array = extractTokenField("LANG=\\w+",tokenContent);
        if(array!=null){
            language = array[1];
        }
        array = extractTokenField("FIRSTNAME=[^,]+",tokenContent);
        if(array!=null){
            firstName = array[1].replaceAll("\\$", "#");
        }
        array = extractTokenField("LASTNAME=[^,]+",tokenContent);
        if(array!=null){
            lastName = array[1];
        }
        
        // Names fall back to each other as in the create path, so a one-name subscriber gets the
        // same value as GIVENNAME and SN.
        if(StringUtils.isEmptyString(firstName) && !StringUtils.isEmptyString(lastName)){
            firstName = lastName;
        }
        
        if(StringUtils.isEmptyString(lastName) && !StringUtils.isEmptyString(firstName)){
            lastName = firstName;
        }
        targetParam.append(tokenKey).append(":").append(tokenValue);
        if("Y".equals(tokenValue)){
            if("VM".equals(tokenKey)){
                // VMCOS and an LINENO of 852 plus eight digits are required. TELEPHONENUMBER drops
                // the first three digits of the line number, and PIN is the birth date from index
                // 4, so 20120523 gives 0523.
                String vmCos = extractTokenField("VMCOS=\\w+",tokenContent)[1];
                String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3))
                        .append(Constants.vmCosMapping.get(vmCos))
                        .append("|PIN:").append(birthDate.substring(4))
                        .append("|LANGUAGE:").append(language);
            }else if("EUM".equals(tokenKey)){
                // EUM adds the names only when known. MAILBOX_PW is the birth date from index 2,
                // so 20120523 gives 120523.
                String vmCos = extractTokenField("VMCOS=\\w+",tokenContent)[1];
                String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).
                append(Constants.vmCosMapping.get(vmCos)).append("|PIN:").append(birthDate.substring(4));
                if(firstName != null)
                	targetParam.append("|GIVENNAME:").append(firstName);
                if(lastName != null)
                	targetParam.append("|SN:").append(lastName);
                targetParam.append("|MAILBOX_PW:").append(birthDate.substring(2)).
                append("|LANGUAGE:").append(language);
            }else if("EUMFAX".equals(tokenKey)){
                // EUMFAX also requires FMSISDN. FAX_NUMBER drops its first three digits, like
                // TELEPHONENUMBER.
                String vmCos = extractTokenField("VMCOS=\\w+",tokenContent)[1];
                String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
                String faxMsisdn = extractTokenField("FMSISDN=\\w+",tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).
                    append(Constants.vmCosMapping.get(vmCos)).append("|PIN:").append(birthDate.substring(4));
                    if(firstName != null)
                    	targetParam.append("|GIVENNAME:").append(firstName);
                    if(lastName != null)
                    	targetParam.append("|SN:").append(lastName);
                    targetParam.append("|MAILBOX_PW:").append(birthDate.substring(2)).
                    append("|FAX_NUMBER:").append(faxMsisdn.substring(3)).
                    append("|LANGUAGE:").append(language);
            }else if("VCM".equals(tokenKey)){
                // Without VCMCOS, the language alone picks F01=1 for en and F01=2 otherwise. With
                // VCMCOS, its value goes into F01 and the language is sent separately as F11=1 or
                // F11=2.
                array = extractTokenField("VCMCOS=\\w+",tokenContent);
                if(array==null){
                    if(language == null){
                        targetParam.append("|COS:F01=2");
                    }else if("en".equals(language)){
                        targetParam.append("|COS:F01=1");
                    }else {
                        targetParam.append("|COS:F01=2");
                    }
                }else{
                    if(language == null){
                        targetParam.append("|COS:F01="+array[1]).append("|LANG:F11=2");
                    }else if("en".equals(language)){
                        targetParam.append("|COS:F01="+array[1]).append("|LANG:F11=1");
                    }else {
                        targetParam.append("|COS:F01="+array[1]).append("|LANG:F11=2");
                    }
                }
            }else if("MSITE".equals(tokenKey)){
                // MSPCODE, when present, is sent as pcodes. Otherwise MSFREE and MSPROFILE are
                // required, and pcodes becomes MSPROFILE without its first two characters, so
                // MSPROFILE=P123 gives 123.
                array = extractTokenField("MSPCODE=\\w+",tokenContent);
                if(array!=null){
                    targetParam.append("|pcodes:").append(array[1]);
                }else{
                    String msFree = extractTokenField("MSFREE=\\w+",tokenContent)[1];
                    String msProfile = extractTokenField("MSPROFILE=\\w+",tokenContent)[1].substring(2);
                    targetParam.append("|count:").append(msFree).append("|pcodes:").append(msProfile);
                }
            }else if("SIACTION".equals(tokenKey)){
                // SIPROFILE, when present, is sent as profileid. Otherwise SIID is required and is
                // sent with the language.
                array = extractTokenField("SIPROFILE=\\w+",tokenContent);
                if(array == null){
                    array = extractTokenField("SIID=\\w+",tokenContent);
                    targetParam.append("|siid:").append(array[1]).append("|language:").append(language);
                }else{
                    targetParam.append("|profileid:").append(array[1]);
                }
            }else if("ALTACTION".equals(tokenKey)){
                // Activation always sets ALERTS_FLAG:Y, and ALTPROFILE and ALTCODE are added when
                // present.
                targetParam.append("|ALERTS_FLAG:Y");
                array = extractTokenField("ALTPROFILE=\\w+",tokenContent);
                if(array!=null){
                    targetParam.append("|ALTPROFILE:").append(array[1]);
                }
                array = extractTokenField("ALTCODE=\\w+",tokenContent);
                if(array!=null){
                    targetParam.append("|ALTCODE:").append(array[1]);
                }
            }else if("MVRROU".equals(tokenKey)){
                // MVRCOS, BR_NO and ACCNUMBER are required. The first character of MVRCOS is the
                // sub type and the rest is parsed as an integer, so MVRCOS=A05 gives sub_type A
                // and cos 5.
                array = extractTokenField("MVRCOS=\\w+",tokenContent);
                String sub_type = array[1].substring(0, 1);
                Integer cos = Integer.valueOf(array[1].substring(1));
                array = extractTokenField("BR_NO=\\w+",tokenContent);
                String br_no = array[1];
                array = extractTokenField("ACCNUMBER=\\w+",tokenContent);
                String cust_id = array[1];
                targetParam.append("|sub_type:").append(sub_type)
                        .append("|cos:").append(cos)
                        .append("|br_no:").append(br_no)
                        .append("|cust_id:").append(cust_id);
            }else if ("CHGMSGLANG".equals(tokenKey)) {
                // CHGMSGLANG sends the short line number with the language; a missing LANG is
                // written as null.
                String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).
                append("|LANGUAGE:").append(language);
            }else if ("CHGMSGNAME".equals(tokenKey)) {
                String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).
                append("|GIVENNAME:").append(firstName).
                append("|SN:").append(lastName);
            }else if ("RESETVMPWD".equals(tokenKey)) {
                // The PIN is the last four digits of the line number, so 85290000007 gives
                // TELEPHONENUMBER 90000007 and PIN 0007.
                String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).
                append("|PIN:").append(msisdn.substring(7));
            }else if ("RESETMAILBOXPWD".equals(tokenKey)) {
                String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3)).
                append("|MAILBOX_PW:").append(msisdn.substring(7));
            }else if ("UNLOCKVMPWD".equals(tokenKey)) {
                String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3));
            }else if ("PRBT_HELLORING".equals(tokenKey)) {
                // PRBTPLAN is required. MEDIUM defaults to FRONTLINE, and the network type is LTE
                // only when the token has LTE=Y.
                String prbtplan = extractTokenField("PRBTPLAN=\\w+",tokenContent)[1];
                String medium = "FRONTLINE";
                array = extractTokenField("MEDIUM=\\w+",tokenContent);
                if(array!=null){
                    medium = array[1];
                }
                targetParam.append("|action:ADD|cardtype:0|svctype:PRBT");
                targetParam.append("|plan:").append(prbtplan).append("|medium:").append(medium);

                array = extractTokenField("\\bLTE=Y", tokenContent);
                if(array!=null && "Y".equals(array[1])){
                    targetParam.append("|networktype:LTE");
                }else{
                    targetParam.append("|networktype:3G");
                }
            }else if ("HRBT_HELLORING".equals(tokenKey)) {

                // HRBT needs no plan. Language, REASON and PROVSEQ are added only when present;
                // REASON and PROVSEQ keep any text up to the next comma.
                String medium = "FRONTLINE";
                array = extractTokenField("MEDIUM=\\w+",tokenContent);
                if(array!=null){
                    medium = array[1];
                }
                targetParam.append("|action:ADD|cardtype:0|svctype:HRBT");
                targetParam.append("|medium:").append(medium);

                array = extractTokenField("\\bLTE=Y", tokenContent);
                if(array!=null && "Y".equals(array[1])){
                    targetParam.append("|networktype:LTE");
                }else{
                    targetParam.append("|networktype:3G");
                }
                
                if(language!=null) {
                    targetParam.append("|lang:").append(language);
                }

                array = extractTokenField("REASON=[^,]+",tokenContent);
                if(array!=null){
                    targetParam.append("|reason:").append(array[1]);
                }
                array = extractTokenField("PROVSEQ=[^,]+",tokenContent);
                if(array!=null){
                    targetParam.append("|provseq:").append(array[1]);
                }
            }
        }else{
            // On deactivation, SIACTION sends SIID and language only when SIID is present;
            // otherwise the segment is just "SIACTION:N" and the suffix.
            if("SIACTION".equals(tokenKey)){
                array = extractTokenField("SIID=\\w+",tokenContent);
                if(array!=null){
                	targetParam.append("|siid:").append(array[1]).append("|language:").append(language);
                }
            }else if("ALTACTION".equals(tokenKey)){
                // On deactivation, ALERTS_FLAG:N is written only when the token also has ALERTS=N.
                array = extractTokenField("ALERTS=N",tokenContent);
                if(array!=null){
                    targetParam.append("|ALERTS_FLAG:N");
                }
                array = extractTokenField("ALTPROFILE=\\w+",tokenContent);
                if(array!=null){
                    targetParam.append("|ALTPROFILE:").append(array[1]);
                }
                array = extractTokenField("ALTCODE=\\w+",tokenContent);
                if(array!=null){
                    targetParam.append("|ALTCODE:").append(array[1]);
                }
            }else if("VM".equals(tokenKey)){
                // VM, EUM and EUMFAX deactivation only send the short line number, and still
                // require LINENO to be 852 plus eight digits.
                String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3));
            }else if("EUM".equals(tokenKey)){
                String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3));
            }else if("EUMFAX".equals(tokenKey)){
                String msisdn = extractTokenField("LINENO=852[0-9]{8}",tokenContent)[1];
                targetParam.append("|TELEPHONENUMBER:").append(msisdn.substring(3));
            }else if("MSITE".equals(tokenKey)){
                // MSITE deactivation requires MSPCODE, unlike activation, which can fall back to
                // MSFREE and MSPROFILE.
                String pcodes = extractTokenField("MSPCODE=\\w+",tokenContent)[1];
                targetParam.append("|pcodes:").append(pcodes);
            }else if("MVRROU".equals(tokenKey)){
                // MVR deactivation parses MVRCOS the same way as activation but starts with
                // action:DEL.
                array = extractTokenField("MVRCOS=\\w+",tokenContent);
                String sub_type = array[1].substring(0,1);
                Integer cos = Integer.valueOf(array[1].substring(1));
                array = extractTokenField("BR_NO=\\w+",tokenContent);
                String br_no = array[1];
                array = extractTokenField("ACCNUMBER=\\w+",tokenContent);
                String cust_id = array[1];
                targetParam.append("|action:DEL")
                        .append("|sub_type:").append(sub_type)
                        .append("|cos:").append(cos)
                        .append("|br_no:").append(br_no)
                        .append("|cust_id:").append(cust_id);
            } else if ("OTA".equals(tokenKey)) {

                // OTA copies VCMCOS only when it has a value. OTA itself is usually reached
                // through the VCM alias added in extractModifyToken.
                array = extractTokenField("VCMCOS=\\w+",tokenContent);

                if (array != null) {
                    vcmCos = array[1];
                    if (vcmCos != null && !vcmCos.equals("")) {
                        targetParam.append("|VCMCOS:").append(vcmCos);
                    }
                }
            }else if ("PRBT_HELLORING".equals(tokenKey)) {
                // PRBT and HRBT deactivation build the same attributes as activation, but with
                // action:DEL.
                String prbtplan = extractTokenField("PRBTPLAN=\\w+",tokenContent)[1];
                String medium = "FRONTLINE";
                array = extractTokenField("MEDIUM=\\w+",tokenContent);
                if(array!=null){
                    medium = array[1];
                }
                targetParam.append("|action:DEL|cardtype:0|svctype:PRBT");
                targetParam.append("|plan:").append(prbtplan).append("|medium:").append(medium);

                array = extractTokenField("\\bLTE=Y", tokenContent);
                if(array!=null && "Y".equals(array[1])){
                    targetParam.append("|networktype:LTE");
                }else{
                    targetParam.append("|networktype:3G");
                }
            }else if ("HRBT_HELLORING".equals(tokenKey)) {
                String medium = "FRONTLINE";
                array = extractTokenField("MEDIUM=\\w+",tokenContent);
                if(array!=null){
                    medium = array[1];
                }
                targetParam.append("|action:DEL|cardtype:0|svctype:HRBT");
                targetParam.append("|medium:").append(medium);

                array = extractTokenField("\\bLTE=Y", tokenContent);
                if(array!=null && "Y".equals(array[1])){
                    targetParam.append("|networktype:LTE");
                }else{
                    targetParam.append("|networktype:3G");
                }

                if(language!=null) {
                    targetParam.append("|lang:").append(language);
                }
                array = extractTokenField("REASON=[^,]+",tokenContent);
                if(array!=null){
                    targetParam.append("|reason:").append(array[1]);
                }
                array = extractTokenField("PROVSEQ=[^,]+",tokenContent);
                if(array!=null){
                    targetParam.append("|provseq:").append(array[1]);
                }
            }
        }
        // The key's suffix closes the general segment on both branches.
        targetParam.append(tokenConfigConstants.get(tokenKey));
    }

    /**
     * Loads every non-PARENT row of the token config table and returns six maps keyed 2G, 3G, LTE,
     * 3GHLR, IN and HSS. The network maps hold each token mask's segment suffix, and the other
     * three are membership sets stored as mask-to-mask maps. When two rows share a mask, the later
     * row by TOKENID wins in each map.
     */
    public static Map<String, Map<String, String>> retrieveTokenConfigFromDb(Connection connection) throws SQLException {
        Map<String, Map<String, String>> tokenConfig = new HashMap<>();
        Map<String, String> tokenConfig_2g = new HashMap<>();
        Map<String, String> tokenConfig_3g = new HashMap<>();
        Map<String, String> tokenConfig_lte = new HashMap<>();
        Map<String, String> tokenConfig_3ghlr = new HashMap<>();
        Map<String, String> tokenConfig_hss = new HashMap<>();
        Map<String, String> tokenConfig_in = new HashMap<>();

        ResultSet resultSet = null;
        Statement statement = null;

        try {
            statement = connection.createStatement();
            // The columns are read by position: 1 mask, 2 network element code, 3 service type, 4
            // to 6 the 2G, 3G and LTE flags. The ORDER BY only decides which duplicate wins,
            // because HashMap keeps no order.
            resultSet = statement.executeQuery("SELECT TokenMask, PsNetCode, PsServiceType, Is2gService, Is3gService, IsLteService  FROM HGC_TOKEN_CONFIG WHERE PSNETCODE <> 'PARENT' order by TOKENID ");

            while (resultSet.next()) {
                if (resultSet.getInt(4) == 1) {
                    // A suffix looks like "|PsNetCode:3GHLR|PsServiceType:34;". Its closing ';'
                    // ends the segment, so every formatter appends it last.
                    tokenConfig_2g.put(resultSet.getString(1), "|PsNetCode:" + resultSet.getString(2) + "|PsServiceType:" + resultSet.getInt(3) + ";");
                }
                if (resultSet.getInt(5) == 1) {
                    tokenConfig_3g.put(resultSet.getString(1), "|PsNetCode:" + resultSet.getString(2) + "|PsServiceType:" + resultSet.getInt(3) + ";");
                    // 3GHLR and IN membership is taken only from rows flagged for 3G. An IN row
                    // flagged only for LTE is therefore not routed to the IN formatter.
                    if ("3GHLR".equals(resultSet.getString(2))) {
                        tokenConfig_3ghlr.put(resultSet.getString(1), resultSet.getString(1));
                    } else if ("IN".equals(resultSet.getString(2))) {
                        tokenConfig_in.put(resultSet.getString(1), resultSet.getString(1));
                    }
                }
                if (resultSet.getInt(6) == 1) {
                    tokenConfig_lte.put(resultSet.getString(1), "|PsNetCode:" + resultSet.getString(2) + "|PsServiceType:" + resultSet.getInt(3) + ";");
                    // HSS membership is taken only from rows flagged for LTE.
                    if("HSS".equals(resultSet.getString(2))){
                        tokenConfig_hss.put(resultSet.getString(1), resultSet.getString(1));
                    }
                }
            }
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        // Each key always has a map, possibly empty. Callers can call keySet() on the 3GHLR, IN or
        // HSS entry without a null check.
        tokenConfig.put("2G", tokenConfig_2g);
        tokenConfig.put("3G", tokenConfig_3g);
        tokenConfig.put("LTE", tokenConfig_lte);
        tokenConfig.put("3GHLR", tokenConfig_3ghlr);
        tokenConfig.put("IN", tokenConfig_in);
        tokenConfig.put("HSS", tokenConfig_hss);

        return tokenConfig;
    }

    /**
     * Turns flag-like KEY=VALUE matches into a normalised key to value map in token order. It
     * inverts the SMS bars, turns A/D, ACT/DEA, ENABLED/DISABLED and the AMBR numbers into Y/N,
     * and adds alias keys. A later duplicate key overwrites the earlier value but keeps the
     * earlier position.
     */
    private static Map<String, String> extractModifyToken(String regex, String tokenContent){
        Map<String, String> keyValue = new LinkedHashMap<>();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(tokenContent);
        while(matcher.find()){
            // Splitting on '=' assumes the match holds exactly one '='. The pattern's values
            // contain none, so index 0 is always the key and index 1 the value.
            String[] array = matcher.group().split("=");
            String key = array[0];
            String value = array[1];
            // SMSMO and SMSMT become the bar keys XSMO and XSMT with the value inverted. SMSMO=Y,
            // which allows outgoing SMS, becomes XSMO:N.
            if("SMSMO".equals(key)){
                key = "XSMO";
                if("Y".equals(value)){
                    value = "N";
                }else if("N".equals(value)){
                    value = "Y";
                }
            }else if("SMSMT".equals(key)){
                key = "XSMT";
                if("Y".equals(value)){
                    value = "N";
                }else if("N".equals(value)){
                    value = "Y";
                }
            }
            
            // Non-Y/N values are normalised. A becomes Y and D becomes N, so ALTACTION=A gives
            // ALTACTION:Y.
            if(!"Y".equals(value) && !"N".equals(value)){
                if("A".equals(value)){
                    value = "Y";
                }else if("D".equals(value)){
                    value = "N";
                }
                
                // ACTION=ACTCFWD becomes key ACTCFWD with Y. ACTION=DEACFWD becomes key ACTCFWD
                // with N, so both directions reach the same configured key.
                if("ACTION".equals(key)){
                    key = value;
                    value = value.substring(0,3);
                    if("ACT".equals(value)){
                        value = "Y";
                    }else if("DEA".equals(value)){
                        key = key.replace("DEA", "ACT");
                        value = "N";
                    }
                }
                
                // PSD=ENABLED gives Y and PSD=DISABLED gives N.
                if("PSD".equals(key)){
                    if("DISABLED".equals(value)){
                        value = "N";
                    }else if("ENABLED".equals(value)){
                        value = "Y";
                    }
                }
                // Only the numbers 12, 42 and 225 count as AMBR activation. The HSS formatter
                // later re-reads the actual number from the content.
                if("AMBR".equals(key) &&("12".equals(value) || "42".equals(value) || "225".equals(value))){
                	value = "Y";
                }
            }
            
            // From here on, some keys add alias keys with the same value. This lets one incoming
            // flag reach several network elements, for example VIDEO reaching UUS1 and VIDEO_IN.
            // An alias only takes effect if the alias key is also configured for the network.
            // OCSI is inserted before CIDDA itself and carries the same value.
            if("CIDDA".equals(key)){
            	keyValue.put("OCSI", value);
            }
            keyValue.put(key, value);

            if("VIDEO".equals(key)){
                keyValue.put("UUS1", value);
                keyValue.put("VIDEO_IN", value);
            }else if("BOS".equals(key)){
                keyValue.put("BOS_IN", value);
            }else if("ROAM".equals(key)){
                keyValue.put("TCSI", value);
                keyValue.put("PPAID_OCSI", value);
            }else if("BTB".equals(key)){
                keyValue.put("TCSI", value);
            }else if("MVRROU".equals(key)){
                keyValue.put("MVR", value);
            }else if("EUMFAX".equals(key)){
                keyValue.put("FAX", value);
                keyValue.put("FAX_IN", value);
                // OCCF_FAX is added only on activation. EUMFAX=N deactivates FAX and FAX_IN but
                // leaves OCCF_FAX untouched.
                if("Y".equals(value)){
                    keyValue.put("OCCF_FAX", value);
                }
            }else if("SGPRSPDP4".equals(key)){
            	keyValue.put("3GPTT", value);
            }else if("VCM".equals(key)){
            	keyValue.put("OTA", value);
            }else if("PRBTX".equals(key)){
            	keyValue.put("PRBT_HELLORING", value);
            }else if("HRBT".equals(key)){
            	keyValue.put("HRBT_HELLORING", value);
            }else if("VOLTE".equals(key)){
                keyValue.put("VOLTE_HSS", value);
            }
        }
        return keyValue;
    }
    
    /**
     * Reorders keyValue by the config table's PRIORITY, highest first, using one query limited to
     * the masks present in keyValue. Keys the table does not list for the network are dropped.
     * When the table returns nothing, or keyValue is empty, the original map is returned as is.
     */
    private static Map<String, String> sortTokenFields(Connection connection, Map<String, String> keyValue, String tokenContent) throws SQLException{
        Map<String, String> sortedKeyValue = new LinkedHashMap<>();
        StringBuilder query = new StringBuilder();
        List<String> list = new ArrayList<>();
        String[] array = null;
        query.append("SELECT TokenMask FROM HGC_TOKEN_CONFIG WHERE PSNETCODE <> 'PARENT' ");
        // The service flag column in the query follows LTE=Y in the content, independently of the
        // networkType chosen by the caller.
        array = extractTokenField("\\bLTE=Y", tokenContent);
        if(array!=null && "Y".equals(array[1])){
            query.append("AND ISLTESERVICE=1 ");
        }else {
            query.append("AND IS3GSERVICE=1 ");
        }

        Iterator<String> it = keyValue.keySet().iterator();
        // An empty keyValue builds no IN list and runs no query, so the list stays empty and the
        // original map is returned.
        if(it.hasNext()) {
            query.append("AND TokenMask in ('")
                    .append(it.next())
                    .append("'");

            while(it.hasNext()){
                query.append(", '").append(it.next()).append("'");
            }
            query.append(") ").append("order by PRIORITY desc");

            ResultSet resultSet = null;
            Statement statement = null;

            try {
                statement = connection.createStatement();
                resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    list.add(resultSet.getString(1));
                }
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    if (statement != null) {
                        statement.close();
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        if(list.size() == 0){
            sortedKeyValue = keyValue;
        }else{
            // Only masks the query returned are kept. For example, {ROAM:Y, TCSI:Y, CLIP:Y} with
            // TCSI ranked above ROAM and CLIP unlisted gives {TCSI:Y, ROAM:Y}.
            for(String sortedKey : list){
                sortedKeyValue.put(sortedKey,keyValue.get(sortedKey));
            }
        }
        
        return sortedKeyValue;
    }

    /**
     * Returns the first match split on '=', typically [key, value], or null when nothing matches.
     * Patterns rely on \b where a key is a suffix of another. \bIMSI= skips NEWIMSI=, because no
     * word boundary exists inside NEWIMSI. A value containing '=' would split into more than two
     * parts.
     */
    public static String[] extractTokenField(String regex, String tokenContent){
        String[] array = null;

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(tokenContent);
        if(matcher.find()){
            String keyValue = matcher.group();
            array = keyValue.split("=");
        }
        
        return array;
    }
    
    /**
     * Splits the first PCRFCMD field into commands. Commands are separated by ';' and their
     * positional parts by '|', in the order PCRF, PCRFTYPE, PCRFSERV, PCRFSTART, PCRFEND,
     * PCRFMASTER. Each command's map is stored as CMD_0, CMD_1 and so on. An empty part is stored
     * as null, and parts past the end of a command are left out of its map.
     */
    private static Map<String, Map<String, String>> extractKnoxCommandToken(String regex, String tokenContent) {
        Map<String, String> rtnValues = null;
        Map<String, Map<String, String>> tokensets = new HashMap<String, Map<String, String>>();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(tokenContent);
        int i = 0;
        String[] array = null;
        String[] param = new String[6];
        String keyValue = null;
        String cmdValue = null;
        int str_index = 0;
        int index = 0;
        String temp_str = null;
        String delm = "|";

        // Only the first PCRFCMD field is used; later ones in the same content are ignored.
        if (matcher.find()) {
            keyValue = matcher.group();
            cmdValue = extractTokenField("PCRFCMD=[^,]+", keyValue)[1];
            System.out.println("cmdValue:" + cmdValue);
            array = cmdValue.split(";");
        }
        if (array != null && array.length > 0) {
            for (i = 0; i < array.length; i++) {
                rtnValues = new LinkedHashMap<String, String>();
                // A '|' is appended so the last part also ends in a delimiter. For example,
                // "Y|FUP|Post_Loc_basic" becomes "Y|FUP|Post_Loc_basic|" and yields PCRF Y,
                // PCRFTYPE FUP and PCRFSERV Post_Loc_basic, with no start, end or master keys.
                temp_str = array[i] + "|";
                index = 0; //pcrf
                str_index = StringToken(temp_str, delm);
                if (str_index != -1) {
                    param[index] = temp_str.substring(0, str_index);
                    // Empty parts, as in "N|GROUP||||M1", are stored as null. Callers then treat
                    // them like absent fields, so PCRFSERV falls back to an empty string.
                    if (param[index].length() == 0) {
                        param[index] = null;
                    }
                    rtnValues.put("PCRF", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                index = 1; // pcrfType
                str_index = StringToken(temp_str, delm);
                if (str_index != -1) {
                    param[index] = temp_str.substring(0, str_index);
                    if (param[index].length() == 0) {
                        param[index] = null;
                    }
                    rtnValues.put("PCRFTYPE", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                index = 2; // pcrfService
                str_index = StringToken(temp_str, delm);
                if (str_index != -1) {
                    param[index] = temp_str.substring(0, str_index);
                    if (param[index].length() == 0) {
                        param[index] = null;
                    }
                    rtnValues.put("PCRFSERV", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                index = 3; // pcrfStartTime
                str_index = StringToken(temp_str, delm);
                if (str_index != -1) {
                    param[index] = temp_str.substring(0, str_index);
                    if (param[index].length() == 0) {
                        param[index] = null;
                    }
                    rtnValues.put("PCRFSTART", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                index = 4; // pcrfEndTime
                str_index = StringToken(temp_str, delm);
                if (str_index != -1) {
                    param[index] = temp_str.substring(0, str_index);
                    if (param[index].length() == 0) {
                        param[index] = null;
                    }
                    rtnValues.put("PCRFEND", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                index = 5; // pcrfMaster
                str_index = StringToken(temp_str, delm);
                if (str_index != -1) {
                    param[index] = temp_str.substring(0, str_index);
                    if (param[index].length() == 0) {
                        param[index] = null;
                    }
                    rtnValues.put("PCRFMASTER", param[index]);
                    temp_str = temp_str.substring(str_index + 1);
                }
                // The map for each command is fresh, so commands never share values even though
                // the param array is reused across iterations.
                tokensets.put("CMD_"+i, rtnValues);
            }
        }
        return tokensets;
    }

    /**
     * Returns the index of the first delimiter, or -1 when none is left. The splitter uses -1 to
     * stop adding parts for a command.
     */
    private static int StringToken(String token, String delimiter) {
        int str_index = 0;

        str_index = token.indexOf(delimiter);
        return str_index;
    }
    
    /**
     * Manual harness. It builds in-memory config maps shaped like retrieveTokenConfigFromDb's
     * result, runs validation on one sample, extracts one field, and formats one IN flag, printing
     * each result to standard output.
     */
    public static void main(String[] args) throws SQLException {
        // The sample suffix map is shared by the 3G and LTE entries below, so both networks see
        // the same suffixes.
        Map<String, String> map = new HashMap<>();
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

        Map<String, String> hlrtokens = new HashMap<>();
        hlrtokens.put("ACTCFWD","ACTCFWD");
        hlrtokens.put("AUC","AUC");
        hlrtokens.put("POSTPAID","POSTPAID");
        hlrtokens.put("BIS","BIS");
        hlrtokens.put("VIDEO","VIDEO");
        hlrtokens.put("CWCH","CWCH");
        hlrtokens.put("CFWBUNDLE", "CFWBUNDLE");
        hlrtokens.put("SETCFWD","SETCFWD");
        hlrtokens.put("MPTY","MPTY");
        hlrtokens.put("XSMO","XSMO");
        hlrtokens.put("XSMT","XSMT");
        hlrtokens.put("MTC","MTC");
        hlrtokens.put("ACTCFWD","ACTCFWD");
        hlrtokens.put("ACTCBAR","ACTCBAR");
        hlrtokens.put("IDD","IDD");
        hlrtokens.put("ROAM","ROAM");
        hlrtokens.put("SGPRSPDP7","SGPRSPDP7");
        hlrtokens.put("CALLBAR","CALLBAR");
        hlrtokens.put("CLIP","CLIP");

        Map<String, String> intokens = new HashMap<>();
        intokens.put("VIDEO_IN","VIDEO_IN");
        intokens.put("BIS_IN","BIS_IN");
        intokens.put("POSTPAID_IN","POSTPAID_IN");

        // HSS reuses the HLR set here. LTE flags in this setup would be routed to the HSS
        // formatter for the same keys as 3G.
        Map<String, Map<String,String>> constants = new HashMap<>();
        constants.put("3G",map);
        constants.put("LTE",map);
        constants.put("3GHLR",hlrtokens);
        constants.put("HSS", hlrtokens);
        constants.put("IN",intokens);

        String testString = "000000000000000000G21004002LOCKKEY=85290000001,PACKAGE=SV ,LINENO= ,VMSISDN=852197190000001,IMSI=4540300418081771,USERNAME=85290000001,FIRSTNAME=3G 64K $48 ROAM R12 GP601P CTY,LASTNAME=.,BIRTHDATE=20120523,GENDER=M,LANG=zh,MOBILETYPE=Nec1234,HSPWD=00000000,ACCNUMBER=11016074";
      String content = "000000000000000000G21004002LOCKKEY=85290000002,LINENO=85290000002,PACKAGE=I4 ,VMSISDN=852197190000002,IMSI=454030003236105,USERNAME=85290000002,FIRSTNAME=IITO-TESTING,LASTNAME=.,BIRTHDATE=20120810,GENDER=M,LANG=zh,MOBILETYPE=Nec1234,LTE=Y,FOREIGN=N";
      String str = "00100MCS3 00003526G11002001LOCKKEY=85290000003,LINENO=85290000003,PRBT=Y,WIFI=Y,IMSI=454030005154398";
      String str1 = "00334 CSS100000006G91002002LOCKKEY=85290000004,LINENO=85290000004,IMSI=454030041740203,USERNAME=85290000004,EUM=Y,VMCOS=01,VMSISDN=852197190000004,FIRSTNAME=90000004_,LASTNAME=90000004,BIRTHDATE=00000000,LANG=en,GENDER=M,MOBILETYPE=Nec1234,CWCH=Y,MTC=Y,SGPRSPDPM=Y,IDD=Y,ROAM=Y,CFWBUNDLE=Y,VIDEO=Y,CLIP=Y,MPTY=Y,MMS=Y,CALLBAR=Y,SMSMO=Y,SMSMT=Y,WIFI=Y";

      String str2 = "00277OP6  00003546G11004001LOCKKEY=85290000005,LINENO=85290000005,PAGINGNUMBER=90000005,ACTION_PACKET=01CSS  00035828760090000005R71790000005        C1111      0000      24000101N0000000000000000000000000000              000000000000000000";
      String str3 = "00170NMT2 03131874G11002001LOCKKEY=85290000006,LINENO=85290000006,IMSI=454030003123726,ALTACTION=A,ATID=10040,ATNAME=Mark Six Result,CATNAME=Mark6English,FCATNAME=/H3GAlerts/News/Mark6,KEYWORDS=Mark Six,ALTFORMAT=MMS";
      String str4 = "00135NMT2 03270063G11002001LOCKKEY=85290000006,LINENO=85290000006,IMSI=454030003123726,ALTACTION=D,USRATID=7200229,ATID=7200229";
      String str5 = "000000000000000000G21002002LOCKKEY=85290000007,LINENO=85290000007,VCM=C,VMSISDN=852197190000007,IMSI=454030004540257,USERNAME=85290000007";
      String str6 = "00155RCF0210000142G11002001BSERV=VOICE,IMSI=454030002979272,LINENO=85290000008,LOCKKEY=85290000008,LTE=N,FWDTYPE=CFU,FWDNUMBER=8521963323232,ACTION=ACTCFWD";
      String str7 = "00277MCS2 00003546G11004001LOCKKEY=85290000006,LINENO=85290000006,PAGINGNUMBER=90000006,ACTION_PACKET=01CSS       00035828770090000005R71790000005        C1111      0000      24000101N0000000000000000000000000000              00000000000000000000                 YN     NS000NN";

     String str8 = "00277MCS2 00003546G11001001LOCKKEY=85290000006,LINENO=85290000006,PAGINGNUMBER=90000006,ACTION_PACKET=13CSS       00035828760090000005R72790000005        C1111      0000      24000101N0000000000000000000000000000            Y 00000000000000000000                 YN     NS000NN";
     String str9 = "00365MCS2 00003552G11004001LOCKKEY=85290000009,LINENO=85290000009,IMSI=454030003236106,PACKAGE=BIS,LANG=zh,FWDNUMBER=852191790000009,USERNAME=85290000009,PAGINGNUMBER=90000009,ACTION_PACKET=01CSS       00035828770090000005R71790000005        C1111      0000      24000101N0000000000000000000000000000              00000000000000000000                 YN     NS000NN";
     String str10 = "00310MCS2 00003549G11001001LOCKKEY=85290000009,LINENO=85290000009,IMSI=454030003236106,ACCSTATUS=P,PAGINGNUMBER=90000009,LTE=Y,ACTION_PACKET=13CSS       00035828760090000005R72790000005        C1111      0000      24000101N0000000000000000000000000000            Y 00000000000000000000                 YN     NS000NN";
      
     String str11 = "00128 CSS100000002G91009002LOCKKEY=85290000010,LINENO=85290000010,IMSI=454044010141081,NEWIMSI=460012220394598,AUCACT=N,COREIN=N,LTE=Y";
     String str12 = "00327MCS2 00000005G91002002LOCKKEY=85290000011,LINENO=85290000011,IMSI=454030003123725,USERNAME=85290000011,VMSISDN=852197190000011,FIRSTNAME=90000011,LASTNAME=90000011,BIRTHDATE=00000000,LANG=en,GENDER=M,MOBILETYPE=Nec1234,CWCH=Y,MTC=Y,SGPRSPDP7=Y,IDD=Y,ROAM=Y,CFWBUNDLE=Y,VIDEO=Y,CLIP=Y,MPTY=Y,MMS=Y,CALLBAR=Y,SMSMO=Y,SMSMT=Y,LTE=Y";
     String str13 = "000000000000000000G21004002LOCKKEY=85290000006,PACKAGE=SV ,LINENO=85290000006,VMSISDN=852197190000006,IMSI=454030003123726,USERNAME=85290000006,FIRSTNAME=3G 64K $48 ROAM R12 GP601P CTY,LASTNAME=.,BIRTHDATE=20120523,GENDER=M,LANG=zh,MOBILETYPE=Nec1234,HSPWD=00000000,ACCNUMBER=11016074,LTE=Y,VIDEO=Y";
     String str14 = "00343MCS2 00003614G11004001LOCKKEY=85290000006,LINENO=85290000006,PACKAGE=T81,VMSISDN=852197190000006,IMSI=454030003123726,USERNAME=85290000006,FIRSTNAME=EXAMPLE TRADING LTD,LASTNAME=.,BIRTHDATE=20110821,GENDER=M,LANG=en,MOBILETYPE=Nec1234,HSPWD=00000000,ACCNUMBER=12168157";
     String str15 = "00277MCS3 01543590G11004001LOCKKEY=85290000006,LINENO=85290000006,PAGINGNUMBER=90000005,ACTION_PACKET=01CSS 00035828980090000005R71790000005 C1111 0000 24000101N0000000000000000000000000000 00000000000000000000 YN NS000NN";
   
     String str17 = "000000000000000000G11002000LOCKKEY=85290000006,LTE=Y,IMSI=454030003236106,LINENO=85290000011,ACTION=ACTCFWD,FWDTYPE=CFU,BSERV=VOICE,FWDNUMBER=85290000006";

   String str18 = "000000000000000000G11004000LOCKKEY=85290000006,LTE=Y,PACKAGE=IX ,IMSI=454030003236105,LINENO=85290000009,LANG=en,VIDEO=Y,VMSISDN=852197190000009,FIRSTNAME=85290000009,LASTNAME=85290000009";
   
   String str19 = "000000000000000000G11002000LOCKKEY=85290000006,LTE=Y,IMSI=454030003236106,LINENO=85290000011,SETCFWD=N,FORCE=Y";

   String str20 ="00265MCS3 00000017G21002002LOCKKEY=85290000006,LINENO=85290000006,IDD1969B=Y,VMSISDN=852197190000006,IMSI=454030003123726,USERNAME=85290000006,FIRSTNAME=SAMPLE,LASTNAME=USER,BIRTHDATE=20110128,GENDER=M,LANG=zh,HSPWD=00000000,ACCNUMBER=54633266,MOBILETYPE=Nec1234";
   
   String str21="000000000000000000G11001000LOCKKEY=<imsi>,LTE=Y,IMSI=<imsi>,LINENO=852<Line Number>,ACCSTATUS=P";
   
   String str22 = "00265MCS3 00000017G21002002LOCKKEY=85290000006,LINENO=85290000006,LTE=Y,PCRF=Y,PCRFTYPE=FUP,PCRFSERV=Post_Loc_basic,IDD1969B=Y,VMSISDN=852197190000006,IMSI=454030003123726,USERNAME=85290000006,FIRSTNAME=SAMPLE,LASTNAME=USER,BIRTHDATE=20110128,GENDER=M,LANG=zh,HSPWD=00000000,ACCNUMBER=54633266,MOBILETYPE=Nec1234";
   
   String str23 = "00083MCS3 00000000G11010001LOCKKEY=454030005573098,IMSI=454030005573098,ENQUIRY=HSS";
   
   String str24 = "00077MCS3 00000000G11010001LOCKKEY=85290000012,LINENO=85290000012,ENQUIRY=HSS";
   
   String str25 = "00083MCS3 00000000G11010001LOCKKEY=454030005146084,IMSI=454030005146084,ENQUIRY=HSS";
   
   String str26 = "000000000000000000G91009001LOCKKEY=85290000013,FOREIGN=Y,LINENO=85290000013,IMSI=454030006415157,NEWIMSI=454030006415131,VMSISDN=852197190000013,HSPWD=00000000,ACCNUMBER=73186726";

   String str27 = "000000000000000000G21002002LOCKKEY=85290000011,LINENO=85290000011,SGPRSPDPB=Y,VMSISDN=852197190000011,IMSI=454030003123725,USERNAME=85290000011,FIRSTNAME=DEMO,LASTNAME=PERSON,BIRTHDATE=20110406,GENDER=M,LANG=zh,HSPWD=00000000,ACCNUMBER=54631179,MOBILETYPE=Nec1234";
   
      // Uses the connection-based overload with a null connection. Whatever the validator does
      // with it, an exception comes back as "Invalid Token".
      System.out.println(validateTokenFormat(null, str27));
      
      // SGPRSPDPB=Y is matched whole, so array holds key SGPRSPDPB and value Y.
      String[] array = extractTokenField("SGPRSPDPB=\\w+", str27);
      if(array != null) {
    	  System.out.println(" key: " + array[0] + " " + array[1]);
      }
        // The buffer starts with "str20", and parseInToken appends "IDD1966:Y". The content has no
        // VIDEO field, so no flag follows. The IN sample map has no IDD1966 entry, so the appended
        // suffix is "null" and the printed buffer reads "str20IDD1966:Ynull".
        StringBuffer textBuffer = new StringBuffer("str20");
        parseInToken(textBuffer, "IDD1966", "Y", "LOCKKEY=85290000006,LINENO=85290000006,IDD1969B=Y,VMSISDN=852197190000006,IMSI=454030003123726,USERNAME=85290000006,FIRSTNAME=SAMPLE,LASTNAME=USER,BIRTHDATE=20110128,GENDER=M,LANG=zh,HSPWD=00000000,ACCNUMBER=54633266,MOBILETYPE=Nec1234",intokens);
    }

}

package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works out where a received file sits in its expected sequence and transfer schedule, and builds
 * the name of the next expected file.
 */
public class FileSequenceUtil
{
	/**
	 * Current file is in right sequence.
	 */
	public static final int STEP_VALIDATE_RESULT_MATCH=0;

	/**
	 * Current file is missed at least one file.
	 */
	public static final int STEP_VALIDATE_RESULT_STEP_MISSED=1;

	/**
	 * Current file is out of sequence. 
	 */
	public static final int STEP_VALIDATE_RESULT_WRONG_STEP=-1;

	/**
	 * Find the transfer window from the current file's transfer window.
	 * 
	 * @param currentFile
	 * @param ruleForCurrentFile
	 * @param rules
	 * @return
	 */
	public static TransferWindow findNextTransferWindow(String currentFile, FTPFileValidateRule ruleForCurrentFile, List<FTPFileValidateRule> rules){
		Date currentFileTransferDatetime=getCurrentFileTransferDatetime(currentFile, ruleForCurrentFile);
		
		// A single rule is treated as periodic, hourly or daily. With several rules each one is a
		// fixed daily time and the earliest one after the current file is chosen.
		if(rules.size()==1){
			return findNextTransferWindowForPeriod(currentFileTransferDatetime, rules.get(0));
		}
		
		return findNextTransferWindowForFixTransferWindow(0, currentFileTransferDatetime, ruleForCurrentFile, rules);
	}
	
	/**
	 * Calculate the transfer datetime till current file.
	 * 
	 * 20071023 -> 20071023 + Transfer Time.
	 * 
	 * @param curentFile
	 * @param rule
	 * @return
	 */
	public static Date getCurrentFileTransferDatetime(String curentFile, FTPFileValidateRule rule){
		Date retval=null;

		try{
			String fileNamePatterns[]=FileNamePatternUtil.extractFileNamePattern(rule.getFileNamePatter());
			for(int i=0; i<fileNamePatterns.length; i++){
				String fileNamePattern=fileNamePatterns[i];
				
				// The name holds literal name group text taken from a pattern; those groups are
				// cut out of both the name and the pattern before matching.
				String[] currentFileRegs=FileSequenceUtil.removeRegPattern(curentFile);
				String currentFileWithoutReg=currentFileRegs[0];

				//Remove reg pattern
				for(int j=1; j<currentFileRegs.length; j++){
					fileNamePattern=fileNamePattern.replace(currentFileRegs[j], "");
				}

				if(!FileNamePatternUtil.match(currentFileWithoutReg, fileNamePattern)){
					continue;//Not one of the patterns.
				}
				
				String[] trimmedRegPattern=FileNamePatternUtil.trimRegPattern(fileNamePattern);
				
				String datePattern=FileNamePatternUtil.extractDatePattern(trimmedRegPattern);
				String dateFormat=FileNamePatternUtil.extractDateFormat(datePattern);
				Map nameGroup=FileNamePatternUtil.extractNameGroup(currentFileWithoutReg, fileNamePattern);
				String dateInCurrentFile=(String)nameGroup.get(datePattern);
								
				if(dateFormat.contains("HH")){
					//Date format already contains the time.
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					retval=sdf.parse(dateInCurrentFile);
				}else{
					// A date without time is combined with the rule's transfer time, e.g.
					// "20071023" + "09:00:00" parsed as yyyyMMddHH:mm:ss.
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat+"HH:mm:ss");
					retval=sdf.parse(dateInCurrentFile+rule.getTransferTime());
				}
				
				break;
			}
			
			// retval stays null if no pattern matched, so setTime fails here and the method
			// returns null through the catch.
			if(!StringUtils.isEmptyString(rule.getInCurrentTime())){
				//Minus the [in current time] from transferTime to get the transferTime for current file.
				//Only HOUR and DAY are supported.
				Calendar cal=Calendar.getInstance();
				cal.setTime(retval);
				if("HOUR".equalsIgnoreCase(rule.getInCurrentTimeUnit())){
					cal.add(Calendar.HOUR, Integer.parseInt(rule.getInCurrentTime())*-1);
				}else if("DAY".equalsIgnoreCase(rule.getInCurrentTimeUnit())){
					cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(rule.getInCurrentTime())*-1);
				}
				
				retval=cal.getTime();
			}
			
			return retval;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 20071023 -> 20071023 + period.
	 * Transfer Time: 0,0 9 * * * c:\abc;
	 * @param currentFileTransferDatetime
	 * @param rule
	 * @return
	 */
	public static TransferWindow findNextTransferWindowForPeriod(Date currentFileTransferDatetime, FTPFileValidateRule rule){
		String transferTime=rule.getTransferTime();
		// A transfer time containing "*" is taken as hourly, so the next window is one hour later;
		// otherwise it is one day later.
		if(transferTime.contains("*")){
			return findNextTransferWindowForHourly(currentFileTransferDatetime, rule);
		}
		
		return findNextTransferWindowForDaily(currentFileTransferDatetime, rule);
	}
	
	public static TransferWindow findNextTransferWindowForHourly(Date currentFileTransferDatetime, FTPFileValidateRule rule){
		Calendar cal=Calendar.getInstance();
		cal.setTime(currentFileTransferDatetime);
		cal.add(Calendar.HOUR, 1);

		TransferWindow retval=new TransferWindow();
		retval.setRule(rule);
		retval.setTransferWindowStartDate(cal.getTime());
		return retval;
	}

	public static TransferWindow findNextTransferWindowForDaily(Date currentFileTransferDatetime, FTPFileValidateRule rule){
		Calendar cal=Calendar.getInstance();
		cal.setTime(currentFileTransferDatetime);
		cal.add(Calendar.DAY_OF_MONTH, 1);

		TransferWindow retval=new TransferWindow();
		retval.setRule(rule);
		retval.setTransferWindowStartDate(cal.getTime());
		return retval;
	}
	
	/**
	 * For current transfer window.
	 * 
	 * 20071023 -> 20071024 + one of the fix transferTime.
	 * @param dayNeedForward
	 * @param currentFileTransferDatetime
	 * @param ruleForCurrentFile
	 * @param rules
	 * @return
	 */
	public static TransferWindow findNextTransferWindowForFixTransferWindow(int dayNeedForward, Date currentFileTransferDatetime, FTPFileValidateRule ruleForCurrentFile, List<FTPFileValidateRule> rules){
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat transferTimeSDF = new SimpleDateFormat("yyyyMMddHH:mm:ss");
			
			Calendar cal=Calendar.getInstance();
			cal.setTime(currentFileTransferDatetime);
			// dayNeedForward is 0 on the first call and 1 on the retry, so the search covers only
			// today and tomorrow.
			cal.add(Calendar.DAY_OF_MONTH, dayNeedForward);
			String currentFileDate=sdf.format(cal.getTime());

			FTPFileValidateRule nextRule=null;
			Date nextTransferDate=null;
			for(int i=0; i<rules.size(); i++){
				FTPFileValidateRule rule=rules.get(i);
										
				String tmpTransferTime=currentFileDate+rule.getTransferTime();

				Date tmpStransferDate=transferTimeSDF.parse(tmpTransferTime);				
				
				// Only times strictly after the current file count; an equal time is not the next
				// window.
				if(tmpStransferDate.after(currentFileTransferDatetime)){		
					if(nextTransferDate==null){
						nextTransferDate=tmpStransferDate;
						nextRule=rule;
					}else{
						if(tmpStransferDate.before(nextTransferDate)){
							nextTransferDate=tmpStransferDate;
							nextRule=rule;
						}
					}
				}
			}
			
			// When nothing is later today, the same search is run on the next day's date. Every
			// rule time on that day lies after the current one, so the recursion stops there
			// unless there are no rules or parsing fails, in which case null is returned.
			if(nextRule==null){
				//Currently the transfer window in current day is passed.
				//Try find workable transfer time in next day.
				return findNextTransferWindowForFixTransferWindow(1, currentFileTransferDatetime, ruleForCurrentFile, rules);
			}

			TransferWindow retval=new TransferWindow();
			retval.setRule(nextRule);
			retval.setTransferWindowStartDate(nextTransferDate);
			return retval;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Extract the datetime from the partFileName according to the name group in the rule.
	 * @param rule
	 * @param partFileName
	 * @return
	 */
	public static Date extractDate2(FTPFileValidateRule rule, String partFileName){
		try{
			String[] fileNamePatterns=FileNamePatternUtil.extractFileNamePattern(rule.getFileNamePatter());
			// Only the first pattern of the rule is used.
			String fileNamePattern=fileNamePatterns[0];
			
			String[] tmp=removeRegPattern(partFileName);
			for(int i=1; i<tmp.length; i++){
				fileNamePattern=fileNamePattern.replace(tmp[i], "");
			}
			
			Map nameGroup=FileNamePatternUtil.extractNameGroup(tmp[0], fileNamePattern);
			for (Iterator iterator = nameGroup.keySet().iterator(); iterator.hasNext();) {
				String strName = (String) iterator.next();
				if(strName.startsWith(FileNamePatternUtil.NAME_GROUP_DATE_PREFIX)){
					String strDate=(String)nameGroup.get(strName);
					
					SimpleDateFormat sdf=new SimpleDateFormat(strName.replace(FileNamePatternUtil.NAME_GROUP_DATE_PREFIX, ""));
					Date tmpDate=sdf.parse(strDate);
					
					// Returns the first date group in TreeMap key order. Parsing is lenient here,
					// unlike valideDate.
					return tmpDate;
				}
			}
		}catch(Exception e){}
		
		return null;
	}
	
	public static String[] removeRegPattern(String fileNamePattern){
		try{
			if(StringUtils.isEmptyString(fileNamePattern)){
				return null;
			}
			
			fileNamePattern=fileNamePattern.trim();
						
			// Unlike FileNamePatternUtil.trimRegPattern, this removes the whole group with its
			// body, up to the first closing parenthesis.
			String regex="\\(\\?<[\\w\\|]+>[\\w\\W]*?\\)";//Name group						
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(fileNamePattern);
			List<String> groupName=new LinkedList<String>();
			
			while(m.find()) {
				String tmp=m.group();				
				groupName.add(tmp);
			}
			
			String[] retval=new String[groupName.size()+1];
									
			String tripedRegex=fileNamePattern;
			for(int i=1; i<retval.length; i++){
				retval[i]=groupName.get(i-1);
				tripedRegex=tripedRegex.replace(retval[i], "");
			}					
			retval[0]=tripedRegex;
							
			return retval;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Compare the sequence name groups of the received file with the previous file.
	 * 
	 * @param recvFile
	 * @param prevFile
	 * @param rule
	 * @return
	 */
	public static int validateSteps(String recvFile, String prevFile, FTPFileValidateRule rule){
		String fileOrder=rule.getFileOrder();
		if(StringUtils.isEmptyString(fileOrder)){
			//No file order policy, return match
			return FileSequenceUtil.STEP_VALIDATE_RESULT_MATCH;
		}
				
		FileOrderPolicy[] orderPairs=FileOrderPolicy.extractOrderParis(fileOrder);
		String[] fileNamePatterns=FileNamePatternUtil.extractFileNamePattern(rule.getFileNamePatter());
		Map recvFileNameGroup=FileNamePatternUtil.extractNameGroup(recvFile, fileNamePatterns[0]);
		Map prevFileNameGroup=FileNamePatternUtil.extractNameGroup(prevFile, fileNamePatterns[0]);
		
		int result=FileSequenceUtil.STEP_VALIDATE_RESULT_MATCH;
		for(int i=0; i<orderPairs.length; i++){
			
			// Steps are compared as integers in the direction of the order, e.g. ASC step 1 with
			// prev "007" and recv "009" gives gap 2, which is a multiple of 1 and so counts as
			// missed.
			if(orderPairs[i].getStep()!=-1){
				//orderPair has step value
				String recvValue=(String)recvFileNameGroup.get(orderPairs[i].getNameGroup());
				String prevValue=(String)prevFileNameGroup.get(orderPairs[i].getNameGroup());
				
				int intRecvValue=Integer.parseInt(recvValue);
				int intPrevValue=Integer.parseInt(prevValue);
				
				int gap=0;
				if("ASC".equalsIgnoreCase(orderPairs[i].getOrder())){
					gap=intRecvValue-intPrevValue;
				}else{
					gap=intPrevValue-intRecvValue;
				}
				
				// Later order pairs overwrite result, so the last pair that is out of step decides
				// the outcome.
				if(gap!=orderPairs[i].getStep()){
					//out of sequence
					if(gap<=0){
						result=FileSequenceUtil.STEP_VALIDATE_RESULT_WRONG_STEP;
					}else if(gap%orderPairs[i].getStep()==0){					
						result=FileSequenceUtil.STEP_VALIDATE_RESULT_STEP_MISSED;
					}else{
						result=FileSequenceUtil.STEP_VALIDATE_RESULT_WRONG_STEP;
					}
				}
			}else if(orderPairs[i].getNameGroup().toLowerCase().contains("date")){
				//Steps are only compared within the same date, e.g. 20071023
				String recvValue=(String)recvFileNameGroup.get(orderPairs[i].getNameGroup());
				String prevValue=(String)prevFileNameGroup.get(orderPairs[i].getNameGroup());

				// A date change anywhere in the order list returns MATCH at once, because
				// numbering is expected to restart on a new date. Pairs before it can still have
				// set a different result, which is ignored then.
				if(!recvValue.equalsIgnoreCase(prevValue)){
					return FileSequenceUtil.STEP_VALIDATE_RESULT_MATCH;//Set to match so we don't need to take action.
				}
			}
		}		
		return result;
	}

	/**
	 * Get the next continuous file name for current transfered file name.
	 * 
	 * All files in the same group must follow same policy in the same time.
	 * @param curentFileName may separate with [,]
	 * @return
	 * @throws Exception 
	 */
	public static String getNextSeqFileName(String curentFileName, FTPFileValidateRule rule) throws Exception{
		if(StringUtils.isEmptyString(curentFileName)){
			throw new Exception("CurrentFileName is empty.");
		}
		
		String[] currentFileNames=FileNamePatternUtil.extractFileNames(curentFileName);
		
		String[] fileNamePatterns=FileNamePatternUtil.extractFileNamePattern(rule.getFileNamePatter());
		
		// Names and patterns are paired by position, so their counts must be equal.
		if(currentFileNames.length!=fileNamePatterns.length){
			throw new Exception("CurrentFileName doesn't match file name pattern.");
		}
		
		String[] newFiles=new String[fileNamePatterns.length];
		
		for(int j=0; j<fileNamePatterns.length; j++){		
			Map fileNameGroup=FileNamePatternUtil.extractNameGroup(currentFileNames[j], fileNamePatterns[j]);
			
			if(fileNameGroup==null) return null;
			
			String fileOrder=rule.getFileOrder();
			FileOrderPolicy[] orderPairs=FileOrderPolicy.extractOrderParis(fileOrder);
			
			for(int i=0; i<orderPairs.length; i++){
				
				if(orderPairs[i].getStep()!=-1){
					String value=(String)fileNameGroup.get(orderPairs[i].getNameGroup());
					
					int intValue=Integer.parseInt(value);
					
					int intNewValue=0;
					if("ASC".equalsIgnoreCase(orderPairs[i].getOrder())){
						intNewValue=intValue+orderPairs[i].getStep();
					}else{
						intNewValue=intValue-orderPairs[i].getStep();
					}
					
					String newValue=String.valueOf(intNewValue);
					
					// Keeps the original width by padding, e.g. "0099" + 1 gives "0100". A value
					// that needs more digits, such as "99" + 1, grows to "100".
					while(newValue.length()<value.length()){
						//Keep the original width by padding with leading zeros.
						newValue="0"+newValue;
					}
					
					fileNameGroup.put(orderPairs[i].getNameGroup(), newValue);
				}
			}
			
			// Date groups are never advanced here, so the next name keeps the current date.
			String newFileName=FileNamePatternUtil.createFileName(fileNameGroup, fileNamePatterns[j]);
			
			newFiles[j]=newFileName;
		}
		
		return FileNamePatternUtil.composeFileNames(newFiles);
	}
}

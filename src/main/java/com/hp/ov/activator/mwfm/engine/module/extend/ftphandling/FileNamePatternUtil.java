package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for file name patterns whose name groups are written as (?<name>...). Java's regex
 * engine is not given those names; trimRegPattern strips them so groups are matched by position.
 */
public class FileNamePatternUtil
{
	/**
	 * A name group starting with this prefix carries a date whose SimpleDateFormat pattern is the
	 * rest of the name, e.g. date_yyyyMMdd gives yyyyMMdd.
	 */
	public static final String NAME_GROUP_DATE_PREFIX="date_";
	
	/*
	 * Verify if expected files exist
	 */
	public static boolean includeAllExpectedFiles(String[] expectedFiles, String[] actualFiles)
	{
		// A null actual list never satisfies the check, even when nothing is expected; a null
		// expected list with a non-null actual list always does.
		if(actualFiles==null)
		{
			return false;
		}else if(expectedFiles==null){
			return true;
		}
				
		
		for(int j=0; j<expectedFiles.length; j++)
		{
			boolean matched=false;
			for(int i=0; i<actualFiles.length; i++)
			{
				// Comparison ignores case, and duplicates in either array have no effect on the
				// result.
				if(expectedFiles[j].equalsIgnoreCase(actualFiles[i]))
				{
					//found matched file
					matched=true;
				}
			}
			if(!matched)
			{
				//not all expected files have been received
				return false;
			}
		}
		
		return true;
	}
	
		

	/**
	 * Return: [0]: The file name pattern with regular expression.
	 * Others: Name group.
	 * 
	 * Null if this is not valid regular expression;
	 * 
	 * @param regPattern
	 * @return
	 */
	public static String[] trimRegPattern(String regPattern)
	{
		try{
			if(StringUtils.isEmptyString(regPattern)){
				return null;
			}
			
			regPattern=regPattern.trim();
						
			// Matches only the "?<name>" marker inside the opening parenthesis, so stripping it
			// turns "(?<seq>\d+)" into the plain capturing group "(\d+)".
			String regex="\\?<[\\w\\|]+>";//Name group
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(regPattern);
			List<String> groupName=new LinkedList<String>();
			
			while(m.find()) {
				String tmp=m.group();
				tmp=tmp.replace("?<", "");
				tmp=tmp.replace(">", "");
				groupName.add(tmp);
			}
			
			String[] retval=new String[groupName.size()+1];
						
			// Names are stored from index 1 in their order in the pattern, so retval[i] names
			// capturing group i, provided the pattern has no other capturing groups before them.
			for(int i=1; i<retval.length; i++){
				retval[i]=groupName.get(i-1);
			}			
			
			String tripedRegex=regPattern.replaceAll(regex, "");
			retval[0]=tripedRegex;
							
			return retval;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Verify if a file name matches the pattern
	 * 
	 * @param fileName
	 * @param fileNamePattern
	 * @return
	 */
	public static boolean match(String fileName, String fileNamePattern){
		String[] trimmedRegPattern=FileNamePatternUtil.trimRegPattern(fileNamePattern);
		
		if(trimmedRegPattern==null){
			// An empty or null pattern accepts every file name.
			return true;
		}
		
		String regPattern=trimmedRegPattern[0];
						
		Pattern p = Pattern.compile(regPattern);
		Matcher m = p.matcher(fileName);
		
		if (m.matches()) { 
			// Passes the untrimmed pattern, so it is parsed a second time to find the date group.
			return fileNameHasValideDate(fileName, fileNamePattern);
		}
		
		return false;
	}
		
	/**
	 * Verify if a file name matches the pattern and created at the expected date.
	 * 
	 * @param fileName
	 * @param fileNamePattern
	 * @param expectedDate
	 * @return
	 */
	public static boolean match(String fileName, String fileNamePattern, Date expectedDate){
		String[] trimmedRegPattern=FileNamePatternUtil.trimRegPattern(fileNamePattern);
		
		if(trimmedRegPattern==null){
			return true;
		}
		
		String regPattern=trimmedRegPattern[0];
		

		Pattern p = Pattern.compile(regPattern);
		Matcher m = p.matcher(fileName);
		
		if(expectedDate==null){
			if (m.matches()) { 
				return fileNameHasValideDate(fileName, trimmedRegPattern, fileNamePattern);
			}
		}else{
			if (m.matches()) { 
				return matchDate(fileName, fileNamePattern, expectedDate, trimmedRegPattern);
			}
		}
		
		return false;
	}
	
	public static boolean fileNameHasValideDate(String fileName, String fileNamePattern){		
		String[] trimmedRegPattern=FileNamePatternUtil.trimRegPattern(fileNamePattern);
		
		return fileNameHasValideDate(fileName, trimmedRegPattern, fileNamePattern);	
	}
	
	public static boolean fileNameHasValideDate(String fileName, String[] trimmedRegPattern, String fileNamePattern){
		String dateNameGroup=extractDatePattern(trimmedRegPattern);
		if(dateNameGroup==null){
			return true;
		}
		
		String format=FileNamePatternUtil.extractDateFormat(dateNameGroup);
		
		String actualDateStr=(String) FileNamePatternUtil.extractNameGroup(fileName, fileNamePattern).get(dateNameGroup);
		
		return valideDate(actualDateStr, format);				
	}
	
	/**
	 * For example: 
	 * strDate = "20061308";
	 * valideDate(strDate, "yyyyMMdd") -> return false;
	 * valideDate(strDate, "yyyyddMM") -> return true.
	 * 
	 * @param strDate
	 * @param format
	 * @return
	 */
	public static boolean valideDate(String strDate,String format){
		 // A date group that did not capture counts as an invalid date.
		 if(strDate==null) return false; 
		 SimpleDateFormat sdf = new SimpleDateFormat(format);
		 try{
			 Date date=sdf.parse(strDate);
			 // Formatting the parsed date again and comparing rejects values that lenient parsing
			 // rolls over, e.g. "20061308" as yyyyMMdd reads month 13 and comes back as
			 // "20070108".
			 String tmp=sdf.format(date);
			 if(!tmp.equals(strDate)){
				 return false;
			 }			 
		 }catch(Exception e){
			 return false;
		 }
		 return true;
	}
	
	/**
	 * Return matched file name if matched, otherwise return null.
	 * 
	 * @param fileNames
	 * @param fileNamePatterns
	 * @return
	 */
	public static String[] matchSet(String[] fileNames, String[] fileNamePatterns){
		if(fileNamePatterns==null||fileNamePatterns.length==0){
			return fileNames;
		}
		
		String[] matchedFileNames = new String[fileNamePatterns.length];
		
		// Counts the patterns that matched a file, so every pattern needs a file of its own.
		int matchedFileCount=0;//Use matchedFileCount to determine if all expected file have been received.
		
		for(int i=0; i<fileNamePatterns.length; i++){
			for(int j=0; j<fileNames.length; j++){
				if(match(fileNames[j], fileNamePatterns[i])){					
					// When several files match one pattern, the last of them is kept.
					if(matchedFileNames[i]==null) matchedFileCount++;
					matchedFileNames[i]=fileNames[j];
				}
			}
		}
		
		if(matchedFileCount==fileNamePatterns.length){
			return matchedFileNames;
		}
		
		return null;
	}
	
	/**
	 * Return matched file name if matched, otherwise return null.
	 * 
	 * @param fileNames The files to be checked.
	 * @param fileNamePatterns, The expected file names.
	 * @param expectedDate, The expected date for all files.
	 * @return
	 */
	public static String[] matchSet(String[] fileNames, String[] fileNamePatterns, Date expectedDate){
		
		if(fileNamePatterns==null||fileNamePatterns.length==0){
			return fileNames;
		}
		
		String[] matchedFileNames = new String[fileNamePatterns.length];
		
		int matchedFileCount=0;//Use matchedFileCount to determine if all expected file have been received.
		
		for(int i=0; i<fileNamePatterns.length; i++){
			for(int j=0; j<fileNames.length; j++){
				if(match(fileNames[j], fileNamePatterns[i], expectedDate)){
					if(matchedFileNames[i]==null) matchedFileCount++;
					matchedFileNames[i]=fileNames[j];
				}
			}
		}
		
		if(matchedFileCount==fileNamePatterns.length){
			return matchedFileNames;
		}
		
		return null;
	}
	
	public static String extractDateFormat(String dateNameGroup){
		// replace removes every occurrence of the prefix, not only the leading one.
		return dateNameGroup.replace(FileNamePatternUtil.NAME_GROUP_DATE_PREFIX, "");
	}
	
	public static String createExpectedFileName(Date expectedDate, String fileNamePattern){
		String expectedFileName=null;
		String[] trimmedRegPattern=FileNamePatternUtil.trimRegPattern(fileNamePattern);
		
		//extract date name group, for example: date_yyyymmdd
		String dateNameGroup=extractDatePattern(trimmedRegPattern);
		
		//extract date format: yyyymmdd
		String dateFormat=extractDateFormat(dateNameGroup);
		
		//for example, expectedDate= '20050326' for date_yyyyMMdd and yyyyMMdd.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String expecteDate=sdf.format(expectedDate);
		
		Map nameGroupMap=new HashMap();
		nameGroupMap.put(dateNameGroup, expecteDate);
		
		// Only the date group is substituted; other name groups stay in the result as regex text.
		expectedFileName=createFileName(nameGroupMap, fileNamePattern);
		
		return expectedFileName;
	}
	
	/**
	 * Invoke this method only when pattern has been matched!
	 * 
	 * @param fileName
	 * @param expectedDate
	 * @return
	 */
	public static boolean matchDate(String fileName, String fileNamePattern, Date expectedDate, String[] trimmedRegPattern){
		//extract date name group, for example: date_yyyymmdd
		String dateNameGroup=extractDatePattern(trimmedRegPattern);
		
		if(dateNameGroup==null){
			return true;
		}
		
		//extract date format: yyyymmdd
		String format=FileNamePatternUtil.extractDateFormat(dateNameGroup);
		
		//for example, expectedDate= '20050326' for date_yyyyMMdd and yyyyMMdd.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String expectedDateStr=sdf.format(expectedDate);
		
		// extractNameGroup uses find(), so the date is taken from the first match in the name,
		// which agrees with matches() only because the caller has already matched the whole name.
		String actualDateStr=(String) FileNamePatternUtil.extractNameGroup(fileName, fileNamePattern).get(dateNameGroup);
		
		if(expectedDateStr.equals(actualDateStr)){
			return true;
		}
						
		return false;
	}
	
	/*
	 * Extract date name group, for example: date_yyyymmdd
	 * 
	 * trimmedRegPattern[0] is the file pattern without name group.
	 * so the date name group starts from trimmedRegPattern[1].
	 */
	public static String extractDatePattern(String[] trimmedRegPattern){
		String dateNameGroup=null;
		// Only the first date group is used when a pattern has more than one.
		for(int i=1; i<trimmedRegPattern.length ;i++){
			if(trimmedRegPattern[i].startsWith(FileNamePatternUtil.NAME_GROUP_DATE_PREFIX)){
				dateNameGroup=trimmedRegPattern[i];
				break;
			}
		}
		
		return dateNameGroup;
	}
	
	public static String[] matchSet(String[] fileNames, String strFileNamePatterns, Date expectedDate){
		String[] fileNamePatterns=extractFileNamePattern(strFileNamePatterns);
		return matchSet(fileNames, fileNamePatterns, expectedDate);
	}

	public static String[] matchSet(String[] fileNames, String strFileNamePatterns){
		extractFileNamePattern(strFileNamePatterns);
		// The pattern string is split again inside the three-argument overload; a null date
		// selects plain pattern and date validity matching.
		return matchSet(fileNames, strFileNamePatterns, null);
	}
	
	/**
	 * Return [,] separated file names.
	 * @param fileNames
	 * @return
	 */
	public static String composeFileNames(String[] fileNames){
		if(fileNames==null){
			return null;
		}
		
		StringBuffer sb=new StringBuffer();
		for(int i=0; i<fileNames.length; i++){
			sb.append(fileNames[i]);
			if(i!=fileNames.length-1){
				sb.append(",");
			}
		}		
		return sb.toString();
	}
	
	public static String[] extractFileNames(String fileNames){
		if(StringUtils.isEmptyString(fileNames)){
			return null;
		}else{
			// Each name is trimmed, so "a.txt, b.txt" gives "a.txt" and "b.txt".
			String retval[]=fileNames.split(",");
			for(int i=0; i<retval.length; i++){
				retval[i]=retval[i].trim();
			}
			
			return retval;
		}		
	}
		
	/**
	 * Extract name groups, for example: extract date from "123MyFile20070120" with fileNamePattern "(?<date_yyyyMMdd>\d{4}\d{2}\d{2})$"
	 * 
	 * Map (
	 *     "date_yyyyMMdd")="20070120",
	 * )
	 * 
	 * @param fileName
	 * @param fileNamePattern
	 * @return
	 */
	public static Map extractNameGroup(String fileName, String fileNamePattern){
		try{
			Map retval=new TreeMap();
			String[] trimmedRegPattern=FileNamePatternUtil.trimRegPattern(fileNamePattern);
			
			if(trimmedRegPattern==null){
				return null;
			}
			
			String regPattern=trimmedRegPattern[0];
							
			Pattern p = Pattern.compile(regPattern);
			Matcher m = p.matcher(fileName);
			
			// Unlike match(), this uses find(), so the pattern may match only part of the name, as
			// in the "$"-anchored example above.
			if(m.find()) { 
				for(int i=1; i<trimmedRegPattern.length; i++){
					// Group i is assumed to be the i-th name group, so any unnamed capturing group
					// in the pattern shifts the values to the wrong names.
					String value=m.group(i);
					String name=trimmedRegPattern[i];
					retval.put(name, value);
				}					
			}
			
			return retval;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Create file name by file name pattern and name group map.
	 * 
	 * Invoke this method if and only if matchSet(String[] fileNames, String strFileNamePatterns) has already been invoked and the file have been matched and the corresponded name group map.
	 * @param nameGroup
	 * @param fileNamePattern
	 * @return
	 */
	public static String createFileName(Map nameGroup, String fileNamePattern){
		if(nameGroup==null){
			return fileNamePattern;
		}
		
		if(fileNamePattern==null){
			return null;
		}
		
		Set keySet=nameGroup.keySet();
		String retval=fileNamePattern.trim();
		for(Iterator it=keySet.iterator();it.hasNext();){
			String name=(String)it.next();
			String value=(String)nameGroup.get(name);
			// Replaces the whole "(?<name>...)" text up to the first closing parenthesis with the
			// value; a group whose body has its own parentheses is cut short.
			String regex="\\(\\?\\<"+name+".*?\\)";
			
			// value is used as a replacement string, so a "$" or "\" in it is read as a group
			// reference or escape.
			retval=retval.replaceAll(regex, value);
		}
		
		return retval;
	}
	

	public static String[] extractFileNamePattern(String fileNamePatterns){
		if(StringUtils.isEmptyString(fileNamePatterns)){
			return null;
		}else{
			// Patterns are split on every comma, so a single pattern cannot contain a comma, e.g.
			// in a {2,4} quantifier.
			String fileNamePatternArray[]=fileNamePatterns.split(",");
			for(int i=0; i<fileNamePatternArray.length; i++){
				fileNamePatternArray[i]=fileNamePatternArray[i].trim();
			}
			
			return fileNamePatternArray;
		}		
	}	

}

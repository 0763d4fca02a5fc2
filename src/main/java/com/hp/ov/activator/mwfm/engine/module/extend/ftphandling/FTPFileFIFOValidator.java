package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import com.hp.ov.activator.mwfm.engine.module.extend.FtpInfoDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class picks, from the given file list, the matching file with the
 * oldest last modified time as the new status file.
 * 
 *
 */
public class FTPFileFIFOValidator implements FTPFileValidator {
	
	//the one with less "lastModified time" will be the first one in sorted set.
	private static final Comparator<File> LAST_MODIFIED_TIME_COMPARATOR = new Comparator<File>(){
		@Override
		public int compare(File first, File second) {
			// Files with equal times compare as 0, so the TreeSet keeps only one of them.
			if(first.lastModified() > second.lastModified()){
				return 1;
			}else if(first.lastModified() == second.lastModified()){
				return 0;
			}else{
				return -1;
			}
		}
	};
	
	private FTPFileHandleDAO dao;
	private FtpInfoDescriptor descriptor;
	
	/**
	 * Result 2 means nothing matched; result 0 means the oldest matching file was chosen and
	 * recorded in the status.
	 */
	public ValidateResult validate(FTPStatusMonitor status, String[] fileList, List<FTPFileValidateRule> rules) {
		ValidateResult retVal = new ValidateResult();
		if(fileList == null || fileList.length == 0){
			retVal.setResult(2);
			return retVal;
		}
		
			Map<File, String> matching = new HashMap<File, String>();
			Map<String, FTPFileValidateRule> matchedRules = new HashMap<String, FTPFileValidateRule>();
			File tmpFile = null;
			for(String f : fileList){
				// Only the first rule that matches counts for each file, and the rule recorded in
				// the result is the one of the file handed out.
				for(FTPFileValidateRule rule : rules){
					if(FileNamePatternUtil.match(f, rule.getFileNamePatter())){
						matchedRules.put(f, rule);
						tmpFile = new File(descriptor.getFilePath() + File.separator + f);
						matching.put(tmpFile, f);
						break;
					}
				}
			}
			
			if(matching.isEmpty()){
				retVal.setResult(2);
				return retVal;
			}
			
			// Sorts by modification time from oldest to newest, so the first element is the oldest
			// file.
			Set<File> files = new TreeSet<File>(LAST_MODIFIED_TIME_COMPARATOR);
			files.addAll(matching.keySet());
			List<String> filenames = new ArrayList<String>();
			for(File f : files.toArray(new File[files.size()])){
				filenames.add(matching.get(f));
			}
			String[] sortedNames = filenames.toArray(new String[filenames.size()]);
				// The status is changed in place; saving it is left to the caller.
				status.setUpdated(true);
				status.setLastProcessedFile(sortedNames[0]);
				retVal.setTriggedRule(matchedRules.get(sortedNames[0]));
				retVal.setMatchedFiles(new String[]{sortedNames[0]});
				retVal.setResult(0);
		return retVal;
	}
	
	public void setDAO(FTPFileHandleDAO dao){
		this.dao = dao;
	}
	
	public void setDescriptor(FtpInfoDescriptor descr){
		this.descriptor = descr;
	}
}

/*
 * Checks a batch of listed file names against one rule and picks the file set to process next,
 * recording progress in the shared FTPStatusMonitor. JUMP and ADHOC requests are served only when
 * every requested name is present. Otherwise files are grouped into complete sets by their
 * name-group values and sorted by the rule's file order. The first set newer than the latest
 * non-adhoc one is then accepted, unless a sequence gap or a date reset shows that an earlier set
 * is missing. Every path that changes the status also sets its updated flag.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FTPFileSeqValidator implements FTPFileValidator {

	private FTPFileHandleDAO dao = null;
	
	public FTPFileSeqValidator() {
	}

	/**
	 * Puts a comma after each name, so {a, b} yields "a,b,"; an empty array yields "".
	 */
	private String printfileList(String[] fileList) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fileList.length; i++) {
			sb.append(fileList[i]).append(",");
		}
		return sb.toString();
	}

	@Override
	public ValidateResult validate(FTPStatusMonitor status, String[] fileList,
			List<FTPFileValidateRule> rules) {
		// Only the first rule is used; an empty list makes get(0) throw IndexOutOfBoundsException.
		FTPFileValidateRule rule = rules.get(0);		
		return validate(status, fileList, rule);
	}

	@Override
	public void setDAO(FTPFileHandleDAO dao) {
		this.dao = dao;
	}

	/**
	 * Compares only the first file of each set, parsed with the first pattern; a rule with no
	 * reset definition never resets.
	 */
	public static boolean isReset(String[] newFile, String[] prevFile,
			FTPFileValidateRule rule) {
		if (StringUtils.isEmptyString(rule.getSequenceReset()))
			return false;

		String[] fileNamePatterns = FileNamePatternUtil
				.extractFileNamePattern(rule.getFileNamePatter());

		return isReset(newFile[0], prevFile[0], fileNamePatterns[0]);
	}

	/**
	 * True when the date group found in the pattern holds different text in the two names; a
	 * pattern without a date group never resets.
	 */
	private static boolean isReset(String newFile, String prevFile,
			String fileNamePattern) {
		String[] trimmedRegPattern = FileNamePatternUtil
				.trimRegPattern(fileNamePattern);

		String dateNameGroup = FileNamePatternUtil
				.extractDatePattern(trimmedRegPattern);

		if (StringUtils.isEmptyString(dateNameGroup))
			return false;

		Map nameGroup1 = FileNamePatternUtil.extractNameGroup(newFile,
				fileNamePattern);
		Map nameGroup2 = FileNamePatternUtil.extractNameGroup(prevFile,
				fileNamePattern);

		String newDate = (String) (nameGroup1.get(dateNameGroup));
		String prevDate = (String) (nameGroup2.get(dateNameGroup));

		if (!newDate.equals(prevDate))
			return true;

		return false;
	}

	/**
	 * Builds a key such as "seq=5 day=X " from the pairs in the map's iteration order; files whose
	 * patterns yield the same pairs share a key and so fall into one set.
	 */
	private static String generateFileGroupKey(Map nameGroup) {
		Set keySet = nameGroup.keySet();
		Iterator it = keySet.iterator();
		StringBuffer sb = new StringBuffer();
		while (it.hasNext()) {
			String key = (String) it.next();
			sb.append(key).append("=").append(nameGroup.get(key)).append(" ");
		}

		return sb.toString();
	}

	/**
	 * Maps each group key to an array with one slot per pattern, and places a file in slot j for
	 * every pattern j it matches. With two patterns, a file matching pattern 0 and one matching
	 * pattern 1 that give the same group values fill both slots of one array. A later file for a
	 * filled slot overwrites it.
	 */
	private static Map groupFiles(String[] fileList, FTPFileValidateRule rule) {
		Map<String, String[]> fileGroup = new HashMap<String, String[]>();

		String[] fileNamePatternArray = FileNamePatternUtil
				.extractFileNamePattern(rule.getFileNamePatter());

		String[] tmp = new String[fileNamePatternArray.length];

		for (int i = 0; i < fileList.length; i++) {
			String fileName = fileList[i];
			for (int j = 0; j < fileNamePatternArray.length; j++) {
				String fileNamePattern = fileNamePatternArray[j];
				if (FileNamePatternUtil.match(fileName, fileNamePattern)) {
					Map nameGroup = FileNamePatternUtil.extractNameGroup(
							fileName, fileNamePattern);

					String fileGroupKey = generateFileGroupKey(nameGroup);

					String[] fileSet = fileGroup.get(fileGroupKey);
					if (fileSet == null) {
						fileSet = new String[fileNamePatternArray.length];
						fileSet[j] = fileName;
						fileGroup.put(fileGroupKey, fileSet);
					} else {
						fileSet[j] = fileName;
					}

				}
			}
		}

		return fileGroup;
	}

	/**
	 * Complete only when non-null and every slot holds a non-empty name.
	 */
	private static boolean isFullSet(String[] fileSet) {
		if (fileSet == null)
			return false;

		for (int i = 0; i < fileSet.length; i++) {
			if (StringUtils.isEmptyString(fileSet[i]))
				return false;
		}

		return true;
	}

	/**
	 * Keeps only complete sets, in hash map order, which is unspecified; validate sorts them when
	 * an order is configured.
	 */
	public static String[][] getMatchedFiles(String[] fileList,
			FTPFileValidateRule rule) {
		List<String[]> retval = new LinkedList<String[]>();
		Map<String, String[]> fileGroup = groupFiles(fileList, rule);

		Set keySet = fileGroup.keySet();
		Iterator it = keySet.iterator();

		while (it.hasNext()) {
			String key = (String) it.next();
			String[] fileSet = fileGroup.get(key);
			if (isFullSet(fileSet))
				retval.add(fileSet);
		}

		return retval.toArray(new String[retval.size()][]);
	}

	/**
	 * Reorders a set so slot i holds the member matching pattern i, and returns null when the
	 * sizes differ. A slot with no matching member stays null.
	 */
	public static String[] sortFileSet(String[] fileSet,
			FTPFileValidateRule rule) {
		String[] retval = new String[fileSet.length];

		String[] fileNamePatternArray = FileNamePatternUtil
				.extractFileNamePattern(rule.getFileNamePatter());

		if (fileSet.length != fileNamePatternArray.length)
			return null;

		for (int i = 0; i < fileNamePatternArray.length; i++) {
			for (int j = 0; j < fileSet.length; j++) {
				if (FileNamePatternUtil.match(fileSet[j],
						fileNamePatternArray[i])) {
					retval[i] = fileSet[j];
				}
			}
		}

		return retval;
	}

	public static String[] getResetFileArray(String fileName,
			FTPFileValidateRule rule) {
		String tmp = getResetFileNames(fileName, rule);

		return FileNamePatternUtil.extractFileNames(tmp);
	}

	/**
	 * Takes the first pattern's groups from fileName and sets the reset group to the initial
	 * value. It then rebuilds the names from the full pattern string, giving the set that should
	 * open the period.
	 */
	public static String getResetFileNames(String fileName,
			FTPFileValidateRule rule) {
		String[] fileNamePatternArray = FileNamePatternUtil
				.extractFileNamePattern(rule.getFileNamePatter());
		Map nameGroup = FileNamePatternUtil.extractNameGroup(fileName,
				fileNamePatternArray[0]);

		ResetRule resetRule = parseResetRule(rule.getSequenceReset());

		nameGroup.put(resetRule.getName(), resetRule.getInitialValue());

		return FileNamePatternUtil.createFileName(nameGroup, rule
				.getFileNamePatter());
	}

	/**
	 * True when the reset group of the first file equals the initial value, ignoring case.
	 */
	public static boolean isFirstFileSetAfterReset(String[] fileSet,
			FTPFileValidateRule rule) {
		String[] fileNamePatternArray = FileNamePatternUtil
				.extractFileNamePattern(rule.getFileNamePatter());
		Map nameGroup = FileNamePatternUtil.extractNameGroup(fileSet[0],
				fileNamePatternArray[0]);

		ResetRule resetRule = parseResetRule(rule.getSequenceReset());

		String value = (String) nameGroup.get(resetRule.getName());
		if (resetRule.getInitialValue().equalsIgnoreCase(value)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns 2 with no files when nothing can be taken, 0 with the accepted set, and 1 with a set
	 * found missing.
	 */
	public ValidateResult validate(FTPStatusMonitor status, String[] fileList,
			FTPFileValidateRule rule) {
		if ((fileList == null) || (fileList.length == 0))
			return new ValidateResult(2);

		// Names requested by a manual source, split from nextSequenceFile; a null result makes the
		// manual path return 2.
		String[] expectedFileNames = FileNamePatternUtil
				.extractFileNames(status.getNextSequenceFile());
		
		// this is for manual input. 
		if ((FTPStatusMonitor.SOURCE_JUMP.equalsIgnoreCase(status
				.getCurrentProcessingFileSource()))//adhoc case, ignore the check
				|| (FTPStatusMonitor.SOURCE_ADHOC.equalsIgnoreCase(status
				.getCurrentProcessingFileSource()))) {
			if (expectedFileNames == null) {
				System.out.println("empty manual next sequence file");
				return new ValidateResult(2);
			} else if (FileNamePatternUtil.includeAllExpectedFiles(
					expectedFileNames, fileList)) {
				// Current moves to last, the requested names become current, and next reverts to
				// the rule's pattern string.
				status.setLastProcessedFile(status.getCurrentProcessingFile());
				String current = FileNamePatternUtil
						.composeFileNames(expectedFileNames);
				status.setCurrentProcessingFile(current);
				status.setNextSequenceFile(rule.getFileNamePatter());
				if (FTPStatusMonitor.SOURCE_JUMP.equalsIgnoreCase(status
						.getCurrentProcessingFileSource()))// jump case
				{
					// Only JUMP moves the reference point for later ordering; ADHOC leaves it
					// alone.
					status.setLatestNonAdHocFile(current);
				}// otherwise, ignore as it is adhoc
				status.setCurrentProcessingFileSource(FTPStatusMonitor.SOURCE_AUTO);
				status.setUpdated(true);

				return new ValidateResult(0, rule,
						expectedFileNames);
			} else// current file not found
			{
				return new ValidateResult(2);
			}
		}

		String[][] matchedFiles = getMatchedFiles(fileList, rule);

		if ((matchedFiles == null) || (matchedFiles.length == 0))
			return new ValidateResult(2);

		// With no file order, the first complete set in hash order is returned and the status is
		// left unchanged.
		if (StringUtils.isEmptyString(rule.getFileOrder())) {
			return new ValidateResult(0, rule,
					matchedFiles[0]);
		}

		FileNameComparator comparator = new FileNameComparator(rule);
		// The sort is ascending, so index 0 is the earliest set and the loop takes the first set
		// that passes.
		Arrays.sort(matchedFiles, comparator);

		// get the previous file processed
		String prevFiles = status.getLatestNonAdHocFile();

		// With no stored reference, the earliest set is accepted as the starting point.
		if (StringUtils.isEmptyString(prevFiles)) {
			// first time
			String current = FileNamePatternUtil.composeFileNames(matchedFiles[0]);
			this.updateStatus(status, current, rule.getFileNamePatter(), current);
			return new ValidateResult(0, rule,
					matchedFiles[0]);
		}

		String[] prevFileArray = FileNamePatternUtil.extractFileNames(prevFiles);

		// Puts the stored names back into pattern order so that slot 0 lines up with
		// matchedFiles[i][0]; a size mismatch gives null, and isFullSet rejects it.
		prevFileArray = sortFileSet(prevFileArray, rule);

		if (!isFullSet(prevFileArray))
			return new ValidateResult(2);

		String strMissedFile;
		List<ValidateResult> missingFileList = new ArrayList<ValidateResult>();
		for (int i = 0; i < matchedFiles.length; i++) {
			int stepValidateResult;
			// if files is newer than the previous processed file
			if (comparator.compare(matchedFiles[i], prevFileArray) > 0) {
				// A changed date group starts a new period, in which the sequence restarts at the
				// reset rule's initial value.
				if (isReset(matchedFiles[i], prevFileArray, rule)) {
					// check if it is the first file set in this period
					if (isFirstFileSetAfterReset(matchedFiles[i], rule)) {
						String current = FileNamePatternUtil.composeFileNames(matchedFiles[i]);
						this.updateStatus(status, current, rule.getFileNamePatter(),
								current);
						return new ValidateResult(0, rule,
								matchedFiles[i]);
					}

					String[] missedFile = getResetFileArray(matchedFiles[i][0],
							rule);

					// check if missed file hitted
					if (comparator.compare(matchedFiles[i], missedFile) >= 0) {
						strMissedFile = FileNamePatternUtil.composeFileNames(missedFile);
						// previous missed, and not resolved, hold
						if (strMissedFile.equalsIgnoreCase(status
								.getMissedFile())) {
							// The same missing set is already recorded, so 2 is returned instead
							// of a second report.
							return new ValidateResult(2);
						}// new missed file
						else {
							status.setUpdated(true);
							status.setMissedFile(strMissedFile);
						}

						return new ValidateResult(1,
								rule, missedFile);
					}
				} else {
					// Checks the step from the stored first name to this one. -1 moves on to the
					// next set, 1 reports the set after the stored one as missing, and any other
					// value accepts this set.
					stepValidateResult = FileSequenceUtil.validateSteps(matchedFiles[i][0],
							prevFileArray[0], rule);
					if (stepValidateResult != -1) {
						if (stepValidateResult == 1) {
							String missedFile = null;
							try {
								// If building the name throws, the trace is printed and missedFile
								// stays null.
								missedFile = FileSequenceUtil
										.getNextSeqFileName(FileNamePatternUtil
												.composeFileNames(prevFileArray),
												rule);
							} catch (Exception e) {
								e.printStackTrace();
							}

							status.setUpdated(true);
							status.setMissedFile(missedFile);

							return new ValidateResult(1,
									rule, FileNamePatternUtil
											.extractFileNames(missedFile));
						}

						String current = FileNamePatternUtil.composeFileNames(matchedFiles[i]);
						this.updateStatus(status, current, rule.getFileNamePatter(), current);
						return new ValidateResult(0, rule,
								matchedFiles[i]);
					}
				}
			}// otherwise, check the next file
		}

		return new ValidateResult(2);
		
	}

	/**
	 * Shifts current to last, stores the new current, next and reference names, and clears any
	 * recorded missing set. validate passes the same names for current and reference, and the
	 * rule's pattern as next.
	 */
	public void updateStatus(FTPStatusMonitor status, String current, String next, String latestNonAdHocFile)
	{
		status.setLastProcessedFile(status.getCurrentProcessingFile());
		status.setCurrentProcessingFile(current);
		status.setNextSequenceFile(next);
		status.setLatestNonAdHocFile(latestNonAdHocFile);
		status.setMissedFile(null);
		status.setUpdated(true);
	}
	
	/**
	 * Parses "name=[period,initial]": every bracket is removed, and period and initial are
	 * trimmed, but name is not. "seq=[DAILY, 1]" gives seq, DAILY and 1. Input lacking "=" or ","
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static ResetRule parseResetRule(String resetRule) {
		String[] tmp = resetRule.split("=");

		String name = tmp[0];

		String ruleBody = tmp[1].replace("[", "").replace("]", "");

		String[] tmp2 = ruleBody.split(",");

		String period = tmp2[0].trim();

		String initialValue = tmp2[1].trim();

		return new ResetRule(name, period, initialValue);
	}
}

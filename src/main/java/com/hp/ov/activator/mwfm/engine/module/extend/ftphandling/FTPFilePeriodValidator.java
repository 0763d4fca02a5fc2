/*
 * Decides, on each scan of an FTP listing, whether the file expected for the current transfer
 * period has arrived, should be reported as late, or needs no action. The public validate first
 * returns any files that DelayFileCache accepts. Otherwise it finds the latest transfer window
 * among the rules (today, else yesterday) and builds the expected file names from it. It then
 * brings the FTPStatusMonitor's current, next and last-processed names and its MANUAL/AUTO source
 * up to date, and returns a ValidateResult code of 0, 1 or 2. Paths that ask whether a file was
 * processed use the DAO, so setDAO must be called before validation.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hsqldb.lib.StringUtil;

public class FTPFilePeriodValidator implements FTPFileValidator {

	/**
	 * Static, so one map is shared by every instance and every thread using this class. It is
	 * keyed by the rule's ftp file sequence id, read by isRuleTrigged and isRuleMatched, and
	 * emptied only by resetLatestRuleCache.
	 */
	private static final Map<Integer, LatestRuleStatus> latestRuleCache = new HashMap<Integer, LatestRuleStatus>();

	/**
	 * Stays null until setDAO; isFileProcessed dereferences it.
	 */
	private FTPFileHandleDAO dao = null;

	public void resetLatestRuleCache() {
		latestRuleCache.clear();
	}

	/**
	 * True only when the cached entry for the rule's sequence id has status TRIGGED (any case) and
	 * names this same rule id. A missing entry, another status or another rule id gives false.
	 */
	private boolean isRuleTrigged(FTPFileValidateRule rule) {
		LatestRuleStatus latestRule = latestRuleCache.get(rule.getFtpFileSeqId());
		if (latestRule == null) {

			return false;
		} else {
			if (LatestRuleStatus.STATUS_TRIGGED.equalsIgnoreCase(latestRule.getStatus())
					&& latestRule.getRuldId() == rule.getId()) {
				return true;
			} else {

				return false;
			}
		}
	}

	/**
	 * Same test as isRuleTrigged but for status MATCHED, so at most one of the two is true for a
	 * given entry.
	 */
	private boolean isRuleMatched(FTPFileValidateRule rule) {
		LatestRuleStatus latestRule = latestRuleCache.get(rule.getFtpFileSeqId());
		if (latestRule == null) {

			return false;
		} else {
			if (LatestRuleStatus.STATUS_MATCHED.equalsIgnoreCase(latestRule.getStatus())
					&& latestRule.getRuldId() == rule.getId()) {
				return true;
			} else {

				return false;
			}
		}
	}

	/**
	 * Keeps listing order and returns an empty array when nothing qualifies; fileList must not be
	 * null.
	 */
	public String[] getDelayFiles(String[] fileList) {
		List<String> retval = new LinkedList<String>();
		for (int i = 0; i < fileList.length; i++) {
			if (DelayFileCache.getInstance().isAnValidDelayFile(fileList[i])) {
				retval.add(fileList[i]);
			}
		}

		return retval.toArray(new String[retval.size()]);
	}

	/**
	 * Every name is followed by a comma, so {"a","b"} gives "a,b,".
	 */
	private String printfileList(String[] fileList) {
		if (fileList == null) {
			return "null fileList";
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fileList.length; i++) {
			sb.append(fileList[i]).append(",");
		}

		return sb.toString();
	}

	/**
	 * Delay files take precedence: if any are present, the window logic is skipped and code 0 is
	 * returned with no rule. The overload that takes a Date lets the time be supplied instead of
	 * read from the clock.
	 */
	public ValidateResult validate(FTPStatusMonitor status, String[] fileList, List<FTPFileValidateRule> rules) {
		String[] delayFiles = this.getDelayFiles(fileList);
		if (delayFiles.length > 0) {

			return new ValidateResult(0, null, delayFiles);
		}

		Date currentDate = Calendar.getInstance().getTime();
		return validate(status, fileList, rules, currentDate);
	}

	public FTPFileHandleDAO getDao() {
		return dao;
	}

	public void setDAO(FTPFileHandleDAO dao) {
		this.dao = dao;
	}

	/**
	 * Takes the rule's first pattern and deletes from it every named group found in partFileName.
	 * It then matches the group-free part name against that reduced pattern and returns the raw
	 * text of the first group whose name starts with "date_", or null. partFileName must be
	 * non-empty, since removeRegPattern returns null for an empty name and tmp[0] would then fail.
	 */
	public static String extractDate(FTPFileValidateRule rule, String partFileName) {
		String[] fileNamePatterns = FileNamePatternUtil.extractFileNamePattern(rule.getFileNamePatter());
		String fileNamePattern = fileNamePatterns[0];
		String[] tmp = FTPFilePeriodValidator.removeRegPattern(partFileName);
		for (int i = 1; i < tmp.length; i++) {
			fileNamePattern = fileNamePattern.replace(tmp[i], "");
		}
		Map nameGroup = FileNamePatternUtil.extractNameGroup(tmp[0], fileNamePattern);

		for (Object name : nameGroup.keySet()) {
			String strName = (String) name;
			if (strName.startsWith("date_")) {

				return (String) (nameGroup.get(strName));
			}
		}
		return null;
	}

	/**
	 * Same extraction as extractDate, but parses the value with the format taken from the group
	 * name. A group named date_yyyyMMdd is parsed with yyyyMMdd. Any failure along the way,
	 * including a bad format or value, yields null instead of an exception.
	 */
	public static Date extractDate2(FTPFileValidateRule rule, String partFileName) {
		try {
			String[] fileNamePatterns = FileNamePatternUtil.extractFileNamePattern(rule.getFileNamePatter());
			String fileNamePattern = fileNamePatterns[0];
			String[] tmp = FTPFilePeriodValidator.removeRegPattern(partFileName);
			for (int i = 1; i < tmp.length; i++) {
				fileNamePattern = fileNamePattern.replace(tmp[i], "");
			}
			Map nameGroup = FileNamePatternUtil.extractNameGroup(tmp[0], fileNamePattern);

			for (Object name : nameGroup.keySet()) {
				String strName = (String) name;
				if (strName.startsWith("date_")) {
					String strDate = (String) nameGroup.get(strName);
					// the group name after "date_" is the date format
					SimpleDateFormat sdf = new SimpleDateFormat(strName.replace("date_", ""));
					return sdf.parse(strDate);
				}
			}

			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True means the status no longer follows the latest window and validate must reset it. A null
	 * status or an empty current file counts as out of date, and a MANUAL source is never out of
	 * date. When the current file belongs to the same rule, the names are compared as plain
	 * strings, so the result follows time only if the names sort in time order.
	 */
	public boolean isStatusOutOfDate(FTPStatusMonitor status, FTPFileValidateRule latestRule,
			List<FTPFileValidateRule> rules, String[] latestTransferWindowexpectedFileNames) {
		if (status == null) {

			return true;
		} else if ("MANUAL".equalsIgnoreCase(status.getCurrentProcessingFileSource())) {

			return false;
		} else {
			String currentProcessingFile = status.getCurrentProcessingFile();
			if (StringUtils.isEmptyString(currentProcessingFile)) {

				return true;
			} else {
				String[] currentProcessingFiles = FileNamePatternUtil.extractFileNames(currentProcessingFile);

				FTPFileValidateRule curRule = FTPFilePeriodValidator.findMatchedRuleByPartName(rules,
						currentProcessingFiles[0]);

				if (curRule.getId() == latestRule.getId()) {
					if (currentProcessingFiles[0].compareTo(latestTransferWindowexpectedFileNames[0]) < 0) {

						return true;
					} else {

						return false;
					}
				} else {
					// Different rules: the date strings decide first, and on equal dates the
					// transfer times decide as strings, so "08:00:00" sorts before "14:00:00".
					String curDate = FTPFilePeriodValidator.extractDate(curRule, currentProcessingFiles[0]);
					String expectDate = FTPFilePeriodValidator.extractDate(latestRule,
							latestTransferWindowexpectedFileNames[0]);
					if (curDate.compareTo(expectDate) < 0) {

						return true;
					} else if (curDate.compareTo(expectDate) == 0) {
						if (curRule.getTransferTime().compareTo(latestRule.getTransferTime()) < 0) {

							return true;
						} else {

							return false;
						}
					} else {

						return false;
					}

				}
			}
		}
	}

	/**
	 * Returns the rule with the smallest id above the current one, wrapping to the smallest id
	 * below it. With ids 3, 5 and 9, current 5 gives 9 and current 9 gives 3. A single-rule list
	 * always returns that rule.
	 */
	public FTPFileValidateRule findNextRule(List<FTPFileValidateRule> rules, FTPFileValidateRule currentRule) {
		if (rules.size() == 1) {
			return rules.get(0);
		} else {
			int minId = Integer.MAX_VALUE;
			int nextId = Integer.MAX_VALUE;
			FTPFileValidateRule firstRule = null, nextRule = null;
			for (int i = 0; i < rules.size(); i++) {
				FTPFileValidateRule rule = rules.get(i);
				if (rule.getId() < currentRule.getId() && rule.getId() < minId) {
					minId = rule.getId();
					firstRule = rule;
				}
				if (currentRule.getId() < rule.getId() && rule.getId() < nextId) {
					nextId = rule.getId();
					nextRule = rule;
				}
			}

			// wrap around to the lowest id when there is no higher one
			if (nextRule == null) {
				nextRule = firstRule;
			}

			return nextRule;
		}
	}

	/**
	 * Splits the named regex groups out of the pattern. Element 0 holds the
	 * pattern without the groups, the following elements hold the groups.
	 */
	public static String[] removeRegPattern(String fileNamePattern) {
		try {
			// An empty or null pattern returns null, which callers such as
			// findMatchedRuleByPartName check for.
			if (StringUtils.isEmptyString(fileNamePattern)) {

				return null;
			}
			fileNamePattern = fileNamePattern.trim();
			// Matches "(?<" plus a name of word characters or '|', ">", then the shortest text up
			// to the first ")". "ABC_(?<date_yyyyMMdd>\d{8}).csv" therefore yields ["ABC_.csv",
			// "(?<date_yyyyMMdd>\d{8})"].
			String regex = "\\(\\?<[\\w\\|]+>[\\w\\W]*?\\)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(fileNamePattern);
			List<String> groupName = new LinkedList<String>();

			while (m.find()) {
				String tmp = m.group();
				groupName.add(tmp);
			}

			String[] retval = new String[groupName.size() + 1];
			String tripedRegex = fileNamePattern;
			for (int i = 1; i < retval.length; i++) {
				retval[i] = groupName.get(i - 1);
				// replace removes every occurrence, so a group repeated in the pattern is stripped
				// everywhere, though it is still listed once per match.
				tripedRegex = tripedRegex.replace(retval[i], "");
			}
			retval[0] = tripedRegex;

			return retval;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Walks the rules in list order and each of their patterns, and returns the first rule whose
	 * pattern matches the part name; null if none does. The part name may itself carry named
	 * groups, as the expected names do. These groups are removed from both the name and the
	 * pattern before matching, so only the literal text has to agree.
	 */
	public static FTPFileValidateRule findMatchedRuleByPartName(List<FTPFileValidateRule> rules,
			String curPartFileName) {
		for (int i = 0; i < rules.size(); i++) {
			FTPFileValidateRule rule = rules.get(i);
			String[] fileNamePatterns = FileNamePatternUtil.extractFileNamePattern(rule.getFileNamePatter());
			for (int j = 0; j < fileNamePatterns.length; j++) {
				String fileNamePattern = fileNamePatterns[j];

				// Depends only on curPartFileName, so every pass through the loop gets the same
				// split.
				String[] tmp = FTPFilePeriodValidator.removeRegPattern(curPartFileName);
				if (tmp != null) {
					String partFileNamePattern = fileNamePattern;
					for (int n = 1; n < tmp.length; n++) {
						partFileNamePattern = partFileNamePattern.replace(tmp[n], "");
					}

					String partFileNameWithoutReg = tmp[0];
					boolean isMatch = FileNamePatternUtil.match(partFileNameWithoutReg, partFileNamePattern);
					if (isMatch) {

						Map nameGroup = FileNamePatternUtil.extractNameGroup(partFileNameWithoutReg,
								partFileNamePattern);
						String[] trimmedRegPattern = FileNamePatternUtil.trimRegPattern(partFileNamePattern);
						String datePattern = FileNamePatternUtil.extractDatePattern(trimmedRegPattern);
						String curDate = (String) nameGroup.get(datePattern);

						return rule;

					}
				}
			}
		}
		return null;
	}

	/**
	 * A single rule is returned without checking the name at all. Otherwise the first matching
	 * pattern wins outright unless its date pattern contains "HH" and the rule's transfer time has
	 * no "*". In that case the file's time, formatted as HH:mm:ss, must equal the transfer time
	 * exactly.
	 */
	public static FTPFileValidateRule findMatchedRule(List<FTPFileValidateRule> rules, String fileName) {
		if (rules.size() == 1) {

			return rules.get(0);
		}

		for (int i = 0; i < rules.size(); i++) {
			FTPFileValidateRule rule = rules.get(i);
			String[] fileNamePatterns = FileNamePatternUtil.extractFileNamePattern(rule.getFileNamePatter());
			for (int j = 0; j < fileNamePatterns.length; j++) {
				String fileNamePattern = fileNamePatterns[j];
				boolean isMatch = FileNamePatternUtil.match(fileName, fileNamePattern);
				if (isMatch) {
					String[] trimmedRegPattern = FileNamePatternUtil.trimRegPattern(fileNamePattern);
					String datePattern = FileNamePatternUtil.extractDatePattern(trimmedRegPattern);
					if (StringUtils.isEmptyString(datePattern)) {

						return rule;
					}
					if (!datePattern.contains("HH")) {

						return rule;
					}

					Map nameGroup = FileNamePatternUtil.extractNameGroup(fileName, fileNamePattern);
					String date = (String) nameGroup.get(datePattern);

					String transferTime = rule.getTransferTime();
					if (transferTime.contains("*")) {

						return rule;
					}

					String dateFormat = FileNamePatternUtil.extractDateFormat(datePattern);

					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
					try {
						// A file dated 14:00 gives "14:00:00", which accepts a rule at "14:00:00".
						// A mismatch continues with the next pattern, and an unparseable date ends
						// the whole search with null.
						Date tranferDate = sdf.parse(date);
						String tmp = sdf2.format(tranferDate);
						if (!tmp.equals(transferTime)) {

							continue;
						} else {

							return rule;
						}
					} catch (ParseException e) {
						e.printStackTrace();

						return null;
					}

				}
			}
		}
		return null;
	}

	/**
	 * The greedy ".*" stretches from the first "(?<" to the last ">" before a ")". One group such
	 * as "ABC_(?<date_yyyyMMdd>\d{8}).csv" becomes "ABC_%.csv", but two groups and the text
	 * between them collapse into a single "%".
	 */
	public boolean isFileProcessed(String fileName) {
		// named regex groups become SQL wildcards
		String tmp = fileName.replaceAll("\\(\\?<.*>.*?\\)", "%");
		return dao.isFileProcessed2(tmp);
	}

	public ValidateResult validate(FTPStatusMonitor status, String[] fileList, List<FTPFileValidateRule> rules,
			Date currentDate) {
		// No window before currentDate, today or yesterday, leads straight to code 2.
		TransferWindow latestTransferWindow = findLatestTransferWindow(rules, currentDate);
		if (latestTransferWindow != null) {
			FTPFileValidateRule rule = latestTransferWindow.getRule();
			String[] expectedFileNames = getAllExpectedFileNames(latestTransferWindow);

			String[] matchedFiles = null;
			boolean isStatusOutOfDate = isStatusOutOfDate(status, rule, rules, expectedFileNames);
			// Out of date: the status is reset to the latest window's names. Its next file is
			// derived from the window that follows those names, and the source is marked AUTO.
			if (isStatusOutOfDate) {
				status.setCurrentProcessingFile(FileNamePatternUtil.composeFileNames(expectedFileNames));

				FTPFileValidateRule nextRule = findNextRule(rules, latestTransferWindow.getRule());

				FTPFileValidateRule ruleForCurrentFile = FTPFilePeriodValidator.findMatchedRuleByPartName(rules,
						expectedFileNames[0]);
				TransferWindow nextTransferWindow = FileSequenceUtil.findNextTransferWindow(expectedFileNames[0],
						ruleForCurrentFile, rules);
				String[] expectedNextFileNames = getAllExpectedFileNames(nextTransferWindow);
				status.setNextSequenceFile(FileNamePatternUtil.composeFileNames(expectedNextFileNames));
				status.setUpdated(true);
				status.setCurrentProcessingFileSource("AUTO");
			} else

			{
				// The status is kept, so the names tracked in the status replace the latest
				// window's names for the rest of this call.
				expectedFileNames = FileNamePatternUtil.extractFileNames(status.getCurrentProcessingFile());
			}

			// In MANUAL mode the sequence advances only when every expected name is present in the
			// listing. Otherwise it falls through to code 2 with the status unchanged.
			if ("MANUAL".equalsIgnoreCase(status.getCurrentProcessingFileSource())) {
				if (fileList == null || fileList.length == 0
						|| !FileNamePatternUtil.includeAllExpectedFiles(expectedFileNames, fileList)) {
				} else {
					// Advancing: the expected names become last processed and the old next becomes
					// current. A new next is derived from the rule that matches the new current
					// name.
					status.setLastProcessedFile(FileNamePatternUtil.composeFileNames(expectedFileNames));

					status.setCurrentProcessingFile(status.getNextSequenceFile());
					String[] currentFiles = FileNamePatternUtil.extractFileNames(status.getCurrentProcessingFile());

					FTPFileValidateRule currentRule = FTPFilePeriodValidator.findMatchedRuleByPartName(rules, currentFiles[0]);
					TransferWindow nextTransferWindow = FileSequenceUtil.findNextTransferWindow(currentFiles[0],
							currentRule, rules);
					String[] expectedNextFileNames = getAllExpectedFileNames(nextTransferWindow);
					status.setNextSequenceFile(FileNamePatternUtil.composeFileNames(expectedNextFileNames));
					status.setUpdated(true);
					status.setCurrentProcessingFileSource("AUTO");
					return new ValidateResult(0, rule, expectedFileNames);
				}
			} else {

				// In AUTO mode nothing happens once the latest window has expired at currentDate.
				if (!latestTransferWindow.isExpired(currentDate)) {
					if (fileList != null && fileList.length > 0) {
						matchedFiles = FileNamePatternUtil.matchSet(fileList, status.getCurrentProcessingFile());
						if (matchedFiles != null) {
							// Only the first matched name is checked against the DAO before
							// deciding the set was already handled.
							boolean isFileProcessed = isFileProcessed(matchedFiles[0]);
							if (isFileProcessed) {

								return new ValidateResult(2);
							} else {
								// The current file's own transfer date is checked too, so a file
								// from an expired window is ignored with code 2.
								Date currentProcessingFileTransferDate = this
										.getTransferDate(status.getCurrentProcessingFile(), rule);
								if (latestTransferWindow.isExpired(currentProcessingFileTransferDate)) {

									return new ValidateResult(2);
								} else {

									// Accepted: the matched names become last processed and the
									// sequence advances as in the MANUAL branch. The rule returned
									// is the latest window's rule.
									status.setUpdated(true);
									status.setCurrentProcessingFileSource("AUTO");
									status.setLastProcessedFile(FileNamePatternUtil.composeFileNames(matchedFiles));

									status.setCurrentProcessingFile(status.getNextSequenceFile());
									String[] currentFiles = FileNamePatternUtil
											.extractFileNames(status.getCurrentProcessingFile());

									FTPFileValidateRule ruleForCurrentFile = FTPFilePeriodValidator
											.findMatchedRuleByPartName(rules, currentFiles[0]);
									TransferWindow nextTransferWindow = FileSequenceUtil
											.findNextTransferWindow(currentFiles[0], ruleForCurrentFile, rules);
									String[] expectedNextFileNames = getAllExpectedFileNames(nextTransferWindow);
									status.setNextSequenceFile(FileNamePatternUtil.composeFileNames(expectedNextFileNames));

									return new ValidateResult(0, rule, matchedFiles);
								}
							}
						}
					}

					String expectedFileName = expectedFileNames[0];

					// deadline is the window start plus the rule offset in seconds
					Calendar cal = Calendar.getInstance();
					cal.setTime(latestTransferWindow.getTransferWindowStartDate());
					// The offset must be an integer string of seconds, or parseInt throws. A start
					// of 10:00:00 with offset 3600 gives an 11:00:00 deadline.
					cal.add(Calendar.SECOND, Integer.parseInt(latestTransferWindow.getRule().getOffset()));
					Date deadline = cal.getTime();
					Calendar nextScanDate = Calendar.getInstance();
					nextScanDate.setTime(currentDate);
					// Looks two minutes ahead, so a scan at 10:59 already counts as past an 11:00
					// deadline. Code 1 is returned only if the expected name is not yet processed.
					nextScanDate.add(Calendar.MINUTE, 2);
					if (nextScanDate.getTime().after(deadline)) {

						boolean isProcessed = isFileProcessed(expectedFileName);
						if (!isProcessed) {

							return new ValidateResult(1, rule, expectedFileNames);
						}
					}
				}
			}
		}

		// Every path that neither accepts files nor reports lateness ends here.
		return new ValidateResult(2);
	}

	/**
	 * Reverses the shift made in getAllExpectedFileNames by subtracting inCurrentTime. A file
	 * dated 12:00 with "2" HOUR gives 10:00. An unparseable HOUR value is printed and ignored,
	 * while an unparseable DAY value propagates. Any other unit leaves the date unshifted.
	 */
	private Date getTransferDate(String fileName, FTPFileValidateRule rule) {
		Date currentProcessingFileDate = FTPFilePeriodValidator.extractDate2(rule, fileName);
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentProcessingFileDate);

		if (!StringUtils.isEmptyString(rule.getInCurrentTime())) {
			if ("HOUR".equalsIgnoreCase(rule.getInCurrentTimeUnit())) {
				try {
					int hour = Integer.parseInt(rule.getInCurrentTime()) * -1;
					cal.add(Calendar.HOUR, hour);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("DAY".equalsIgnoreCase(rule.getInCurrentTimeUnit())) {
				int day = Integer.parseInt(rule.getInCurrentTime()) * -1;
				cal.add(Calendar.DAY_OF_MONTH, day);
			}
		}

		return cal.getTime();
	}

	/**
	 * Builds one name per pattern from the window start, moved forward by inCurrentTime in HOUR or
	 * DAY units. A window at 10:00 with "2" HOUR yields names dated 12:00.
	 */
	public String[] getAllExpectedFileNames(TransferWindow latestTransferWindow) {
		FTPFileValidateRule rule = latestTransferWindow.getRule();
		String fileNamePatterns = rule.getFileNamePatter();

		String[] fileNamePatternArray = FileNamePatternUtil.extractFileNamePattern(fileNamePatterns);
		String[] expectedFileNames = new String[fileNamePatternArray.length];
		Date expectedDate = latestTransferWindow.getTransferWindowStartDate();
		if (!StringUtil.isEmpty(rule.getInCurrentTime())) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(expectedDate);
			if ("HOUR".equalsIgnoreCase(rule.getInCurrentTimeUnit())) {
				try {
					int hour = Integer.parseInt(rule.getInCurrentTime());
					cal.add(Calendar.HOUR, hour);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("DAY".equalsIgnoreCase(rule.getInCurrentTimeUnit())) {
				int day = Integer.parseInt(rule.getInCurrentTime());
				cal.add(Calendar.DAY_OF_MONTH, day);
			}

			expectedDate = cal.getTime();
		}

		if (fileNamePatternArray != null) {
			for (int i = 0; i < fileNamePatternArray.length; i++) {
				String fileNamePattern = fileNamePatternArray[i];
				expectedFileNames[i] = FileNamePatternUtil.createExpectedFileName(expectedDate, fileNamePattern);
			}
		}

		return expectedFileNames;
	}

	/**
	 * Each "*" becomes the hour of day without zero padding, so "*:15:00" at 09:40 gives
	 * "9:15:00".
	 */
	public String getTransferTime(String transferTimeWithWildcard, Date currentDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		return transferTimeWithWildcard.replace("*", String.valueOf(hour));
	}

	/**
	 * For an hourly rule the next hour is used, along with that hour's own date: "*:30:00" at
	 * 14:10 gives 15:30, and at 23:10 gives 0:30 the next day. A fixed time uses today, or
	 * tomorrow once today's time has passed. A parse failure leaves the start date null.
	 */
	public TransferWindow findNextTransferWindow(Date currentDate, FTPFileValidateRule nextRule) {
		String transferTime = nextRule.getTransferTime();
		String transferDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date transferDatetime = null;

		if (transferTime.contains("*")) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentDate);
			cal.add(Calendar.HOUR, 1);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			transferTime = transferTime.replace("*", String.valueOf(hour));
			transferDate = sdf.format(cal.getTime());
			try {
				transferDatetime = sdf2.parse(transferDate + " " + transferTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			transferDate = sdf.format(currentDate);
			try {
				transferDatetime = sdf2.parse(transferDate + " " + transferTime);

				if (transferDatetime.before(currentDate)) {

					Calendar cal = Calendar.getInstance();
					cal.setTime(currentDate);
					cal.add(Calendar.DAY_OF_MONTH, 1);
					transferDate = sdf.format(cal.getTime());
					transferDatetime = sdf2.parse(transferDate + " " + transferTime);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		TransferWindow retval = new TransferWindow();
		retval.setTransferWindowStartDate(transferDatetime);
		retval.setRule(nextRule);

		return retval;
	}

	/**
	 * With rules at 08:00 and 20:00 and a current time of 06:00, no window has started today, so
	 * yesterday's 20:00 window is returned.
	 */
	public TransferWindow findLatestTransferWindow(List<FTPFileValidateRule> rules, Date currentDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
		String transferDate = sdf2.format(currentDate);

		TransferWindow latestTransferWindow = this.findLatestTransferWindow(rules, currentDate, sdf, transferDate);
		if (latestTransferWindow == null) {
			// nothing has started today yet, look at yesterday's windows
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentDate);
			cal.add(Calendar.DAY_OF_MONTH, -1);
			transferDate = sdf2.format(cal.getTime());
			latestTransferWindow = this.findLatestTransferWindow(rules, currentDate, sdf, transferDate);
		}

		return latestTransferWindow;
	}

	/**
	 * Picks the rule whose start on the given date is latest while still strictly before
	 * currentDate. Because the comparison is strict, a tie keeps the rule that comes first in the
	 * list. Null means no rule qualified.
	 */
	private TransferWindow findLatestTransferWindow(List<FTPFileValidateRule> rules, Date currentDate,
			SimpleDateFormat sdf, String transferDate) {
		Date latestTransferDate = null;
		FTPFileValidateRule retval = null;
		for (int i = 0; i < rules.size(); i++) {
			FTPFileValidateRule rule = rules.get(i);
			String transferTime = rule.getTransferTime();
			String inCurrentTime = rule.getInCurrentTime();
			String inCurrentTimeUnit = rule.getInCurrentTimeUnit();
			Date transferDatetime = null;
			// A "*" in the transfer time is replaced with the current hour of day, so an hourly
			// rule such as "*:15:00" becomes "14:15:00" at 14:40 and is compared against today's
			// or yesterday's date; at 14:10 it is the window of the hour before, 13:15.
			boolean hourly = transferTime.contains("*");
			if (hourly) {
				transferTime = getTransferTime(transferTime, currentDate);
			}

			String strTransferDatetime = transferDate + " " + transferTime;
			try {
				transferDatetime = sdf.parse(strTransferDatetime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (hourly && !transferDatetime.before(currentDate)) {
				transferDatetime = new Date(transferDatetime.getTime() - 3600000L);
			}
			// A start equal to currentDate is not yet counted as started.
			if (transferDatetime.before(currentDate)) {
				if (latestTransferDate == null) {
					latestTransferDate = transferDatetime;
					retval = rule;
				} else if (transferDatetime.after(latestTransferDate)) {
					latestTransferDate = transferDatetime;
					retval = rule;
				}
			}
		}

		if (retval != null) {
			TransferWindow transferWindow = new TransferWindow();
			transferWindow.setRule(retval);
			transferWindow.setTransferWindowStartDate(latestTransferDate);

			return transferWindow;
		} else {

			return null;
		}
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing validator. Status starts as
	 * INITIAL and the rule id as 0; isRuleTrigged and isRuleMatched compare both against a rule.
	 */
	public class LatestRuleStatus {

		public static final String STATUS_TRIGGED = "TRIGGED";

		public static final String STATUS_MATCHED = "MATCHED";

		public static final String STATUS_INITIAL = "INITIAL";

		private int ruldId;

		private String status = STATUS_INITIAL;

		public int getRuldId() {
			return ruldId;
		}

		public void setRuldId(int ruldId) {
			this.ruldId = ruldId;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

	}

}

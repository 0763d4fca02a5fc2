/*
 * Parses ls -l output into ResultFile entries holding each regular file's name and last modified
 * time in milliseconds. Only lines whose first column starts with "-" are kept, so "total" lines
 * and directories drop out. The date is rebuilt from the month, day and time-or-year columns.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.distribute;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class LsParser extends CommandResultParse {
	public List<ResultFile> parse(InputStream result) {
		List<ResultFile> retval = new LinkedList<ResultFile>();
		// A null stream gives an empty list.
		if(result == null){
			return retval;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// Read once per call, this year is used for entries that show a time instead of a year.
		int year = c.get(Calendar.YEAR);
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(result));
			String line = null;
			while ((line = br.readLine()) != null) {
				// The limit of 9 keeps spaces inside names, so "-rw-r--r-- 1 u g 10 Jan  5 09:30
				// my file" yields "my file".
				String[] values = line.split("[ ]+", 9);
				if(values[0].indexOf("-") != 0) continue;
				// ls -l columns: month, day, time (or year), file name (the rest of the line)
				String month = values[5];
				String day = values[6];
				String yearOrTime = values[7];
				String name = values[8];
				
				ResultFile file = new ResultFile();
				file.setFileName(name);
				
				// The calendar starts at the current time, so an unknown month name leaves the
				// current month in place.
				Calendar cal = Calendar.getInstance();
				if("Jan".equals(month)){
					cal.set(Calendar.MONTH, Calendar.JANUARY);
				}else if("Feb".equals(month)){
					cal.set(Calendar.MONTH, Calendar.FEBRUARY);
				}else if("Mar".equals(month)){
					cal.set(Calendar.MONTH, Calendar.MARCH);
				}else if("Apr".equals(month)){
					cal.set(Calendar.MONTH, Calendar.APRIL);
				}else if("May".equals(month)){
					cal.set(Calendar.MONTH, Calendar.MAY);
				}else if("Jun".equals(month)){
					cal.set(Calendar.MONTH, Calendar.JUNE);
				}else if("Jul".equals(month)){
					cal.set(Calendar.MONTH, Calendar.JULY);
				}else if("Aug".equals(month)){
					cal.set(Calendar.MONTH, Calendar.AUGUST);
				}else if("Sep".equals(month)){
					cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
				}else if("Oct".equals(month)){
					cal.set(Calendar.MONTH, Calendar.OCTOBER);
				}else if("Nov".equals(month)){
					cal.set(Calendar.MONTH, Calendar.NOVEMBER);
				}else if("Dec".equals(month)){
					cal.set(Calendar.MONTH, Calendar.DECEMBER);
				}
				cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day).intValue());
				// A five-character value is an HH:MM time, e.g. "09:30" gives 9:30 in the current
				// year, or in the year before when that is over a day ahead; otherwise it is a
				// year and the time becomes midnight.
				if(yearOrTime.length() == 5){
					String hour = yearOrTime.split(":")[0];
					String minute = yearOrTime.split(":")[1];
					// Putting the hour into HOUR with AM relies on the lenient Calendar, so
					// "14:05" gives 14:05.
					cal.set(Calendar.AM_PM, Calendar.AM);
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.HOUR, Integer.valueOf(hour).intValue());
					cal.set(Calendar.MINUTE, Integer.valueOf(minute).intValue());
					cal.set(Calendar.SECOND, 0);
					// For example, "Dec 30 10:00" read on Jan 2 lands almost a year ahead and
					// moves back to last December.
					if(cal.getTimeInMillis() > System.currentTimeMillis() + 86400000L) cal.add(Calendar.YEAR, -1);
				}else{
					cal.set(Calendar.AM_PM, Calendar.AM);
					// The year column is a four-digit number, and HOUR 0 with AM gives midnight.
					cal.set(Calendar.YEAR, Integer.valueOf(yearOrTime).intValue());
					cal.set(Calendar.HOUR, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
				}
				file.setLastModifiedTime(cal.getTimeInMillis());
				retval.add(file);
			}
		} catch (Exception e) {
			// Any bad line, such as a short one or a non-numeric day, ends the loop, and only the
			// entries read so far are returned.
			e.printStackTrace();
		}
		return retval;
	}
}

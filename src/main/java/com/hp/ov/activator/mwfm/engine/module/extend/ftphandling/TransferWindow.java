package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.util.Calendar;
import java.util.Date;

/**
 * The window in which the files of a rule are transferred: it starts at the rule's transfer time
 * and lasts one period, an hour for an hourly rule (a "*" in its transfer time), else a day.
 */
public class TransferWindow {

	private FTPFileValidateRule rule;

	private Date transferWindowStartDate;

	public FTPFileValidateRule getRule() {
		return rule;
	}

	public void setRule(FTPFileValidateRule rule) {
		this.rule = rule;
	}

	public Date getTransferWindowStartDate() {
		return transferWindowStartDate;
	}

	public void setTransferWindowStartDate(Date transferWindowStartDate) {
		this.transferWindowStartDate = transferWindowStartDate;
	}

	/**
	 * True when the date lies outside the window: before the hour (or the day) the window starts
	 * in, or at or after its end.
	 */
	public boolean isExpired(Date date) {
		boolean hourly = rule.getTransferTime() != null && rule.getTransferTime().contains("*");
		Calendar begin = Calendar.getInstance();
		begin.setTime(transferWindowStartDate);
		Calendar end = (Calendar) begin.clone();
		end.add(hourly ? Calendar.HOUR_OF_DAY : Calendar.DAY_OF_MONTH, 1);
		if (!hourly) {
			begin.set(Calendar.HOUR_OF_DAY, 0);
		}
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);
		return date.before(begin.getTime()) || !date.before(end.getTime());
	}
}

/*
 * Mutable progress record for one monitored file sequence, which the validators read and advance
 * on each call. Accepted names move from current to last, latestNonAdHocFile is the reference for
 * ordering, and missedFile holds a reported gap. The sequence validator sets the updated flag on
 * change and never clears it.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.util.Date;

public class FTPStatusMonitor {
	/**
	 * Source labels: the sequence validator compares them ignoring case, treats JUMP and ADHOC as
	 * manual requests, and switches back to AUTO after serving one.
	 */
	public static final String SOURCE_MANUAL = "MANUAL";
	public static final String SOURCE_ADHOC = "ADHOC";
	public static final String SOURCE_JUMP = "JUMP";
	public static final String SOURCE_AUTO = "AUTO";

	private int id = 0;
	private String label = null;
	private String serviceName = null;
	private int type = -1;

	private String lastProcessedFile = null;
	private String currentProcessingFile = null;
	/**
	 * Holds either the explicit names of a manual request or, once the sequence validator accepts
	 * a set, the rule's pattern string.
	 */
	private String nextSequenceFile = null;
	private String status = null;

	private String currentProcessingFileSource = null;
	private boolean updated = false;

	private Date lastUpdateDate = null;

	/**
	 * Names of the last set accepted outside an ADHOC request; later sets must sort after it, and
	 * an empty value makes the next accepted set the starting point.
	 */
	private String latestNonAdHocFile = null;
	
	/**
	 * Composed names of a set reported missing; updateStatus clears it, and after a reset the same
	 * missing set is not reported twice.
	 */
	private String missedFile = null;

	public FTPStatusMonitor() {

	}

	/**
	 * Field-by-field copy: the Date object is shared, so changing it through one copy shows in the
	 * other.
	 */
	public FTPStatusMonitor clone() {
		FTPStatusMonitor retval = new FTPStatusMonitor();

		retval.id = this.id;
		retval.label = this.label;
		retval.serviceName = this.serviceName;
		retval.type = this.type;
		retval.lastProcessedFile = this.lastProcessedFile;
		retval.currentProcessingFile = this.currentProcessingFile;
		retval.nextSequenceFile = this.nextSequenceFile;
		retval.status = this.status;
		retval.currentProcessingFileSource = this.currentProcessingFileSource;
		retval.updated = this.updated;
		retval.lastUpdateDate = this.lastUpdateDate;
		retval.latestNonAdHocFile = this.latestNonAdHocFile;
		retval.missedFile = this.missedFile;
		
		return retval;
	}

	public String getMissedFile() {
		return missedFile;
	}

	public void setMissedFile(String missedFile) {
		this.missedFile = missedFile;
	}

	public String getLatestNonAdHocFile() {
		return latestNonAdHocFile;
	}

	public void setLatestNonAdHocFile(String latestNonAdHocFile) {
		this.latestNonAdHocFile = latestNonAdHocFile;
	}
	
	/**
	 * Shows only the id, label, reference, current, next and source fields.
	 */
	public String toString()
	{
		return "status id="+this.id+";label="+label+";latestNonAdHocFile="+latestNonAdHocFile
					+";currentProcessingFile="+currentProcessingFile
					+";nextSequenceFile="+nextSequenceFile
					+";source="+currentProcessingFileSource;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public String getCurrentProcessingFileSource() {
		return currentProcessingFileSource;
	}

	public void setCurrentProcessingFileSource(
			String currentProcessingFileSource) {
		this.currentProcessingFileSource = currentProcessingFileSource;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLastProcessedFile() {
		return lastProcessedFile;
	}

	public void setLastProcessedFile(String lastProcessedFile) {
		this.lastProcessedFile = lastProcessedFile;
	}

	public String getCurrentProcessingFile() {
		return currentProcessingFile;
	}

	public void setCurrentProcessingFile(String currentProcessingFile) {
		this.currentProcessingFile = currentProcessingFile;
	}

	public String getNextSequenceFile() {
		return nextSequenceFile;
	}

	public void setNextSequenceFile(String nextSequenceFile) {
		this.nextSequenceFile = nextSequenceFile;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
